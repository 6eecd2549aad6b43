/*
 * Gathers 3x3 and 4x4 matrices in float and double as nested subclasses of the vecmath ones, each
 * only forwarding its constructors to the superclass.
 */
package tuples;

import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;

/**
 * The matrices of the program: the vecmath matrices.
 */
public final class Matrices {

	/**
	 * Private so the holder class is never instantiated; only its nested types are used.
	 */
	private Matrices() {
	}

	public static class Mat3d extends Matrix3d {
		/**
		 * vecmath matrices are Serializable; the fixed UID keeps the serialized form stable.
		 */
		private static final long serialVersionUID = 1L;

		public Mat3d() { super(); }
		public Mat3d(double[] v) { super(v); }
		public Mat3d(Matrix3d m) { super(m); }
		public Mat3d(Matrix3f m) { super(m); }
		/**
		 * Arguments are row-major: mRC is row R, column C.
		 */
		public Mat3d(double m00, double m01, double m02, double m10, double m11, double m12,
				double m20, double m21, double m22) {
			super(m00, m01, m02, m10, m11, m12, m20, m21, m22);
		}
	}

	public static class Mat3f extends Matrix3f {
		private static final long serialVersionUID = 1L;

		public Mat3f() { super(); }
		public Mat3f(float[] v) { super(v); }
		/**
		 * Each double is cast to float, so precision beyond float is lost.
		 */
		public Mat3f(Matrix3d m) { super(m); }
		public Mat3f(Matrix3f m) { super(m); }
		public Mat3f(float m00, float m01, float m02, float m10, float m11, float m12,
				float m20, float m21, float m22) {
			super(m00, m01, m02, m10, m11, m12, m20, m21, m22);
		}
	}

	public static class Mat4d extends Matrix4d {
		private static final long serialVersionUID = 1L;

		public Mat4d() { super(); }
		/**
		 * The array holds the 16 elements in row-major order.
		 */
		public Mat4d(double[] v) { super(v); }
		public Mat4d(Matrix4d m) { super(m); }
		public Mat4d(Matrix4f m) { super(m); }
		public Mat4d(double m00, double m01, double m02, double m03, double m10, double m11, double m12, double m13,
				double m20, double m21, double m22, double m23, double m30, double m31, double m32, double m33) {
			super(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
		}
	}

	public static class Mat4f extends Matrix4f {
		private static final long serialVersionUID = 1L;

		public Mat4f() { super(); }
		public Mat4f(float[] v) { super(v); }
		public Mat4f(Matrix4d m) { super(m); }
		public Mat4f(Matrix4f m) { super(m); }
		/**
		 * m03, m13 and m23 form the translation column, which TrajectoryMilestone.compileMove
		 * reads from its delta matrix.
		 */
		public Mat4f(float m00, float m01, float m02, float m03, float m10, float m11, float m12, float m13,
				float m20, float m21, float m22, float m23, float m30, float m31, float m32, float m33) {
			super(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
		}
	}
}
