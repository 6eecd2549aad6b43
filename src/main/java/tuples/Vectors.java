/*
 * Gathers the vecmath 2D, 3D and 4D vectors in float and double as nested subclasses. Only
 * Vector3d and Vector3f implement Vector3, which gives them the double accessors, Tuple3's
 * conversions and negateD. Vector2d adds float getters, a length setter and a self dot product,
 * and the other classes only forward constructors.
 */
package tuples;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple4d;
import org.jogamp.vecmath.Tuple4f;

/**
 * The vectors of the program: the vecmath vectors, with the double accessors of Vector3.
 */
public final class Vectors {

	private Vectors() {
	}

	public static class Vector2d extends org.jogamp.vecmath.Vector2d {
		private static final long serialVersionUID = 1L;

		public Vector2d() { super(); }
		public Vector2d(double x, double y) { super(x, y); }
		public Vector2d(double[] v) { super(v); }
		public Vector2d(Tuple2d t) { super(t); }
		public Vector2d(Tuple2f t) { super(t); }

		/**
		 * Narrowing casts: x = 0.1 gives the nearest float, 0.1f.
		 */
		public float xf() { return (float) x; }
		public float yf() { return (float) y; }

		/** Scales the vector to the given length; @return false (vector unchanged) when it is null */
		public boolean setLength(double length) {
			// Scales by length / l: (3,4) has l = 5, so setLength(10) scales by 2 to give (6,8),
			// and a negative length flips the direction.
			double l = length();
			// A zero vector has no direction to keep, so it is left unchanged.
			if (l == 0) return false;
			scale(length / l);
			return true;
		}

		/** @return the dot product of this vector with itself */
		public double dot2() { return dot(this); }
	}

	/**
	 * Has none of Vector2d's extra helpers.
	 */
	public static class Vector2f extends org.jogamp.vecmath.Vector2f {
		private static final long serialVersionUID = 1L;

		public Vector2f() { super(); }
		public Vector2f(float x, float y) { super(x, y); }
		public Vector2f(float[] v) { super(v); }
		public Vector2f(Tuple2d t) { super(t); }
		public Vector2f(Tuple2f t) { super(t); }
	}

	/**
	 * The normalize() inherited from vecmath fulfils Vector3's method, so only the accessors and
	 * negateD are written here.
	 */
	public static class Vector3d extends org.jogamp.vecmath.Vector3d implements Vector3 {
		private static final long serialVersionUID = 1L;

		public Vector3d() { super(); }
		public Vector3d(double x, double y, double z) { super(x, y, z); }
		public Vector3d(double[] v) { super(v); }
		public Vector3d(Tuple3d t) { super(t); }
		public Vector3d(Tuple3f t) { super(t); }

		/** @return a new null vector */
		public static Vector3d zero() { return new Vector3d(0, 0, 0); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		/**
		 * Lets code holding a Vector3 negate in place without knowing the precision.
		 */
		@Override public void negateD() { negate(); }
	}

	public static class Vector3f extends org.jogamp.vecmath.Vector3f implements Vector3 {
		private static final long serialVersionUID = 1L;

		public Vector3f() { super(); }
		public Vector3f(float x, float y, float z) { super(x, y, z); }
		public Vector3f(float[] v) { super(v); }
		public Vector3f(Tuple3d t) { super(t); }
		public Vector3f(Tuple3f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		@Override public void negateD() { negate(); }
	}

	/**
	 * Implements no interface; its Tuple3d constructor sets w to 0, so (2,3,4) becomes (2,3,4,0),
	 * whereas Point4d sets w to 1.
	 */
	public static class Vector4d extends org.jogamp.vecmath.Vector4d {
		private static final long serialVersionUID = 1L;

		public Vector4d() { super(); }
		public Vector4d(double x, double y, double z, double w) { super(x, y, z, w); }
		public Vector4d(double[] v) { super(v); }
		public Vector4d(Tuple4d t) { super(t); }
		public Vector4d(Tuple4f t) { super(t); }
		public Vector4d(Tuple3d t) { super(t); }
	}

	public static class Vector4f extends org.jogamp.vecmath.Vector4f {
		private static final long serialVersionUID = 1L;

		public Vector4f() { super(); }
		public Vector4f(float x, float y, float z, float w) { super(x, y, z, w); }
		public Vector4f(float[] v) { super(v); }
		public Vector4f(Tuple4d t) { super(t); }
		public Vector4f(Tuple4f t) { super(t); }
		/**
		 * As in Vector4d, w is set to 0.
		 */
		public Vector4f(Tuple3f t) { super(t); }
	}
}
