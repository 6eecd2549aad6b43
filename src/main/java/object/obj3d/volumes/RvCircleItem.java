/*
 * A disk item whose center and orientation live in the item's transformation matrix and whose
 * radius m_radius is kept in the local system, so the data radius is m_radius times the
 * transformation scale. In creation, each click adds a point and each mouse move replaces the last
 * one; once three exist, the circle through the last three is fitted, which sets both the matrix
 * and the radius. In modification, vertex 0 moves the center and any other vertex sets the radius.
 * calculateInnerFields rebuilds both bounding boxes from the corners of the local square around
 * the disk and notifies the property panels. The text and binary archives both carry the matrix
 * and then the radius, and reading either marks the center placed before recomputing.
 */
package object.obj3d.volumes;

import algo.detection.RvAlgoCircle;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointBaseItem;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A disk: its center is the translation of the matrix, its normal the local Z axis, its radius
 * local (times the transformation scale in the data system).
 */
public class RvCircleItem extends RvPointBaseItem {

	public static final int classId = 3306;

	/**
	 * Number of ring vertices of the disk mesh, one every 10 degrees; it is also the point count
	 * reported, and each of the two faces counts as 36 - 2 = 34 triangles.
	 */
	protected static final int nbSubdiv = 36;

	/**
	 * Local radius; 0 keeps isValid false, and a non-positive value yields no mesh.
	 */
	protected float m_radius = 0;
	/**
	 * Set by every path that places the center; while false, calculateInnerFields leaves both
	 * boxes empty.
	 */
	protected boolean m_isCenterValid = false;
	/**
	 * Counted through incrementNbClicks; the finish stage needs at least three.
	 */
	protected int m_nbClicks = 0;
	/** The points placed by the clicks of the creation (data system). */
	private final List<Point3d> m_creationPoints = new ArrayList<>();
	/**
	 * 1.1 times the data diameter, refreshed by calculateInnerFields and 0 before its first run.
	 */
	protected float m_manipulatorSize;

	/**
	 * Both properties edit the same field: AREA is turned into a radius before it is stored.
	 */
	public enum CircleProperty implements IProperty {
		@Scriptable(aliases = {"RADIUS"}, providerClass = RvCircleItem.class)
		RADIUS(TypeField.LENGTH),
		@Scriptable(aliases = {"AREA"}, providerClass = RvCircleItem.class)
		AREA(TypeField.SURFACE);

		private final TypeField m_typeField;

		CircleProperty(TypeField typeField) { m_typeField = typeField; }

		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	public RvCircleItem() {
		super();
	}

	public RvCircleItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/**
	 * The circle inscribed in a rectangle line, in its plane; null when the line is not a
	 * rectangle.
	 */
	public static RvCircleItem createFromRectangle(RvLineItem rectangle) {
		if (rectangle == null || !rectangle.isRectangle()) {
			return null;
		}
		RvCircleItem circle = new RvCircleItem(RvAppState.getCurrent(), rectangle.getRelatedProject());
		// The radius is half the shorter side, so a 4 by 2 rectangle gives a radius of 1; it is
		// set before doneCreating_DUM so the boxes include it.
		placeInRectangle(circle, rectangle);
		float a = rectangle.getCopyCalculatedVertex(0, false).distance(rectangle.getCopyCalculatedVertex(1, false));
		float b = rectangle.getCopyCalculatedVertex(1, false).distance(rectangle.getCopyCalculatedVertex(2, false));
		circle.m_radius = Math.min(a, b) / 2;
		circle.name(rectangle.getName() + " Circle", false);
		circle.doneCreating_DUM();
		return circle;
	}

	/** Frame of the rectangle: origin at its center, X along its first edge, Z its normal. */
	protected static void placeInRectangle(RvCircleItem item, RvLineItem rectangle) {
		// X runs along the edge P0 to P1 and Y towards P3; the origin is the midpoint of the
		// diagonal P0 to P2, so P0(0,0,0) and P2(4,2,0) give the center (2,1,0).
		List<Point3f> P = rectangle.getCopyCalculatedVertices(false);
		Vector3f X = new Vector3f(), Y = new Vector3f();
		X.sub(P.get(1), P.get(0));
		Y.sub(P.get(3), P.get(0));
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setAxis(X, Y, true, true);
		cart.setOrigin((P.get(0).x + P.get(2).x) / 2, (P.get(0).y + P.get(2).y) / 2, (P.get(0).z + P.get(2).z) / 2);
		item.setTransformationMatrix_DUM(cart.getTransformationMatrix());
		// Setting the matrix alone does not raise these flags.
		item.m_isCenterValid = true;
		item.m_isValid = true;
	}

	// ---------------------------------------------------------------- center, normal, radius

	public void setCenter_DUM(Point3d P) {
		setCenterTransformation_DUM((float) P.x, (float) P.y, (float) P.z);
	}

	public void setCenter_DUM(Point3f P) {
		setCenterTransformation_DUM(P.x, P.y, P.z);
	}

	/** Moves the center (data system), the orientation staying. */
	public void setCenterTransformation_DUM(float x, float y, float z) {
		Mat4f mtx = getTransformationMatrix();
		// Before any matrix exists, the identity is used, so the first placement gets the data
		// system's axes.
		if (mtx == null) {
			mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		}
		// Only the translation is replaced, so rotation and scale are kept.
		RvMatrixTransformation.setTranslation(mtx, x, y, z);
		setTransformationMatrix_DUM(mtx);
		m_isCenterValid = true;
		m_isValid = true;
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		// The flag must be raised before super runs, since super calls calculateInnerFields, which
		// leaves the boxes empty while the flag is false.
		m_isCenterValid = true;
		return super.setCenter_raw(x, y, z, bInformWorld);
	}

	public Point3d getCenter_double() {
		return new Point3d(getCenter());
	}

	/** The unit normal, data system. */
	public Vector3f getNormal() {
		Vector3f n = new Vector3f(0, 0, 1);
		// The local Z axis is carried into the data system and then normalized so the scale drops
		// out; a zero-length result is returned unnormalized.
		getTransformationMatrixByRef().transform(n);
		if (n.length() > 0) {
			n.normalize();
		}
		return n;
	}

	public float getRadius(boolean bInLocalSystem) {
		// For example, m_radius 2 at transformation scale 1.5 gives a data radius of 3.
		return m_radius * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public void setRadius_DUM(double val, boolean bInLocalSystem) {
		// The inverse of getRadius: a data radius of 3 at scale 1.5 stores 2.
		m_radius = (float) (bInLocalSystem ? val : val / getTransformationScale());
	}

	/** Sets the radius (data system), telling the area's change to the listeners. */
	public void setRadius(double val, boolean bFireEvents) {
		// Old measures are taken before the change so the events carry the previous values.
		RvMeasurement<IRvUnit> oldRadius = getRadiusMeasure();
		RvMeasurement<IRvUnit> oldArea = getAreaMeasure();
		setRadius_DUM(val, false);
		// Marks the mesh for rebuilding at the new radius.
		makeShapeObsolete();
		calculateInnerFields();
		if (bFireEvents) {
			dispatchPropertyChange(CircleProperty.RADIUS, oldRadius);
			dispatchPropertyChange(CircleProperty.AREA, oldArea);
		}
	}

	public double getArea(boolean bInLocalSystem) {
		double r = getRadius(bInLocalSystem);
		// A radius of 2 gives an area of about 12.566.
		return Math.PI * r * r;
	}

	private RvMeasurement<IRvUnit> getRadiusMeasure() {
		return RvUtilUnits.metersToUser(getRadius(false));
	}

	private RvMeasurement<IRvUnit> getAreaMeasure() {
		return RvUtilUnits.unitToUser(UnitOfSurface.METRE2, getArea(false));
	}

	@Override
	public boolean isValid() {
		// m_isValid alone is not enough: a placed center with radius 0 is not a valid circle.
		return m_isCenterValid && m_radius != 0;
	}

	@Override
	public void incrementNbClicks() {
		m_nbClicks++;
	}

	/** In creation, each click places a point of the circle (the mouse moving the last one placed). */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null) {
			return false;
		}
		// Clicks arrive in the common system and are stored in the data system of the related
		// project.
		m_creationPoints.add(IRvProject.common2Data(clickedPoint, getRelatedProject()));
		placeThroughCreationPoints();
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null || m_creationPoints.isEmpty()) {
			return false;
		}
		// Replacing rather than adding lets the last point follow the mouse until the next click
		// adds a new one.
		m_creationPoints.set(m_creationPoints.size() - 1, IRvProject.common2Data(clickedPoint, getRelatedProject()));
		placeThroughCreationPoints();
		return true;
	}

	/** The circle through the last three points placed, in their plane; aligned points place nothing. */
	private void placeThroughCreationPoints() {
		int n = m_creationPoints.size();
		if (n < 3) {
			return;
		}
		// Only the three newest points count, so a fourth click refits through points 2, 3 and 4.
		Point3d A = m_creationPoints.get(n - 3), B = m_creationPoints.get(n - 2), C = m_creationPoints.get(n - 1);
		Point3d O = RvAlgoCircle.circumcenter(new Point3f(A), new Point3f(B), new Point3f(C));
		// Without a circumcenter the previous placement stays as it was.
		if (O == null) {
			return;
		}
		// The normal is AB x AC, so the click order decides which side it faces; for A(0,0,0),
		// B(2,0,0), C(0,2,0) the center is (1,1,0), the normal is (0,0,4) and the radius is about
		// 1.414.
		Vector3d AB = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z), normal = new Vector3d();
		normal.cross(AB, new Vector3d(C.x - A.x, C.y - A.y, C.z - A.z));
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setVerticalAxis(normal, false);
		cart.setOrigin(O);
		setTransformationMatrix_DUM(cart.getTransformationMatrix());
		m_isCenterValid = true;
		m_isValid = true;
		// The radius is set after the matrix because setRadius_DUM divides by the new matrix's
		// scale.
		setRadius(O.distance(A), false);
	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// three points placed
		return m_nbClicks >= 3 && isValid();
	}

	/** In modification, vertex 0 moves the center, the others set the radius. */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (selectedVertexIndex() < 0 || clickedPoint == null) {
			return false;
		}
		Point3d P = IRvProject.common2Data(clickedPoint, getRelatedProject());
		if (selectedVertexIndex() == 0) {
			setCenter_DUM(P);
		} else {
			// For a center at (0,0,0) and a dragged point at (3,4,0), the radius becomes 5.
			setRadius(getCenter_double().distance(P), false);
		}
		// setRadius already recomputes the boxes, but setCenter_DUM does not, so this call covers
		// the center case.
		calculateInnerFields();
		return true;
	}

	@Override
	public void doneCreating_DUM() {
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void calculateInnerFields() {
		Mat4f mtx = getTransformationMatrix();
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if (mtx == null || !m_isCenterValid) {
			return;
		}
		// The data box takes the four transformed corners of the local square of half sizes
		// m_radius and rV, which encloses the disk; with r = 1 and a pure translation to (5,0,0),
		// x spans 4 to 6 and y spans -1 to 1.
		float rV = localRadiusV();
		m_innerBB.add(-m_radius, -rV, 0);
		m_innerBB.add(m_radius, rV, 0);
		for (int i = 0; i < 4; i++) {
			Point3f P = new Point3f(((i & 1) == 0) ? -m_radius : m_radius, ((i & 2) == 0) ? -rV : rV, 0);
			mtx.transform(P);
			m_BB.add(P);
		}
		// A data radius of 1 gives a manipulator size of 2.2.
		m_manipulatorSize = 1.1f * 2 * getRadius(false);
		updateModelOctreeLink();
		// the panels follow the radius, the area, the place and the box
		for (CircleProperty prop : CircleProperty.values()) {
			dispatchPropertyChange(prop, null);
		}
		dispatchPropertyChange(ItemProperty.CENTER, null);
		dispatchPropertyChange(ItemProperty.EULER_ANGLES, null);
		dispatchBB();
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	// ---------------------------------------------------------------- properties

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(CircleProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		CircleProperty propCircle = prop.as(CircleProperty.class);
		if (propCircle == null) {
			return super.getValue(prop);
		}
		// There are only two constants, so anything other than RADIUS is AREA.
		return (propCircle == CircleProperty.RADIUS) ? getRadiusMeasure() : getAreaMeasure();
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		CircleProperty propCircle = prop.as(CircleProperty.class);
		if (propCircle == null) {
			return super.isPropertyEditable(prop, context);
		}
		return getEditable();
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		CircleProperty propCircle = prop.as(CircleProperty.class);
		if (propCircle == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		// The old value is read before the change and handed to compileAndInformWorld.
		Object oldValue = getValue(prop);
		double radius;
		if (propCircle == CircleProperty.RADIUS) {
			// A null measurement means the value could not be read as a length, and the edit is
			// refused.
			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfLength.METRE);
			if (m == null) {
				return false;
			}
			radius = m.convertTo(UnitOfLength.METRE).doubleValue();
		} else {
			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfSurface.METRE2);
			if (m == null) {
				return false;
			}
			// r = sqrt(A / pi)
			radius = Math.sqrt(m.convertTo(UnitOfSurface.METRE2).doubleValue() / Math.PI);
		}
		// The radius here is in the data system, in metres, and events fire only if bFireEvents is
		// set.
		setRadius(radius, bFireEvents);
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	// ---------------------------------------------------------------- display

	@Override
	public Object createGeometryInstance() {
		RvPrimIndexedMesh mesh = getLocalDiskMesh();
		return (mesh != null) ? mesh.createGeometry(getName(), false, false) : null;
	}

	/** The local radius along the local Y axis: the radius for a circle. */
	protected float localRadiusV() {
		return m_radius;
	}

	/** The disk, both faces, local system. */
	private RvPrimIndexedMesh getLocalDiskMesh() {
		if (m_radius <= 0 || localRadiusV() <= 0) {
			return null;
		}
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(getName());
		// Ring vertex i lies at angle 2*pi*i/36 on the local XY plane, stretched by localRadiusV
		// along Y.
		int[] ring = new int[nbSubdiv], reversed = new int[nbSubdiv];
		for (int i = 0; i < nbSubdiv; i++) {
			double a = 2 * Math.PI * i / nbSubdiv;
			ring[i] = mesh.addVertex(m_radius * Math.cos(a), localRadiusV() * Math.sin(a), 0);
		}
		for (int i = 0; i < nbSubdiv; i++) {
			reversed[i] = ring[nbSubdiv - 1 - i];
		}
		// The reversed ring gives a second face of opposite winding, one for each side of the
		// disk.
		mesh.addFace(ring);
		mesh.addFace(reversed);
		mesh.compile();
		return mesh;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		return RvPrimIndexedMesh.placed(getLocalDiskMesh(), getTransformationMatrixByRef());
	}

	@Override
	public boolean canProvideMesh() {
		return isValid();
	}

	/** Distance to the disk, data system. */
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!isFullyCreated()) {
			// Before creation is finished, the item reports a large finite distance.
			return 1e10;
		}
		Point3f P = new Point3f((float) x, (float) y, (float) z);
		getTransformationMatrixInverse().transform(P);
		// The point is taken to the local system; dr is how far it lies radially beyond the rim, 0
		// over the disk. With radius 1, local (3,0,4) gives sqrt(4+16), about 4.47, and local
		// (0.5,0,2) gives 2; the result is then scaled back to the data system.
		double dr = Math.max(Math.sqrt(P.x * P.x + P.y * P.y) - m_radius, 0);
		return getTransformationScale() * Math.sqrt(dr * dr + P.z * P.z);
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// Cloud points are asked for until creation is finished.
		return !isFullyCreated();
	}

	@Override
	public boolean canBeExtruded() {
		return isValid();
	}

	/** A cylinder of the circle's radius, from the circle over the given height along its normal. */
	@Override
	public RvDEItem extrudeFromMe(double value) {
		Point3d C1 = getCenter_double();
		Vector3f n = getNormal();
		// C2 = C1 + value * n, so a negative height extrudes to the other side.
		Point3d C2 = new Point3d(C1.x + value * n.x, C1.y + value * n.y, C1.z + value * n.z);
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(appState(), getRelatedProject());
		cylinder.set_DUM(C1, C2, getRadius(false));
		return cylinder;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public String type() {
		return "Circle";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		return nbSubdiv;
	}

	@Override
	public int nbTriangles3DHR() {
		return 2 * (nbSubdiv - 2);
	}

	@Override
	public int nbPoints3DInShape() {
		return nbPoints3DHR();
	}

	@Override
	public int nbTriangles3DInShape() {
		return nbTriangles3DHR();
	}

	// ---------------------------------------------------------------- archiving

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		// The radius is archived in the local system, next to the matrix lines that carry the
		// scale.
		lines.add("RADIUS:: " + m_radius);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// Starting from the identity keeps an axis that has no line in the description unchanged.
		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		for (String line : lines) {
			String[] split = line.split("::");
			String data = (split.length == 2) ? split[1].trim() : "";
			switch (split[0]) {
			case "TRANSLATION": case "AXIS X": case "AXIS Y": case "AXIS Z":
				RvMatrixTransformation.feedMatrix(split, mtx);
				break;
			case "RADIUS":
				m_radius = Float.parseFloat(data);
				break;
			default:
				break;
			}
		}
		// The matrix and flags come before calculateInnerFields; otherwise the boxes would stay
		// empty.
		setTransformationMatrix_DUM(mtx);
		m_isCenterValid = true;
		m_isValid = true;
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream out = params.getDataOut();
			// The matrix is written before the radius, the order readBinarySpecificData reads them
			// in.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), out, params.getVersionId(), params.getFormat());
			out.writeFloat(m_radius);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			m_radius = dis.readFloat();
			setTransformationMatrix_DUM(mtx);
			m_isCenterValid = true;
			m_isValid = true;
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			// Fields read before the failure stay as they were set, and false reports the failure.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
