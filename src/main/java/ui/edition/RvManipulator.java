package ui.edition;

import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import io.project.IRvProject;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3d;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.geom.RvCartesianSystem;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * The manipulator of the selected item in the 3D views: three axes to translate it along, or three
 * circles to rotate it around, centered on its pivot. Dragging a part moves the item live; the move
 * is kept in the {@link RvManipulatorManager} until the item acknowledges it.
 */
public class RvManipulator {
	/** the key of the held axis is this prefix followed by its index */
	public static final String AXIS_KEY = "AXIS ";

	/** segments of the rotation circles */
	private static final int NB_SEGMENTS = 48;

	private static final Color[] AXIS_COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	/**
	 * @return the axes in which the element is edited: its own, unit-scaled, when it asks for them,
	 *         else those of its data system.
	 */
	public static RvCartesianSystem getEditionCartesianSystem(RvDEElement element, Point3d pivot, RvCanvas3D canvas) {
		if (element != null && element.restrainManipulatorToLocalItemSystem(canvas))
			return element.getUnitScaledInnerCartesianSystem();
		return new RvCartesianSystem();
	}

	/**
	 * Places the manipulator on the pivot, in the edition axes of the element.
	 *
	 * @return the edition axes
	 */
	public RvCartesianSystem hookToItemAndCoordinateSystem(RvDEElement element, Point3d pivot, RvCanvas3D canvas, ActionType actionType) {
		RvCartesianSystem cartesian = getEditionCartesianSystem(element, pivot, canvas);
		RvManipulatorManager.getInstance().setPivot(new Point3d(pivot), cartesian);
		return cartesian;
	}

	/**
	 * @return the axes of the manipulator, null when it is not placed.
	 */
	public RvCartesianSystem getPivotCartesian() {
		return RvManipulatorManager.getInstance().getCartesian();
	}

	/**
	 * The manipulator of the element, placed on the center of the element.
	 */
	public BranchGroup getManipulatorBranchGroup(RvDEElement element, RvCanvas3D canvas, ActionType actionType, String sSelectedKey) {
		RvCartesianSystem cartesian = hookToItemAndCoordinateSystem(element, element.getCenterBB().toPoint3d(), canvas, actionType);
		return getManipulatorBranchGroup(element, cartesian, canvas, actionType, sSelectedKey);
	}

	/**
	 * Draws the parts of the action on the placed pivot: the held part in yellow.
	 *
	 * @return the branch group, null without a pivot or an action of the manipulator
	 */
	public BranchGroup getManipulatorBranchGroup(RvDEElement element, RvCartesianSystem cartesian, RvCanvas3D canvas, ActionType actionType,
			String sSelectedKey) {
		Point3d pivot = RvManipulatorManager.getInstance().getPivot();
		if (pivot == null || cartesian == null || !RvEditMode.isActionOfTypeMatrixTransform(actionType))
			return null;
		double size = getSize(element);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		for (int i = 0; i < 3; i++) {
			if (!element.allowsActionTypeManipulatorAxis(actionType, i, canvas))
				continue;
			Vector3d axis = new Vector3d(cartesian.getAxis_double(i));
			LineArray lines = (actionType == ActionType.TRANSLATE) ? createAxis(pivot, axis, size) : createCircle(pivot, axis, size / 2, cartesian);
			Color color = (AXIS_KEY + i).equals(sSelectedKey) ? Color.YELLOW : AXIS_COLORS[i];
			Appearance app = new Appearance();
			app.setColoringAttributes(new ColoringAttributes(new Color3f(color.getRGBColorComponents(null)), ColoringAttributes.FASTEST));
			app.setLineAttributes(new LineAttributes(3f, LineAttributes.PATTERN_SOLID, true));
			Shape3D shape = new Shape3D(lines, app);
			// a press on the part is a press on the element
			shape.setUserData(element);
			bg.addChild(shape);
		}
		return bg;
	}

	private static double getSize(RvDEElement element) {
		double size = element.getManipulatorSize();
		return size > 0 ? size : 1;
	}

	private static LineArray createAxis(Point3d pivot, Vector3d axis, double size) {
		LineArray line = new LineArray(2, GeometryArray.COORDINATES);
		Point3d end = new Point3d(axis);
		end.scaleAdd(size, pivot);
		line.setCoordinate(0, pivot);
		line.setCoordinate(1, end);
		return line;
	}

	private static LineArray createCircle(Point3d pivot, Vector3d axis, double radius, RvCartesianSystem cartesian) {
		// two directions of the plane of the circle
		Vector3d u = new Vector3d(cartesian.getAxis_double(Math.abs(axis.dot(cartesian.getAxis_double(2))) < 0.9 ? 2 : 0));
		u.cross(axis, u);
		u.normalize();
		Vector3d v = new Vector3d();
		v.cross(axis, u);
		LineArray lines = new LineArray(2 * NB_SEGMENTS, GeometryArray.COORDINATES);
		for (int i = 0; i < NB_SEGMENTS; i++) {
			lines.setCoordinate(2 * i, pointOnCircle(pivot, u, v, radius, i));
			lines.setCoordinate(2 * i + 1, pointOnCircle(pivot, u, v, radius, i + 1));
		}
		return lines;
	}

	private static Point3d pointOnCircle(Point3d center, Vector3d u, Vector3d v, double radius, int i) {
		double angle = 2 * Math.PI * i / NB_SEGMENTS;
		Point3d p = new Point3d(center);
		p.scaleAdd(radius * Math.cos(angle), u, p);
		p.scaleAdd(radius * Math.sin(angle), v, p);
		return p;
	}

	/**
	 * Starts the manipulation of the element when none is in progress, from its current properties.
	 */
	public void ensureActionInitialized(RvDEElement element, ActionType actionType, RvPanelMouseEvent me) {
		RvManipulatorManager manager = RvManipulatorManager.getInstance();
		if (manager.getCartesian() == null) {
			RvCanvas3D canvas = (me != null && me.sourcePanel != null) ? me.sourcePanel.canvas() : null;
			hookToItemAndCoordinateSystem(element, element.getCenterBB().toPoint3d(), canvas, actionType);
		}
		if (manager.getParams() == null)
			manager.setParams(element.startMoveLive().setActionType(actionType).setMe(me));
	}

	/**
	 * Computes the move of a step along or around the axis through the pivot, and keeps it in the
	 * manager.
	 *
	 * @param value the length in meters, or the angle in radians
	 */
	public void getTransformation(RvDEElement element, Vector3d axis, double value, RvManipulatorManager manager) {
		RvManipulatorParams params = manager.getParams();
		ActionType actionType = (params != null) ? params.getActionType() : null;
		Vector3d dir = new Vector3d(axis);
		dir.normalize();
		Mat4d mat;
		if (actionType == ActionType.ROTATE) {
			Point3d pivot = manager.getPivot() != null ? manager.getPivot() : element.getCenterBB().toPoint3d();
			mat = rotation(pivot, dir, value);
		} else {
			dir.scale(value);
			mat = translation(dir);
		}
		manager.setMatrix(mat);
	}

	private static Mat4d translation(Tuple3d t) {
		Mat4d mat = new Mat4d();
		mat.setIdentity();
		mat.setTranslation(new Vector3d(t));
		return mat;
	}

	/**
	 * @return the rotation of the angle around the axis through the pivot.
	 */
	private static Mat4d rotation(Point3d pivot, Vector3d axis, double angle) {
		Mat4d mat = new Mat4d();
		mat.set(new AxisAngle4d(axis, angle));
		Point3d rotated = new Point3d(pivot);
		mat.transform(rotated);
		Vector3d t = new Vector3d(pivot);
		t.sub(rotated);
		mat.setTranslation(t);
		return mat;
	}

	/**
	 * Starts a manipulation on a press of the mouse: the manipulator is placed on the element and the
	 * axis nearest the mouse, if near enough, is held.
	 */
	public static void prepareManipulator(RvDEElement element, RvPanelMouseEvent me) {
		ActionType actionType = RvEditContextManager.getCurrentActionType();
		if (element == null || me == null || me.sourcePanel == null || !RvEditMode.isActionOfTypeMatrixTransform(actionType))
			return;
		RvManipulatorManager manager = RvManipulatorManager.getInstance();
		manager.clear();
		RvCanvas3D canvas = me.sourcePanel.canvas();
		Point3d pivot = element.getCenterBB().toPoint3d();
		RvCartesianSystem cartesian = getEditionCartesianSystem(element, pivot, canvas);
		manager.setPivot(pivot, cartesian);
		manager.setParams(element.startMoveLive().setActionType(actionType).setMe(me));

		IRvProject project = element.getRelatedProject();
		Point3d origin = canvas.getMousePointAt(me.mouseX, me.mouseY, project);
		Vector3d dir = canvas.getClickedDirection(me.mouseX, me.mouseY, project);
		double size = getSize(element);
		double distMin = size * 0.15;
		for (int i = 0; i < 3; i++) {
			if (!element.allowsActionTypeManipulatorAxis(actionType, i, canvas))
				continue;
			Vector3d axis = new Vector3d(cartesian.getAxis_double(i));
			double dist = (actionType == ActionType.TRANSLATE) ? distanceRayToSegment(origin, dir, pivot, axis, size)
					: distanceRayToCircle(origin, dir, pivot, axis, size / 2);
			if (dist < distMin) {
				distMin = dist;
				manager.manipulatorSelectedPartKey = AXIS_KEY + i;
			}
		}
	}

	/**
	 * @return the distance between the ray and the segment from the pivot along the axis.
	 */
	private static double distanceRayToSegment(Point3d origin, Vector3d dir, Point3d pivot, Vector3d axis, double length) {
		double t = Math.max(0, Math.min(length, paramOnAxis(origin, dir, pivot, axis)));
		Point3d onAxis = new Point3d(axis);
		onAxis.scaleAdd(t, pivot);
		return distanceToRay(onAxis, origin, dir);
	}

	/**
	 * @return the distance between the circle and the point where the ray crosses its plane.
	 */
	private static double distanceRayToCircle(Point3d origin, Vector3d dir, Point3d pivot, Vector3d axis, double radius) {
		Point3d p = intersectPlane(origin, dir, pivot, axis);
		return (p == null) ? Double.MAX_VALUE : Math.abs(p.distance(pivot) - radius);
	}

	private static double distanceToRay(Point3d p, Point3d origin, Vector3d dir) {
		Vector3d op = new Vector3d(p);
		op.sub(origin);
		Vector3d cross = new Vector3d();
		cross.cross(op, dir);
		return cross.length() / dir.length();
	}

	/**
	 * @return the parameter on the axis (pivot + t axis) of the point nearest the ray.
	 */
	private static double paramOnAxis(Point3d origin, Vector3d dir, Point3d pivot, Vector3d axis) {
		Vector3d w = new Vector3d(pivot);
		w.sub(origin);
		double a = axis.dot(axis), b = axis.dot(dir), c = dir.dot(dir), d = axis.dot(w), e = dir.dot(w);
		double denom = a * c - b * b;
		// a ray parallel to the axis gives no point
		if (Math.abs(denom) < 1e-12)
			return 0;
		return (b * e - c * d) / denom;
	}

	private static Point3d intersectPlane(Point3d origin, Vector3d dir, Point3d pointOfPlane, Vector3d normal) {
		double denom = normal.dot(dir);
		if (Math.abs(denom) < 1e-12)
			return null;
		Vector3d w = new Vector3d(pointOfPlane);
		w.sub(origin);
		Point3d p = new Point3d(origin);
		p.scaleAdd(normal.dot(w) / denom, dir, p);
		return p;
	}

	/**
	 * Moves the element live by the drag of the mouse from the pivot position to the current one:
	 * along the held axis, or in the plane facing the view when none is held, for a translation;
	 * around the held axis, or the axis of the view, for a rotation.
	 *
	 * @param stageKey "TRANSLATE" or "ROTATE"
	 */
	public static void applyManipulatorAction(RvDEElement element, String stageKey, RvCanvas3D canvas, int mouseX, int mouseY, int pivotX, int pivotY) {
		RvManipulatorManager manager = RvManipulatorManager.getInstance();
		ActionType actionType = "ROTATE".equals(stageKey) ? ActionType.ROTATE : ActionType.TRANSLATE;
		if (manager.getParams() == null)
			manager.setParams(element.startMoveLive().setActionType(actionType));
		Point3d pivot = manager.getPivot();
		RvCartesianSystem cartesian = manager.getCartesian();
		if (pivot == null || cartesian == null) {
			pivot = element.getCenterBB().toPoint3d();
			cartesian = getEditionCartesianSystem(element, pivot, canvas);
			manager.setPivot(pivot, cartesian);
		}
		IRvProject project = element.getRelatedProject();
		Point3d originStart = canvas.getMousePointAt(pivotX, pivotY, project);
		Vector3d dirStart = canvas.getClickedDirection(pivotX, pivotY, project);
		Point3d originNow = canvas.getMousePointAt(mouseX, mouseY, project);
		Vector3d dirNow = canvas.getClickedDirection(mouseX, mouseY, project);

		Vector3d axis = null;
		String sKey = manager.manipulatorSelectedPartKey;
		if (sKey != null && sKey.startsWith(AXIS_KEY))
			axis = new Vector3d(cartesian.getAxis_double(Integer.parseInt(sKey.substring(AXIS_KEY.length()))));

		Mat4d mat;
		if (actionType == ActionType.TRANSLATE && axis != null) {
			double t = paramOnAxis(originNow, dirNow, pivot, axis) - paramOnAxis(originStart, dirStart, pivot, axis);
			Vector3d move = new Vector3d(axis);
			move.scale(t / axis.length());
			mat = translation(move);
		} else {
			// without a held axis, the plane facing the view
			Vector3d normal = (axis != null) ? axis : new Vector3d(dirStart);
			Point3d pStart = intersectPlane(originStart, dirStart, pivot, normal);
			Point3d pNow = intersectPlane(originNow, dirNow, pivot, normal);
			if (pStart == null || pNow == null)
				return;
			if (actionType == ActionType.TRANSLATE) {
				Vector3d move = new Vector3d(pNow);
				move.sub(pStart);
				mat = translation(move);
			} else {
				Vector3d a = new Vector3d(pStart);
				a.sub(pivot);
				Vector3d b = new Vector3d(pNow);
				b.sub(pivot);
				Vector3d cross = new Vector3d();
				cross.cross(a, b);
				Vector3d n = new Vector3d(normal);
				n.normalize();
				double angle = Math.atan2(cross.dot(n), a.dot(b));
				mat = rotation(pivot, n, angle);
			}
		}
		manager.setMatrix(mat);
		RvManipulatorParams params = manager.getParams();
		params.setMatrix(mat);
		element.moveLive(params, mat);
	}

	/**
	 * Moves the element by the matrix from where it was at the start of its move.
	 *
	 * @param bAcknowledge true to end the move there
	 */
	public static void applyMatrix(RvDEElement element, Mat4d matrix, boolean bAcknowledge) {
		RvManipulatorParams params = (element instanceof RvDEItemGroup group) ? group.getMoveParamsDirect() : null;
		if (params == null)
			params = RvManipulatorManager.getInstance().getParams();
		if (params == null) {
			params = element.startMoveLive();
			RvManipulatorManager.getInstance().setParams(params);
		}
		params.setMatrix(new Mat4d(matrix));
		element.moveLive(params, matrix);
		if (bAcknowledge)
			element.acknowledgeStructureModificationDone();
	}

	/**
	 * Moves the group by the matrix from where it stands now.
	 *
	 * @param bAcknowledge true to end the move there
	 */
	public static void applyMatrixFromCurrentPosition(RvDEItemGroup group, Mat4d matrix, boolean bAcknowledge) {
		group.startMoveLive();
		applyMatrix(group, matrix, bAcknowledge);
	}
}
