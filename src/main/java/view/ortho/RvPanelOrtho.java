package view.ortho;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.TexCoord2f;

import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.logging.Rvlog;

import view.gen.CanvasMovements;
import view.gen.RvPanel;
import view.threed.RvCanvas3DRenderListener;

/**
 * The top view (plan) of a site level: an orthographic view looking down on the level, whose
 * items and stations are shown with the display parameters of the level. The zoom is kept as
 * the width of the scene shown (the canvas' parallel scale); the scale is 1 when the whole level
 * fits the width.
 */
@SuppressWarnings("serial")
public class RvPanelOrtho extends RvPanel {

	/** The height of the eye above the point looked at. */
	private static final double EYE_HEIGHT = 1000.;
	/** The width shown at scale 1 when the level has no extent. */
	private static final double DEFAULT_REFERENCE_WIDTH = 50.;

	/** Whether items may be dragged and dropped on the plans. */
	private static boolean s_bToggleDND = false;

	private final String m_acquisitionKey;
	@Nullable private RvSiteStructureNode m_siteStructureNode = null;
	private double m_referenceWidth = DEFAULT_REFERENCE_WIDTH;
	/** The box of the plan image of the level shown, null when it has none. */
	@Nullable private RvBoundingBox m_planBoxInCommon = null;
	private boolean m_bCenterZoomASAP = false;

	public RvPanelOrtho(RvAppState appState, RvAppState.PanelContentMode contentMode, String acquisitionKey) {
		super(appState, false, false, RvAppState.FrameType.TOP_VIEW);
		m_contentMode = contentMode;
		m_acquisitionKey = acquisitionKey;
		canvas().setAutoManageDisplayedItems(contentMode == RvAppState.PanelContentMode.AUTOMATIC);
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();
		setLayout(new BorderLayout());
		add(canvas(), BorderLayout.CENTER);
		canvas().setProjectionMode(view.gen.RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		canvas().setParallelProjectionScreenScale(m_referenceWidth);
		centerTo(new Point3d(0, 0, 0), null, -1.);
		setMovementType(view.gen.CameraManipulator.ManipTypes.PLANAR);
	}

	@Override
	public String acquisitionKey() {
		return m_acquisitionKey;
	}

	@Override
	public String type() {
		return "ViewOrtho";
	}

	public static void toggleDND(Boolean val) {
		s_bToggleDND = val != null && val;
	}

	public static Boolean getToggleDND() {
		return s_bToggleDND;
	}

	/** The site level shown; null before one is applied. */
	@Nullable
	public RvSiteStructureNode siteStructureNode() {
		return m_siteStructureNode;
	}

	/** The display parameters of the level shown (the default ones without a level). */
	public RvDisplayManagerTopView2D getDisplayManager() {
		RvDisplayManagerTopView2D mgr = m_siteStructureNode != null ? m_siteStructureNode.displayManagerTopView2D() : null;
		return mgr != null ? mgr : RvDisplayManagerTopView2D.getDefault();
	}

	public void applySiteLevel(@Nullable RvSiteStructureNode node) {
		applySiteLevel(node, null, null);
	}

	/**
	 * Shows the site level: its items and stations, the whole level in the view, or centred on
	 * the point (in the project's data system) when given.
	 */
	public void applySiteLevel(@Nullable RvSiteStructureNode node, @Nullable Point3d center, @Nullable RvProject project) {
		m_siteStructureNode = node;
		m_planBoxInCommon = null;
		synchronizeStations();
		canvas().updateAutoDisplayedContent(false);
		canvas().getSceneGraphManager().clearUserDefinedObjects();
		BranchGroup plan = createPlanImage();
		if (plan != null) canvas().getSceneGraphManager().addUserDefinedObject(plan);
		RvBoundingBox bb = levelBoundingBoxInCommon();
		m_referenceWidth = RvBoundingBox.isValid(bb) ? Math.max(Math.max(bb.lengthX(), bb.lengthZ()), 1e-3) : DEFAULT_REFERENCE_WIDTH;
		if (center != null) {
			centerTo(center, project, -1.);
		} else {
			centerZoomASAP();
		}
	}

	/**
	 * The plan image of the level, laid on the ground of the level (its default altitude) where
	 * its anchors put it; null when the level has no readable plan image.
	 */
	@Nullable
	private BranchGroup createPlanImage() {
		RvMapGeoRef geo = m_siteStructureNode != null ? m_siteStructureNode.mainGeoRef() : null;
		Path path = geo != null ? geo.getPathMapImage(m_siteStructureNode) : null;
		if (path == null || !Files.exists(path)) return null;
		BufferedImage img;
		try {
			img = ImageIO.read(path.toFile());
		} catch (IOException e) {
			Rvlog.logger.error("plan image " + path + ": " + e.getMessage());
			return null;
		}
		if (img == null) return null;
		geo.computeMotorPixelTransforms(false);
		double altitude = m_siteStructureNode.getDefaultAltitudeInDataSystem();
		RvProject project = m_siteStructureNode.getRelatedProject();
		double[][] pixels = { { 0, img.getHeight() }, { img.getWidth(), img.getHeight() }, { img.getWidth(), 0 }, { 0, 0 } };
		float[][] texCoords = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		m_planBoxInCommon = new RvBoundingBox();
		for (int i = 0; i < 4; i++) {
			Point3d p = new Point3d(geo.getCoordinates(pixels[i][0], pixels[i][1]));
			p.y = altitude;
			Point3d pCommon = IRvProject.data2Common(p, project);
			quad.setCoordinate(i, pCommon);
			m_planBoxInCommon.add(pCommon.x, pCommon.y, pCommon.z);
			quad.setTextureCoordinate(0, i, new TexCoord2f(texCoords[i][0], texCoords[i][1]));
		}
		Appearance app = new Appearance();
		app.setTexture(new TextureLoader(img).getTexture());
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.REPLACE);
		app.setTextureAttributes(ta);
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		Shape3D shp = new Shape3D(quad, app);
		shp.setPickable(false);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(shp);
		return bg;
	}

	/** The box of the level; its plan's where the level has no extent across (no point cloud). */
	@Nullable
	private RvBoundingBox levelBoundingBoxInCommon() {
		if (m_siteStructureNode == null) return null;
		RvBoundingBox bb = m_siteStructureNode.getBoundingBox();
		if (m_planBoxInCommon != null && (!RvBoundingBox.isValid(bb) || bb.lengthX() >= RvAlgoSettings.geometryInfinity)) return m_planBoxInCommon;
		if (!RvBoundingBox.isValid(bb)) return null;
		RvProject project = m_siteStructureNode.getRelatedProject();
		return project != null ? bb.getTransformedBoundingBox(project.getMatDataToCommon(false)) : bb;
	}

	/** Loads the stations of the level's project as the panel shows them. */
	public void synchronizeStations() {
		RvProject project = m_siteStructureNode != null ? m_siteStructureNode.getRelatedProject() : null;
		if (project != null) {
			loadStations(project);
		} else {
			updateStationDisplay();
		}
	}

	/** Draws the items again with the display parameters of the level (sizes of points and texts). */
	public void acknowledgeDisplayParametersChanged() {
		canvas().updateBilboardDisplay();
		canvas().updateItemsAndOctreeNodesDisplayed(false);
		forcePanelToRedraw();
	}

	/**
	 * Looks down on the point (in the project's data system, common when null), the width shown
	 * set to screenScale when it is positive.
	 */
	public void centerTo(Point3d point, @Nullable IRvProject project, double screenScale) {
		Point3d p = IRvProject.data2Common(new Point3d(point), project);
		// looking down, turned about the vertical so that the plan's east is right and its north up
		Mat4d north = new Mat4d();
		north.rotY(Math.PI);
		Mat4d mat = CanvasMovements.UP.getMatrix(north);
		mat.setTranslation(new Vector3d(p.x, p.y + EYE_HEIGHT, p.z));
		canvas().setDistVisee((float) EYE_HEIGHT);
		canvas().setLookAt(mat, null, true);
		canvas().setRotationPivot(p, null);
		if (screenScale > 0) canvas().setParallelProjectionScreenScale(screenScale);
		forcePanelToRedraw();
	}

	/** Shows the whole level, now when the canvas has its size, else at the next frame. */
	public void centerZoomASAP() {
		if (canvas().getWidth() > 0 && canvas().getHeight() > 0) {
			centerZoom();
		} else {
			m_bCenterZoomASAP = true;
			canvas().scheduleRedrawViaLookAt();
		}
	}

	private void centerZoom() {
		m_bCenterZoomASAP = false;
		RvBoundingBox bb = levelBoundingBoxInCommon();
		Point3d center = RvBoundingBox.isValid(bb) ? bb.center() : canvas().getRotationPivot(null);
		double height = Math.max(1, canvas().getHeight());
		double width = Math.max(1, canvas().getWidth());
		// the width shown must hold the level both across and (by the aspect) along the height
		double scale = m_referenceWidth;
		if (RvBoundingBox.isValid(bb)) scale = Math.max(bb.lengthX(), bb.lengthZ() * width / height) * 1.05;
		centerTo(center, null, scale);
	}

	@Override
	protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
		boolean bRet = super.onRenderPhase(phase);
		if (m_bCenterZoomASAP && phase == RvCanvas3DRenderListener.Phases.PRE_RENDER && canvas().getWidth() > 0) {
			centerZoom();
		}
		return bRet;
	}

	/** Zooms by the factor: the width shown is multiplied by it (below 1 zooms in). */
	public void applyZoom(double factor) {
		if (factor <= 0) return;
		canvas().setParallelProjectionScreenScale(canvas().getParallelProjectionScreenScale() * factor);
		forcePanelToRedraw();
	}

	/** The size of a pixel in meters at scale 1 (the level over the canvas' width). */
	public double pixelSizeInMeters() {
		return m_referenceWidth / Math.max(1, canvas().getWidth());
	}

	/** The zoom: 1 when the level fits the width, 2 when half of it does. */
	public double getCurrentScale() {
		return m_referenceWidth / canvas().getParallelProjectionScreenScale();
	}
}
