package pov;

import java.util.Objects;

import resource.HashableRectangle;
import resource.StreamDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Identifies an image of a station: the stream of the resource pack for the image type, the
 * locator it belongs to, and the part of the image to keep (null for all of it).
 */
public class LocatorSourceDescriptor extends StreamDescriptor<LocImageType> {

	@Nullable
	protected final RvLocator m_locator;
	@Nullable
	protected final HashableRectangle m_rectangle;

	public LocatorSourceDescriptor(@NotNull StreamDescriptor<LocImageType> head, @Nullable RvLocator locator) {
		this(head, locator, null);
	}

	protected LocatorSourceDescriptor(@NotNull StreamDescriptor<LocImageType> head, @Nullable RvLocator locator, @Nullable HashableRectangle rectangle) {
		super(head.getSource(), head.getKey(), locator != null ? locator.name() : null);
		m_locator = locator;
		m_rectangle = rectangle;
	}

	public @Nullable RvLocator getLocator() { return m_locator; }

	/** the part of the image (x, y, width, height; a negative size is a margin kept off that side) */
	public @Nullable HashableRectangle getRectangle() { return m_rectangle; }

	/** the same image, cut to the rectangle */
	public LocatorSourceDescriptor withRectangle(@Nullable HashableRectangle rectangle) {
		return new LocatorSourceDescriptor(this, m_locator, rectangle);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(m_rectangle, ((LocatorSourceDescriptor) obj).m_rectangle);
	}

	@Override
	public int hashCode() { return Objects.hash(super.hashCode(), m_rectangle); }

	@Override
	public String toString() { return super.toString() + (m_rectangle != null ? " " + m_rectangle : ""); }
}
