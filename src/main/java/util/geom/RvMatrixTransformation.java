package util.geom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.logging.Rvlog;

/**
 * Helpers on 4x4 (and 3x3) transformation matrices: the columns 0 to 2 of a matrix are its axes X, Y, Z,
 * the column 3 its translation.
 */
public final class RvMatrixTransformation {

	private static final Mat4d s_identity4d = createIdentityMatrix();
	private static final Mat4f s_identity4f = createIdentityMatrix_4f();

	/** tags of the lines of a matrix description, one a column */
	private static final String[] s_descriptionTags = { "AXIS X", "AXIS Y", "AXIS Z", "TRANSLATION" };

	private static final double EPSILON = 1e-9;

	private RvMatrixTransformation() {
	}

	// ----- identity

	public static Mat4d createIdentityMatrix() {
		Mat4d mat = new Mat4d();
		mat.setIdentity();
		return mat;
	}

	public static Mat4f createIdentityMatrix_4f() {
		Mat4f mat = new Mat4f();
		mat.setIdentity();
		return mat;
	}

	public static Mat4d getIdentity4d() {
		return createIdentityMatrix();
	}

	public static Mat4f getIdentity4f() {
		return createIdentityMatrix_4f();
	}

	/** @return a shared identity: never modify it */
	public static Mat4d getIdentity4dByRef() {
		return s_identity4d;
	}

	/** @return a shared identity: never modify it */
	public static Mat4f getIdentity4fByRef() {
		return s_identity4f;
	}

	// ----- products and inverses

	/** @return a new matrix, the product of the given ones from left to right */
	public static Mat4d prod(Mat4d... mats) {
		Mat4d res = createIdentityMatrix();
		for (Mat4d m : mats) {
			if (m != null) res.mul(m);
		}
		return res;
	}

	public static Mat4f prod(Mat4f... mats) {
		Mat4f res = createIdentityMatrix_4f();
		for (Mat4f m : mats) {
			if (m != null) res.mul(m);
		}
		return res;
	}

	public static Mat4d prod(Mat4d a, Mat4f b) {
		return prod(a, new Mat4d(b));
	}

	public static Mat4d prod(Mat4f a, Mat4d b) {
		return prod(new Mat4d(a), b);
	}

	public static Mat4d prod(Mat4d a, Mat4d b, Mat4f c) {
		return prod(a, b, new Mat4d(c));
	}

	public static Mat4d prod(Mat4f a, Mat4d b, Mat4f c) {
		return prod(new Mat4d(a), b, new Mat4d(c));
	}

	public static Mat3d prod(Mat3d... mats) {
		Mat3d res = new Mat3d();
		res.setIdentity();
		for (Mat3d m : mats) {
			if (m != null) res.mul(m);
		}
		return res;
	}

	public static Mat3f prod(Mat3f... mats) {
		Mat3f res = new Mat3f();
		res.setIdentity();
		for (Mat3f m : mats) {
			if (m != null) res.mul(m);
		}
		return res;
	}

	/** @return a new inverted copy; null for null (a null matrix stands for the identity) */
	public static Mat4d invert(@Nullable Matrix4d mat) {
		if (mat == null) return null;
		Mat4d res = new Mat4d(mat);
		res.invert();
		return res;
	}

	public static Mat4f invert(@NotNull Matrix4f mat) {
		Mat4f res = new Mat4f(mat);
		res.invert();
		return res;
	}

	public static Mat3d invert(@NotNull Matrix3d mat) {
		Mat3d res = new Mat3d(mat);
		res.invert();
		return res;
	}

	// ----- axes and translation

	public static Vector3d getAxisX(@NotNull Matrix4d mat) {
		return new Vector3d(mat.m00, mat.m10, mat.m20);
	}

	public static Vector3d getAxisY(@NotNull Matrix4d mat) {
		return new Vector3d(mat.m01, mat.m11, mat.m21);
	}

	public static Vector3d getAxisZ(@NotNull Matrix4d mat) {
		return new Vector3d(mat.m02, mat.m12, mat.m22);
	}

	public static Vector3f getAxisX(@NotNull Matrix4f mat, @NotNull Vector3f axis) {
		axis.set(mat.m00, mat.m10, mat.m20);
		return axis;
	}

	public static Vector3f getAxisY(@NotNull Matrix4f mat, @NotNull Vector3f axis) {
		axis.set(mat.m01, mat.m11, mat.m21);
		return axis;
	}

	public static Vector3f getAxisZ(@NotNull Matrix4f mat, @NotNull Vector3f axis) {
		axis.set(mat.m02, mat.m12, mat.m22);
		return axis;
	}

	public static void setAxisX(@NotNull Matrix4d mat, @NotNull Tuple3d axis) {
		mat.m00 = axis.x; mat.m10 = axis.y; mat.m20 = axis.z;
	}

	public static void setAxisY(@NotNull Matrix4d mat, @NotNull Tuple3d axis) {
		mat.m01 = axis.x; mat.m11 = axis.y; mat.m21 = axis.z;
	}

	public static void setAxisZ(@NotNull Matrix4d mat, @NotNull Tuple3d axis) {
		mat.m02 = axis.x; mat.m12 = axis.y; mat.m22 = axis.z;
	}

	/** Sets the column of the matrix that ind names: U, V, W the axes (columns 0 to 2), T the translation */
	public static void setAxis(@NotNull Matrix4d mat, @NotNull Tuple3d v, @NotNull RvCartesianSystem.AxisIndex ind) {
		switch (ind) {
			case T -> mat.setTranslation(new Vector3d(v));
			case U -> setAxisX(mat, v);
			case V -> setAxisY(mat, v);
			case W -> setAxisZ(mat, v);
		}
	}

	/**
	 * @return the angle (radians) of the rotation of the matrix about the axis ind (U: X, V: Y, W: Z), read on the
	 *         axes that this rotation turns; 0 for T
	 */
	public static double getRotationAngle(@NotNull Matrix4d mat, @NotNull RvCartesianSystem.AxisIndex ind) {
		return switch (ind) {
			case U -> Math.atan2(mat.m21, mat.m22);
			case V -> Math.atan2(mat.m02, mat.m00);
			case W -> Math.atan2(mat.m10, mat.m00);
			case T -> 0;
		};
	}

	/** @return a new matrix holding only the rotation of mat (scale and translation taken off) */
	public static Mat4d getRotationMatrix4(@NotNull Matrix4d mat) {
		Matrix3d rot = new Matrix3d();
		mat.getRotationScale(rot);
		rot.normalize();
		Mat4d res = createIdentityMatrix();
		res.setRotation(rot);
		return res;
	}

	/** @return the column i (0 to 2) of the matrix */
	public static Vector3d getColumn(int i, @NotNull Mat3f mat) {
		return new Vector3d(mat.getElement(0, i), mat.getElement(1, i), mat.getElement(2, i));
	}

	public static Point3d getTranslation(@NotNull Matrix4d mat) {
		return new Point3d(mat.m03, mat.m13, mat.m23);
	}

	public static void setTranslation(@NotNull Matrix4d mat, @NotNull Tuple3d t) {
		mat.m03 = t.x; mat.m13 = t.y; mat.m23 = t.z;
	}

	public static void setTranslation(@NotNull Matrix4f mat, @NotNull Tuple3d t) {
		setTranslation(mat, (float) t.x, (float) t.y, (float) t.z);
	}

	public static void setTranslation(@NotNull Matrix4f mat, float x, float y, float z) {
		mat.m03 = x; mat.m13 = y; mat.m23 = z;
	}

	/** @return rot, filled with the rotation (3x3 part) of mat */
	public static Mat3f copyRotation(@NotNull Mat3f rot, @NotNull Matrix4f mat) {
		mat.getRotationScale(rot);
		return rot;
	}

	/** @return mat, whose rotation (3x3 part) is set to rot */
	public static Mat4f copyRotation(@NotNull Mat4f mat, @NotNull Mat3f rot) {
		mat.setRotationScale(rot);
		return mat;
	}

	/** @return mat, whose rotation (3x3 part) is set to the one of src, its translation kept */
	public static Mat4d copyRotation(@NotNull Mat4d mat, @NotNull Matrix4d src) {
		Matrix3d rot = new Matrix3d();
		src.getRotationScale(rot);
		mat.setRotationScale(rot);
		return mat;
	}

	/** Resets the rotation (3x3 part) of the matrix to identity, keeping its translation */
	public static void restoreRotation(@NotNull Matrix4f mat) {
		mat.m00 = 1; mat.m01 = 0; mat.m02 = 0;
		mat.m10 = 0; mat.m11 = 1; mat.m12 = 0;
		mat.m20 = 0; mat.m21 = 0; mat.m22 = 1;
	}

	/** @return true when the 3x3 part, its columns normalized, differs from identity */
	public static boolean unscaledMatrixHasRotation(@NotNull Matrix4d mat) {
		Vector3d[] axes = { getAxisX(mat), getAxisY(mat), getAxisZ(mat) };
		for (int i = 0; i < 3; i++) {
			if (axes[i].length() > 0) axes[i].normalize();
			for (int j = 0; j < 3; j++) {
				double expected = i == j ? 1 : 0;
				double value = j == 0 ? axes[i].x : (j == 1 ? axes[i].y : axes[i].z);
				if (Math.abs(value - expected) > EPSILON) return true;
			}
		}
		return false;
	}

	// ----- building

	/** @return the matrix of the axes X, Y, Z (columns) and the origin O (translation) */
	public static Mat4d getTransformationMatrix(@NotNull Tuple3d O, @NotNull Tuple3d X, @NotNull Tuple3d Y, @NotNull Tuple3d Z) {
		return new Mat4d(X.x, Y.x, Z.x, O.x, X.y, Y.y, Z.y, O.y, X.z, Y.z, Z.z, O.z, 0, 0, 0, 1);
	}

	public static Mat4f getTransformationMatrix(@NotNull Tuple3f O, @NotNull Tuple3f X, @NotNull Tuple3f Y, @NotNull Tuple3f Z) {
		return new Mat4f(X.x, Y.x, Z.x, O.x, X.y, Y.y, Z.y, O.y, X.z, Y.z, Z.z, O.z, 0, 0, 0, 1);
	}

	public static Mat4f getTransformationMatrix_float(@NotNull Tuple3d O, @NotNull Tuple3d X, @NotNull Tuple3d Y, @NotNull Tuple3d Z) {
		return new Mat4f(getTransformationMatrix(O, X, Y, Z));
	}

	public static Mat4d vectorsToMatrix4(@NotNull Tuple3d X, @NotNull Tuple3d Y, @NotNull Tuple3d Z, @NotNull Tuple3d O) {
		return getTransformationMatrix(O, X, Y, Z);
	}

	public static TransformGroup createInstanceFullMatrixTransformGroup(@NotNull Matrix4f mat) {
		TransformGroup tg = new TransformGroup(new Transform3D(mat));
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		return tg;
	}

	/** mat becomes mat x S, S the scale along the local axes */
	public static void applyScale(@NotNull Matrix4d mat, @NotNull Tuple3d scale) {
		Mat4d S = createIdentityMatrix();
		S.m00 = scale.x; S.m11 = scale.y; S.m22 = scale.z;
		mat.mul(S);
	}

	public static void applyScale(@NotNull Matrix4f mat, float sx, float sy, float sz) {
		Mat4f S = createIdentityMatrix_4f();
		S.m00 = sx; S.m11 = sy; S.m22 = sz;
		mat.mul(S);
	}

	/** mat becomes T(pivot) x mat x T(-pivot): the transformation then applies about the pivot */
	public static void applyPivot(@NotNull Matrix4d mat, @NotNull Tuple3d pivot) {
		Mat4d T = createIdentityMatrix();
		setTranslation(T, pivot);
		Mat4d Tinv = createIdentityMatrix();
		Tinv.m03 = -pivot.x; Tinv.m13 = -pivot.y; Tinv.m23 = -pivot.z;
		T.mul(mat);
		T.mul(Tinv);
		mat.set(T);
	}

	/** @return mat, its rotation multiplied by the roll, pitch, yaw rotation */
	public static Mat4d applyRotation(@NotNull Mat4d mat, @NotNull Tuple3d rollPitchYaw) {
		Mat4d R = createIdentityMatrix();
		R.setRotation(getRotationMatrix(rollPitchYaw));
		mat.mul(R);
		return mat;
	}

	/** mat becomes mat x rotY(angle) */
	public static void rotY(@NotNull Matrix4d mat, double angle) {
		Mat4d R = new Mat4d();
		R.rotY(angle);
		mat.mul(R);
	}

	/** @return a new matrix: mat then a quarter turn about X, so that its Z axis stands along the motor's vertical (Y) */
	public static Mat4d standVerticalInMotor(@NotNull Matrix4d mat) {
		Mat4d R = new Mat4d();
		R.rotX(-Math.PI / 2);
		return prod(new Mat4d(mat), R);
	}

	// ----- angles

	/** @return the rotation Rz(yaw) x Ry(pitch) x Rx(roll), the angles in radians */
	public static Mat3d getRotationMatrix(@NotNull Tuple3d rollPitchYaw) {
		Mat3d rx = new Mat3d();
		rx.rotX(rollPitchYaw.x);
		Mat3d ry = new Mat3d();
		ry.rotY(rollPitchYaw.y);
		Mat3d rz = new Mat3d();
		rz.rotZ(rollPitchYaw.z);
		return prod(rz, ry, rx);
	}

	/** @return (roll, pitch, yaw) of the rotation of the matrix, see {@link #getRotationMatrix(Tuple3d)} */
	public static Vector3d getRollPitchYaw(@NotNull Matrix4d mat) {
		Matrix3d rot = new Matrix3d();
		mat.getRotationScale(rot);
		// the columns are normalized, so that a scale does not change the angles
		for (int c = 0; c < 3; c++) {
			double n = Math.sqrt(rot.getElement(0, c) * rot.getElement(0, c) + rot.getElement(1, c) * rot.getElement(1, c)
					+ rot.getElement(2, c) * rot.getElement(2, c));
			if (n > 0) {
				for (int r = 0; r < 3; r++) rot.setElement(r, c, rot.getElement(r, c) / n);
			}
		}
		double pitch = Math.asin(Math.max(-1, Math.min(1, -rot.m20)));
		double roll;
		double yaw;
		if (Math.abs(rot.m20) < 1 - EPSILON) {
			roll = Math.atan2(rot.m21, rot.m22);
			yaw = Math.atan2(rot.m10, rot.m00);
		} else {
			// gimbal lock: the yaw is taken as 0
			roll = Math.atan2(-rot.m12, rot.m11);
			yaw = 0;
		}
		return new Vector3d(roll, pitch, yaw);
	}

	public static Vector3d getRollPitchYaw(@NotNull Matrix4f mat) {
		return getRollPitchYaw(new Mat4d(mat));
	}

	/** @return the rotation whose columns are the given axes, null when they hold no rotation (flat or reflected axes) */
	public static AxisAngle4d getAxisAngle(@NotNull Tuple3d X, @NotNull Tuple3d Y, @NotNull Tuple3d Z) {
		Matrix3d rot = new Matrix3d(X.x, Y.x, Z.x, X.y, Y.y, Z.y, X.z, Y.z, Z.z);
		if (rot.determinant() < EPSILON) return null;
		AxisAngle4d axisAngle = new AxisAngle4d();
		axisAngle.set(rot);
		return axisAngle;
	}

	/** @return v turned by the angle (radians) toward the direction, in the plane of the two; v itself when they are parallel */
	public static Vector3d getRotatedVector(@NotNull Tuple3d v, @NotNull Tuple3d toward, double angle) {
		Vector3d axis = new Vector3d();
		axis.cross(new Vector3d(v), new Vector3d(toward));
		if (axis.length() < EPSILON) return new Vector3d(v);
		Matrix3d rot = new Matrix3d();
		rot.set(new AxisAngle4d(axis.x, axis.y, axis.z, angle));
		Vector3d res = new Vector3d(v);
		rot.transform(res);
		return res;
	}

	/** @return (azimuth in [0, 2 PI[ about Z from X, elevation in [-PI/2, PI/2] from the XY plane) of P */
	public static Point2d getSphericalCoordinates(@NotNull Tuple3d P) {
		double theta = Math.atan2(P.y, P.x);
		if (theta < 0) theta += 2 * Math.PI;
		double r = Math.sqrt(P.x * P.x + P.y * P.y + P.z * P.z);
		double phi = r > 0 ? Math.asin(P.z / r) : 0;
		return new Point2d(theta, phi);
	}

	/** @return the point of the unit sphere of the spherical coordinates (azimuth, elevation), see {@link #getSphericalCoordinates(Tuple3d)} */
	public static Point3d sphericalCoordinatesToCartesianCordinatesOnUnitSphere(@NotNull Tuple2d thetaPhi) {
		Point3d P = new Point3d();
		sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaPhi.x, thetaPhi.y, P);
		return P;
	}

	public static void sphericalCoordinatesToCartesianCordinatesOnUnitSphere(@NotNull Tuple2d thetaPhi, @NotNull Tuple3d P) {
		sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaPhi.x, thetaPhi.y, P);
	}

	public static void sphericalCoordinatesToCartesianCordinatesOnUnitSphere(double theta, double phi, @NotNull Tuple3d P) {
		P.set(Math.cos(phi) * Math.cos(theta), Math.cos(phi) * Math.sin(theta), Math.sin(phi));
	}

	// ----- transforming

	public static double getTransformedX(double x, double y, double z, double w, @NotNull Matrix4d m) {
		return m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w;
	}

	public static double getTransformedY(double x, double y, double z, double w, @NotNull Matrix4d m) {
		return m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w;
	}

	public static double getTransformedZ(double x, double y, double z, double w, @NotNull Matrix4d m) {
		return m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w;
	}

	public static double getTransformedX(double x, double y, double z, double w, @NotNull Matrix4f m) {
		return m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w;
	}

	public static double getTransformedY(double x, double y, double z, double w, @NotNull Matrix4f m) {
		return m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w;
	}

	public static double getTransformedZ(double x, double y, double z, double w, @NotNull Matrix4f m) {
		return m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w;
	}

	/** @return a new point, P transformed; a null matrix gives a copy */
	public static Point3d getTransformed(@NotNull Point3 P, @Nullable Matrix4d mat) {
		Point3d res = new Point3d(P.xd(), P.yd(), P.zd());
		if (mat != null) mat.transform(res);
		return res;
	}

	public static Point3d getTransformed(@NotNull Point3 P, @Nullable Matrix4f mat) {
		return getTransformed(P, mat != null ? new Mat4d(mat) : null);
	}

	/** @return a new vector, V transformed (without translation); a null matrix gives a copy */
	public static Vector3d getTransformed(@NotNull Vector3 V, @Nullable Matrix4d mat) {
		Vector3d res = new Vector3d(V.xd(), V.yd(), V.zd());
		if (mat != null) mat.transform(res);
		return res;
	}

	public static Vector3d getTransformed(@NotNull Vector3 V, @Nullable Matrix4f mat) {
		return getTransformed(V, mat != null ? new Mat4d(mat) : null);
	}

	public static Point3d getTransformedPoint(@Nullable Matrix4d mat, @NotNull Point3 P) {
		return getTransformed(P, mat);
	}

	// ----- text and binary

	/** @return the 16 values, row by row, separated by blanks */
	public static String getStringMatrix(@NotNull Matrix4d mat) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				if (sb.length() > 0) sb.append(' ');
				sb.append(mat.getElement(r, c));
			}
		}
		return sb.toString();
	}

	/** @return the lines "AXIS X:: x y z", "AXIS Y:: ...", "AXIS Z:: ...", "TRANSLATION:: x y z" (columns of the matrix) */
	public static List<String> getMatrixDescriptionAsList(@NotNull Matrix4f mat) {
		List<String> lines = new ArrayList<>();
		for (int c = 0; c < 4; c++) {
			lines.add(s_descriptionTags[c] + ":: " + mat.getElement(0, c) + " " + mat.getElement(1, c) + " " + mat.getElement(2, c));
		}
		return lines;
	}

	public static String getMatrixDescription(@NotNull Matrix4f mat) {
		return String.join("\n", getMatrixDescriptionAsList(mat));
	}

	/**
	 * Sets the column of the matrix from a line of its description, split on "::".
	 * @param tagAndValues the tag ("AXIS X", "AXIS Y", "AXIS Z" or "TRANSLATION") then "x y z"
	 */
	public static void feedMatrix(@NotNull String[] tagAndValues, @NotNull Matrix4f mat) {
		if (tagAndValues.length < 2) return;
		String tag = tagAndValues[0].trim();
		for (int c = 0; c < 4; c++) {
			if (s_descriptionTags[c].equals(tag)) {
				String[] values = tagAndValues[1].trim().split("\\s+");
				for (int r = 0; r < 3; r++) {
					mat.setElement(r, c, Float.parseFloat(values[r]));
				}
				return;
			}
		}
	}

	/** Writes the 16 floats of the matrix, row by row; a write error is logged */
	public static void writeBinary(@NotNull Matrix4f mat, @NotNull DataOutputStream out, String versionId, String format) {
		try {
			writeBinary(mat, out);
		} catch (IOException e) {
			Rvlog.logger.error("Matrix not written: " + e.getMessage());
		}
	}

	public static void writeBinary(@NotNull Matrix4f mat, @NotNull DataOutputStream out) throws IOException {
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				out.writeFloat(mat.getElement(r, c));
			}
		}
	}

	public static void writeBinary(@NotNull Matrix4d mat, @NotNull DataOutputStream out) throws IOException {
		writeBinary(new Mat4f(mat), out);
	}

	/**
	 * Reads a matrix written by {@link #writeBinary(Matrix4f, DataOutputStream)}.
	 * @param bSkip only goes past it, and returns null
	 */
	public static Mat4f readBinary(@NotNull DataInputStream in, boolean bSkip) throws IOException {
		if (bSkip) {
			in.readFully(new byte[16 * Float.BYTES]);
			return null;
		}
		Mat4f mat = new Mat4f();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				mat.setElement(r, c, in.readFloat());
			}
		}
		return mat;
	}
}
