package object.obj3d.points;

import algo.detection.RvAlgoSphere;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3f;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvScenegraphHelper;

/**
 * Base of the items made of one point (annotations, photos, vectors, snapshots, circles): the
 * point is the translation of the transformation matrix; m_isValid tells whether it was placed.
 */
public abstract class RvPointBaseItem extends RvDEItem {

	/** True once the point has been placed. */
	protected boolean m_isValid = false;

	protected RvPointBaseItem() {
		super();
	}

	protected RvPointBaseItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/**
	 * Places the point (data system), the locator from which it was placed becoming the source
	 * locator of the item.
	 */
	public boolean setPosition_raw(@NotNull Point3d position, @Nullable RvLocator locator, boolean bInformWorld) {
		if (locator != null) {
			setSourceLocatorName(locator.name(), false);
		}
		m_isValid = true;
		setCenter_raw((float) position.x, (float) position.y, (float) position.z, bInformWorld);
		calculateInnerFields();
		return true;
	}

	/** The center of the item's bounding box in the data system, its point when it has none. */
	public Points.Point3f getCenterBB() {
		RvBoundingBox BB = getBoundingBox();
		if (RvBoundingBox.isValid(BB)) {
			return new Points.Point3f(BB.center());
		}
		return getCenter();
	}

	/** A point item's shape faces the viewer only through its billboard: no update by default. */
	public boolean needGeometryUpdateWhenViewerMoved(@NotNull RvCanvas3D canvas) {
		return false;
	}

	/**
	 * Adds to the item's branch group a textured rectangle of half sizes halfSizeU, halfSizeV
	 * (times scaleFactor) at the item's point, always facing the viewer; anchor (texture
	 * coordinates, (0.5, 0.5) when null) is the point of the rectangle that lies on the item's point.
	 */
	protected void addBilboardShape(RvCanvas3D canvas, @Nullable Point2d anchor, double scaleFactor, double halfSizeU, double halfSizeV, Appearance app, RvDEItemShapeManager mgrShapeBG) {
		if (mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null) {
			return;
		}
		final double ax = (anchor != null) ? anchor.x : 0.5;
		final double ay = (anchor != null) ? anchor.y : 0.5;
		final float su = (float) (2 * halfSizeU * scaleFactor);
		final float sv = (float) (2 * halfSizeV * scaleFactor);
		// rectangle from (-ax, -ay) to (1-ax, 1-ay) in texture units, scaled
		final float x0 = (float) (-ax * su), x1 = (float) ((1 - ax) * su);
		final float y0 = (float) (-ay * sv), y1 = (float) ((1 - ay) * sv);

		QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		quad.setCoordinates(0, new Point3f[] { new Point3f(x0, y0, 0), new Point3f(x1, y0, 0), new Point3f(x1, y1, 0), new Point3f(x0, y1, 0) });
		quad.setTextureCoordinates(0, 0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });

		OrientedShape3D shape = new OrientedShape3D(quad, app, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(0, 0, 0));
		shape.setUserData(this);

		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		Points.Point3f center = getCenter();
		RvMatrixTransformation.setTranslation(mtx, center.x, center.y, center.z);
		TransformGroup tg = RvScenegraphHelper.createTG(mtx, false);
		// primary: it stays when the secondary groups are removed
		tg.setUserData("PRIMARY;BILLBOARD");
		tg.addChild(shape);
		mgrShapeBG.itemBranchGroup.addChild(tg);
	}

	/** Placing the point makes it valid. */
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		m_isValid = true;
		boolean bDone = super.setCenter_raw(x, y, z, bInformWorld);
		calculateInnerFields();
		return bDone;
	}

	/** Places the point, given in the data system. */
	public boolean setCenter_raw(double x, double y, double z, boolean bInformWorld) {
		return setCenter_raw((float) x, (float) y, (float) z, bInformWorld);
	}

	/** Places the point, given in the data system of project. */
	public boolean setCenter(@NotNull Point3d pt, @Nullable RvProject project, boolean bInformWorld) {
		return setCenter_raw(RvProjectManager.getPoint(pt, project, getRelatedProject()), bInformWorld);
	}

	/** The point: the origin in the local system, else in the data system. */
	public Points.Point3f getCenter(boolean bInLocalSystem) {
		return bInLocalSystem ? new Points.Point3f() : getCenter();
	}

	/** The distance to the point; infinite while it is not placed. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!m_isValid) {
			return Double.POSITIVE_INFINITY;
		}
		Points.Point3f center = getCenter();
		return RvUtilGeom.distance(x, y, z, center.x, center.y, center.z);
	}

	/**
	 * A point-like item is hit within the radius at which it is displayed around its point
	 * (radiusWhenPointLike), the size a click on its vertex also takes once it is selected.
	 */
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dirRay, double distanceMaxThreshold) {
		if (!isPointLike() || !m_isValid) {
			return super.getRayCastedSurfaceElement_raw(eye, dirRay, distanceMaxThreshold);
		}
		return RvAlgoSphere.getRayCastedSurfaceElement_raw(eye, dirRay, new Point3d(getCenter()), (float) radiusWhenPointLike());
	}

	@Override
	public void calculateInnerFields() {
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if (!m_isValid) {
			return;
		}
		m_innerBB.add(0, 0, 0);
		m_BB.add(getCenter());
		updateModelOctreeLink();
	}

	/** A point item is drawn as one point. */
	@Override
	public Object createGeometryInstance() {
		PointArray point = createOnePointGeometry();
		if (point == null) {
			return null;
		}
		List<Geometry> geoms = new ArrayList<>();
		geoms.add(point);
		return geoms;
	}

	/** The item's point, at the origin of its local system; null while it is not placed. */
	private PointArray createOnePointGeometry() {
		if (!m_isValid) {
			return null;
		}
		PointArray point = new PointArray(1, GeometryArray.COORDINATES);
		point.setCoordinate(0, new Point3f(0, 0, 0));
		return point;
	}

	/**
	 * An item that entered the view before its point was placed got no shape under its geometry
	 * group, and an update leaves such a group as it is: once placed, the item's branch group is
	 * built anew, with its shape.
	 */
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
		Node geometryGroup = (mgrShapeBG != null && mgrShapeBG.itemBranchGroup != null && mgrShapeBG.itemBranchGroup.numChildren() > 0)
				? mgrShapeBG.itemBranchGroup.getChild(0) : null;
		if (m_isValid && geometryGroup instanceof Group group && group.numChildren() == 0) {
			return false;
		}
		return super.updateShapeManager(mgrShapeBG, actionMask);
	}

	/**
	 * A point-like item, whatever it is drawn as, is written to OBJ as its point: one v and one p
	 * line, under the name of its group.
	 */
	@Override
	public void write3D(RvWriterOBJ writer, Mat4d mtxDataToCS) {
		if (!isPointLike()) {
			super.write3D(writer, mtxDataToCS);
			return;
		}
		RvDEItemShapeManager mgrShapeBG = newShapeManager(null, shapeVersionId, overlayShapeVersionId, this);
		PointArray point = createOnePointGeometry();
		if (point != null) {
			TransformGroup tg = RvScenegraphHelper.createTG(getCopyMatrixFromShapeToData(), false);
			tg.addChild(new Shape3D(point));
			mgrShapeBG.itemBranchGroup.addChild(tg);
		}
		RvDEItemGroup group = getGroup();
		write3D(writer, mgrShapeBG, getName(), (group != null) ? group.name() : "", mtxDataToCS);
	}

	/**
	 * The geometry of a point-like item drawn at the radius of a point-like item
	 * (radiusWhenPointLike), the radius it is also picked at: a sphere about its point, which
	 * stands out of the face that it lies on.
	 */
	protected Object createPointLikeSphereGeometry() {
		return m_isValid ? RvGeometryManager.createSphereGeometry((float) radiusWhenPointLike(), 16) : null;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public int nbPoints3DHR() {
		return 1;
	}

	@Override
	public int nbTriangles3DHR() {
		return 0;
	}

	@Override
	public int nbPoints3DInShape() {
		return 1;
	}

	@Override
	public int nbTriangles3DInShape() {
		return 0;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = new ArrayList<>();
		lines.add("CENTER:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(getCenter()));
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		for (String line : lines) {
			String[] split = line.split("::");
			if ("CENTER".equals(split[0]) && split.length == 2) {
				RvLocator locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;
				setPosition_raw(RvIoBinaryRV3D.readCoordinatesRealToMotor(split[1], locator), null, false);
			}
		}
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream out = params.getDataOut();
			out.writeBoolean(m_isValid);
			Points.Point3f center = getCenter();
			out.writeFloat(center.x);
			out.writeFloat(center.y);
			out.writeFloat(center.z);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			boolean bValid = dis.readBoolean();
			float x = dis.readFloat(), y = dis.readFloat(), z = dis.readFloat();
			if (bValid) {
				setCenter_raw(x, y, z, false);
			}
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public int nbVertices() {
		return m_isValid ? 1 : 0;
	}

	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		if (i != 0 || !m_isValid) {
			return null;
		}
		return bInLocalSystem ? new Points.Point3f() : getCenter();
	}

	/** The point is the item's one vertex, found under the mouse as a box finds its corners. */
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		return RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, getCopyVerticesInCommonSystem(), null, canvas, distanceThresholdPix);
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// the point is taken from the cloud until it is placed
		return !m_isValid;
	}

	/** The click of the creation places the point where it was made (common system). */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return clickedPoint != null && setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
	}

	/** Dragging the point's vertex moves the point where the mouse is (common system). */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
	}

	/** The item is created once its point is placed. */
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return m_isValid;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		return null;
	}

	@Override
	public boolean canProvideMesh() {
		return false;
	}
}
