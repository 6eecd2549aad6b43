package object.obj3d.lines;

import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Shape3D;

import pov.RvLocator;

import properties.IProperty;
import properties.PM_Helper.PropertyList;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.units.RvUtilUnits;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A polyline, or a polygon (closed line, possibly with holes) when closed: its vertices are kept
 * in the item's local system (transformation matrix to the data system). A segment is an open line
 * of two vertices; a surface a closed line of three vertices or more.
 */
public class RvLineItem extends RvDEItem {

	public static final int classId = 3105;

	/** Vertices of the line, local system. */
	protected List<Point3f> m_vertices = new ArrayList<>();
	/** Holes of a surface, local system. */
	protected List<RvArrayPoint3f> m_holes = new ArrayList<>();
	protected boolean m_bCloseLine = false;
	/** the shape the creation tool makes (its parameters): a segment ends at its second vertex, a rectangle at its third */
	private boolean m_bCreateSegment = false;
	private boolean m_bCreateRectangle = false;

	public enum LineProperty implements IProperty {
		@Scriptable(aliases = {"VERTICES"}, providerClass = RvLineItem.class)
		VERTEX_TABLE(TypeField.VERTEX_LIST),
		/** the length of an open line along its vertices */
		LENGTH(TypeField.LENGTH),
		/** the length around a closed line */
		PERIMETER(TypeField.LENGTH),
		/** the area of a surface, its holes taken out */
		AREA(TypeField.SURFACE),
		/** the angle at the selected vertex (the second one when none is) between its two edges */
		ANGLE(TypeField.ANGLE);

		private final TypeField m_typeField;

		LineProperty(TypeField typeField) { m_typeField = typeField; }

		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	public RvLineItem() {
		super();
	}

	public RvLineItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** The axis of a cylinder as a segment, from its bottom center to its top center. */
	public static RvLineItem createFromCylinderAxis(RvGenericCylinderItem cylinder) {
		return createSegment(cylinder.getRelatedProject(), cylinder.getCenter(0, false), cylinder.getCenter(1, false), cylinder.getName() + " Axis");
	}

	/** The axis of a cone as a segment, from its bottom center to its top center. */
	public static RvLineItem createFromConeAxis(RvGenericConeItem cone) {
		Mat4f mtx = cone.getTransformationMatrix();
		if (mtx == null) {
			return null;
		}
		float h = cone.getHeight(true) / 2;
		Point3f bottom = new Point3f(0, 0, -h), top = new Point3f(0, 0, h);
		mtx.transform(bottom);
		mtx.transform(top);
		return createSegment(cone.getRelatedProject(), bottom, top, cone.getName() + " Axis");
	}

	private static RvLineItem createSegment(RvProject project, Point3f A, Point3f B, String name) {
		RvLineItem line = new RvLineItem(RvAppState.getCurrent(), project);
		List<Point3f> vertices = new ArrayList<>();
		vertices.add(new Point3f(A));
		vertices.add(new Point3f(B));
		line.setGeometry_DUM(vertices);
		line.name(name, false);
		line.doneCreating_DUM();
		return line;
	}

	/**
	 * Puts newItem in the place of oldItem: same group, site path, name, comments and display
	 * flags; with bIntroduce newItem goes into the DE, with bDeleteOld oldItem is deleted.
	 */
	public static void replaceWith(@NotNull RvDEItem oldItem, @NotNull RvDEItem newItem, boolean bIntroduce, boolean bDeleteOld) {
		newItem.name(oldItem.getName(), false);
		newItem.setComments(oldItem.comments());
		if (bIntroduce) {
			RvDEItemGroup grp = oldItem.getGroup();
			if (grp == null && oldItem.getRelatedDE() != null) {
				grp = oldItem.getRelatedDE().getActiveGroup(true);
			}
			newItem.introduceToDE(grp, oldItem.siteStructureNodePath(), oldItem.isDrawnOn3DView(), oldItem.isDrawnOnPovView(), oldItem.isDrawnOnTopView(), true);
		}
		if (bDeleteOld && RvAppState.getCurrent() != null) {
			RvAppState.getCurrent().deleteItemForced(oldItem);
		}
	}

	/**
	 * Adds to bg the line through the vertices (closed with bClose), colored from the item's
	 * basis color, brighter and wider when selected or hovered.
	 */
	public static void addLineShapes(BranchGroup bg, RvCanvas3D canvas, List<Point3f> vertices, boolean bClose, boolean isSelected, boolean isHovered, boolean isPickable, String behaviorType, Color basisColor) {
		if (bg == null || vertices == null || vertices.size() < 2) {
			return;
		}
		int n = vertices.size() + (bClose ? 1 : 0);
		LineStripArray strip = new LineStripArray(n, GeometryArray.COORDINATES, new int[] { n });
		for (int i = 0; i < n; i++) {
			strip.setCoordinate(i, vertices.get(i % vertices.size()));
		}
		Color c = (basisColor != null) ? basisColor : Color.WHITE;
		if (isSelected || isHovered) {
			c = c.brighter();
		}
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, ColoringAttributes.NICEST));
		app.setLineAttributes(new LineAttributes((isSelected || isHovered) ? 3.f : 1.5f, LineAttributes.PATTERN_SOLID, true));
		Shape3D shape = new Shape3D(strip, app);
		shape.setPickable(isPickable);
		shape.setUserData(behaviorType);
		bg.addChild(shape);
	}

	// ---------------------------------------------------------------- geometry

	/**
	 * Sets the vertices, given in the data system: the local system becomes the data system.
	 */
	public void setGeometry_DUM(List<? extends org.jogamp.vecmath.Tuple3f> verticesInDataSys) {
		setTransformationMatrix_DUM(RvMatrixTransformation.createIdentityMatrix_4f());
		m_vertices = new ArrayList<>();
		if (verticesInDataSys != null) {
			for (org.jogamp.vecmath.Tuple3f P : verticesInDataSys) {
				m_vertices.add(new Point3f(P));
			}
		}
		m_holes = new ArrayList<>();
		makeShapeObsolete();
	}

	/** Sets the contour (data system) and the holes of a surface. */
	public void setGeometry_DUM(List<Point3f> contourInDataSys, @Nullable List<RvArrayPoint3f> holesInDataSys) {
		setGeometry_DUM(contourInDataSys);
		m_bCloseLine = true;
		if (holesInDataSys != null) {
			for (RvArrayPoint3f hole : holesInDataSys) {
				RvArrayPoint3f h = new RvArrayPoint3f();
				for (Point3f P : hole) {
					h.add(new Point3f(P));
				}
				m_holes.add(h);
			}
		}
	}

	public boolean isCloseLine() {
		return m_bCloseLine;
	}

	public void setCloseLine_DUM(boolean val) {
		m_bCloseLine = val;
	}

	public boolean isSurface() {
		return m_bCloseLine && m_vertices.size() >= 3;
	}

	public boolean isSegment() {
		return !m_bCloseLine && m_vertices.size() == 2;
	}

	/** A line is drawn from its second vertex on. */
	@Override
	public boolean isValid() {
		return m_vertices.size() >= 2;
	}

	/** A closed line of four vertices whose consecutive edges are perpendicular. */
	public boolean isRectangle() {
		if (!m_bCloseLine || m_vertices.size() != 4) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			Vector3f u = edge(i), v = edge((i + 1) % 4);
			if (u.length() == 0 || v.length() == 0 || Math.abs(u.dot(v)) > 1e-4 * u.length() * v.length()) {
				return false;
			}
		}
		return true;
	}

	private Vector3f edge(int i) {
		Vector3f e = new Vector3f();
		e.sub(m_vertices.get((i + 1) % m_vertices.size()), m_vertices.get(i));
		return e;
	}

	public int nbCalculatedVertices() {
		return m_vertices.size();
	}

	public Point3f getCopyCalculatedVertex(int i, boolean bInLocalSystem) {
		if (i < 0 || i >= m_vertices.size()) {
			return null;
		}
		Point3f P = new Point3f(m_vertices.get(i));
		if (!bInLocalSystem) {
			getTransformationMatrixByRef().transform(P);
		}
		return P;
	}

	public List<Point3f> getCopyCalculatedVertices(boolean bInLocalSystem) {
		List<Point3f> result = new ArrayList<>();
		for (int i = 0; i < m_vertices.size(); i++) {
			result.add(getCopyCalculatedVertex(i, bInLocalSystem));
		}
		return result;
	}

	public List<RvArrayPoint3f> getHolesCopy(boolean bInLocalSystem) {
		List<RvArrayPoint3f> result = new ArrayList<>();
		for (RvArrayPoint3f hole : m_holes) {
			RvArrayPoint3f h = new RvArrayPoint3f();
			for (Point3f P : hole) {
				Point3f Q = new Point3f(P);
				if (!bInLocalSystem) {
					getTransformationMatrixByRef().transform(Q);
				}
				h.add(Q);
			}
			result.add(h);
		}
		return result;
	}

	/** The unit normal of the surface (Newell's method), in the data system; null for a line. */
	public Vector3d getNormal() {
		List<Point3f> P = getCopyCalculatedVertices(false);
		if (P.size() < 3) {
			return null;
		}
		Vector3f n = newellNormal(P);
		return (n.length() == 0) ? null : new Vector3d(n);
	}

	protected static Vector3f newellNormal(List<? extends org.jogamp.vecmath.Tuple3f> P) {
		double nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < P.size(); i++) {
			org.jogamp.vecmath.Tuple3f a = P.get(i), b = P.get((i + 1) % P.size());
			nx += (a.y - b.y) * (a.z + b.z);
			ny += (a.z - b.z) * (a.x + b.x);
			nz += (a.x - b.x) * (a.y + b.y);
		}
		Vector3f n = new Vector3f((float) nx, (float) ny, (float) nz);
		if (n.length() > 0) {
			n.normalize();
		}
		return n;
	}

	/** The unit vector from the first vertex to the last one, in the data system. */
	public Vector3d getDirectionVector() {
		if (m_vertices.size() < 2) {
			return null;
		}
		Vector3d d = new Vector3d();
		d.sub(new Point3d(getCopyCalculatedVertex(m_vertices.size() - 1, false)), new Point3d(getCopyCalculatedVertex(0, false)));
		if (d.length() == 0) {
			return null;
		}
		d.normalize();
		return d;
	}

	/** The direction vector expressed in the data system of the given project. */
	public Vector3d getDirectionVector(RvProject project) {
		Vector3d d = getDirectionVector();
		if (d == null || project == null || project == getRelatedProject()) {
			return d;
		}
		return RvProjectManager.getVector(d, getRelatedProject(), project);
	}

	/** The distance to the nearest segment of the line (data system); infinite without vertices. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		List<Point3f> P = getCopyCalculatedVertices(false);
		double dMin = P.isEmpty() ? Double.POSITIVE_INFINITY : RvUtilGeom.distance(x, y, z, P.get(0).x, P.get(0).y, P.get(0).z);
		int nbSegments = m_bCloseLine ? P.size() : P.size() - 1;
		for (int i = 0; i < nbSegments && P.size() > 1; i++) {
			Point3f A = P.get(i), B = P.get((i + 1) % P.size());
			double abx = B.x - A.x, aby = B.y - A.y, abz = B.z - A.z;
			double len2 = abx * abx + aby * aby + abz * abz;
			double t = (len2 == 0) ? 0 : ((x - A.x) * abx + (y - A.y) * aby + (z - A.z) * abz) / len2;
			t = Math.max(0, Math.min(1, t));
			dMin = Math.min(dMin, RvUtilGeom.distance(x, y, z, A.x + t * abx, A.y + t * aby, A.z + t * abz));
		}
		return dMin;
	}

	/** A frame at the first vertex: X towards the second vertex, Z along the normal for a surface. */
	public RvCartesianSystem createCSFromVertex() {
		List<Point3f> P = getCopyCalculatedVertices(false);
		if (P.size() < 2) {
			return null;
		}
		Vector3f X = new Vector3f();
		X.sub(P.get(1), P.get(0));
		Vector3d N = getNormal();
		Vector3f Y;
		if (N != null) {
			Y = new Vector3f();
			Y.cross(new Vector3f(N), X);
		} else {
			Y = RvGenericCylinderItem.anyPerpendicular(X);
		}
		if (X.length() == 0 || Y.length() == 0) {
			return null;
		}
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setAxis(X, Y, true, true);
		cart.setOrigin(P.get(0));
		return cart;
	}

	// ---------------------------------------------------------------- properties

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(LineProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		LineProperty propLine = prop.as(LineProperty.class);
		if (propLine == null) {
			return super.getValue(prop);
		}
		switch (propLine) {
			case LENGTH:
			case PERIMETER:
				return RvUtilUnits.metersToUser(length());
			case AREA:
				return RvUtilUnits.unitToUser(UnitOfSurface.PIVOT, area());
			case ANGLE:
				return RvUtilUnits.radiansToUser(angle());
			default:
				PropertyList<Point3f> list = new PropertyList<>();
				list.addAll(getCopyCalculatedVertices(false));
				return list;
		}
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		LineProperty propLine = prop.as(LineProperty.class);
		if (propLine == null) {
			return super.isPropertyEditable(prop, context);
		}
		// the measurements follow from the vertices
		return (propLine == LineProperty.VERTEX_TABLE) ? getEditable() : IProperty.EditableState.READ_ONLY;
	}

	// ---------------------------------------------------------------- measurements (data system)

	/** The length along the vertices; a closed line's takes its closing edge too (its perimeter). */
	public double length() {
		List<Point3f> P = getCopyCalculatedVertices(false);
		int nbEdges = (m_bCloseLine && P.size() > 2) ? P.size() : P.size() - 1;
		double length = 0;
		for (int i = 0; i < nbEdges; i++) {
			length += P.get(i).distance(P.get((i + 1) % P.size()));
		}
		return length;
	}

	/** The area of the surface, its holes taken out; 0 for a line that is no surface. */
	public double area() {
		if (!isSurface()) {
			return 0;
		}
		double area = RvAlgoPolygon.getArea(getCopyCalculatedVertices(false));
		for (RvArrayPoint3f hole : getHolesCopy(false)) {
			area -= RvAlgoPolygon.getArea(hole);
		}
		return area;
	}

	/** The angle, in radians, at the selected vertex (the second one when none is) between the edges to its neighbours; 0 without two neighbours. */
	public double angle() {
		int n = m_vertices.size();
		int i = (selectedVertexIndex() >= 0 && selectedVertexIndex() < n) ? selectedVertexIndex() : 1;
		int iPrev = (i > 0) ? i - 1 : (m_bCloseLine ? n - 1 : -1);
		int iNext = (i < n - 1) ? i + 1 : (m_bCloseLine ? 0 : -1);
		if (n < 3 || iPrev < 0 || iNext < 0) {
			return 0;
		}
		Point3f P = getCopyCalculatedVertex(i, false);
		Vector3f u = new Vector3f(), v = new Vector3f();
		u.sub(getCopyCalculatedVertex(iPrev, false), P);
		v.sub(getCopyCalculatedVertex(iNext, false), P);
		return (u.length() == 0 || v.length() == 0) ? 0 : u.angle(v);
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		LineProperty propLine = prop.as(LineProperty.class);
		if (propLine == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		if (propLine != LineProperty.VERTEX_TABLE || !(newValue instanceof List<?> values)) {
			return false;
		}
		Object oldValue = getValue(prop);
		// the values are data system points; the local system is kept
		Mat4f inverse = getTransformationMatrixInverseByRef();
		List<Point3f> vertices = new ArrayList<>();
		for (Object o : values) {
			if (!(o instanceof org.jogamp.vecmath.Tuple3f) && !(o instanceof org.jogamp.vecmath.Tuple3d)) {
				Rvlog.logger.error("Unhandled vertex " + o + " in " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
			Point3f P = (o instanceof org.jogamp.vecmath.Tuple3f t) ? new Point3f(t) : new Point3f((org.jogamp.vecmath.Tuple3d) o);
			if (inverse != null) {
				inverse.transform(P);
			}
			vertices.add(P);
		}
		m_vertices = vertices;
		makeShapeObsolete();
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	// ---------------------------------------------------------------- creation and edition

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
		if (mtx == null) {
			return;
		}
		for (Point3f P : m_vertices) {
			m_innerBB.add(P);
			Point3f Q = new Point3f(P);
			mtx.transform(Q);
			m_BB.add(Q);
		}
		if (RvBoundingBox.isValid(m_BB)) {
			m_innerBB.enhance(boxMargin());
			m_BB.enhance(boxMargin() * getTransformationScale());
		}
		updateModelOctreeLink();
		// the panels follow the measurements, the centre and the box
		for (LineProperty prop : LineProperty.values()) {
			dispatchPropertyChange(prop, null);
		}
		dispatchPropertyChange(ItemProperty.CENTER, null);
		dispatchBB();
	}

	/** The margin of the boxes around the vertices, local system: none for a line. */
	protected double boxMargin() {
		return 0;
	}

	/** The centre of the box of its vertices (data system), where its panel shows it. */
	@Override
	public @NotNull Point3f getCenter() {
		return RvBoundingBox.isValid(m_BB) ? new Point3f(m_BB.center()) : super.getCenter();
	}

	/** Moves the line so that the centre of the box of its vertices comes to (x, y, z). */
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		Point3f center = getCenter();
		Mat4f mtx = getTransformationMatrixByRef();
		super.setCenter_raw(mtx.m03 + x - center.x, mtx.m13 + y - center.y, mtx.m23 + z - center.z, bInformWorld);
		calculateInnerFields();
		return true;
	}

	@Override
	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {
		Point3f P = new Point3f(IRvProject.common2Data(pt, getRelatedProject()));
		Mat4f inverse = getTransformationMatrixInverseByRef();
		if (inverse != null) {
			inverse.transform(P);
		}
		m_vertices.add(P);
		if (m_vertices.size() == 3) {
			// the panel shows the angle, and a surface's perimeter and area, from the third vertex on
			RvSelectionManager.getCurrent().refreshPM();
		}
		makeShapeObsolete();
		if (bRecalculateShape) {
			calculateInnerFields();
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
	}

	@Override
	public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape) {
		if (i < 0 || i >= m_vertices.size() || toThisPosition == null) {
			return;
		}
		Point3f P = new Point3f(IRvProject.common2Data(toThisPosition, getRelatedProject()));
		Mat4f inverse = getTransformationMatrixInverseByRef();
		if (inverse != null) {
			inverse.transform(P);
		}
		m_vertices.set(i, P);
		if (editContextManager != null) {
			editContextManager.setUserData(new RvLineEigenVertexManager(getRelatedProject(), getCopyCalculatedVertices(false), m_bCloseLine));
		}
		makeShapeObsolete();
		if (bRecalculateShape) {
			calculateInnerFields();
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
	}

	@Override
	public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {
		if (i < 0 || i >= m_vertices.size()) {
			return;
		}
		m_vertices.remove(i);
		if (m_vertices.size() == 2) {
			RvSelectionManager.getCurrent().refreshPM();
		}
		makeShapeObsolete();
		if (bRecalculateShape) {
			calculateInnerFields();
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
	}

	/** The parameters of the creation tools: "isSegment:1", "isRectangle:1" and "isSurface:1" (a closed line). */
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params) {
		if (RvUtil.isNullOrEmpty(params)) {
			return true;
		}
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		m_bCreateSegment = "1".equals(paramMgr.getString("isSegment"));
		m_bCreateRectangle = "1".equals(paramMgr.getString("isRectangle"));
		m_bCloseLine = m_bCreateRectangle || "1".equals(paramMgr.getString("isSurface"));
		return true;
	}

	/**
	 * A segment is created by the click of its second vertex. A rectangle by the click of its third:
	 * the first two give a side, the third the distance to the opposite side. A move of the mouse
	 * (ghost mode) only places the vertex that follows it.
	 */
	@Override
	public boolean updateStructureAtGivenStage_finish(String actionStageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (!actionStageKey.startsWith("CREATE_MODE") || ghostMode()) {
			return false;
		}
		if (m_bCreateSegment) {
			return m_vertices.size() >= 2;
		}
		if (!m_bCreateRectangle || m_vertices.size() < 3) {
			return false;
		}
		Point3f P0 = m_vertices.get(0), P1 = m_vertices.get(1);
		Vector3f side = new Vector3f(), h = new Vector3f();
		side.sub(P1, P0);
		h.sub(m_vertices.get(2), P1);
		if (side.lengthSquared() > 0) {
			h.scaleAdd(-h.dot(side) / side.lengthSquared(), side, h);
		}
		Point3f P2 = new Point3f(P1), P3 = new Point3f(P0);
		P2.add(h);
		P3.add(h);
		m_vertices.subList(2, m_vertices.size()).clear();
		m_vertices.add(P2);
		m_vertices.add(P3);
		makeShapeObsolete();
		calculateInnerFields();
		return true;
	}

	/** In creation, each click adds a vertex. */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null) {
			return false;
		}
		addVertex(editContextManager, srcCanvas, clickedPoint, null, locator, false);
		calculateInnerFields();
		return true;
	}

	/** In creation, the vertex that the first move after a click added follows the mouse, and the next click places it. */
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null || m_vertices.isEmpty()) {
			return false;
		}
		moveVertex(editContextManager, srcCanvas, clickedPoint, m_vertices.size() - 1, locator, false);
		calculateInnerFields();
		return true;
	}

	/** In modification, the selected vertex follows the mouse. */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (selectedVertexIndex() < 0 || clickedPoint == null) {
			return false;
		}
		moveVertex(editContextManager, srcCanvas, clickedPoint, selectedVertexIndex(), locator, false);
		calculateInnerFields();
		return true;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		return RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, getCopyVerticesInCommonSystem(), null, canvas, distanceThresholdPix);
	}

	@Override
	public int nbVertices() {
		return m_vertices.size();
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return getCopyCalculatedVertex(i, bInLocalSystem);
	}

	/** The vertex that follows the mouse in creation is dropped when the creation ends before a click places it. */
	@Override
	public void resumeGhostMode() {
		if (ghostMode()) {
			setGhostMode(false);
			removeVertex(null, m_vertices.size() - 1, true);
		}
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return (editContextManager == null) || !editContextManager.isSomeManipulatorActive();
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	// ---------------------------------------------------------------- display

	@Override
	public Object createGeometryInstance() {
		if (isSurface()) {
			RvPrimIndexedMesh mesh = getLocalMesh();
			return (mesh != null) ? mesh.createGeometry(getName(), false, false) : null;
		}
		if (m_vertices.size() < 2) {
			return null;
		}
		LineStripArray strip = new LineStripArray(m_vertices.size(), GeometryArray.COORDINATES, new int[] { m_vertices.size() });
		for (int i = 0; i < m_vertices.size(); i++) {
			strip.setCoordinate(i, m_vertices.get(i));
		}
		List<org.jogamp.java3d.Geometry> geoms = new ArrayList<>();
		geoms.add(strip);
		return geoms;
	}

	@Override
	public boolean canBeExtruded() {
		return m_vertices.size() >= 2;
	}

	/**
	 * A surface becomes a volume of the given height along its normal; an open line a tube of the
	 * given diameter.
	 */
	@Override
	public RvDEItem extrudeFromMe(double value) {
		if (isSurface()) {
			return RvDEItemHelper.createExtruded(this, null, value);
		}
		RvGenericTubeItem tube = new RvGenericTubeItem(appState(), getRelatedProject());
		tube.setGeometry_DUM(getCopyCalculatedVertices(false), Math.abs(value) / 2);
		return tube;
	}

	/** A selected line shows its vertices, the selected one larger, and its measurements in the user's units. */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		super.drawOverlay(canvas, draw);
		if (!isSelected() || m_vertices.isEmpty()) {
			return;
		}
		List<Point3f> vertices = getCopyCalculatedVertices(false);
		new RvLineEigenVertexManager(getRelatedProject(), vertices, m_bCloseLine)
				.drawOverlay(canvas, draw, null, selectedVertexIndex(), getBasisColor(), !isLocked());
		// the length beside the last vertex of a line, the perimeter and area at the centre of a surface
		String info = isSurface()
				? measureText("PM_RvLineItem.ttc.PERIMETER", LineProperty.PERIMETER) + "\n" + measureText("PM_RvLineItem.ttc.AREA", LineProperty.AREA)
				: measureText("PM_RvLineItem.ttc.LENGTH", LineProperty.LENGTH);
		Point3d where = isSurface() ? RvAlgoPolygon.centreDuPolygone(vertices) : new Point3d(vertices.get(vertices.size() - 1));
		RvUtilJava2D.drawTextInfo(IRvProject.data2Common(where, getRelatedProject()), info, true, false, null, getBasisColor(), 15, 15, 3, null, canvas, draw, false);
		if (m_vertices.size() >= 3) {
			int iAngle = (selectedVertexIndex() >= 0) ? selectedVertexIndex() : 1;
			RvUtilJava2D.drawTextInfo(IRvProject.data2Common(new Point3d(vertices.get(iAngle)), getRelatedProject()), measureText("PM_RvLineItem.ttc.ANGLE", LineProperty.ANGLE), true, false,
					null, getBasisColor(), 15, -25, 3, null, canvas, draw, false);
		}
	}

	private String measureText(String sKey, LineProperty prop) {
		return RvTranslation.getString(sKey) + " : " + getValue(prop);
	}

	@Override
	public String type() {
		return "Line";
	}

	@Override
	public String contextDependentType() {
		return isRectangle() ? "Rectangle" : isSurface() ? "Polygon" : isSegment() ? "Segment" : "Polyline";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		return m_vertices.size();
	}

	@Override
	public int nbTriangles3DHR() {
		return isSurface() ? m_vertices.size() - 2 : 0;
	}

	@Override
	public int nbPoints3DInShape() {
		return nbPoints3DHR();
	}

	@Override
	public int nbTriangles3DInShape() {
		return nbTriangles3DHR();
	}

	/** The surface as a mesh of triangles (ear clipping of the contour), local system. */
	protected RvPrimIndexedMesh getLocalMesh() {
		if (!isSurface()) {
			return null;
		}
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(getName());
		for (Point3f P : m_vertices) {
			mesh.addVertex(P.x, P.y, P.z);
		}
		for (int[] tri : triangulate(m_vertices)) {
			mesh.addFace(tri);
		}
		mesh.compile();
		return mesh;
	}

	/** Ear clipping of a planar polygon: the triangles as vertex indices. */
	protected static List<int[]> triangulate(List<Point3f> polygon) {
		List<int[]> triangles = new ArrayList<>();
		Vector3f n = newellNormal(polygon);
		List<Integer> idx = new ArrayList<>();
		for (int i = 0; i < polygon.size(); i++) {
			idx.add(i);
		}
		int guard = 0;
		while (idx.size() > 3 && guard++ < 10000) {
			boolean bClipped = false;
			for (int k = 0; k < idx.size(); k++) {
				int ia = idx.get((k + idx.size() - 1) % idx.size()), ib = idx.get(k), ic = idx.get((k + 1) % idx.size());
				if (isEar(polygon, idx, ia, ib, ic, n)) {
					triangles.add(new int[] { ia, ib, ic });
					idx.remove(k);
					bClipped = true;
					break;
				}
			}
			if (!bClipped) {
				break;
			}
		}
		// what remains (a triangle, or a degenerate rest) is closed as a fan
		for (int k = 1; k + 1 < idx.size(); k++) {
			triangles.add(new int[] { idx.get(0), idx.get(k), idx.get(k + 1) });
		}
		return triangles;
	}

	private static boolean isEar(List<Point3f> P, List<Integer> idx, int ia, int ib, int ic, Vector3f n) {
		Vector3f ab = new Vector3f(), ac = new Vector3f(), cr = new Vector3f();
		ab.sub(P.get(ib), P.get(ia));
		ac.sub(P.get(ic), P.get(ia));
		cr.cross(ab, ac);
		if (cr.dot(n) <= 0) {
			return false; // reflex or flat corner
		}
		for (int j : idx) {
			if (j == ia || j == ib || j == ic) {
				continue;
			}
			if (insideTriangle(P.get(j), P.get(ia), P.get(ib), P.get(ic), n)) {
				return false;
			}
		}
		return true;
	}

	private static boolean insideTriangle(Point3f p, Point3f a, Point3f b, Point3f c, Vector3f n) {
		return side(a, b, p, n) >= 0 && side(b, c, p, n) >= 0 && side(c, a, p, n) >= 0;
	}

	private static double side(Point3f a, Point3f b, Point3f p, Vector3f n) {
		Vector3f ab = new Vector3f(), ap = new Vector3f(), cr = new Vector3f();
		ab.sub(b, a);
		ap.sub(p, a);
		cr.cross(ab, ap);
		return cr.dot(n);
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		RvPrimIndexedMesh mesh = getLocalMesh();
		if (mesh != null) {
			mesh.setTransformationMatrix(new tuples.Matrices.Mat4d(getTransformationMatrixByRef()));
		}
		return mesh;
	}

	@Override
	public boolean canProvideMesh() {
		return isSurface();
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

	// ---------------------------------------------------------------- archiving

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		if (m_bCloseLine) {
			lines.add("CLOSED:: 1");
		}
		for (Point3f P : m_vertices) {
			lines.add("VERTEX:: " + P.x + " " + P.y + " " + P.z);
		}
		for (RvArrayPoint3f hole : m_holes) {
			StringBuilder sb = new StringBuilder("HOLE::");
			for (Point3f P : hole) {
				sb.append(' ').append(P.x).append(' ').append(P.y).append(' ').append(P.z);
			}
			lines.add(sb.toString());
		}
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		m_vertices = new ArrayList<>();
		m_holes = new ArrayList<>();
		m_bCloseLine = false;
		for (String line : lines) {
			String[] split = line.split("::");
			String data = (split.length == 2) ? split[1].trim() : "";
			switch (split[0]) {
			case "TRANSLATION": case "AXIS X": case "AXIS Y": case "AXIS Z":
				RvMatrixTransformation.feedMatrix(split, mtx);
				break;
			case "CLOSED":
				m_bCloseLine = "1".equals(data);
				break;
			case "VERTEX":
				m_vertices.addAll(parsePoints(data));
				break;
			case "HOLE":
				RvArrayPoint3f hole = new RvArrayPoint3f();
				hole.addAll(parsePoints(data));
				m_holes.add(hole);
				break;
			default:
				break;
			}
		}
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}

	private static List<Point3f> parsePoints(String data) {
		List<Point3f> points = new ArrayList<>();
		String[] v = data.trim().split("\\s+");
		for (int i = 0; i + 2 < v.length; i += 3) {
			points.add(new Point3f(Float.parseFloat(v[i]), Float.parseFloat(v[i + 1]), Float.parseFloat(v[i + 2])));
		}
		return points;
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream out = params.getDataOut();
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), out, params.getVersionId(), params.getFormat());
			out.writeBoolean(m_bCloseLine);
			writePoints(out, m_vertices);
			out.writeInt(m_holes.size());
			for (RvArrayPoint3f hole : m_holes) {
				writePoints(out, hole);
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	private static void writePoints(DataOutputStream out, List<Point3f> points) throws java.io.IOException {
		out.writeInt(points.size());
		for (Point3f P : points) {
			out.writeFloat(P.x);
			out.writeFloat(P.y);
			out.writeFloat(P.z);
		}
	}

	private static List<Point3f> readPoints(DataInputStream in) throws java.io.IOException {
		int n = in.readInt();
		List<Point3f> points = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			points.add(new Point3f(in.readFloat(), in.readFloat(), in.readFloat()));
		}
		return points;
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			m_bCloseLine = dis.readBoolean();
			m_vertices = readPoints(dis);
			m_holes = new ArrayList<>();
			int nbHoles = dis.readInt();
			for (int i = 0; i < nbHoles; i++) {
				RvArrayPoint3f hole = new RvArrayPoint3f();
				hole.addAll(readPoints(dis));
				m_holes.add(hole);
			}
			setTransformationMatrix_DUM(mtx);
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
