/*
 * Gathers the vecmath 2D, 3D and 4D points in int, float and double as nested subclasses that
 * forward their constructors. All but Point3i also implement Point2, Point3 or Point4, so callers
 * can read coordinates as doubles whatever the storage type. Point3 also brings Tuple3's default
 * conversions to the other point and vector types.
 */
package tuples;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple3i;
import org.jogamp.vecmath.Tuple4d;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Tuple4i;

/**
 * The points of the program: the vecmath points, with the double accessors of Point2/3/4.
 */
public final class Points {

	/**
	 * Private so the holder class is never instantiated.
	 */
	private Points() {
	}

	/**
	 * Shares its simple name with its superclass, so the superclass is named by its full package.
	 */
	public static class Point2d extends org.jogamp.vecmath.Point2d implements Point2 {
		private static final long serialVersionUID = 1L;

		public Point2d() { super(); }
		public Point2d(double x, double y) { super(x, y); }
		public Point2d(double[] p) { super(p); }
		public Point2d(Tuple2d t) { super(t); }
		public Point2d(Tuple2f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
	}

	public static class Point2f extends org.jogamp.vecmath.Point2f implements Point2 {
		private static final long serialVersionUID = 1L;

		public Point2f() { super(); }
		public Point2f(float x, float y) { super(x, y); }
		public Point2f(float[] p) { super(p); }
		/**
		 * Narrows each double to float, so values beyond float precision are rounded.
		 */
		public Point2f(Tuple2d t) { super(t); }
		public Point2f(Tuple2f t) { super(t); }

		/**
		 * Widening float to double is exact but shows the float's rounding: a y of 0.1f reads back
		 * as 0.10000000149011612.
		 */
		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
	}

	public static class Point2i extends org.jogamp.vecmath.Point2i implements Point2 {
		private static final long serialVersionUID = 1L;

		public Point2i() { super(); }
		public Point2i(int x, int y) { super(x, y); }
		public Point2i(int[] p) { super(p); }
		public Point2i(Tuple2i t) { super(t); }

		/**
		 * Every int converts to double exactly.
		 */
		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
	}

	/**
	 * Through Point3 it inherits Tuple3's defaults, so toPoint3f or toVector3f on it narrow each
	 * coordinate to float.
	 */
	public static class Point3d extends org.jogamp.vecmath.Point3d implements Point3 {
		private static final long serialVersionUID = 1L;

		public Point3d() { super(); }
		public Point3d(double x, double y, double z) { super(x, y, z); }
		public Point3d(double[] p) { super(p); }
		public Point3d(Tuple3d t) { super(t); }
		public Point3d(Tuple3f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
	}

	public static class Point3f extends org.jogamp.vecmath.Point3f implements Point3 {
		private static final long serialVersionUID = 1L;

		public Point3f() { super(); }
		public Point3f(float x, float y, float z) { super(x, y, z); }
		public Point3f(float[] p) { super(p); }
		public Point3f(Tuple3d t) { super(t); }
		public Point3f(Tuple3f t) { super(t); }

		/** @return a new float point with the coordinates of the tuple */
		public static Point3f toPoint3f(Tuple3 t) { return new Point3f((float) t.xd(), (float) t.yd(), (float) t.zd()); }

		/**
		 * These accessors back both the static toPoint3f and Tuple3's defaults. Here xf() casts
		 * the widened value back, which returns the stored float unchanged.
		 */
		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
	}

	/**
	 * Implements no point interface, so it has no xd/yd/zd and can't be passed as a Tuple3.
	 */
	public static class Point3i extends org.jogamp.vecmath.Point3i {
		private static final long serialVersionUID = 1L;

		public Point3i() { super(); }
		public Point3i(int x, int y, int z) { super(x, y, z); }
		public Point3i(int[] p) { super(p); }
		public Point3i(Tuple3i t) { super(t); }
	}

	public static class Point4d extends org.jogamp.vecmath.Point4d implements Point4 {
		private static final long serialVersionUID = 1L;

		public Point4d() { super(); }
		public Point4d(double x, double y, double z, double w) { super(x, y, z, w); }
		public Point4d(double[] p) { super(p); }
		public Point4d(Tuple4d t) { super(t); }
		public Point4d(Tuple4f t) { super(t); }
		/**
		 * vecmath sets w to 1 here, so the 3D point (2,3,4) becomes (2,3,4,1).
		 */
		public Point4d(Tuple3d t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		@Override public double wd() { return w; }
	}

	public static class Point4f extends org.jogamp.vecmath.Point4f implements Point4 {
		private static final long serialVersionUID = 1L;

		public Point4f() { super(); }
		public Point4f(float x, float y, float z, float w) { super(x, y, z, w); }
		public Point4f(float[] p) { super(p); }
		public Point4f(Tuple4d t) { super(t); }
		public Point4f(Tuple4f t) { super(t); }
		/**
		 * As for Point4d, w is set to 1.
		 */
		public Point4f(Tuple3f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		@Override public double wd() { return w; }
	}

	/**
	 * Takes only int tuples; there are no float or double constructors.
	 */
	public static class Point4i extends org.jogamp.vecmath.Point4i implements Point4 {
		private static final long serialVersionUID = 1L;

		public Point4i() { super(); }
		public Point4i(int x, int y, int z, int w) { super(x, y, z, w); }
		public Point4i(int[] p) { super(p); }
		public Point4i(Tuple4i t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		@Override public double wd() { return w; }
	}
}
