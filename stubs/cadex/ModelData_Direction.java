/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a direction, a vector of unit length
 * (a null vector stays null).
 */
package cadex;

public class ModelData_Direction {
	private final double m_x, m_y, m_z;

	public ModelData_Direction(double theX, double theY, double theZ) {
		double aLength = Math.sqrt(theX * theX + theY * theY + theZ * theZ);
		double aScale = aLength > 0 ? 1. / aLength : 1.;
		m_x = theX * aScale;
		m_y = theY * aScale;
		m_z = theZ * aScale;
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
