package pov.panoramic;

import java.util.Objects;

import pov.LocatorSourceDescriptor;

import resource.HashableRectangle;
import resource.ImageResource;

import rv3D.NotNull;

/**
 * Identifies a mipmap tile (col, row) of the full colour image of an UHD station: the tile is cut
 * from the base image once its size is known.
 */
public class MipmapLegacyDescriptor extends LocatorSourceDescriptor {

	@NotNull
	private final RvPanoResourcePack m_pack;
	private final int m_col;
	private final int m_row;

	public MipmapLegacyDescriptor(@NotNull RvPanoResourcePack pack, @NotNull LocatorSourceDescriptor base, int col, int row) {
		super(base, base.getLocator());
		m_pack = pack;
		m_col = col;
		m_row = row;
	}

	public int col() { return m_col; }

	public int row() { return m_row; }

	/** the rectangle of the tile in the full image */
	public HashableRectangle getSubRect(@NotNull ImageResource fullImage) {
		return m_pack.getParams().getSubRectUHD(fullImage, (byte) m_col, (byte) m_row);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && m_col == ((MipmapLegacyDescriptor) obj).m_col && m_row == ((MipmapLegacyDescriptor) obj).m_row;
	}

	@Override
	public int hashCode() { return Objects.hash(super.hashCode(), m_col, m_row); }
}
