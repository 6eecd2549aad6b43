package util.opencv;

import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector3d;

import tuples.Matrices;

import util.geom.RvMatrixTransformation;

/**
 * A rigid transformation from the frame of one image to that of another, as estimated from the
 * features the two images share: the matrix, the matches and how many of them agree with it, and
 * the station it was estimated from.
 */
public class TransformationMatrixImg1ToImg2 {

	private final Matrices.Mat4d m_matrix;
	private int m_inlierCnt = 0;
	private int m_matchCnt = 0;
	private int m_stationID = -1;

	public TransformationMatrixImg1ToImg2(Matrices.Mat4d matrix) {
		m_matrix = (matrix != null) ? new Matrices.Mat4d(matrix) : null;
	}

	public TransformationMatrixImg1ToImg2(Matrices.Mat4d matrix, int inlierCnt, int matchCnt) {
		this(matrix);
		m_inlierCnt = inlierCnt;
		m_matchCnt = matchCnt;
	}

	/** @return a copy of the matrix, null if none was estimated */
	public Matrices.Mat4d getTuplesMat4d() {
		return (m_matrix != null) ? new Matrices.Mat4d(m_matrix) : null;
	}

	public int getInlierCnt() { return m_inlierCnt; }
	public void setInlierCnt(int val) { m_inlierCnt = val; }

	public int getStationID() { return m_stationID; }
	public void setStationID(int val) { m_stationID = val; }

	/**
	 * @param minInliers the fewest matches that agree with the matrix
	 * @param minInlierRatio the smallest share of the matches that agree, negative for no minimum
	 * @return true if a matrix was estimated and meets both
	 */
	public boolean isValid(int minInliers, double minInlierRatio) {
		if (m_matrix == null || m_inlierCnt < minInliers)
			return false;
		return minInlierRatio < 0 || (m_matchCnt > 0 && (double) m_inlierCnt / m_matchCnt >= minInlierRatio);
	}

	public String descriptionString() {
		return "station " + m_stationID + ", " + m_inlierCnt + " inliers of " + m_matchCnt + " matches\n" + (m_matrix != null ? m_matrix.toString() : "no matrix");
	}

	/** @return the mean of two rigid transformations: the halfway rotation and the mean translation */
	public static Matrices.Mat4d getAverageOfTransformationMatrices(Matrices.Mat4d m1, Matrices.Mat4d m2) {
		final Quat4d q1 = new Quat4d(), q2 = new Quat4d();
		m1.get(q1);
		m2.get(q2);
		q1.interpolate(q2, 0.5);
		final Vector3d t1 = new Vector3d(), t2 = new Vector3d();
		m1.get(t1);
		m2.get(t2);
		t1.interpolate(t2, 0.5);
		final double scale = 0.5 * (m1.getScale() + m2.getScale());
		final Matrices.Mat4d result = RvMatrixTransformation.getIdentity4d();
		result.set(q1, t1, scale);
		return result;
	}
}
