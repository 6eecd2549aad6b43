package util.graphics;

import org.jogamp.java3d.Geometry;

/**
 * A geometry with its own appearance: an item whose geometry instance is a list of these draws
 * each one with its appearance instead of the item's (a null descriptor keeps the item's).
 */
public class RvGeometryInstance {
	private final Geometry m_geometry;
	private final RvAppearanceDescriptor m_appearanceDescriptor;

	public RvGeometryInstance(Geometry geometry, RvAppearanceDescriptor appearanceDescriptor) {
		m_geometry = geometry;
		m_appearanceDescriptor = appearanceDescriptor;
	}

	public Geometry getGeometry() {
		return m_geometry;
	}

	public RvAppearanceDescriptor getAppearanceDescriptor() {
		return m_appearanceDescriptor;
	}
}
