/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a 3D transformation, a 3x3 linear part
 * and a translation (the 4th column), the identity when created.
 */
package cadex;

public class ModelData_Transformation {
	/** Rows of the 3x4 matrix. */
	private final double[][] m_data = { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 } };

	public double Data(int theRow, int theCol) {
		return m_data[theRow][theCol];
	}

	/** This transformation applied after the other one. */
	public ModelData_Transformation Multiplied(ModelData_Transformation theOther) {
		ModelData_Transformation aResult = new ModelData_Transformation();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				double aSum = j == 3 ? m_data[i][3] : 0;
				for (int k = 0; k < 3; k++) {
					aSum += m_data[i][k] * theOther.m_data[k][j];
				}
				aResult.m_data[i][j] = aSum;
			}
		}
		return aResult;
	}

	/** Transforms the point held in the three one-cell arrays, in place. */
	public void Transform(double[] theX, double[] theY, double[] theZ) {
		double[] aXYZ = { theX[0], theY[0], theZ[0] };
		TransformVector(aXYZ);
		theX[0] = aXYZ[0] + m_data[0][3];
		theY[0] = aXYZ[1] + m_data[1][3];
		theZ[0] = aXYZ[2] + m_data[2][3];
	}

	/** Applies the linear part to the vector, in place. */
	void TransformVector(double[] theXYZ) {
		double[] aXYZ = theXYZ.clone();
		for (int i = 0; i < 3; i++) {
			theXYZ[i] = m_data[i][0] * aXYZ[0] + m_data[i][1] * aXYZ[1] + m_data[i][2] * aXYZ[2];
		}
	}
}
