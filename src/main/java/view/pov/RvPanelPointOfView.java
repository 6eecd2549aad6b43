package view.pov;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Shape3D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvPov;
import pov.panoramic.RvDemolisher;

import rv3D.Nullable;

import tasks.RvPanelFade;
import tasks.RvTask;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.logging.Rvlog;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;

/**
 * The panel that shows a station (locator) from its centre: its panoramic representation in the
 * canvas, the point looked at and the field of view, and the history of the stations shown
 * (back and forward). The open panels are listed; the latest one the user worked in is the
 * active one.
 */
@SuppressWarnings("serial")
public class RvPanelPointOfView extends RvPanel {

	private static final List<RvPanelPointOfView> s_all = new CopyOnWriteArrayList<>();
	@Nullable private static RvPanelPointOfView s_latestActive = null;

	private final RvPov m_pov;
	private boolean m_bHighResoLocatorPreferred;
	private boolean m_bDisableTransparency = false;
	private boolean m_bWithLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC;
	@Nullable private PovRepresentation m_representation = null;
	@Nullable private BranchGroup m_laserRepresentation = null;
	private final List<RvPovHistoryPoint> m_history = new ArrayList<>();
	/** The index in the history of the station shown; -1 for none. */
	private int m_historyIndex = -1;

	public RvPanelPointOfView(@Nullable RvLocator locator, @Nullable RvAppState appState, boolean bTakeHighResoVersionIfExists, boolean bWithKeyPlan) {
		super(appState, bWithKeyPlan, appState != null, RvAppState.FrameType.POV);
		m_bHighResoLocatorPreferred = bTakeHighResoVersionIfExists;
		m_pov = new RvPov(canvas(), null);
		canvas().setPointOfView(m_pov);
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();
		setLayout(new BorderLayout());
		add(canvas(), BorderLayout.CENTER);
		setMovementType(view.gen.CameraManipulator.ManipTypes.STATIC);
		s_all.add(this);
		s_latestActive = this;
		if (locator != null) setDisplayedLocator(locator, null, null, false, null, null, true);
	}

	/** The open point of view panels. */
	public static RvPanelPointOfView[] all() {
		return s_all.toArray(new RvPanelPointOfView[0]);
	}

	/** The panel the user worked in last (null when none is open). */
	@Nullable
	public static RvPanelPointOfView getLatestActive() {
		return s_latestActive;
	}

	/** Tells the user that the station can't be shown: it has no image. */
	public static void warnInvalidLoc(RvLocator loc) {
		String name = loc != null ? loc.name() : "";
		Rvlog.logger.warn("station " + name + " has no image to show");
		RvAppState.ifCurrent(as -> as.showMessageDialog(new RvTranslation("RvPanelPointOfView.ttc.invalidLocator", name),
				new RvTranslation("RvPanelPointOfView.ttc.invalidLocator.title"), RvAppState.MessageTypes.WARNING, null));
	}

	@Override
	public void mouseEntered(java.awt.event.MouseEvent e) {
		s_latestActive = this;
		super.mouseEntered(e);
	}

	/** The station view's contextual menu, from the menu manager of the application. */
	@Override
	public List<util.components.popup.IRvMenuItem> getContextualMenuItems(event.RvContextMenuEvent e) {
		if (m_appState == null || m_appState.contextualMenuManager() == null) return null;
		return m_appState.contextualMenuManager().getContextualMenuItems_RvPanelPointOfView(e);
	}

	@Override
	public void processClosureOperations() {
		super.processClosureOperations();
		s_all.remove(this);
		if (s_latestActive == this) s_latestActive = s_all.isEmpty() ? null : s_all.get(s_all.size() - 1);
	}

	/** A closed panel shown again (its view opened again) is one of the open panels again, the latest one. */
	@Override
	public void setShown(boolean val) {
		super.setShown(val);
		if (val && !s_all.contains(this)) {
			s_all.add(this);
			s_latestActive = this;
		}
	}

	// ---------------------------------------------------------------- station shown

	/** The station of the panel. */
	@Override
	@Nullable
	public RvLocator locator() {
		// null while the panel is built (the base panel may ask before m_pov is set)
		return m_pov != null ? m_pov.locator() : null;
	}

	/** The version of the station actually shown (its UHD or standard one). */
	@Nullable
	public RvLocator getCurrentLocator() {
		return m_pov != null ? m_pov.usedLocator() : null;
	}

	public boolean isHighResoLocatorPreferred() {
		return m_bHighResoLocatorPreferred;
	}

	public void setHighResoLocatorPreferred(boolean val) {
		m_bHighResoLocatorPreferred = val;
	}

	/**
	 * Shows the station: looking at the point (in the project's data system) when given, else
	 * as the panel looked, with the field of view when given.
	 *
	 * @param bSmoothMode fade from the previous station
	 * @param optionalFadeOut the fade to run, when given
	 * @param bAddToHistory add the station to the history (dropping the stations ahead)
	 */
	public void setDisplayedLocator(@Nullable RvLocator loc, @Nullable Point3d pointAt, @Nullable IRvProject pointAtProject, boolean bSmoothMode, @Nullable Double fov,
			@Nullable RvPanelFade optionalFadeOut, boolean bAddToHistory) {
		if (loc == null) {
			m_pov.setLocator(null);
			canvas().getSceneGraphManager().clearLocatorRepParentBG();
			m_representation = null;
			dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FINISHED);
			return;
		}
		if (!loc.hasImage()) {
			warnInvalidLoc(loc);
			return;
		}
		Point3d pointAtData = pointAt != null ? pointInLocatorSystem(pointAt, pointAtProject, loc) : currentPointAt(loc);
		RvPovHistoryPoint point = new RvPovHistoryPoint(loc, pointAtData, fov);
		if (bAddToHistory) {
			while (m_history.size() > m_historyIndex + 1) m_history.remove(m_history.size() - 1);
			m_history.add(point);
			m_historyIndex = m_history.size() - 1;
		}
		RvLocator shown = m_bHighResoLocatorPreferred && loc.getHighResoVersion() != null ? loc.getHighResoVersion() : loc;
		PovRepresentation rep = shown.createRepresentation(this, shown.isUHD());
		rep.setWithLiveEPC(m_bWithLiveEPC);
		actuallySwitchLocators(point, getOverridingImageType(imageType()), rep, bSmoothMode ? optionalFadeOut : null);
	}

	@Override
	public void actuallySwitchLocators(RvPovHistoryPoint newHistoryPoint, LocImageType imageType, PovRepresentation theRepresentation, RvPanelFade optionalFadeOut) {
		RvLocator loc = newHistoryPoint.locator();
		RvLocator previous = m_pov.locator();
		getStationLoadManager().startLoading(theRepresentation);
		m_pov.setLocator(loc);
		if (theRepresentation != null) {
			m_representation = theRepresentation;
			canvas().getSceneGraphManager().show(theRepresentation);
		}
		if (m_bHighResoLocatorPreferred && loc.getHighResoVersion() != null) m_pov.setUsedLocator(loc.getHighResoVersion());
		if (imageType != null) m_imageType = imageType;
		Point3d pointAt = newHistoryPoint.pointAt();
		if (pointAt == null) pointAt = new Point3d(loc.getCenter().x, loc.getCenter().y, loc.getCenter().z - 1.);
		moveTo(loc, pointAt, newHistoryPoint.fov());
		if (previous != null && previous != loc) previous.setIsActiveInPanel(false, this);
		loc.setIsActiveInPanel(true, this);
		getStationLoadManager().bIsBusyLoadingStation = false;
		canvas().updateAutoDisplayedContent(false);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FINISHED);
		forcePanelToRedraw();
	}

	/** The point of the project's data system in the station's data system. */
	private static Point3d pointInLocatorSystem(Point3d p, @Nullable IRvProject project, RvLocator loc) {
		Point3d common = IRvProject.data2Common(new Point3d(p), project);
		return IRvProject.common2Data(common, loc.getRelatedProject());
	}

	/** The point one meter ahead of the camera, in the station's data system. */
	private Point3d currentPointAt(RvLocator loc) {
		Vector3d dir = new Vector3d();
		canvas().getLookAtParameters(dir, null, null, loc.getRelatedProject());
		Point3d c = loc.getCenter();
		if (dir.lengthSquared() == 0) dir.set(0, 0, -1);
		return new Point3d(c.x + dir.x, c.y + dir.y, c.z + dir.z);
	}

	/**
	 * Puts the canvas' point of view back in step with the panel (its station, and the version of
	 * it shown), as the scene graph asks when the projects change.
	 */
	public void resynchronizeWithLocator() {
		if (m_pov == null) return;
		if (canvas().getPointOfView() != m_pov) canvas().setPointOfView(m_pov);
		RvLocator loc = m_pov.locator();
		m_pov.setUsedLocator(loc != null && m_bHighResoLocatorPreferred ? loc.getHighResoVersion() : null);
	}

	/**
	 * Switches between the standard (scan) and the UHD version of the station, looking at the
	 * point (in the common system) when given, else as now.
	 */
	public void switchLocatorSCANUHDMode(@Nullable Point3d pointAtInCommon) {
		RvLocator loc = getCurrentLocator();
		if (loc == null) return;
		RvLocator other = loc.isUHD() ? loc.getStandardVersion() : loc.getHighResoVersion();
		if (other == null) return;
		m_bHighResoLocatorPreferred = other.isUHD();
		RvLocator station = other.isUHD() && other.getStandardVersion() != null ? other.getStandardVersion() : other;
		Point3d pointAt = pointAtInCommon != null ? IRvProject.common2Data(new Point3d(pointAtInCommon), station.getRelatedProject()) : currentPointAt(station);
		setDisplayedLocator(station, pointAt, station.getRelatedProject(), false, canvas().fieldOfView(), null, false);
	}

	// ---------------------------------------------------------------- history

	@Override
	public void moveInHistory(int howMany) {
		int index = m_historyIndex + howMany;
		if (index < 0 || index >= m_history.size()) return;
		m_historyIndex = index;
		RvPovHistoryPoint point = m_history.get(index);
		RvLocator loc = point.locator();
		RvLocator shown = m_bHighResoLocatorPreferred && loc.getHighResoVersion() != null ? loc.getHighResoVersion() : loc;
		actuallySwitchLocators(point, getOverridingImageType(imageType()), shown.createRepresentation(this, shown.isUHD()), null);
	}

	@Override
	public String[] getBackHistory() {
		List<String> names = new ArrayList<>();
		for (int i = m_historyIndex - 1; i >= 0; i--) names.add(m_history.get(i).toString());
		return names.toArray(new String[0]);
	}

	@Override
	public String[] getForwardHistory() {
		List<String> names = new ArrayList<>();
		for (int i = m_historyIndex + 1; i < m_history.size(); i++) names.add(m_history.get(i).toString());
		return names.toArray(new String[0]);
	}

	// ---------------------------------------------------------------- images

	@Override
	protected void setImageType(LocImageType photoType, boolean bForce, boolean bLight) {
		if (photoType == null) return;
		if (!bForce && photoType.equals(m_imageType)) return;
		m_imageType = photoType;
		if (!bLight && m_pov != null && m_pov.locator() != null) {
			RvLocator loc = getCurrentLocator();
			actuallySwitchLocators(new RvPovHistoryPoint(m_pov.locator(), currentPointAt(m_pov.locator()), canvas().fieldOfView()), photoType,
					loc.createRepresentation(this, loc.isUHD()), null);
		} else {
			forcePanelToRedraw();
		}
	}

	/** Image types are not changed while a station loads. */
	public boolean blockImageTypeChanges() {
		return getStationLoadManager().bIsBusyLoadingStation;
	}

	public boolean isColor() {
		return imageType() != null && imageType().isColor();
	}

	public boolean isMask() {
		return imageType() != null && imageType().isMask();
	}

	/**
	 * The demolition mask of a station changed (the station then refreshes the image type of
	 * every panel): a panel showing a station is drawn again with it.
	 */
	public void patchMaskIsUpdated(RvDemolisher demolisher, BufferedImage imgMaskPatch, boolean bForceExist) {
		if (locator() == null || demolisher == null) return;
		getStationLoadManager().destinationDepthBufferProcessed = false;
		forcePanelToRedraw();
	}

	public boolean disableTransparency() {
		return m_bDisableTransparency;
	}

	public void setDisableTransparency(boolean val) {
		m_bDisableTransparency = val;
		forcePanelToRedraw();
	}

	public boolean isWithLiveEPC() {
		return m_representation != null ? m_representation.isWithLiveEPC() : m_bWithLiveEPC;
	}

	public void setWithLiveEPC(boolean val) {
		m_bWithLiveEPC = val;
		if (m_representation != null) m_representation.setWithLiveEPC(val);
		canvas().updatePointCloudDisplayed();
		forcePanelToRedraw();
	}

	/** The mark of the 3D cursor in this panel: a red point. */
	public BranchGroup getLaserRepresentation() {
		if (m_laserRepresentation == null) {
			PointArray pa = new PointArray(1, GeometryArray.COORDINATES);
			pa.setCoordinate(0, new Point3d(0, 0, 0));
			Appearance app = new Appearance();
			app.setPointAttributes(new PointAttributes(6.f, true));
			app.setColoringAttributes(new ColoringAttributes(1.f, 0.f, 0.f, ColoringAttributes.NICEST));
			Shape3D shp = new Shape3D(pa, app);
			shp.setPickable(false);
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(shp);
			m_laserRepresentation = bg;
		}
		if (m_laserRepresentation.getParent() != null) m_laserRepresentation.detach();
		return m_laserRepresentation;
	}

	/** The north angle of the station that the direction under the mouse gives. */
	public double getNorthAngleFromMouse(RvLocator loc) {
		Point p = getMousePosition();
		Vector3d dir = canvas().getClickedDirection(p.x, p.y, loc.getRelatedProject());
		return loc.getNorthAngleFromDir(dir);
	}

	// ---------------------------------------------------------------- persistence

	public void writeXML(Document doc, Element parent) {
		Element el = doc.createElement("povview");
		parent.appendChild(el);
		appendText(doc, el, "index", String.valueOf(m_id));
		appendText(doc, el, "status", isShown() ? "opened" : "closed");
		RvLocator loc = locator();
		if (loc != null) {
			appendText(doc, el, "locator", loc.name());
			Point3d at = currentPointAt(loc);
			appendText(doc, el, "pointAt", at.x + " " + at.y + " " + at.z);
		}
		appendText(doc, el, "fov", String.valueOf(canvas().fieldOfView()));
		appendText(doc, el, "highReso", String.valueOf(m_bHighResoLocatorPreferred));
	}

	private static void appendText(Document doc, Element parent, String tag, String value) {
		Element e = doc.createElement(tag);
		e.appendChild(doc.createTextNode(value));
		parent.appendChild(e);
	}

	/** Reads what writeXML wrote: shown or not, and the station shown as it was looked at. */
	public void readXML(Element el, @Nullable RvTask task) {
		if (el == null) return;
		String str = RvXmlHelper.getTextValue(el, "status");
		if (str != null) setShown(str.equals("opened"));
		str = RvXmlHelper.getTextValue(el, "highReso");
		if (str != null) m_bHighResoLocatorPreferred = Boolean.parseBoolean(str);
		double fov = RvXmlHelper.getDoubleValue(el, "fov", canvas().getDefaultFieldOfView());
		String name = RvXmlHelper.getTextValue(el, "locator");
		RvProject project = app.appstate.RvSelectionManager.getActiveProject();
		RvSiteStructure structure = project != null ? project.getSiteStructure() : null;
		RvLocator loc = structure != null && name != null ? structure.getLocator(name) : null;
		if (loc == null) return;
		Point3d at = null;
		str = RvXmlHelper.getTextValue(el, "pointAt");
		if (str != null) {
			String[] v = str.trim().split("\\s+");
			if (v.length == 3) at = new Point3d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
		}
		setDisplayedLocator(loc, at, loc.getRelatedProject(), false, fov, null, true);
	}
}
