package util.graphics;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

import tuples.Col3f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3f;

import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * The geometries of the items: the shared templates (a unit sphere, unit wired boxes), the
 * parametric solids (box, cone, torus, arrow), the triangulation of polygons, and their
 * assignment to the shapes. A geometry instance is a Geometry, or a list of Geometry (or of
 * RvGeometryInstance), or the name of a template.
 * <p>
 * Local frames: the box is centred (Lu along X, height along Y, Lv along Z); the cone, the
 * torus and the arrow turn about Z.
 */
public class RvGeometryManager {

	/** The crease angle of the generated normals: edges sharper than this stay sharp. */
	private static final double CREASE_ANGLE = Math.toRadians(44.);

	private static final Map<String, List<Geometry>> s_templates = new ConcurrentHashMap<>();

	private RvGeometryManager() {}

	// ---------------------------------------------------------------- shapes and instances

	/**
	 * Sets the geometry instance on the shape (replacing what it had): a Geometry, a list of
	 * Geometry or of RvGeometryInstance, or the name of a template; null empties it.
	 */
	public static void assignGeometryToShape(Shape3D shape, Object geometry) {
		if (shape == null) return;
		shape.removeAllGeometries();
		if (geometry instanceof String name) geometry = getGeometryInstance(name);
		if (geometry instanceof Geometry g) {
			shape.addGeometry(g);
		} else if (geometry instanceof List<?> list) {
			for (Object o : list) {
				Geometry g = o instanceof RvGeometryInstance gi ? gi.getGeometry() : o instanceof Geometry gg ? gg : null;
				if (g != null) shape.addGeometry(g);
			}
		}
	}

	/** A shape of the geometry instance with the appearance. */
	public static Shape3D createShape(Object geometry, Appearance app) {
		Shape3D shp = new Shape3D();
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		assignGeometryToShape(shp, geometry);
		shp.setAppearance(app);
		return shp;
	}

	/** The list with the geometries added (a new list when it is null). */
	public static List<Geometry> appendGeometryList(List<Geometry> list, List<Geometry> toAdd) {
		List<Geometry> res = list != null ? list : new ArrayList<>();
		if (toAdd != null) res.addAll(toAdd);
		return res;
	}

	/**
	 * The geometry of a template, built once: "SPHERE_n" (unit sphere of n divisions),
	 * "WIRED_BOX" and "WIRED_BOX_GROUP" (unit wired boxes, white and orange); null for an
	 * unknown name.
	 */
	public static List<Geometry> getGeometryInstance(String template) {
		if (template == null) return null;
		return s_templates.computeIfAbsent(template, RvGeometryManager::createTemplate);
	}

	private static List<Geometry> createTemplate(String template) {
		if (template.startsWith("SPHERE_")) {
			int n = 32;
			try {
				n = Integer.parseInt(template.substring("SPHERE_".length()));
			} catch (NumberFormatException e) {
				Rvlog.logger.warn("sphere template " + template + ": 32 divisions used");
			}
			return createSphereGeometry(1.f, n);
		}
		switch (template) {
			case "WIRED_BOX":
				return createWiredBoxGeometry(1., Color.WHITE);
			case "WIRED_BOX_GROUP":
				return createWiredBoxGeometry(1., Color.ORANGE);
			default:
				Rvlog.logger.error("unknown geometry template " + template);
				return new ArrayList<>();
		}
	}

	// ---------------------------------------------------------------- triangles

	/** A triangle geometry with generated normals, from triangles given three points at a time. */
	private static GeometryArray triangles(List<Point3f> pts) {
		if (pts.size() < 3) return null;
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(pts.toArray(new Point3f[0]));
		new NormalGenerator(CREASE_ANGLE).generateNormals(gi);
		return gi.getGeometryArray();
	}

	private static void quad(List<Point3f> tris, Point3f a, Point3f b, Point3f c, Point3f d) {
		tris.add(a);
		tris.add(b);
		tris.add(c);
		tris.add(a);
		tris.add(c);
		tris.add(d);
	}

	/**
	 * Joins the rings one to the next by quads (each ring of the same count; closed rings wrap),
	 * facing the side that turns counterclockwise from one ring to the next, or the other side
	 * when flipped.
	 */
	private static void joinRings(List<Point3f> tris, List<Point3f[]> rings, boolean bClosedRings, boolean bFlip) {
		for (int r = 0; r + 1 < rings.size(); r++) {
			Point3f[] a = rings.get(r);
			Point3f[] b = rings.get(r + 1);
			int n = a.length;
			for (int i = 0; i < (bClosedRings ? n : n - 1); i++) {
				int j = (i + 1) % n;
				if (bFlip) quad(tris, a[i], b[i], b[j], a[j]);
				else quad(tris, a[i], a[j], b[j], b[i]);
			}
		}
	}

	/** A fan closing a ring about its centre; reversed turns it the other way. */
	private static void cap(List<Point3f> tris, Point3f[] ring, Point3f center, boolean bReversed) {
		for (int i = 0; i < ring.length; i++) {
			int j = (i + 1) % ring.length;
			tris.add(center);
			tris.add(bReversed ? ring[j] : ring[i]);
			tris.add(bReversed ? ring[i] : ring[j]);
		}
	}

	private static List<Geometry> single(Geometry g) {
		List<Geometry> lst = new ArrayList<>();
		if (g != null) lst.add(g);
		return lst;
	}

	/** A sphere of the radius about the origin, of nbDiv divisions about and along Y. */
	public static List<Geometry> createSphereGeometry(float radius, int nbDiv) {
		int n = Math.max(4, nbDiv);
		int m = n / 2;
		List<Point3f[]> rings = new ArrayList<>();
		// the rings between the poles; the poles close them by fans
		for (int k = 1; k < m; k++) {
			double lat = -Math.PI / 2 + Math.PI * k / m;
			Point3f[] ring = new Point3f[n];
			for (int i = 0; i < n; i++) {
				double lon = -2 * Math.PI * i / n;
				ring[i] = new Point3f((float) (radius * Math.cos(lat) * Math.cos(lon)), (float) (radius * Math.sin(lat)), (float) (radius * Math.cos(lat) * Math.sin(lon)));
			}
			rings.add(ring);
		}
		List<Point3f> tris = new ArrayList<>();
		joinRings(tris, rings, true, false);
		cap(tris, rings.get(0), new Point3f(0, -radius, 0), true);
		cap(tris, rings.get(rings.size() - 1), new Point3f(0, radius, 0), false);
		return single(triangles(tris));
	}

	/**
	 * A unit wired box (its 12 edges in the colour), centred on the origin, of the size.
	 */
	public static List<Geometry> createWiredBoxGeometry(double size, Color color) {
		float h = (float) (size / 2);
		float[][] c = { { -h, -h, -h }, { h, -h, -h }, { h, h, -h }, { -h, h, -h }, { -h, -h, h }, { h, -h, h }, { h, h, h }, { -h, h, h } };
		int[][] edges = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 0 }, { 4, 5 }, { 5, 6 }, { 6, 7 }, { 7, 4 }, { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
		LineArray la = new LineArray(24, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		Col3f col = new Col3f(color.getRed() / 255.f, color.getGreen() / 255.f, color.getBlue() / 255.f);
		int k = 0;
		for (int[] e : edges) {
			for (int v : e) {
				la.setCoordinate(k, c[v]);
				la.setColor(k, col);
				k++;
			}
		}
		return single(la);
	}

	/**
	 * A box of Lu (X) x height (Y) x Lv (Z) about the origin; facesVisible (-X, +X, -Y, +Y, -Z,
	 * +Z; null for all) tells which faces are built.
	 */
	public static List<Geometry> createPlainBoxGeometry(float lu, float height, float lv, boolean[] facesVisible) {
		float x = lu / 2, y = height / 2, z = lv / 2;
		Point3f[] p = { new Point3f(-x, -y, -z), new Point3f(x, -y, -z), new Point3f(x, y, -z), new Point3f(-x, y, -z), new Point3f(-x, -y, z), new Point3f(x, -y, z),
				new Point3f(x, y, z), new Point3f(-x, y, z) };
		int[][] faces = { { 0, 4, 7, 3 }, { 1, 2, 6, 5 }, { 0, 1, 5, 4 }, { 3, 7, 6, 2 }, { 0, 3, 2, 1 }, { 4, 5, 6, 7 } };
		List<Point3f> tris = new ArrayList<>();
		for (int f = 0; f < 6; f++) {
			if (facesVisible != null && f < facesVisible.length && !facesVisible[f]) continue;
			int[] q = faces[f];
			quad(tris, p[q[0]], p[q[1]], p[q[2]], p[q[3]]);
		}
		return single(triangles(tris));
	}

	/**
	 * A cone (or cylinder) about Z: the bottom section (of its diameter) centred at
	 * (-xOffset/2, -yOffset/2, -height/2), the top one at (xOffset/2, yOffset/2, height/2), each
	 * section plane tilted by its shear angles (radians) about Y (x shear) and X (y shear);
	 * withSections (bottom, top) closes the ends.
	 */
	public static List<Geometry> getConeGeometry(float diameterBottom, float diameterTop, float xOffset, float yOffset, float height, float xTopShear, float yTopShear,
			float xBottomShear, float yBottomShear, int nbSubdiv, boolean[] withSections) {
		int n = Math.max(3, nbSubdiv);
		Point3f cb = new Point3f(-xOffset / 2, -yOffset / 2, -height / 2);
		Point3f ct = new Point3f(xOffset / 2, yOffset / 2, height / 2);
		Point3f[] bottom = coneSection(cb, diameterBottom / 2, xBottomShear, yBottomShear, n);
		Point3f[] top = coneSection(ct, diameterTop / 2, xTopShear, yTopShear, n);
		List<Point3f> tris = new ArrayList<>();
		List<Point3f[]> rings = new ArrayList<>();
		rings.add(bottom);
		rings.add(top);
		joinRings(tris, rings, true, false);
		if (withSections != null && withSections.length > 0 && withSections[0]) cap(tris, bottom, cb, true);
		if (withSections != null && withSections.length > 1 && withSections[1]) cap(tris, top, ct, false);
		return single(triangles(tris));
	}

	private static Point3f[] coneSection(Point3f center, float radius, float xShear, float yShear, int n) {
		Point3f[] ring = new Point3f[n];
		double tx = Math.tan(xShear), ty = Math.tan(yShear);
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			double x = radius * Math.cos(a), y = radius * Math.sin(a);
			ring[i] = new Point3f((float) (center.x + x), (float) (center.y + y), (float) (center.z + tx * x + ty * y));
		}
		return ring;
	}

	/**
	 * A portion of circular torus about Z, from angle 0 to the angle (radians) from the X axis, of
	 * the inside and outside radii; withSections closes both ends.
	 */
	public static List<Geometry> createCircularTorusGeometry(float insideRadius, float outsideRadius, float angle, int nbSubdiv, boolean bWithSections) {
		float r = Math.abs(outsideRadius - insideRadius) / 2;
		float rc = (outsideRadius + insideRadius) / 2;
		double span = Math.abs(angle) < 1e-6 ? 2 * Math.PI : angle;
		boolean bFull = Math.abs(Math.abs(span) - 2 * Math.PI) < 1e-6;
		int n = Math.max(3, nbSubdiv);
		int nbSteps = Math.max(2, (int) Math.ceil(n * Math.abs(span) / (2 * Math.PI)));
		List<Point3f[]> rings = new ArrayList<>();
		for (int k = 0; k <= nbSteps; k++) {
			double t = span * k / nbSteps;
			double ct = Math.cos(t), st = Math.sin(t);
			Point3f[] ring = new Point3f[n];
			for (int i = 0; i < n; i++) {
				double a = 2 * Math.PI * i / n;
				double radial = rc + r * Math.cos(a);
				ring[i] = new Point3f((float) (radial * ct), (float) (radial * st), (float) (r * Math.sin(a)));
			}
			rings.add(ring);
		}
		List<Point3f> tris = new ArrayList<>();
		joinRings(tris, rings, true, span > 0);
		if (bWithSections && !bFull) {
			cap(tris, rings.get(0), new Point3f(rc, 0, 0), span < 0);
			cap(tris, rings.get(rings.size() - 1), new Point3f((float) (rc * Math.cos(span)), (float) (rc * Math.sin(span)), 0), span > 0);
		}
		return single(triangles(tris));
	}

	/** An arrow along Z from the origin, of the length: a rod (of nbSubdivRod sides) and a head (of nbSubdivHead). */
	public static List<Geometry> createArrowGeometry(float magnitude, int nbSubdivRod, int nbSubdivHead) {
		float headLength = 0.2f * magnitude;
		float rodRadius = 0.02f * magnitude;
		float headRadius = 0.06f * magnitude;
		List<Geometry> res = getConeGeometry(2 * rodRadius, 2 * rodRadius, 0, 0, magnitude - headLength, 0, 0, 0, 0, nbSubdivRod, new boolean[] { true, true });
		List<Geometry> head = getConeGeometry(2 * headRadius, 1e-4f, 0, 0, headLength, 0, 0, 0, 0, nbSubdivHead, new boolean[] { true, false });
		// the cones are centred: move the rod to [0, magnitude - headLength] and the head above it
		translateZ(res, (magnitude - headLength) / 2);
		translateZ(head, magnitude - headLength / 2);
		res.addAll(head);
		return res;
	}

	private static void translateZ(List<Geometry> geoms, float dz) {
		for (Geometry g : geoms) {
			if (!(g instanceof GeometryArray ga)) continue;
			Point3f p = new Point3f();
			for (int i = 0; i < ga.getVertexCount(); i++) {
				ga.getCoordinate(i, p);
				p.z += dz;
				ga.setCoordinate(i, p);
			}
		}
	}

	// ---------------------------------------------------------------- polygons

	private static List<Point3f> toPoints(List<?> pts) {
		List<Point3f> res = new ArrayList<>();
		if (pts == null) return res;
		for (Object o : pts) {
			if (o instanceof Tuple3 t) res.add(new Point3f((float) t.xd(), (float) t.yd(), (float) t.zd()));
		}
		return res;
	}

	/** The normal of the polygon (Newell), unnormalized. */
	private static Vector3f newellNormal(List<Point3f> pts) {
		Vector3f n = new Vector3f();
		for (int i = 0; i < pts.size(); i++) {
			Point3f a = pts.get(i), b = pts.get((i + 1) % pts.size());
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/**
	 * The triangles of the polygon (its outline and holes, each a list of points), facing the
	 * normal (nx, ny, nz) when it is not null, turned over when reversed; null for fewer than
	 * three points.
	 */
	private static GeometryArray triangulate(List<Point3f> outline, List<List<Point3f>> holes, double nx, double ny, double nz, boolean bReversed) {
		if (outline.size() < 3) return null;
		List<Point3f> out = new ArrayList<>(outline);
		Vector3f n = newellNormal(out);
		boolean bFlip = (nx != 0 || ny != 0 || nz != 0) && (n.x * nx + n.y * ny + n.z * nz) < 0;
		if (bFlip != bReversed) java.util.Collections.reverse(out);
		Vector3f nOut = newellNormal(out);
		List<Point3f> all = new ArrayList<>(out);
		List<Integer> counts = new ArrayList<>();
		counts.add(out.size());
		for (List<Point3f> h : holes) {
			if (h.size() < 3) continue;
			List<Point3f> hole = new ArrayList<>(h);
			Vector3f nh = newellNormal(hole);
			// a hole turns the other way
			if (nh.dot(nOut) > 0) java.util.Collections.reverse(hole);
			all.addAll(hole);
			counts.add(hole.size());
		}
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(all.toArray(new Point3f[0]));
		gi.setStripCounts(counts.stream().mapToInt(Integer::intValue).toArray());
		gi.setContourCounts(new int[] { counts.size() });
		try {
			new NormalGenerator(CREASE_ANGLE).generateNormals(gi);
			return gi.getGeometryArray();
		} catch (RuntimeException e) {
			Rvlog.logger.error("polygon triangulation failed: " + e.getMessage());
			return null;
		}
	}

	public static GeometryArray getTriangulatedPolygon(List<?> vertices) {
		return triangulate(toPoints(vertices), new ArrayList<>(), 0, 0, 0, false);
	}

	/** The triangles of the polygon with holes (a list of point lists). */
	public static GeometryArray getTriangulatedPolygon(List<?> vertices, List<?> holes) {
		List<List<Point3f>> hs = new ArrayList<>();
		if (holes != null) {
			for (Object h : holes) {
				if (h instanceof List<?> l) hs.add(toPoints(l));
			}
		}
		return triangulate(toPoints(vertices), hs, 0, 0, 0, false);
	}

	public static GeometryArray getTriangulatedPolygon(List<?> vertices, boolean bReversed) {
		return triangulate(toPoints(vertices), new ArrayList<>(), 0, 0, 0, bReversed);
	}

	/** The triangles facing the normal (nx, ny, nz; none when zero), turned over when reversed. */
	public static GeometryArray getTriangulatedPolygon(List<?> vertices, double nx, double ny, double nz, boolean bReversed) {
		return triangulate(toPoints(vertices), new ArrayList<>(), nx, ny, nz, bReversed);
	}

	public static GeometryArray getTriangulatedPolygon(Point3f[] vertices) {
		return getTriangulatedPolygon(vertices != null ? java.util.Arrays.asList(vertices) : null);
	}

	/** The polygon (with its holes, lists of points; null for none) triangulated as an indexed mesh; null when it can't be. */
	public static RvPrimIndexedMesh toPrimIndexedMesh(List<Point3d> polygon, List<?> holes) {
		GeometryArray ga = getTriangulatedPolygon(polygon, holes);
		if (ga == null) return null;
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		Point3d p = new Point3d();
		int nb = ga.getVertexCount() - ga.getVertexCount() % 3;
		for (int i = 0; i < nb; i += 3) {
			int[] ids = new int[3];
			for (int k = 0; k < 3; k++) {
				ga.getCoordinate(i + k, p);
				ids[k] = mesh.addVertex(p.x, p.y, p.z);
			}
			mesh.addFace(ids);
		}
		mesh.compile();
		return mesh;
	}
}
