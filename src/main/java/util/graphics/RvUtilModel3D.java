package util.graphics;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Primitive;

import tuples.Col3f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;

/**
 * Small 3D models built for the items and the views: circles and arcs (as point arrays), line
 * shapes (segments, polylines, point sets) and cylinders between two points.
 */
public class RvUtilModel3D {

	private RvUtilModel3D() {}

	/** The nbPoints points of the circle of the radius in the XY plane of the system, about its origin. */
	public static Point3f[] getCircle(RvCartesianSystem cart, double radius, int nbPoints) {
		int n = Math.max(3, nbPoints);
		Point3f[] pts = new Point3f[n];
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			pts[i] = new Point3f(cart.localToGlobal((float) (radius * Math.cos(a)), (float) (radius * Math.sin(a)), 0.f));
		}
		return pts;
	}

	/**
	 * The arc of the radius about the centre, from -halfAngle to +halfAngle about the direction u,
	 * turning about the normal n, in nbPoints points; with bWithCenter the centre comes first
	 * (the outline of a pie slice). Null when u and n are parallel.
	 */
	public static Point3f[] getArcCircle(Point3f center, boolean bWithCenter, Vector3f u, Vector3f n, float halfAngle, float radius, int nbPoints) {
		Vector3f uu = new Vector3f(u);
		Vector3f nn = new Vector3f(n);
		if (uu.lengthSquared() == 0 || nn.lengthSquared() == 0) return null;
		uu.normalize();
		nn.normalize();
		Vector3f v = new Vector3f();
		v.cross(nn, uu);
		if (v.lengthSquared() < 1e-12) return null;
		v.normalize();
		int nb = Math.max(2, nbPoints);
		List<Point3f> pts = new ArrayList<>();
		if (bWithCenter) pts.add(new Point3f(center));
		for (int i = 0; i < nb; i++) {
			double a = -halfAngle + 2. * halfAngle * i / (nb - 1);
			double c = Math.cos(a) * radius, s = Math.sin(a) * radius;
			pts.add(new Point3f((float) (center.x + c * uu.x + s * v.x), (float) (center.y + c * uu.y + s * v.y), (float) (center.z + c * uu.z + s * v.z)));
		}
		return pts.toArray(new Point3f[0]);
	}

	/** A line strip through the points from firstIndex on (back to the first one when closed), in the colour. */
	public static GeometryArray getPolyline(Point3f[] points, boolean bClosed, Col3f col, int firstIndex) {
		List<Point3f> pts = new ArrayList<>();
		for (int i = Math.max(0, firstIndex); i < points.length; i++) pts.add(points[i]);
		if (bClosed && !pts.isEmpty()) pts.add(pts.get(0));
		if (pts.size() < 2) return null;
		LineStripArray lsa = new LineStripArray(pts.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3, new int[] { pts.size() });
		for (int i = 0; i < pts.size(); i++) {
			lsa.setCoordinate(i, pts.get(i));
			lsa.setColor(i, col);
		}
		return lsa;
	}

	private static Shape3D lineShape(GeometryArray geom, Appearance app, boolean bPickable) {
		Shape3D shp = new Shape3D(geom, app);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shp.setPickable(bPickable);
		return shp;
	}

	/** A segment shape; null when it is shorter than epsilon. */
	public static Shape3D getSegmentShape(double x1, double y1, double z1, double x2, double y2, double z2, Col3f col, float epsilon, Appearance app, boolean bPickable) {
		Point3d a = new Point3d(x1, y1, z1);
		Point3d b = new Point3d(x2, y2, z2);
		if (a.distance(b) < epsilon) return null;
		LineArray la = new LineArray(2, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		la.setCoordinate(0, a);
		la.setCoordinate(1, b);
		la.setColor(0, col);
		la.setColor(1, col);
		return lineShape(la, app, bPickable);
	}

	/**
	 * A polyline shape through the vertices (points of any precision) moved by the offset, the
	 * last joined to the first when asked; vertices closer than epsilon to the previous one are
	 * skipped. Null with fewer than two points.
	 */
	public static Shape3D getPolylineShape(List<?> vertices, double offsetX, double offsetY, double offsetZ, boolean bJoinExtremities, Col3f col, float epsilon,
			Appearance app, boolean bPickable) {
		if (vertices == null) return null;
		List<Point3d> pts = new ArrayList<>();
		for (Object o : vertices) {
			if (!(o instanceof Tuple3 t)) continue;
			Point3d p = new Point3d(t.xd() + offsetX, t.yd() + offsetY, t.zd() + offsetZ);
			if (!pts.isEmpty() && pts.get(pts.size() - 1).distance(p) < epsilon) continue;
			pts.add(p);
		}
		if (bJoinExtremities && pts.size() > 2) pts.add(new Point3d(pts.get(0)));
		if (pts.size() < 2) return null;
		LineStripArray lsa = new LineStripArray(pts.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3, new int[] { pts.size() });
		for (int i = 0; i < pts.size(); i++) {
			lsa.setCoordinate(i, pts.get(i));
			lsa.setColor(i, col);
		}
		return lineShape(lsa, app, bPickable);
	}

	/** A point set shape, the selected vertex (index, -1 for none) in its own colour. */
	public static Shape3D getPointSetShape(List<Point3f> vertices, int selectedVertexInd, Col3f col, Col3f colSelected, Appearance app, boolean bPickable) {
		if (vertices == null || vertices.isEmpty()) return null;
		PointArray pa = new PointArray(vertices.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		for (int i = 0; i < vertices.size(); i++) {
			pa.setCoordinate(i, vertices.get(i));
			pa.setColor(i, i == selectedVertexInd ? colSelected : col);
		}
		return lineShape(pa, app, bPickable);
	}

	/**
	 * A cylinder of the radius between the points, both ends pulled in by the offset, in a
	 * transform group; null when nothing is left of the segment.
	 */
	public static TransformGroup createSegment3D(Point3f p1, Point3f p2, float offset, float radius, int nbSubdivSection, Appearance app, boolean bPickable) {
		Vector3d dir = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
		double length = dir.length() - 2 * offset;
		if (length <= 0) return null;
		dir.normalize();
		Cylinder cyl = new Cylinder(radius, (float) length, Primitive.GENERATE_NORMALS | Primitive.ENABLE_APPEARANCE_MODIFY, Math.max(3, nbSubdivSection), 1, app);
		cyl.setPickable(bPickable);
		// the cylinder stands along Y about its centre: turn Y onto the segment and move it to the middle
		Vector3d y = new Vector3d(0, 1, 0);
		Vector3d axis = new Vector3d();
		axis.cross(y, dir);
		double angle = Math.acos(Math.max(-1, Math.min(1, y.dot(dir))));
		Transform3D t = new Transform3D();
		if (axis.lengthSquared() > 1e-12) {
			axis.normalize();
			t.setRotation(new org.jogamp.vecmath.AxisAngle4d(axis, angle));
		} else if (angle > 1) {
			t.rotX(Math.PI);
		}
		t.setTranslation(new Vector3d((p1.x + p2.x) / 2., (p1.y + p2.y) / 2., (p1.z + p2.z) / 2.));
		TransformGroup tg = new TransformGroup(t);
		tg.addChild(cyl);
		return tg;
	}
}
