/*
 * Provides the free-navigation 3D view panel: it configures its canvas from configuration
 * settings, limits camera movement to fly or walk, saves and restores the camera as XML, and draws
 * its field of view as a circular sector on orthographic plan panels. The constructor reads
 * settings, calls initialize to lay out the canvas, then calls setMoveType, whose refreshMoveType
 * recomputes the rotation pivot from the current look-at and redraws. readXML and writeXML share
 * one axis mapping that negates X and swaps Y and Z. adjustToHumanHeight relies on
 * computeGroundBelow, which combines an item ray cast with the averaged cloud hits of
 * computeCloudPointRayIntersect. Model structure nodes dropped from a tree table are spawned into
 * this panel.
 */
package view.threed;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.model.RvModelStructureNode;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import clash.RvClashManager;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLException;

import event.RvContextMenuEvent;

import gpu.computing.RvGPUManager;

import io.xml.RvXmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GraphicsContext3D;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvTask;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Points;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.config.RvConfiguration;
import util.cursor.RvCursor3D;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.gen.CameraManipulator;
import view.gen.NavigationToolbar.NavigationItem;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPickRayParam;
import view.ortho.RvPanelOrtho;

/**
 * 3D View.
 *
 */
public class RvPanel3D extends RvPanel
implements ActionListener, IRvElement4D
{

	/**
	 * Full toolbar set handed out by defaultNavigationToolbarItems; the same list instance is
	 * returned on every call, so changing it changes the default for every caller.
	 */
	private static final List<NavigationItem> DEFAULT_NAV_ITEMS = new ArrayList<>();
	static
	{
		DEFAULT_NAV_ITEMS.add(NavigationItem.MOVE_AROUND);
		DEFAULT_NAV_ITEMS.add(NavigationItem.MOVE_LEGACY);
		DEFAULT_NAV_ITEMS.add(NavigationItem.FLY_WALK);
		DEFAULT_NAV_ITEMS.add(NavigationItem.HUMAN_HEIGHT);
		DEFAULT_NAV_ITEMS.add(NavigationItem.PROJECTION_CAMERA);
		DEFAULT_NAV_ITEMS.add(NavigationItem.RESET_VIEW);
		DEFAULT_NAV_ITEMS.add(NavigationItem.SEPARATOR);
		DEFAULT_NAV_ITEMS.add(NavigationItem.DISPLAY_POINT_CLOUD);
		DEFAULT_NAV_ITEMS.add(NavigationItem.DISPLAY_STATIONS);
		DEFAULT_NAV_ITEMS.add(NavigationItem.DISPLAY_AUTOLOAD);
	}

	/**
	 * Reduced set of three movement and projection items, reachable by subclasses; this class
	 * itself returns DEFAULT_NAV_ITEMS instead.
	 */
	protected static final List<NavigationItem> BASIC_NAV_ITEMS = new ArrayList<>();
	static
	{
		BASIC_NAV_ITEMS.add(NavigationItem.MOVE_AROUND);
		BASIC_NAV_ITEMS.add(NavigationItem.MOVE_LEGACY);
		BASIC_NAV_ITEMS.add(NavigationItem.PROJECTION_CAMERA);
	}

	/**
	 * Allows to apply a filter on the intensity. <br>
	 * Default value is <code>false</code>
	 * 
	 * @param bIntensity
	 */
	public void showIntensity(boolean bIntensity)
	{
		// While the panel is hidden only the flag changes; the displayed items and octree nodes
		// are refreshed only while it is shown.
		m_bShowIntensity=bIntensity;
		if (isShown())
			m_canvas.updateItemsAndOctreeNodesDisplayed(false);
	}
	/**
	 * Tells if the current point cloud should be shown with the intensity or not.
	 */
	@Override
	public boolean getShowPointIntensity()
	{
		return m_bShowIntensity;
	}
	/**
	 * Read by getShowPointIntensity; it starts false, so point clouds are drawn without the
	 * intensity filter until showIntensity(true) is called.
	 */
	private boolean m_bShowIntensity=false;

	

	/**
	 * These defaults are overwritten from configuration in the constructor; width and height are
	 * always reassigned there, the others only when their key exists.
	 */
	private Col3f m_pointCloudBasisColor	= new Col3f(1f,1f,1f);
	private int[] m_screenPosDefault		= new int[2];
	private int m_widthDefault				= 500;
	private int m_heightDefault				= 500;

	private double[] m_pointSizes			= {2., 2., 2.};

	// points de l'octree
	List<Points.Point3f> m_ptCloudVoxelCenters	= new ArrayList<Points.Point3f>();

	/**
	 * Holds per-attribute booleans; an attribute is allowed only after
	 * setAllowAppearanceAttribute_DUM has set it to true, and nothing here sets one back to false.
	 */
	private RvConfigurationManager m_allowedAppearanceAttributesManager =
			new RvConfigurationManager();
	public void setAllowAppearanceAttribute_DUM(String attribName)
  { m_allowedAppearanceAttributesManager.setConfigurationItem(attribName, true); }
  @Override
  public boolean allowAppearanceAttribute(String attribName)
  {
  	if (m_allowedAppearanceAttributesManager == null) return false;
  	// Unknown or never-set attribute names read as false through the default argument.
  	return m_allowedAppearanceAttributesManager.getBoolean(attribName, false);
  }
	
  /**
   * Only FLY or WALK is ever stored, because setMoveType rejects every other value before
   * assigning.
   */
  private CameraManipulator.ManipTypes m_moveType;

  /**
   * Starts empty; writeXML omits the acquisitionKey element while the key is null or empty.
   */
  private String m_acquisitionKey = "";

  @Override
	public String acquisitionKey()
	{ return m_acquisitionKey; }

  @Override
  @Reflect
	public String type() { return "View3D"; }

  @Override
	public boolean shouldBeDisplayedIn(RvPanel inThisPanel)
  {
  	// True only while the global plan-display setting is on and this panel is shown, and then only
  	// if the superclass accepts the target panel or the target is a top view.
  	if (RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN && isShown())
  	{
			if (super.shouldBeDisplayedIn(inThisPanel) ||
					inThisPanel.frameType() == RvAppState.FrameType.TOP_VIEW)
  			return true;
  	}
  	return false;
  }

  @Override
  public BranchGroup getRepresentation(RvPanel p, BranchGroup prevBG)
  {
  	// Only orthographic panels receive a field-of-view drawing; every other panel gets null.
  	if (p instanceof RvPanelOrtho rvPanelOrtho)
		{
  		return get3DFOVRepresentationOnOrthoPanelView(rvPanelOrtho, prevBG);
		}
  	return null;
  }

  /**
   * Builds a detachable branch group showing the camera's field of view as a filled, outlined
   * circular sector with a small sphere at its apex, plus the 3D cursor when the mouse is over
   * this panel and a point was picked. Returns null when the target has no display manager, should
   * not show it, the canvas has zero width or height, or the arc cannot be built.
   */
  public BranchGroup get3DFOVRepresentationOnOrthoPanelView(RvPanelOrtho panelOrtho, BranchGroup prevBG)
	{
	  	RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
	  	if (displayMgr == null)
	  	{
	  		return null;
	  	}
	  	if (!shouldBeDisplayedIn(panelOrtho))
				return null;

	  	boolean isShowOnPlanWanted = RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN;
	  	// The three conditions are ORed, so any one of orthographic projection, visibility or not
	  	// being busy is enough.
	  	boolean allConditionForOrthoPlanDisplayOK = ((projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) ||
	  			isVisible() || !isBusy());
	  	if (isShowOnPlanWanted && allConditionForOrthoPlanDisplayOK) 
	  		
	  		{  		
	  			// The sector radius comes from configuration, default 25, unless the display
	  			// manager holds a value other than -1, which then takes precedence.
	  			double length = m_appState.configurationManager().getDouble("STATION ITEM CONIC LENGTH", 25.);
			
	  			if (displayMgr.getFoVConicLength() != -1.)
	  			length = displayMgr.getFoVConicLength();
			
	  			Vector3f axisXf = RvUtilGeom.axisXf();
	  			BranchGroup newBG = null;
			
	  			int w = canvas().getWidth();
	  			int h = canvas().getHeight();
	  			if (w!=0 && h!=0)
	  			{
	  			newBG = new BranchGroup();
	  			newBG.setCapability(BranchGroup.ALLOW_DETACH);
			 


	  			Vector3d direction  = new Vector3d();
	  			Point3d eye         = new Point3d();
	  			Vector3d up         = new Vector3d();
	  			canvas().getLookAtParameters(direction, eye, up, null);
	  			double fov = canvas().fieldOfView();

	  			// u_middle is the unit Z vector for any positive length; n_middle, its cross
	  			// product with the X axis vector, is the normal handed to the arc builder.
	  			Vector3d u_middle = new Vector3d(0, 0, length);
	  			u_middle.normalize();
	  			Vector3d n_middle = RvUtilGeom.produitVectoriel(axisXf, u_middle);

	  			Color customColor = Color.yellow;

	  			Color customColorCamera = new Color(255, 255, 0);

	  			Appearance app1 = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.UNSELECTED, "LIGHT_SURFACE", "", null, customColor, panelOrtho.canvas(), true);
	  			Appearance appCam = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.UNSELECTED, "LIGHT_SURFACE", "", null, customColorCamera, panelOrtho.canvas(), true);
	  			Appearance appContour = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.UNSELECTED, "", "", null, customColor, panelOrtho.canvas(), false);
	  			// compute a geometry array
	  			Point3f[] arcDeCercle_middle = RvUtilModel3D.getArcCircle(new Point3f(), true, new Vector3f(u_middle), new Vector3f(n_middle), (float)(0.5*fov), (float)length, 180);
	  			// Half the field of view is passed as the arc's angle argument, so a field of view
	  			// of 1.6 gives 0.8; a null arc aborts the whole drawing.
	  			if (arcDeCercle_middle==null)
	  			return null;
	  			// camera representation
	  			Shape3D shp_Camera = RvGeometryManager.createShape(RvGeometryManager.getGeometryInstance("SPHERE_32"), appCam);

	  			// The camera sphere is scaled by 0.25 in its own group, which sits inside the
	  			// sector's group, so the sector's placement transform applies to it as well.
	  			TransformGroup mytmpTG = new TransformGroup();
	  			mytmpTG.addChild(shp_Camera);
	  			Transform3D tsfr = new Transform3D();
	  			tsfr.setScale(0.25d);
	  			mytmpTG.setTransform(tsfr);

	  			// shape fill lines
	  			Shape3D shp_middle = new Shape3D();
	  			// The arc points form one polygon strip; triangulation must come before normal
	  			// generation, and stripifying last repacks the triangles into strips before the
	  			// geometry array is taken.
	  			GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
	  			gi.setCoordinates(arcDeCercle_middle);
	  			int[] stripCountArray = new int[1];
	  			stripCountArray[0] = arcDeCercle_middle.length;
	  			gi.setStripCounts(stripCountArray);
	  			Triangulator tr = new Triangulator();
	  			tr.triangulate(gi);
	  			NormalGenerator ng = new NormalGenerator();
	  			ng.generateNormals(gi);
	  			Stripifier st = new Stripifier();
	  			st.stripify(gi);
	  			shp_middle.addGeometry(gi.getGeometryArray());
	  			shp_middle.setAppearance(app1);

	  			// shape contour
	  			Shape3D shpContour_middle = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle_middle, true, new Col3f(customColor), 0));
	  			// The outline reuses the same arc points as a polyline in the same yellow, with an
	  			// appearance built with the last flag false, unlike the filled surface.
	  			shpContour_middle.setAppearance(appContour);

	  			// "up" represente l'axe Y, "direction" la vue, et le produit vectoriel des deux retourne l'axe X
	  			Vector3d axisX = RvUtilGeom.produitVectoriel(up, direction);
	  			// The sector's frame is placed at the eye raised by 100 along Y, using the
	  			// computed X axis and the camera's up vector; an eye at (5, 2, 8) gives the origin
	  			// (5, 102, 8).
	  			RvCartesianSystem cart = new RvCartesianSystem();
	  			cart.setOrigin(new Point3d(eye.x, eye.y+100, eye.z));
	  			cart.setAxis(axisX, up, false, false);
	  			Matrices.Mat4f mtx = cart.getTransformationMatrix();

	  			// groupe qui contient les polygones et les contours
	  			TransformGroup tg = new TransformGroup();
	  			Transform3D tf = new Transform3D(mtx);
	  			tg.setTransform(tf);
	  			tg.addChild(shp_middle);
	  			tg.addChild(shpContour_middle);
	  			tg.addChild(mytmpTG);

	  			// The group carries this panel as user data, linking the drawing to the 3D view
	  			// that produced it.
	  			tg.setUserData(this);

	  			// display the representation
	  			newBG.setPickable(true);
	  			newBG.addChild(tg);

	  			// The cursor is added only while m_bHasMouse is set and the pick manager reports a
	  			// found point; it is drawn in the sector's yellow at the picked common-system
	  			// point.
	  			if (m_bHasMouse)
	  			{
	  				RvCursor3D c = m_appState.cursor3D();

	  				// add the cursor
	  				Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem();
	  				if (m_stateManager.pickManager.foundPoint())
	  				{
	  					BranchGroup cBG = c.getBG(customColor, canvas().getCameraCoordinates(null), aPointInCommonSystem);
	  					newBG.addChild(cBG);  			    	  		
	  				}
	  			}
	  			}
	  			else
	  			return null;
	  			return newBG;
  			}
	  	return null;
  }

	/**
	 * Configuration comes from the app state's manager, or from a newly created
	 * RvConfigurationManager when appState is null.
	 */
	public RvPanel3D(
			RvAppState appState,
			RvAppState.PanelContentMode contentMode,
			boolean bPlugToApplication,
			String acquisitionKey)
	{
		super(appState, false, bPlugToApplication, RvAppState.FrameType.VIEW3D);

		canvas().setAutoManageDisplayedItems(true);
		setVisibleLoadInfoPane(false);
		
		m_contentMode = contentMode;

		m_acquisitionKey = acquisitionKey;
		
		double backClip=500;

		RvConfigurationManager man = null; 
		if(appState!=null) {
			 man = getAppState().configurationManager();
		}else {
			 man = new RvConfigurationManager();
		}

		// Each optional key replaces its field default only when present; width, height, back clip
		// and field of view instead rely on the default passed to the getter.
		if (man.containsConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR"))
			m_pointCloudBasisColor = man.get("3DVIEW POINT CLOUD BASIC COLOR", Col3f.class);

		if (man.containsConfigurationItem("3DVIEW SCREEN POS DEFAULT"))
			m_screenPosDefault = man.get("3DVIEW SCREEN POS DEFAULT", int[].class);

		if (man.containsConfigurationItem("3DVIEW POINT SIZES"))
			m_pointSizes = man.get("3DVIEW POINT SIZES", double[].class);

		if (man.containsConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D"))
			setMouseZoomIsInvert((Boolean)man.getConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D"));

		m_widthDefault		= man.getInt("3DVIEW WIDTH DEFAULT"			, 500);
		m_heightDefault		= man.getInt("3DVIEW HEIGHT DEFAULT"		, 500);
		backClip			= man.getDouble("3DVIEW BACK CLIP DISTANCE"	, 500);


		canvas().setBackClipDistance(backClip);
		double fov		= man.get("3DVIEW FOV DEFAULT"	, double.class,1.6);
		
		// The field of view is stored both as the default, which refreshMoveType restores, and as
		// the current value.
		canvas().setDefaultFielOfView(fov);
		canvas().setFieldOfView(fov);
		
		canvas().setLockPosition(false);

		setAllowItemSelection(true);
		setAllowItemEdition(true);
		setAdjustCursorOnMouseMove(true);
		setShowCursor3D(false);
		setMouseWheelMoveMode(MouseWheelMove.CHANGE_CAMERA_POSITION);
		canvas().setWithDirectionalLights(false);

		canvas().setWithDirectionalLights(false);
		// initialize runs before setMoveType, whose refreshMoveType reads the canvas look-at and
		// forces a redraw.
		initialize();

		// m_screenPosDefault must hold at least two entries, x then y, including when it comes
		// from configuration.
		setBounds(
				m_screenPosDefault[0],
				m_screenPosDefault[1],
				m_widthDefault,
				m_heightDefault);
		
		setMoveType(CameraManipulator.ManipTypes.FLY);
  }

	@Override
	protected List<NavigationItem> defaultNavigationToolbarItems()
	{ return DEFAULT_NAV_ITEMS; }

	/**
	 * Attaches the canvas root to its universe, enables picking, fills the panel with the canvas,
	 * hides the key plan if one exists, and logs the graphics context with the current GL, which
	 * stays null when no GL context is current.
	 */
	private void initialize()
	{
		canvas().addRootToUniverse(false);

		canvas().setPickCanvas();

		BorderLayout borderLayout = new BorderLayout();
		setLayout(borderLayout);
		add("Center", canvas());

		if (keyplan() != null)
			keyplan().setVisible(false);

		GL gl = null;
		try { gl = GLContext.getCurrentGL(); }
		catch (GLException e) { }
		GraphicsContext3D context3d = canvas().getGraphicsContext3D();
		Rvlog.logger.debug("context : " + context3d + ", gl :" + gl);
	}

	@Override
	public Vector3d defaultVerticalAxis() {
		// Y is the vertical axis, matching the downward (0, -1, 0) ray cast in computeGroundBelow.
		return new Vector3d(0,1,0);
	}

	@Override
	public void actionPerformed(ActionEvent e)
  {

  }

  @Override
	protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase)
	{
  	// The result is the superclass result ORed with whether clash volumes exist and, outside site
  	// mode, whether any clash blinked at the clash blinker's amplitude.
  	boolean superRet = super.onRenderPhase(phase) || RvClashManager.getInstance().hasClashVolumes();

    boolean bSomeBlink = false;
    if (!RvProjectManager.isSiteMode())
    	bSomeBlink = m_canvas.makeClashesBlink(RvGPUManager.Blinkers.CLASHES.amplitude());
    superRet |= bSomeBlink;
		return superRet;
	}
  	
	/**
	 * Restores view state from the element; a null element does nothing, and an absent child
	 * leaves the matching state unchanged. Stored coordinates (a, b, c) map to (-a, c, b), so "1 2
	 * 3" becomes (-1, 3, 2).
	 */
	public void readXML(Element xml_elem, @Nullable RvTask task)
	{
		if (xml_elem == null) return;
		String str;

		str = RvXmlHelper.getTextValue(xml_elem, "status");
		// Any status other than "opened" hides the panel.
		if (str != null)
			setShown(str.equals("opened"));

		str = RvXmlHelper.getTextValue(xml_elem, "acquisitionKey");
		if (str != null)
			setAcquisitionKey(str, true);

		Point3d eye		= null;
		Vector3d direction	= null;

		str = RvXmlHelper.getTextValue(xml_elem, "direction");
		if (str != null)
		{
			String[] tmpSplit = str.split(" ");
			// system CO3D
			double x =  -Double.parseDouble(tmpSplit[0].trim());
			double y =  Double.parseDouble(tmpSplit[2].trim());
			double z =  Double.parseDouble(tmpSplit[1].trim());

			// A near-vertical direction has y set to 0.9 and z to sqrt(1 - 0.81), about 0.436,
			// before normalizing; for instance (0, 1, 0) becomes about (0, 0.9, 0.436).
			if (Math.abs(y) > 0.99) {
				y = 0.9f;
				z = Math.sqrt(1 - y*y);
			}

			direction = new Vector3d(x, y, z);
			direction.normalize();
		}

		str = RvXmlHelper.getTextValue(xml_elem, "position");
		if (str != null)
		{
			String[] tmpSplit = str.split(" ");
			// system CO3D
			double x =  -Double.parseDouble(tmpSplit[0].trim());
			double y =  Double.parseDouble(tmpSplit[2].trim());
			double z =  Double.parseDouble(tmpSplit[1].trim());

			eye = new Point3d(x,y,z);
		}

		// peut creer la matrice de position
		if (eye != null && direction != null)
		{
			// The camera moves only when both position and direction were read; the look-at target
			// is one unit along the normalized direction from the eye.
			Point3d aPointInSight = new Point3d(eye.x+direction.x, eye.y+direction.y, eye.z+direction.z);
			canvas().setLookAt(eye, null, aPointInSight, null, true, true);
		}

		Point3d rotpivot			= null;

		str = RvXmlHelper.getTextValue(xml_elem, "rotpivot");
		if (str != null)
		{
			String[] tmpSplit = str.split(" ");
			// system CO3D
			double x =  -Double.parseDouble(tmpSplit[0].trim());
			double y =  Double.parseDouble(tmpSplit[2].trim());
			double z =  Double.parseDouble(tmpSplit[1].trim());

			// The pivot is applied on its own, whether or not position and direction were present.
			canvas().setRotationPivot(x, y, z,null);

		}

			str = RvXmlHelper.getTextValue(xml_elem, "distvisee");
			if (str != null)
			{
				// A malformed distvisee value is logged and the current distance is kept.
				try {
					canvas().setDistVisee((float)Double.parseDouble(str.trim()));
				} catch (NumberFormatException e)
				{
					Rvlog.logger.error("error in readXML");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
	}

	/**
	 * Appends one view3D element holding index, optional acquisitionKey, status, direction,
	 * position, optional rotpivot and distvisee, in that order. Each coordinate is rounded to
	 * three decimals and written as (-x, z, y), the inverse of readXML's mapping; an eye at
	 * (1.23456, 2, -3) is written as "-1.235 -3.0 2.0".
	 */
	public void writeXML(Document doc, Element xml_parentElem)
	{
		// view3D
		Element xml_view3D = doc.createElement("view3D");
		xml_parentElem.appendChild(xml_view3D);

		Element xml_view3Dindex = doc.createElement("index");
		xml_view3Dindex.appendChild(doc.createTextNode(String.valueOf(m_id)));
		xml_view3D.appendChild(xml_view3Dindex);

		String str;

		if (acquisitionKey() != null && !acquisitionKey().equals(""))
		{
			Element xml_acquisitionkey = doc.createElement("acquisitionKey");
			xml_acquisitionkey.appendChild(doc.createTextNode(String.valueOf(acquisitionKey())));
			xml_view3D.appendChild(xml_acquisitionkey);
		}

		if (isShown())
			str = "opened";
		else
			str = "closed";
		Element xml_view3DStatus = doc.createElement("status");
		xml_view3DStatus.appendChild(doc.createTextNode(str));
		xml_view3D.appendChild(xml_view3DStatus);

		Vector3d direction	= new Vector3d();
		Vector3d up			= new Vector3d();
		Point3d eye			= new Point3d();

		// The canvas fills direction, eye and up; up is not written.
		canvas().getLookAtParameters(direction, eye, up, null);

		float x = Math.round(direction.x*1000.)/1000.f;
		float y = Math.round(direction.y*1000.)/1000.f;
		float z = Math.round(direction.z*1000.)/1000.f;
		// Keeps the written direction away from the vertical (Y), as readXML does, and on its side.
		// For example, y = -0.995 is saved as y = -0.9 and z = ±sqrt(1 - 0.81) ≈ ±0.436.
		if (Math.abs(y) > 0.99) {
			y = Math.copySign(0.9f, y);
			z = (float)Math.copySign(Math.sqrt(1 - y*y), z);
		}

		str = String.valueOf(-x)+" "+String.valueOf(z)+" "+String.valueOf(y);
		Element xml_viewdirection = doc.createElement("direction");
		xml_viewdirection.appendChild(doc.createTextNode(str));
		xml_view3D.appendChild(xml_viewdirection);

		x = Math.round(eye.x*1000.)/1000.f;
		y = Math.round(eye.y*1000.)/1000.f;
		z = Math.round(eye.z*1000.)/1000.f;
		str = String.valueOf(-x)+" "+String.valueOf(z)+" "+String.valueOf(y);
		Element xml_vieweye = doc.createElement("position");
		xml_vieweye.appendChild(doc.createTextNode(str));
		xml_view3D.appendChild(xml_vieweye);

		// rotpivot is written only when the canvas reports a pivot.
		Point3d rotationPivot	= canvas().getRotationPivot(null);
		if(rotationPivot!=null){
			x = Math.round(rotationPivot.x*1000.)/1000.f;
			y = Math.round(rotationPivot.y*1000.)/1000.f;
			z = Math.round(rotationPivot.z*1000.)/1000.f;
			str = String.valueOf(-x)+" "+String.valueOf(z)+" "+String.valueOf(y);
			Element xml_viewrotpivot = doc.createElement("rotpivot");
			xml_viewrotpivot.appendChild(doc.createTextNode(str));
			xml_view3D.appendChild(xml_viewrotpivot);
		}
		double distVisee	= canvas().distVisee();
		str					= String.valueOf(Math.round(distVisee*1000.)/1000.f);
		Element xml_viewdistvisee = doc.createElement("distvisee");
		xml_viewdistvisee.appendChild(doc.createTextNode(str));
		xml_view3D.appendChild(xml_viewdistvisee);
	}


	@Override
	public List<IRvMenuItem> getContextualMenuItems(final RvContextMenuEvent e)
	{
		// Returns null when there is no app state or menu manager; otherwise the event receives
		// the current mouse position before the manager builds the items.
		if (m_appState == null) return null;

		final RvContextualMenuManager manager = m_appState.contextualMenuManager();
		if (manager == null) return null;
		return manager.getContextualMenuItems_RvPanel3D(e.with(getMousePosition()));
	}

	public boolean isWalkMode()
	{
		if ( m_moveType == CameraManipulator.ManipTypes.WALK)
			return true;
		return false;
	}

	
	/**
	 * Alternates WALK and FLY through setMoveType, so each toggle also refreshes the pivot, sight
	 * distance and field of view.
	 */
	public void toggleWalkMode()
	{
		if (isWalkMode())
			setMoveType(CameraManipulator.ManipTypes.FLY);
		else
			setMoveType(CameraManipulator.ManipTypes.WALK);
	}
	
	public boolean isConstrainedMode()
	{
		return false;
	}
	
	
	
	public static boolean are3DViewsShownOnMaps()
	{
		return RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN;
	}
	

  public static void setShow3DViewsOnMaps(boolean val)
  {
  	RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = val;
  	// After setting the global flag, the lambda given to RvAppState.ifCurrent sends an
  	// orientation-change event to all panels and then writes the user configuration.
  	RvAppState.ifCurrent(as -> {

  		as.forAllPanels((p) -> {
  			p.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE);
  		}, true);
  		RvConfiguration.getcurrent().writeUserConfig();
  	})
  	;
  }
  
  
	
  /**
   * Re-applies the stored mode: it unlocks the position, makes the wheel move the camera, and
   * passes WALK or FLY to the superclass.
   */
  public void	refreshMoveType()
  {
  	m_canvas.setLockPosition(false);
  	m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_POSITION;
		if (isWalkMode())
			super.setMovementType(CameraManipulator.ManipTypes.WALK);
		else
			super.setMovementType(CameraManipulator.ManipTypes.FLY);
		
		// The sight distance is restored first because the pivot computed below reads distVisee().
		m_canvas.setDistVisee((float)m_canvas.lastDistVisee());
		Vector3d direction	= new Vector3d();
		Point3d eye			= new Point3d();
		Vector3d up			= null;
		m_canvas.getLookAtParameters(direction, eye, up, null);
		
		// compute pivot rotation point (rotation)
		Point3d pivot = RvUtilGeom.additionne(eye, direction, m_canvas.distVisee());
		m_canvas.setRotationPivot(pivot.x, pivot.y, pivot.z, null);

  	
		// The default field of view set by the constructor is restored on every mode change.
		m_canvas.setFieldOfView(canvas().getDefaultFieldOfView());

  	forcePanelToRedraw();
  }
  
  /**
   * Set walk or fly, modes. Other modes are not supported for now
   * @see CameraManipulator.ManipTypes
   * @param moveType
   */
  public void setMoveType(CameraManipulator.ManipTypes moveType)
  {
  	// Any other value, including null, throws before storing, so m_moveType and the superclass
  	// mode stay FLY or WALK.
  	if (moveType != CameraManipulator.ManipTypes.FLY && moveType != CameraManipulator.ManipTypes.WALK)
			throw new UnsupportedOperationException("3D panel only supports walk and fly modes");
  	m_moveType = moveType;
  	refreshMoveType();
  }
  

  /**
   * Move the camera vertically in order to position it at human height above the ground
   * @return true if it succeeded, False if it couldn't find ground below
   */
  public boolean adjustToHumanHeight()
  {
  	RvCanvas3D canvas = canvas();
  	Mat4d mtx = canvas.getLookAtInCommonSystem();
  	Point3d ptEyeCommon = RvMatrixTransformation.getTranslation(mtx);
  	Float fGroundY = computeGroundBelow(ptEyeCommon, canvas);
  	if (fGroundY == null)
  		return false;
  	float fHumanHeight = RvConfiguration.getHeightHuman();
  	// Only the vertical coordinate changes: the new eye keeps its x and z and is built from the
  	// ground point, the up vector and the configured human height.
  	Point3d ptGround = new Point3d(ptEyeCommon.x, fGroundY, ptEyeCommon.z);
  	Vector3d vUp = new Vector3d(0, 1, 0);
  	ptEyeCommon = RvUtilGeom.additionne(ptGround, vUp, fHumanHeight);

  	// Only the translation of the look-at matrix is replaced, so the viewing orientation is kept.
  	RvMatrixTransformation.setTranslation(mtx, ptEyeCommon);
  	canvas.setLookAt(mtx, null, true);
  	return true;
  }

  /**
   * Detect the altitude of the ground below the given point by doing a ray cast downwards
   * @return the elevation of the ground, or null if nothing was found
   */
  public static Float computeGroundBelow(@NotNull Point3d ptEye, @NotNull RvCanvas3D canvas)
  {
  	Vector3d vDown = new Vector3d(0, -1, 0);
  	RvPickPointInfo info = canvas.getSceneGraphManager().rayCastItems(ptEye, vDown);
  	// An item hit supplies the Y of its record's coordinates; no hit gives null.
  	Float yItem = (info != null) ? new Float(info.getRecord().getCoordsD().y) : null;

  	Float yCloud = computeCloudPointRayIntersect(ptEye, vDown, canvas);

  	Float yResult = null;
  	if (yCloud == null && yItem == null)
  	{
  		Rvlog.logger.warn("Couldn't stand on anything at: " + RvTransformations.motorToReal(ptEye));
  		return null;
  	}
  	else if (yCloud == null)
  	{
  		yResult = yItem;
  	}
	else if (yItem == null)
	{
		yResult = yCloud;
	}
	else
	{
  		// When both hit, the one vertically closer to the eye wins: with eye y 10, cloud 8 and
  		// item 2 the distances are 2 and 8, so 8 is returned.
  		double yElevCloud = Math.abs(yCloud-ptEye.y);
  		double yElevItem = Math.abs(yItem-ptEye.y);
		yResult = (yElevCloud < yElevItem) ? yCloud : yItem;
	}

	Rvlog.logger.debug(String.format("Detected ground at elevation %.2f ", yResult));
	return yResult;
  }
  
  @Override
	protected void rotateToLookAt(Point3d pointInSight, RvDEElement element, boolean doZoom)
  {
  	// The superclass only rotates here, receiving no element and no zoom; zooming is handled
  	// below.
  	super.rotateToLookAt(pointInSight, null, false);

  	if (doZoom)
  	{
  		// Without an element the camera is moved 1.5 units from the point along the unit vector
  		// RvUtilGeom.vecteurUnitaire gives for the point and the current position, still looking
  		// at the point; with an element, the canvas frames its bounding box.
  		if (element == null)
  		{
  			Point3d pos = canvas().viewPositionInCommonSystem();
  			Vector3d dir = RvUtilGeom.vecteurUnitaire(pointInSight, pos);
  			dir.scale(1.5);
  			pos = RvUtilGeom.additionne(pointInSight, dir);
  			canvas().setLookAt(pos, null, pointInSight,
  				null, false, false);
  		}
  		else
  		{
  			canvas().useSuggestedLookAt(element.getBoundingBox(), element.getRelatedProject(), false);
  		}
  	}
		// Rotate around this point when clicked
  	canvas().setRotationPivot(pointInSight, null);
  }

  /**
   * Average elevation of the point cloud hit by rays cast from around the given point
   * @param ptEye Eye
   * @return The averaged intersection, or null if not found
   */
  @Nullable
  public static Float computeCloudPointRayIntersect(@NotNull Point3d ptEye, @NotNull Vector3d vDir,
  	@NotNull RvCanvas3D canvas)
  {
  	// Casts a 3 by 3 grid of parallel rays spaced 0.15 apart in X and Z around the eye and
  	// averages the Y of every cloud hit; hits at 1.0, 1.2 and 1.1 average to 1.1. Misses are
  	// ignored, and null means no ray hit.
  	boolean bOnlyLoadedNodes = false;
  	float yResult = 0;
  	int iNumPts = 0;
  	float dx = .15f; // iterate over a rectangle to average it out
  	for (int i = -1; i < 2; ++i)
  		for (int j = -1; j < 2; ++j)
  		{
  			Point3d ptSrc = new Point3d(ptEye.x + i*dx, ptEye.y, ptEye.z + j*dx);
  			RvPickRayParam pickRayParam = new RvPickRayParam(ptSrc, vDir);
  			RvPickPointInfo pickInfo = canvas.getHoveredPointOfTheCloud(pickRayParam, 2, false, 0, bOnlyLoadedNodes);
  			if (pickInfo != null && pickInfo.getPoint() != null)
  			{
  				yResult += pickInfo.getPoint().yf();
  				++iNumPts;
  			}
		}

  	if (iNumPts == 0)
		return null;

  	yResult /= iNumPts;
  	return yResult;
  }

  

  @Override
	protected boolean processDropInternal(DropTargetDropEvent e)
	{
		// Accepts only tree-table objects that allow moving while an app state is current; any
		// failure to read the transfer data returns false.
		Transferable tr = e.getTransferable();

		RvTreeTableUserObject childInfo;
		try
		{
			childInfo = (RvTreeTableUserObject)tr.getTransferData(RvTreeTableUserObject.INFO_FLAVOR);
		}
		catch (Exception ex)
		{
			Rvlog.logger.debug(Rvlog.toString(ex));
			return false;
		}

		if (!childInfo.allowsMove())
			return false;

		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return false;
		
		IRvTreeTableComponent data = childInfo.getTreeTableComponent();

		// Model structure nodes are spawned into this panel; other movable components are still
		// accepted with true, and nothing else happens to them here.
		if (data instanceof RvModelStructureNode)
			((RvModelStructureNode)data).spawn(this);
		
		return true;
	}
	
}
