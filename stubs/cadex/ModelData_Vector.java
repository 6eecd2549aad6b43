/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a 3D vector.
 */
package cadex;

public class ModelData_Vector {
	private final double[] m_xyz;

	public ModelData_Vector(double theX, double theY, double theZ) {
		m_xyz = new double[] { theX, theY, theZ };
	}

	public double X() {
		return m_xyz[0];
	}

	public double Y() {
		return m_xyz[1];
	}

	public double Z() {
		return m_xyz[2];
	}

	/** Applies the transformation's linear part: a vector takes no translation. */
	public void Transform(ModelData_Transformation theTrsf) {
		theTrsf.TransformVector(m_xyz);
	}
}
