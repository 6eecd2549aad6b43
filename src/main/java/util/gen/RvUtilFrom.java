package util.gen;

import java.awt.Color;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import app.appstate.ISelectable;
import app.deitem.RvDEItem;
import rv3D.Nullable;
import tuples.Points.Point3d;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import util.HyperPath;
import util.picking.RvPickPointInfo;
import util.units.Measurable;

/**
 * Conversions of the values handed by the property editors and the files (Object, String) to typed values.
 */
public final class RvUtilFrom {

	private RvUtilFrom() {
	}

	/** @return the value as a Boolean: a Boolean, a number (not 0 is true) or a text "true"/"false"/"1"/"0"; null otherwise */
	@Nullable
	public static Boolean toBoolean(@Nullable Object o) {
		if (o instanceof Boolean b) return b;
		if (o instanceof Number n) return n.doubleValue() != 0;
		if (o instanceof String s) {
			s = s.trim();
			if (s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
			if (s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
		}
		return null;
	}

	/** @return the value as an int, defaultValue when it is no number */
	public static int toInt(@Nullable Object o, int defaultValue) {
		if (o instanceof Number n) return n.intValue();
		if (o instanceof Boolean b) return b ? 1 : 0;
		return o != null ? toInt(o.toString(), defaultValue) : defaultValue;
	}

	public static int toInt(@Nullable String s, int defaultValue) {
		Number n = RvUtilParsing.string2Number(s, null);
		return n != null ? n.intValue() : defaultValue;
	}

	/** @return the value as a double, defaultValue when it is no number */
	public static double toDouble(@Nullable Object o, double defaultValue) {
		if (o instanceof Number n) return n.doubleValue();
		Number n = o != null ? RvUtilParsing.string2Number(o.toString(), null) : null;
		return n != null ? n.doubleValue() : defaultValue;
	}

	/** @return the value as a path: a path, file, hyperpath, URI or text; null otherwise */
	@Nullable
	public static Path toPath(@Nullable Object o) {
		if (o instanceof Path p) return p;
		if (o instanceof File f) return f.toPath();
		if (o instanceof URI u) return Paths.get(u);
		if (o instanceof HyperPath h) return toPath(h.toString());
		if (o instanceof String s && !s.isBlank()) return Paths.get(s.trim());
		return null;
	}

	/** @return the value as a hyperpath (a copy when it is one), null when it is null */
	@Nullable
	public static HyperPath toHyperPath(@Nullable Object o) {
		if (o instanceof HyperPath h) return HyperPath.copyFrom(h);
		if (o instanceof Path p) return new HyperPath(p);
		if (o instanceof File f) return new HyperPath(f);
		if (o instanceof URL u) return new HyperPath(u);
		if (o instanceof URI u) return new HyperPath(u);
		return o != null ? new HyperPath(o.toString()) : null;
	}

	/** @return the value as a vector: a tuple, an array or a text "x y z"; null otherwise */
	@Nullable
	public static Vector3d toVector3d(@Nullable Object o) {
		if (o instanceof String s) return Vector3.parse(s);
		Tuple3d t = RvUtil.getTuple3d(o);
		return t != null ? new Vector3d(t) : null;
	}

	/** @return the tuple written in s ("x y z", "(x, y, z)", "x;y;z"), null when s holds none */
	@Nullable
	public static Tuple3 toTuple3(@Nullable String s) {
		try {
			Vector3d v = Vector3.parse(s);
			return v != null ? new Point3d(v) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return the position of a selected element: a picked point or the center of an item; null otherwise */
	@Nullable
	public static Point3d toPoint3d(@Nullable ISelectable sel) {
		if (sel instanceof RvPickPointInfo pick) return pick.getPoint();
		if (sel instanceof RvDEItem item && item.getCenter() != null) return new Point3d(item.getCenter());
		return null;
	}

	/** @return the text of a value: "r g b" for a colour, "x y z" for a tuple, toString otherwise; "" for null */
	public static String toString(@Nullable Object o) {
		if (o == null) return "";
		if (o instanceof Color c) return RvUtilParsing.writeColor(c);
		if (o instanceof Tuple3d t) return RvUtil.getStringCoordinatesNoUnit(t, " ");
		if (o instanceof Tuple3f t) return RvUtil.getStringCoordinatesNoUnit(t, " ");
		if (o instanceof Tuple3 t) return RvUtil.getStringCoordinatesNoUnit(t.xd(), t.yd(), t.zd(), " ");
		return o.toString();
	}

	/** @return the three coordinates in the current unit of mable, joined by sDelim, with the units if asked */
	public static String toStringTupleUnits(@Nullable Tuple3 t, Measurable mable, String sDelim, boolean bShowUnits) {
		if (t == null) return "";
		return mable.prettyPrint(t.xd(), bShowUnits) + sDelim + mable.prettyPrint(t.yd(), bShowUnits) + sDelim + mable.prettyPrint(t.zd(), bShowUnits);
	}

	public static boolean isInteger(@Nullable String s) {
		if (s == null) return false;
		try {
			Long.parseLong(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isFloat(@Nullable String s) {
		if (s == null) return false;
		try {
			Double.parseDouble(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** @return true when the number is of an integer type (Byte, Short, Integer, Long) */
	public static boolean isIntegerType(@Nullable Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	/** @return true when the number holds an integer value, whatever its type (3.0 is) */
	public static boolean isIntValue(@Nullable Number n) {
		if (n == null) return false;
		if (isIntegerType(n)) return true;
		double d = n.doubleValue();
		return !Double.isInfinite(d) && d == Math.rint(d);
	}
}
