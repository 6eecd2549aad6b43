package orys.object;
import algo.primitives.IRvPolygonCalculator;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import cache.DataSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvDUS;
import rv3D.Reflect;
import tuples.Points;
import tuples.Vectors;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

public abstract class RvElementGCItem extends RvDEItem
{
	private static final String PROCESSED = "PROCESSED";

	public static final double epsilonLength = 1e-06;

	private static final int NB_LOCAL_FIELDS = 12;

	protected static final boolean EXPORTDATE_ISCURRENTDATE = true;

	public static final int CRITERIA_COMPLIANT = 1;

	public static final int CRITERIA_NOT_COMPLIANT = 0;

	public static final int CRITERIA_COMPLIANCE_UNKNOWN = -1;

	public static final int REAL_DATA_CREATION_MODE_AUTO = 1;

	public static final int REAL_DATA_CREATION_MODE_MANUAL = 0;

	public static final int REAL_DATA_CREATION_MODE_NONE = -1;

	public static final String DAC_UNKNOWN_VALUE_STRING = "?";

	public static final String DAC_UNKNOWN_VALUE_SHORTSTRING = "";

	private static final DataSource<Long, BufferedImage> NULL_SRC = DataSource.createEmpty(Long.class, BufferedImage.class);

	public int surfacePlaneityStatusIndex()
	{
		return m_surfacePlaneityStatusIndex;
	}

	protected int m_surfacePlaneityStatusIndex = 0;

	@Override
	public float getManipulatorSize()
	{
		return m_manipulatorSize;
	}

	protected float m_manipulatorSize;

	protected List<String> m_bestVisibleLocatorNames = null;

	protected RvConfigurationManager m_theoricDataManager = new RvConfigurationManager();

	protected RvConfigurationManager m_fitAlgoDataManager = new RvConfigurationManager();

	protected boolean m_realDataAvailable = false;

	protected RvCartesianSystem m_theoricCartesian;

	protected RvCartesianSystem m_calculatedCartesian;

	protected double m_theoricLengthU,
			m_theoricLengthV,
			m_theoricLengthVInt,
			m_theoricLengthN;

	protected boolean m_bVisibilityOptimizationCalculated = false;

	public static final int SIDE_FRONT = 1;

	public static final int SIDE_BACK = 2;

	public static final int[] sides = {SIDE_FRONT, SIDE_BACK};

	public static final String STRUCTURE_LOCALIZED = "Localisé";

	public static final String STRUCTURE_NOT_LOCALIZED = "Non localisé";

	public static final String STRUCTURE_DETECTED = "Détecté";

	public static final String STRUCTURE_NOT_DETECTED = "Non détecté";

	public static String[] statusTable = null;

	public static String[] statusTableUpdateVisibilityFlag = null;

	public static String STATUS_UNCHECKED = "A vérifier";

	/**
	 * Inner fields are recalculated before RECALCULATE_SHAPE fires, so shape listeners see the
	 * cleared state. STRUCTURE_MODIFIED is fired only on request.
	 */
	public void clearRealData(boolean bFireEvent)
	{
		resetRealData_DUM();
		m_realDataAvailable = false;
		m_fitAlgoDataManager.removeAllConfigurationItems();
		calculateInnerFields();
		fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
	}

	public void setVisibilityOptimizationCalculated_DUM(boolean val)
	{
		m_bVisibilityOptimizationCalculated = val;
	}

	public boolean isVisibilityOptimizationCalculated()
	{
		return m_bVisibilityOptimizationCalculated;
	}

	/**
	 * A null workflow status compares as an empty string. The argument itself must not be null.
	 */
	public boolean isSameWorkflowStatus(String status)
	{
		boolean equalityStatus = status.equalsIgnoreCase(m_workflowStatus != null ? m_workflowStatus : "");
		return equalityStatus;
	}


	public boolean isTwoSided()
	{
		return m_bIsTwoSided;
	}

	public RvConfigurationManager theoricDataManager()
	{
		return m_theoricDataManager;
	}

	public RvConfigurationManager fitAlgoDataManager()
	{
		return m_fitAlgoDataManager;
	}

	public RvCartesianSystem getTheoricCartesian()
	{
		return m_theoricCartesian;
	}

	/**
	 * The side is ignored: this class keeps a single calculated system for every side.
	 */
	public RvCartesianSystem getCalculatedCartesian(int iSide)
	{
		return m_calculatedCartesian;
	}

	public Vectors.Vector3d getTheoricAxisX()
	{
		return new Vectors.Vector3d(getTheoricCartesian().axisX());
	}

	public Vectors.Vector3d getTheoricAxisY()
	{
		return new Vectors.Vector3d(getTheoricCartesian().axisY());
	}

	public Vectors.Vector3d getTheoricAxisZ()
	{
		return new Vectors.Vector3d(getTheoricCartesian().axisZ());
	}

	public Points.Point3d getTheoricCenter()
	{
		return new Points.Point3d(getTheoricCartesian().origin());
	}

	/**
	 * Falls back to a default-constructed point when no calculated system exists.
	 */
	public Points.Point3d getActualCenter()
	{
		RvCartesianSystem cs = getCalculatedCartesian(SIDE_FRONT);
		return cs == null ? new Points.Point3d() : new Points.Point3d(cs.origin());
	}

	public boolean realDataAvailable()
	{
		return m_realDataAvailable;
	}

	public double theoricLengthU()
	{
		return m_theoricLengthU;
	}

	public double theoricLengthV()
	{
		return m_theoricLengthV;
	}

	public double theoricLengthVInt()
	{
		return m_theoricLengthVInt;
	}

	public double theoricLengthN()
	{
		return m_theoricLengthN;
	}

	@Reflect
	public String workflowStatus()
	{
		return m_workflowStatus;
	}

	@Reflect
	public String getUniqueRefWorkflowStatus()
	{
		return workflowStatus();
	}

	@Reflect
	public String getUniqueRefComments()
	{
		return comments();
	}

	@Reflect
	public String getUniqueRefLocalGEN()
	{
		return localGEN();
	}

	public void setWorkflowStatus(String status, boolean bFireEvent)
	{
		m_workflowStatus = status;
		if (bFireEvent)
			fireEventSpecificDataModified(false);
	}

	public void setWorkflowStatusAndFireEvent(String status)
	{
		m_workflowStatus = status;
		fireEventSpecificDataModified(false);
	}

	public void setLocalGEN(String room, boolean bFireEvent)
	{
		addMetadata("localGEN", room, bFireEvent);
	}

	public boolean isDetectionUsingImage()
	{
		// Only the value "1" means true. Any other non-empty value means false, and a missing
		// value takes the RvDUS default.
		String res = getStringMetadata("isDetectionUsingImage");
		if (RvUtil.isNullOrEmpty(res))
			return RvDUS.isDetectionUsingImageByDefault;
		return "1".equals(res);
	}

	public void setDetectionIsUsingImage(boolean val, boolean bFireEvent)
	{
		addMetadata("isDetectionUsingImage", val ? "1" : "0", bFireEvent);
	}

	/**
	 * Falls back to the item name when the "ref" metadata is missing or empty.
	 */
	public String getUniqueReference()
	{
		String uniqueRef = getStringMetadata("ref");
		return RvUtil.isNullOrEmpty(uniqueRef) ? m_name : uniqueRef;
	}

	protected String m_workflowStatus = STATUS_UNCHECKED;

	protected int nbClicksNeededForCreation = 3;

	protected List<Points.Point3f> m_calculatedVertices = new ArrayList<>();

	protected IRvPolygonCalculator m_polyParam,
			m_polyXZParam;

	protected float m_epsilon = 0.005F;

	protected int m_nbClicks = 0;

	protected boolean m_bDisplayRealVertices = false;

	protected boolean m_bIsTwoSided = false;

	public RvElementGCItem()
	{
		super();
		setGeometryConstrained(true);
		setDrawnByDefault_DUM(false);
	}

	public RvElementGCItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		setGeometryConstrained(true);
		setItemGroupId_insideCurrentProject(0L, false);
		setDrawnByDefault_DUM(false);
	}

	/**
	 * Inner fields are computed before the item is marked fully created.
	 */
	@Override
	public void doneCreating_DUM()
	{
		calculateInnerFields();
		setFullyCreated(true);
	}

	/**
	 * Clearing the click count restarts interactive creation from the first click.
	 */
	public void resetRealData_DUM()
	{
		m_calculatedVertices.clear();
		setFullyCreated(false);
		m_nbClicks = 0;
	}

	@Override
	public String attachedFileName()
	{
		// Falls back to the item id when no attached file name is set.
		return !RvUtil.isNullOrEmpty(m_attachedFileName) ? m_attachedFileName : String.valueOf(id());
	}



	/**
	 * -1 (no vertex) is passed through. Every other index belongs to the front side in this class.
	 */
	public int concernedSide(int vertexIndex)
	{
		if (vertexIndex == -1)
			return -1;
		return SIDE_FRONT;
	}

	/**
	 * The global and side vertex indices are the same here, since only one side is modelled.
	 */
	public int globalVertexIndexToSideVertexIndex(int globalVertexIndex)
	{
		return globalVertexIndex;
	}

	public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSde)
	{
		return sideVertexIndex;
	}

	public Points.Point3f vertex(int i, int iSide)
	{
		return getCopyVertex(sideVertexIndexToGlobalVertexIndex(i, iSide), false);
	}

	public int nbVertices(int iSide)
	{
		return nbVertices();
	}

	public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide, RvCanvas3D canvas)
	{
		return super.getClosestVertexIndexOnScreen(mouseX, mouseY, canvas);
	}

	public int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, int iSide, Transform3D localRefToVW, RvCanvas3D canvas)
	{
		return super.getClosestSegmentIndexOnScreen(mouseX, mouseY, localRefToVW, canvas);
	}

	public int getClosestNextPointIndexOnScreen(Points.Point3d pointCoordsVW, int iSide, Transform3D localRefToVW, RvCanvas3D canvas)
	{
		return super.getClosestNextPointIndexOnScreen(pointCoordsVW, localRefToVW, canvas);
	}

	public void setSelectedVertexIndex(int s, int iSide, boolean bFireEvent)
	{
		setSelectedVertexIndex(sideVertexIndexToGlobalVertexIndex(s, iSide), bFireEvent);
	}

	public void removeFitAlgoData_DUM()
	{
		m_fitAlgoDataManager.removeAllConfigurationItems();
		processFitAlgoData_DUM();
	}

	public void processFitAlgoData_DUM()
	{

	}

	/**
	 * Builds the theoric cartesian system and lengths from the theoric data, then selects the source locator.
	 */
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		m_theoricCartesian = null;

		Vectors.Vector3d uReal = null,
				vReal = null;
		Points.Point3d centerReal = null;

		// Vectors and center are stored as space-separated native coordinates
		String configValue = (String) m_theoricDataManager.getConfigurationItem("U");
		if (configValue != null) {
			// Each value must hold at least three numbers separated by single spaces, after
			// trimming. Fewer parts, or a non-numeric part, throws instead of being skipped.
			String[] parts = configValue.trim().split(" ");
			uReal = new Vectors.Vector3d(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2]));
			if (uReal.length() == 0)
				Rvlog.logger.error("Theoric vector U is null and should not be for item " + (m_name != null ? m_name : ""));
			uReal.normalize();
		}

		configValue = (String) m_theoricDataManager.getConfigurationItem("V");
		if (configValue != null) {
			String[] parts = configValue.trim().split(" ");
			vReal = new Vectors.Vector3d(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2]));
			if (vReal.length() == 0)
				Rvlog.logger.error("Theoric vector V is null and should not be for item " + (m_name != null ? m_name : ""));
			vReal.normalize();
		}

		configValue = (String) m_theoricDataManager.getConfigurationItem("CENTER");
		if (configValue != null) {
			String[] parts = configValue.trim().split(" ");
			centerReal = new Points.Point3d(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2]));
		}

		if (uReal != null & vReal != null & centerReal != null) {
			// The coordinates are read in native form and converted to data coordinates before the
			// system is built.
			Points.Point3d center = getRelatedProject().getCopyNatifToData(centerReal, true);
			Vectors.Vector3d u = getRelatedProject().getCopyNatifToData(uReal, true);
			Vectors.Vector3d v = getRelatedProject().getCopyNatifToData(vReal, true);

			m_theoricCartesian = new RvCartesianSystem();
			m_theoricCartesian.setAxis(u, v, false, false);
			m_theoricCartesian.setOrigin(center);
		} else {
			Rvlog.logger.error(getName() + ": ce cas ne devrait pas se produire!");
		}

		// A length is only overwritten when its key exists; otherwise the previous value
		// (initially 0) is kept.
		if (m_theoricDataManager.containsConfigurationItem("LENGTH U"))
			m_theoricLengthU = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH U"));

		if (m_theoricDataManager.containsConfigurationItem("LENGTH V"))
			m_theoricLengthV = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH V"));

		if (m_theoricDataManager.containsConfigurationItem("LENGTH VINT"))
			m_theoricLengthVInt = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH VINT"));

		if (m_theoricDataManager.containsConfigurationItem("LENGTH N"))
			m_theoricLengthN = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH N"));

		// Computed only on the first call; later changes arrive through updateVisibilities.
		if (m_bestVisibleLocatorNames == null)
			m_bestVisibleLocatorNames = calculateBestVisibleLocatorNames(RvDUS.nbMaxAttachedLocatorsAllowed, messageMgr);

		setDrawnByDefault_DUM(true);

		// The best visible locator becomes the source locator
		if (!RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)) {
			m_theoricDataManager.setConfigurationItem("SRC LOCATOR NAME", m_bestVisibleLocatorNames.get(0));
			setSourceLocatorName(m_bestVisibleLocatorNames.get(0), false);
		}

	}

	/**
	 * Updates the best visible locators from the given visibility manager.
	 *
	 * @param visibilityManager : visibility results
	 */
	public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility)

	{
		// A null manager leaves the current locators untouched. Locators are replaced only when
		// updateVisibility is true.
		if (visibilityManager == null)
			return;

		if (updateVisibility) {
			m_bestVisibleLocatorNames = (ArrayList) visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS");
			setDrawnByDefault_DUM(true);
		}
	}


	/**
	 * Returns null when the status maps to "NO" or when visibility has not changed. Otherwise it
	 * returns a manager whose keys name the actions to run. The flag defaults to "YES" when there
	 * is no status, no table, or no match.
	 */
	public RvConfigurationManager calculateTheoricDataUpdateAction(RvMessageManager messageMgr)
	{
		String updateVisibilityFlag = "YES";
		if (m_workflowStatus != null && statusTable != null) {
			// statusTable and statusTableUpdateVisibilityFlag are parallel arrays. The first entry
			// that matches case-insensitively picks the flag at the same index.
			for (int i = 0; i < statusTable.length; i++) {
				if (isSameWorkflowStatus(statusTable[i])) {
					updateVisibilityFlag = statusTableUpdateVisibilityFlag[i];
					break;
				}
			}
		}
		if (updateVisibilityFlag == "NO")
			return null;
		RvConfigurationManager actionsToPerform = new RvConfigurationManager();
		RvConfigurationManager visibilityResultMgr = getVisibilityStations(RvDUS.nbMaxAttachedLocatorsAllowed, updateVisibilityFlag,
				messageMgr);
		boolean bCheckVisibilityChange = checkVisibilityChanged(visibilityResultMgr);
		if (!bCheckVisibilityChange)
			return null;
		actionsToPerform.setConfigurationItem("VISIBILITY MANAGER", visibilityResultMgr);
		actionsToPerform.setConfigurationItem("UPDATE VISIBILITY", true);
		if (m_bVisibilityOptimizationCalculated)
			actionsToPerform.setConfigurationItem("OPTIMIZE VISIBILITY", true);
		if (isTwoSided()) {

			boolean[] bAllowUpdateSide = new boolean[2];
			bAllowUpdateSide[0] =
					updateVisibilityFlag == "YES_FRONT" ||
							updateVisibilityFlag == "YES";
			bAllowUpdateSide[1] =
					updateVisibilityFlag == "YES_BACK" ||
							updateVisibilityFlag == "YES";
			// Here sides are numbered 0 and 1, not SIDE_FRONT/SIDE_BACK (1 and 2), so the keys end
			// in " 0" and " 1".
			for (int iSide = 0; iSide < 2;
				 iSide++) {
				RvBoundingRectangleManager BRMgr = getBoundingRectangleManager(iSide);
				if (BRMgr != null) {
					actionsToPerform.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA " + iSide, true);
				}
			}
		} else {
			RvBoundingRectangleManager BRMgr = getBoundingRectangleManager();
			if (BRMgr != null) {
				actionsToPerform.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA", true);
			}
		}

		// Auto-detection is only requested for the "PLATINE ANCRAGE" family, and only in automatic
		// real-data creation mode.
		if ((detailedFamily().equals("PLATINE ANCRAGE")) && (realDataCreationMode() == REAL_DATA_CREATION_MODE_AUTO)) {
			actionsToPerform.setConfigurationItem("AUTODETECT", true);
		}
		return actionsToPerform;
	}

	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed,
														String updateVisibilityFlag, RvMessageManager messageMgr)
	{
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		List<String> bestVisibleLocatorNames = calculateBestVisibleLocatorNames(nbMaxLocatorsAllowed, messageMgr);
		// "SRC LOCATOR" is only set when at least one locator was found. The list itself is stored
		// even when null or empty.
		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
		if (bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0) {
			resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));
		}
		return resultMgr;
	}

	public void addShapeManager_controlPanel(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode)
	{

	}

	@Deprecated
	public void drawOverlay_controlPanel(RvCanvas3D canvas, Graphics2D draw, int iSide, int displayMode)
	{
	}

	public RvDEItemShapeManager getShapeManager_controlPanel(RvCanvas3D canvas, int iSide, int displayMode)
	{
		// Java3D capabilities must be set before the group becomes live. ALLOW_DETACH lets the
		// group be removed from a live scene later. The user data links a picked group back to
		// this item.
		RvDEItemBranchGroup bg = new RvDEItemBranchGroup(id());
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
		bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
		bg.setUserData(this);
		addShapeManager_controlPanel(bg, canvas, iSide, displayMode);

		RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
		mgrShapeBG.item = this;
		mgrShapeBG.itemBranchGroup = bg;

		return mgrShapeBG;
	}

	private static final Color LIGHT_GREEN = new Color(170, 255, 170);

	private static final Color MEDIUM_RED = new Color(255, 80, 80);

	private static final Color LIGHT_RED = new Color(255, 143, 143);

	/**
	 * Indices des statuts posés lors de la vérification des éléments
	 */
	protected static final int index_nonTraite = 0;

	protected static final int index_conforme = 1;

	protected static final int index_nonConforme = 2;

	/**
	 * Indices des statuts d'ouvrage (non as-built ou as-built)
	 */
	protected static final int index_not_asbuilt = 0;

	protected static final int index_asbuilt = 1;

	/**
	 * Indices des statuts de préférences
	 */
	protected static final int index_mandatory = 0;

	protected static final int index_compliant = 0;

	/**
	 * Tableau des résultats de conformité en fonction des différents préférences et statut de vérification d'éléments
	 * -1: inconnu
	 * 0: non conforme
	 * 1: conforme
	 */
	protected static final int[][] tabCoupledComplianceStatus = new int[4][4];

	static {
		tabCoupledComplianceStatus[index_nonTraite][index_nonTraite] = -1;
		tabCoupledComplianceStatus[index_nonTraite][index_conforme] = -1;
		tabCoupledComplianceStatus[index_nonTraite][index_nonConforme] = -1;
		tabCoupledComplianceStatus[index_nonTraite][3] = CRITERIA_NOT_COMPLIANT;

		tabCoupledComplianceStatus[index_conforme][index_nonTraite] = -1;
		tabCoupledComplianceStatus[index_conforme][index_conforme] = -1;
		tabCoupledComplianceStatus[index_conforme][index_nonConforme] = CRITERIA_COMPLIANT;
		tabCoupledComplianceStatus[index_conforme][3] = CRITERIA_NOT_COMPLIANT;

		tabCoupledComplianceStatus[index_nonConforme][index_nonTraite] = -1;
		tabCoupledComplianceStatus[index_nonConforme][index_conforme] = CRITERIA_COMPLIANT;
		tabCoupledComplianceStatus[index_nonConforme][index_nonConforme] = CRITERIA_COMPLIANT;
		tabCoupledComplianceStatus[index_nonConforme][3] = CRITERIA_NOT_COMPLIANT;

		// Row 3 is filled by this loop: i = 0..3 maps to columns 3, 0, 1, 2, so every cell of row
		// 3 ends up CRITERIA_NOT_COMPLIANT. Column 3 of the other rows is set explicitly above.
		for (int i = 0; i < 4; i++)
			tabCoupledComplianceStatus[3][(i == 0 ? 3 : i - 1)] = CRITERIA_NOT_COMPLIANT;
	}

	/**
	 * 0 - NON VERIFIE 1 - CONFORME 2 - NON CONFORME
	 */
	public static final String[] surfacePlaneityStatusList = {"Non vérifié", "Conforme", "Non conforme"};

	/**
	 * Parallel to surfacePlaneityStatusList. m_surfacePlaneityStatusIndex selects the same
	 * position in both arrays.
	 */
	public static final int[] surfacePlaneityConformityList = {CRITERIA_COMPLIANCE_UNKNOWN, CRITERIA_COMPLIANT, CRITERIA_NOT_COMPLIANT};

	/**
	 * Requires both a bounding-rectangle manager and a rectangle inside it.
	 */
	public boolean isLocalized()
	{
		RvBoundingRectangleManager BRMgr = getBoundingRectangleManager();
		if (BRMgr == null)
			return false;
		if (BRMgr.boundingRectangle == null)
			return false;
		return true;
	}

	public String isLocalizedString()
	{
		if (isLocalized())
			return STRUCTURE_LOCALIZED;
		else
			return STRUCTURE_NOT_LOCALIZED;
	}


	public boolean isDetected()
	{
		// Detected only when PROCESSED is present and equal to the string "1".
		if (m_fitAlgoDataManager.containsConfigurationItem(PROCESSED)) {
			if (m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1")) {
				return true;
			}
		}
		return false;
	}

	public final static int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT = 1;

	public final static int FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT = 0;

	public final static int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN = -1;

	public static final String CRITERIA_COMPLIANT_STRING = "C-Conforme";

	public static final String CRITERIA_NOT_COMPLIANT_STRING = "NC-Non conforme";

	public static final String CRITERIA_COMPLIANCE_UNKNOWN_STRING = "?";

	public static final String CRITERIA_COMPLIANT_SHORTSTRING = "C";

	public static final String CRITERIA_NOT_COMPLIANT_SHORTSTRING = "NC";

	public static final String CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING = "";

}
