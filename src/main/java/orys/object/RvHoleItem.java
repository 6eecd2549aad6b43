package orys.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PointAttributes;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import tuples.Col3f;
import tuples.Points;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilModel3D;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

/**
 * A two-sided hole element. Side 1 is the front face and side 2 the back face. TREMIE holes are
 * modelled as a box and FOURREAU holes as a cylinder.
 */
public class RvHoleItem extends RvElementGCItem
{
	public static final int classId=3502;
	
	public static final int TYPE_TREMIE=1;
	public static final int TYPE_FOURREAU=2;
	
	private static final float manipulatorSizeRatio=0.15f;
	
	private int m_holeType=TYPE_TREMIE;
	
	private String m_srcLocatorNameFront = null;
	private String m_srcLocatorNameBack = null;

	  private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
	  private ArrayList<String> m_bestVisibleLocatorNamesBack = null;
	  
	  private RvDEItemGroup m_theoricGroup=null;
	  private RvGenericCylinderItem m_theoricCylinder=null;
	  private RvGenericBoxItem m_theoricBox=null;
	  
    private String m_theoricSourceLocatorName=null;
    
    private boolean m_bClashDetectionProcessed = false;
    private int m_nbClashPointsInside=0;
    
    private ArrayList<Points.Point4f> m_clashPoints = null;
    private RvBoundingBox m_clashPointsBB = null;
    private RvBoundingBox2D m_clashPointsBB2D = null;
	
	protected Appearance m_pointCloudAppearance=null;
	
	/**
	 * Point sizes are indexed 0=HR, 1=MR, 2=LR.
	 */
	protected double m_pointSizes[] = new double[3];
	protected Col3f m_basisColor = new Col3f(0.8f,0,0);
	protected double m_gammaCorrection=1;
	protected boolean m_bEnableAntialiasing=false;
	
	protected int m_nbPoints3DInShape=0;
	
	private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedCircleFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedCircleBack = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_theoricCircleFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_theoricCircleBack = new ArrayList<Points.Point3f>();
	private Points.Point3f m_calculatedCenterFront = null;
	private Points.Point3f m_calculatedCenterBack = null;
	private double m_calculatedRadiusFront = 0;
	private double m_calculatedRadiusBack = 0;

	private double m_calculatedLengthUFront = 0;
	private double m_calculatedLengthVFront = 0;
	private double m_calculatedLengthUBack = 0;
	private double m_calculatedLengthVBack = 0;
	
	private int m_pivotSideUsedForCreation = 1;

	private int m_sensN = 1;
	
	private RvCartesianSystem m_calculatedCartesianFront = null;
	private RvCartesianSystem m_calculatedCartesianBack = null;
	private RvCartesianSystem m_theoricCartesianFront = null;
	private RvCartesianSystem m_theoricCartesianBack = null;
	
	public int holeType()
	{
		return m_holeType;
	}
	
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
	
	/**
	 * Side 1 is the front and side 2 the back. Any other side gives null.
	 */
	@Override
	public RvCartesianSystem getCalculatedCartesian(int iSide)
	{
		switch(iSide)
		{
		case 1 : return m_calculatedCartesianFront;
		case 2 : return m_calculatedCartesianBack;
		default : return null;
		}
	}
	
	public int nbClashPointsInside() { return m_nbClashPointsInside; }
	/**
	 * Zero gives an empty string instead of "0".
	 */
	public String nbClashPointsInsideStr() { if(m_nbClashPointsInside==0) return ""; 
	return String.valueOf(m_nbClashPointsInside); 
	}
	public boolean clashDetectionProcessed() {return m_bClashDetectionProcessed;} 
	
	public String clashDetectionProcessedStr() {
		if(m_bClashDetectionProcessed) return "PROCESSED"; 
		else return "UNPROCESSED";
	}
	
	/**
	 * Side 1 is the front. Every other value, not only 2, returns the back name.
	 */
	@Override
	public String sourceLocatorName(int side)
	{
		if (side==1)
			return RvUtil.getSecureString(m_srcLocatorNameFront);
		else
			return RvUtil.getSecureString(m_srcLocatorNameBack);
	}
	
	
	public RvHoleItem()
  {
		super();
		 m_bIsTwoSided=true;
		 // The clash containers are created in both constructors so they are never null after
		 // construction.
		 m_clashPoints= new ArrayList<Points.Point4f>();
	      m_clashPointsBB= new RvBoundingBox();
	      m_clashPointsBB2D= new RvBoundingBox2D();     
  }
  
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
 
  @Override
    public void setProject(RvAppState appState,RvProject project)
    {
        super.setProject(appState,project);
        // Set again after the base call, so the item is two-sided once setProject returns.
        m_bIsTwoSided=true;
        initializeCustomFields();
        
    }

  @Override
  public void initializeCustomFields()
  {
  	 setShowMode_DUM(RvAppState.ItemShowMode.GLOBAL);
  	 // The appearance must exist before synchronizeParametersWithAppState runs, because that
  	 // method reads its point attributes.
  	 m_pointCloudAppearance = new Appearance();
  	 m_pointCloudAppearance.setPointAttributes(RvPointCloudBranchGroup.getDefautlPatt());
     synchronizeParametersWithAppState(false);
  }
  
  @Override
  public void synchronizeParametersWithAppState(boolean bUpdateAppearance)
  {
  	double pointSizes[] = new double[3];
  	
  	double val=appState().getPointCloudPointSizeHR();
  	pointSizes[0]=val;
  	// These config items must hold a Double and an Integer. Any other type throws
  	// ClassCastException, and null fails on unboxing.
  	val = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE MR");
  	pointSizes[1]=val;
  	val = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE LR");
  	pointSizes[2]=val;

  	double gammaCorrection = (Double)appState().configurationManager().getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
  	int antialiasing = (Integer)appState().configurationManager().getConfigurationItem("POINT CLOUD ANTIALIASING");
  	
  	m_pointSizes= new double[3];
  	for(int i=0;i<3;i++) m_pointSizes[i]=pointSizes[i];
  	m_gammaCorrection=gammaCorrection;
  	m_bEnableAntialiasing=(antialiasing!=0);
  	
  	PointAttributes patt = m_pointCloudAppearance.getPointAttributes();
  	
  	patt.setPointAntialiasingEnable(m_bEnableAntialiasing);
  	// Only the first size (HR) reaches the point attributes. The MR and LR sizes are only stored.
  	patt.setPointSize((float)(m_pointSizes[0]));
  	
  	if(bUpdateAppearance)
  		fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED,false);
  	
  	// Yellow is kept for any compliance value other than 1 (green) or 0 (red).
  	Color basisCol = new Color(255,255,0); // << YELLOW
  	if(isAllCompliant()==1) basisCol=new Color(0,255,0); // << GREEN
  	else
  		if(isAllCompliant()==0) basisCol=new Color(255,0,0); // << RED
  	// No event is fired for this color change, even when bUpdateAppearance requested one above.
  	setOverrideColor(basisCol,false,false);
  	
  }
  
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		super.processTheoricData_DUM(messageMgr);
		// Nothing is built when no theoretical data exists.
		if(m_theoricDataManager==null) return;
		
		if (m_bestVisibleLocatorNames==null)
		{
			RvLocator srcLocator=getBestVisibleLocator(true,false,true);
			// The locator name is written here so the read of the same key a few lines below picks
			// it up on first processing.
			m_theoricDataManager.setConfigurationItem("SRC LOCATOR NAME",srcLocator.name());
			setDrawnByDefault_DUM(false);
		}
		
		m_holeType=TYPE_TREMIE;
		String holeTypeStr=(String)m_theoricDataManager.getConfigurationItem("HOLE TYPE");
		// Any value other than exactly "FOURREAU", including a missing item, leaves the type as
		// TREMIE.
		if(holeTypeStr!=null) if(holeTypeStr.equals("FOURREAU")) m_holeType=TYPE_FOURREAU;
		
		m_theoricSourceLocatorName=(String)m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
		
		// A source name already set is kept. Otherwise the first best-visible locator is used, if
		// the list is non-empty.
		if (m_srcLocatorNameFront==null || m_srcLocatorNameFront.isEmpty() )
		{
			if(m_bestVisibleLocatorNamesFront!=null) if(m_bestVisibleLocatorNamesFront.size()>0) m_srcLocatorNameFront=m_bestVisibleLocatorNamesFront.get(0);
		}
		
		if (m_srcLocatorNameBack==null || m_srcLocatorNameBack.isEmpty() )
		{
			if (m_bestVisibleLocatorNamesBack!=null) if(m_bestVisibleLocatorNamesBack.size()>0) m_srcLocatorNameBack=m_bestVisibleLocatorNamesBack.get(0);
		}
		
		// Without a theoretical frame, no theoretical box, cylinder, face frames or circles are
		// built, and the previous ones stay.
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
					ArrayList<Points.Point3f> vertices = new ArrayList<Points.Point3f>();
					Points.Point3f P=new Points.Point3f();
					// The four corners of the back face (local N = -L_N/2), taken in turn around
					// the rectangle, extruded by L_N. With U=1.0 and V=0.6 they are (-0.5,-0.3),
					// (+0.5,-0.3), (+0.5,+0.3), (-0.5,+0.3).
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
					// The front face is at +N/2 and the back face at -N/2 along the theoretical
					// normal. Both face frames share the theoretical X and Y axes.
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
					
					// The U length is the diameter, so U=0.2 gives a radius of 0.1.
					double theoricRadius=0.5*m_theoricLengthU;
					
					m_theoricCylinder = new RvGenericCylinderItem();
					m_theoricGroup.linkItemToGroup_DUM(m_theoricCylinder);
					
					// The cylinder axis runs from the back face (-N/2) to the front face (+N/2),
					// spanning the full theoretical length.
					Points.Point3d C1=m_theoricCartesian.localToGlobal(0,0,-m_theoricLengthN/2.0);
					Points.Point3d C2=m_theoricCartesian.localToGlobal(0,0,+m_theoricLengthN/2.0);
					
					m_theoricCylinder.set_DUM(C1,C2,theoricRadius);
					m_theoricCylinder.calculateInnerFields();
					m_theoricCylinder.setFullyCreated(true);
					
					// CARTESIAN / FRONT FACE
					m_theoricCartesianFront=new RvCartesianSystem();
					m_theoricCartesianFront.setOrigin(m_theoricCartesian.localToGlobal(0, 0, +0.5*m_theoricLengthN));
					m_theoricCartesianFront.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
					
					// Arrays.asList gives a fixed-size list, so later code must replace
					// m_theoricCircleFront rather than add to or remove from it, or it throws
					// UnsupportedOperationException.
					m_theoricCircleFront = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianFront,0.5*m_theoricLengthU, 90));
					
					// CARTESIAN / BACK FACE
					m_theoricCartesianBack=new RvCartesianSystem();
					m_theoricCartesianBack.setOrigin(m_theoricCartesian.localToGlobal(0, 0, -0.5*m_theoricLengthN));
					m_theoricCartesianBack.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
					
					// Same fixed-size list as the front circle; replace it, never resize it.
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
		// The base call never fires events. bFireEvent has no effect, and APPEARANCE_MODIFIED is
		// sent only when bFireEventRedrawShapeInPanels is true.
		boolean bChanged=super.setOverrideColor(col,false,false);
		if(bFireEventRedrawShapeInPanels)fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED,false);
		return bChanged;
	}

	
	@Override
	public void addShapeBG(BranchGroup bg,RvCanvas3D canvas,RvDEItemShapeManager mgrShapeBG)
	{
		addShapeToBranchGroup(bg, canvas,RvDUS.displayTheoric,true,true,true,false,false,true);
  	addPickedElementSupportShapeIfNeeded(bg, canvas);
	}
  
  // DISPATCHES THE DRAWING TO THE CONTROL PANEL SHAPES
  // OR TO addShapeToBranchGroup_POV / addShapeToBranchGroup_VIEW3D DEPENDING ON THE PANEL TYPE
  //
  private boolean addShapeToBranchGroup(BranchGroup bg,RvCanvas3D canvas,boolean bDrawTheoric,boolean bDrawArrow,boolean bDrawVertices,boolean bDrawOutlines,boolean bForceAsNotSelectedOrHovered,boolean bForceAsStandardBehavior,boolean bAllowSemiTransparency)
  {
  	boolean bSomethingWasDone=false;
  	
  	// CONTROLPANEL ?
  	
  	RvElementGCPanelContext displayContext=new RvElementGCPanelContext(canvas);
  	
  	if(displayContext.isElementGCPanel())
  	{
  		int displayMode=displayContext.displayMode;
  		int displayModeUp=displayContext.displayModeUp;
  		int displaySide=displayContext.displaySide;
  		
  		// A hole type other than the two known values draws nothing.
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
  		// Falls back to VIEW3D when there is no canvas or panel. Frame types other than POV and
  		// VIEW3D draw nothing.
  		if (canvas!=null) if (canvas.panel()!=null) drawingType=canvas.panel().frameType();
  		
  		switch(drawingType)
  		{
  		case POV :
  			addShapeToBranchGroup_POV(bg,canvas,0);
  			break;
  			
  		case VIEW3D :
  			addShapeToBranchGroup_VIEW3D(bg, canvas,RvDUS.displayTheoric,true,true,false,false,false,true,0);
  			break;
  		}
  	}
  	return bSomethingWasDone;
  }
  
  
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
  	if(m_theoricBox!=null)
  	{
  		RvDEItemShapeManager mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas,this);
  		BranchGroup boxShp = mgrShapeBG.itemBranchGroup;
  		if(boxShp!=null)
  		{
  			// The item is attached as user data so the theoretical shape can be traced back to
  			// this hole.
  			boxShp.setUserData(this);
  			bg.addChild(boxShp);
  		}
  	}
  	
  	boolean isSelected = isSelected();
  	boolean isHovered = isHovered();
  	// The canvas must be non-null here because its panel is read unconditionally.
  	String behaviorType = getBehaviorType(canvas.panel());
  	
  	// The calculated faces are drawn only once real data is available. The theoretical box above
  	// is drawn regardless.
  	if(m_realDataAvailable)
  	{
  		// Only full compliance (1) gets the compliant style. Every other value is drawn as not
  		// compliant.
  		String paramDrawStyle="CALCULATED NOT COMPLIANT";
  		if (isAllCompliant()==1)
  			paramDrawStyle="CALCULATED COMPLIANT";
  		
  		// The base color is taken for the unselected status. Selection and hover are passed
  		// separately to each helper.
  		Color col=RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,paramDrawStyle,null,canvas));

  		// CALCULATED FACES: OUTLINES, VERTICES AND SURFACES
  		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col,paramDrawStyle,true,false,0.0f,false,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront, col,selectedVertexIndex(),"",isPickable(),true,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createSurface(bg, m_calculatedVerticesFront, col,"SURFACE",isPickable(),false,canvas,isSelected,isHovered,behaviorType);
  		
  		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col,paramDrawStyle,true,false,0.0f,false,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack, col,selectedVertexIndex(),"",isPickable(),true,canvas, isSelected,isHovered,behaviorType);
  		RvDEItemHelper.createSurface(bg, m_calculatedVerticesBack, col,"SURFACE",isPickable(),false,canvas,isSelected,isHovered,behaviorType);
  	}
  }
  
 public void addShapeToBranchGroup_POV_Fourreau(BranchGroup bg,RvCanvas3D canvas,int nbCurrentlyDisplayedTriangles)
  {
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
  	
  	// Only the calculated circles get outlines and surfaces. The vertex lists are drawn as points
  	// only.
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
		switch(m_holeType)
		{
  	case TYPE_TREMIE : return addShapeToBranchGroup_VIEW3D_Tremie(bg,canvas,bDrawTheoric,bDrawVertices,bDrawOutlines,bDrawSides,bForceAsNotSelectedOrHovered,bForceAsStandardBehavior,bAllowSemiTransparency,nbCurrentlyDisplayedTriangles);
  	case TYPE_FOURREAU : return addShapeToBranchGroup_VIEW3D_Fourreau(bg,canvas,bDrawTheoric,bDrawVertices,bDrawOutlines,bDrawSides,bForceAsNotSelectedOrHovered,bForceAsStandardBehavior,bAllowSemiTransparency,nbCurrentlyDisplayedTriangles);
		}
		// Reached only for an unknown hole type, and nothing is drawn.
		return false;
	}
  
}
