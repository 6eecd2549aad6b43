package resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import rv3D.NotNull;
import rv3D.Nullable;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * A resource whose data is an image.
 */
public abstract class ImageResource extends Resource<BufferedImage>
{
	/** The form in which an image is accepted once decoded */
	public enum AcceptedMode
	{
		/** Any form: the image is kept as decoded */
		ANY;

		/** The image in this mode */
		public BufferedImage convert(BufferedImage image)		{ return image; }
		/** The image type to draw into for this mode */
		public int getBestType()								{ return BufferedImage.TYPE_INT_ARGB; }
	}

	@NotNull private final AcceptedMode m_mode;

	protected ImageResource(@Nullable AcceptedMode mode, @NotNull ResourceManager manager)
	{
		super(BufferedImage.class, manager);
		m_mode = mode == null ? AcceptedMode.ANY : mode;
	}

	@NotNull public AcceptedMode getMode()						{ return m_mode; }
	@Override public abstract ImageDescriptor getDescriptor();
	public abstract int getWidth();
	public abstract int getHeight();
	/** The file the image is read from, null if it isn't read from a file */
	@Nullable public abstract Path getFilePath();

	/** The size of the image's file, -1 if it isn't read from a file */
	public long getFileSize()
	{
		Path path = getFilePath();
		return path == null ? -1 : path.toFile().length();
	}

	@Override
	public ImageResource addOwner(IOwner<? super BufferedImage> owner)	{ return (ImageResource) super.addOwner(owner); }

	/** Saves the image in the file; the resource of that file, null if there is no image */
	@Nullable public ImageResource saveToFile(File file, ImageFileExt ext)
	{
		BufferedImage image = tryToLoadNow();
		if (image == null)
		{
			Rvlog.logger.error("no image to save to " + file + " from " + this);
			return null;
		}
		RvUtilImage.saveImage(image, file, ext);
		ImageResource res = ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, file.toPath()));
		res.flush(false);
		return res;
	}

	@NotNull public static ImageResource getTransparent()		{ return ConcreteImageResource.s_transparent; }
	@NotNull public static ImageResource GetWhite()			{ return ConcreteImageResource.s_white; }
	@NotNull public static ImageResource GetError()			{ return ConcreteImageResource.s_error; }
}
