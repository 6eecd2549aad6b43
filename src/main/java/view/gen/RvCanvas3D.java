package view.gen;

import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.PhysicalEnvironment;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.ViewPlatform;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;

import orys.object.RvElementGCItem;

import pov.RvPov;
import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Col3f;
import tuples.Point3;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.graphics.RvColorHelper;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.threed.RvCanvas3DRenderListener;

/**
 * The 3D canvas of a panel, over Java 3D. It owns the view (eye, field of view, clip distances,
 * projection), the rotation pivot, the render listeners called in each phase of the rendering
 * loop, and the scene graph manager that holds the displayed items, stations and point clouds.
 * The look-at matrix is the camera frame in the common system: the camera looks along its -Z
 * axis with Y up. Positions given with a project are in that project's data system; a null
 * project means the common system.
 */
public class RvCanvas3D extends Canvas3D {

	public enum ProjectionMode {
		PERSPECTIVE,
		ORTHOGRAPHIC,
		PARALLEL
	}

	public enum OrientationHelperType {
		NONE,
		ESON
	}

	public static final double DEFAULT_FIELD_OF_VIEW = Math.toRadians(60.);
	private static final double FIELD_OF_VIEW_MIN = Math.toRadians(1.);
	private static final double FIELD_OF_VIEW_MAX = Math.toRadians(150.);
	private static final int PICK_TOLERANCE = 4;
	private static final int PICK_TOLERANCE_OVERLAY = 6;

	private static final AtomicInteger s_nextId = new AtomicInteger(0);

	/** The drawing styles of the items and the appearances already built from them, shared by all canvases. */
	private static final RvDisplay3DManager s_display3DManager = new RvDisplay3DManager();

	private final int m_id = s_nextId.incrementAndGet();
	@Nullable private final RvPanel m_panel;
	@Nullable private final RvConfigurationManager m_paramMgr;
	@NotNull private final RvScenegraphManagerLight m_sceneGraphManager;
	private final List<RvCanvas3DRenderListener> m_renderListeners = new CopyOnWriteArrayList<>();
	private final List<Runnable> m_runOnNextRender = new CopyOnWriteArrayList<>();

	private final VirtualUniverse m_universe;
	private Locale m_locale;
	/** the branch graphs of the locale, which a closed canvas puts back when it is shown again */
	private final List<BranchGroup> m_branchGraphs = new ArrayList<>();
	/** the view of a canvas taken off it (closeMe), null while the canvas is on it */
	@Nullable private View m_viewClosed = null;
	private final TransformGroup m_viewTG;
	private boolean m_bRootAdded = false;

	@NotNull private Mat4d m_lookAt = identity();
	@NotNull private Point3d m_rotationPivot = new Point3d(0, 0, 0);
	@Nullable private Point3d m_pointLightPosition = null;
	private double m_defaultFieldOfView = DEFAULT_FIELD_OF_VIEW;
	/** the field of view that the canvas had when it was taken off its view */
	private double m_fieldOfViewClosed = DEFAULT_FIELD_OF_VIEW;
	private double m_distVisee = 10.;
	private double m_lastDistVisee = 10.;
	private double m_parallelScreenScale = 1.;
	private ProjectionMode m_projectionMode = ProjectionMode.PERSPECTIVE;
	private boolean m_lockPosition = false;
	private boolean m_autoAdjustLookAtWhenSingleItemDisplayed = false;
	private boolean m_bShown = true;
	private boolean m_bPlugged = false;
	private boolean m_bWithDirectionalLights = true;
	private final List<DirectionalLight> m_directionalLights = new ArrayList<>();
	private boolean m_bWithDisplayedItemsInfo = false;
	private boolean m_bDrawOrientationHelper = false;
	private OrientationHelperType m_orientationHelperType = OrientationHelperType.NONE;
	private boolean m_bPickCanvas = false;
	@Nullable private PickCanvas m_pickCanvas = null;
	@Nullable private RvPov m_pointOfView = null;

	private long m_lastFrameNanos = 0;
	private double m_fps = 0;

	public RvCanvas3D(GraphicsConfiguration config, boolean offScreen, @Nullable RvConfigurationManager paramMgr, @Nullable RvPanel panel) {
		super(config, offScreen);
		m_panel = panel;
		m_paramMgr = paramMgr;

		m_universe = new VirtualUniverse();
		m_locale = new Locale(m_universe);
		BranchGroup viewBG = new BranchGroup();
		m_viewTG = new TransformGroup();
		m_viewTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_viewTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		ViewPlatform platform = new ViewPlatform();
		m_viewTG.addChild(platform);
		viewBG.addChild(m_viewTG);
		// the lights of the items' materials: a point light at the eye, which follows the camera,
		// and directional lights that a view can turn off
		BoundingSphere everywhere = new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY);
		PointLight headLight = new PointLight();
		headLight.setInfluencingBounds(everywhere);
		m_viewTG.addChild(headLight);
		BranchGroup lightsBG = new BranchGroup();
		for (float d : new float[] { -1.f, 1.f }) {
			DirectionalLight light = new DirectionalLight(new Col3f(.5f, .5f, .5f), new Vector3f(d, d, d));
			light.setCapability(Light.ALLOW_STATE_WRITE);
			light.setInfluencingBounds(everywhere);
			m_directionalLights.add(light);
			lightsBG.addChild(light);
		}
		addBranchGraph(lightsBG);

		View view = new View();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.addCanvas3D(this);
		view.attachViewPlatform(platform);
		view.setFieldOfView(m_defaultFieldOfView);
		view.setFrontClipDistance(0.01);
		view.setBackClipDistance(10000.);
		addBranchGraph(viewBG);

		m_sceneGraphManager = new RvScenegraphManagerLight(this);
		addRenderListener(m_sceneGraphManager);
		applyLookAt();
		// the content is loaded only while the canvas is active: a canvas that starts showing loads it
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isActive()) updateAutoDisplayedContent(false);
		});
	}

	private static Mat4d identity() {
		Mat4d m = new Mat4d();
		m.setIdentity();
		return m;
	}

	public int id() {
		return m_id;
	}

	public RvPanel panel() {
		return m_panel;
	}

	@Nullable
	public String customName() {
		return m_panel != null ? m_panel.customName() : null;
	}

	/** Gives the panel's custom name to the canvas' Java 3D name. */
	public void applyCustomName() {
		setName(customName());
	}

	@NotNull
	public RvScenegraphManagerLight getSceneGraphManager() {
		return m_sceneGraphManager;
	}

	/** Attaches the scene graph root to the universe (once). */
	public void addRootToUniverse(boolean bCompile) {
		if (m_bRootAdded) return;
		BranchGroup root = m_sceneGraphManager.getRoot();
		if (bCompile) root.compile();
		addBranchGraph(root);
		m_bRootAdded = true;
	}

	private void addBranchGraph(BranchGroup bg) {
		m_branchGraphs.add(bg);
		m_locale.addBranchGraph(bg);
	}

	/** Detaches the canvas from the universe and from the application, until it is shown again. */
	public void closeMe() {
		unplugMeToApp();
		m_fieldOfViewClosed = fieldOfView();
		m_viewClosed = getView();
		m_viewClosed.removeCanvas3D(this);
		m_universe.removeAllLocales();
	}

	/** Puts a closed canvas back: its branch graphs in its universe, the canvas on its view, and plugs it to the application again. */
	private void reopen() {
		m_locale = new Locale(m_universe);
		for (BranchGroup bg : m_branchGraphs) m_locale.addBranchGraph(bg);
		m_viewClosed.addCanvas3D(this);
		m_viewClosed = null;
		plugMeToApp();
	}

	public void plugMeToApp() {
		if (m_bPlugged) return;
		m_bPlugged = true;
		app.project.RvProjectManager.getCurrent().addProjectListener(m_sceneGraphManager);
		app.project.RvProjectManager.getCurrent().addGroupStructureListener(m_sceneGraphManager);
		app.project.RvProjectManager.getCurrent().addSiteStructureListener(m_sceneGraphManager);
		app.appstate.RvAppState.ifCurrent(as -> as.addDEItemListener(m_sceneGraphManager));
		app.appstate.RvSelectionManager.getCurrent().addSelectionListener(m_sceneGraphManager);
	}

	public void unplugMeToApp() {
		if (!m_bPlugged) return;
		m_bPlugged = false;
		app.project.RvProjectManager.getCurrent().removeProjectListener(m_sceneGraphManager);
		app.project.RvProjectManager.getCurrent().getGroupStructureListeners().remove(m_sceneGraphManager);
		app.project.RvProjectManager.getCurrent().getSiteStructureListeners().remove(m_sceneGraphManager);
		app.appstate.RvAppState.ifCurrent(as -> as.getDEItemListeners().remove(m_sceneGraphManager));
		app.appstate.RvSelectionManager.getCurrent().removeSelectionListener(m_sceneGraphManager);
	}

	public boolean isActive() {
		return m_bShown && isShowing();
	}

	public void setShown(boolean val) {
		m_bShown = val;
		if (val && m_viewClosed != null) reopen();
		if (getView() != null) getView().setMinimumFrameCycleTime(val ? 0 : 1000);
	}

	// ---------------------------------------------------------------- render loop

	public void addRenderListener(RvCanvas3DRenderListener listener) {
		if (listener != null && !m_renderListeners.contains(listener)) m_renderListeners.add(listener);
	}

	public void removeRenderListener(RvCanvas3DRenderListener listener) {
		m_renderListeners.remove(listener);
	}

	/** Runs the task before the next frame; with bRedraw, asks for that frame. */
	public void runOnNextRender(boolean bRedraw, Runnable task) {
		m_runOnNextRender.add(task);
		if (bRedraw) scheduleRedrawViaLookAt();
	}

	/** Asks Java 3D for a new frame by setting the current look-at again. */
	public void scheduleRedrawViaLookAt() {
		applyLookAt();
	}

	private boolean firePhase(RvCanvas3DRenderListener.Phases phase) {
		boolean bMore = false;
		for (RvCanvas3DRenderListener l : m_renderListeners) {
			try {
				bMore |= l.onRenderPhase(phase);
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return bMore;
	}

	@Override
	public void preRender() {
		for (Runnable r : m_runOnNextRender) {
			m_runOnNextRender.remove(r);
			r.run();
		}
		if (firePhase(RvCanvas3DRenderListener.Phases.PRE_RENDER)) {
			scheduleRedrawViaLookAt();
		}
	}

	/** Draws the 2D overlay over the rendered frame: the overlays of the displayed items, those of the
	 * application's contributors, and the laser distance to the pointed point when the panel shows it. */
	@Override
	public void postRender() {
		org.jogamp.java3d.J3DGraphics2D draw = getGraphics2D();
		m_sceneGraphManager.drawOverlay(draw);
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null) {
			appState.drawOverlayContributors(this, draw);
			util.cursor.RvCursor3D cursor = appState.cursor3D();
			if (m_panel != null && m_panel.drawMouseDistanceInfo() && cursor != null) {
				util.graphics.RvUtilJava2D.drawTextInfo(cursor.target(), util.gen.RvUtil.getStringDistance(cursor.distanceToViewer()), true, false, null,
						null, 15, 15, 3, null, this, draw, false);
			}
		}
		draw.flush(false);
		if (firePhase(RvCanvas3DRenderListener.Phases.POST_RENDER)) {
			scheduleRedrawViaLookAt();
		}
	}

	@Override
	public void postSwap() {
		long now = System.nanoTime();
		if (m_lastFrameNanos != 0) {
			double instant = 1e9 / Math.max(1, now - m_lastFrameNanos);
			m_fps = m_fps == 0 ? instant : 0.9 * m_fps + 0.1 * instant;
		}
		m_lastFrameNanos = now;
		if (firePhase(RvCanvas3DRenderListener.Phases.POST_SWAP)) {
			scheduleRedrawViaLookAt();
		}
	}

	public int getFPS() {
		return (int) Math.round(m_fps);
	}

	public void invalidateOverlay() {
		repaint();
	}

	// ---------------------------------------------------------------- look-at

	private void applyLookAt() {
		Transform3D t3d = new Transform3D(m_lookAt);
		if (m_projectionMode != ProjectionMode.PERSPECTIVE) {
			t3d.setScale(m_parallelScreenScale);
		}
		m_viewTG.setTransform(t3d);
	}

	/** The look-at as a Java 3D transform, in the common system. */
	public Transform3D getLookAt() {
		return new Transform3D(m_lookAt);
	}

	/** The look-at in the project's data system (common system when null). */
	public Mat4d getLookAt(@Nullable IRvProject project) {
		return commonToData(new Mat4d(m_lookAt), project);
	}

	@NotNull
	public Mat4d getLookAtInCommonSystem() {
		return new Mat4d(m_lookAt);
	}

	/**
	 * Fills the viewing direction, the eye and the up vector (each may be null) in the project's
	 * data system (common system when null).
	 */
	public void getLookAtParameters(@Nullable Vector3d direction, @Nullable Point3d eye, @Nullable Vector3d up, @Nullable IRvProject project) {
		Mat4d mat = commonToData(new Mat4d(m_lookAt), project);
		if (direction != null) {
			direction.set(-mat.m02, -mat.m12, -mat.m22);
		}
		if (eye != null) {
			eye.set(mat.m03, mat.m13, mat.m23);
		}
		if (up != null) {
			up.set(mat.m01, mat.m11, mat.m21);
		}
	}

	public Point3d getCameraCoordinates(@Nullable IRvProject project) {
		Point3d eye = new Point3d();
		getLookAtParameters(null, eye, null, project);
		return eye;
	}

	public Point3d viewPositionInCommonSystem() {
		return getCameraCoordinates(null);
	}

	public void setLookAt(@NotNull Mat4d lookAtInSystem, @Nullable IRvProject project, boolean bRedraw) {
		if (m_lockPosition) return;
		RvScenegraphManagerLight.RvCameraPositionChangedEvent event = new RvScenegraphManagerLight.RvCameraPositionChangedEvent();
		event.previousLookAt = m_lookAt;
		m_lookAt = event.newLookAt = dataToCommon(new Mat4d(lookAtInSystem), project);
		m_lastDistVisee = m_distVisee;
		applyLookAt();
		// the scene refreshes its point clouds and items for the new camera, however it was moved
		m_sceneGraphManager.pushEvent(event);
	}

	/** Puts the eye at a point, looking at another, with Y (or the given up) as up vector. */
	public void setLookAt(@NotNull Point3d eye, @Nullable IRvProject projectEye, @NotNull Point3d pointAt, @Nullable IRvProject projectAt, boolean bRedraw, boolean bOptimizeRendering) {
		setLookAt(eye, projectEye, pointAt, projectAt, null, null, bRedraw, bOptimizeRendering);
	}

	public void setLookAt(@NotNull Point3d eye, @Nullable IRvProject projectEye, @NotNull Point3d pointAt, @Nullable IRvProject projectAt,
			@Nullable Vector3d up, @Nullable IRvProject projectUp, boolean bRedraw, boolean bOptimizeRendering) {
		Point3d eyeC = pointToCommon(eye, projectEye);
		Point3d atC = pointToCommon(pointAt, projectAt);
		Vector3d upC = up != null ? vectorToCommon(up, projectUp) : new Vector3d(0, 1, 0);
		if (eyeC.distance(atC) < 1e-12) return;
		Transform3D t = new Transform3D();
		t.lookAt(eyeC, atC, upC);
		t.invert();
		Mat4d mat = new Mat4d();
		t.get(mat);
		m_distVisee = eyeC.distance(atC);
		setLookAt(mat, null, bRedraw);
	}

	/** Moves the eye to the point, keeping the orientation. */
	public void moveTo(@NotNull Point3d eye, @Nullable IRvProject project, boolean bRedraw) {
		Point3d eyeC = pointToCommon(eye, project);
		Mat4d mat = new Mat4d(m_lookAt);
		mat.setTranslation(new Vector3d(eyeC));
		setLookAt(mat, null, bRedraw);
	}

	/** The look-at turned about the pivot by angles.x about the vertical and angles.y about the camera's horizontal axis. */
	@NotNull
	public static Mat4d rotateLookatAround(@NotNull Mat4d lookAt, @NotNull Vector2d angles, @NotNull Point3d pivot) {
		Mat4d toOrigin = identity();
		toOrigin.setTranslation(new Vector3d(-pivot.x, -pivot.y, -pivot.z));
		Mat4d back = identity();
		back.setTranslation(new Vector3d(pivot));
		Mat4d yaw = new Mat4d();
		yaw.rotY(angles.x);
		Vector3d axisX = new Vector3d(lookAt.m00, lookAt.m10, lookAt.m20);
		Mat4d pitch = new Mat4d();
		pitch.set(new org.jogamp.vecmath.AxisAngle4d(axisX, angles.y));
		Mat4d result = new Mat4d(back);
		result.mul(yaw);
		result.mul(pitch);
		result.mul(toOrigin);
		result.mul(lookAt);
		return result;
	}

	/**
	 * The look-at turned about the eye (a look around, as in a station): dx and dy are in pixels,
	 * turned into angles by the field of view of the canvas' width.
	 */
	@NotNull
	public Mat4d rotateLookAt(@NotNull Transform3D lookAt, float dx, float dy) {
		Mat4d mat = new Mat4d();
		lookAt.get(mat);
		double radPerPixel = fieldOfView() / getPixelWidth();
		Point3d eye = new Point3d(mat.m03, mat.m13, mat.m23);
		return rotateLookatAround(mat, new Vector2d(dx * radPerPixel, dy * radPerPixel), eye);
	}

	/** The look-at moved by dx, dy in the camera frame (or in the common system when bInCommon). */
	@NotNull
	public static Mat4d translateLookAt(@NotNull Mat4d lookAt, float dx, float dy, boolean bInCommon) {
		Vector3d move = new Vector3d(-dx, dy, 0);
		if (!bInCommon) {
			lookAt.transform(move);
		}
		Mat4d result = new Mat4d(lookAt);
		result.m03 += move.x;
		result.m13 += move.y;
		result.m23 += move.z;
		return result;
	}

	/** Sets the look-at that shows the whole box, along the current viewing direction. */
	public void useSuggestedLookAt(@Nullable RvBoundingBox bbox, @Nullable IRvProject project, boolean bRedraw) {
		if (!RvBoundingBox.isValid(bbox)) return;
		RvBoundingBox bb = project != null ? bbox.getTransformedBoundingBox(project.getMatDataToCommon(false)) : bbox;
		Point3d center = bb.center();
		double radius = Math.max(bb.getDims().length() / 2, 1e-3);
		double distance = radius / Math.tan(fieldOfView() / 2);
		Vector3d direction = new Vector3d();
		getLookAtParameters(direction, null, null, null);
		if (direction.lengthSquared() == 0) direction.set(0, 0, -1);
		direction.normalize();
		Point3d eye = new Point3d(center.x - direction.x * distance, center.y - direction.y * distance, center.z - direction.z * distance);
		Vector3d up = new Vector3d();
		getLookAtParameters(null, null, up, null);
		setLookAt(eye, null, center, null, up, null, bRedraw, false);
		setRotationPivot(center, null);
		m_parallelScreenScale = 2 * radius;
		if (bRedraw) applyLookAt();
	}

	/** Uses the suggested look-at of the displayed items, unless the position is locked. */
	public void useSuggestedLookAtIfAllowed(boolean bRedraw) {
		if (m_lockPosition) return;
		useSuggestedLookAt(m_sceneGraphManager.getCurrentDisplayedItemsBB(true, true), null, bRedraw);
	}

	public void autoAdjustLookAt(boolean bForced) {
		m_sceneGraphManager.autoAdjustLookAt(bForced);
	}

	public void setAutoAdjustLookAtWhenSingleItemDisplayed(boolean val) {
		m_autoAdjustLookAtWhenSingleItemDisplayed = val;
	}

	/** Moves the camera back until the element's box fits the field of view. */
	public void tryToFitInFOV(@Nullable RvDEElement element) {
		if (element == null) return;
		useSuggestedLookAt(element.getBoundingInfluence(), element.getRelatedProject(), true);
	}

	public boolean lockPosition() {
		return m_lockPosition;
	}

	public void setLockPosition(boolean val) {
		m_lockPosition = val;
	}

	public double distVisee() {
		return m_distVisee;
	}

	public double lastDistVisee() {
		return m_lastDistVisee;
	}

	public void setDistVisee(float val) {
		m_lastDistVisee = m_distVisee;
		m_distVisee = val;
	}

	// ---------------------------------------------------------------- pivot and light

	public Point3d getRotationPivot(@Nullable IRvProject project) {
		return pointToData(new Point3d(m_rotationPivot), project);
	}

	public void setRotationPivot(@NotNull Point3d pivot, @Nullable IRvProject project) {
		m_rotationPivot = pointToCommon(pivot, project);
	}

	public void setRotationPivot(double x, double y, double z, @Nullable IRvProject project) {
		setRotationPivot(new Point3d(x, y, z), project);
	}

	public void setRotationPivot(float x, float y, float z, @Nullable IRvProject project) {
		setRotationPivot(new Point3d(x, y, z), project);
	}

	public void setPointLightPosition(@Nullable Point3d position, @Nullable IRvProject project) {
		m_pointLightPosition = position != null ? pointToCommon(position, project) : null;
	}

	public void setWithDirectionalLights(boolean val) {
		m_bWithDirectionalLights = val;
		for (DirectionalLight light : m_directionalLights) light.setEnable(val);
	}

	// ---------------------------------------------------------------- view parameters

	public double fieldOfView() {
		// a canvas taken off its view (closeMe) keeps the field of view it had
		return getView() != null ? getView().getFieldOfView() : m_fieldOfViewClosed;
	}

	public void setFieldOfView(double fov) {
		getView().setFieldOfView(Math.max(FIELD_OF_VIEW_MIN, Math.min(FIELD_OF_VIEW_MAX, fov)));
	}

	public void setFieldOfView(@Nullable Double fov) {
		setFieldOfView(fov != null ? fov.doubleValue() : m_defaultFieldOfView);
	}

	public double fieldOfViewMin() {
		return FIELD_OF_VIEW_MIN;
	}

	public double fieldOfViewMax() {
		return FIELD_OF_VIEW_MAX;
	}

	public double getDefaultFieldOfView() {
		return m_defaultFieldOfView;
	}

	public void setDefaultFielOfView(double fov) {
		m_defaultFieldOfView = fov;
	}

	public double frontClipDistance() {
		return getView().getFrontClipDistance();
	}

	public double backClipDistance() {
		return getView().getBackClipDistance();
	}

	public void setFrontClipDistance(double val) {
		getView().setFrontClipDistance(val);
	}

	public void setBackClipDistance(double val) {
		getView().setBackClipDistance(val);
	}

	public int getProjectionPolicy() {
		return getView().getProjectionPolicy();
	}

	public ProjectionMode projectionMode() {
		return m_projectionMode;
	}

	public void setProjectionMode(ProjectionMode mode) {
		m_projectionMode = mode;
		getView().setProjectionPolicy(mode == ProjectionMode.PERSPECTIVE ? View.PERSPECTIVE_PROJECTION : View.PARALLEL_PROJECTION);
		applyLookAt();
		updateItemsAndOctreeNodesDisplayed(false);
	}

	/** The width of the scene seen in a parallel projection, in meters. */
	public double getParallelProjectionScreenScale() {
		return m_parallelScreenScale;
	}

	public void setParallelProjectionScreenScale(double scale) {
		m_parallelScreenScale = Math.max(scale, 1e-6);
		applyLookAt();
	}

	/** Changes the parallel scale keeping the point under the mouse (when bCentered, the centre) in place. */
	public void setScreenScale(@Nullable Point2i mousePos, double scale, boolean bCentered) {
		if (mousePos == null || bCentered) {
			setParallelProjectionScreenScale(scale);
			return;
		}
		Point3d before = get2DTo3DPoint(mousePos.x, mousePos.y);
		setParallelProjectionScreenScale(scale);
		Point3d after = get2DTo3DPoint(mousePos.x, mousePos.y);
		Mat4d mat = new Mat4d(m_lookAt);
		mat.m03 += before.x - after.x;
		mat.m13 += before.y - after.y;
		mat.m23 += before.z - after.z;
		setLookAt(mat, null, true);
	}

	public Dimension getFrameSize() {
		return new Dimension(getWidth(), getHeight());
	}

	public int getPixelWidth() {
		return Math.max(1, getWidth());
	}

	/** The width of the image plate in meters, seen at the viewing distance. */
	public double getImagePlateWidthInMeters() {
		if (m_projectionMode != ProjectionMode.PERSPECTIVE) return m_parallelScreenScale;
		return 2 * m_distVisee * Math.tan(fieldOfView() / 2);
	}

	/** The perspective frustum of the camera (looking down its -Z axis, Y up), in the project's data system. */
	public RvFrustum createFrustum(@Nullable IRvProject project) {
		Mat4d mat = commonToData(new Mat4d(m_lookAt), project);
		double halfThetaX = fieldOfView() / 2;
		double halfThetaY = Math.atan(Math.tan(halfThetaX) * Math.max(1, getHeight()) / getPixelWidth());
		return new RvFrustum(new Point3d(mat.m03, mat.m13, mat.m23), new Vector3d(-mat.m02, -mat.m12, -mat.m22),
				new Vector3d(mat.m01, mat.m11, mat.m21), halfThetaX, halfThetaY, frontClipDistance(), backClipDistance());
	}

	public Mat4d calculateFrustumToCommon(boolean bWithScale) {
		Mat4d mat = new Mat4d(m_lookAt);
		if (bWithScale && m_projectionMode != ProjectionMode.PERSPECTIVE) {
			mat.setScale(m_parallelScreenScale);
		}
		return mat;
	}

	// ---------------------------------------------------------------- 2D <-> 3D

	/** The pixel of a point of the common system. */
	public Point2d get3DTo2DPoint(double x, double y, double z) {
		Point3d p = new Point3d(x, y, z);
		Mat4d inv = new Mat4d(m_lookAt);
		inv.invert();
		inv.transform(p);
		double w = getPixelWidth();
		double h = Math.max(1, getHeight());
		double halfWidthMeters;
		if (m_projectionMode == ProjectionMode.PERSPECTIVE) {
			if (p.z >= 0) p.z = -1e-9;
			halfWidthMeters = -p.z * Math.tan(fieldOfView() / 2);
		} else {
			halfWidthMeters = m_parallelScreenScale / 2;
		}
		double scale = (w / 2) / halfWidthMeters;
		return new Point2d(w / 2 + p.x * scale, h / 2 - p.y * scale);
	}

	public Point2d get3DTo2DPoint(Point3d p) {
		return get3DTo2DPoint(p.x, p.y, p.z);
	}

	public Point2d getImagePlateCoordinates(double x, double y, double z, @Nullable IRvProject project) {
		Point3d p = pointToCommon(new Point3d(x, y, z), project);
		return get3DTo2DPoint(p);
	}

	public Point2d getImagePlateCoordinates(Point3 p, @Nullable IRvProject project) {
		return getImagePlateCoordinates(p.xd(), p.yd(), p.zd(), project);
	}

	/** The point of the common system under the pixel, at the viewing distance. */
	public Point3d get2DTo3DPoint(int x, int y) {
		return get2DTo3DPoint(new Point2d(x, y));
	}

	public Point3d get2DTo3DPoint(Point2d pix) {
		return getMousePointAt((int) Math.round(pix.x), (int) Math.round(pix.y), null);
	}

	/** The point under the pixel at the viewing distance, in the project's data system. */
	public Point3d getMousePointAt(int x, int y, @Nullable IRvProject project) {
		double w = getPixelWidth();
		double h = Math.max(1, getHeight());
		double halfWidthMeters = m_projectionMode == ProjectionMode.PERSPECTIVE ? m_distVisee * Math.tan(fieldOfView() / 2) : m_parallelScreenScale / 2;
		double metersPerPixel = halfWidthMeters / (w / 2);
		Point3d p = new Point3d((x - w / 2) * metersPerPixel, (h / 2 - y) * metersPerPixel, -m_distVisee);
		m_lookAt.transform(p);
		return pointToData(p, project);
	}

	/** The unit direction of the ray through the pixel, in the project's data system. */
	public Vector3d getClickedDirection(int x, int y, @Nullable IRvProject project) {
		Vector3d dir;
		if (m_projectionMode == ProjectionMode.PERSPECTIVE) {
			Point3d p = getMousePointAt(x, y, null);
			Point3d eye = getCameraCoordinates(null);
			dir = new Vector3d(p.x - eye.x, p.y - eye.y, p.z - eye.z);
		} else {
			dir = new Vector3d(-m_lookAt.m02, -m_lookAt.m12, -m_lookAt.m22);
		}
		dir.normalize();
		return vectorToData(dir, project);
	}

	// ---------------------------------------------------------------- picking

	public int pickTolerance() {
		return PICK_TOLERANCE;
	}

	public int pickToleranceOverlay() {
		return PICK_TOLERANCE_OVERLAY;
	}

	/** Makes the scene pickable from this canvas. */
	public void setPickCanvas() {
		m_bPickCanvas = true;
		m_pickCanvas = new PickCanvas(this, m_sceneGraphManager.getRoot());
		m_pickCanvas.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
		m_pickCanvas.setTolerance(PICK_TOLERANCE);
	}

	public PickCanvas pickCanvas() {
		if (m_pickCanvas == null) setPickCanvas();
		return m_pickCanvas;
	}

	public boolean allowPickedStructurePicking() {
		return m_bPickCanvas;
	}

	/** The closest intersection of the pick result, in the common system; null without one. */
	@Nullable
	public Point3d getPickedIntersection(@Nullable PickResult result) {
		if (result == null || result.numIntersections() == 0) return null;
		PickIntersection inter = result.getClosestIntersection(getCameraCoordinates(null));
		if (inter == null) return null;
		return new Point3d(inter.getPointCoordinatesVW());
	}

	@Nullable
	public RvPickPointInfo getHoveredPointOfTheCloud(RvPickRayParam pickRayParam, int pickingShape, boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNodes) {
		return m_sceneGraphManager.getHoveredPointOfTheCloud(new octree.PickPointCloudParameters(pickRayParam, 0., Double.POSITIVE_INFINITY,
				pickTolerance() * getImagePlateWidthInMeters() / getPixelWidth(), pickingShape, bFilteredWithMask, mask, bOnlyLoadedNodes));
	}

	/** The group of the scene graph that shows the octree context of the project. */
	@Nullable
	public octree.RvOctreeContextGroup getOctreeContextGroup(octree.RvOctreeContext context, @Nullable IRvProject project) {
		return m_sceneGraphManager.getOctreeContextGroup(context, project);
	}

	@Nullable
	public RvDEItem getFirstFoundOverlayPickedItem(int x, int y) {
		return m_sceneGraphManager.getFirstFoundOverlayPickedItem(x, y);
	}

	/** True when the element is drawn under the pixel. */
	public boolean isItemUnderTheMouse(int x, int y, @Nullable RvDEElement element) {
		if (element == null) return false;
		PickCanvas pc = pickCanvas();
		pc.setShapeLocation(x, y);
		PickResult[] results = pc.pickAllSorted();
		if (results == null) return false;
		for (PickResult r : results) {
			Object userData = r.getObject() != null ? r.getObject().getUserData() : null;
			if (userData == element || (userData instanceof RvDEItem && userData == element)) return true;
		}
		return false;
	}

	/** Shows the cursor of the id of the manager. */
	public void setCursor(String cursorKey, RvCursorManager cursorMgr) {
		if (cursorMgr == null) return;
		setCursor(cursorMgr.getRvCursorById(cursorKey).cursor());
	}

	/**
	 * Sets the cursor that tells what a click would do: move the pie of a point of view panel
	 * (MOVING), go to the hovered station (POINT AT), take a point when one is wanted (CROSS,
	 * or NO MATCH when none is under the mouse), else CROSS.
	 */
	public void updateCursorWRTtheSituation(boolean bSelectionManagerWantsPoint, boolean bCreateMode, boolean bFoundPoint, @Nullable RvDEElement templateItem,
			@Nullable object.misc.RvPovItem hoveredStation, @Nullable Object detailStation, @Nullable RvCursorManager cursorMgr) {
		if (cursorMgr == null) return;
		String id;
		if (detailStation instanceof view.pov.RvPanelPointOfView) id = "MOVING";
		else if (hoveredStation != null && !bCreateMode) id = "POINT AT";
		else if (bCreateMode || bSelectionManagerWantsPoint) id = bFoundPoint ? "CROSS" : "NO MATCH";
		else id = "CROSS";
		if (!id.equals(cursorMgr.getRvCursorId(getCursor()))) setCursor(cursorMgr.getRvCursorById(id).cursor());
	}

	// ---------------------------------------------------------------- displayed content

	@Nullable
	public RvPov getPointOfView() {
		return m_pointOfView;
	}

	/** The station view shown by this canvas (a point-of-view panel's). */
	public void setPointOfView(@Nullable RvPov pov) {
		m_pointOfView = pov;
	}

	public RvCanvas3DSupportFields getSupportFields(@Nullable IRvProject project) {
		return new RvCanvas3DSupportFields(this, project);
	}

	public boolean isCurrentlyDisplayed(@Nullable RvDEElement element) {
		return m_sceneGraphManager.isCurrentlyDisplayed(element);
	}

	public boolean isCurrentlyDisplayed(@Nullable RvDEItem item) {
		return item != null && m_sceneGraphManager.isCurrentlyDisplayed(item);
	}

	public void setAutoManageDisplayedItems(boolean val) {
		m_sceneGraphManager.setAutoManageDisplayedItems_DUM(val);
	}

	public void setItemsToDisplayManual(Set<RvDEItem> items, @Nullable RvProject project, boolean bAdd) {
		m_sceneGraphManager.setItemsToDisplayManual(items, project, bAdd);
	}

	public void undisplayAllItems() {
		m_sceneGraphManager.clear(false, true, false);
	}

	public void updateAutoDisplayedContent(boolean bAdjustLookAt) {
		m_sceneGraphManager.updateAutoDisplayedContent(bAdjustLookAt);
	}

	public void updateItemsAndOctreeNodesDisplayed(boolean bAdjustLookAt) {
		m_sceneGraphManager.updateItemsAndOctreeNodesDisplayed(bAdjustLookAt);
	}

	/** Updates the items and point clouds shown when the canvas is shown; false when it is hidden (nothing done). */
	public boolean updateOctreeItemAndPointCloudDisplayed(boolean bAdjustLookAt) {
		if (!m_bShown) return false;
		m_sceneGraphManager.updateItemsAndOctreeNodesDisplayed(bAdjustLookAt);
		return true;
	}

	/** Updates the point clouds shown when the canvas is shown; false when it is hidden (nothing done). */
	public boolean updatePointCloudDisplayed() {
		if (!m_bShown) return false;
		m_sceneGraphManager.updatePointCloudOctreeNodesDisplayed();
		return true;
	}

	public void updateStationDisplay(List<StationType> types) {
		m_sceneGraphManager.updateStationsDisplayed();
	}

	public void updateBilboardDisplay() {
		m_sceneGraphManager.updateBilboardDisplay();
	}

	public void updateManipulatorWithCurrentSelection() {
		m_sceneGraphManager.updateManipulatorWithCurrentSelection();
	}

	public void updateAllItemsOfType(List<Integer> classIds) {
		m_sceneGraphManager.updateAllItemsOfType(classIds);
	}

	public void processSingleModification(RvElementGCItem item, @Nullable app.deitem.RvDEItemEvent.Type type, boolean bOnlyIfDisplayed, RvGraphicalSettings.RedrawMethod redrawMethod) {
		m_sceneGraphManager.processSingleModification(item, type, bOnlyIfDisplayed, redrawMethod);
	}

	public void loadGroupStructure(RvProject project) {
		m_sceneGraphManager.addOrUpdateProject(project, true, false, null);
	}

	public void unloadGroupStructure(RvProject project) {
		m_sceneGraphManager.removeGroupStructure(project);
	}

	public void loadStations(RvProject project, List<StationType> types) {
		m_sceneGraphManager.addOrUpdateProject(project, false, true, types);
	}

	public void unloadStations(RvProject project, List<StationType> types) {
		m_sceneGraphManager.removeStations(project, types);
	}

	public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay) {
		m_sceneGraphManager.doDisplayMainCampaignPointCloud(project, bDisplay);
	}

	public boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
		return m_sceneGraphManager.isMainCampaignPointCloudDisplayedIfExists(project);
	}

	public boolean isSomeMainCampaignPointCloudsDisplayed() {
		return m_sceneGraphManager.isSomeMainCampaignPointCloudsDisplayed();
	}

	public void acknowledgeNbPointsMaxAllowedForOctrees(int nb) {
		m_sceneGraphManager.acknowledgeNbPointsMaxAllowedForOctrees(nb);
	}

	public void setOctreeLimitDepth(int limit) {
		m_sceneGraphManager.setOctreeLimitDepth(limit);
	}

	public boolean makeClashesBlink(float amplitude) {
		return m_sceneGraphManager.makeClashesBlink(amplitude);
	}

	public int nbItems() {
		int[] nb = {0};
		m_sceneGraphManager.forAllScenegraphs(s -> nb[0] += s.getCurrentlyDisplayedItems().size());
		return nb[0];
	}

	/** the points drawn: those of the point clouds and those of the items */
	public int nbPoints3D() {
		int[] nb = {(int) m_sceneGraphManager.getOctreePointInfo().getNbDisplayPoints()};
		m_sceneGraphManager.forAllScenegraphs(s -> s.getCurrentlyDisplayedItems().forEach(item -> nb[0] += item.nbPoints3DInShape()));
		return nb[0];
	}

	public int nbTriangles3D() {
		int[] nb = {0};
		m_sceneGraphManager.forAllScenegraphs(s -> s.getCurrentlyDisplayedItems().forEach(item -> nb[0] += item.nbTriangles3DInShape()));
		return nb[0];
	}

	public String getMyDescription(boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails) {
		return "canvas " + m_id + " (" + customName() + "), fov " + Math.toDegrees(fieldOfView()) + ", eye " + getCameraCoordinates(null) + "\n"
				+ m_sceneGraphManager.getMyDescription(bWithItems, bWithStations, bWithExtras, bWithItemDetails);
	}

	public void setWithDisplayedItemsInfo(boolean val) {
		m_bWithDisplayedItemsInfo = val;
	}

	public void setDrawOrientationHelper(boolean val) {
		m_bDrawOrientationHelper = val;
	}

	/** The kind of orientation helper drawn (NONE draws none). */
	public void setOrientationHelperType(OrientationHelperType type) {
		m_orientationHelperType = type != null ? type : OrientationHelperType.NONE;
		m_bDrawOrientationHelper = m_orientationHelperType != OrientationHelperType.NONE;
	}

	public OrientationHelperType orientationHelperType() {
		return m_orientationHelperType;
	}

	// ---------------------------------------------------------------- appearances and colors

	/** The appearance of a drawing style for an element status, built once and shared. */
	public static synchronized Appearance getAppearanceInstance(RvAppState.ElementStatus status, String key, String behaviorType, @Nullable String textureKey,
			@Nullable Color basisColor, @Nullable RvCanvas3D canvas, boolean bForceSemiTransparency) {
		return s_display3DManager.getAppearanceInstance(status, key, behaviorType, textureKey, basisColor, canvas, bForceSemiTransparency);
	}

	public static synchronized Appearance getAppearanceInstance(String key, boolean bSelected, boolean bHovered, float transparency, String behaviorType,
			@Nullable String textureKey, @Nullable Color basisColor, @Nullable RvCanvas3D canvas, boolean bForceSemiTransparency) {
		// an item drawn opaque keeps its shared opaque appearance: the manager takes -1 as "no transparency override"
		float overridenTransparency = RvColorHelper.isOpaqueConsistency(transparency) ? -1 : transparency;
		return s_display3DManager.getAppearanceInstance(key, bSelected, bHovered, overridenTransparency, behaviorType, textureKey, basisColor, canvas, bForceSemiTransparency);
	}

	/** The diffuse color of the material of a drawing style. */
	public static Col3f getMaterialColor(RvAppState.ElementStatus status, String key, @Nullable String behaviorType, @Nullable RvCanvas3D canvas) {
		Appearance app = getAppearanceInstance(status, key, behaviorType != null ? behaviorType : "", null, null, canvas, false);
		Col3f col = new Col3f(1.f, 1.f, 1.f);
		if (app.getMaterial() != null) app.getMaterial().getDiffuseColor(col);
		else if (app.getColoringAttributes() != null) app.getColoringAttributes().getColor(col);
		return col;
	}

	/**
	 * The color of the lines of a drawing style: the basis color when given (unselected), else the
	 * color of the appearance when given, else the style's material color.
	 */
	public static Col3f getLineColor(RvAppState.ElementStatus status, String key, @Nullable Color basisColor, @Nullable Appearance app, @Nullable RvCanvas3D canvas) {
		if (basisColor != null && status == RvAppState.ElementStatus.UNSELECTED) {
			float[] rgb = basisColor.getRGBColorComponents(null);
			return new Col3f(rgb[0], rgb[1], rgb[2]);
		}
		if (app != null) {
			Col3f col = new Col3f(1.f, 1.f, 1.f);
			if (app.getMaterial() != null) {
				app.getMaterial().getDiffuseColor(col);
				return col;
			}
			if (app.getColoringAttributes() != null) {
				app.getColoringAttributes().getColor(col);
				return col;
			}
		}
		return getMaterialColor(status, key, null, canvas);
	}

	public static Col3f getPointColor(RvAppState.ElementStatus status, String key, @Nullable Color basisColor, @Nullable Appearance app, @Nullable RvCanvas3D canvas) {
		return getLineColor(status, key, basisColor, app, canvas);
	}

	/** The colour of the 2D (overlay) points of a drawing style for an element status. */
	public static Color getPointColor2D(RvAppState.ElementStatus status, String behaviorType, @Nullable Color color, @Nullable Appearance app, @Nullable RvCanvas3D canvas) {
		return util.graphics.RvDisplay3DManager.getPointColor2D(status, behaviorType, color, app);
	}


	/** Whether the canvas' settings allow an attribute of the appearances (all do by default). */
	public boolean allowAppearanceAttribute(String attributeKey) {
		return m_paramMgr == null || !Boolean.FALSE.equals(m_paramMgr.getConfigurationItem("ALLOW " + attributeKey));
	}

	// ---------------------------------------------------------------- systems

	// A project without a matrix (null) has its data in the common system.

	private static Mat4d dataToCommon(Mat4d mat, @Nullable IRvProject project) {
		Mat4d toCommon = project != null ? project.getMatDataToCommon(false) : null;
		if (toCommon == null) return mat;
		Mat4d m = new Mat4d(toCommon);
		m.mul(mat);
		return m;
	}

	private static Mat4d commonToData(Mat4d mat, @Nullable IRvProject project) {
		Mat4d toData = project != null ? project.getMatCommonToData(false) : null;
		if (toData == null) return mat;
		Mat4d m = new Mat4d(toData);
		m.mul(mat);
		return m;
	}

	private static Point3d pointToCommon(Point3d p, @Nullable IRvProject project) {
		return IRvProject.data2Common(new Point3d(p), project);
	}

	private static Point3d pointToData(Point3d p, @Nullable IRvProject project) {
		return IRvProject.common2Data(new Point3d(p), project);
	}

	private static Vector3d vectorToCommon(Vector3d v, @Nullable IRvProject project) {
		return IRvProject.data2Common(new Vector3d(v), project);
	}

	private static Vector3d vectorToData(Vector3d v, @Nullable IRvProject project) {
		return IRvProject.common2Data(new Vector3d(v), project);
	}
}
