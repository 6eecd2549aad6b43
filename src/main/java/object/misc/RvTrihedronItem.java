/*
 * Represents a coordinate system as a scene item whose transformation matrix is its frame. The
 * geometry is three unit segments from the local origin along X, Y and Z, colored red, green and
 * blue, which the matrix places and orients. The axes are exposed as read-only direction
 * properties computed from the matrix columns. Creation takes a single click, converted from the
 * common to the data system and passed as the new center. Persistence stores only the matrix, as
 * text lines or binary, and each reader ends by recomputing the bounding boxes and marking the
 * item created.
 */
package object.misc;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A coordinate system shown as its three axes (X red, Y green, Z blue), unit length in its local
 * system: its frame is the item's matrix.
 */
public class RvTrihedronItem extends RvDEItem {

	/**
	 * Returned by classId.
	 */
	public static final int classId = 1005;

	/**
	 * Declaration order matters: getValue uses each constant's ordinal as the matrix column, so X,
	 * Y and Z must stay at 0, 1 and 2.
	 */
	public enum TrihedronProperty implements IProperty {
		@Scriptable(aliases = {"CS_AXISX"}, providerClass = RvTrihedronItem.class)
		CS_AXISX(TypeField.DIRECTION3),
		@Scriptable(aliases = {"CS_AXISY"}, providerClass = RvTrihedronItem.class)
		CS_AXISY(TypeField.DIRECTION3),
		@Scriptable(aliases = {"CS_AXISZ"}, providerClass = RvTrihedronItem.class)
		CS_AXISZ(TypeField.DIRECTION3);

		private final TypeField m_typeField;

		TrihedronProperty(TypeField typeField) { m_typeField = typeField; }

		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	public RvTrihedronItem() {
		super();
	}

	public RvTrihedronItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** The trihedron of a coordinate system, added to the group of the node. */
	public static RvTrihedronItem createFromCS(RvCoordinateSystem cs, RvGroupStructureNode groupNode) {
		// Without a group node the item has no project and is not introduced into any group, but
		// it is still named, given its matrix and completed.
		RvProject project = (groupNode != null) ? groupNode.getRelatedProject() : null;
		RvTrihedronItem item = new RvTrihedronItem(RvAppState.getCurrent(), project);
		item.name(cs.getSystemName(), false);
		// The matrix is the system's inner-to-parent transform, so the drawn axes show the system
		// as seen from its parent.
		item.setTransformationMatrix_DUM(new Mat4f(cs.getTransformInnerToParent()));
		// Completing first computes the boxes, so the item enters the group with valid bounds.
		item.doneCreating_DUM();
		if (groupNode != null) {
			item.introduceToDE(groupNode.getItemGroup(), null);
		}
		return item;
	}

	/** Axis i of the frame (data system), unit. */
	private Vector3f getAxis(int i) {
		float[] column = new float[4];
		// Reads the column through the matrix held by reference and keeps its first three entries.
		// A zero column stays the zero vector instead of being normalized. Example: a column
		// (2,0,0,t) gives (1,0,0).
		getTransformationMatrixByRef().getColumn(i, column);
		Vector3f axis = new Vector3f(column[0], column[1], column[2]);
		if (axis.length() > 0) {
			axis.normalize();
		}
		return axis;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(TrihedronProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		// Properties that are not axes fall through to the inherited handling.
		TrihedronProperty propTri = prop.as(TrihedronProperty.class);
		if (propTri == null) {
			return super.getValue(prop);
		}
		return getAxis(propTri.ordinal());
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		TrihedronProperty propTri = prop.as(TrihedronProperty.class);
		if (propTri == null) {
			return super.isPropertyEditable(prop, context);
		}
		// the axes change through the rotation
		return IProperty.EditableState.READ_ONLY;
	}

	@Override
	public void doneCreating_DUM() {
		// The boxes are computed before the item is flagged as fully created.
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void calculateInnerFields() {
		// Both boxes are reset even without a matrix, so such an item ends with empty boxes and
		// its octree link is left untouched.
		Mat4f mtx = getTransformationMatrix();
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if (mtx == null) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			// The four points are the origin and the unit axis tips: i = 0 gives (0,0,0), 1 gives
			// (1,0,0), 2 gives (0,1,0), 3 gives (0,0,1). The inner box holds them as they are; the
			// outer box holds them after the matrix. Example: a translation by (5,0,0) gives
			// (5,0,0) to (6,1,1).
			Point3f P = new Point3f(i == 1 ? 1 : 0, i == 2 ? 1 : 0, i == 3 ? 1 : 0);
			m_innerBB.add(P);
			mtx.transform(P);
			m_BB.add(P);
		}
		// Only reached when a matrix exists, after both boxes are filled.
		updateModelOctreeLink();
	}

	/** The distance to the origin of the trihedron. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		Point3f O = getCenter();
		return RvUtilGeom.distance(x, y, z, O.x, O.y, O.z);
	}

	/** The three unit axes, colored. */
	@Override
	public Object createGeometryInstance() {
		// Six vertices, two per axis; both ends of a segment share its color, so each axis is
		// drawn in one plain color.
		LineArray axes = new LineArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		float[][] colors = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		for (int i = 0; i < 3; i++) {
			axes.setCoordinate(2 * i, new Point3f(0, 0, 0));
			axes.setCoordinate(2 * i + 1, new Point3f(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
			axes.setColor(2 * i, colors[i]);
			axes.setColor(2 * i + 1, colors[i]);
		}
		// Returned as a list of geometries even though it holds a single line array.
		List<Geometry> geoms = new ArrayList<>();
		geoms.add(axes);
		return geoms;
	}

	@Override
	public int nbVertices() {
		// One vertex, the origin: getCopyVertex gives the local origin, the center in the data
		// system otherwise, and null for any other index.
		return 1;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return (i == 0) ? (bInLocalSystem ? new Point3f() : getCenter()) : null;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// A point of the cloud is wanted when there is no edit context, or while no manipulator is
		// active.
		return (editContextManager == null) || !editContextManager.isSomeManipulatorActive();
	}

	/** The click of the creation places the origin where it was made (common system), the axes those of the data. */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Without a clicked point nothing changes and the stage reports failure.
		if (clickedPoint == null) {
			return false;
		}
		// The click is given in the common system; the center is stored in the data system of the
		// item's project.
		Point3d P = IRvProject.common2Data(clickedPoint, getRelatedProject());
		setCenter_raw((float) P.x, (float) P.y, (float) P.z, false);
		// Boxes are recomputed at once so they follow the new origin.
		calculateInnerFields();
		return true;
	}

	/** The trihedron is created once its origin is placed. */
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// A single click is the whole creation, so the last stage has nothing left to do.
		return true;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	@Override
	public String type() {
		return "Trihedron";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		// Four points, the origin and the three tips, and no triangles since the shape is lines
		// only.
		return 4;
	}

	@Override
	public int nbTriangles3DHR() {
		return 0;
	}

	@Override
	public int nbPoints3DInShape() {
		return 4;
	}

	@Override
	public int nbTriangles3DInShape() {
		return 0;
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

	@Override
	public List<String> getMyInnerDescription() {
		// The text form is the matrix description alone.
		return RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// Starts from identity, so any part absent from the lines keeps its identity value; lines
		// with keys other than TRANSLATION and the three axes are ignored.
		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		for (String line : lines) {
			String[] split = line.split("::");
			switch (split[0]) {
			case "TRANSLATION": case "AXIS X": case "AXIS Y": case "AXIS Z":
				RvMatrixTransformation.feedMatrix(split, mtx);
				break;
			default:
				break;
			}
		}
		// The matrix is set before completion so the boxes are computed from it.
		setTransformationMatrix_DUM(mtx);
		doneCreating_DUM();
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			// The whole matrix is written with the stream's version and format.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), params.getDataOut(), params.getVersionId(), params.getFormat());
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			setTransformationMatrix_DUM(RvMatrixTransformation.readBinary(dis, false));
			doneCreating_DUM();
			return true;
		} catch (Exception e) {
			// A failed read is logged at debug level and returns false, and the completion step is
			// not reached.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
