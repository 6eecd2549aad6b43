/*
 * Models a two-sided hole element whose kind, held in m_holeType, is either a box with four-vertex
 * rectangular faces (1) or a cylinder whose end circles pass through three vertices per face (2).
 * processTheoricData_DUM builds the theoretical geometry from m_theoricCartesian and the
 * theoretical lengths. The measured vertices of each face live in the front and back lists, and
 * calculateInnerFields turns them into per-face frames, centers, radii, lengths and circles.
 * Drawing is routed by canvas type to POV, 3D or control-panel routines, while editing, overlays
 * and picking address vertices by one global index that counts all front vertices before the back
 * ones. Both the text reader and the binary reader follow loading with processTheoricData_DUM,
 * calculateInnerFields and processFitAlgoData_DUM in that order, and compliance, export and
 * detection parameters then read the resulting frames.
 */
package orys.object;

import algo.detection.RvAlgoCircle;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvTriangleCalculator;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.swing.JOptionPane;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;
import orys.orga.RvAlgoDAC;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;
import pov.RvLocator;
import pov.RvPov;
import properties.IProperty;
import properties.TypeField;
import rv3D.NotNull;
import rv3D.Reflect;
import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import util.RvTranslation;
import util.components.dialogs.RvFloatFieldDialog;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;
import util.pointcloud.RvPointCloudBranchGroup;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

@SuppressWarnings("serial")
public class RvHoleItem extends RvElementGCItem {
	/**
	 * Identifier handed back by classId(), so it stays fixed for every instance of this element
	 * kind.
	 */
	public static final int classId=3502;
	
	/**
	 * Hole kinds stored in m_holeType: 1 selects the box geometry with four-vertex rectangular
	 * faces and 2 the cylinder whose circles pass through three vertices. Many switches below test
	 * the raw numbers 1 and 2 rather than these constants, so changing the constant values would
	 * silently split the two sets of branches.
	 */
	public static final int TYPE_TREMIE=1;
	public static final int TYPE_FOURREAU=2;
	
	private static final float manipulatorSizeRatio=0.15f;
	
	/**
	 * Defaults to 1. When a theoric data manager exists, processTheoricData_DUM sets it again from
	 * the HOLE TYPE entry, and because both the text and the binary readers call that method after
	 * reading, the theoric entry wins over any stored value. A value other than 1 or 2 reaches
	 * only the default branches of the dispatch switches.
	 */
	private int m_holeType=1;
	
    /**
     * Name of the locator used for side 1. It is filled from the first best-visible front name
     * only while it is null or empty, by processTheoricData_DUM and updateVisibilities, and
     * getDetectionEntryParameters returns null for side 1 while it is still null.
     */
    private String m_srcLocatorNameFront = null;
	private String m_srcLocatorNameBack = null;													// Source locator name for the back side

    /**
     * Ordered best-visible locator names for side 1, first entry preferred. Null means no
     * visibility result has been stored. checkVisibilityChanged compares fresh results against
     * this list, and the description writer joins it with # characters.
     */
    private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
	private ArrayList<String> m_bestVisibleLocatorNamesBack = null;									// List of locators names best visible for the side b
	  
	  /**
	   * Group recreated on each processTheoricData_DUM call that has a theoric frame; the
	   * theoretical primitive for the current hole type is linked into it before being shaped.
	   */
	  private RvDEItemGroup m_theoricGroup=null;
    /**
     * Theoretical primitive for type 2. Only the primitive matching the hole type is built by
     * processTheoricData_DUM, and the bounding, distance, center and selection methods consult the
     * one matching m_holeType.
     */
    private RvGenericCylinderItem m_theoricCylinder = null;
	  /**
	   * Theoretical primitive for type 1, a box extruded from four corners at local Z = -N/2 with
	   * depth m_theoricLengthN.
	   */
	  private RvGenericBoxItem m_theoricBox=null;
	  
    /**
     * Copy of the theoric data's SRC LOCATOR NAME entry, taken after that entry may have been
     * seeded from the best visible locator in the same call.
     */
    private String m_theoricSourceLocatorName=null;
    
    /**
     * Reported by clashDetectionProcessed and its string form, and stored in the text description
     * as 1 or 0; the reader treats any value other than exactly 1 as false.
     */
    private boolean m_bClashDetectionProcessed = false;
	// Number of clash points inside
	private int m_nbClashPointsInside=0;
    
    /**
     * Both constructors allocate this list and the two bounding boxes empty before anything else
     * can read them.
     */
    private ArrayList<Points.Point4f> m_clashPoints = null;
    private RvBoundingBox m_clashPointsBB = null;
    private RvBoundingBox2D m_clashPointsBB2D = null;
	
	/**
	 * Created by initializeCustomFields; synchronizeParametersWithAppState reads its point
	 * attributes, so the appearance must exist before that method runs.
	 */
	protected Appearance m_pointCloudAppearance=null;
	
	/**
	 * Three point sizes, index 0 from the app state and indices 1 and 2 from configuration; only
	 * index 0 is written into the point attributes.
	 */
	protected double m_pointSizes[] = new double[3];
	protected Col3f m_basisColor = new Col3f(0.8f,0,0);
	protected double m_gammaCorrection=1;
	protected boolean m_bEnableAntialiasing=false;
	
	/**
	 * Returned by nbPoints3DInShape; starts at 0.
	 */
	protected int m_nbPoints3DInShape=0;
	
	/**
	 * Measured vertices of side 1: four for a box hole and three for a cylinder hole once created.
	 * The global vertex index numbers these first and the back list after them, so a list of four
	 * makes the back vertices 4 to 7.
	 */
	private List<Points.Point3f> m_calculatedVerticesFront=new ArrayList<Points.Point3f>();					// Calculated vertices points for the side A 
    /**
     * Measured vertices of side 2; several index helpers take the per-side count from the front
     * list, so both lists are expected to hold the same number of points.
     */
    private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<>();
    /**
     * Circle polygons rebuilt by calculateInnerFields_Fourreau from each side's calculated frame
     * and radius through RvUtilModel3D.getCircle; they supply outlines, faces and side walls for
     * cylinder holes.
     */
    private List<Points.Point3f> m_calculatedCircleFront = new ArrayList<>();
    private List<Point3f> m_calculatedCircleBack = new ArrayList<>();
	/**
	 * Built only in the cylinder branch of processTheoricData_DUM; Arrays.asList wraps the
	 * returned array in a fixed-size list.
	 */
	private List<Points.Point3f> m_theoricCircleFront = new ArrayList<Points.Point3f>();						// CAD contour, side A
	private List<Points.Point3f> m_theoricCircleBack = new ArrayList<Points.Point3f>();							// CAD contour, side B
	private Points.Point3f m_calculatedCenterFront=null;												// Calculated Center point for the side A  in case of Circle type hole
	private Points.Point3f m_calculatedCenterBack=null;													// Calculated Center point for the side B  in case of Circle type hole
    /**
     * Circumradius of the first three front vertices when real data exists, or of the entered face
     * during creation, in which case it is copied to the back radius;
     * applyActionChangeDiameterFourreau opens its dialog at twice the larger of the two radii.
     */
    private double m_calculatedRadiusFront = 0.0d;
	private double m_calculatedRadiusBack=0.;														// Calculated Radius for the side B  in case of Circle type hole

    /**
     * Per-side extents: for a box hole the distances from vertex 0 to 1 (U) and from vertex 1 to 2
     * (V), for a cylinder hole both equal twice the radius. getValuesAsMapStrings exports them as
     * width and height.
     */
    private double m_calculatedLengthUFront = 0.0d;
	private double m_calculatedLengthVFront = 0;
	private double m_calculatedLengthUBack = 0;
	private double m_calculatedLengthVBack = 0;
	
    // cote saisi pour la creation (1 : front)
    private int m_pivotSideUsedForCreation = 1;

    /**
     * Direction flag used while real data is absent: the value 1 and any other value place the
     * opposite face on opposite sides of the entered face along its normal. Both
     * initializeRealStructureFromTheoric_DUM helpers reset it to 1.
     */
    private int m_sensN = 1;
	
    /**
     * Per-side calculated frames: origin at the face center, X and Y in the face plane. Compliance
     * compares them with the theoretical frames, export reads their origin and axes, and
     * getCalculatedCartesian hands them out.
     */
    private RvCartesianSystem m_calculatedCartesianFront = null;
	private RvCartesianSystem m_calculatedCartesianBack = null;
    /**
     * Theoretical face frames built by processTheoricData_DUM: m_theoricCartesian moved by +N/2
     * (front) or -N/2 (back) along its Z axis, keeping its X and Y axes.
     */
    private RvCartesianSystem m_theoricCartesianFront = null;
	private RvCartesianSystem m_theoricCartesianBack = null;
	
	public int holeType()
	{
		return m_holeType;
	}
	
	/**
	 * Both representation getters return null; this element keeps its geometry in the per-side
	 * vertex lists, circles and frames instead.
	 */
	@Override
	public List<Points.Point3f> getTheoricRepresentation()
	{
		return null;
	}

	@Override
	public List<Points.Point3f> getCalculatedRepresentation()
	{
		return null;
	}
	
	@Override
	public RvCartesianSystem getCalculatedCartesian(int iSide)
	{
		// Side 1 maps to the front frame and 2 to the back frame; any other number returns null,
		// as does either side before calculateInnerFields has built it.
		switch(iSide)
		{
		case 1 : return m_calculatedCartesianFront;
		case 2 : return m_calculatedCartesianBack;
		default : return null;
		}
	}
	
	public int nbClashPointsInside() { return m_nbClashPointsInside; }
	/**
	 * A zero count gives an empty string; any other count gives its decimal text.
	 */
	public String nbClashPointsInsideStr() { if(m_nbClashPointsInside==0) return ""; 
	return String.valueOf(m_nbClashPointsInside); 
	}
	public boolean clashDetectionProcessed() {return m_bClashDetectionProcessed;} 
	
	/**
	 * Two fixed words for table display: PROCESSED when the flag is true, UNPROCESSED otherwise.
	 */
	public String clashDetectionProcessedStr() {
		if(m_bClashDetectionProcessed) return "PROCESSED"; 
		else return "UNPROCESSED";
	}
	
	@Override
	public String sourceLocatorName(int side)
	{
		// Side 1 reads the front name and every other value, including 0 or 3, reads the back
		// name; the possibly null name is passed through RvUtil.getSecureString.
		if (side==1)
			return RvUtil.getSecureString(m_srcLocatorNameFront);
		else
			return RvUtil.getSecureString(m_srcLocatorNameBack);
	}
	
	
	/**
	 * The no-argument form does not call setProject, so the point-cloud appearance is not created
	 * here; only the two-sided flag and the empty clash containers are set, and a project must be
	 * attached before appearance syncing.
	 */
	public RvHoleItem()
  {
		super();
		 m_bIsTwoSided=true;
		 m_clashPoints= new ArrayList<Points.Point4f>();
	      m_clashPointsBB= new RvBoundingBox();
	      m_clashPointsBB2D= new RvBoundingBox2D();     
  }
  
  /**
   * Sets the two-sided flag, turns picking contribution off, then calls setProject, which sets the
   * flag again and creates the custom fields; the clash containers are allocated afterwards.
   */
  public RvHoleItem(RvAppState appState,RvProject project)
  {
		super(appState,project);
		 m_bIsTwoSided=true;
		 setPickingContributor(false,false);
	     setProject(appState,project);
	     
	     m_clashPoints= new ArrayList<Points.Point4f>();
	     m_clashPointsBB= new RvBoundingBox();
	     m_clashPointsBB2D= new RvBoundingBox2D();     
	  }
 
  /**
   * Reasserts m_bIsTwoSided after the superclass call, in case that call changes it, then creates
   * the appearance and syncs it through initializeCustomFields.
   */
  @Override
    public void setProject(RvAppState appState,RvProject project)
    {
        super.setProject(appState,project);
        m_bIsTwoSided=true;
        initializeCustomFields();
        
    }

  @Override
  public void initializeCustomFields()
  {
  	 // Show mode is forced to GLOBAL, then the appearance is created before the sync call, which
  	 // dereferences its point attributes.
  	 setShowMode_DUM(RvAppState.ItemShowMode.GLOBAL);
  	 m_pointCloudAppearance = new Appearance();
  	 m_pointCloudAppearance.setPointAttributes(RvPointCloudBranchGroup.getDefautlPatt());
     synchronizeParametersWithAppState(false);
  }
  
  @Override
  public void synchronizeParametersWithAppState(boolean bUpdateAppearance)
  {
  	// High-resolution size comes from the app state; the medium and low sizes, gamma and
  	// antialiasing come from configuration entries cast to Double and Integer, so those entries
  	// must exist with those types or unboxing fails.
  	double pointSizes[] = new double[3];
  	
  	double val=appState().getPointCloudPointSizeHR();
  	pointSizes[0]=val;
  	val = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE MR");
  	pointSizes[1]=val;
  	val = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE LR");
  	pointSizes[2]=val;

  	double gammaCorrection = (Double)appState().configurationManager().getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
  	int antialiasing = (Integer)appState().configurationManager().getConfigurationItem("POINT CLOUD ANTIALIASING");
  	
  	m_pointSizes= new double[3];
  	for(int i=0;i<3;i++) m_pointSizes[i]=pointSizes[i];
  	m_gammaCorrection=gammaCorrection;
  	// Any nonzero antialiasing setting enables it; only 0 disables it.
  	m_bEnableAntialiasing=(antialiasing!=0);
  	
  	PointAttributes patt = m_pointCloudAppearance.getPointAttributes();
  	
  	patt.setPointAntialiasingEnable(m_bEnableAntialiasing);
  	// The point size applied is the high-resolution one at index 0; the other two sizes are stored
  	// but not applied here.
  	patt.setPointSize((float)(m_pointSizes[0]));
  	
  	// The appearance event fires before the override color is updated, and the color change itself
  	// fires no event.
  	if(bUpdateAppearance)
  		fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED,false);
  	
  	// Overall compliance picks the color: 1 gives green, 0 red, and any other result, such as -1
  	// for unknown, keeps yellow.
  	Color basisCol = new Color(255,255,0); // << YELLOW
  	if(isAllCompliant()==1) basisCol=new Color(0,255,0); // << GREEN
  	else
  		if(isAllCompliant()==0) basisCol=new Color(255,0,0); // << RED
  	setOverrideColor(basisCol,false,false);
  	
  }
  
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		// After the superclass step, the method stops when no theoric data manager exists, leaving
		// type, primitives and theoretical frames as they were.
		super.processTheoricData_DUM(messageMgr);
		if(m_theoricDataManager==null) return;
		
		// When no combined best-visible list exists yet, the best visible locator's name is
		// written into the theoric data as SRC LOCATOR NAME and the item is no longer drawn by
		// default.
		if (m_bestVisibleLocatorNames==null)
		{
			RvLocator srcLocator=getBestVisibleLocator(true,false,true);
			m_theoricDataManager.setConfigurationItem("SRC LOCATOR NAME",srcLocator.name());
			setDrawnByDefault_DUM(false);
		}
		
		// The type is reset to 1 first, so an absent HOLE TYPE entry or any text other than
		// exactly FOURREAU gives the box type.
		m_holeType=TYPE_TREMIE;
		String holeTypeStr=(String)m_theoricDataManager.getConfigurationItem("HOLE TYPE");
		if(holeTypeStr!=null) if(holeTypeStr.equals("FOURREAU")) m_holeType=TYPE_FOURREAU;
		
		m_theoricSourceLocatorName=(String)m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
		
		// Only an empty or null name is replaced, and only by the first entry of a non-empty list,
		// so a name restored from a description or chosen earlier is kept.
		if (m_srcLocatorNameFront==null || m_srcLocatorNameFront.isEmpty() )
		{
			if(m_bestVisibleLocatorNamesFront!=null) if(m_bestVisibleLocatorNamesFront.size()>0) m_srcLocatorNameFront=m_bestVisibleLocatorNamesFront.get(0);
		}
		
		if (m_srcLocatorNameBack==null || m_srcLocatorNameBack.isEmpty() )
		{
			if (m_bestVisibleLocatorNamesBack!=null) if(m_bestVisibleLocatorNamesBack.size()>0) m_srcLocatorNameBack=m_bestVisibleLocatorNamesBack.get(0);
		}
		
		// Theoretical primitives and face frames are built only with a theoric frame; without one
		// they keep the values from any earlier call.
		if(m_theoricCartesian!=null)
		{
			m_theoricGroup = new RvDEItemGroup(null);
			m_theoricGroup.setColor_DUM(Color.YELLOW);
			switch(m_holeType)
			{
			case TYPE_TREMIE : 
					double dU = RvDUS.tremieToleranceUV;
					double dN = RvDUS.tremieToleranceN;
					
					m_theoricBox=new RvGenericBoxItem();
					m_theoricGroup.linkItemToGroup_DUM(m_theoricBox);
					// Four corners of the face at local Z = -N/2, in the order (-U/2,-V/2),
					// (+U/2,-V/2), (+U/2,+V/2), (-U/2,+V/2). For U=1, V=0.5, N=0.2 they are local
					// (-0.5,-0.25,-0.1), (0.5,-0.25,-0.1), (0.5,0.25,-0.1) and (-0.5,0.25,-0.1);
					// set_DUM receives them with N as the box depth.
					ArrayList<Points.Point3f> vertices = new ArrayList<Points.Point3f>();
					Points.Point3f P=new Points.Point3f();
					m_theoricCartesian.localToGlobal(-0.5*m_theoricLengthU,-0.5*m_theoricLengthV,-m_theoricLengthN/2.0,P);
					vertices.add(P);
					P=new Points.Point3f();
					m_theoricCartesian.localToGlobal(+0.5*m_theoricLengthU,-0.5*m_theoricLengthV,-m_theoricLengthN/2.0,P);
					vertices.add(P);
					P=new Points.Point3f();
					m_theoricCartesian.localToGlobal(+0.5*m_theoricLengthU,+0.5*m_theoricLengthV,-m_theoricLengthN/2.0,P);
					vertices.add(P);
					P=new Points.Point3f();
					m_theoricCartesian.localToGlobal(-0.5*m_theoricLengthU,+0.5*m_theoricLengthV,-m_theoricLengthN/2.0,P);
					vertices.add(P);
					m_theoricBox.set_DUM(vertices, m_theoricLengthN);
					m_theoricBox.doneCreating_DUM();
					
					// CARTESIAN / FRONT FACE
					m_theoricCartesianFront=new RvCartesianSystem();
					// The front face origin lies at local Z = +N/2 and the back at -N/2, and both
					// reuse the theoric X and Y axes, so the theoretical front and back frames are
					// parallel.
					m_theoricCartesianFront.setOrigin(m_theoricCartesian.localToGlobal(0, 0, +0.5*m_theoricLengthN));
					m_theoricCartesianFront.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
					
					// CARTESIAN / BACK FACE
					m_theoricCartesianBack=new RvCartesianSystem();
					m_theoricCartesianBack.setOrigin(m_theoricCartesian.localToGlobal(0, 0, -0.5*m_theoricLengthN));
					m_theoricCartesianBack.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
					break;
			case TYPE_FOURREAU : 
					dU = RvDUS.fourreauToleranceUV;
					dN = RvDUS.fourreauToleranceN;
					
					// For this type m_theoricLengthU holds the diameter, so U = 0.2 gives a
					// theoretical radius of 0.1.
					double theoricRadius=0.5*m_theoricLengthU;
					
					m_theoricCylinder = new RvGenericCylinderItem();
					m_theoricGroup.linkItemToGroup_DUM(m_theoricCylinder);
					
					// The cylinder axis runs from local Z = -N/2 to +N/2 through the frame origin,
					// matching the front and back face origins built below.
					Points.Point3d C1=m_theoricCartesian.localToGlobal(0,0,-m_theoricLengthN/2.0);
					Points.Point3d C2=m_theoricCartesian.localToGlobal(0,0,+m_theoricLengthN/2.0);
					
					// Inner fields are computed and the cylinder marked fully created right after
					// it is shaped, so its bounding box and distance queries can be used at once.
					m_theoricCylinder.set_DUM(C1,C2,theoricRadius);
					m_theoricCylinder.calculateInnerFields();
					m_theoricCylinder.setFullyCreated(true);
					
					// CARTESIAN / FRONT FACE
					m_theoricCartesianFront=new RvCartesianSystem();
					m_theoricCartesianFront.setOrigin(m_theoricCartesian.localToGlobal(0, 0, +0.5*m_theoricLengthN));
					m_theoricCartesianFront.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
					
					// The theoretical front circle has radius U/2 around the front face origin;
					// the control panel draws it as the theoretical contour.
					m_theoricCircleFront = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianFront,0.5*m_theoricLengthU, 90));
					
					// CARTESIAN / BACK FACE
					m_theoricCartesianBack=new RvCartesianSystem();
					m_theoricCartesianBack.setOrigin(m_theoricCartesian.localToGlobal(0, 0, -0.5*m_theoricLengthN));
					m_theoricCartesianBack.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
					
					m_theoricCircleBack = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianBack,0.5*m_theoricLengthU, 90));
					break;
			}
		}
  }

//=============================================================
//
//SECTION : COLOR STYLES AND APPEARANCE
//
//=============================================================
	
	@Override
	public boolean setOverrideColor(Color col,boolean bFireEvent,boolean bFireEventRedrawShapeInPanels)
	{
		// The superclass is always called with both event flags false; only the panel-redraw flag
		// leads to an APPEARANCE_MODIFIED event, and bFireEvent changes nothing here.
		boolean bChanged=super.setOverrideColor(col,false,false);
		if(bFireEventRedrawShapeInPanels)fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED,false);
		return bChanged;
	}

	
	@Override
	public void addShapeBG(BranchGroup bg,RvCanvas3D canvas,RvDEItemShapeManager mgrShapeBG)
	{
		// Theoretical display follows RvDUS.displayTheoric; the picked-element support shape is
		// added after the hole's own shapes.
		addShapeToBranchGroup(bg, canvas,RvDUS.displayTheoric,true,true,true,false,false,true);
  	addPickedElementSupportShapeIfNeeded(bg, canvas);
	}
  
  // DISPATCHES THE DRAWING TO THE CONTROL PANEL SHAPES
  // OR TO addShapeToBranchGroup_POV / addShapeToBranchGroup_VIEW3D DEPENDING ON THE PANEL TYPE
  //
  private boolean addShapeToBranchGroup(BranchGroup bg,RvCanvas3D canvas,boolean bDrawTheoric,boolean bDrawArrow,boolean bDrawVertices,boolean bDrawOutlines,boolean bForceAsNotSelectedOrHovered,boolean bForceAsStandardBehavior,boolean bAllowSemiTransparency)
  {
  	// The canvas context decides the route: element control panels get the type-specific
  	// control-panel drawing with the context's side and mode, while other canvases are routed by
  	// their frame type, which stays VIEW3D when the canvas or its panel is null.
  	boolean bSomethingWasDone=false;
  	
  	// CONTROLPANEL ?
  	
  	RvElementGCPanelContext displayContext=new RvElementGCPanelContext(canvas);
  	
  	if(displayContext.isElementGCPanel())
  	{
  		int displayMode=displayContext.displayMode;
  		int displayModeUp=displayContext.displayModeUp;
  		int displaySide=displayContext.displaySide;
  		
  		// Only types 1 and 2 draw in the control panel; any other type adds nothing on this path.
  		switch(m_holeType)
  		{
  		case TYPE_TREMIE : addShapeManager_controlPanel_Tremie(bg,canvas,displaySide,displayMode);
  		break;
  		case TYPE_FOURREAU : addShapeManager_controlPanel_Fourreau(bg,canvas,displaySide,displayMode);
  		break;
  		}
  		
  	}
  	else // << VIEWPANEL
  	{
  		RvAppState.FrameType drawingType=RvAppState.FrameType.VIEW3D;
  		if (canvas!=null) if (canvas.panel()!=null) drawingType=canvas.panel().frameType();
  		
  		switch(drawingType)
  		{
  		case POV :
  			addShapeToBranchGroup_POV(bg,canvas,0);
  			break;
  			
  		case VIEW3D :
  			// In ordinary 3D views outlines and vertices are drawn but side walls are not, and
  			// selection state and behavior come from the item itself.
  			addShapeToBranchGroup_VIEW3D(bg, canvas,RvDUS.displayTheoric,true,true,false,false,false,true,0);
  			break;
  		}
  	}
  	return bSomethingWasDone;
  }
  
  
  /**
   * The triangle count parameter is passed through to the type routines, which do not read it.
   */
  public void addShapeToBranchGroup_POV(BranchGroup bg,RvCanvas3D canvas,int nbCurrentlyDisplayedTriangles)
  {
  	switch(m_holeType)
  	{
  	case TYPE_TREMIE : addShapeToBranchGroup_POV_Tremie(bg,canvas,nbCurrentlyDisplayedTriangles);
  	break;
  	case TYPE_FOURREAU : addShapeToBranchGroup_POV_Fourreau(bg,canvas,nbCurrentlyDisplayedTriangles);
  	break;
  	}
  }
 
  
  public void addShapeToBranchGroup_POV_Tremie(BranchGroup bg,RvCanvas3D canvas,int nbCurrentlyDisplayedTriangles)
  {
  	// The theoretical box branch group gets this hole as user data, so a pick reaching that group
  	// yields the hole rather than the box primitive.
  	if(m_theoricBox!=null)
  	{
  		RvDEItemShapeManager mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas,this);
  		BranchGroup boxShp = mgrShapeBG.itemBranchGroup;
  		if(boxShp!=null)
  		{
  			boxShp.setUserData(this);
  			bg.addChild(boxShp);
  		}
  	}
  	
  	// Selection, hover and behavior type are read once and shared by every helper call below.
  	boolean isSelected = isSelected();
  	boolean isHovered = isHovered();
  	String behaviorType = getBehaviorType(canvas.panel());
  	
  	// Calculated faces are drawn only once real data exists; their color is taken from the
  	// unselected material of the compliant or not-compliant style, whatever the selection state.
  	if(m_realDataAvailable)
  	{
  		String paramDrawStyle="CALCULATED NOT COMPLIANT";
  		if (isAllCompliant()==1)
  			paramDrawStyle="CALCULATED COMPLIANT";
  		
  		Color col=RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,paramDrawStyle,null,canvas));

  		// CALCULATED FACES: OUTLINES, VERTICES AND SURFACES
  		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col,paramDrawStyle,true,false,0.0f,false,canvas, isSelected,isHovered,behaviorType);
  		// The selected vertex index passed here is the global one, while each list holds only one
  		// side's vertices.
  		RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront, col,selectedVertexIndex(),"",isPickable(),true,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createSurface(bg, m_calculatedVerticesFront, col,"SURFACE",isPickable(),false,canvas,isSelected,isHovered,behaviorType);
  		
  		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col,paramDrawStyle,true,false,0.0f,false,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack, col,selectedVertexIndex(),"",isPickable(),true,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createSurface(bg, m_calculatedVerticesBack, col,"SURFACE",isPickable(),false,canvas,isSelected,isHovered,behaviorType);
  	}
  }
  
 public void addShapeToBranchGroup_POV_Fourreau(BranchGroup bg,RvCanvas3D canvas,int nbCurrentlyDisplayedTriangles)
  {
  	// Cylinder holes draw the circles as outline and surface and the three defining vertices of
  	// each face as points.
  	if(m_theoricCylinder!=null)
  	{
  		RvDEItemShapeManager mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas,this);
  		BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
  		if(cylShp!=null)
  		{
  			cylShp.setUserData(this);
  			bg.addChild(cylShp);
  		}
  	}
  	
  	boolean isSelected = isSelected();
  	boolean isHovered = isHovered();
  	String behaviorType = getBehaviorType(canvas.panel());
  	
  	if(m_realDataAvailable)
  	{
  		String paramDrawStyle="CALCULATED NOT COMPLIANT";
  		if (isAllCompliant()==1)
  			paramDrawStyle="CALCULATED COMPLIANT";
  		
  		Color col=RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,paramDrawStyle,null,canvas));
  		
  		// OUTLINES FRONT FACE
  		if(m_calculatedCircleFront!=null)
  		{
	  		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleFront, col,paramDrawStyle,true,false,0.0f,false,canvas, isSelected,isHovered,behaviorType);
	  		RvDEItemHelper.createSurface(bg, m_calculatedCircleFront, col,"SURFACE",isPickable(),false,canvas,isSelected,isHovered,behaviorType);
  		}
  		
  		// OUTLINES BACK FACE
  		if(m_calculatedCircleBack!=null)
  		{
	  		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleBack, col,paramDrawStyle,true,false,0.0f,false,canvas, isSelected,isHovered,behaviorType);
	  		RvDEItemHelper.createSurface(bg, m_calculatedCircleBack, col,"SURFACE",isPickable(),false,canvas,isSelected,isHovered,behaviorType);
  		}
  		
  		if(m_calculatedVerticesFront!=null)
	      RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront, col,selectedVertexIndex(),"",isPickable(),true,canvas, isSelected,isHovered,behaviorType);
  		
  		if(m_calculatedVerticesBack!=null)
  		RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack, col,selectedVertexIndex(),"",isPickable(),true,canvas, isSelected,isHovered,behaviorType);
  	}
  }
  
	public boolean addShapeToBranchGroup_VIEW3D(BranchGroup bg,RvCanvas3D canvas,boolean bDrawTheoric,boolean bDrawVertices,boolean bDrawOutlines,boolean bDrawSides,boolean bForceAsNotSelectedOrHovered,boolean bForceAsStandardBehavior,boolean bAllowSemiTransparency,int nbCurrentlyDisplayedTriangles)
	{
		// Types other than 1 and 2 draw nothing and report false.
		switch(m_holeType)
		{
  	case TYPE_TREMIE : return addShapeToBranchGroup_VIEW3D_Tremie(bg,canvas,bDrawTheoric,bDrawVertices,bDrawOutlines,bDrawSides,bForceAsNotSelectedOrHovered,bForceAsStandardBehavior,bAllowSemiTransparency,nbCurrentlyDisplayedTriangles);
  	case TYPE_FOURREAU : return addShapeToBranchGroup_VIEW3D_Fourreau(bg,canvas,bDrawTheoric,bDrawVertices,bDrawOutlines,bDrawSides,bForceAsNotSelectedOrHovered,bForceAsStandardBehavior,bAllowSemiTransparency,nbCurrentlyDisplayedTriangles);
		}
		return false;
	}

    //<editor-fold desc="GRAPHICS SHAPES" defaultstate="collapsed">
    //</editor-fold>

    /**
     * Add shape to branch group (FOURREAU)
     */
    public boolean addShapeToBranchGroup_VIEW3D_Fourreau(
            BranchGroup bg,
            RvCanvas3D canvas,
            boolean bDrawTheoric,
            boolean bDrawVertices,
            boolean bDrawOutlines,
            boolean bDrawSides,
            boolean bForceAsNotSelectedOrHovered,
            boolean bForceAsStandardBehavior,
            boolean bAllowSemiTransparency,
            int nbCurrentlyDisplayedTriangles
    ) {
        // Element status ranks selected above hovered; forcing not-selected clears both, and
        // forcing standard behavior passes an empty behavior type to every helper.
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null) {
            drawingType = canvas.panel().frameType();
        }

        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == 1) {
            paramDrawStyle = "CALCULATED COMPLIANT";
        }
        boolean isSelected = bForceAsNotSelectedOrHovered ? false : isSelected();
        boolean isHovered = bForceAsNotSelectedOrHovered ? false : isHovered();
        String behaviorType = bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel());

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered) {
            status = RvAppState.ElementStatus.HOVERED;
        }

        boolean bSomethingWasDone = false;

        // The theoretical cylinder is added only when requested and built; a null branch group
        // from its shape manager leaves the result unchanged.
        if (bDrawTheoric) {
            if (m_theoricCylinder != null) {
                // Display theoric shape
                RvDEItemShapeManager mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas, this);
                BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
                if (cylShp != null) {
                    cylShp.setUserData(this);
                    bg.addChild(cylShp);
                    bSomethingWasDone = true;
                }
            }
        }

        // Calculated geometry appears only once real data exists; its color ignores selection, and
        // the selection status reaches only the face appearances.
        if (m_realDataAvailable) {
            // Only if real data are available

            Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, paramDrawStyle, null, canvas));

            //<editor-fold desc="FACES (FRONT)" defaultstate="collapsed">
            if (m_calculatedCircleFront != null) {
                // Outlines need only a non-null circle; faces below need at least three points to
                // be triangulated.
                if (bDrawOutlines) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleFront, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }

                // Display faces (front)
                if (m_calculatedCircleFront.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleFront, 0.0, 0.0, 0.0, false);

                    // Each face shape allows geometry reads, carries this hole as user data and
                    // follows the item's pickability; the front and back calls differ only in the
                    // boolean passed to getTriangulatedPolygon, false for the front and true for
                    // the back.
                    Shape3D shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="FACES (BACK)" defaultstate="collapsed">
            if (m_calculatedCircleBack != null) {
                if (bDrawOutlines) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleBack, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }

                // Display faces (back)
                if (m_calculatedCircleBack.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleBack, 0.0, 0.0, 0.0, true);

                    Shape3D shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="SIDES" defaultstate="collapsed">
            if (bDrawSides) {
                // Side walls need both circles with at least three points; back indices are taken
                // modulo the front size, so both circles must hold the same number of points.
                if (m_calculatedCircleFront != null && m_calculatedCircleFront.size() >= 3
                        && m_calculatedCircleBack != null && m_calculatedCircleBack.size() >= 3) {

                    for (int i = 0; i < m_calculatedCircleFront.size(); i++) {
                        ArrayList<Points.Point3f> lstSide = new ArrayList<>();
                        lstSide.add(m_calculatedCircleFront.get(i));
                        // Quad i joins front edge i to i+1 with the matching back edge; with four
                        // points the quads use pairs (0,1), (1,2), (2,3) and (3,0), the modulo
                        // closing the ring.
                        lstSide.add(m_calculatedCircleFront.get((i + 1) % m_calculatedCircleFront.size()));
                        lstSide.add(m_calculatedCircleBack.get((i + 1) % m_calculatedCircleFront.size()));
                        lstSide.add(m_calculatedCircleBack.get(i));

                        // Build appearance
                        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, null, Color.WHITE, canvas, bAllowSemiTransparency);
                        // Create triangulated polygon
                        GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(lstSide);

                        Shape3D shp = new Shape3D();
                        shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                        shp.setUserData(this);
                        shp.setPickable(isPickable());
                        shp.setAppearance(app1);
                        shp.setGeometry(ga);
                        bg.addChild(shp);

                    }
                    // The flag is set once after the loop, since at least three quads have been
                    // added by then.
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            // Display vertices (front)
            if (m_calculatedVerticesFront != null) {
                // Vertex markers use the global selected index and the item's pickability, one
                // call per side.
                if (bDrawVertices) {
                    RvDEItemHelper.createVerticesAsPoints(
                            bg, this.m_calculatedVerticesFront, col,
                            selectedVertexIndex(), "", isPickable(), true,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }

            // Display vertices (back)
            if (m_calculatedVerticesBack != null) {
                if (bDrawVertices) {
                    RvDEItemHelper.createVerticesAsPoints(
                            bg, this.m_calculatedVerticesBack, col,
                            selectedVertexIndex(), "", isPickable(), true,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }
        }
        return bSomethingWasDone;
    }

    /**
     * Add shape to branch group (TREMIE)
     */
    public boolean addShapeToBranchGroup_VIEW3D_Tremie(
            BranchGroup bg,
            RvCanvas3D canvas,
            boolean bDrawTheoric,
            boolean bDrawVertices,
            boolean bDrawOutlines,
            boolean bDrawSides,
            boolean bForceAsNotSelectedOrHovered,
            boolean bForceAsStandardBehavior,
            boolean bAllowSemiTransparency,
            int nbCurrentlyDisplayedTriangles
    ) {
        // Same structure as the cylinder routine, but faces, outlines and side walls use the four
        // calculated vertices directly instead of circles.
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null) {
            drawingType = canvas.panel().frameType();
        }

        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == 1) {
            paramDrawStyle = "CALCULATED COMPLIANT";
        }
        boolean isSelected = bForceAsNotSelectedOrHovered ? false : isSelected();
        boolean isHovered = bForceAsNotSelectedOrHovered ? false : isHovered();
        String behaviorType = bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel());

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered) {
            status = RvAppState.ElementStatus.HOVERED;
        }

        boolean bSomethingWasDone = false;

        if (bDrawTheoric) {
            if (m_theoricBox != null) {
                // Display theoric shape
                RvDEItemShapeManager mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas, this);
                BranchGroup boxShp = mgrShapeBG.itemBranchGroup;
                if (boxShp != null) {
                    boxShp.setUserData(this);
                    bg.addChild(boxShp);
                    bSomethingWasDone = true;
                }
            }
        }

        if (m_realDataAvailable) {
            // Only if real data are available

            Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, paramDrawStyle, null, canvas));

            //<editor-fold desc="FACES (FRONT)" defaultstate="collapsed">
            if (bDrawOutlines) {
                // Outlines and faces of a side are tested separately: outlines need a non-null
                // list, faces at least three vertices.
                if (m_calculatedVerticesFront != null) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }

            // Display faces (front)
            if (m_calculatedVerticesFront != null) {
                if (m_calculatedVerticesFront.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesFront, 0.0, 0.0, 0.0, false);

                    Shape3D shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="FACES (BACK)" defaultstate="collapsed">
            if (bDrawOutlines) {
                if (m_calculatedVerticesBack != null) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }

            // Display faces (back)
            if (m_calculatedVerticesBack != null) {
                if (m_calculatedVerticesBack.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesBack, 0.0, 0.0, 0.0, true);

                    Shape3D shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="SIDES" defaultstate="collapsed">
            if (bDrawSides) {
                // Side walls need both quads with at least three vertices; each wall takes back
                // indices modulo the back size.
                if (m_calculatedVerticesFront != null && m_calculatedVerticesFront.size() >= 3
                        && m_calculatedVerticesBack != null && m_calculatedVerticesBack.size() >= 3) {

                    for (int i = 0; i < m_calculatedVerticesFront.size(); i++) {
                        ArrayList<Points.Point3f> lstSide = new ArrayList<>();
                        lstSide.add(m_calculatedVerticesFront.get(i));
                        // For four vertices this yields four walls, the last one (i=3) joining
                        // front 3 and 0 with back 0 and 3.
                        lstSide.add(m_calculatedVerticesFront.get((i + 1) % m_calculatedVerticesFront.size()));
                        lstSide.add(m_calculatedVerticesBack.get((i + 1) % m_calculatedVerticesBack.size()));
                        lstSide.add(m_calculatedVerticesBack.get(i));

                        // Build appearance
                        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, null, Color.WHITE, canvas, bAllowSemiTransparency);
                        // Create triangulated polygon
                        GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(lstSide);

                        Shape3D shp = new Shape3D();
                        shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                        shp.setUserData(this);
                        shp.setPickable(isPickable());
                        shp.setAppearance(app1);
                        shp.setGeometry(ga);
                        bg.addChild(shp);

                    }
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>
        }
        return bSomethingWasDone;
    }

    @Override
    public void addShapeManager_controlPanel(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
        // Raw 1 and 2 select the routine; any other type draws nothing type-specific, but the
        // picked-element support shape is still added afterwards.
        switch (m_holeType) {
            case 1:
                this.addShapeManager_controlPanel_Tremie(bg, canvas, iSide, displayMode);
                break;
            case 2:
                this.addShapeManager_controlPanel_Fourreau(bg, canvas, iSide, displayMode);
                break;
            default:
                break;
        }

        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        this.addPickedElementSupportShapeIfNeeded(bg, canvas);
    }

    /**
     * Add control panel shape manager for TREMIE
     */
    public void addShapeManager_controlPanel_Tremie(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null) {
            drawingType = canvas.panel().frameType();
        }

        // Draw style
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        // Display mode 2 colors by overall compliance; any other mode colors by the compliance of
        // the displayed side only.
        switch (displayMode) {
            case 2:
                if (isAllCompliant() == 1) {
                    paramDrawStyle = "CALCULATED COMPLIANT";
                }
                break;
            default:
                if (isAllCompliant(iSide) == 1) {
                    paramDrawStyle = "CALCULATED COMPLIANT";
                }
                break;
        }
        boolean isSelected = isSelected();
        boolean isHovered = isHovered();

        // Is both sides display ?
        boolean bDisplayBothSides = false;

        // Selected vertex
        int selectedVertexIndex = -1;
        // Mode 2 shows both sides and clears the selected vertex; other modes keep the item's
        // selected vertex.
        switch (displayMode) {
            case 2:
                bDisplayBothSides = true;
                selectedVertexIndex = -1;
                break;
            default:
                selectedVertexIndex = selectedVertexIndex();
                break;
        }

        // Calculated vertices (SIDE)
        List<Points.Point3f> calculatedVerticesSide = null;
        int sign = +1;

        // Calculated vertices (OPPOSITE)
        List<Points.Point3f> calculatedVerticesOpposite = null;
        int signOpposite = -1;

        // Side 1 uses sign -1 and its opposite +1; any other side uses +1 and -1. The sign scales
        // both the first U coordinate and the Z offset, so side 1's theoretical contour lies at
        // local Z = +N/2 and the other side's at -N/2, with the U order reversed between them.
        switch (iSide) {
            case 1:
                calculatedVerticesSide = this.m_calculatedVerticesFront;
                sign = -1;
                calculatedVerticesOpposite = this.m_calculatedVerticesBack;
                signOpposite = -sign;
                break;
            default:
                calculatedVerticesSide = this.m_calculatedVerticesBack;
                sign = +1;
                calculatedVerticesOpposite = this.m_calculatedVerticesFront;
                signOpposite = -sign;
                break;
        }

        // The behavior type depends on the panel, so the canvas must not be null here.
        String behaviorType = getBehaviorType(canvas.panel());

        // Display theoric data (if necessary)
        if (RvDUS.displayTheoric) {
            // Theoric front face: draw contours
            // Collect vertices for front face contour
            if (displayMode == 2) {
                // When selected or hovered, the theoretical contour switches to the selected style
                // and passes true for bOnlyIfSelectedOrHovered to every contour call.
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR+SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }

                // Display theoric data in canvas "current"
                ArrayList<Points.Point3f> theoricVertices = new ArrayList<>();
                Points.Point3f P = new Points.Point3f();
                // Corners run (sign*U/2,-V/2), (-sign*U/2,-V/2), (-sign*U/2,+V/2),
                // (sign*U/2,+V/2); with sign=-1, U=1, V=0.5, N=0.2 the first is local
                // (-0.5,-0.25,0.1).
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);

                // Draw theoric front face contour
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle,
                        true, false, 0.0f, bOnlyIfSelectedOrHovered,
                        canvas, isSelected, isHovered, behaviorType);

                // Collect vertices for back face contour
                List<Points.Point3f> theoricVerticesOpposite = new ArrayList<>();
                // The opposite contour uses signOpposite in place of sign, placing it on the other
                // face at local Z = -signOpposite*N/2.
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);

                // Draw theoric back face contour
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle,
                        true, false, 0.0f, bOnlyIfSelectedOrHovered,
                        canvas, isSelected, isHovered, behaviorType);

                // Draw lines between points
                for (int i = 0; i < 4; i++) {
                    // Segment i joins entry i of the displayed contour to entry i of the opposite
                    // contour, giving four connecting lines in mode 2.
                    List<Points.Point3f> segment = new ArrayList<>();
                    segment.add(theoricVertices.get(i));
                    segment.add(theoricVerticesOpposite.get(i));
                    RvDEItemHelper.createLinesAsLineArray(bg, segment, getBasisColor(), drawStyle,
                            true, false, 0.0f, bOnlyIfSelectedOrHovered,
                            canvas, isSelected, isHovered, behaviorType);
                }
            } else {
                // Outside mode 2 only the displayed side's theoretical contour is drawn.
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR+SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }

                // Display theoric data in canvas "current"
                ArrayList<Points.Point3f> theoricVertices = new ArrayList<>();
                Points.Point3f P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);

                // Draw theoric front face contour
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle,
                        true, false, 0.0f, bOnlyIfSelectedOrHovered,
                        canvas, isSelected, isHovered, behaviorType);

                if (bDisplayBothSides) {
                    List<Points.Point3f> theoricVerticesOpposite = new ArrayList<>();
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);

                    // Draw theoric opposite face contour
                    RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle,
                            true, false, 0.0f, bOnlyIfSelectedOrHovered,
                            canvas, isSelected, isHovered, behaviorType);
                }
            }
        }

        // The calculated face of the displayed side uses the basis color with the compliance draw
        // style; a null or empty list skips both its outline and its surface.
        if (!RvUtil.isNullOrEmpty(calculatedVerticesSide)) {
            RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesSide, getBasisColor(), paramDrawStyle,
                    true, false, 0.0f, false,
                    canvas, isSelected, isHovered, behaviorType);

            // Surface (side)
            RvDEItemHelper.createSurface(bg, calculatedVerticesSide, getBasisColor(), "SURFACE",
                    isPickable(), false,
                    canvas, isSelected, isHovered, behaviorType);
        }

        // Only mode 2 adds the opposite side's calculated face, in the same style.
        if (displayMode == 2) {
            if (!RvUtil.isNullOrEmpty(calculatedVerticesOpposite)) {
                RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesOpposite, getBasisColor(), paramDrawStyle,
                        true, false, 0.0f, false,
                        canvas, isSelected, isHovered, behaviorType);

                // Surface (opposite)
                RvDEItemHelper.createSurface(bg, calculatedVerticesOpposite, getBasisColor(), "SURFACE",
                        isPickable(), false,
                        canvas, isSelected, isHovered, behaviorType);
            }
        }
    }

	public void addShapeManager_controlPanel_Fourreau(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
		RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
    	if ((canvas != null) && (canvas.panel() != null)) {
    		drawingType = canvas.panel().frameType();
    	}

    	// Draw style follows the same rule as the box routine: overall compliance in mode 2, the
    	// given side's compliance otherwise.
    	String paramDrawStyle="CALCULATED NOT COMPLIANT";

		switch (displayMode) {
			case 2:
				if(isAllCompliant()==1)
					paramDrawStyle="CALCULATED COMPLIANT";
				break;
			default:
				if(isAllCompliant(iSide)==1)
					paramDrawStyle="CALCULATED COMPLIANT";
				break;
		}
		
		// Theoretical circles switch to the selected style, shown only in that state, when the
		// item is selected or hovered.
		String drawStyle="THEORIC CONTOUR";
		
		boolean bOnlyIfSelectedOrHovered=false;
		
		boolean isSelected = this.isSelected();
		boolean isHovered = this.isHovered();
		
		if(isSelected||isHovered){
			drawStyle="THEORIC CONTOUR+SELECTED";
			bOnlyIfSelectedOrHovered=true;
		}

		List<Points.Point3f> theoricCircle = null;
		List<Points.Point3f> calculatedCircle = null;
		List<Points.Point3f> calculatedVertices =null;
		Points.Point3f calculatedCenter = null;

		List<Points.Point3f> calculatedCircleOpposite = null;
		List<Points.Point3f> calculatedVerticesOpposite =null;
		Points.Point3f calculatedCenterOpposite = null;
	      		
		// Side 1 maps to front data and 2 to back data; any other iSide leaves every local list
		// null, so only mode-2 theoretical circles, read from the fields, can still appear.
		switch (iSide) {
			case 1:
		      	theoricCircle = m_theoricCircleFront;
				calculatedCircle = m_calculatedCircleFront;
				calculatedVertices = m_calculatedVerticesFront;
				calculatedCenter = m_calculatedCenterFront;

				calculatedCircleOpposite = m_calculatedCircleBack;
				calculatedVerticesOpposite = m_calculatedVerticesBack;
				calculatedCenterOpposite = m_calculatedCenterBack;
				break;
			case 2:
		      	theoricCircle = m_theoricCircleBack;
				calculatedCircle = m_calculatedCircleBack;
				calculatedVertices = m_calculatedVerticesBack;
				calculatedCenter = m_calculatedCenterBack;

				calculatedCircleOpposite = m_calculatedCircleFront;
				calculatedVerticesOpposite = m_calculatedVerticesFront;
				calculatedCenterOpposite = m_calculatedCenterFront;
				break;
		}
		
		String behaviorType=this.getBehaviorType(canvas.panel());
	      		
      	// Draw theoricCircle circle contour
		if(RvDUS.displayTheoric){
			// Mode 2 draws both theoretical circles regardless of iSide; other modes draw only the
			// chosen side's circle.
			if(displayMode == 2){
				if(m_theoricCircleFront != null)
			    	RvDEItemHelper.createLinesAsLineArray(bg, m_theoricCircleFront, this.getBasisColor(), drawStyle
			    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,
						bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered,behaviorType);
				if(m_theoricCircleBack != null)
			    	RvDEItemHelper.createLinesAsLineArray(bg, m_theoricCircleBack, this.getBasisColor(), drawStyle
			    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,
						bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered,behaviorType);

			}else{
				if(theoricCircle != null)
					RvDEItemHelper.createLinesAsLineArray(bg, theoricCircle, this.getBasisColor(), drawStyle
							,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,
						bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered,behaviorType);
			}
		}

		
		
      	// Draw calculated circle contour
		if(!RvUtil.isNullOrEmpty(calculatedCircle)){
	    	// The calculated circle uses the compliance draw style and is always drawn, not only
	    	// when selected.
	    	RvDEItemHelper.createLinesAsLineArray(bg, calculatedCircle, this.getBasisColor(), paramDrawStyle
	    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,false/*bOnlyIfSelectedOrHovered*/, canvas, isSelected, isHovered,behaviorType);
		}
		
      	// Draw calculated opposite circle contour
		if(displayMode == 2){
			// The opposite calculated circle appears only in mode 2.
			if(!RvUtil.isNullOrEmpty(calculatedCircleOpposite)){
		    	RvDEItemHelper.createLinesAsLineArray(bg, calculatedCircleOpposite, this.getBasisColor(), paramDrawStyle
		    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,false/*bOnlyIfSelectedOrHovered*/, canvas, isSelected, isHovered,behaviorType);
			}
      	}
	}


	/**
	 * Overlay marks and labels are drawn only on element control panels, but every canvas still
	 * receives the base overlay at the end.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

		RvSelectionManager.getCurrent();

		// Color used for a highlighted vertex, derived from the basis color with the
		// selected-vertex status.
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", this.getBasisColor(), null, canvas);

		RvEditContextManager.getCurrent();
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		int displayMode = displayContext.displayMode;
		int displayModeUp = displayContext.displayModeUp;
		int displaySide = displayContext.displaySide;
		boolean bDoSomething = displayContext.isElementGCPanel();
		
		if (!bDoSomething) {
			// draw nothing !
		} else {
			
			// Mode 2 shows both sides and clears the selected vertex; the local index set here is
			// not what the loops below compare against.
			boolean bDisplayBothSides = false;
			int selectedVertexIndex = -1; 

			switch (displayMode) {
				case 2:
					bDisplayBothSides = true;
					selectedVertexIndex = -1;
					break;
				default:
					bDisplayBothSides = false;
					selectedVertexIndex = selectedVertexIndex();
					break;
			}

			List<Points.Point3f> calculatedVerticesSide = null;
			int sign = 1;
			List<Points.Point3f> calculatedVerticesOpposite = null;
			int signOpposite = -1;
			
			
			Points.Point3f calculatedCenterSide = null;
			Points.Point3f calculatedCenterOpposite = null;
			
			double calculatedRadiusSide = 0;
			double calculatedRadiusOpposite = 0;
			
			// Side 1 reads front data; any other displaySide reads back data, and the other side
			// becomes the opposite.
			switch (displaySide) {
				case 1:
					calculatedVerticesSide = m_calculatedVerticesFront;
					sign = -1;
					calculatedVerticesOpposite = m_calculatedVerticesBack;
					signOpposite = - sign;
					
					calculatedCenterSide = m_calculatedCenterFront;
					calculatedCenterOpposite = m_calculatedCenterBack;
					calculatedRadiusSide = m_calculatedRadiusFront;
					calculatedRadiusOpposite = m_calculatedRadiusBack;

					break;
				default:
					calculatedVerticesSide = m_calculatedVerticesBack;
					sign = 1;
					calculatedVerticesOpposite = m_calculatedVerticesFront;
					signOpposite = -sign;
					
					calculatedCenterSide = m_calculatedCenterBack;
					calculatedCenterOpposite = m_calculatedCenterFront;
					calculatedRadiusSide = m_calculatedRadiusBack;
					calculatedRadiusOpposite = m_calculatedRadiusFront;

					break;
			}
			if(calculatedVerticesSide != null){
				// Vertices and centers are converted to the common system because the 2D drawing
				// helpers below receive common-system points.
				List<Points.Point3d> calculatedVerticesSideInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesSide);
				List<Points.Point3d> calculatedVerticesOppositeInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesOpposite);
				
				Points.Point3d calculatedCenterSideInCommonSys = IRvProject.data2Common(calculatedCenterSide, getRelatedProject());
				Points.Point3d calculatedCenterOppositeInCommonSys = IRvProject.data2Common(calculatedCenterOpposite, getRelatedProject());
				
				int selectedVertexSideIndex = -1; 
				
				// The highlighted index is the global selected index reduced modulo the per-side
				// count, used on whichever side is drawn: with four per side, global 6 highlights
				// side vertex 2, and no selection stays -1.
				int selectedVertexIndexConcernedSide = this.concernedSide(this.selectedVertexIndex());
				
				if (selectedVertexIndexConcernedSide == displaySide) {
					selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex()); 
				} else {
					selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
				}

				for (int i=0; i<calculatedVerticesSide.size(); i++) {
					// The highlighted vertex is drawn at size 12 with the selected composite and
					// the others at size 6.
					int overlayVertexSize = (i != selectedVertexSideIndex) ? 6 : 12;
					Composite fillComposite = (i != selectedVertexSideIndex) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected;
					// For a cylinder hole the last vertex is drawn as a square; with three
					// vertices that is index 2, the one vertex that moves on its own in
					// updateStructureAtGivenStage_custom.
					String shapeType = i == calculatedVerticesSide.size() - 1 && m_holeType == 2 ? "SQUARE" : "CIRCLE";
					switch(shapeType){
						case "SQUARE":
							RvUtilJava2D.drawSquareVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor() , colSelected, true, true, fillComposite, false);
							break;
						default:
							RvUtilJava2D.drawCircleVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite, false);
					}
				}

				// Display distances between vertices
				if(m_holeType==1){
					for (int i=0; i<calculatedVerticesSide.size(); i++) {
						// Box holes label each edge with its length, wrapping from the last vertex
						// back to the first, so four vertices give four labels.
						RvUtilJava2D.drawDistanceInfo(calculatedVerticesSideInCommonSys.get(i), calculatedVerticesSideInCommonSys.get((i+1)%calculatedVerticesSide.size()), 0.01, java.awt.Color.white, canvas, draw);
					}
				}else if(calculatedCenterSide != null){
					int nbDecimals=3;
					int metricSystem=0;
					// Cylinder holes label the diameter, twice the radius, at the face center with
					// 3 decimals; a radius of 0.05 gives a label built from the 0.1 distance text.
					String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusSide, nbDecimals,metricSystem);
					String info = "Ø: "+infoDiameter;
					RvUtilJava2D.drawTextInfo(calculatedCenterSideInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);				}

				// In mode 2 the opposite side's vertices are all drawn as circles, and the same
				// side-local index is highlighted there.
				if (displayMode == 2) {
					for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
						if (i != selectedVertexSideIndex) {
							RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 6, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillComposite, false);
						} else {
							RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 12, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillCompositeSelected, false);
						}
					}

					// Display distances between vertices
					if(m_holeType==1){
						for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
				        	RvUtilJava2D.drawDistanceInfo(calculatedVerticesOppositeInCommonSys.get(i), calculatedVerticesOppositeInCommonSys.get((i+1)%calculatedVerticesOpposite.size()), 0.01, java.awt.Color.white, canvas, draw);
						}
					}else if(calculatedCenterOpposite != null){
						int nbDecimals=3;
						int metricSystem=0;
						String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusOpposite, nbDecimals,metricSystem);
						String info = "Ø: "+infoDiameter;

						RvUtilJava2D.drawTextInfo(calculatedCenterOppositeInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);
					}
				}
			}
		}
		
		// Runs whether or not anything hole-specific was drawn.
		drawBaseOverlay(canvas, draw);
	}


	/**
	 * Same drawing as drawOverlay, but the side and mode come from the caller instead of the
	 * canvas context, and the routine ends with the superclass control-panel overlay rather than
	 * the base overlay.
	 */
	@Override
	public void drawOverlay_controlPanel(RvCanvas3D canvas, Graphics2D draw, int iSide, int displayMode) {
	
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", this.getBasisColor(), null, canvas);

		boolean bDisplayBothSides = false;
		int selectedVertexIndex = -1; 

		switch (displayMode) {
			case 2:
				bDisplayBothSides = true;
				selectedVertexIndex = -1;
				break;
			default:
				bDisplayBothSides = false;
				selectedVertexIndex = selectedVertexIndex();
				break;
		}

		List<Points.Point3f> calculatedVerticesSide = null;
		int sign = 1;
		List<Points.Point3f> calculatedVerticesOpposite = null;
		int signOpposite = -1;
		
		
		Points.Point3f calculatedCenterSide = null;
		Points.Point3f calculatedCenterOpposite = null;
		
		double calculatedRadiusSide = 0;
		double calculatedRadiusOpposite = 0;
		
		// Side 1 reads front data; every other iSide reads back data.
		switch (iSide) {
			case 1:
				calculatedVerticesSide = m_calculatedVerticesFront;
				sign = -1;
				calculatedVerticesOpposite = m_calculatedVerticesBack;
				signOpposite = - sign;
				
				calculatedCenterSide = m_calculatedCenterFront;
				calculatedCenterOpposite = m_calculatedCenterBack;
				calculatedRadiusSide = m_calculatedRadiusFront;
				calculatedRadiusOpposite = m_calculatedRadiusBack;

				break;
			default:
				calculatedVerticesSide = m_calculatedVerticesBack;
				sign = 1;
				calculatedVerticesOpposite = m_calculatedVerticesFront;
				signOpposite = -sign;
				
				calculatedCenterSide = m_calculatedCenterBack;
				calculatedCenterOpposite = m_calculatedCenterFront;
				calculatedRadiusSide = m_calculatedRadiusBack;
				calculatedRadiusOpposite = m_calculatedRadiusFront;

				break;
		}
		// Nothing hole-specific is drawn when the displayed side's list is null; mode 2 also reads
		// the opposite list, so it must exist then.
		if(calculatedVerticesSide != null){
			List<Points.Point3d> calculatedVerticesSideInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesSide);
			List<Points.Point3d> calculatedVerticesOppositeInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesOpposite);
			
			Points.Point3d calculatedCenterSideInCommonSys = IRvProject.data2Common(calculatedCenterSide, getRelatedProject());
			Points.Point3d calculatedCenterOppositeInCommonSys = IRvProject.data2Common(calculatedCenterOpposite, getRelatedProject());
			
			int selectedVertexSideIndex = -1; 
			
			// The highlighted index is the global selection reduced modulo the per-side count,
			// whichever side is being drawn.
			int selectedVertexIndexConcernedSide = this.concernedSide(this.selectedVertexIndex());
			
			if (selectedVertexIndexConcernedSide == iSide) {
				selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex()); 
			} else {
				selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
			}

			// Vertex shape, size and composite follow the same rules as in drawOverlay.
			for (int i=0; i<calculatedVerticesSide.size(); i++) {
				int overlayVertexSize = (i != selectedVertexSideIndex) ? 6 : 12;
				Composite fillComposite = (i != selectedVertexSideIndex) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected;
				String shapeType = i == calculatedVerticesSide.size() - 1 && m_holeType == 2 ? "SQUARE" : "CIRCLE";
				switch(shapeType){
					case "SQUARE":
						RvUtilJava2D.drawSquareVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor() , colSelected, true, true, fillComposite, false);
						break;
					default:
						RvUtilJava2D.drawCircleVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite, false);
				}
			}

			// Display distances between vertices
			if(m_holeType==1){
				for (int i=0; i<calculatedVerticesSide.size(); i++) {
					RvUtilJava2D.drawDistanceInfo(calculatedVerticesSideInCommonSys.get(i), calculatedVerticesSideInCommonSys.get((i+1)%calculatedVerticesSide.size()), 0.01, java.awt.Color.white, canvas, draw);
				}
			}else if(calculatedCenterSide != null){
				int nbDecimals=3;
				int metricSystem=0;
				String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusSide, nbDecimals,metricSystem);
				String info = "Ø: "+infoDiameter;
				RvUtilJava2D.drawTextInfo(calculatedCenterSideInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);
			}

			// Mode 2 adds the opposite side's vertices and its edge or diameter labels.
			if (displayMode == 2) {
				for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
					if (i != selectedVertexSideIndex) {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 6, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillComposite, false);
					} else {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 12, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillCompositeSelected, false);
					}
				}

				// Display distances between vertices
				if(m_holeType==1){
					for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
			        	RvUtilJava2D.drawDistanceInfo(calculatedVerticesOppositeInCommonSys.get(i), calculatedVerticesOppositeInCommonSys.get((i+1)%calculatedVerticesOpposite.size()), 0.01, java.awt.Color.white, canvas, draw);
					}
				}else if(calculatedCenterOpposite != null){
					int nbDecimals=3;
					int metricSystem=0;
					String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusOpposite, nbDecimals,metricSystem);
					String info = "Ø: "+infoDiameter;

					RvUtilJava2D.drawTextInfo(calculatedCenterOppositeInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);
				}
			}
		}

	super.drawOverlay_controlPanel(canvas, draw, iSide, displayMode);

	}	

	/**
	 * Produces KEY:: value lines for instantiateInnerFieldsWithThisDescription, which splits on ::
	 * and trims the value, so every key written here that should be restored must match a case
	 * there.
	 */
	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines  = super.getMyInnerDescription();
		lines.add("HOLE TYPE:: "+String.valueOf(m_holeType));
		// The clash flag is written as 1 or 0; the reader accepts only 1 as true.
		int val = 0;
		if (m_bClashDetectionProcessed) {
			val = 1;
		} else {
			val =0;
		}
		lines.add("CLASH DETECTION PROCESSED:: "+String.valueOf(val));
		lines.add("NB CLASH POINTS INSIDE:: "+String.valueOf(m_nbClashPointsInside));
		
		// Null locator names produce no line at all, so the reader leaves them null.
		if (m_srcLocatorNameFront != null) {
			lines.add("SRC LOCATOR FRONT:: "+m_srcLocatorNameFront);
		}
		if (m_srcLocatorNameBack != null) {
			lines.add("SRC LOCATOR BACK:: "+m_srcLocatorNameBack);
		}
		// Locator lists are joined with #, e.g. [A,B] gives A#B, and a null or empty list is
		// written as none, which the reader drops.
		if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0) {
			String s = m_bestVisibleLocatorNamesFront.get(0);
			for (int i=1; i<m_bestVisibleLocatorNamesFront.size(); i++) {
				s += ("#"+m_bestVisibleLocatorNamesFront.get(i));
			}
			lines.add("VISIBLE_LOCATORS_FRONT:: "+s);
		} else {
			lines.add("VISIBLE_LOCATORS_FRONT:: none");
		}
		if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0) {
			String s = m_bestVisibleLocatorNamesBack.get(0);
			for (int i=1; i<m_bestVisibleLocatorNamesBack.size(); i++) {
				s += ("#"+m_bestVisibleLocatorNamesBack.get(i));
			}
			lines.add("VISIBLE_LOCATORS_BACK:: "+s);
		} else {
			lines.add("VISIBLE_LOCATORS_BACK:: none");
		}
		// Each vertex is written with 6 decimals after conversion by writeCoordinatesMotorToReal;
		// the reader reverses it with readCoordinatesRealToMotor.
		for (int i=0; i<m_calculatedVerticesFront.size(); i++) {
			lines.add("CALCULATED_VERTEX_FRONT:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesFront.get(i), 6));
		}
		for (int i=0; i<m_calculatedVerticesBack.size(); i++) {
			lines.add("CALCULATED_VERTEX_BACK:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesBack.get(i), 6));
		}
		
		// The creation side and the direction flag close the description; only SENS N has a
		// matching case in the reader.
		lines.add("PIVOT_SIDE_USED_FOR_CREATION:: "+String.valueOf(m_pivotSideUsedForCreation));
		lines.add("SENS N:: "+m_sensN);
		
		return lines;
	}

    
    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure midde)
    {
        // Locator names are reset and both vertex lists cleared before parsing, so the vertices
        // come only from this description, in line order.
        super.instantiateInnerFieldsWithThisDescription(lines, midde);
        
        m_srcLocatorNameFront          = null;
        m_srcLocatorNameBack           = null;
        m_bestVisibleLocatorNamesFront = null;
        m_bestVisibleLocatorNamesBack  = null;
        
        m_calculatedVerticesFront.clear();
        m_calculatedVerticesBack.clear();
        
        for (String line : lines)
        {
            // A line with no :: or with more than one :: gives empty data, and unknown keys pass
            // through the switch untouched.
            String[] tmpSplit = line.split("::");
            String property = tmpSplit[0];
            String data = tmpSplit.length == 2 ? tmpSplit[1] : "";
            switch (property)
            {
                case "HOLE TYPE":
                {
                    // Integer.parseInt throws on non-numeric data, which stops the remaining lines
                    // and the rebuild calls below.
                    m_holeType = Integer.parseInt(data.trim());
                }
                break;
                case "SRC LOCATOR FRONT":
                {
                    m_srcLocatorNameFront = data.trim();
                }
                break;
                case "VISIBLE_LOCATORS_FRONT":
                {
                    // A#B gives [A,B]; the text none gives an empty list rather than null, so
                    // checkVisibilityChanged later compares against an empty list.
                    String[] split = data.trim().split("#");
                    m_bestVisibleLocatorNamesFront = new ArrayList<>();
                    for (String name : split)
                        if (!name.equalsIgnoreCase("none")) m_bestVisibleLocatorNamesFront.add(name);
                }
                break;
                case "SRC LOCATOR BACK":
                {
                    m_srcLocatorNameBack = data.trim();
                }
                break;
                case "VISIBLE_LOCATORS_BACK":
                {
                    String[] split = data.trim().split("#");
                    m_bestVisibleLocatorNamesBack = new ArrayList<>();
                    for (String name : split)
                        if (!name.equalsIgnoreCase("none")) m_bestVisibleLocatorNamesBack.add(name);
                }
                break;
                
                case "CLASH DETECTION PROCESSED":
                {
                    // Only the exact trimmed text 1 means processed.
                    if (data.trim().equals("1")) m_bClashDetectionProcessed = true;
                    else m_bClashDetectionProcessed = false;
                }
                break;
                
                case "NB CLASH POINTS INSIDE":
                {
                    m_nbClashPointsInside = Integer.parseInt(data.trim());
                }
                break;
                
                case "SENS N":
                {
                    m_sensN = Integer.parseInt(data.trim());
                }
                break;
                
                case "CALCULATED_VERTEX_FRONT":
                {
                    // Each line appends one vertex, so the order of the lines in the description
                    // is the vertex order.
                    m_calculatedVerticesFront.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data)));
                }
                break;
                case "CALCULATED_VERTEX_BACK":
                {
                    m_calculatedVerticesBack.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data)));
                }
                break;
                
            }
        }
        
        // Theoretical data first restores type, primitives and theoretical frames, then inner
        // fields rebuild the calculated frames from the reloaded vertices, and fit data is
        // processed last.
        processTheoricData_DUM(null);
        calculateInnerFields();
        processFitAlgoData_DUM();
        
    }
    
    @Override
    public int classId()
    {
        return classId;
    }
    
    
    /**
     * Distance to the theoretical primitive of the current type; case 1 has no break, so with a
     * null box it continues into case 2 and tries the cylinder, and with neither primitive the
     * distance is positive infinity.
     */
    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.distanceTo_raw(x, y, z);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.distanceTo_raw(x, y, z);
            }
        }
    
        return Double.POSITIVE_INFINITY;
    }
    
    /**
     * Bounding box of the theoretical primitive, with the same fall-through from case 1 to case 2;
     * null when no primitive applies.
     */
    @Override
    public RvBoundingBox getBoundingBox()
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.getBoundingBox();
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.getBoundingBox();
            }
        }
    
        return null;
    }
    
    /**
     * Bounding box in the given frame, with the same fall-through as the other primitive queries;
     * null when no primitive applies.
     */
    @Override
    public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.getCartesianBoundingBox(cartesian);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.getCartesianBoundingBox(cartesian);
            }
        }
    
        return null;
    }
    
    /**
     * Surface seen from the eye point, delegated to the theoretical primitive with the same
     * fall-through.
     */
    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.getUtilSurface(eye);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.getUtilSurface(eye);
            }
        }
    
        return null;
    }
    
    /**
     * Intersection with a bounding box uses the theoretical primitive only; false when none
     * applies.
     */
    @Override
    public boolean intersects_raw(RvBoundingBox BB)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.intersects_raw(BB);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.intersects_raw(BB);
            }
        }
    
        return false;
    }
    
    @Override
    public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr)
    {
        // A null manager, or a manager holding neither side list, counts as no change.
        if (visibilityResultMgr == null) return false;
        
        ArrayList<String> bestVisibleLocatorNames_Front = (ArrayList<String>) visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
        ArrayList<String> bestVisibleLocatorNames_Back  = (ArrayList<String>) visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS BACK");
        if (bestVisibleLocatorNames_Front == null && bestVisibleLocatorNames_Back == null) return false;
        
        if (bestVisibleLocatorNames_Front != null)
        {
            // Returns true on the first difference: a side whose new list exists while the stored
            // list is null, has a different size, or lacks one of the new names. Order is ignored,
            // so stored [A,B] against new [B,A] reports no change.
            if (m_bestVisibleLocatorNamesFront == null || m_bestVisibleLocatorNamesFront.size() != bestVisibleLocatorNames_Front.size()) return true;
            for (String locname : bestVisibleLocatorNames_Front)
            {
                if (!m_bestVisibleLocatorNamesFront.contains(locname)) return true;
            }
        }
        
        if (bestVisibleLocatorNames_Back != null)
        {
            if (m_bestVisibleLocatorNamesBack == null || m_bestVisibleLocatorNamesBack.size() != bestVisibleLocatorNames_Back.size()) return true;
            for (String locname : bestVisibleLocatorNames_Back)
            {
                if (!m_bestVisibleLocatorNamesBack.contains(locname)) return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility)
    {
        super.updateVisibilities(visibilityManager, updateVisibility);
        
        // The superclass always runs; the side lists and source names are replaced only when
        // updateVisibility is true.
        if (!updateVisibility) return;
        
        // The new lists are stored as given even when null, but a source name changes only when
        // its list has at least one entry.
        m_bestVisibleLocatorNamesFront = (ArrayList<String>) visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
        m_bestVisibleLocatorNamesBack  = (ArrayList<String>) visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS BACK");
        
        if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
            m_srcLocatorNameFront = m_bestVisibleLocatorNamesFront.get(0);
        if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
            m_srcLocatorNameBack = m_bestVisibleLocatorNamesBack.get(0);
    }
    
    @Override
    public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr)
    {
        // The candidate room list comes from the local1 and local2 metadata; local2 is added only
        // when it differs from the untrimmed local1.
        RvConfigurationManager resultMgr = new RvConfigurationManager();
    
        RvSiteStructure structure = getRelatedSiteStructure();
        ArrayList<String> listeDesLocaux = new ArrayList<>();
        String local1Str = (String) getMetadata("local1");
        String local2Str = (String) getMetadata("local2");
        if (local1Str != null) listeDesLocaux.add(local1Str.trim());
        if (local2Str != null)
            if (!local2Str.equals(local1Str))
                listeDesLocaux.add(local2Str.trim());
        
        List<String> bestVisibleLocatorNames_Front = new ArrayList<>();
        List<String> bestVisibleLocatorNames_Back  = new ArrayList<>();
        List<String>    bestVisibleLocatorNames            = null;
        
        // YES computes both sides; YES_FRONT and YES_BACK recompute one side and reuse the stored
        // list for the other; any other flag leaves the combined list null, so the result holds
        // only a null BEST VISIBLE LOCATORS entry.
        switch (updateVisibilityFlag)
        {
            default:
            break;
            
            case "YES":
            {
                
                // Each side is probed from its theoretical face center, at local Z = +N/2 or -N/2,
                // with the outward normal +Z or -Z of the theoretical frame.
                Points.Point3f thoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, 1.0F));
    
                bestVisibleLocatorNames_Front = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCFront, thoricNFront, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);
    
                Points.Point3f thoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, -m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, -1.0F));
    
                bestVisibleLocatorNames_Back = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCBack, thoricNBack, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);
                
                // The combined list keeps front names first, then back names, skipping repeats:
                // front [A,B] and back [B,C] give [A,B,C].
                bestVisibleLocatorNames = new ArrayList<>();
                if (bestVisibleLocatorNames_Front != null) for (String locname : bestVisibleLocatorNames_Front) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                if (bestVisibleLocatorNames_Back  != null) for (String locname : bestVisibleLocatorNames_Back)  if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
            }
            break;
            
            case "YES_FRONT":
            {
                Points.Point3f thoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, 1.0F));
                
                bestVisibleLocatorNames_Front = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCFront, thoricNFront, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);
                // The side not recomputed is reported from the stored list, which may be null.
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", m_bestVisibleLocatorNamesBack);
                
                bestVisibleLocatorNames = new ArrayList<>();
                if (bestVisibleLocatorNames_Front != null) for (String locname : bestVisibleLocatorNames_Front) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                if (m_bestVisibleLocatorNamesBack != null) for (String locname : m_bestVisibleLocatorNamesBack) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                
            }
            break;
            
            case "YES_BACK":
            {
                Points.Point3f thoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, -m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, -1.0F));
                
                bestVisibleLocatorNames_Back = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCBack, thoricNBack, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", m_bestVisibleLocatorNamesFront);
                
                bestVisibleLocatorNames = new ArrayList<>();
                if (m_bestVisibleLocatorNamesFront != null) for (String locname : m_bestVisibleLocatorNamesFront) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                if (bestVisibleLocatorNames_Back != null) for (String locname : bestVisibleLocatorNames_Back) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
    
            }
            break;
            
        }
        
        resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
        // The first combined name becomes SRC LOCATOR; an empty or null combined list leaves that
        // key unset.
        if (bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0)
            resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));
    
        return resultMgr;
    }
    
    
    /**
     * Unlike getVisibilityStations, this stores both side lists on the item directly and returns
     * their union, front names first and without repeats; it requires a theoric frame.
     */
    @Override
    public ArrayList<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr)
    {
        RvSiteStructure structure = getRelatedSiteStructure();
        ArrayList<String> listeDesLocaux = new ArrayList<>();
        String local1Str = (String) getMetadata("local1");
        String local2Str = (String) getMetadata("local2");
        if (local1Str != null) listeDesLocaux.add(local1Str.trim());
        if (local2Str != null)
            if (!local2Str.equals(local1Str))
                listeDesLocaux.add(local2Str.trim());
        
        Points.Point3f thoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, m_theoricLengthN / 2.0));
        Vectors.Vector3f thoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, 1.0F));
        
        m_bestVisibleLocatorNamesFront = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCFront, thoricNFront, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
        
        Points.Point3f thoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, -m_theoricLengthN / 2.0));
        Vectors.Vector3f thoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, -1.0F));
        m_bestVisibleLocatorNamesBack = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCBack, thoricNBack, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
        
        ArrayList<String> bestVisibleLocatorNames = new ArrayList<>();
        if (m_bestVisibleLocatorNamesFront != null) for (String locname : m_bestVisibleLocatorNamesFront) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
        if (m_bestVisibleLocatorNamesBack  != null) for (String locname : m_bestVisibleLocatorNamesBack ) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
        
        return bestVisibleLocatorNames;
        
    }
    
    @Override
    public Object getAttribute(String methodNameWithPossibleStringArgument)
    {
        // The argument names a method, possibly with a string argument, and RvMethodHandler
        // invokes it on this item.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }
    
    @Override
    public String getAttributeString(String methodNameWithPossibleStringArgument)
    {
        Object attrib = getAttribute(methodNameWithPossibleStringArgument);
        // A null attribute becomes an empty string; any other value its toString text.
        if (attrib == null) return "";
        return attrib.toString();
    }
    
    /**
     * Type 2 gives FOURREAU; type 1 and every other value give TREMIE.
     */
    @Override
    @Reflect
    public String detailedFamily()
    {
        switch (m_holeType)
        {
            case 1:
            {
                return "TREMIE";
            }
            
            case 2:
            {
                return "FOURREAU";
            }
            
            default:
                return "TREMIE";
        }
    }
    
    /**
     * These reflective getters return raw metadata strings by key; invoke maps the same names to
     * them.
     */
    @Reflect
    public String local1GEN()
    {
        return getStringMetadata("local1GEN");
    }
    
    @Reflect
    public String local2GEN()
    {
        return getStringMetadata("local2GEN");
    }
    
    @Reflect
    public String plan()
    {
        return getStringMetadata("plan");
    }
    
    @Reflect
    public String demandeur()
    {
        return getStringMetadata("demandeur");
    }
    
    @Reflect
    public String orientation()
    {
        return getStringMetadata("orientation");
    }
    
    @Reflect
    public String infoLongueur()
    {
        return getStringMetadata("infoLongueur");
    }
    
    /**
     * Unlike detailedFamily, an unknown type yields Trou rather than falling back to type 1.
     */
    @Override
    @Reflect
    public String type()
    {
        switch (m_holeType)
        {
            case 1:
            {
                return "Tremie";
            }
    
            case 2:
            {
                return "Fourreau";
            }
    
            default:
            {
                return "Trou";
            }
        }
    }
    
    /**
     * Types 1 and 2 go through the translation table; any other type returns the fixed text Trou.
     */
    @Override
    @Reflect
    public String getTranslatedName()
    {
        switch (m_holeType)
        {
            case 1:
                return RvTranslation.getString("ItemNames.ttc.Tremie");
            case 2:
                return RvTranslation.getString("ItemNames.ttc.Fourreau");
            default:
                return "Trou";
        }
    }

	
	/**
	 * For each side with a theoretical frame, records the theoretical center in native
	 * coordinates; when the calculated frame also exists, adds measured center, native deltas,
	 * deltas along the theoretical axes, angles, and theoretical and measured lengths.
	 */
	@Override
	public RvConfigurationManager getPositionComplianceManager(){
		getRelatedSiteStructure();
		IRvProject myProject=getRelatedProject();
		
		RvConfigurationManager mgr=new RvConfigurationManager();
		
		// Index 0 holds front data and index 1 back data in each parallel array, and sides[i]
		// gives the side number used in every key.
		RvCartesianSystem[] theoCarts=new RvCartesianSystem[2];
		theoCarts[0]=m_theoricCartesianFront;
		theoCarts[1]=m_theoricCartesianBack;
		
		RvCartesianSystem[] calculatedCarts=new RvCartesianSystem[2];
		calculatedCarts[0]=m_calculatedCartesianFront;
		calculatedCarts[1]=m_calculatedCartesianBack;
		
		int[] sides=new int[2];
		sides[0]=1;
		sides[1]=2;
		
		Object[] calculatedVertexLsts=new Object[2];
		calculatedVertexLsts[0]=m_calculatedVerticesFront;
		calculatedVertexLsts[1]=m_calculatedVerticesBack;
		
		for(int i=0;i<2;i++){
			int iSide=sides[i];
			RvCartesianSystem theoCart=theoCarts[i];
			RvCartesianSystem calculatedCart=calculatedCarts[i];
			List<Points.Point3f> calculatedVertices=(List<Points.Point3f>)calculatedVertexLsts[i];
			if(theoCart!=null){
				Vectors.Vector3d theoricN=new Vectors.Vector3d(theoCart.axisZ());
				Vectors.Vector3d theoricU=new Vectors.Vector3d(theoCart.axisX());
				Points.Point3d theoricCenter=new Points.Point3d(theoCart.origin());
				// The theoretical center in native coordinates feeds the theoretical position keys
				// and the native deltas below.
				Points.Point3d realCoordsTheo=myProject.getCopyDataToNatif(theoricCenter,true);
				
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X",iSide,-1,true,false,false,false,false),realCoordsTheo.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y",iSide,-1,true,false,false,false,false),realCoordsTheo.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z",iSide,-1,true,false,false,false,false),realCoordsTheo.z);
				
				if(calculatedCart!=null){
					Vectors.Vector3d calculatedN=new Vectors.Vector3d(calculatedCart.axisZ());
					Vectors.Vector3d calculatedU=new Vectors.Vector3d(calculatedCart.axisX());
					Points.Point3d calculatedCenter=new Points.Point3d(calculatedCart.origin());
					// The acos of the dot product gives the angle in radians between unit axes:
					// normals tilted by 0.01 rad give ANGLE_N of about 0.01.
					double thetaN=Math.acos(RvUtilGeom.produitScalaire(calculatedN,theoricN));
					double thetaU=Math.acos(RvUtilGeom.produitScalaire(calculatedU,theoricU));
					// For type 2 holes the in-plane U angle is always reported as 0.
					if(m_holeType==2) thetaU=0;
					// The center offset is taken in data coordinates and projected on the
					// theoretical U, V and N axes: with theoretical axes equal to the world axes,
					// an offset (0.01, 0, 0.002) gives deltaU 0.01, deltaV 0, deltaN 0.002 and
					// DELTA_UV 0.01.
					Vectors.Vector3d offset=new Vectors.Vector3d(calculatedCenter.x-theoricCenter.x,calculatedCenter.y-theoricCenter.y,calculatedCenter.z-theoricCenter.z);
					
					double deltaU=theoCart.getLocalX_Vector(offset.x, offset.y, offset.z);
					double deltaV=theoCart.getLocalY_Vector(offset.x, offset.y, offset.z);
					double deltaN=theoCart.getLocalZ_Vector(offset.x, offset.y, offset.z);

					Points.Point3d realCoordsMes=myProject.getCopyDataToNatif(calculatedCenter,true);
					
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X",iSide,-1,false,false,false,false,false),realCoordsMes.x);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y",iSide,-1,false,false,false,false,false),realCoordsMes.y);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z",iSide,-1,false,false,false,false,false),realCoordsMes.z);
					
					// Native deltas are differences of native coordinates, separate from the
					// axis-projected deltas below.
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_X",iSide,-1,false,false,false,false,false),(realCoordsMes.x-realCoordsTheo.x));
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Y",iSide,-1,false,false,false,false,false),(realCoordsMes.y-realCoordsTheo.y));
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Z",iSide,-1,false,false,false,false,false),(realCoordsMes.z-realCoordsTheo.z));
					
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_U",iSide,-1,false,false,false,false,false),deltaU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_V",iSide,-1,false,false,false,false,false),deltaV);
					
					// DELTA_UV is the planar distance: deltaU 0.003 and deltaV 0.004 give 0.005.
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_UV",iSide,-1,false,false,false,false,false),Math.sqrt(deltaU*deltaU+deltaV*deltaV));
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_N",iSide,-1,false,false,false,false,false),deltaN);

					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_N",iSide,-1,false,false,false,false,false),thetaN);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_UV",iSide,-1,false,false,false,false,false),thetaU);
					// Theoretical lengths are the same on both sides; for a cylinder LENGTH_U
					// holds the diameter.
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U",iSide,-1,true,false,false,false,false),m_theoricLengthU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V",iSide,-1,true,false,false,false,false),m_theoricLengthV);
	        		
	        		// Measured lengths are the distances from vertex 0 to 1 and from 1 to 2, so
	        		// the side must hold at least three vertices. For a cylinder these are chords:
	        		// three points 120 degrees apart on radius 0.1 are about 0.1732 apart.
	        		double calculatedLengthU=RvUtilGeom.distance(calculatedVertices.get(0),calculatedVertices.get(1));
	        		double calculatedLengthV=RvUtilGeom.distance(calculatedVertices.get(1),calculatedVertices.get(2));
	        		
        			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U",iSide,-1,false,false,false,false,false),calculatedLengthU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V",iSide,-1,false,false,false,false,false),calculatedLengthV);

					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U",iSide,-1,false,false,false,false,false),calculatedLengthU-m_theoricLengthU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V",iSide,-1,false,false,false,false,false),calculatedLengthV-m_theoricLengthV);
				}
			}
		}
		
		return mgr;
	}
	
	/**
	 * Reports the clash count as the number of high-resolution points; triangle counts below are
	 * always 0.
	 */
	@Override
	public int nbPoints3DHR(){
		return m_nbClashPointsInside;
	}
	
	@Override
	public int nbTriangles3DHR(){
		return 0;
	}
	
	@Override
	public int nbPoints3DInShape(){
		return m_nbPoints3DInShape;
	}
	
	@Override
	public int nbTriangles3DInShape(){
		return 0;
	}

	/**
	 * The theoretical primitives are told first, then the superclass.
	 */
	@Override
	public void onSelected(){
		if (m_theoricCylinder!=null)m_theoricCylinder.onSelected();
		if (m_theoricBox!=null)m_theoricBox.onSelected();
		super.onSelected();
	}

	@Override
	public void onUnselected(){
		if (m_theoricCylinder!=null)m_theoricCylinder.onUnselected();
		if (m_theoricBox!=null)m_theoricBox.onUnselected();
		super.onUnselected();
	}
	
	/**
	 * Returns null when there is no theoric frame, no source locator for the side, or no
	 * site-structure POV of that name; otherwise takes the superclass parameters and tunes the
	 * rectangle helper for that side.
	 */
	public RvConfigurationManager
		getDetectionEntryParameters(String acquisitionKey,RvConfigurationManager paramManager,int side){
		if(m_theoricCartesian==null) return null;
		
		String srcLocatorName=null;
		// Side 1 reads the front locator; every other side reads the back locator.
		if(side==1){srcLocatorName=m_srcLocatorNameFront;}
		else{
			srcLocatorName=m_srcLocatorNameBack;
		}
		
		if(srcLocatorName==null) return null;
		
		RvSiteStructure siteStructure=getRelatedSiteStructure();
		RvSiteStructurePov sspov=siteStructure.getPovNodeByName(srcLocatorName);
		if(sspov==null) return null;
		
		RvConfigurationManager detectionEntryParamManager=super.getDetectionEntryParameters(acquisitionKey,paramManager);
			
		// The HELPER entry is cast to the rectangle helper, so the superclass must provide one.
		RvAlgoDetectionHelperRectangle2D helper=(RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
		helper.trustTheoricOrientation=true;
		// Results and textures go to a folder named after the item id under the DE directory, and
		// texture names carry the side, e.g. BoundingTextureImage_2 for side 2.
		Path outputDir=Paths.get(m_project.getDE().DEDirectory(),Long.toString(id()));
		helper.algoResultPath=outputDir;
		String sideSuffix="_"+String.valueOf(side);
		helper.boundingTextureFnNoExtension="BoundingTextureImage"+sideSuffix;
		helper.textureDirectory=outputDir;
	
		RvCartesianSystem sideTheoricCartesian=new RvCartesianSystem();
		if(side==1){
			Points.Point3f theoricCFront=m_theoricCartesian.localToGlobal(0,0,(float)(m_theoricLengthN/2));
			Vectors.Vector3f theoricUFront=m_theoricCartesian.localToGlobal_Vector(1,0,0);
			Vectors.Vector3f theoricVFront=m_theoricCartesian.localToGlobal_Vector(0,1,0);
			sideTheoricCartesian.setAxis(theoricUFront,theoricVFront, false, false);
			sideTheoricCartesian.setOrigin(theoricCFront);
		}
		else{
			Points.Point3f theoricCBack=m_theoricCartesian.localToGlobal(0,0,-(float)(m_theoricLengthN/2));
			Vectors.Vector3f theoricUBack=m_theoricCartesian.localToGlobal_Vector(-1,0,0);
			Vectors.Vector3f theoricVBack=m_theoricCartesian.localToGlobal_Vector(0,1,0);
			sideTheoricCartesian.setAxis(theoricUBack,theoricVBack, false, false);
			sideTheoricCartesian.setOrigin(theoricCBack);
		}
		
		// updateTheoricDataManager reads this SIDE value to suffix every key it writes.
		helper.metadataset.addMetadata("SIDE",side);
		
		// Type 2 uses the cylinder area ratios; type 1 and every other type use the box ratios.
		switch(m_holeType){
			case 2:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
			}break;
			default:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
			}
		}
		
		helper.planeSearchInHistogramStrategy=2;
			
		return detectionEntryParamManager;
	}
	
	/**
	 * Same helper set-up as the per-side form but for both sides at once: no locator checks, no
	 * side suffix on the texture name and no SIDE metadata.
	 */
	public RvConfigurationManager getDetectionEntryParameters_twoSided(String acquisitionKey,RvConfigurationManager paramManager){
		if(m_theoricCartesian==null) return null;
		
		RvConfigurationManager detectionEntryParamManager=super.getDetectionEntryParameters(acquisitionKey,paramManager);
			
		RvAlgoDetectionHelperRectangle2D helper=(RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
		helper.trustTheoricOrientation=true;
		Path outputDir=Paths.get(m_project.getDE().DEDirectory(),Long.toString(id()));
		helper.algoResultPath=outputDir;
		helper.boundingTextureFnNoExtension="BoundingTextureImage";
		helper.textureDirectory=outputDir;
		
		switch(m_holeType){
			case 2:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
			}break;
			default:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
			}
		}
			
		return detectionEntryParamManager;
	}
	
	//record detection results in theoricDataManager
	@Override
	public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper,boolean bFireEvent){
		// Records the detection results in the theoric data, with every key suffixed by the side
		// number from the helper's SIDE metadata, which must be present since it is cast to
		// Integer.
		List<Points.Point3d> theoricBoundingRectangle=helper.theoricBoundingRectangle;
		
		String boundingRectangleText="";
		
		// Coordinates are rounded to 3 decimals through a factor of 1000.
		int nbDecimals=3;
		double precision=Math.pow(10,nbDecimals);
		
		int side=(Integer)helper.metadataset.getMetadata("SIDE");
		
		if(theoricBoundingRectangle!=null){
			for(Points.Point3d point:theoricBoundingRectangle){
				// Each point is written as -x z y, the form theoricBoundingRectangle parses back
				// by negating the first number and swapping the other two: (1.23456, 2.0, -0.5)
				// becomes -1.235 -0.5 2.0.
				double x=(double)Math.round(point.x*precision)/precision;
				double y=(double)Math.round(point.y*precision)/precision;
				double z=(double)Math.round(point.z*precision)/precision;
				//current theoric bounding rectangle is now in local coordinates of first layer placed in dataset
				String pointText=-x+" "+z+" "+y/*0.000 0.000 0.000*/;
				if(boundingRectangleText.equals("")) boundingRectangleText=pointText;
				else boundingRectangleText+=" "+pointText;
			}
			// The rectangle text and its two lengths are written only when the helper produced a
			// rectangle.
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE"+side,boundingRectangleText);
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U"+side,String.valueOf(helper.boundingRectangleWidth));
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V"+side,String.valueOf(helper.boundingRectangleHeight));
		}
	
		// Texture and point-buffer entries are each set only when both the directory and the file
		// name exist, and WITH flags are written as the text 1.
		if(helper.textureDirectory!=null && helper.boundingTextureFilename!=null){
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE"+side,"1");
			m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME"+side,helper.boundingTextureFilename);
		}
	
		if(helper.textureDirectory!=null && helper.boundingPointBufferFilename!=null){
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER"+side,"1");
			m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME"+side,helper.boundingPointBufferFilename);
		}
		
		// The adjusted plane frame, when present, is stored as text for theoricBoundingCartesian.
		RvCartesianSystem theoBoundingCartesian=helper.adjustedPlaneCartesian;
		if(theoBoundingCartesian!=null){
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN"+side,theoBoundingCartesian.getAsString());
		}
		
		// The data-modified event fires only on request, while the modification date is always
		// updated with the same event flag.
		if(bFireEvent) fireEventSpecificDataModified(false);
		
		setDateModified(new Date(),bFireEvent);
	}
	
	@Override
	public boolean isLocalized(int iSide){
		// A side counts as localized only when a bounding rectangle could be read for it.
		RvBoundingRectangleManager BRMgr=getBoundingRectangleManager(iSide);
		if(BRMgr==null) return false;
		if(BRMgr.boundingRectangle==null) return false;
		return true;
	}
	
	/**
	 * The string form parses the side with Integer.parseInt, so non-numeric input throws.
	 */
	@Override
	public boolean isLocalized(String side){
		return isLocalized(Integer.parseInt(side));
	}
	
	@Override
	public String isLocalizedString(String side){
		return isLocalizedString(Integer.parseInt(side));
	}
	
	@Override
	public String isLocalizedString(int iSide){
		// Returns the localized or not-localized French label, written with unicode escapes.
		if(isLocalized(iSide)) return "Localis\u00e9";
		return "Non localis\u00e9";
	}
	
	@Override
	public RvBoundingRectangleManager getBoundingRectangleManager(int iSide){
		// Builds the rectangle data for detection: the four corners, the two lengths when stored,
		// fixed texture coordinates and the attached data paths.
		RvConfigurationManager theoricDataMgr=theoricDataManager();
		ArrayList<Points.Point3d> theoBoundingRectangle=theoricBoundingRectangle(iSide);
		//bounding rectangle defines detection locus
		if(theoBoundingRectangle==null) return null;
		
		RvBoundingRectangleManager resultMgr=new RvBoundingRectangleManager();
		resultMgr.boundingRectangle=theoBoundingRectangle;
		
		// Lengths are parsed only when their text exists, leaving the manager's defaults
		// otherwise.
		String boundingRectangleLengthUStr=getTheoricDataWithFallBack(theoricDataMgr,"BOUNDING RECTANGLE LENGTH U");
		String boundingRectangleLengthVStr=getTheoricDataWithFallBack(theoricDataMgr,"BOUNDING RECTANGLE LENGTH V");
		
		if(boundingRectangleLengthUStr!=null) resultMgr.boundingRectangleLengthU=Double.parseDouble(boundingRectangleLengthUStr);
		if(boundingRectangleLengthVStr!=null) resultMgr.boundingRectangleLengthV=Double.parseDouble(boundingRectangleLengthVStr);
			
		// Texture coordinates follow the corner order: (0,0), (0,1), (1,1), (1,0).
		ArrayList<Points.Point2f> boundingRectTexCoord=new ArrayList<Points.Point2f>();
		//0-0
		boundingRectTexCoord.add(new Points.Point2f(0,0));
		//0-1
		boundingRectTexCoord.add(new Points.Point2f(0,1));
		//1-1
		boundingRectTexCoord.add(new Points.Point2f(1,1));
		//1-0
		boundingRectTexCoord.add(new Points.Point2f(1,0));
		resultMgr.boundingRectangleTextureCoords=boundingRectTexCoord;
		
		setAttachedDataPaths(iSide,resultMgr);

		return resultMgr;
	}

	/**
	 * Parses the stored rectangle text into four points, reversing the -x z y order written by
	 * updateTheoricDataManager; null when no text is found.
	 */
	@Override
	public ArrayList<Points.Point3d> theoricBoundingRectangle(int iSide){
		RvConfigurationManager theoricDataMgr=theoricDataManager();
		String boundingRectangleStr=getTheoricDataWithFallBack(theoricDataMgr,"BOUNDING RECTANGLE");
		if(boundingRectangleStr==null) return null;
		
		ArrayList<Points.Point3d> boundingRectangle=new ArrayList<Points.Point3d>();
		int ctr=0;
		// At least twelve space-separated numbers are needed; the first twelve give four points
		// and any extra are ignored.
		String[] tmpSplit=boundingRectangleStr.trim().split(" ");
		/*points theoriques du rectangle*/
		//y and z are swapped and x is negated when reading the stored coordinates
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		// ctr advances by three numbers per point.
		ctr+=3;
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		
		return boundingRectangle;
	}
	
	@Override
	public boolean withBoundingPointBuffer(int iSide){
		RvConfigurationManager mgr=theoricDataManager();
		// The flag must exist and equal the text 1; any other value means no point buffer.
		if(!mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER"+iSide)) return false;
		String value=(String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER"+iSide);
		if(value.equals("1")) return true;
		return false;
	}

	


	/**
	 * Same rule as the point-buffer flag: present and exactly 1.
	 */
	@Override
	public boolean withBoundingTexture(int iSide) {
		
		RvConfigurationManager mgr = theoricDataManager();
		if(!mgr.containsConfigurationItem("WITH BOUNDING TEXTURE" + iSide)) 
			return false;
		String setting = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE" + iSide);
		if(setting.equals("1")) 
			return true;
		return false;
	}
	/**
	 * Returns the raw stored entry for the side, null when absent.
	 */
	@Override
	public String textureDirectory(int iSide) {
		return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY" + iSide);
	}
	@Override
	public String boundingTextureFilename(int iSide) {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME" + iSide);
	}
	
	@Override
	public String boundingPointBufferFilename(int iSide) {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME" + iSide);
	}
	/**
	 * Null when no frame text is stored; otherwise a new frame filled from the text written by
	 * updateTheoricDataManager.
	 */
	@Override
	public RvCartesianSystem theoricBoundingCartesian(int iSide) {
		String cartesianText = getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
		if(cartesianText==null)
			return null;
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setFromString(cartesianText);
		return cartesian;
	}
	
	
	
	/**
	 * A cloud point is needed until the item is fully created.
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		if(isFullyCreated()) return false;
		return true;		
	}
	
	/**
	 * Counts clicks and chooses an edit stage; returns whether a cloud point was still required
	 * when the call began.
	 */
	@Override
	public boolean updateStructure(boolean bClicked, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
		
		if(bClicked)
			m_nbClicks++;
		
		// The locator of the canvas's point of view, if any, is passed to every stage.
		RvPov pointOfView = null;
		if(srcCanvas!=null)  pointOfView = srcCanvas.getPointOfView();
		RvLocator locator = null; 
		if(pointOfView!=null)	locator = pointOfView.usedLocator();
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
		
		String stageKey = "";
		
		// With no edit context the action is treated as DEFAULT.
		ActionType actionType = editContextManager!=null ? editContextManager.actionType : ActionType.DEFAULT;
		
		// Creation, no edit context and the DEFAULT action all go through selection-based staging;
		// translate and rotate go straight to the stage handler.
		if(editContextManager==null || editContextManager.createModeIsOn() || actionType == ActionType.DEFAULT) {
			// modification de l'element selectionne, ou creation
			if(bIsAPointOfTheCloud || !bUpdateRequiresARealPointOfTheCloud) {
				// Updates happen only on a cloud point or once no cloud point is needed; the stage
				// is chosen by the selection, vertex first, then edge, then face, otherwise a
				// create-mode stage.
				setDateLastModified_DUM(new Date());
				 if(getSelectedElements().getVertexIndex() != -1) {
					 stageKey = "MODIFICATION VERTEX";
					 updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					 
				 } else if(getSelectedElements().getEdgeIndex() != -1) {
					stageKey = "MODIFICATION EDGE";
					updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					 
				} else if(getSelectedElements().getFaceIndex() != -1) {
					stageKey = "MODIFICATION FACE";
					updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					
				} else {
					// The ghost state before this call picks the move stage over the create stage,
					// then the caller's value replaces it.
					boolean bVertexAlreadyExists = this.ghostMode();
					setGhostMode(bSetGhostMode);
					if(bVertexAlreadyExists) {
						stageKey = "CREATE_MODE_MOVE_VERTEX";
						updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					 } else {
						 stageKey = "CREATE_MODE_CREATE_VERTEX";
						 updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					}
					// Creation completes only when the click count equals the required count
					// exactly, after which inner fields are computed and the item marked fully
					// created.
					if(m_nbClicks == nbClicksNeededForCreation) {
						calculateInnerFields();
						setFullyCreated(true);
					}
				 }
				// Each processed update fires a structure event so views redraw.
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
			}
		} else {
			// Translate and rotate fire the structure event after their stage; other actions do
			// nothing.
			switch(actionType) {
			case TRANSLATE:
				stageKey = "TRANSLATE";
				updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
				break;					
			case ROTATE: {
				stageKey = "ROTATE";
				updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
				break;					
			}
			default : break;
			}				
		}

		return bUpdateRequiresARealPointOfTheCloud;
	}

	
	/**
	 * Side of the currently selected vertex, -1 with no selection or no vertex lists.
	 */
	private int getConcernedSide() {
		return concernedSide(selectedVertexIndex());
	}

	
	/**
	 * Only the MODIFICATION VERTEX stage changes geometry here; every stage then passes to
	 * RvManipulator.applyManipulatorAction.
	 */
	protected void updateStructureAtGivenStage_custom(String stageKey,
							RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, 
							int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, RvLocator locator) {
		
		// Without a canvas or either vertex list nothing happens, not even the manipulator action.
		if(srcCanvas==null)
			return;
		
		
		if(m_calculatedVerticesFront==null
				||
				m_calculatedVerticesBack==null) {
			return;
		}

		int concernedSide = -1;
		
		List<Point3f> vertices = m_calculatedVerticesFront;
		RvCartesianSystem cartesian = m_calculatedCartesianFront;
		if(concernedSide==2)
			cartesian = m_calculatedCartesianBack;
		
		int displayMode = 1; 
		int displayModeUp = 2;
		
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
		// Outside a control panel the side comes from the selected global index, front indices
		// being those below the front count: with four front vertices, index 5 is on the back.
		if(!displayContext.isElementGCPanel()) {
			
			int selectedVertexIndex = selectedVertexIndex();
			if(selectedVertexIndex==-1)
				return;
			
			// les sommets arriere suivent les sommets avant dans la numerotation globale
			if(selectedVertexIndex<m_calculatedVerticesFront.size())
				concernedSide = 1;
			else
				concernedSide = 2;
			
		} else {
			// Inside a control panel the selection's side wins, the displayed side is the
			// fallback, and the panel's view frame replaces the item frame for projecting the
			// drag.
			int iSide = displayContext.displaySide;
			concernedSide = getConcernedSide();
			if(concernedSide==-1) {
				concernedSide = iSide;	// pas de cote issu de la selection : cote affiche
			}
			displayMode = displayContext.displayMode;
			displayModeUp = displayContext.displayModeUp;
			cartesian = displayContext.getViewCartesianSystem(this);
		}
		
		if(concernedSide==2)
			vertices = m_calculatedVerticesBack;
				

		// The pick ray from the pivot mouse position to the current one gives two 3D points whose
		// difference drives every drag below.
		RvPickRayParam pickRayParam = new RvPickRayParam (srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		IRvProject.common2Data(clickedPoint, getRelatedProject());

		Point3d pivot = pickRayParam.getPointAtPivot();
		Point3d current = pickRayParam.getPointAt();
		
		switch(stageKey) {
		case "MODIFICATION VERTEX": {
			
			boolean bSomethingWasDone = false;
			
			
			// The modification manager holds the pivot copy across calls of one drag; without one
			// there is nothing to edit.
			RvConfigurationManager m_structureModificationManager = 
					editContextManager!=null ? editContextManager.getStructureModificationManager() : null;

			if(m_structureModificationManager==null)
				return;
				
			
			// Display mode 2 moves the whole side, any other mode a single vertex.
			switch(displayMode) {
			case 2 :{
				if(concernedSide==-1)
					return;
				// The pivot copy of the side's vertices is taken on the first call of a drag, and
				// every later call translates that copy, so movement is measured from the drag
				// start rather than summed step by step.
				List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>)m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
				
				if(pivotCalculatedVertices==null) {
					pivotCalculatedVertices = new ArrayList<Point3f>();
					m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
					
					switch(concernedSide) {
					case 1 : {
						for(Point3f pt : m_calculatedVerticesFront) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
						break;
					} default : {
						for(Point3f pt : m_calculatedVerticesBack) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
					}
					}
				}
				
				Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
				Point3d currentInCartesian = cartesian.globalToLocal(current);

				// Only the in-plane part of the drag counts: pivot at local (0.10,0.20,0.5) and
				// current at (0.13,0.18,0.9) give local translation (0.03,-0.02,0), dropping the
				// 0.4 depth change.
				Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0.);
               
				vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));		
				
				// The translated copy replaces the side's list outright.
				switch(concernedSide) {
				case 1 : {
					m_calculatedVerticesFront = vertices;
					break;
				} default : {
					m_calculatedVerticesBack = vertices;
				}
				}// end switch concernedSide
				

				
				bSomethingWasDone = true;
                
				break;				
				}
			default:{
				
				if(concernedSide==-1)
					return;
				
				// The pivot copy and the side index of the selected vertex are stored together on
				// the first call of a drag.
				List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>)m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
				int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);
				
				if(pivotCalculatedVertices==null) {
					
					Rvlog.logger.debug("initializing pivot vertices");
					
					pivotCalculatedVertices = new ArrayList<Point3f>();
					m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
					
					switch(concernedSide) {
					case 1 : {
						for(Point3f pt : m_calculatedVerticesFront) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
						break;
					} default : {
						for(Point3f pt : m_calculatedVerticesBack) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
					}
					}
					
					// The side-local index is the global index modulo the per-side count: with
					// four per side, global 5 becomes 1.
					pivotSelectedVertex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
					m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
				}
				
				
				RvCanvas3D concernedCanvas = srcCanvas;
				
				Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
				Point3d currentInCartesian = cartesian.globalToLocal(current);

				Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0.);
                	
				// Without a selected vertex on record the drag changes nothing, though the item is
				// still marked as modified below.
				if(pivotSelectedVertex == -1)
					break;// do nothing

				
				Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
				// The new vertex position is the pivot position plus the in-plane translation.
				Point3d newP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);
				
				switch(m_holeType) {
				
				case 1 : {
					// tremie
					boolean bStayInQuadPlane = true;
					// For box holes the quad helper places the vertex, keeping it in the quad
					// plane, and writes into the side's live list.
					modifyQuadVertexCoordinates(vertices, newP, pivotSelectedVertex, bStayInQuadPlane);
					
					switch(concernedSide) {
					case 1 : {
						m_calculatedVerticesFront = vertices;
						break;
					} default : {
						m_calculatedVerticesBack = vertices;
					}
					}// end switch concernedSide
					
					break;
				} case 2 : {
					// fourreau
					if(pivotSelectedVertex==2) {
						// For cylinder holes side vertex 2 moves alone; dragging vertex 0 or 1
						// translates all three pivot vertices together.
						setCalculatedVertex(newP, pivotSelectedVertex, locator, concernedSide, false, false);
					} else {
						vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));	
						switch(concernedSide) {
						case 1 : {
							m_calculatedVerticesFront = vertices;
							break;
						} default : {
							m_calculatedVerticesBack = vertices;
						}
						}// end switch concernedSide	
					}
					break;
				} default : {
					break;
				}
				}// end switch type
					
				bSomethingWasDone = true;
			}  // end default
			}// end switch display mode
			
			// After a change, fit data is removed, the shape marked obsolete and inner fields
			// recomputed, in that order.
			if(bSomethingWasDone) {
				removeFitAlgoData_DUM();
				makeShapeObsolete();
				calculateInnerFields();
			}
			
			break;
		}
		}// end switch stage
		

		// Runs for every stage, including translate and rotate, after any vertex edit above.
		RvManipulator.applyManipulatorAction(this, stageKey, srcCanvas, me.mouseX, me.mouseY, 
				mousePosPivotX, mousePosPivotY);	

	}
	
	
	
	
	
	public void applyActionChangeDiameterFourreau(RvConfigurationManager mgr) {
		
		// Only type 2 holes can change diameter.
		if(holeType() != 2)
			return;
				
			Object fromThisComponent = mgr.getConfigurationItem("COMPONENT");
			
			RvTranslation label = new RvTranslation("Changer le diamètre du fourreau");
			RvTranslation title = new RvTranslation("Changer le diamètre du fourreau");
			Component parent = (fromThisComponent instanceof Component) ? (Component)fromThisComponent : null;
			
			int iSide = -1;
			// The dialog starts at twice the larger radius, and iSide -1 applies the result to
			// both sides.
			double radius = Math.max(m_calculatedRadiusFront, m_calculatedRadiusBack);
			
			RvFloatFieldDialog dialog = new RvFloatFieldDialog ( appState().getConformityFrame(), title, label, (float)(2.*radius));
			dialog.create(parent);
			dialog.setVisible(true);
			if(dialog.statusIsOk()) {
				if(dialog.isValueAdmissible()) {
					// An admissible value is halved into a radius: entering 0.25 sets radius
					// 0.125, then inner fields are recomputed and a shape recalculation event
					// fires.
					setCalculatedRadius_fourreau(.5*(double)dialog.getValue(), iSide, true, true);
				} else {
					JOptionPane.showMessageDialog(parent, "Valeur saisie non autorisée (valeur numérique requise)");
				}
			}
	}
	
	
	/**
	 * Moves each vertex of the chosen side or sides onto a circle of the given radius around the
	 * circumcenter of vertices 0, 1 and 2; does nothing for non-cylinder holes.
	 */
	public void setCalculatedRadius_fourreau(double radius, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		
		if(m_holeType != 2) 
			return;
		
		// Side 1 or 2 adjusts one side; any other value adjusts front then back, each about its
		// own circumcenter, and each adjusted side needs at least three vertices.
		if(iSide==1 || iSide==2) {
			List<Point3f> calculatedVertices = (iSide==1) ? m_calculatedVerticesFront : m_calculatedVerticesBack;
			if(calculatedVertices==null)
				return;
			// le cercle est defini par les 3 premiers sommets
			Point3d C =  RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
			
			// The center is computed once before the loop, so moving vertex 0 does not shift the
			// center used for vertices 1 and 2.
			for(int i=0 ; i<calculatedVertices.size() ; i++) {
				Point3f P = calculatedVertices.get(i);
				// Each vertex slides along its direction from the center: center at the origin,
				// vertex (0.3,0.4,0) and radius 0.1 give (0.06,0.08,0).
				Vector3d V =  RvUtilGeom.vecteurUnitaire(C, P); 
				setCalculatedVertex( RvUtilGeom.additionne(C, V, radius), i, null, iSide, false, false);
			}
			
		} else {
			
			List<Point3f> calculatedVertices = m_calculatedVerticesFront;
			if(calculatedVertices!=null) {
				// le cercle est defini par les 3 premiers sommets
				Point3d C =  RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
				
				for(int i=0 ; i<calculatedVertices.size() ; i++) {
					Point3f P = calculatedVertices.get(i);
					Vector3d V =  RvUtilGeom.vecteurUnitaire(C, P); 
					setCalculatedVertex( RvUtilGeom.additionne(C, V, radius), i, null, 1, false, false);
				}				
			}
			

			calculatedVertices = m_calculatedVerticesBack;
			if(calculatedVertices!=null) {
				Point3d C =  RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
				
				for(int i=0 ; i<calculatedVertices.size() ; i++) {
					Point3f P = calculatedVertices.get(i);
					Vector3d V =  RvUtilGeom.vecteurUnitaire(C, P); 
					setCalculatedVertex( RvUtilGeom.additionne(C, V, radius), i, null, 2, false, false);
				}
			}

		}
	

		// The shape is always marked obsolete; inner fields and the recalculation event follow
		// only on request.
		makeShapeObsolete();
		if(bCalculateInnerFields)
			calculateInnerFields();
		
		if(bRecalculateShape==true)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

	}
	
	
	
	/**
	 * Writes one calculated vertex; side 1 is front and any other side the back.
	 */
	protected void setCalculatedVertex(Point3d pt, int i, RvLocator locator, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		
		List<Point3f> pivotVertices = (iSide==1) ? m_calculatedVerticesFront : m_calculatedVerticesBack;
		
		// An index equal to the list size appends a vertex; smaller indices overwrite the stored
		// point in place, and larger ones make List.get throw.
		if(pivotVertices.size()==i) {
			pivotVertices.add(new Point3f(pt));				
		} else {
			pivotVertices.get(i).set(pt);				
		}	
		
		makeShapeObsolete();
		if(bCalculateInnerFields)
			calculateInnerFields();
		if(bRecalculateShape==true)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);	
	}
	
	
	

	@Override
	public void calculateInnerFields() {
		// Superclass fields first, then the type-specific frames; types other than 1 and 2 compute
		// no frames.
		super.calculateInnerFields();

		switch(m_holeType) {
		case 1 : {
			calculateInnerFields_Tremie();
			break;
		} case 2 : {
			calculateInnerFields_Fourreau();
			break;
		}
		}
		
		// The manipulator size is 15 percent of the largest theoretical dimension: U=1.2, V=0.8,
		// N=0.3 gives 0.18.
		m_manipulatorSize = .15f*(float)Math.max(m_theoricLengthU, Math.max(m_theoricLengthV,m_theoricLengthN));
	}

    // calculs pour fourreau
    ///////////////////////////



    /////////////////////////////////////////////////////////////////////////////
    // calcul des elements interieurs a partir des clicks de l'utilisateur
    /////////////////////////////////////////////////////////////////////////////

    // dans le cas d'un fourreau, on cree aussi l'autre extremite...
    private void calculateInnerFields_Fourreau(){

        // At least three vertices on the creation side are required; with fewer the method returns
        // before touching any field.
        List<Point3f> aVerticesList = null;
        
        // selon le cote de creation
        aVerticesList = (m_pivotSideUsedForCreation == 1)?
                m_calculatedVerticesFront : m_calculatedVerticesBack;
        

        // a priori au moins 3 pts pour discriminer un cercle...
        if (aVerticesList == null  ||  aVerticesList.size() <= 2)
            return;
        
        //////////////////////////////////////////////////////////////////////////////
        //
        //      FOURREAU
        //
        //      les 3 vertices front et back sont connus
        //////////////////////
        if(this.m_realDataAvailable)
        {
            // With real data each face is fitted on its own: the center is the circumcenter of its
            // first three vertices and the radius the distance to vertex 0, e.g. (1,0,0), (0,1,0),
            // (-1,0,0) give center at the origin, radius 1, and lengths U=V=2.
            m_calculatedCenterFront = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesFront.get(0), 
                        m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2))) ;

            m_calculatedRadiusFront = RvUtilGeom.distance(m_calculatedCenterFront, m_calculatedVerticesFront.get(0));

            // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUFront = m_calculatedRadiusFront;
            m_calculatedLengthVFront = m_calculatedRadiusFront;

             // Doubling turns the radius into the diameter stored as both lengths.
             m_calculatedLengthUFront *= 2.f;
             m_calculatedLengthVFront *= 2.f;
            
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront);
            
            // calcul m_calculatedCartesianFront...
            Vector3d n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);
            
            // The face frame's axes are the theoretical X and Y projected onto the plane normal to
            // the face's polygon normal, then normalized, so the frame follows the measured tilt
            // but keeps the theoretical orientation in plane.
            Vector3d axisX = null;
            Vector3d axisY = null;

            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), n, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), n, false);
            axisY.normalize();

            
            m_calculatedCartesianFront.setAxis(axisX, axisY,false,false);

            // The back face is fitted the same way from its own three vertices, so this branch
            // needs at least three back vertices too.
            m_calculatedCenterBack = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesBack.get(0), 
                        m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2))) ;

            m_calculatedRadiusBack = RvUtilGeom.distance(m_calculatedCenterBack, m_calculatedVerticesBack.get(0));

            // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUBack = m_calculatedRadiusBack;
            m_calculatedLengthVBack = m_calculatedRadiusBack;

             m_calculatedLengthUBack *= 2.f;
             m_calculatedLengthVBack *= 2.f;

            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack);
            
            // calcul m_calculatedCartesianBack...
            n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesBack);
            
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), n, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), n, false);
            axisY.normalize();
            
            m_calculatedCartesianBack.setAxis(axisX, axisY,false,false);
            
        }
        
        else{ // creation en cours...
            
            // During creation only the entered face is measured; the other center is placed one
            // theoretical depth N away along the triangle normal.
            Vector3d normaleSaisie = null;
            Vector3d normaleBackTowardsFront = null;


            //
            // dans le cas d'une saisie directe, l'autre extremite
            // est deduite du cote saisi
            Point3f centre = new Point3f(RvAlgoCircle.circumcenter(aVerticesList.get(0), 
                        aVerticesList.get(1), aVerticesList.get(2))) ;

            // The normal of the first three entered vertices gives the hole axis; its sign depends
            // on their winding.
            normaleSaisie = RvTriangleCalculator.normaleAuTriangle(aVerticesList.get(0), 
                        aVerticesList.get(1), aVerticesList.get(2));

            // centres front et back selon le cote saisi
            switch(m_pivotSideUsedForCreation){
            // Front entered: direction flag 1 puts the back at center - N*normal, any other value
            // at center + N*normal. Front center (0,0,0), normal (0,0,1), N=0.3 and flag 1 give
            // back (0,0,-0.3).
            case 1 :

                
                m_calculatedCenterFront  = centre;

                if (m_sensN == 1)
                    normaleBackTowardsFront = normaleSaisie;
                else
                    normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z);
                
                m_calculatedCenterBack = new Point3f(RvUtilGeom.additionne(m_calculatedCenterFront, 
                        normaleBackTowardsFront, -m_theoricLengthN));
                
                break;
                
            default  :
                
                // Back entered: direction flag 1 puts the front at center - N*normal, any other
                // value at center + N*normal.
                m_calculatedCenterBack = centre;
                
                if (m_sensN == 1)
                    normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z);
                else
                   normaleBackTowardsFront = normaleSaisie;
                m_calculatedCenterFront = new Point3f(RvUtilGeom.additionne(m_calculatedCenterBack, 
                        normaleBackTowardsFront, m_theoricLengthN));
                
                break;
            }
            
            // The entered face's radius is used for both faces.
            m_calculatedRadiusFront = RvUtilGeom.distance(centre, aVerticesList.get(0));
            
             // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUFront = m_calculatedRadiusFront;
            m_calculatedLengthVFront = m_calculatedRadiusFront;

            m_calculatedLengthUFront *= 2.f;
            m_calculatedLengthVFront *= 2.f;
            
            // Both frames take their axes from the same shared direction, so during creation the
            // two faces are parallel.
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront);
            Vector3d axisX = null;
            Vector3d axisY = null;

            // calcul m_calculatedCartesianFront...
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false);
            // Normalizing assumes the theoretical axis is not parallel to the hole direction,
            // otherwise its projection has no length.
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false);
            axisY.normalize();

            
            m_calculatedCartesianFront.setAxis(axisX, axisY, false, false);
            
            ////// BACK
            
             // meme rayon front et back
            m_calculatedRadiusBack = m_calculatedRadiusFront ;
            
             // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUBack = m_calculatedRadiusBack;
            m_calculatedLengthVBack = m_calculatedRadiusBack;

            m_calculatedLengthUBack *= 2.f;
            m_calculatedLengthVBack *= 2.f;

            
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack);

            // calcul m_calculatedCartesianBack...
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false);
            axisY.normalize();

            
            m_calculatedCartesianBack.setAxis(axisX, axisY, false, false);
            
        }
        
        // les polys...
         m_calculatedCircleFront = Arrays.asList(
                           RvUtilModel3D.getCircle(m_calculatedCartesianFront, m_calculatedRadiusFront, 90)) ;
         
         // Circles are rebuilt in both branches from the frames and radii, then the octree link is
         // updated.
         m_calculatedCircleBack = Arrays.asList(
                            RvUtilModel3D.getCircle(m_calculatedCartesianBack, m_calculatedRadiusBack, 90));

         // maj octree
         updateModelOctreeLink();
    }

    private void calculateInnerFields_Tremie(){
        
        // At least four vertices on the creation side are required; with fewer nothing is
        // computed.
        List<Point3f> aVerticesList = null;
        
        // selon le cote de creation
        aVerticesList = (m_pivotSideUsedForCreation == 1)?
                m_calculatedVerticesFront : m_calculatedVerticesBack;
        

        // a priori au moins 4 pts pour decrire un rectangle...
        if (aVerticesList == null  ||  aVerticesList.size() <= 3)
            return;
        
        //////////////////////////////////////////////////////////////////////////////
        //
        //      TREMIE
        //
        //      les 4 vertices front et back sont connus
        //////////////////////
        if(m_realDataAvailable)
        {
            // dans ce cas tous les points sont deja calcules...
            // FRONT ***************************************

            Vector3d u= null;
            // With real data the hole axis n points from back vertex 0 to front vertex 0, falling
            // back to the front polygon normal when the two coincide.
            Vector3d v = null;
            Vector3d n = null;

            Vector3f tmpV = null;
            Vector3f tmpN = null;


            // Front vertex 0 at (0,0,0.2) over back vertex 0 at (0,0,0) gives n = (0,0,1).
            tmpN = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesBack.get(0), m_calculatedVerticesFront.get(0));

            if (tmpN != null)
                n = new Vector3d(tmpN);

            // pas normal (premier point similaire front et back) mais bon au cas ou...
            if (n == null)
            {
                n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);
            }


            // v is the unit edge from front vertex 1 to 2, and u = v x n: with v = (0,1,0) and n =
            // (0,0,1), u = (1,0,0), the direction of edge 0 to 1.
            tmpV = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));

            if (tmpV != null)
                v =  new Vector3d(tmpV);

            u = RvUtilGeom.produitVectoriel(v, n);

            // Each face center is the midpoint of its diagonal from vertex 0 to 2.
            Point3f centre  = RvUtilGeom.centre(m_calculatedVerticesFront.get(0),
                                 m_calculatedVerticesFront.get(2)) ;

              
            // calcul des longueurs.. c est des distances entre les vertices
            m_calculatedLengthUFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(1));
            // Lengths are edge lengths: U from vertex 0 to 1, V from vertex 1 to 2.
            m_calculatedLengthVFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));

            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(centre);
            m_calculatedCartesianFront.setAxis(u,v, false,false);

            // calcul des donnees BACK ///////////////////////////////////////
            centre  = RvUtilGeom.centre(m_calculatedVerticesBack.get(0),
                                 m_calculatedVerticesBack.get(2)) ;

            // calcul des longueurs.. c est des distances entre les vertices
            m_calculatedLengthUBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(1));
            m_calculatedLengthVBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2));

            // The back frame reuses the front's u and v, so both faces share one orientation and
            // differ only by origin.
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(centre);
            m_calculatedCartesianBack.setAxis(u,v, false,false);

         
        }
        else{ // creation en cours...
            
            // During creation both frames are placed from the entered face alone.
            Vector3d u= null;
            Vector3d v = null;

            Vector3f tmpU = null;
            Vector3f tmpV = null;

            Vector3d normaleSaisie = null;

            // milieu entre front et back
            Point3d origine = null;

            // on prend les trois premiers points saisis...
            ArrayList<Point3f> list = new ArrayList<Point3f>();
            // The normal is taken from the first three entered vertices only.
            list.add(aVerticesList.get(0));
            list.add(aVerticesList.get(1));
            list.add(aVerticesList.get(2));

            // The face center is the midpoint of the diagonal from vertex 0 to 2.
            Point3f centre  =   RvUtilGeom.centre(aVerticesList.get(0),
                                    aVerticesList.get(2)) ;


            normaleSaisie = RvAlgoPolygon.normaleAuPolygone(list);


            // axe u et origine selon le cote saisi et le sens de N
            switch(m_pivotSideUsedForCreation){
                // Front entered: flag 1 takes u along edge 0 to 1 and puts the mid-depth point
                // half a depth behind the center along the normal; any other value reverses u and
                // puts it half a depth in front.
                case 1 :

                    if (m_sensN == 1) {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(0),
                                     aVerticesList.get(1));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(1),
                                     aVerticesList.get(0));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }

                    break;

                // Back entered: flag 1 reverses u and puts the mid-depth point half a depth
                // behind; any other value takes u along edge 0 to 1 and half a depth in front.
                default  :

                    if (m_sensN == 1) {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(1),
                                     aVerticesList.get(0));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(0),
                                     aVerticesList.get(1));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }

                    break;
            }


            // v is the unit edge from entered vertex 1 to 2, in either case.
            tmpV = RvUtilGeom.vecteurUnitaire(aVerticesList.get(1),
                                 aVerticesList.get(2));

            if (tmpV != null)
                v = new Vector3d (tmpV);

            m_calculatedCartesianFront = new RvCartesianSystem();

            // The front frame sits half a depth above the mid-depth point along the normal: center
            // (0,0,0), normal (0,0,1), N=0.2 and front entered with flag 1 give mid-depth
            // (0,0,-0.1) and front origin (0,0,0).
            m_calculatedCartesianFront.setOrigin(RvUtilGeom.additionne(origine,
                                    normaleSaisie, m_theoricLengthN / 2.0));
            m_calculatedCartesianFront.setAxis(u,v, false,false);

            // calcul des donnees BACK ///////////////////////////////////////
            m_calculatedCartesianBack = new RvCartesianSystem();
            // The back frame sits half a depth below, here at (0,0,-0.2), with the same axes as
            // the front.
            m_calculatedCartesianBack.setOrigin(RvUtilGeom.additionne(origine,
                                    normaleSaisie, -m_theoricLengthN / 2.0));
            m_calculatedCartesianBack.setAxis(u,v, false,false);

        
        }
        
        
    }
              
    
    @Override
    public boolean initializeRealStructureFromTheoric_DUM(){
        
        // Type 2 uses the cylinder initializer; type 1 and every other type use the box
        // initializer.
        switch(m_holeType){
            case 2:
                return initializeRealStructureFromTheoric_DUM_Fourreau();

            default :
                return  initializeRealStructureFromTheoric_DUM_Tremie();
        }
        
    }

    private boolean initializeRealStructureFromTheoric_DUM_Tremie(){
        // Builds both vertex lists from the detected bounding-rectangle frames; returns false
        // without a theoric frame or when neither side has a stored frame.
        if(m_theoricCartesian == null)
            return false;

        Point3f P =  null;
        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1);
        RvCartesianSystem referenceCartesianBack  = theoricBoundingCartesian(2);

        if(referenceCartesianFront == null && referenceCartesianBack  == null)
            return false;

        // Theoretical lengths come from the accessors, so they match what processTheoricData_DUM
        // used.
        double theoricLengthU = theoricLengthU();
        double theoricLengthV = theoricLengthV();
        double theoricLengthN = theoricLengthN();

        // vertices front...
        m_calculatedVerticesFront = new ArrayList<Point3f>();
        // si le calcul depuis le front est possible ...
        if(referenceCartesianFront != null){

            // A side with its own frame gets the rectangle corners in that frame's plane, in the
            // order (-U/2,-V/2), (+U/2,-V/2), (+U/2,+V/2), (-U/2,+V/2): U=1, V=0.5 gives
            // (-0.5,-0.25,0) first.
            Point3f P1 = new Point3f();

            // de gauche a droite / de bas en haut
            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        0.d, P1);

            m_calculatedVerticesFront.add(P1);

            P1 = new Point3f();
            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV, 0.5d * 0.d  , P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Point3f();
            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d , P1);

            m_calculatedVerticesFront.add(P1);

            P1 = new Point3f();
            // de droite a gauche / de bas en haut
            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d , P1);

            m_calculatedVerticesFront.add(P1);
        }
        // depuis back ici...
        else{
            // de gauche a droite / de bas en haut
            P = new Point3f();
            // Without a front frame, the front corners come from the back frame shifted to local Z
            // = +N.
            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);

            P = new Point3f();
            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);

           P = new Point3f();
            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);
            P = new Point3f();
            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);

        }

        // vertices back...
        m_calculatedVerticesBack = new ArrayList<Point3f>();

        // si le calcul depuis le back est possible ...
        if(referenceCartesianBack != null){
            // The back corners use the back frame's own plane when it exists.
            P = new Point3f();

            // de gauche a droite / de bas en haut
            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        0.d , P);

            m_calculatedVerticesBack.add(P);

           P = new Point3f();

            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        0.d, P);

            m_calculatedVerticesBack.add(P);
           P = new Point3f();

            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d, P);

            m_calculatedVerticesBack.add(P);
           P = new Point3f();

            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d, P);

            m_calculatedVerticesBack.add(P);
        }
        // depuis front ici...
        else{
            // de gauche a droite / de bas en haut
           P =   new Point3f();
            // Without a back frame, the back corners come from the front frame shifted to local Z
            // = -N.
            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);

           P = new Point3f();

            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);

            P = new Point3f();

            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);

            P = new Point3f();

            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);
        }
         // d'origine....
        m_sensN = 1;

        // calculs ici...
        calculateInnerFields();

        // Inner fields are computed before the real-data flag is raised; afterwards the click
        // count is set to the full count and the item marked fully created.
        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);
        
        return true;

        
    }


    private boolean initializeRealStructureFromTheoric_DUM_Fourreau(){
        // Same preconditions as the box initializer: a theoric frame and at least one bounding
        // frame.
        if(m_theoricCartesian == null)
            return false;

        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1);
        RvCartesianSystem referenceCartesianBack  = theoricBoundingCartesian(2);

        if(referenceCartesianFront == null && referenceCartesianBack  == null)
            return false;

        double theoricLengthU = theoricLengthU();
        double theoricLengthN = theoricLengthN();

       
        //////////////////////////////
        // trois sommets par extremite, repartis sur le cercle de diametre theoricLengthU
        //////////////////////////////

        double r;
        double theta;

          // Three vertices per face at 0, 120 and 240 degrees on radius U/2: U=0.2 gives local
          // (0.1,0), (-0.05,0.0866) and (-0.05,-0.0866).
          r =  0.5d *  theoricLengthU;   // fourreau => theoricLengthU est le diametre

          // la liste des vertices front
          m_calculatedVerticesFront = new ArrayList<Point3f>();

          // With a front frame the front vertices lie in its plane at local Z = 0.
          if(referenceCartesianFront != null){

            // premier..
           theta = 0.d;
                    
           m_calculatedVerticesFront.add(new Point3f(referenceCartesianFront.localToGlobal(  r *  Math.cos(theta), 
                                                                    r * Math.sin(theta), 
                                                                                                     0.d)));
            // deuxieme...
            theta = 2.f* Math.PI / 3.f;
                    
            m_calculatedVerticesFront.add(new Point3f(referenceCartesianFront.localToGlobal(  r *  Math.cos(theta), 
                                                                            r * Math.sin(theta), 
                                                                                                             0.d)));
            // troisieme...
            theta =  2.f * 2.f * Math.PI / 3.f;
                    
            m_calculatedVerticesFront.add(new Point3f(referenceCartesianFront.localToGlobal(  r * Math.cos(theta), 
                                                                            r * Math.sin(theta), 
                                                                                                             0.d)));

            
          }else{
              // premier..
              theta = 0.d;

              // Vertices built from the back frame negate local X; for the front face they are
              // shifted to local Z = +N.
              m_calculatedVerticesFront.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                            -r *  Math.cos(theta),
                                                            r * Math.sin(theta), theoricLengthN)));
              
              // deuxieme...
              theta = 2.f* Math.PI / 3.f ;

              m_calculatedVerticesFront.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                         -r *  Math.cos(theta),
                                                            r * Math.sin(theta), theoricLengthN)));
               // troisieme...
              theta = 2.f * 2.f * Math.PI / 3.0f;

              m_calculatedVerticesFront.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                        -r *  Math.cos(theta),
                                                            r * Math.sin(theta), theoricLengthN)));


          }

          // la liste des vertices back
          m_calculatedVerticesBack = new ArrayList<Point3f>();

          if(referenceCartesianBack != null){
              // premier..
             theta = 0.d;
             // The back face uses its own frame when present, also with local X negated.
             m_calculatedVerticesBack.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                    -r *  Math.cos(theta),
                                                            r * Math.sin(theta), 0.d)));

            // deuxieme...
             theta = 2.f* Math.PI / 3.f;

             m_calculatedVerticesBack.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                        -r *  Math.cos(theta),
                                                            r * Math.sin(theta), 0.d)));
            // troisieme...
             theta = 2.f * 2.f * Math.PI / 3.f;

             m_calculatedVerticesBack.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                        -r *  Math.cos(theta),
                                                            r * Math.sin(theta), 0.d)));

          }else{
              // premier..
              theta = 0.f;
              // Without a back frame the back vertices come from the front frame at local Z = -N,
              // without the X negation.
              m_calculatedVerticesBack.add(new Point3f(referenceCartesianFront.localToGlobal(  
                                                            r *  Math.cos(theta),
                                                            r * Math.sin(theta), -theoricLengthN)));


              // deuxieme...
              theta =  2.f * Math.PI / 3.f;

              m_calculatedVerticesBack.add(new Point3f(referenceCartesianFront.localToGlobal(  
                                                            r *  Math.cos(theta),
                                                            r * Math.sin(theta), -theoricLengthN)));
                // troisieme...
              theta = 2.f * 2.f * Math.PI / 3.f;

              m_calculatedVerticesBack.add(new Point3f(referenceCartesianFront.localToGlobal(  
                                                        r *  Math.cos(theta),
                                                            r * Math.sin(theta), -theoricLengthN)));
          }
         // d'origine....
          m_sensN = 1;


        // calculs ici...
        calculateInnerFields();

        // Same completion steps as the box initializer: click count full, real data on, fully
        // created.
        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);
        
        return true;

    }
    
    
    
    @Override
    public boolean complianceUnknownEarlyOut(String criteriaName){
        // Returns true, meaning the criterion cannot be evaluated, when its key names neither
        // side, or when that side's theoretical or calculated frame is missing.
        boolean isfront = RvDUS.askedKeyIsFront(criteriaName);
        boolean isback = RvDUS.askedKeyIsBack(criteriaName);
    
       // si ce n est pas l'un ou l'autre -> on sort
       if(!isfront && !isback){
               return true;
       }

       
       // on prend le bon repere en fonction du cote
       RvCartesianSystem theoricCartesian   = m_theoricCartesianFront;
       // A key that names both sides uses the back frames.
       if(isback)
           theoricCartesian   = m_theoricCartesianBack;

       RvCartesianSystem calculatedCartesian   = m_calculatedCartesianFront;
       if(isback)
           calculatedCartesian   = m_calculatedCartesianBack;

       // si l un des deux n est pas defini on sort
       if(calculatedCartesian  == null || theoricCartesian == null)
               return true;

       return false;
    }

    @Override
    public int isAllCompliant(boolean bOnlyMe)
    {
        // Unknown (-1) on either side dominates, then non-compliant (0): front 1 with back 0 gives
        // 0, front 0 with back -1 gives -1; bOnlyMe has no effect here.
        int isCompliantFront = isAllCompliant(1 /* POS_FRONT */);
        int isCompliantBack = isAllCompliant(2 /* POS_BACK */);

        if (isCompliantFront == -1
                || isCompliantBack == -1)
            return -1;
        else if (isCompliantFront == 0
                || isCompliantBack == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int isAllCompliant(int iSide)
    {
        // With a configured criteria list for the enhanced family, the first result other than 1
        // is returned in list order, and 1 when all pass or the list is empty.
        List<String> concernedCriteria = RvDUS
                .getConcernedCriteria(getEnhancedDetailedFamily());

        int val;

        if (concernedCriteria != null)
        {
            for (String criteria : concernedCriteria)
            {
                val = isCompliant(RvComplianceRequestDUS
                        .askedComplianceKey(criteria, iSide, -1));

                if (val != 1)
                {
                    return val;
                }

            }

            return 1;
        }

        // Without a configured list, a fixed sequence of position, angle and length criteria is
        // checked the same way, stopping at the first result other than 1.
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_X", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_Y", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_Z", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_U", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_V", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_N", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_UV", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("ANGLE_UV", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("ANGLE_N", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("LENGTH_U", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("LENGTH_V", iSide, -1));
        if (val != 1)
        {
            return val;
        }

        return 1;
    }

    @Override
    public boolean isLocalized()
    {
        // The hole counts as localized when either side is.
        if (isLocalized(1 /* POS_FRONT */))
            return true;
        else if (isLocalized(2 /* POS_BACK */))
            return true;
        else
            return false;
    }

    //
    @Override
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY,
            RvCanvas3D canvas)
    {
        // Finds the vertex nearest the mouse in pixels across both sides and returns its global
        // index; -1 when both lists are null or empty.
        if (m_calculatedVerticesFront == null && m_calculatedVerticesBack == null)
            return -1;

        //
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        //
        for (int iSide = 0; iSide < 2; iSide++)
        {
            //
            List<Points.Point3f> vertices;
            vertices = (iSide == 0 ? m_calculatedVerticesFront
                    : m_calculatedVerticesBack);
            //
            if (RvUtil.isNullOrEmpty(vertices))
                continue;

            //
            for (int i = 0; i < vertices.size(); i++)
            {
                Points.Point3f vertex = vertices.get(i);
                if (vertex == null)
                    continue;

                double dist = getPixelDistance(vertex.x, vertex.y, vertex.z,
                        mouseX, mouseY, canvas);
                // A strict comparison keeps the earlier vertex on ties, so a front vertex wins
                // over an equally near back one.
                if (dist < distMin)
                {
                    distMin = dist;
                    // Back vertices are shifted by the per-side count to give a global index, so
                    // with 4 per side front 2 gives 2 and back 2 gives 6.
                    indMin = (iSide == 0) ? i : sideVertexIndexToGlobalVertexIndex(i, 2);
                }
            }
        }
        //
        return indMin;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas,
            Points.Point3d eye, double distanceThresholdPix)
    {
        // Each side is hit-tested separately within distanceThresholdPix, and a back hit is
        // shifted by the per-side count taken from the front list.
        if (RvUtil.isNullOrEmpty(m_calculatedVerticesFront)
                && RvUtil.isNullOrEmpty(m_calculatedVerticesBack))
            return -1;
        //
        List<Points.Point3d> calculatedVerticesFrontInCommonSys, calculatedVerticesBackInCommonSys;
        calculatedVerticesFrontInCommonSys = getCopyVerticesInCommonSystem(
                m_calculatedVerticesFront);
        calculatedVerticesBackInCommonSys = getCopyVerticesInCommonSystem(
                m_calculatedVerticesBack);
        //
        //
        int nbVertexPerSide = (calculatedVerticesFrontInCommonSys != null
                ? calculatedVerticesFrontInCommonSys.size()
                : calculatedVerticesBackInCommonSys.size());

        int hoveredCalculatedVertexIndexFront = -1;
        int hoveredCalculatedVertexIndexBack = -1;

        if (calculatedVerticesFrontInCommonSys != null)
            hoveredCalculatedVertexIndexFront = RvCanvas3DHelper.getHoveredVertexIndex(
                    mouseX, mouseY, calculatedVerticesFrontInCommonSys, // to pick
                    null, // picked
                    canvas, // canvas
                    distanceThresholdPix // in pixels
            );

        if (calculatedVerticesBackInCommonSys != null)
            hoveredCalculatedVertexIndexBack = RvCanvas3DHelper.getHoveredVertexIndex(
                    mouseX, mouseY, calculatedVerticesBackInCommonSys, // to pick
                    null, // picked
                    canvas, // canvas
                    distanceThresholdPix // in pixels
            );

        // A hit on one side only returns that side's global index; with four per side, back hit 1
        // returns 5.
        if (hoveredCalculatedVertexIndexFront == -1 && hoveredCalculatedVertexIndexBack == -1)
            return -1;
        else if (hoveredCalculatedVertexIndexFront != -1 && hoveredCalculatedVertexIndexBack == -1)
            return hoveredCalculatedVertexIndexFront;
        else if (hoveredCalculatedVertexIndexBack != -1 && hoveredCalculatedVertexIndexFront == -1)
            return nbVertexPerSide + hoveredCalculatedVertexIndexBack;
        else
        { // sinon les deux répondent TRUE
            // When both sides are hit, the vertex nearer the eye wins: front 1.8 and back 2.1 away
            // select the front vertex.
            Points.Point3d PFront = calculatedVerticesFrontInCommonSys.get(hoveredCalculatedVertexIndexFront);
            Points.Point3d PBack = calculatedVerticesBackInCommonSys.get(hoveredCalculatedVertexIndexBack);

            double dfront = RvUtilGeom.distance(eye, PFront);
            double dback = RvUtilGeom.distance(eye, PBack);

            // permet de sélectionner le trou le plus proche de l'oeil
            if (dfront < dback)
                return hoveredCalculatedVertexIndexFront;
            else
                return nbVertexPerSide + hoveredCalculatedVertexIndexBack;
        }
    }

    // pas d'ajout ni de suppression de vertex pour les holes
    @Override
    public boolean allowsVertexInsertionOrDeletion()
    {
        // Holes keep a fixed vertex count per side, so insertion and deletion are refused.
        return false;
    }

    /*
     * --------------------------------------------------------------------
     * Manipulator
     * ---------------------------------------------------------------------
     */
    @Override
    public void acknowledgeStructureModificationDone()
    {
        // Clears the manipulator state before the superclass acknowledgment.
        RvManipulatorManager.getInstance().clear();
        super.acknowledgeStructureModificationDone();
    }

    @Override
    public int nbVertices()
    {
        /**
         * le nombre de sommets du hole est doublé : les index de vertex vont
         * de 0 à ce nombre et sont catégorisés front/back selon l'index
         * (d'abord les vertex front, puis les vertex back)
         */
        return 2 * m_calculatedVertices.size();
    }

    @Override
    public int selectedCalculatedVertexIndex()
    {
        // The calculated selected index is the global selected index.
        return selectedVertexIndex();
    }

    @Override
    public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
    {
        // Global index below the per-side count reads the front list, otherwise the back list at i
        // minus the count; the count is taken from the front list when it exists.
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return null;

        // on va forcer le back si nécéssaire
        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        // Returns the list element itself, and bInLocalSystem has no effect here.
        if (i < nbVertexPerSide)
        {
            if (m_calculatedVerticesFront == null)
                return null;
            else
                return m_calculatedVerticesFront.get(i);
        }
        else
        {
            if (m_calculatedVerticesBack == null)
                return null;
            else
                return m_calculatedVerticesBack.get(i - nbVertexPerSide);
        }

    }

    // pour les bons vieux algos (proxy)
    @Override
    public Points.Point3f calculatedVertex(int i)
    {
        // Same result as getCopyVertex in the data system.
        return getCopyVertex(i, false);
    }

    // side -> new **New Edit Mode**
    @Override
    public int concernedSide(int vertexIndex)
    {
        // Returns -1 with no vertex lists or no vertex; otherwise with three per side, index 2 is
        // side 1 and index 3 is side 2.
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return -1;

        //
        if (vertexIndex == -1)
            return -1;

        //
        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        // point index allant de 0 à (nbVertices-1)
        if (vertexIndex < nbVertexPerSide)
            return 1 /* RvEditZone.SIDE_FRONT */;
        else
            return 2 /* RvEditZone.SIDE_BACK */;
    }

    // globalVertexIndexToSideVertexIndex -> new **New Edit Mode**
    @Override
    public int globalVertexIndexToSideVertexIndex(int globalVertexIndex)
    {
        // Reduces any global index modulo the per-side count: with four per side, 5 gives 1, and
        // an index past both sides still wraps.
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return -1;

        //
        if (globalVertexIndex == -1)
            return -1;

        //
        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        return (globalVertexIndex % nbVertexPerSide);
    }

    // sideVertexIndexToGlobalVertexIndex -> new **New Edit Mode**
    @Override
    public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSide)
    {
        // Side 1 keeps the index; every other side adds the per-side count, so side 2 index 1 with
        // three per side gives 4.
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return -1;

        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        switch (iSide)
        {
        case 1 /* RvEditZone.SIDE_FRONT */:
            return sideVertexIndex;
        case 2 /* RvEditZone.SIDE_BACK */:
        default:
            return sideVertexIndex + nbVertexPerSide;
        }
    }

    // vertex -> **New Edit Mode**
    @Override
    public Points.Point3f vertex(int i, int iSide)
    {
        // Side 1 reads front, every other side reads back; an index at or past the list size gives
        // null.
        switch (iSide)
        {
        case 1 /* RvEditZone.SIDE_FRONT */:
            if (m_calculatedVerticesFront == null
                    || m_calculatedVerticesFront.size() <= i)
                return null;

            return m_calculatedVerticesFront.get(i);
        case 2 /* RvEditZone.SIDE_BACK */:
        default:
            if (m_calculatedVerticesBack == null
                    || m_calculatedVerticesBack.size() <= i)
                return null;

            return m_calculatedVerticesBack.get(i);
        }
    }

    @Override
    public int nbVertices(int iSide)
    {
        // A null list counts as zero vertices; every side other than 1 is treated as back.
        switch (iSide)
        {
        case 1 /* RvEditZone.SIDE_FRONT */:
            return m_calculatedVerticesFront != null
                    ? m_calculatedVerticesFront.size()
                    : 0;
        case 2 /* RvEditZone.SIDE_BACK */:
        default:
            return m_calculatedVerticesBack != null
                    ? m_calculatedVerticesBack.size()
                    : 0;
        }
    }

    // getClosestVertexIndexOnScreen(side) -> index du vertex dans le côté donné
    @Override
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide,
            RvCanvas3D canvas)
    {
        // Per-side nearest vertex in pixels, returned as a side-local index; -1 when the side is
        // empty.
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;

        //
        for (int i = 0; i < nbVertices(iSide); i++)
        {
            // An exception for one vertex is logged and the search moves on to the next.
            try
            {
                Points.Point3f vertex = vertex(i, iSide);
                if (vertex == null)
                    continue;

                double dist = getPixelDistance(vertex.x, vertex.y, vertex.z,
                        mouseX, mouseY, canvas);
                if (dist < distMin)
                {
                    distMin = dist;
                    indMin = i;
                }
            }
            catch (Exception e)
            {
                Rvlog.logger.error(e.getMessage());
            }
        }

        //
        return indMin;
    }

    // reimpl° à cause du pivot
    @Override
    public RvConfigurationManager getCurrentProperties()
    {
        // Adds a snapshot of the concerned side's vertices as PIVOT VERTICES together with that
        // side, so moveLive can apply each live transform to the positions at this moment.
        RvConfigurationManager currProp = super.getCurrentProperties();

        //
        int concernedSide = concernedSide(selectedVertexIndex());
        // With no selected vertex the superclass properties are returned unchanged.
        if (concernedSide == -1)
            return currProp;

        //
        List<Points.Point3f> calculatedVertices = (concernedSide == 1
                /* RvEditZone.SIDE_FRONT */ ? m_calculatedVerticesFront
                        : m_calculatedVerticesBack);
        if (calculatedVertices == null)
            return currProp;

        // prop propre au hole : le pivot
        List<Points.Point3f> pivotVertices = new ArrayList<>();
        // New point objects are made so later edits of the live list do not alter the snapshot.
        for (int i = 0; i < calculatedVertices.size(); i++)
            pivotVertices.add(new Points.Point3f(calculatedVertices.get(i)));

        // ajout
        currProp.setConfigurationItem("PIVOT VERTICES", pivotVertices);
        currProp.setConfigurationItem("CONCERNED SIDE", concernedSide);

        //
        return currProp;
    }

    @Override
    public float getManipulatorSize()
    {
        return m_manipulatorSize;
    }

    // aucune action sans vertex sélectionné
    @SuppressWarnings("static-access")
    @Override
    public RvEditMode.ActionType[] getStandardActionTypes()
    {
        // No actions without a selected vertex; this method returns RvEditMode.NONE, while
        // getAvailableActionTypes returns null in the same case.
        if (selectedVertexIndex() == -1)
            return RvEditMode.NONE;

        return super.getStandardActionTypes();
    }

    // aucune action sans vertex sélectionné
    @Override
    public RvEditMode.ActionType[] getAvailableActionTypes(RvCanvas3D canvas)
    {
        if (selectedVertexIndex() == -1)
            return null;

        return super.getAvailableActionTypes(canvas);

    }

    /**
     * A hole exposes no edges or faces for editing; both getters return null.
     */
    @Override
    public Points.Point3f[] getEdge(int index, boolean bInLocalSystem)
    {
        // un hole n'a pas d'arêtes
        return null;
    }

    @Override
    public ArrayList<Points.Point3f> getFace(int faceIndex, boolean bInLocalSystem)
    {
        // un hole n'a pas de face
        return null;
    }

    @Override
    public void moveLive(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta)
    {
        // Each live move restores the side from the snapshot and applies the full transform, so
        // transforms are absolute from the snapshot, not incremental.
        if (mtxDelta == null || params == null)
            return;

        //
        List<Points.Point3f> pivotVertices = (ArrayList<Points.Point3f>) params
                .getReferencePropertyField("PIVOT VERTICES");
        // Without a snapshot or a concerned side nothing moves.
        if (pivotVertices == null)
            return;

        //
        int concernedSide = params.getReferencePropertyInt("CONCERNED SIDE",
                -1);
        if (concernedSide == -1)
            return;

        //
        List<Points.Point3f> calculatedVertices = (concernedSide == 1
                /* RvEditZone.SIDE_FRONT */ ? m_calculatedVerticesFront
                        : m_calculatedVerticesBack);

        //
        for (int i = 0; i < calculatedVertices.size(); i++)
        {
            // The snapshot must hold at least as many points as the side's list, since it is
            // indexed in the same loop.
            Points.Point3f pivotVertexPosition = pivotVertices.get(i);
            Points.Point3f pivotVertexPositionModified = new Points.Point3f(
                    pivotVertexPosition);
            mtxDelta.transform(pivotVertexPositionModified);
            // Writes into the stored points in place, so every holder of those point objects sees
            // the move.
            calculatedVertices.get(i).set(pivotVertexPositionModified);
        }

        //
        makeShapeObsolete();
        // Inner fields are rebuilt before fit data is removed, the reverse of the vertex-drag
        // order.
        calculateInnerFields();
        removeFitAlgoData_DUM();
    }

    // écrit les données propres au hole
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
    {
        // Field order here is the binary format and must match readBinarySpecificData: type, two
        // names, two counted name lists, two counted vertex lists, creation side, direction flag.
        super.writeBinarySpecificData(params);

        try
        {
            DataOutputStream dataOut = params.getDataOut();

            dataOut.writeInt(m_holeType);

            // Null names are written as empty strings, so they read back as empty rather than
            // null.
            dataOut.writeUTF(m_srcLocatorNameFront != null ? m_srcLocatorNameFront : "");
            dataOut.writeUTF(m_srcLocatorNameBack != null ? m_srcLocatorNameBack : "");
            // Each list is written as its count followed by its entries; a null list writes count
            // 0.
            dataOut.writeInt(m_bestVisibleLocatorNamesFront != null ? m_bestVisibleLocatorNamesFront.size() : 0);

            if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
                for (String s : m_bestVisibleLocatorNamesFront)
                    dataOut.writeUTF(s);

            dataOut.writeInt(m_bestVisibleLocatorNamesBack != null ? m_bestVisibleLocatorNamesBack.size() : 0);

            if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
                for (String s : m_bestVisibleLocatorNamesBack)
                    dataOut.writeUTF(s);

            dataOut.writeInt(m_calculatedVerticesFront.size());

            for (int i = 0; i < m_calculatedVerticesFront.size(); i++)
            {
                Points.Point3f p = m_calculatedVerticesFront.get(i);
                // Vertices go through the motor-to-real binary conversion, reversed by the reader.
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
            }

            dataOut.writeInt(m_calculatedVerticesBack.size());

            for (int i = 0; i < m_calculatedVerticesBack.size(); i++)
            {
                Points.Point3f p = m_calculatedVerticesBack.get(i);
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
            }

            dataOut.writeInt(m_pivotSideUsedForCreation);
            dataOut.writeInt(m_sensN);
        }
        catch (Exception e)
        {
            // Any exception stops writing at that point and is only logged.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    {
        super.readBinarySpecificData(dis, versionId, format);

        try
        {
            // Names, lists and vertices are reset first, so nothing from the previous state
            // survives a read.
            m_srcLocatorNameFront = null;
            m_srcLocatorNameBack = null;
            m_bestVisibleLocatorNamesFront = null;
            m_bestVisibleLocatorNamesBack = null;

            m_calculatedVerticesFront.clear();
            m_calculatedVerticesBack.clear();

            // The type read here is replaced by processTheoricData_DUM below whenever theoric data
            // exists.
            m_holeType = dis.readInt();

            // Empty names come back as empty strings; processTheoricData_DUM treats them like null
            // and refills them from the first best-visible entry.
            m_srcLocatorNameFront = dis.readUTF();
            m_srcLocatorNameBack = dis.readUTF();

            // A zero count leaves the list null rather than empty.
            int ctr = dis.readInt();
            if (ctr > 0)
            {
                m_bestVisibleLocatorNamesFront = new ArrayList<>();
                for (int i = 0; i < ctr; i++)
                    m_bestVisibleLocatorNamesFront.add(dis.readUTF());
            }

            ctr = dis.readInt();
            if (ctr > 0)
            {
                m_bestVisibleLocatorNamesBack = new ArrayList<>();
                for (int i = 0; i < ctr; i++)
                    m_bestVisibleLocatorNamesBack.add(dis.readUTF());
            }

            // Vertices are appended in stream order after the clear above.
            ctr = dis.readInt();
            if (ctr > 0)
            {
                for (int i = 0; i < ctr; i++)
                {
                    Points.Point3f p  = new Points.Point3f();
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
                    m_calculatedVerticesFront.add(p);
                }
            }

            ctr = dis.readInt();
            if (ctr > 0)
            {
                for (int i = 0; i < ctr; i++)
                {
                    Points.Point3f p = new Points.Point3f();
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
                    m_calculatedVerticesBack.add(p);
                }
            }

            // The creation side and direction flag end the record and drive calculateInnerFields
            // during creation.
            m_pivotSideUsedForCreation = dis.readInt();
            m_sensN = dis.readInt();

            // Same rebuild order as the text reader: theoretical data, inner fields, then fit
            // data.
            processTheoricData_DUM(null);
            calculateInnerFields();
            processFitAlgoData_DUM();

            return (true);
        }
        catch (Exception e)
        {
            // Any read error is logged at debug level and reported as false, leaving the fields as
            // far as reading got.
            Rvlog.logger.debug(Rvlog.toString(e));
            return (false);
        }
    } // readBinary

    @Override
    public Points.Point3d getTheoricCenter()
    {
        // Center of the theoretical primitive's bounding box, so the primitive of the current type
        // must have been built; other types return null.
        switch (m_holeType)
        {
        case 1:
            return m_theoricBox.getBoundingBox()
                    .getAbsoluteCenter();
        case 2:
            return m_theoricCylinder.getBoundingBox()
                    .getAbsoluteCenter();
        default:
            return null;
        }
    }

    @Override
    public Object invoke(String name, String... params)
    {
        // Maps the reflective metadata names to their getters; any other name goes to the
        // superclass.
        switch (name)
        {
        case "local1GEN":
            return local1GEN();
        case "local2GEN":
            return local2GEN();
        case "plan":
            return plan();
        case "demandeur":
            return demandeur();
        case "orientation":
            return orientation();
        case "infoLongueur":
            return infoLongueur();
        default:
            return super.invoke(name, params);

        }
    }

    @Override
    public Map<IProperty, String> getHeadersCSV()
    {
        // Types 1 and 2 add their own columns to the superclass headers; any other type keeps the
        // superclass headers only.
        Map<IProperty, String> vHeaders = super.getHeadersCSV();

        switch (m_holeType)
        {
            case 1:
                return exportToLineFieldsTypeT(vHeaders);
            case 2:
                return exportToLineFieldsTypeF(vHeaders);
            default:
                break;
        }
        return vHeaders;
    }

	private Map<IProperty, String> exportToLineFieldsTypeT(
			 Map<IProperty, String> vHeaders
	) {

		// Box columns per side: center, width, depth, height and the three axis directions, front
		// columns before back.
		vHeaders.put( HoleProperty.CENTER_F_X, "F-center.x");
		vHeaders.put( HoleProperty.CENTER_F_Y, "F-center.y");
		vHeaders.put( HoleProperty.CENTER_F_Z, "F-center.z");

		vHeaders.put( HoleProperty.WIDTH_F, "F-Width");
		vHeaders.put( HoleProperty.DEPTH_F, "F-Depth");
		vHeaders.put( HoleProperty.HEIGHT_F, "F-Height");

		vHeaders.put( HoleProperty.DIR_F_X_X, "F-DirX.x");
		vHeaders.put( HoleProperty.DIR_F_X_Y, "F-DirX.y");
		vHeaders.put( HoleProperty.DIR_F_X_Z, "F-DirX.z");

		vHeaders.put( HoleProperty.DIR_F_Y_X, "F-DirY.x");
		vHeaders.put( HoleProperty.DIR_F_Y_Y, "F-DirY.y");
		vHeaders.put( HoleProperty.DIR_F_Y_Z, "F-DirY.z");

		vHeaders.put( HoleProperty.DIR_F_Z_X, "F-DirZ.x");
		vHeaders.put( HoleProperty.DIR_F_Z_Y, "F-DirZ.y");
		vHeaders.put( HoleProperty.DIR_F_Z_Z, "F-DirZ.z");

		vHeaders.put( HoleProperty.CENTER_B_X, "B-center.x");
		vHeaders.put( HoleProperty.CENTER_B_Y, "B-center.y");
		vHeaders.put( HoleProperty.CENTER_B_Z, "B-center.z");

		vHeaders.put( HoleProperty.WIDTH_B, "B-Width");
		vHeaders.put( HoleProperty.DEPTH_B, "B-Depth");
		vHeaders.put( HoleProperty.HEIGHT_B, "B-Height");

		vHeaders.put( HoleProperty.DIR_B_X_X, "B-DirX.x");
		vHeaders.put( HoleProperty.DIR_B_X_Y, "B-DirX.y");
		vHeaders.put( HoleProperty.DIR_B_X_Z, "B-DirX.z");

		vHeaders.put( HoleProperty.DIR_B_Y_X, "B-DirY.x");
		vHeaders.put( HoleProperty.DIR_B_Y_Y, "B-DirY.y");
		vHeaders.put( HoleProperty.DIR_B_Y_Z, "B-DirY.z");

		vHeaders.put( HoleProperty.DIR_B_Z_X, "B-DirZ.x");
		vHeaders.put( HoleProperty.DIR_B_Z_Y, "B-DirZ.y");
		vHeaders.put( HoleProperty.DIR_B_Z_Z, "B-DirZ.z");


		return vHeaders;
	}

	private Map<IProperty, String> exportToLineFieldsTypeF(
			   Map<IProperty, String> vHeaders
	) {

		// Cylinder columns replace width, depth and height with a diameter per side.
		vHeaders.put( HoleProperty.CENTER_F_X, "F-center.x");
		vHeaders.put( HoleProperty.CENTER_F_Y, "F-center.y");
		vHeaders.put( HoleProperty.CENTER_F_Z, "F-center.z");

		vHeaders.put( HoleProperty.DIAMETER_F, "F-Diameter");

		vHeaders.put( HoleProperty.DIR_F_X_X, "F-DirX.x");
		vHeaders.put( HoleProperty.DIR_F_X_Y, "F-DirX.y");
		vHeaders.put( HoleProperty.DIR_F_X_Z, "F-DirX.z");

		vHeaders.put( HoleProperty.DIR_F_Y_X, "F-DirY.x");
		vHeaders.put( HoleProperty.DIR_F_Y_Y, "F-DirY.y");
		vHeaders.put( HoleProperty.DIR_F_Y_Z, "F-DirY.z");

		vHeaders.put( HoleProperty.DIR_F_Z_X, "F-DirZ.x");
		vHeaders.put( HoleProperty.DIR_F_Z_Y, "F-DirZ.y");
		vHeaders.put( HoleProperty.DIR_F_Z_Z, "F-DirZ.z");

		vHeaders.put( HoleProperty.CENTER_B_X, "B-center.x");
		vHeaders.put( HoleProperty.CENTER_B_Y, "B-center.y");
		vHeaders.put( HoleProperty.CENTER_B_Z, "B-center.z");

		vHeaders.put( HoleProperty.DIAMETER_B, "B-Diameter");

		vHeaders.put( HoleProperty.DIR_B_X_X, "B-DirX.x");
		vHeaders.put( HoleProperty.DIR_B_X_Y, "B-DirX.y");
		vHeaders.put( HoleProperty.DIR_B_X_Z, "B-DirX.z");

		vHeaders.put( HoleProperty.DIR_B_Y_X, "B-DirY.x");
		vHeaders.put( HoleProperty.DIR_B_Y_Y, "B-DirY.y");
		vHeaders.put( HoleProperty.DIR_B_Y_Z, "B-DirY.z");

		vHeaders.put( HoleProperty.DIR_B_Z_X, "B-DirZ.x");
		vHeaders.put( HoleProperty.DIR_B_Z_Y, "B-DirZ.y");
		vHeaders.put( HoleProperty.DIR_B_Z_Z, "B-DirZ.z");

		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		// Values come from the calculated frames converted to native coordinates; a side without a
		// frame contributes no values.
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		IRvProject myProject = getRelatedProject();

		// The type decides whether diameters or width and height are filled.
		boolean bCircular=(m_holeType == 2);


		RvCartesianSystem cartesian = getCalculatedCartesian(1);
		if (cartesian != null) {
			Points.Point3f center = cartesian.origin();
			// Center and axes are converted by getCopyDataToNatif before export.
			Points.Point3d centerReal=myProject.getCopyDataToNatif(center, true);

			Vectors.Vector3f dirX = cartesian.axisX();
			Vectors.Vector3f dirY = cartesian.axisY();
			Vectors.Vector3f dirZ = cartesian.axisZ();
			Vectors.Vector3d dirRealX=myProject.getCopyDataToNatif(dirX, true);
			Vectors.Vector3d dirRealY=myProject.getCopyDataToNatif(dirY, true);
			Vectors.Vector3d dirRealZ=myProject.getCopyDataToNatif(dirZ, true);

			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Z, centerReal.z, vValues);


			// Type 2 exports twice the radius as diameter; other types export the calculated U and
			// V lengths as width and height.
			if(bCircular) {
				RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_F, ( m_calculatedRadiusFront*2), vValues);
			} else {
				RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_F, m_calculatedLengthUFront, vValues);
				RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_F, m_calculatedLengthVFront, vValues);
			}
			// Depth is always exported as 0.
			RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_F, 0, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Y,dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Z, dirRealX.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Z, dirRealY.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Z, dirRealZ.z, vValues);

		}

		// The back side is exported the same way from the side 2 frame.
		cartesian = getCalculatedCartesian(2);
		if (cartesian != null) {
			Points.Point3f center = cartesian.origin();
			Points.Point3d centerReal = myProject.getCopyDataToNatif(center, true);

			Vectors.Vector3f dirX = cartesian.axisX();
			Vectors.Vector3f dirY = cartesian.axisY();
			Vectors.Vector3f dirZ = cartesian.axisZ();
			Vectors.Vector3d dirRealX=myProject.getCopyDataToNatif(dirX, true);
			Vectors.Vector3d dirRealY=myProject.getCopyDataToNatif(dirY, true);
			Vectors.Vector3d dirRealZ=myProject.getCopyDataToNatif(dirZ, true);

			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Z, centerReal.z, vValues);

			if(bCircular) {
				RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_B, (m_calculatedRadiusBack*2), vValues);
			}
			else 				{
				RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_B, (m_calculatedLengthUBack), vValues);
				RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_B, (m_calculatedLengthVBack), vValues);

			}
			RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_B, 0, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Y, dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Z, dirRealX.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Z, dirRealY.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Z, dirRealZ.z, vValues);

		}


		return vValues;
	}


	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Superclass properties come first, then every HoleProperty in declaration order.
		return Stream.concat(
				super.getAllPropertiesStream(),
				Stream.of( (IProperty[])HoleProperty.values())
		);
	}

	@Override
	public Object getValue(IProperty prop) {
		// Non-hole properties go to the superclass.
		HoleProperty propHole = prop.as( HoleProperty.class );
		if( propHole == null ) {
			return super.getValue( prop );
		}

		switch ( propHole ) {

			// Only DIAMETER_F is answered, with the theoretical U length in PIVOT units; every
			// other hole property logs an error and yields null.
			case DIAMETER_F:
			return new RvMeasurement<UnitOfLength>(UnitOfLength.PIVOT, theoricLengthU());

		case DIR_B_X_X :
		case DIR_B_X_Y :
		case DIR_B_X_Z :
		case DIR_B_Y_X :
		case DIR_B_Y_Y :
		case DIR_B_Y_Z :
		case DIR_B_Z_X :
		case DIR_B_Z_Y :
		case DIR_B_Z_Z :
		case DIR_F_X_X :
		case DIR_F_X_Y :
		case DIR_F_X_Z :
		case DIR_F_Y_X :
		case DIR_F_Y_Y :
		case DIR_F_Y_Z :
		case DIR_F_Z_X :
		case DIR_F_Z_Y :
		case DIR_F_Z_Z :
		case CENTER_B_X :
		case CENTER_B_Y :
		case CENTER_B_Z :
		case CENTER_F_X :
		case CENTER_F_Y :
		case CENTER_F_Z :
		case DEPTH_B :
		case DEPTH_F :
		case DIAMETER_B :
		case HEIGHT_B :
		case HEIGHT_F :
		case WIDTH_B :
		case WIDTH_F :
		default :
			Rvlog.logger.error( "Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")" );
			return null;
		}

	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue,
			   boolean bFireEvents
	) {
		// Hole properties cannot be set; non-hole properties go to the superclass.
		HoleProperty propHole = prop.as( HoleProperty.class );
		if( propHole == null ) {
			return super.setValueDirect( prop, newValue, bFireEvents );
		}

		Rvlog.logger.error( "Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")" );

		return false;

	}

	@Override
	public RvPrimIndexedMesh getMesh(
									  boolean bWithTexture,
									  boolean bUsingPanoForTextures,
									  double precisionTexture,
									  int maxTextureSizeAllowed,
									  double searchHalfThickness,
			boolean withTransparency, boolean colored
	) {
		// No mesh is produced, matching canProvideMesh returning false.
		return null;
	}

	/**
	 * Export keys for hole values; F names fill from the side 1 frame and B names from the side 2
	 * frame in getValuesAsMapStrings, and every constant carries TypeField.LENGTH, direction
	 * components included.
	 */
	public static enum HoleProperty implements IProperty {

		DIAMETER_F( (TypeField.LENGTH) ),
		CENTER_F_X( (TypeField.LENGTH) ),
		CENTER_F_Y( (TypeField.LENGTH) ),
		CENTER_F_Z( (TypeField.LENGTH) ),
		WIDTH_F( (TypeField.LENGTH) ),
		DEPTH_F( (TypeField.LENGTH) ),
		HEIGHT_F( (TypeField.LENGTH) ),
		DIR_F_X_X( (TypeField.LENGTH) ),
		DIR_F_X_Y( (TypeField.LENGTH) ),
		DIR_F_X_Z( (TypeField.LENGTH) ),

		DIR_F_Y_X( (TypeField.LENGTH) ),
		DIR_F_Y_Y( (TypeField.LENGTH) ),
		DIR_F_Y_Z( (TypeField.LENGTH) ),

		DIR_F_Z_X( (TypeField.LENGTH) ),
		DIR_F_Z_Y( (TypeField.LENGTH) ),
		DIR_F_Z_Z( (TypeField.LENGTH) ),

		DIAMETER_B( (TypeField.LENGTH) ),
		CENTER_B_X( (TypeField.LENGTH) ),
		CENTER_B_Y( (TypeField.LENGTH) ),
		CENTER_B_Z( (TypeField.LENGTH) ),
		WIDTH_B( (TypeField.LENGTH) ),
		DEPTH_B( (TypeField.LENGTH) ),
		HEIGHT_B( (TypeField.LENGTH) ),
		DIR_B_X_X( (TypeField.LENGTH) ),
		DIR_B_X_Y( (TypeField.LENGTH) ),
		DIR_B_X_Z( (TypeField.LENGTH) ),

		DIR_B_Y_X( (TypeField.LENGTH) ),
		DIR_B_Y_Y( (TypeField.LENGTH) ),
		DIR_B_Y_Z( (TypeField.LENGTH) ),

		DIR_B_Z_X( (TypeField.LENGTH) ),
		DIR_B_Z_Y( (TypeField.LENGTH) ),
		DIR_B_Z_Z( (TypeField.LENGTH) ),

		;

		/**
		 * Field type given at construction and returned by getTypeField.
		 */
		private TypeField m_typeField;

		private HoleProperty(
				TypeField typeField
		) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}

	@Override
	public boolean canProvideMesh() {
		return false;
	}
}
