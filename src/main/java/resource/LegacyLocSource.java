package resource;

import java.nio.file.Path;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;

import util.images.ImageFileExt;

/**
 * The images of a station stored as separate files in its image folder (the legacy layout): the
 * file of a type is named after the type, with the first extension found among those of its mode.
 */
public class LegacyLocSource implements ISource<LocImageType>
{
	@NotNull private final RvPanoResourcePack	m_pack;
	@NotNull private final Path				m_pathImg;

	public LegacyLocSource(@NotNull RvPanoResourcePack pack, @NotNull Path pathImg)
	{
		m_pack = pack;
		m_pathImg = pathImg;
	}

	@Override public Path getPath()	{ return m_pathImg; }

	@Override
	public StreamResource obtain(@NotNull ResourceManager manager, LocImageType key, Object... options)
	{
		Path pathSansExt = m_pathImg.resolve(m_pack.getParams().generateImageBaseName(key));
		ImageFileExt[] exts = key.getMode() == RvLocator.ImageMode.DEPTH ? ImageFileExt.PNG_IMAGE_TYPES : ImageFileExt.JPG_IMAGE_TYPES;
		for (ImageFileExt ext : exts) {
			Path path = ext.ensureAppend(pathSansExt, false);
			if (path.toFile().exists())
				return new FileResource(path, new StreamDescriptor<>(StreamResource.Source.GENERIC, path), manager);
		}
		return NULL_SOURCE.obtain(manager, "Locator '" + m_pack.getLocatorName() + "' has no image " + key + " at " + pathSansExt);
	}

	@Override public String toString()	{ return "Legacy images at " + m_pathImg; }
}
