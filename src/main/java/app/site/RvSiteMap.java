package app.site;

import app.project.RvProject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

import resource.StreamDescriptor;

import rv3D.Nullable;

import util.RvUtilFile;
import util.georef.RvMapGeoRef;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * The plan image of a site level (one of its geo-referenced maps), with its reduced "Z" image
 * used for miniatures.
 */
public class RvSiteMap
{
	/** width of the Z image, in pixels */
	public static final int WIDTH_IMAGE_Z = 1024;
	public static final String SUFFIX_IMAGE_Z = "_Z";

	private final RvSiteStructureNode m_node;
	private final RvMapGeoRef m_geoRef;

	public RvSiteMap(RvSiteStructureNode node, RvMapGeoRef geoRef)
	{
		m_node = node;
		m_geoRef = geoRef;
	}

	/** the plan image of the map, resolved in the folder of the level; null without a valid one */
	@Nullable
	public static Path computePath(@Nullable RvMapGeoRef geoRef, RvSiteStructureNode node)
	{
		return geoRef == null ? null : geoRef.getPathMapImage(node);
	}

	/** the Z image beside the plan image: "plan.png" gives "plan_Z.png" */
	public static Path getPathImageZ(Path pathImage)
	{
		String fileName = pathImage.getFileName().toString();
		return pathImage.resolveSibling(FilenameUtils.getBaseName(fileName) + SUFFIX_IMAGE_Z + "." + FilenameUtils.getExtension(fileName));
	}

	/** Writes the Z image of the plan image: WIDTH_IMAGE_Z wide at most, same proportions. */
	public boolean createImageZ(Path pathImage)
	{
		try
		{
			BufferedImage image = ImageIO.read(pathImage.toFile());
			if (image == null)
			{
				Rvlog.logger.error("Not an image: " + pathImage);
				return false;
			}
			int width = Math.min(WIDTH_IMAGE_Z, image.getWidth());
			int height = Math.max(1, image.getHeight() * width / image.getWidth());
			File dest = getPathImageZ(pathImage).toFile();
			return RvUtilImage.saveImage(RvUtilImage.getResizedImage_FB(image, width, height), dest, ImageFileExt.find(dest));
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Can't create the Z image of " + pathImage + ": " + e.getMessage());
			return false;
		}
	}

	/** The stream of the plan image, or of its Z image (made when missing) for a miniature. */
	public StreamDescriptor<Path> describe(boolean bMiniature)
	{
		Path path = computePath(m_geoRef, m_node);
		if (path != null && bMiniature)
		{
			Path pathZ = getPathImageZ(path);
			if (pathZ.toFile().exists() || createImageZ(path))
			{
				path = pathZ;
			}
		}
		RvProject project = m_node.getRelatedProject();
		return new StreamDescriptor<>(project, path != null ? path : RvUtilFile.PATH_EMPTY, "map " + m_geoRef.mapName() + " of " + m_node.name());
	}
}
