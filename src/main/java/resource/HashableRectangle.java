/*
 * Stores a sub-rectangle as four integers (x, y, width, height) in a Point4i, so it gets that
 * type's value-based behaviour. The constructors all lead to the four-argument one, which rejects
 * negative origins. The factory builds an instance from a loose list of arguments, choosing by how
 * many there are and what types they have.
 */
package resource;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple4i;

import tuples.Points;

/**
 * Components map as x to x, y to y, z to width and w to height.
 */
public final class HashableRectangle extends Points.Point4i {

	public HashableRectangle(int x, int y, int w, int h) {
		super(x, y, w, h);

		// Only the origin is checked, so a negative width or height is accepted.
		if (x < 0 || y < 0) {
			throw new IllegalArgumentException("Resource subRectangles can't start at negative coordinates !");
		}
	}

	/**
	 * Marks a single point as a zero-size rectangle.
	 */
	public HashableRectangle(int x, int y) { this(x, y, 0, 0); }

	public HashableRectangle(Tuple2i xy) { this(xy.x, xy.y); }

	public HashableRectangle(Tuple4i from) { this(from.x, from.y, from.z, from.w); }

	public HashableRectangle(Tuple2i xy, int w, int h) { this(xy.x, xy.y, w, h); }

	public HashableRectangle(Tuple2i xy, Tuple2i wh) { this(xy, wh.x, wh.y); }

	/**
	 * Chooses by argument count. No arguments give null. (Point, Point) means origin plus size.
	 * (3, 4) means x=3, y=4 with zero size. Three arguments mean a Tuple2i origin plus width and
	 * height. Four or more use the first four as ints.
	 */
	static HashableRectangle factory(Object... from) {
		HashableRectangle ret;
		switch (from.length) {
		case 0: ret = null; break;
		case 1:
			if (from[0] instanceof Tuple4i) {
				ret = new HashableRectangle((Tuple4i) from[0]);
			} else if (from[0] instanceof Tuple2i) {
				ret = new HashableRectangle((Tuple2i) from[0]);
			} else if (from[0] instanceof Rectangle2D) {
				Rectangle2D rect = (Rectangle2D) from[0];
				// Casting to int truncates toward zero, so a min X of 1.9 becomes 1.
				ret = new HashableRectangle(
						(int) rect.getMinX(),
						(int) rect.getMinY(),
						(int) rect.getWidth(),
						(int) rect.getHeight() );
			} else if (from[0] instanceof Rectangle) {
				Rectangle rect = (Rectangle) from[0];
				ret = new HashableRectangle(rect.x, rect.y, rect.width, rect.height);
			} else {
				// An unsupported single argument throws an Error subclass, not an exception.
				throw new ExceptionInInitializerError("can't create subImage from "+Arrays.toString(from));
			}
			break;
		case 2:
			if (from[0] instanceof Tuple2i && from[1] instanceof Tuple2i) {
				ret = new HashableRectangle((Tuple2i) from[0], (Tuple2i) from[1]);
			} else{
				// Each argument must be an Integer; any other type throws ClassCastException.
				ret = new HashableRectangle((int)from[0], (int)from[1]);
			}
			break;
		case 3:
			ret = new HashableRectangle((Tuple2i) from[0], (int) from[1], (int) from[2]);
			break;
		default:
			ret = new HashableRectangle((int) from[0], (int) from[1], (int) from[2], (int)from[3]);
			break;
		}
		return ret;
	}

	public int getWidth()	{ return this.getZ(); }
	public int getHeight()	{ return this.getW(); }
	@Override
	public String toString() { return String.format("[x=%d, y=%d, w=%d, h=%d] ", x, y, z, w); }
}
