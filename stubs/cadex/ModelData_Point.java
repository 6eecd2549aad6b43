/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a 3D point.
 */
package cadex;

public class ModelData_Point {
	private final double m_x, m_y, m_z;

	public ModelData_Point(double theX, double theY, double theZ) {
		m_x = theX;
		m_y = theY;
		m_z = theZ;
	}

	public double X() {
		return m_x;
	}

	public double Y() {
		return m_y;
	}

	public double Z() {
		return m_z;
	}
}
