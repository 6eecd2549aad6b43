package util.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.indexation.IRvMutableSpatialIndexingRecord;

/**
 * A cartesian frame: an origin and three axes X, Y, Z (U, V, W), given in the parent (global) system.
 * Local coordinates are measured from the origin along the axes.
 */
public class RvCartesianSystem {

	/** The axes of the frame (their ordinal is their column), T standing for its translation (origin) */
	public enum AxisIndex {
		U, V, W, T
	}

	/** Which of the axes is kept as given when the frame is rebuilt */
	public enum AxisPrecedence {
		PRIMARY, SECONDARY, TERTIARY
	}

	/**
	 * The precedence of each of the axes U, V, W: when an axis is set, the PRIMARY axis is kept, the SECONDARY one made
	 * perpendicular to it, and the TERTIARY one completes the direct frame.
	 */
	public static class PrecedenceManager {
		private final AxisPrecedence[] m_precedences = { AxisPrecedence.PRIMARY, AxisPrecedence.SECONDARY, AxisPrecedence.TERTIARY };

		public AxisPrecedence getPrecedence(int iAxis) {
			return m_precedences[iAxis];
		}

		public AxisPrecedence getPrecedence(AxisIndex axis) {
			return m_precedences[axis.ordinal()];
		}

		/** @return a copy of the precedences of U, V, W */
		public AxisPrecedence[] getPrecedences() {
			return m_precedences.clone();
		}

		/**
		 * Gives the precedence to the axis; the axis that had it takes the former precedence of this one.
		 * @return the index (0 to 2) of that other axis, the axis itself when it had the precedence already
		 */
		public int setAxisPrecedence(AxisIndex axis, AxisPrecedence precedence) {
			int i = axis.ordinal();
			for (int j = 0; j < 3; j++) {
				if (j != i && m_precedences[j] == precedence) {
					m_precedences[j] = m_precedences[i];
					m_precedences[i] = precedence;
					return j;
				}
			}
			m_precedences[i] = precedence;
			return i;
		}
	}

	/** The system in which a matrix is expressed */
	public enum MatFormat {
		MOTOR, REAL
	}

	private static final double EPSILON = 1e-12;

	protected final Point3d m_origin = new Point3d();
	protected final Vector3d m_axisX = new Vector3d(1, 0, 0);
	protected final Vector3d m_axisY = new Vector3d(0, 1, 0);
	protected final Vector3d m_axisZ = new Vector3d(0, 0, 1);

	/** the identity frame */
	public RvCartesianSystem() {
	}

	public RvCartesianSystem(@NotNull RvCartesianSystem other) {
		set(other);
	}

	/** the frame of the matrix: columns 0 to 2 are the axes, column 3 the origin */
	public RvCartesianSystem(@NotNull Matrix4d mat) {
		setMatInnerToParentCS(mat);
	}

	public RvCartesianSystem(@NotNull Matrix4f mat) {
		this(new Mat4d(mat));
	}

	public void set(@NotNull RvCartesianSystem other) {
		m_origin.set(other.m_origin);
		m_axisX.set(other.m_axisX);
		m_axisY.set(other.m_axisY);
		m_axisZ.set(other.m_axisZ);
	}

	// ----- origin and axes

	public Point3f origin() {
		return new Point3f(m_origin);
	}

	public Point3d getOrigin() {
		return new Point3d(m_origin);
	}

	public void setOrigin(@NotNull Tuple3d origin) {
		m_origin.set(origin);
	}

	public void setOrigin(@NotNull Tuple3f origin) {
		m_origin.set(origin);
	}

	public void setOrigin(double x, double y, double z) {
		m_origin.set(x, y, z);
	}

	public Vector3f axisX() {
		return new Vector3f(m_axisX);
	}

	public Vector3f axisY() {
		return new Vector3f(m_axisY);
	}

	public Vector3f axisZ() {
		return new Vector3f(m_axisZ);
	}

	public Vector3d axisX_double() {
		return new Vector3d(m_axisX);
	}

	public Vector3d axisY_double() {
		return new Vector3d(m_axisY);
	}

	public Vector3d axisZ_double() {
		return new Vector3d(m_axisZ);
	}

	/** @return the axis 0 (X), 1 (Y) or 2 (Z) */
	public Vector3d getAxis_double(int i) {
		return new Vector3d(i == 0 ? m_axisX : (i == 1 ? m_axisY : m_axisZ));
	}

	/**
	 * Sets the axes X and Y, Z being their cross product.
	 * @param bNormalize normalizes the axes
	 * @param bOrthogonalize makes Y perpendicular to X (in the plane of X and the given Y)
	 */
	public void setAxis(@NotNull Tuple3d axisX, @NotNull Tuple3d axisY, boolean bNormalize, boolean bOrthogonalize) {
		m_axisX.set(axisX);
		m_axisY.set(axisY);
		if (bOrthogonalize) {
			Vector3d X = new Vector3d(m_axisX);
			if (X.lengthSquared() > EPSILON) X.normalize();
			Vector3d proj = new Vector3d(X);
			proj.scale(m_axisY.dot(X));
			m_axisY.sub(proj);
		}
		if (bNormalize) {
			normalizeSafe(m_axisX);
			normalizeSafe(m_axisY);
		}
		m_axisZ.cross(m_axisX, m_axisY);
		if (bNormalize) normalizeSafe(m_axisZ);
	}

	public void setAxis(@NotNull Tuple3f axisX, @NotNull Tuple3f axisY, boolean bNormalize, boolean bOrthogonalize) {
		setAxis(new Vector3d(axisX), new Vector3d(axisY), bNormalize, bOrthogonalize);
	}

	/**
	 * Sets the axis Z; X becomes the former X made perpendicular to Z (any perpendicular when it is
	 * parallel to Z), Y completes the direct frame.
	 * @param bKeepLength keeps the length of the given axis, else all axes are unit
	 */
	public void setVerticalAxis(@NotNull Tuple3d axisZ, boolean bKeepLength) {
		Vector3d Z = new Vector3d(axisZ);
		if (Z.lengthSquared() < EPSILON) return;
		Vector3d Zunit = new Vector3d(Z);
		Zunit.normalize();
		Vector3d X = new Vector3d(m_axisX);
		Vector3d proj = new Vector3d(Zunit);
		proj.scale(X.dot(Zunit));
		X.sub(proj);
		if (X.lengthSquared() < EPSILON) {
			X = Math.abs(Zunit.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
			proj.set(Zunit);
			proj.scale(X.dot(Zunit));
			X.sub(proj);
		}
		X.normalize();
		Vector3d Y = new Vector3d();
		Y.cross(Zunit, X);
		m_axisX.set(X);
		m_axisY.set(Y);
		m_axisZ.set(bKeepLength ? Z : Zunit);
	}

	public void setVerticalAxis(@NotNull Tuple3f axisZ, boolean bKeepLength) {
		setVerticalAxis(new Vector3d(axisZ), bKeepLength);
	}

	public void setVerticalAxis(@NotNull Vector3 axisZ, boolean bKeepLength) {
		setVerticalAxis(new org.jogamp.vecmath.Vector3d(axisZ.xd(), axisZ.yd(), axisZ.zd()), bKeepLength);
	}

	public void setVerticalAxis(@NotNull Vector3d axisZ, boolean bKeepLength) {
		setVerticalAxis((Tuple3d) axisZ, bKeepLength);
	}

	public void setVerticalAxis(@NotNull Vector3f axisZ, boolean bKeepLength) {
		setVerticalAxis((Tuple3f) axisZ, bKeepLength);
	}

	/**
	 * Sets the axis of the frame to v, then rebuilds a direct orthonormal frame after the precedences (of U, V, W).
	 */
	public void setAxis(@NotNull Vector3f v, @NotNull AxisIndex axis, @NotNull AxisPrecedence[] precedences) {
		if (axis == AxisIndex.T) {
			m_origin.set(v);
			return;
		}
		Vector3d[] axes = { m_axisX, m_axisY, m_axisZ };
		axes[axis.ordinal()].set(v);
		int iPrimary = indexOf(precedences, AxisPrecedence.PRIMARY), iSecondary = indexOf(precedences, AxisPrecedence.SECONDARY);
		int iTertiary = 3 - iPrimary - iSecondary;
		Vector3d P = axes[iPrimary], S = axes[iSecondary], T = axes[iTertiary];
		normalizeSafe(P);
		Vector3d proj = new Vector3d(P);
		proj.scale(S.dot(P));
		S.sub(proj);
		normalizeSafe(S);
		// the third axis completes the direct frame X, Y, Z whatever the order of the precedences
		if ((iSecondary - iPrimary + 3) % 3 == 1) {
			T.cross(P, S);
		} else {
			T.cross(S, P);
		}
	}

	private static int indexOf(AxisPrecedence[] precedences, AxisPrecedence p) {
		for (int i = 0; i < precedences.length; i++) {
			if (precedences[i] == p) return i;
		}
		return -1;
	}

	/** Sets the axis of the rotation of mat to v and rebuilds the other axes after the precedences (of U, V, W) */
	public static void setAxis(@NotNull Vector3f v, @NotNull AxisIndex axis, @NotNull AxisPrecedence[] precedences, @NotNull Matrix4f mat) {
		RvCartesianSystem cs = new RvCartesianSystem(mat);
		cs.setAxis(v, axis, precedences);
		Mat4f res = cs.getTransformationMatrix();
		mat.setRotationScale(new org.jogamp.vecmath.Matrix3f(res.m00, res.m01, res.m02, res.m10, res.m11, res.m12, res.m20, res.m21, res.m22));
		if (axis == AxisIndex.T) {
			mat.setTranslation(new org.jogamp.vecmath.Vector3f(v));
		}
	}

	/**
	 * @return a new frame at origin whose Z is the normal, its X the X of this frame made perpendicular to it, its Y
	 *         completing the direct frame
	 */
	public RvCartesianSystem getAdjustedCartesian(@NotNull Point3d origin, @NotNull Vector3d normal) {
		RvCartesianSystem res = new RvCartesianSystem(this);
		res.setOrigin(origin);
		res.setVerticalAxis(normal, false);
		return res;
	}

	private static void normalizeSafe(Vector3d v) {
		if (v.lengthSquared() > EPSILON) v.normalize();
	}

	// ----- matrices

	/** @return the local to parent matrix */
	public Mat4d getTransformInnerToParent() {
		return RvMatrixTransformation.getTransformationMatrix(m_origin, m_axisX, m_axisY, m_axisZ);
	}

	public Mat4f getTransformationMatrix() {
		return new Mat4f(getTransformInnerToParent());
	}

	public void setMatInnerToParentCS(@NotNull Matrix4d mat) {
		m_axisX.set(mat.m00, mat.m10, mat.m20);
		m_axisY.set(mat.m01, mat.m11, mat.m21);
		m_axisZ.set(mat.m02, mat.m12, mat.m22);
		m_origin.set(mat.m03, mat.m13, mat.m23);
	}

	// ----- global to local

	public double getLocalX(double x, double y, double z) {
		return (x - m_origin.x) * m_axisX.x + (y - m_origin.y) * m_axisX.y + (z - m_origin.z) * m_axisX.z;
	}

	public double getLocalY(double x, double y, double z) {
		return (x - m_origin.x) * m_axisY.x + (y - m_origin.y) * m_axisY.y + (z - m_origin.z) * m_axisY.z;
	}

	public double getLocalZ(double x, double y, double z) {
		return (x - m_origin.x) * m_axisZ.x + (y - m_origin.y) * m_axisZ.y + (z - m_origin.z) * m_axisZ.z;
	}

	public double getLocalX(@NotNull Tuple3d P) { return getLocalX(P.x, P.y, P.z); }
	public double getLocalY(@NotNull Tuple3d P) { return getLocalY(P.x, P.y, P.z); }
	public double getLocalZ(@NotNull Tuple3d P) { return getLocalZ(P.x, P.y, P.z); }
	public double getLocalX(@NotNull double[] P) { return getLocalX(P[0], P[1], P[2]); }
	public double getLocalY(@NotNull double[] P) { return getLocalY(P[0], P[1], P[2]); }
	public double getLocalZ(@NotNull double[] P) { return getLocalZ(P[0], P[1], P[2]); }

	public double getLocalX_Vector(double x, double y, double z) {
		return x * m_axisX.x + y * m_axisX.y + z * m_axisX.z;
	}

	public double getLocalY_Vector(double x, double y, double z) {
		return x * m_axisY.x + y * m_axisY.y + z * m_axisY.z;
	}

	public double getLocalZ_Vector(double x, double y, double z) {
		return x * m_axisZ.x + y * m_axisZ.y + z * m_axisZ.z;
	}

	public Point3d globalToLocal(@NotNull Tuple3d P) {
		return new Point3d(getLocalX(P.x, P.y, P.z), getLocalY(P.x, P.y, P.z), getLocalZ(P.x, P.y, P.z));
	}

	public Point3f globalToLocal(@NotNull Tuple3f P) {
		return new Point3f((float) getLocalX(P.x, P.y, P.z), (float) getLocalY(P.x, P.y, P.z), (float) getLocalZ(P.x, P.y, P.z));
	}

	// ----- local to global

	public double getGlobalX(double u, double v, double w) {
		return m_origin.x + getGlobalX_Vector(u, v, w);
	}

	public double getGlobalY(double u, double v, double w) {
		return m_origin.y + getGlobalY_Vector(u, v, w);
	}

	public double getGlobalZ(double u, double v, double w) {
		return m_origin.z + getGlobalZ_Vector(u, v, w);
	}

	public double getGlobalX_Vector(double u, double v, double w) {
		return u * m_axisX.x + v * m_axisY.x + w * m_axisZ.x;
	}

	public double getGlobalY_Vector(double u, double v, double w) {
		return u * m_axisX.y + v * m_axisY.y + w * m_axisZ.y;
	}

	public double getGlobalZ_Vector(double u, double v, double w) {
		return u * m_axisX.z + v * m_axisY.z + w * m_axisZ.z;
	}

	public Point3d localToGlobal(double u, double v, double w) {
		return new Point3d(getGlobalX(u, v, w), getGlobalY(u, v, w), getGlobalZ(u, v, w));
	}

	public Point3f localToGlobal(float u, float v, float w) {
		return new Point3f((float) getGlobalX(u, v, w), (float) getGlobalY(u, v, w), (float) getGlobalZ(u, v, w));
	}

	/** @return P, set to the global point of the local coordinates */
	public Point3f localToGlobal(double u, double v, double w, @NotNull Point3f P) {
		P.set((float) getGlobalX(u, v, w), (float) getGlobalY(u, v, w), (float) getGlobalZ(u, v, w));
		return P;
	}

	public Point3d localToGlobal(@NotNull Tuple3d P) {
		return localToGlobal(P.x, P.y, P.z);
	}

	public Point3f localToGlobal(@NotNull Tuple3f P) {
		return localToGlobal(P.x, P.y, P.z);
	}

	public Vector3d localToGlobal_Vector(double u, double v, double w) {
		return new Vector3d(getGlobalX_Vector(u, v, w), getGlobalY_Vector(u, v, w), getGlobalZ_Vector(u, v, w));
	}

	public Vector3f localToGlobal_Vector(float u, float v, float w) {
		return new Vector3f((float) getGlobalX_Vector(u, v, w), (float) getGlobalY_Vector(u, v, w), (float) getGlobalZ_Vector(u, v, w));
	}

	/** @return the 4 corners (global) of the rectangle lengthU x lengthV of the local plane W = w, centered on (u, v) */
	public List<Point3f> getRectangle(double u, double v, double w, double lengthU, double lengthV) {
		double hu = 0.5 * lengthU;
		double hv = 0.5 * lengthV;
		List<Point3f> corners = new ArrayList<>(4);
		corners.add(new Point3f(localToGlobal(u - hu, v - hv, w)));
		corners.add(new Point3f(localToGlobal(u + hu, v - hv, w)));
		corners.add(new Point3f(localToGlobal(u + hu, v + hv, w)));
		corners.add(new Point3f(localToGlobal(u - hu, v + hv, w)));
		return corners;
	}

	// ----- ray casting

	/**
	 * @return the hit of the ray (P0, dir) on the rectangle lengthU x lengthV of the local plane W = 0,
	 * centered on the origin; null when it misses
	 * @param bKeepOnlyIfTowards keeps only a hit on the front (the W side) of the rectangle
	 */
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(double x0, double y0, double z0,
			double ux, double uy, double uz, boolean bKeepOnlyIfTowards, double lengthU, double lengthV) {
		return getRayCastedSurfaceElementOnRectangle_raw(x0, y0, z0, ux, uy, uz, bKeepOnlyIfTowards,
				m_origin.x, m_origin.y, m_origin.z,
				(float) m_axisX.x, (float) m_axisX.y, (float) m_axisX.z,
				(float) m_axisY.x, (float) m_axisY.y, (float) m_axisY.z,
				(float) m_axisZ.x, (float) m_axisZ.y, (float) m_axisZ.z, lengthU, lengthV);
	}

	/** see the method above, for the rectangle of center C, axes U, V and normal N */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(double x0, double y0, double z0,
			double ux, double uy, double uz, boolean bKeepOnlyIfTowards,
			double cx, double cy, double cz, float Ux, float Uy, float Uz, float Vx, float Vy, float Vz,
			float Nx, float Ny, float Nz, double lengthU, double lengthV) {
		double dirDotN = ux * Nx + uy * Ny + uz * Nz;
		if (Math.abs(dirDotN) < EPSILON) return null;
		if (bKeepOnlyIfTowards && dirDotN > 0) return null;
		double t = ((cx - x0) * Nx + (cy - y0) * Ny + (cz - z0) * Nz) / dirDotN;
		if (t < 0) return null;
		double hx = x0 + t * ux;
		double hy = y0 + t * uy;
		double hz = z0 + t * uz;
		double lu = (hx - cx) * Ux + (hy - cy) * Uy + (hz - cz) * Uz;
		double lv = (hx - cx) * Vx + (hy - cy) * Vy + (hz - cz) * Vz;
		if (Math.abs(lu) > 0.5 * lengthU || Math.abs(lv) > 0.5 * lengthV) return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
		rec.setCoord(hx, hy, hz);
		return rec;
	}

	// ----- fitting

	/**
	 * @return the frame of the mean plane of the points: origin at their centroid, Z along the
	 * normal (the direction of least spread), X along their main direction; null for less than 3 points
	 * or aligned points
	 * @param bUpwardNormal turns Z towards +Z
	 */
	public static @Nullable RvCartesianSystem getCartesianSystem(@Nullable List<? extends Tuple3f> points, boolean bUpwardNormal) {
		if (points == null || points.size() < 3) return null;
		double cx = 0, cy = 0, cz = 0;
		for (Tuple3f p : points) {
			cx += p.x; cy += p.y; cz += p.z;
		}
		int n = points.size();
		cx /= n; cy /= n; cz /= n;
		double[][] cov = new double[3][3];
		for (Tuple3f p : points) {
			double[] d = { p.x - cx, p.y - cy, p.z - cz };
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) cov[i][j] += d[i] * d[j];
			}
		}
		org.apache.commons.math3.linear.EigenDecomposition eig = new org.apache.commons.math3.linear.EigenDecomposition(
				new org.apache.commons.math3.linear.Array2DRowRealMatrix(cov));
		double[] values = eig.getRealEigenvalues();
		int iMax = 0, iMin = 0;
		for (int i = 1; i < 3; i++) {
			if (values[i] > values[iMax]) iMax = i;
			if (values[i] < values[iMin]) iMin = i;
		}
		if (iMax == iMin || values[iMax] < EPSILON || values[3 - iMax - iMin] < EPSILON * values[iMax]) return null;
		double[] vx = eig.getEigenvector(iMax).toArray();
		double[] vz = eig.getEigenvector(iMin).toArray();
		Vector3d Z = new Vector3d(vz);
		if (bUpwardNormal && Z.z < 0) Z.negate();
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.m_axisX.set(vx);
		cart.setVerticalAxis(Z, false);
		cart.setOrigin(cx, cy, cz);
		return cart;
	}

	/**
	 * Whether the XY planes of the two systems almost coincide: their normals make an angle whose
	 * cosine is at least cosMin (either way), and each origin lies within distMax of the other plane.
	 */
	public boolean isAlmostSimilarPlane(@NotNull RvCartesianSystem other, double cosMin, double distMax) {
		Vector3d n = axisZ_double(), m = other.axisZ_double();
		if (n.length() == 0 || m.length() == 0) return false;
		n.normalize();
		m.normalize();
		if (Math.abs(n.dot(m)) < cosMin) return false;
		Point3d O = getOrigin(), P = other.getOrigin();
		Vector3d OP = new Vector3d(P.x - O.x, P.y - O.y, P.z - O.z);
		return Math.abs(OP.dot(n)) <= distMax && Math.abs(OP.dot(m)) <= distMax;
	}

	// ----- text

	/** @return "ox oy oz xx xy xz yx yy yz zx zy zz" */
	public String getAsString() {
		return m_origin.x + " " + m_origin.y + " " + m_origin.z + " " + m_axisX.x + " " + m_axisX.y + " " + m_axisX.z + " "
				+ m_axisY.x + " " + m_axisY.y + " " + m_axisY.z + " " + m_axisZ.x + " " + m_axisZ.y + " " + m_axisZ.z;
	}

	/** reads the text of {@link #getAsString()}; a text of another form changes nothing
	 * @return true when it was read */
	public boolean setFromString(@Nullable String str) {
		if (str == null) return false;
		String[] values = str.trim().split("\\s+");
		if (values.length != 12) return false;
		double[] d = new double[12];
		try {
			for (int i = 0; i < 12; i++) d[i] = Double.parseDouble(values[i]);
		} catch (NumberFormatException e) {
			return false;
		}
		m_origin.set(d[0], d[1], d[2]);
		m_axisX.set(d[3], d[4], d[5]);
		m_axisY.set(d[6], d[7], d[8]);
		m_axisZ.set(d[9], d[10], d[11]);
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof RvCartesianSystem other)) return false;
		return m_origin.equals(other.m_origin) && m_axisX.equals(other.m_axisX) && m_axisY.equals(other.m_axisY)
				&& m_axisZ.equals(other.m_axisZ);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_origin, m_axisX, m_axisY, m_axisZ);
	}

	@Override
	public String toString() {
		return getAsString();
	}
}
