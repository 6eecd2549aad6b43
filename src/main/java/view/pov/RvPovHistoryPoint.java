package view.pov;

import pov.RvLocator;

import rv3D.Nullable;

import tuples.Points.Point3d;

/**
 * A step of the history of a point of view panel: the station shown, the point looked at (in
 * the station's data system) and the field of view.
 */
public class RvPovHistoryPoint {
	private final RvLocator m_locator;
	@Nullable private final Point3d m_pointAt;
	@Nullable private final Double m_fov;

	public RvPovHistoryPoint(RvLocator locator, @Nullable Point3d pointAt, @Nullable Double fov) {
		m_locator = locator;
		m_pointAt = pointAt != null ? new Point3d(pointAt) : null;
		m_fov = fov;
	}

	public RvLocator locator() {
		return m_locator;
	}

	@Nullable
	public Point3d pointAt() {
		return m_pointAt != null ? new Point3d(m_pointAt) : null;
	}

	@Nullable
	public Double fov() {
		return m_fov;
	}

	@Override
	public String toString() {
		return m_locator != null ? m_locator.name() : "";
	}
}
