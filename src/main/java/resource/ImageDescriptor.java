/*
 * Identifies a decoded image by its stream descriptor, its accepted mode and an optional
 * rectangle. The factory methods fill in defaults: mode ANY, no rectangle, and not large. Equality
 * and hashing use only the stream, the mode and the rectangle. Two descriptors that differ only in
 * the large flag are therefore equal.
 */
package resource;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Identifies an image: the stream it is decoded from, the mode it is wanted in and the part of
 * it (whole image when the rectangle is null).
 */
public class ImageDescriptor extends Descriptor
{
	@NotNull final StreamDescriptor<?> descSource;
	@NotNull final ImageResource.AcceptedMode mode;
	@Nullable final HashableRectangle rect;
	/** true for an image too large to decode whole at once */
	private final boolean m_bLarge;

	protected ImageDescriptor(@NotNull StreamDescriptor<?> source, @Nullable ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect, boolean bLarge)
	{
		// A null source fails at once with a NullPointerException that carries this message.
		this.descSource = Objects.requireNonNull(source, "an image needs a stream");
		// A null mode becomes ANY, so create(source, null, null) equals create(source).
		this.mode = mode == null ? ImageResource.AcceptedMode.ANY : mode;
		this.rect = rect;
		m_bLarge = bLarge;
	}

	@NotNull public static ImageDescriptor create(@NotNull StreamDescriptor<?> source, @Nullable ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect, boolean bLarge)
	{
		return new ImageDescriptor(source, mode, rect, bLarge);
	}

	@NotNull public static ImageDescriptor create(@NotNull StreamDescriptor<?> source, @Nullable ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect)
	{
		return create(source, mode, rect, false);
	}

	@NotNull public static ImageDescriptor create(@NotNull StreamDescriptor<?> source)
	{
		return create(source, ImageResource.AcceptedMode.ANY, null);
	}

	@NotNull public static <K> ImageDescriptor create(@NotNull ISource<K> source, @NotNull K key)
	{
		// The key is wrapped in a new stream descriptor, so equal source and key pairs give equal
		// image descriptors as far as that descriptor's own equality allows.
		return create(new StreamDescriptor<>(source, key));
	}

	@NotNull public static <K> ImageDescriptor create(@NotNull ISource<K> source, @NotNull K key, @Nullable ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect)
	{
		return create(new StreamDescriptor<>(source, key), mode, rect);
	}

	/** A descriptor of an image held in memory */
	@NotNull public static ImageDescriptor createConcrete(@NotNull BufferedImage image)
	{
		return create(StreamDescriptor.concrete(image));
	}

	public boolean isLarge()									{ return m_bLarge; }
	@NotNull public StreamDescriptor<?> getStreamDescriptor()	{ return descSource; }
	@Override public Class<?> getType()						{ return BufferedImage.class; }
	/**
	 * The source is not stored here; it is read through the stream descriptor.
	 */
	@Override public ISource<?> getSource()					{ return descSource.getSource(); }

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof ImageDescriptor other)) return false;
		return descSource.equals(other.descSource) && mode == other.mode && Objects.equals(rect, other.rect);
	}

	/**
	 * Mixing in the class makes this hash differ from a plain hash of the same three fields.
	 */
	@Override public int hashCode()							{ return Objects.hash(ImageDescriptor.class, descSource, mode, rect); }

	@Override public String toString()
	{
		// Default parts are left out of the text: no rectangle is shown, and no mode is shown when
		// it is ANY.
		return "Image of " + descSource + (rect == null ? "" : " in " + rect) + (mode == ImageResource.AcceptedMode.ANY ? "" : " as " + mode);
	}
}
