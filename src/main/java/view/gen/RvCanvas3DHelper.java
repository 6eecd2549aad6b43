package view.gen;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import rv3D.Nullable;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Tuple3;

/**
 * The hovering of the vertices and edges of the items by the mouse in a canvas: the points are
 * given in the common system and compared, on screen, with the mouse within a distance in
 * pixels. The distances returned are squared pixel distances; +infinity means not hovered.
 * The picked argument, when given, receives the hovered point (on the vertex or edge).
 */
public class RvCanvas3DHelper {

	private RvCanvas3DHelper() {}

	/** The squared distance between two pixels when within the threshold, else +infinity. */
	public static double pointIsHovered(Point2i mouse, Point2i p, double distanceThresholdPix) {
		double dx = mouse.x - p.x;
		double dy = mouse.y - p.y;
		double d2 = dx * dx + dy * dy;
		return d2 <= distanceThresholdPix * distanceThresholdPix ? d2 : Double.POSITIVE_INFINITY;
	}

	/** The squared distance on screen between the mouse and the point when within the threshold, else +infinity. */
	public static double pointIsHovered(int mouseX, int mouseY, double x, double y, double z, RvCanvas3D canvas, double distanceThresholdPix) {
		Point2d p = canvas.get3DTo2DPoint(x, y, z);
		double dx = mouseX - p.x;
		double dy = mouseY - p.y;
		double d2 = dx * dx + dy * dy;
		return d2 <= distanceThresholdPix * distanceThresholdPix ? d2 : Double.POSITIVE_INFINITY;
	}

	public static double pointIsHovered(int mouseX, int mouseY, Tuple3 p, RvCanvas3D canvas, double distanceThresholdPix) {
		if (p == null) return Double.POSITIVE_INFINITY;
		return pointIsHovered(mouseX, mouseY, p.xd(), p.yd(), p.zd(), canvas, distanceThresholdPix);
	}

	/** The index of the nearest hovered vertex and its squared distance; null when none is hovered. */
	@Nullable
	public static Pair<Integer, Double> getHoveredVertexInfo(int mouseX, int mouseY, List<? extends Tuple3> vertices, @Nullable Point3d picked, RvCanvas3D canvas,
			double distanceThresholdPix) {
		if (vertices == null || canvas == null) return null;
		int imin = -1;
		double dmin = Double.POSITIVE_INFINITY;
		for (int i = 0; i < vertices.size(); i++) {
			Tuple3 v = vertices.get(i);
			if (v == null) continue;
			double d2 = pointIsHovered(mouseX, mouseY, v.xd(), v.yd(), v.zd(), canvas, distanceThresholdPix);
			if (d2 < dmin) {
				dmin = d2;
				imin = i;
			}
		}
		if (imin == -1) return null;
		if (picked != null) {
			Tuple3 v = vertices.get(imin);
			picked.set(v.xd(), v.yd(), v.zd());
		}
		return new Pair<>(imin, dmin);
	}

	/** The index of the nearest hovered vertex, -1 when none is hovered. */
	public static int getHoveredVertexIndex(int mouseX, int mouseY, List<? extends Tuple3> vertices, @Nullable Point3d picked, RvCanvas3D canvas, double distanceThresholdPix) {
		Pair<Integer, Double> info = getHoveredVertexInfo(mouseX, mouseY, vertices, picked, canvas, distanceThresholdPix);
		return info != null ? info.getKey() : -1;
	}

	/** The index of the nearest hovered edge (a pair of ends), -1 when none is hovered. */
	public static int getHoveredEdgeIndex(int mouseX, int mouseY, List<Pair<Point3d, Point3d>> edges, @Nullable Point3d picked, RvCanvas3D canvas, double distanceThresholdPix) {
		if (edges == null || canvas == null) return -1;
		int imin = -1;
		double dmin = distanceThresholdPix * distanceThresholdPix;
		double tmin = 0;
		for (int i = 0; i < edges.size(); i++) {
			Pair<Point3d, Point3d> e = edges.get(i);
			if (e == null || e.getKey() == null || e.getValue() == null) continue;
			Point2d a = canvas.get3DTo2DPoint(e.getKey());
			Point2d b = canvas.get3DTo2DPoint(e.getValue());
			double abx = b.x - a.x, aby = b.y - a.y;
			double len2 = abx * abx + aby * aby;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((mouseX - a.x) * abx + (mouseY - a.y) * aby) / len2));
			double dx = mouseX - (a.x + t * abx);
			double dy = mouseY - (a.y + t * aby);
			double d2 = dx * dx + dy * dy;
			if (d2 <= dmin) {
				dmin = d2;
				imin = i;
				tmin = t;
			}
		}
		if (imin != -1 && picked != null) {
			Point3d a = edges.get(imin).getKey();
			Point3d b = edges.get(imin).getValue();
			picked.set(a.x + tmin * (b.x - a.x), a.y + tmin * (b.y - a.y), a.z + tmin * (b.z - a.z));
		}
		return imin;
	}

	/** The index of the nearest hovered edge of the polyline (edge i joins vertex i to i+1; closed: the last one joins the first). */
	public static int getHoveredEdgeIndex(int mouseX, int mouseY, List<? extends Tuple3> vertices, @Nullable Point3d picked, boolean bClosed, RvCanvas3D canvas,
			double distanceThresholdPix) {
		if (vertices == null || vertices.size() < 2) return -1;
		int n = vertices.size();
		List<Pair<Point3d, Point3d>> edges = new ArrayList<>();
		for (int i = 0; i < (bClosed ? n : n - 1); i++) {
			edges.add(new Pair<>(vertices.get(i).toPoint3d(), vertices.get((i + 1) % n).toPoint3d()));
		}
		return getHoveredEdgeIndex(mouseX, mouseY, edges, picked, canvas, distanceThresholdPix);
	}
}
