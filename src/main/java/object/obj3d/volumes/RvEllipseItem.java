package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * An ellipse: a circle whose radius is the one along the local X axis (U), with a second radius
 * along the local Y axis (V).
 */
public class RvEllipseItem extends RvCircleItem {

	public static final int classId = 3307;

	protected float m_radiusV = 0;

	public RvEllipseItem() {
		super();
	}

	public RvEllipseItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** The ellipse inscribed in a rectangle line; null when the line is not a rectangle. */
	public static RvEllipseItem createFromRectangle(RvLineItem rectangle) {
		if (rectangle == null || !rectangle.isRectangle()) {
			return null;
		}
		RvEllipseItem ellipse = new RvEllipseItem(RvAppState.getCurrent(), rectangle.getRelatedProject());
		placeInRectangle(ellipse, rectangle);
		ellipse.m_radius = rectangle.getCopyCalculatedVertex(0, false).distance(rectangle.getCopyCalculatedVertex(1, false)) / 2;
		ellipse.m_radiusV = rectangle.getCopyCalculatedVertex(0, false).distance(rectangle.getCopyCalculatedVertex(3, false)) / 2;
		ellipse.name(rectangle.getName() + " Ellipse", false);
		ellipse.doneCreating_DUM();
		return ellipse;
	}

	/** Orients the ellipse: U axis and normal N (data system), the center staying. */
	public void setUNAxis_DUM(double ux, double uy, double uz, double nx, double ny, double nz) {
		Vector3f U = new Vector3f((float) ux, (float) uy, (float) uz), N = new Vector3f((float) nx, (float) ny, (float) nz);
		Vector3f V = new Vector3f();
		V.cross(N, U);
		Point3f center = getCenter();
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setAxis(U, V, true, true);
		cart.setOrigin(center);
		float scale = getTransformationScale();
		Mat4f mtx = cart.getTransformationMatrix();
		mtx.setScale(scale);
		setTransformationMatrix_DUM(mtx);
	}

	public float getRadiusV(boolean bInLocalSystem) {
		return m_radiusV * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public void setRadiusV(double val, boolean bFireEvents) {
		m_radiusV = (float) (val / getTransformationScale());
		makeShapeObsolete();
		calculateInnerFields();
		if (bFireEvents) {
			fireEventSpecificDataModified(false);
		}
	}

	@Override
	public double getArea(boolean bInLocalSystem) {
		return Math.PI * getRadius(bInLocalSystem) * getRadiusV(bInLocalSystem);
	}

	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();
		Mat4f mtx = getTransformationMatrix();
		if (mtx == null || !m_isCenterValid) {
			return;
		}
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		for (int i = 0; i < 4; i++) {
			Point3f P = new Point3f(((i & 1) == 0) ? -m_radius : m_radius, ((i & 2) == 0) ? -m_radiusV : m_radiusV, 0);
			m_innerBB.add(P);
			mtx.transform(P);
			m_BB.add(P);
		}
	}

	@Override
	public Object createGeometryInstance() {
		RvPrimIndexedMesh mesh = getLocalEllipseMesh();
		return (mesh != null) ? mesh.createGeometry(getName(), false, false) : null;
	}

	private RvPrimIndexedMesh getLocalEllipseMesh() {
		if (m_radius <= 0 || m_radiusV <= 0) {
			return null;
		}
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(getName());
		int[] ring = new int[nbSubdiv], reversed = new int[nbSubdiv];
		for (int i = 0; i < nbSubdiv; i++) {
			double a = 2 * Math.PI * i / nbSubdiv;
			ring[i] = mesh.addVertex(m_radius * Math.cos(a), m_radiusV * Math.sin(a), 0);
		}
		for (int i = 0; i < nbSubdiv; i++) {
			reversed[i] = ring[nbSubdiv - 1 - i];
		}
		mesh.addFace(ring);
		mesh.addFace(reversed);
		mesh.compile();
		return mesh;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		RvPrimIndexedMesh mesh = getLocalEllipseMesh();
		if (mesh != null) {
			mesh.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		}
		return mesh;
	}

	@Override
	public String type() {
		return "Ellipse";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		lines.add("RADIUS V:: " + m_radiusV);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		for (String line : lines) {
			String[] split = line.split("::");
			if ("RADIUS V".equals(split[0]) && split.length == 2) {
				m_radiusV = Float.parseFloat(split[1].trim());
			}
		}
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		super.writeBinarySpecificData(params);
		try {
			params.getDataOut().writeFloat(m_radiusV);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		if (!super.readBinarySpecificData(dis, versionId, format)) {
			return false;
		}
		try {
			m_radiusV = dis.readFloat();
			calculateInnerFields();
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
