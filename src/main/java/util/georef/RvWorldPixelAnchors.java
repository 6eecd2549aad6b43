package util.georef;

import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points.Point2f;
import tuples.Points.Point3f;

/**
 * Two anchors that pair a pixel of a map image with a point of the world (motor system); a point not set yet is null.
 */
public class RvWorldPixelAnchors {

	@Nullable public Point3f m_ptMotor1;
	@Nullable public Point3f m_ptMotor2;
	@Nullable public Point2f m_ptPixel1;
	@Nullable public Point2f m_ptPixel2;

	public RvWorldPixelAnchors() {
	}

	public RvWorldPixelAnchors(@NotNull RvWorldPixelAnchors source) {
		reset();
		copyNonNullPoints(source);
	}

	/** Sets all the points back to null */
	public void reset() {
		m_ptMotor1 = null;
		m_ptMotor2 = null;
		m_ptPixel1 = null;
		m_ptPixel2 = null;
	}

	/** Takes a copy of each point of source that is set */
	public void copyNonNullPoints(@NotNull RvWorldPixelAnchors source) {
		if (source.m_ptMotor1 != null) setMotor1(source.m_ptMotor1);
		if (source.m_ptMotor2 != null) setMotor2(source.m_ptMotor2);
		if (source.m_ptPixel1 != null) setPixel1(source.m_ptPixel1);
		if (source.m_ptPixel2 != null) setPixel2(source.m_ptPixel2);
	}

	public void setMotor1(@Nullable Point3f p) { m_ptMotor1 = p != null ? new Point3f(p) : null; }
	public void setMotor2(@Nullable Point3f p) { m_ptMotor2 = p != null ? new Point3f(p) : null; }
	public void setPixel1(@Nullable Point2f p) { m_ptPixel1 = p != null ? new Point2f(p) : null; }
	public void setPixel2(@Nullable Point2f p) { m_ptPixel2 = p != null ? new Point2f(p) : null; }

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RvWorldPixelAnchors o && Objects.equals(m_ptMotor1, o.m_ptMotor1) && Objects.equals(m_ptMotor2, o.m_ptMotor2)
				&& Objects.equals(m_ptPixel1, o.m_ptPixel1) && Objects.equals(m_ptPixel2, o.m_ptPixel2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_ptMotor1, m_ptMotor2, m_ptPixel1, m_ptPixel2);
	}
}
