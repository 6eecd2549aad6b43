/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a 3D vector of floats (normals).
 */
package cadex;

public class ModelData_Vectorf {
	private final float m_x, m_y, m_z;

	public ModelData_Vectorf(float theX, float theY, float theZ) {
		m_x = theX;
		m_y = theY;
		m_z = theZ;
	}

	public float X() {
		return m_x;
	}

	public float Y() {
		return m_y;
	}

	public float Z() {
		return m_z;
	}
}
