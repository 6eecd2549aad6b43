/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a 2D point (texture coordinates).
 */
package cadex;

public class ModelData_Point2d {
	private final double m_x, m_y;

	public ModelData_Point2d(double theX, double theY) {
		m_x = theX;
		m_y = theY;
	}

	public double X() {
		return m_x;
	}

	public double Y() {
		return m_y;
	}
}
