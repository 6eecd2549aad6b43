/*
 * A spherical cap item keeps its diameter and height in local units and scales them by the
 * transformation for world values. Setting the transformation matrix first matters:
 * calculateInnerFields returns early without one. Text description and binary reading both end in
 * doneCreating_DUM, which rebuilds the boxes and marks the item fully created. Only then do
 * contains_raw and distanceToSigned_raw give real answers, after mapping the point into the local
 * system. getLocalMesh builds the triangulated cap that the geometry and mesh export share.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;

/**
 * A portion of sphere: the cap of a sphere of the given diameter, of the given height, its base
 * disk on the local plane z=0 and its top on the local Z axis; local dimensions.
 */
public class RvPortionSphereItem extends RvDEItem {

	public static final int classId = 3415;

	protected static final int nbSubdiv = 24;

	protected float m_diameter = 0;
	protected float m_height = 0;

	public RvPortionSphereItem() {
		super();
	}

	public RvPortionSphereItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	public void setDiameter_DUM(double val) {
		m_diameter = (float) val;
	}

	public void setHeight_DUM(double val) {
		m_height = (float) val;
	}

	public float getDiameter(boolean bInLocalSystem) {
		return m_diameter * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public float getHeight(boolean bInLocalSystem) {
		return m_height * (bInLocalSystem ? 1 : getTransformationScale());
	}

	/** Radius of the base disk: sqrt(h (2R - h)). */
	private double baseRadius() {
		// h is capped at the diameter, and the product at zero, so a taller cap gives a base
		// radius of 0 instead of NaN; with R = 1 and h = 0.5 the radius is sqrt(0.5 * 1.5) ≈
		// 0.866.
		double R = m_diameter / 2., h = Math.min(m_height, m_diameter);
		return Math.sqrt(Math.max(h * (2 * R - h), 0));
	}

	@Override
	public void doneCreating_DUM() {
		// Boxes are computed before the item is marked fully created, since the containment and
		// distance queries answer false or infinity until then.
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void calculateInnerFields() {
		Mat4f mtx = getTransformationMatrix();
		if (mtx == null) {
			return;
		}
		// beyond a half sphere the widest section is the sphere's equator
		float r = (float) ((m_height > m_diameter / 2) ? m_diameter / 2 : baseRadius());
		m_innerBB = new RvBoundingBox();
		m_innerBB.add(-r, -r, 0);
		m_innerBB.add(r, r, m_height);
		m_BB = new RvBoundingBox();
		// Bits 0, 1 and 2 of i pick x, y and z for the 8 corners of the local box; i = 5 gives (r,
		// -r, height).
		for (int i = 0; i < 8; i++) {
			Point3f P = new Point3f(((i & 1) == 0) ? -r : r, ((i & 2) == 0) ? -r : r, ((i & 4) == 0) ? 0 : m_height);
			mtx.transform(P);
			m_BB.add(P);
		}
		updateModelOctreeLink();
	}

	/** Inside: above the base plane and within the sphere. */
	public boolean contains_raw(double x, double y, double z) {
		if (!isFullyCreated()) {
			return false;
		}
		Point3f P = new Point3f((float) x, (float) y, (float) z);
		getTransformationMatrixInverse().transform(P);
		// The sphere's centre sits on the Z axis at height - R so that its top is at z = height;
		// with diameter 2 and height 0.5, cz = -0.5.
		double R = m_diameter / 2., cz = m_height - R;
		return P.z >= 0 && P.x * P.x + P.y * P.y + (P.z - cz) * (P.z - cz) <= R * R;
	}

	/** Signed distance: the larger of the distances to the sphere and to the base plane, negative inside. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!isFullyCreated()) {
			return Double.POSITIVE_INFINITY;
		}
		Point3f P = new Point3f((float) x, (float) y, (float) z);
		getTransformationMatrixInverse().transform(P);
		double R = m_diameter / 2., cz = m_height - R;
		double dSphere = Math.sqrt(P.x * P.x + P.y * P.y + (P.z - cz) * (P.z - cz)) - R;
		// The larger of the two signed distances describes the intersection of the ball and the
		// half-space z >= 0; the local value is multiplied by the transformation scale to return
		// world units.
		return getTransformationScale() * Math.max(dSphere, -P.z);
	}

	/** The cap (rings of the sphere from its top down to the base plane) and the base disk. */
	private RvPrimIndexedMesh getLocalMesh() {
		if (m_diameter <= 0 || m_height <= 0) {
			return null;
		}
		double R = m_diameter / 2., cz = m_height - R;
		// Polar angle from the top to the base ring, from cos = (R - h) / R, clamped against
		// rounding: h = R gives pi/2, h = 2R gives pi.
		double thetaMax = Math.acos(Math.max(-1, Math.min(1, (R - m_height) / R)));
		int nbRings = nbSubdiv / 2;
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(getName());
		int top = mesh.addVertex(0, 0, m_height);
		int[][] rings = new int[nbRings][nbSubdiv];
		// Ring k sits at thetaMax * (k + 1) / 12, so the last ring lands on z = cz + R
		// cos(thetaMax) = 0, the base plane.
		for (int k = 0; k < nbRings; k++) {
			double theta = thetaMax * (k + 1) / nbRings;
			for (int i = 0; i < nbSubdiv; i++) {
				double phi = 2 * Math.PI * i / nbSubdiv;
				rings[k][i] = mesh.addVertex(R * Math.sin(theta) * Math.cos(phi), R * Math.sin(theta) * Math.sin(phi), cz + R * Math.cos(theta));
			}
		}
		// A fan of triangles joins the top to the first ring, then quads join successive rings; j
		// wraps the last segment back to index 0.
		for (int i = 0; i < nbSubdiv; i++) {
			int j = (i + 1) % nbSubdiv;
			mesh.addFace(top, rings[0][i], rings[0][j]);
			for (int k = 0; k + 1 < nbRings; k++) {
				mesh.addFace(rings[k][i], rings[k + 1][i], rings[k + 1][j], rings[k][j]);
			}
		}
		// The base polygon takes the last ring in reverse order, so its winding runs opposite to
		// the ring's increasing angle.
		int[] base = new int[nbSubdiv];
		for (int i = 0; i < nbSubdiv; i++) {
			base[i] = rings[nbRings - 1][nbSubdiv - 1 - i];
		}
		mesh.addFace(base);
		mesh.compile();
		return mesh;
	}

	@Override
	public Object createGeometryInstance() {
		RvPrimIndexedMesh mesh = getLocalMesh();
		return (mesh != null) ? mesh.createGeometry(getName(), false, false) : null;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		// The local mesh is placed by the transformation matrix; it is null when diameter or
		// height is not positive.
		return RvPrimIndexedMesh.placed(getLocalMesh(), getTransformationMatrixByRef());
	}

	@Override
	public boolean canProvideMesh() {
		return m_diameter > 0 && m_height > 0;
	}

	@Override
	public int nbVertices() {
		return 0;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return (editContextManager == null) || !editContextManager.isSomeManipulatorActive();
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	@Override
	public String type() {
		return "PortionSphere";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		// 1 top vertex plus 12 rings of 24: 289.
		return 1 + nbSubdiv * nbSubdiv / 2;
	}

	@Override
	public int nbTriangles3DHR() {
		// 24 fan triangles, 24 * 11 quads of 2 triangles, and 22 for the 24-sided base: 574.
		return nbSubdiv * (nbSubdiv - 1) + nbSubdiv - 2;
	}

	@Override
	public int nbPoints3DInShape() {
		return nbPoints3DHR();
	}

	@Override
	public int nbTriangles3DInShape() {
		return nbTriangles3DHR();
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("DIAMETER:: " + m_diameter);
		lines.add("HEIGHT:: " + m_height);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		for (String line : lines) {
			// Lines read as "KEY:: value"; a line without exactly one separator yields empty data,
			// and unknown keys are ignored.
			String[] split = line.split("::");
			String data = (split.length == 2) ? split[1].trim() : "";
			switch (split[0]) {
			case "TRANSLATION": case "AXIS X": case "AXIS Y": case "AXIS Z":
				RvMatrixTransformation.feedMatrix(split, mtx);
				break;
			case "DIAMETER":
				m_diameter = Float.parseFloat(data);
				break;
			case "HEIGHT":
				m_height = Float.parseFloat(data);
				break;
			default:
				break;
			}
		}
		// The matrix gathered from the transformation lines is set before doneCreating_DUM, which
		// needs it to compute the boxes.
		setTransformationMatrix_DUM(mtx);
		doneCreating_DUM();
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream out = params.getDataOut();
			// Matrix, diameter, then height: readBinarySpecificData reads them back in this same
			// order.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), out, params.getVersionId(), params.getFormat());
			out.writeFloat(m_diameter);
			out.writeFloat(m_height);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			m_diameter = dis.readFloat();
			m_height = dis.readFloat();
			setTransformationMatrix_DUM(mtx);
			doneCreating_DUM();
			return true;
		} catch (Exception e) {
			// A failed read is logged only at debug level and reported to the caller by returning
			// false.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
