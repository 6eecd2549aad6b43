/*
 * An extruded polygon volume built on a line item. The line's calculated vertices and holes form
 * the base in the local system, and m_extrusion and m_height sweep that base into a prism.
 * setGeometry_DUM chooses the direction from the base's Newell normal and an optional hint, and
 * calculateInnerFields grows the bounding boxes with the top vertices. contains_raw, volume_raw
 * and getLocalVolumeMesh all measure the extrusion against the base normal. Archiving appends
 * direction and height after the line's data, except for formats no newer than the legacy
 * threshold, which get a standalone record.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.rv3d.RvIoBinaryRV3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import object.obj3d.lines.RvLineItem;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.RvSystemDef;
import util.gen.RvArrayPoint3f;
import util.gen.VersionNumber;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * A polygon (the base, with its holes, as a closed line) extruded along a direction over a
 * height; base, direction and height are local (item's matrix to the data system).
 */
public class RvGenericExtrudedPolygonItem extends RvLineItem {

	public static final int classId = 3419;

	/** Unit extrusion direction, local system. */
	protected Vector3f m_extrusion = new Vector3f(0, 0, 1);
	/**
	 * Local units; getHeight scales it to the data system, and a value of zero or less yields no
	 * mesh.
	 */
	protected float m_height = 0;

	public RvGenericExtrudedPolygonItem() {
		super();
	}

	public RvGenericExtrudedPolygonItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/**
	 * Sets the base (contour and holes, local system) and the extrusion: along the base's normal,
	 * turned towards roughDirection when given, with bAlongNormal; along roughDirection itself
	 * otherwise.
	 */
	public void setGeometry_DUM(List<Point3f> basis, @Nullable List<RvArrayPoint3f> holes, @Nullable Vector3f roughDirection, double height, boolean bAlongNormal) {
		setGeometry_DUM(basis, holes);
		Vector3f normal = newellNormal(basis);
		Vector3f dir;
		// The hint is used as given only when bAlongNormal is false and the hint is non-zero.
		// Otherwise the normal is flipped towards the hint: a normal (0,0,1) with a hint (0,0,-2)
		// gives a dot of -2, so the direction becomes (0,0,-1).
		if (!bAlongNormal && roughDirection != null && roughDirection.length() > 0) {
			dir = new Vector3f(roughDirection);
		} else {
			dir = normal;
			if (roughDirection != null && dir.dot(roughDirection) < 0) {
				dir.negate();
			}
		}
		// A zero direction, such as a degenerate base with no hint, keeps the previous
		// m_extrusion.
		if (dir.length() > 0) {
			dir.normalize();
			m_extrusion = dir;
		}
		m_height = (float) height;
		// Forces the displayed shape to be rebuilt with the new direction and height.
		makeShapeObsolete();
	}

	public float getHeight(boolean bInLocalSystem) {
		return m_height * (bInLocalSystem ? 1 : getTransformationScale());
	}

	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();
		if (m_innerBB == null || getTransformationMatrix() == null) {
			return;
		}
		// Each top vertex is base plus height times direction. It must go into the local box
		// before transform() overwrites it with data-system coordinates for m_BB.
		for (Point3f P : getCopyCalculatedVertices(true)) {
			Point3f top = new Point3f(P);
			top.scaleAdd(m_height, m_extrusion, top);
			m_innerBB.add(top);
			getTransformationMatrixByRef().transform(top);
			m_BB.add(top);
		}
	}

	/**
	 * A point is inside when it lies between the base and the top along the extrusion and its
	 * projection on the base along the extrusion is inside the contour and outside the holes.
	 */
	public boolean contains_raw(double x, double y, double z) {
		if (!isFullyCreated() || nbCalculatedVertices() < 3) {
			return false;
		}
		Point3f P = new Point3f((float) x, (float) y, (float) z);
		// Brings the query point into the local system, where the base and the extrusion live.
		getTransformationMatrixInverse().transform(P);
		List<Point3f> base = getCopyCalculatedVertices(true);
		Vector3f n = newellNormal(base);
		float cos = n.dot(m_extrusion);
		// An extrusion lying in the base plane makes a flat prism, so no point is inside.
		if (Math.abs(cos) < 1e-6) {
			return false;
		}
		Vector3f toP = new Vector3f();
		toP.sub(P, base.get(0));
		// t: how far along the extrusion from the base plane
		float t = toP.dot(n) / cos;
		// t = 0 is the base plane and t = m_height is the top; a negative height lets no point
		// pass.
		if (t < 0 || t > m_height) {
			return false;
		}
		Point3f onBase = new Point3f(P);
		// Slides the point back along the extrusion onto the base plane for the 2D tests.
		onBase.scaleAdd(-t, m_extrusion, onBase);
		if (!insidePolygon(onBase, base, n)) {
			return false;
		}
		// A projection that falls inside any hole is outside the solid.
		for (RvArrayPoint3f hole : getHolesCopy(true)) {
			if (insidePolygon(onBase, hole, n)) {
				return false;
			}
		}
		return true;
	}

	/** Even-odd test in the plane of normal n. */
	private static boolean insidePolygon(Point3f P, List<Point3f> polygon, Vector3f n) {
		// the two coordinates of the plane: drop the dominant axis of the normal
		int drop = (Math.abs(n.x) > Math.abs(n.y)) ? (Math.abs(n.x) > Math.abs(n.z) ? 0 : 2) : (Math.abs(n.y) > Math.abs(n.z) ? 1 : 2);
		boolean inside = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			float[] a = uv(polygon.get(i), drop), b = uv(polygon.get(j), drop), p = uv(P, drop);
			// An edge counts when it straddles the horizontal line through p and crosses it to the
			// right of p. The straddle test guarantees b[1] != a[1], so the division is defined.
			if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) {
				inside = !inside;
			}
		}
		return inside;
	}

	private static float[] uv(Point3f P, int drop) {
		// Each pair lists the two remaining axes in cyclic order after the dropped one.
		return (drop == 0) ? new float[] { P.y, P.z } : (drop == 1) ? new float[] { P.z, P.x } : new float[] { P.x, P.y };
	}

	public double volume_raw() {
		if (nbCalculatedVertices() < 3) {
			return 0;
		}
		// base area times the height along the normal, scaled
		List<Point3f> base = getCopyCalculatedVertices(true);
		Vector3f n = newellNormal(base);
		double area = 0;
		// The base area is the sum of unsigned triangle areas over the triangulation.
		for (int[] tri : triangulate(base)) {
			Vector3f u = new Vector3f(), v = new Vector3f(), c = new Vector3f();
			u.sub(base.get(tri[1]), base.get(tri[0]));
			v.sub(base.get(tri[2]), base.get(tri[0]));
			c.cross(u, v);
			area += 0.5 * c.length();
		}
		for (RvArrayPoint3f hole : getHolesCopy(true)) {
			double holeArea = 0;
			// Each hole is fanned from its first vertex with signed areas along n, so the absolute
			// value makes the result independent of winding.
			for (int i = 1; i + 1 < hole.size(); i++) {
				Vector3f u = new Vector3f(), v = new Vector3f(), c = new Vector3f();
				u.sub(hole.get(i), hole.get(0));
				v.sub(hole.get(i + 1), hole.get(0));
				c.cross(u, v);
				holeArea += 0.5 * c.dot(n);
			}
			area -= Math.abs(holeArea);
		}
		double s = getTransformationScale();
		// Volume is area times the height component along the normal, cubed-scaled to the data
		// system. For example, area 2, n·e = 0.5, height 4 and scale 1 give 4.
		return area * Math.abs(n.dot(m_extrusion)) * m_height * s * s * s;
	}

	/** The closed volume: base, top and sides, local system. */
	private RvPrimIndexedMesh getLocalVolumeMesh() {
		List<Point3f> base = getCopyCalculatedVertices(true);
		int n = base.size();
		if (n < 3 || m_height <= 0) {
			return null;
		}
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(getName());
		// Vertex i is base vertex i, and vertex n+i is its top copy.
		for (Point3f P : base) {
			mesh.addVertex(P.x, P.y, P.z);
		}
		for (Point3f P : base) {
			mesh.addVertex(P.x + m_height * m_extrusion.x, P.y + m_height * m_extrusion.y, P.z + m_height * m_extrusion.z);
		}
		// Windings are chosen so that caps and sides face outward whichever way the base is
		// oriented relative to the extrusion.
		boolean bNormalAlongExtrusion = newellNormal(base).dot(m_extrusion) >= 0;
		for (int[] tri : triangulate(base)) {
			// the base faces away from the extrusion, the top towards it
			if (bNormalAlongExtrusion) {
				mesh.addFace(tri[2], tri[1], tri[0]);
				mesh.addFace(n + tri[0], n + tri[1], n + tri[2]);
			} else {
				mesh.addFace(tri[0], tri[1], tri[2]);
				mesh.addFace(n + tri[2], n + tri[1], n + tri[0]);
			}
		}
		for (int i = 0; i < n; i++) {
			// The wrap-around closes the side strip: for n = 4, the last quad joins vertices 3 and
			// 0.
			int j = (i + 1) % n;
			if (bNormalAlongExtrusion) {
				mesh.addFace(i, j, n + j, n + i);
			} else {
				mesh.addFace(j, i, n + i, n + j);
			}
		}
		mesh.compile();
		return mesh;
	}

	@Override
	public Object createGeometryInstance() {
		RvPrimIndexedMesh mesh = getLocalVolumeMesh();
		return (mesh != null) ? mesh.createGeometry(getName(), false, false) : null;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		// Moves the local mesh into the data system with the item's matrix.
		return RvPrimIndexedMesh.placed(getLocalVolumeMesh(), getTransformationMatrixByRef());
	}

	@Override
	public boolean canProvideMesh() {
		// Mirrors the conditions under which getLocalVolumeMesh returns a mesh.
		return nbCalculatedVertices() >= 3 && m_height > 0;
	}

	/** Already a volume. */
	@Override
	public boolean canBeExtruded() {
		return false;
	}

	@Override
	public String type() {
		return "ExtrudedPolygon";
	}

	@Override
	public String contextDependentType() {
		// A rectangular base is reported as "Box".
		return isRectangle() ? "Box" : type();
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		return 2 * nbCalculatedVertices();
	}

	@Override
	public int nbTriangles3DHR() {
		// For 4 vertices, two caps of 2 triangles each plus 4 side quads of 2 triangles each give
		// 12.
		return 2 * Math.max(0, nbCalculatedVertices() - 2) + 2 * nbCalculatedVertices();
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		// Written as "KEY:: values" and read back by instantiateInnerFieldsWithThisDescription.
		lines.add("EXTRUSION:: " + m_extrusion.x + " " + m_extrusion.y + " " + m_extrusion.z);
		lines.add("HEIGHT:: " + m_height);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		for (String line : lines) {
			String[] split = line.split("::");
			// A line without exactly one "::" yields empty data.
			String data = (split.length == 2) ? split[1].trim() : "";
			if ("EXTRUSION".equals(split[0])) {
				String[] v = data.split("\\s+");
				m_extrusion = new Vector3f(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
			} else if ("HEIGHT".equals(split[0])) {
				m_height = Float.parseFloat(data);
			}
		}
		// The line's own keys are parsed after these, from the same full list.
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
	}

	/**
	 * The formats up to versionNumber_HandleLegacyItems hold the record that RvGenericBoxItem writes
	 * for them: the base in the data system, in reverse order, and the height along the vertical.
	 */
	private static boolean isLegacyFormat(String versionId) {
		// The version id is trimmed and lowercased before comparison; any version not strictly
		// newer than the threshold counts as legacy.
		return !VersionNumber.isStrictlyNewer(RvSystemDef.getVersionNumber(versionId == null ? "" : versionId.trim().toLowerCase(Locale.ROOT)),
				RvDEItemLegacyManager.versionNumber_HandleLegacyItems);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		if (isLegacyFormat(params.getVersionId())) {
			try {
				DataOutputStream out = params.getDataOut();
				// Data-system vertices are written from last to first, each with an empty name and
				// a false flag.
				List<Point3f> base = getCopyCalculatedVertices(false);
				out.writeInt(base.size());
				for (int i = base.size() - 1; i >= 0; i--) {
					out.writeUTF("");
					RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(base.get(i), null, out);
					out.writeBoolean(false);
				}
				// Five flags that the legacy reader skips in its loop.
				out.writeBoolean(true);
				out.writeBoolean(false);
				out.writeBoolean(true);
				out.writeBoolean(true);
				out.writeBoolean(true);
				// The height in the data system, after scaling.
				out.writeFloat(getHeight(false));
			} catch (Exception e) {
				// Errors are logged, not thrown, so a partly written record can remain.
				Rvlog.logger.error(Rvlog.toString(e));
			}
			// The legacy record stands in for the line's own data entirely.
			return;
		}
		// The line's data comes first, then four floats; the reader must consume them in this same
		// order.
		super.writeBinarySpecificData(params);
		try {
			DataOutputStream out = params.getDataOut();
			out.writeFloat(m_extrusion.x);
			out.writeFloat(m_extrusion.y);
			out.writeFloat(m_extrusion.z);
			out.writeFloat(m_height);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		if (isLegacyFormat(versionId)) {
			try {
				List<Point3f> base = new ArrayList<>();
				int n = dis.readInt();
				for (int i = 0; i < n; i++) {
					dis.readUTF();
					// Inserting at the front undoes the reversed write order, restoring the
					// original vertex order.
					base.add(0, RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId));
					dis.readBoolean();
				}
				// closed, end, name, material and height flags
				for (int i = 0; i < 5; i++) {
					dis.readBoolean();
				}
				// The vertical hint (0,1,0) with bAlongNormal false becomes the extrusion itself;
				// legacy records carry no holes.
				setGeometry_DUM(base, null, new Vector3f(0, 1, 0), dis.readFloat(), false);
				calculateInnerFields();
				setFullyCreated(true);
				return true;
			} catch (Exception e) {
				// Any read failure makes the item report that loading failed.
				Rvlog.logger.debug(Rvlog.toString(e));
				return false;
			}
		}
		if (!super.readBinarySpecificData(dis, versionId, format)) {
			return false;
		}
		try {
			// Must match the write order: x, y, z, then height.
			m_extrusion = new Vector3f(dis.readFloat(), dis.readFloat(), dis.readFloat());
			m_height = dis.readFloat();
			// Recomputes the bounding boxes from the newly read extrusion and height.
			calculateInnerFields();
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
