package object.obj3d.volumes;

import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoDetectionHelperCylinder;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A cylinder: its axis is the local Z axis, its centers (bottom 0, top 1) at -height/2 and
 * +height/2; diameter and height are local values (times the transformation scale in the data
 * system).
 */
public class RvGenericCylinderItem extends RvDEItem {

	public static final int classId = 3430;

	protected static final int nbSubdiv = 24;

	protected float m_diameter = 0;
	protected float m_height = 0;
	protected boolean m_bWithSections = true;
	protected float m_manipulatorSize;

	/**
	 * How the creation tools make it: "manual" (its two centers, then a point of its surface),
	 * "autofit1pivot" (fitted on the cloud's cylinder at a point) or "autofit2pivots" (fitted between
	 * two points).
	 */
	protected String m_createMode = "manual";
	protected int m_nbClicks = 0;
	/** The points clicked in creation, data system. */
	protected List<Point3d> m_createPoints = new ArrayList<>();

	public RvGenericCylinderItem() {
		super();
	}

	public RvGenericCylinderItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/**
	 * A frame whose axis of the given index (0 X, 1 Y, 2 Z) goes from C1 to C2, its origin in their
	 * middle, its other axes any perpendicular ones.
	 */
	public static RvCartesianSystem getCalculatedCartesian(Point3d C1, Point3d C2, int axisIndex) {
		Vector3f axis = new Vector3f(new Vector3d(C2.x - C1.x, C2.y - C1.y, C2.z - C1.z));
		if (axis.length() == 0) {
			axis = new Vector3f(0, 0, 1);
		}
		axis.normalize();
		Vector3f u = anyPerpendicular(axis);
		Vector3f v = new Vector3f();
		v.cross(axis, u);
		// (u, v, axis) is direct; the axis takes the requested place, the others follow in cycle
		Vector3f X, Y;
		switch (axisIndex) {
		case 0:
			X = axis; Y = u;
			break;
		case 1:
			X = v; Y = axis;
			break;
		default:
			X = u; Y = v;
			break;
		}
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setAxis(X, Y, true, true);
		cart.setOrigin((C1.x + C2.x) / 2, (C1.y + C2.y) / 2, (C1.z + C2.z) / 2);
		return cart;
	}

	/** A unit vector perpendicular to v. */
	public static Vector3f anyPerpendicular(Vector3f v) {
		Vector3f ref = (Math.abs(v.x) < 0.9 * v.length()) ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
		Vector3f p = new Vector3f();
		p.cross(v, ref);
		if (p.length() > 0) {
			p.normalize();
		}
		return p;
	}

	/**
	 * Joins the cylinders of same diameter that continue each other (parallel axes, on the same
	 * line, ends closer than tolerance times the radius): the first one is stretched over both, the
	 * others are returned, to be deleted.
	 */
	public static List<RvGenericCylinderItem> concatenateCylindersFromSameProject(List<RvGenericCylinderItem> cylinders, double tolerance) {
		List<RvGenericCylinderItem> toDelete = new ArrayList<>();
		boolean bMerged = true;
		while (bMerged) {
			bMerged = false;
			for (int i = 0; i < cylinders.size() && !bMerged; i++) {
				RvGenericCylinderItem a = cylinders.get(i);
				if (toDelete.contains(a)) continue;
				for (int j = i + 1; j < cylinders.size() && !bMerged; j++) {
					RvGenericCylinderItem b = cylinders.get(j);
					if (toDelete.contains(b) || !a.continuesWith(b, tolerance)) continue;
					// the two farthest ends among the four
					Point3d[] ends = { a.getCenter_double(0, false), a.getCenter_double(1, false), b.getCenter_double(0, false), b.getCenter_double(1, false) };
					Point3d P = ends[0], Q = ends[1];
					for (int k = 0; k < 4; k++) {
						for (int l = k + 1; l < 4; l++) {
							if (ends[k].distance(ends[l]) > P.distance(Q)) {
								P = ends[k];
								Q = ends[l];
							}
						}
					}
					a.set_DUM(P, Q, 0.5 * (a.getRadius(false) + b.getRadius(false)));
					a.doneCreating_DUM();
					a.makeShapeObsolete();
					toDelete.add(b);
					bMerged = true;
				}
			}
		}
		return toDelete;
	}

	private boolean continuesWith(RvGenericCylinderItem other, double tolerance) {
		double r = getRadius(false), r2 = other.getRadius(false);
		if (r <= 0 || Math.abs(r - r2) > 0.1 * Math.max(r, r2)) {
			return false;
		}
		Vector3d axis = getAxis_double(false);
		if (Math.abs(axis.dot(other.getAxis_double(false))) < RvAlgoSettings.elbowAngularThresholdCos) {
			return false;
		}
		double maxDist = tolerance * r;
		Point3d C0 = getCenter_double(0, false);
		for (int k = 0; k < 2; k++) {
			// the other's centers lie on this axis
			Point3d P = other.getCenter_double(k, false);
			Vector3d d = new Vector3d(P.x - C0.x, P.y - C0.y, P.z - C0.z);
			Vector3d perp = new Vector3d(axis);
			perp.scale(d.dot(axis));
			perp.sub(d);
			if (perp.length() > maxDist) {
				return false;
			}
		}
		double gap = Double.MAX_VALUE;
		for (int k = 0; k < 2; k++) {
			for (int l = 0; l < 2; l++) {
				gap = Math.min(gap, getCenter_double(k, false).distance(other.getCenter_double(l, false)));
			}
		}
		return gap <= maxDist;
	}

	// ---------------------------------------------------------------- geometry

	/** Places the cylinder between the two centers (data system), with the given radius. */
	public void set_DUM(Point3d C1, Point3d C2, double radius) {
		RvCartesianSystem cart = getCalculatedCartesian(C1, C2, 2);
		setTransformationMatrix_DUM(cart.getTransformationMatrix());
		m_height = (float) C1.distance(C2);
		m_diameter = (float) (2 * radius);
		makeShapeObsolete();
	}

	/** Moves center i (0 bottom, 1 top) to P (data system), the other one staying. */
	public void setCenter_DUM(int i, Point3d P) {
		Point3d other = getCenter_double(1 - i, false);
		double radius = getRadius(false);
		if (i == 0) {
			set_DUM(P, other, radius);
		} else {
			set_DUM(other, P, radius);
		}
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

	public float getRadius(boolean bInLocalSystem) {
		return getDiameter(bInLocalSystem) / 2;
	}

	public float getHeight(boolean bInLocalSystem) {
		return m_height * (bInLocalSystem ? 1 : getTransformationScale());
	}

	/** Center i: 0 bottom, 1 top. */
	public Point3f getCenter(int i, boolean bInLocalSystem) {
		Point3f P = new Point3f(0, 0, (i == 0 ? -0.5f : 0.5f) * m_height);
		if (!bInLocalSystem) {
			getTransformationMatrixByRef().transform(P);
		}
		return P;
	}

	public Point3d getCenter_double(int i, boolean bInLocalSystem) {
		return new Point3d(getCenter(i, bInLocalSystem));
	}

	/** The middle of the axis. */
	public Point3d getCenter_double(boolean bInLocalSystem) {
		return bInLocalSystem ? new Point3d() : new Point3d(getCenter());
	}

	/** The unit axis, from bottom to top. */
	public Vector3f getAxis(boolean bInLocalSystem) {
		Vector3f axis = new Vector3f(0, 0, 1);
		if (!bInLocalSystem) {
			getTransformationMatrixByRef().transform(axis);
			axis.normalize();
		}
		return axis;
	}

	public Vector3d getAxis_double(boolean bInLocalSystem) {
		return new Vector3d(getAxis(bInLocalSystem));
	}

	/** A copy of this cylinder, radius grown by offset, not in the DE. */
	public RvDEItem createEnhanced(double offset) {
		RvGenericCylinderItem enhanced = new RvGenericCylinderItem(null, getRelatedProject());
		enhanced.name(getName() + " enhanced", false);
		enhanced.set_DUM(getCenter_double(0, false), getCenter_double(1, false), getRadius(false) + offset);
		enhanced.doneCreating_DUM();
		return enhanced;
	}

	/** The tube of one straight section that stands for this cylinder. */
	public RvGenericTubeItem createTube(boolean bWithElbows) {
		RvGenericTubeItem tube = new RvGenericTubeItem(appState(), getRelatedProject());
		tube.name(getName(), false);
		List<Point3d> vertices = new ArrayList<>();
		vertices.add(getCenter_double(0, false));
		vertices.add(getCenter_double(1, false));
		tube.setGeometry_DUM(vertices, getRadius(false));
		tube.setWithElbows_DUM(bWithElbows);
		tube.doneCreating_DUM();
		return tube;
	}

	// ---------------------------------------------------------------- properties

	public enum CylinderProperty implements IProperty {
		DIAMETER(TypeField.LENGTH),
		RADIUS(TypeField.LENGTH),
		HEIGHT(TypeField.LENGTH);

		private final TypeField m_typeField;

		CylinderProperty(TypeField typeField) { m_typeField = typeField; }

		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(CylinderProperty.values()));
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// in the recycle bin, the item's own answer (disabled) stands
		if (prop.as(CylinderProperty.class) != null && !isInRecycleBin()) {
			return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
		}
		return super.isPropertyEditable(prop, context);
	}

	/** The values are absolute (local value times the transformation scale), in the user's unit. */
	@Override
	public Object getValue(IProperty prop) {
		CylinderProperty propCyl = prop.as(CylinderProperty.class);
		if (propCyl == null) {
			return super.getValue(prop);
		}
		return switch (propCyl) {
			case DIAMETER -> RvUtilUnits.metersToUser(getDiameter(false));
			case RADIUS -> RvUtilUnits.metersToUser(getRadius(false));
			case HEIGHT -> RvUtilUnits.metersToUser(getHeight(false));
		};
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		CylinderProperty propCyl = prop.as(CylinderProperty.class);
		if (propCyl == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		if (!(newValue instanceof RvMeasurement<?> measurement) || !measurement.is(DimensionUniverse.LENGTH)) {
			Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
			return false;
		}
		Object oldValue = getValue(prop);
		// the fields hold local values: the absolute value is divided by the transformation scale
		double val = Math.abs(measurement.convertTo(UnitOfLength.METRE).doubleValue()) / getTransformationScale();
		switch (propCyl) {
			case DIAMETER -> m_diameter = (float) val;
			case RADIUS -> m_diameter = (float) (2 * val);
			case HEIGHT -> m_height = (float) val;
		}
		compileAndInformWorld(prop, oldValue, true, bFireEvents, false);
		// the diameter and radius follow one another, the bounding box follows both
		for (CylinderProperty other : CylinderProperty.values()) {
			if (other != propCyl) {
				dispatchPropertyChange(other, null);
			}
		}
		dispatchBB();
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
		if (mtx == null) {
			return;
		}
		float r = m_diameter / 2, h = m_height / 2;
		m_innerBB = new RvBoundingBox();
		m_innerBB.add(-r, -r, -h);
		m_innerBB.add(r, r, h);
		m_BB = new RvBoundingBox();
		for (int i = 0; i < 8; i++) {
			Point3f P = new Point3f(((i & 1) == 0) ? -r : r, ((i & 2) == 0) ? -r : r, ((i & 4) == 0) ? -h : h);
			mtx.transform(P);
			m_BB.add(P);
		}
		m_manipulatorSize = 1.1f * getTransformationScale() * Math.max(m_diameter, m_height);
		updateModelOctreeLink();
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	/** Distance to the surface (negative inside), data system. */
	public double distanceToSigned_raw(double x, double y, double z) {
		Point3f P = new Point3f((float) x, (float) y, (float) z);
		getTransformationMatrixInverse().transform(P);
		double dr = Math.sqrt(P.x * P.x + P.y * P.y) - m_diameter / 2;
		double dz = Math.abs(P.z) - m_height / 2;
		double outside = Math.sqrt(Math.pow(Math.max(dr, 0), 2) + Math.pow(Math.max(dz, 0), 2));
		return getTransformationScale() * (outside + Math.min(Math.max(dr, dz), 0));
	}

	public double distanceTo_raw(double x, double y, double z) {
		return Math.max(distanceToSigned_raw(x, y, z), 0);
	}

	public boolean contains_raw(double x, double y, double z) {
		return isFullyCreated() && distanceToSigned_raw(x, y, z) <= 0;
	}

	public double volume_raw() {
		double r = getRadius(false);
		return Math.PI * r * r * getHeight(false);
	}

	/** Made even before the cylinder has a size: the views make its shape once, at the first click, and then only renew its geometry. */
	@Override
	public Object createGeometryInstance() {
		return createCylinderMesh(getName(), m_diameter / 2, m_height, nbSubdiv, m_bWithSections).createGeometry(getName(), false, false);
	}

	/** The cylinder as a mesh of nbSubdiv sides (and its two sections), local system. */
	protected RvPrimIndexedMesh getLocalMesh() {
		if (m_diameter <= 0 || m_height <= 0) {
			return null;
		}
		return createCylinderMesh(getName(), m_diameter / 2, m_height, nbSubdiv, m_bWithSections);
	}

	/** A cylinder of axis Z from -height/2 to height/2. */
	public static RvPrimIndexedMesh createCylinderMesh(String name, double radius, double height, int nbSubdiv, boolean bWithSections) {
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(name);
		int[] bottom = new int[nbSubdiv], top = new int[nbSubdiv];
		for (int i = 0; i < nbSubdiv; i++) {
			double a = 2 * Math.PI * i / nbSubdiv;
			bottom[i] = mesh.addVertex(radius * Math.cos(a), radius * Math.sin(a), -height / 2);
			top[i] = mesh.addVertex(radius * Math.cos(a), radius * Math.sin(a), height / 2);
		}
		for (int i = 0; i < nbSubdiv; i++) {
			int j = (i + 1) % nbSubdiv;
			mesh.addFace(bottom[i], bottom[j], top[j], top[i]);
		}
		if (bWithSections) {
			int[] reversed = new int[nbSubdiv];
			for (int i = 0; i < nbSubdiv; i++) {
				reversed[i] = bottom[nbSubdiv - 1 - i];
			}
			mesh.addFace(reversed);
			mesh.addFace(top);
		}
		mesh.compile();
		return mesh;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		return RvPrimIndexedMesh.placed(getLocalMesh(), getTransformationMatrixByRef());
	}

	@Override
	public boolean canProvideMesh() {
		return m_diameter > 0 && m_height > 0;
	}

	/** A cylinder has a size once it has a height and a radius. */
	@Override
	public boolean isValid() {
		return canProvideMesh();
	}

	@Override
	public int nbVertices() {
		return 2;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return (i == 0 || i == 1) ? getCenter(i, bInLocalSystem) : null;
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

	/** The parameter of the creation tools: "createMode:manual", "createMode:autofit1pivot" or "createMode:autofit2pivots". */
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params) {
		if (!RvUtil.isNullOrEmpty(params)) {
			m_createMode = RvDEItemHelper.parseItemParameters(params).getString("createMode", m_createMode);
		}
		return true;
	}

	private int nbClicksNeededForCreation() {
		return switch (m_createMode) {
			case "autofit1pivot" -> 1;
			case "autofit2pivots" -> 2;
			default -> 3;
		};
	}

	@Override
	public void incrementNbClicks() {
		m_nbClicks++;
	}

	/** In creation, a click adds a point where it fell. */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null || m_createPoints.size() >= nbClicksNeededForCreation()) {
			return false;
		}
		m_createPoints.add(IRvProject.common2Data(clickedPoint, getRelatedProject()));
		placeOnCreatePoints();
		return true;
	}

	/** In creation, the last point follows the mouse. */
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null || m_createPoints.isEmpty()) {
			return false;
		}
		m_createPoints.set(m_createPoints.size() - 1, IRvProject.common2Data(clickedPoint, getRelatedProject()));
		placeOnCreatePoints();
		return true;
	}

	/** The cylinder is created with its last click; a fitted one is then fitted on the cloud. */
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (m_nbClicks < nbClicksNeededForCreation()) {
			return false;
		}
		if (!"manual".equals(m_createMode)) {
			fitOnTheCloud();
		}
		return true;
	}

	/** The axis between the first two points clicked, the radius to the third. */
	private void placeOnCreatePoints() {
		Point3d A = m_createPoints.get(0), B = m_createPoints.get(Math.min(1, m_createPoints.size() - 1));
		double radius = 0;
		if (m_createPoints.size() > 2 && A.distance(B) > 0) {
			Point3d C = m_createPoints.get(2);
			Vector3d ab = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z), ac = new Vector3d(C.x - A.x, C.y - A.y, C.z - A.z), n = new Vector3d();
			n.cross(ab, ac);
			radius = n.length() / ab.length();
		}
		set_DUM(A, B, radius);
		calculateInnerFields();
		dispatchGeometry();
	}

	/** The panels follow the dimensions, the place and the bounding box. */
	private void dispatchGeometry() {
		for (CylinderProperty prop : CylinderProperty.values()) {
			dispatchPropertyChange(prop, null);
		}
		dispatchPropertyChange(ItemProperty.CENTER, null);
		dispatchPropertyChange(ItemProperty.EULER_ANGLES, null);
		dispatchBB();
	}

	/**
	 * Fits the cylinder on the cloud as the cylinder detection does, from the first point clicked:
	 * with one point it is stretched along the cloud's cylinder, with two it stands between them.
	 */
	private void fitOnTheCloud() {
		RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(null, RvAlgoSettings.useCylRadiusConstraint, RvAlgoSettings.cylRadiusAllowedMin, RvAlgoSettings.cylRadiusAllowedMax);
		helper.setSearchPivot(m_createPoints.get(0), getRelatedProject());
		helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
		helper.sourceCylinder = this;
		boolean bBetweenTwoPoints = m_createPoints.size() > 1;
		if (bBetweenTwoPoints) {
			helper.imposedBoundaryC1 = m_createPoints.get(0);
			helper.imposedBoundaryC2 = m_createPoints.get(1);
			helper.imposedBoundaryC1RefProject = helper.imposedBoundaryC2RefProject = getRelatedProject();
		}
		if (RvAlgoCylinderDetection.detectCylinderBody(helper, null, false, 0, -1.0, !bBetweenTwoPoints, false, null, new HashMap<>(), false, true, true, false, "") == null) {
			Rvlog.logger.warn(getName() + ": no cylinder of the cloud fitted at " + m_createPoints.get(0));
		}
		dispatchGeometry();
	}

	@Override
	public String type() {
		return "Cylinder";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		return 2 * nbSubdiv;
	}

	@Override
	public int nbTriangles3DHR() {
		return 2 * nbSubdiv + (m_bWithSections ? 2 * (nbSubdiv - 2) : 0);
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
	public int getPrimitiveTypeRVM() {
		return 8;
	}

	@Override
	public List<String> stringForExportRVM_Specific() {
		List<String> lines = new ArrayList<>();
		lines.add("\t " + String.format(Locale.US, "%.7f", getRadius(false) * 1000.) + "    " + String.format(Locale.US, "%.7f", getHeight(false) * 1000.));
		return lines;
	}

	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path) {
		List<String> lines = new ArrayList<>();
		lines.add("NEW CYLINDER" + (path != null ? " " + path : ""));
		if (!RvUtil.isNullOrEmpty(comments())) {
			lines.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
		}
		lines.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
		lines.add("  ORI " + toStringOrientationPDMS(mtxDelta));
		lines.add("  DIAM " + RvUtilFormat.toStringDimensionPDMS(getDiameter(false), mtxDelta));
		lines.add("  HEIG " + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));
		return lines;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("DIAMETER:: " + m_diameter);
		lines.add("HEIGHT:: " + m_height);
		if (!m_bWithSections) {
			lines.add("WITH SECTIONS:: 0");
		}
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		m_bWithSections = true;
		for (String line : lines) {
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
			case "WITH SECTIONS":
				m_bWithSections = !"0".equals(data);
				break;
			default:
				break;
			}
		}
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream out = params.getDataOut();
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), out, params.getVersionId(), params.getFormat());
			out.writeFloat(m_diameter);
			out.writeFloat(m_height);
			out.writeBoolean(m_bWithSections);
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
			m_bWithSections = dis.readBoolean();
			setTransformationMatrix_DUM(mtx);
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public int getItemSizeInnerOCL() {
		return 2;
	}

	public boolean serializeInnerOCL(ByteBuffer buffer) {
		buffer.putFloat(m_diameter / 2).putFloat(m_height);
		return true;
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}
}
