/*
 * Models a planar site element, usually a quadrilateral, that holds two kinds of data: theoretical
 * data and as-built data. The theoretical data is string key/value entries in a configuration
 * manager: axes, center, lengths, bounding rectangle and texture files. The as-built data is a
 * list of calculated vertices plus fit-algorithm results. processTheoricData_DUM turns the
 * theoretical strings into a cartesian system and lengths, and the visibility methods pick
 * locators. getDetectionEntryParameters packs the settings for detection, whose results come back
 * through updateTheoricDataManager. Compliance is judged per criterion against a position
 * compliance manager supplied by subclasses, then folded into one status that can take a coupled
 * element into account. The state is saved both as tagged text lines and as a binary stream whose
 * write and read orders must match, and it is drawn as Java3D shapes and 2D overlays.
 */
package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import cache.DataHandle;
import cache.DataSource;
import event.RvContextMenuEvent;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;
import javafx.util.Pair;
import object.obj3d.volumes.RvGenericBoxItem;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import orys.orga.RvAlgoDAC;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;
import orys.view.platines.RvElementGCFrame;
import orys.view.platines.RvElementGCGenericPanel;
import pov.RvLocator;
import properties.IProperty;
import properties.TypeField;
import resource.ImageResource;
import resource.RvDepthBuffer;
import rv3D.NotNull;
import rv3D.Reflect;
import tuples.Col3f;
import tuples.Matrices.Mat4f;
import tuples.Points;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;

/**
 * RvElementGCItem is the Java class that represents a GC element (indications plates, signs, dividing lines)
 *
 * @see RvDEItem
 */
public abstract class RvElementGCItem extends RvDEItem {
	/**
	 * Key in the fit-algorithm manager whose value "1" marks an automatic detection result;
	 * isDetected, fitAlgoProcessed and realDataCreationMode all test this exact string, so any
	 * other value, including "", counts as not processed.
	 */
	private static final String PROCESSED = "PROCESSED";

	public static final double epsilonLength = 1e-06;

	private static final int NB_LOCAL_FIELDS = 12;

	protected static final boolean EXPORTDATE_ISCURRENTDATE = true;

	/**
	 * Tri-state compliance codes used by isCompliant, isAllCompliant and the coupled table: 1
	 * compliant, 0 not compliant, -1 unknown. The string helpers below send any other value to the
	 * unknown text through their default branch.
	 */
	public static final int CRITERIA_COMPLIANT = 1;

	public static final int CRITERIA_NOT_COMPLIANT = 0;

	public static final int CRITERIA_COMPLIANCE_UNKNOWN = -1;

	/**
	 * Values returned by realDataCreationMode: 1 when PROCESSED is "1", else 0 when real data is
	 * available, else -1.
	 */
	public static final int REAL_DATA_CREATION_MODE_AUTO = 1;

	public static final int REAL_DATA_CREATION_MODE_MANUAL = 0;

	public static final int REAL_DATA_CREATION_MODE_NONE = -1;

	public static final String DAC_UNKNOWN_VALUE_STRING = "?";

	public static final String DAC_UNKNOWN_VALUE_SHORTSTRING = "";

	/**
	 * Empty image source shared by every instance; nullHandle asks it for a handle keyed by the
	 * item id, giving a handle with no image behind it.
	 */
	private static final DataSource<Long, BufferedImage> NULL_SRC = DataSource.createEmpty(Long.class, BufferedImage.class);

	/**
	 * Index into both surfacePlaneityStatusList and surfacePlaneityConformityList, so a single
	 * value yields both the label and the compliance code.
	 */
	public int surfacePlaneityStatusIndex()
	{
		return m_surfacePlaneityStatusIndex;
	}

	/**
	 * Starts at 0, the first entry of both tables, which maps to "Non vérifié" and compliance
	 * unknown. It is saved by the text description (SURFACE_PLANEITY_STATUS_INDEX) but is not part
	 * of the binary stream.
	 */
	protected int m_surfacePlaneityStatusIndex = 0;

	@Override
	public float getManipulatorSize()
	{
		return m_manipulatorSize;
	}

	protected float m_manipulatorSize;

	/** Noms des locators offrant la meilleure visibilité sur l'élément */
	protected List<String> m_bestVisibleLocatorNames = null;

	/** Ensemble des données de configuration théoriques */
	protected RvConfigurationManager m_theoricDataManager = new RvConfigurationManager();

	/** Ensemble des données de configuration: celles ayant permis l'ajustement */
	protected RvConfigurationManager m_fitAlgoDataManager = new RvConfigurationManager();

    /**
     * Set once as-built data exists. It makes isAllCompliantOnlyMe return -1 when false, lets
     * realDataCreationMode report the manual mode, gates drawing of the calculated outline in
     * addShapeToBranchGroup, and is persisted in both the text and binary forms.
     */
    protected boolean                       m_realDataAvailable       = false;

    // Position and radial positioning references
    protected RvCartesianSystem             m_theoricCartesian;

	/** Système de coordonnées cartésiennes calculé de l'élément GC */
	protected RvCartesianSystem m_calculatedCartesian;  

	/**
	 * Filled from the LENGTH U, LENGTH V, LENGTH VINT and LENGTH N theoretical keys in
	 * processTheoricData_DUM. A missing key leaves the previous value (0 on a fresh item), and
	 * getDetectionEntryParameters logs an error when U or V is still 0.
	 */
	protected double m_theoricLengthU,
			m_theoricLengthV,
			m_theoricLengthVInt,
			m_theoricLengthN;

	// est-ce qu'un calcul de visibilité a déjà eu lieu
	protected boolean		m_bVisibilityOptimizationCalculated=false;

	/**
	 * Side identifiers. In this class every side argument is ignored: vertices always belong to
	 * the front, and per-side accessors forward to their side-less versions.
	 */
	public static final int SIDE_FRONT = 1;

	public static final int SIDE_BACK = 2;

	public static final int[] sides = {SIDE_FRONT, SIDE_BACK};

	/**
	 * Labels returned by isLocalizedString and isDetectedString; they are also the texts shown for
	 * the IF_LOCALIZED export key.
	 */
	public static final String STRUCTURE_LOCALIZED = "Localisé";

	public static final String STRUCTURE_NOT_LOCALIZED = "Non localisé";

	public static final String STRUCTURE_DETECTED = "Détecté";

	public static final String STRUCTURE_NOT_DETECTED = "Non détecté";

	/**
	 * Parallel arrays set elsewhere: entry i of statusTableUpdateVisibilityFlag is the visibility
	 * update flag for workflow status statusTable[i]. While statusTable is null, or no entry
	 * matches, calculateTheoricDataUpdateAction keeps the flag "YES".
	 */
	public static String[] statusTable = null;

	public static String[] statusTableUpdateVisibilityFlag = null;

	/**
	 * Default workflow status for new, text-loaded and binary-loaded items; it is public and not
	 * final, so it can be replaced at run time.
	 */
	public static String STATUS_UNCHECKED = "A vérifier";

	/**
	 * The order matters: vertices are cleared before calculateInnerFields, so the polygon
	 * parameters are rebuilt as null, and the RECALCULATE_SHAPE event fires only after the data is
	 * consistent. The structure-modified event is optional, but the shape event always fires.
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

	/**
	 * Read by calculateTheoricDataUpdateAction to add an OPTIMIZE VISIBILITY action, and written
	 * to both persisted forms.
	 */
	public void setVisibilityOptimizationCalculated_DUM(boolean val)
	{
		m_bVisibilityOptimizationCalculated = val;
	}

	public boolean isVisibilityOptimizationCalculated()
	{
		return m_bVisibilityOptimizationCalculated;
	}

	/**
	 * A null workflow status is compared as "", so it matches only an empty argument. The argument
	 * itself must not be null, since it is the receiver of equalsIgnoreCase. The comparison
	 * ignores case, so "hors zone" matches "Hors zone".
	 */
	public boolean isSameWorkflowStatus(String status)
	{
		return status.equalsIgnoreCase(m_workflowStatus != null ? m_workflowStatus : "");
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
	 * The side argument is ignored here and the single calculated system is returned; it may be
	 * null before any fit, which getActualCenter and getEcartZ handle.
	 */
	public RvCartesianSystem getCalculatedCartesian(int iSide)
	{
		return m_calculatedCartesian;
	}

	/**
	 * Each theoretical axis or center accessor returns a new object built from the theoretical
	 * system. It needs processTheoricData_DUM to have set that system, because
	 * getTheoricCartesian() is dereferenced without a null check.
	 */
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
	 * Falls back to (0, 0, 0) when there is no calculated system, so callers such as the
	 * CENTER_ACTUAL property never see null.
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

	/**
	 * The getUniqueRef accessors forward to the plain getters here; they are separate entry points
	 * so that invoke and export can ask for them by name.
	 */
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

	/**
	 * The event is only fired when asked. setWorkflowStatusAndFireEvent below is the same
	 * assignment with the event always fired.
	 */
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

	/**
	 * Stored as metadata under "localGEN", which localGEN() and the LOCAL_GEN property read back.
	 */
	public void setLocalGEN(String room, boolean bFireEvent)
	{
		addMetadata("localGEN", room, bFireEvent);
	}

	/**
	 * Metadata "1" means true and any other non-empty value means false. A missing or empty entry
	 * falls back to RvDUS.isDetectionUsingImageByDefault. The result is copied into the detection
	 * helper.
	 */
	public boolean isDetectionUsingImage()
	{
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
	 * Uses the "ref" metadata when set and non-empty, otherwise the item name.
	 */
	public String getUniqueReference()
	{
		String uniqueRef = getStringMetadata("ref");
		return RvUtil.isNullOrEmpty(uniqueRef) ? m_name : uniqueRef;
	}

	/** Statut actuel du workflow de construction (à vérifier, etc.) */
	protected String m_workflowStatus = STATUS_UNCHECKED;

	/**
	 * Vertex list in data coordinates. Index order matters: edges join i to i+1 and, with four
	 * vertices, 3 back to 0; getCenter uses the 0–2 diagonal, and area uses edges 0–1 and 1–2.
	 */
	protected int nbClicksNeededForCreation = 3;

    protected List<Point3f> m_calculatedVertices = new ArrayList<>();

	/**
	 * Polygon parameters rebuilt by calculateInnerFields from the calculated vertices, as they are
	 * and flattened onto XZ. They are null while there are no vertices, and the distance and
	 * intersection tests then return infinity or false.
	 */
	protected IRvPolygonCalculator m_polyParam,
			m_polyXZParam;

	protected float m_epsilon = 0.005F;

	/**
	 * Creation click counter; resetRealData_DUM puts it back to 0 when the item is reset or
	 * creation is aborted.
	 */
	protected int m_nbClicks = 0;

	protected boolean m_bDisplayRealVertices = false;

	protected boolean m_bIsTwoSided = false;

	/**
	 * Both constructors mark the geometry as constrained and start the item hidden;
	 * processTheoricData_DUM and updateVisibilities are what later set it drawn by default.
	 */
	public RvElementGCItem()
	{
		super();
		setGeometryConstrained(true);
		setDrawnByDefault_DUM(false);
	}

	/**
	 * Also puts the item in group 0 of the current project without firing an event.
	 */
	public RvElementGCItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		setGeometryConstrained(true);
		setItemGroupId_insideCurrentProject(0L, false);
		setDrawnByDefault_DUM(false);
	}

	/**
	 * Inner fields are recomputed before the item is flagged fully created, so the polygon
	 * parameters match the vertices entered during creation.
	 */
	@Override
	public void doneCreating_DUM()
	{
		calculateInnerFields();
		setFullyCreated(true);
	}

	/**
	 * Clears only the vertices, the created flag and the click count; m_realDataAvailable and the
	 * fit data are left alone, which clearRealData handles on top of this.
	 */
	public void resetRealData_DUM()
	{
		m_calculatedVertices.clear();
		setFullyCreated(false);
		m_nbClicks = 0;
	}

	/**
	 * Falls back to the item id as text, for example id 42 gives "42". setAttachedDataPaths uses
	 * this name as the sub-folder holding texture and point buffer files.
	 */
	@Override
	public String attachedFileName()
	{
		return !RvUtil.isNullOrEmpty(m_attachedFileName) ? m_attachedFileName : String.valueOf(id());
	}



	/**
	 * -1 is kept as the "no vertex" marker; any other index is on the front side in this class.
	 */
	public int concernedSide(int vertexIndex)
	{
		if (vertexIndex == -1)
			return -1;
		return SIDE_FRONT;
	}

	/**
	 * Global and per-side vertex indices are the same in this class, so both conversions return
	 * their input unchanged.
	 */
	public int globalVertexIndexToSideVertexIndex(int globalVertexIndex)
	{
		return globalVertexIndex;
	}

	public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSde)
	{
		return sideVertexIndex;
	}

	/**
	 * Goes through the side-to-global conversion so that an override of that mapping also applies
	 * to vertex access.
	 */
	public Points.Point3f vertex(int i, int iSide)
	{
		return getCopyVertex(sideVertexIndexToGlobalVertexIndex(i, iSide), false);
	}

	public int nbVertices(int iSide)
	{
		return nbVertices();
	}

	/**
	 * The side argument is dropped and the single-sided base implementation does the screen
	 * search; the next two methods do the same for segments and insertion points.
	 */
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

	/**
	 * Clears every fit result, then calls processFitAlgoData_DUM so that an override can rebuild
	 * derived fields from the now empty manager.
	 */
	public void removeFitAlgoData_DUM()
	{
		m_fitAlgoDataManager.removeAllConfigurationItems();
		processFitAlgoData_DUM();
	}

	/**
	 * Empty here; subclasses turn fit-algorithm entries into calculated data.
	 */
	public void processFitAlgoData_DUM()
	{

	}

	/**
	 * Builds the theoric cartesian system and lengths from the theoric data, then selects the source locator.
	 */
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		// Cleared first so that missing U, V or CENTER entries leave no system from an earlier
		// call; the else branch below then only logs.
		m_theoricCartesian = null;

		Vectors.Vector3d uReal = null,
				vReal = null;
		Points.Point3d centerReal = null;

		// Vectors and center are stored as space-separated native coordinates
		String configValue = (String) m_theoricDataManager.getConfigurationItem("U");
		// Each vector or point is stored as three space-separated numbers, for example "0 0 1".
		// Fewer than three tokens, or a token that is not a number, throws out of this method.
		if (configValue != null) {
			String[] parts = configValue.trim().split(" ");
			uReal = new Vectors.Vector3d(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2]));
			// A zero vector is logged but still normalized, so the resulting axis cannot be relied
			// on.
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

		// The system is built only when U, V and CENTER are all present. Their native values are
		// converted into the project's data coordinates before U and V become the axes and CENTER
		// the origin.
		if (uReal != null & vReal != null & centerReal != null) {
			Points.Point3d center = getRelatedProject().getCopyNatifToData(centerReal, true);
			Vectors.Vector3d u = getRelatedProject().getCopyNatifToData(uReal, true);
			Vectors.Vector3d v = getRelatedProject().getCopyNatifToData(vReal, true);

			m_theoricCartesian = new RvCartesianSystem();
			m_theoricCartesian.setAxis(u, v, false, false);
			m_theoricCartesian.setOrigin(center);
		} else {
			Rvlog.logger.error(getName() + ": ce cas ne devrait pas se produire!");
		}

		// Each length is read only when its key exists; a value that is not a number throws
		// NumberFormatException.
		if (m_theoricDataManager.containsConfigurationItem("LENGTH U"))
			m_theoricLengthU = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH U"));

		if (m_theoricDataManager.containsConfigurationItem("LENGTH V"))
			m_theoricLengthV = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH V"));

		if (m_theoricDataManager.containsConfigurationItem("LENGTH VINT"))
			m_theoricLengthVInt = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH VINT"));

		if (m_theoricDataManager.containsConfigurationItem("LENGTH N"))
			m_theoricLengthN = Double.parseDouble((String) m_theoricDataManager.getConfigurationItem("LENGTH N"));

		// Locators are computed only when none are known yet, for example after a load without
		// VISIBLE_LOCATORS. The computation needs the theoretical system just built, since
		// calculateBestVisibleLocatorNames returns null without it.
		if (m_bestVisibleLocatorNames == null)
			m_bestVisibleLocatorNames = calculateBestVisibleLocatorNames(RvDUS.nbMaxAttachedLocatorsAllowed, messageMgr);

		// From here on the item is shown by default, whether or not a locator was found.
		setDrawnByDefault_DUM(true);

		// The best visible locator becomes the source locator
		if (!RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)) {
			// The first locator in the list is the best one; it is stored both as the theoretical
			// SRC LOCATOR NAME entry and as the item's source locator, without an event.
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
		// A null manager changes nothing. With updateVisibility set, the BEST VISIBLE LOCATORS
		// entry replaces the current list (it may be null) and the item becomes drawn by default.
		if (visibilityManager == null)
			return;

		if (updateVisibility) {
			m_bestVisibleLocatorNames = (ArrayList) visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS");
			setDrawnByDefault_DUM(true);
		}
	}


	/**
	 * Builds the list of actions for a theoretical data update. The workflow status picks a flag
	 * from the status tables, fresh visibility results are compared with the stored locators, and
	 * null is returned when nothing changed. Otherwise the manager carries the new visibility data
	 * plus flags asking to optimize visibility, regenerate bounding-rectangle data for each side
	 * that has a manager, and rerun detection for anchor plates created automatically.
	 */
	public RvConfigurationManager calculateTheoricDataUpdateAction(RvMessageManager messageMgr)
	{
		// YES is kept when there is no status, no table or no matching entry.
		String updateVisibilityFlag = "YES";
		if (m_workflowStatus != null && statusTable != null) {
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
		// An unchanged locator set, or visibility results with no locator list, ends here with
		// null, so callers must treat null as nothing to do.
		boolean bCheckVisibilityChange = checkVisibilityChanged(visibilityResultMgr);
		if (!bCheckVisibilityChange)
			return null;
		actionsToPerform.setConfigurationItem("VISIBILITY MANAGER", visibilityResultMgr);
		actionsToPerform.setConfigurationItem("UPDATE VISIBILITY", true);
		if (m_bVisibilityOptimizationCalculated)
			actionsToPerform.setConfigurationItem("OPTIMIZE VISIBILITY", true);
		// Two-sided items get one bounding-rectangle key per side index, 0 and 1, with that index
		// appended to the key; single-sided items get the key without a suffix.
		if (isTwoSided()) {

			boolean[] bAllowUpdateSide = new boolean[2];
			bAllowUpdateSide[0] =
					updateVisibilityFlag == "YES_FRONT" ||
							updateVisibilityFlag == "YES";
			bAllowUpdateSide[1] =
					updateVisibilityFlag == "YES_BACK" ||
							updateVisibilityFlag == "YES";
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

		// Automatic redetection is only asked for when the detailed family is exactly "PLATINE
		// ANCRAGE" and the current real data came from a processed fit (mode 1).
		if (("PLATINE ANCRAGE".equals(detailedFamily())) && (realDataCreationMode() == REAL_DATA_CREATION_MODE_AUTO)) {
			actionsToPerform.setConfigurationItem("AUTODETECT", true);
		}
		return actionsToPerform;
	}

	/**
	 * Packs freshly computed best visible locators under BEST VISIBLE LOCATORS and the first one
	 * under SRC LOCATOR. When the list is null or empty, the SRC LOCATOR entry is absent.
	 */
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed,
														String updateVisibilityFlag, RvMessageManager messageMgr)
	{
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		List<String> bestVisibleLocatorNames = calculateBestVisibleLocatorNames(nbMaxLocatorsAllowed, messageMgr);
		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
		if (bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0) {
			resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));
		}
		return resultMgr;
	}

	/**
	 * Empty hook: subclasses add side-specific shapes here, and getShapeManager_controlPanel calls
	 * it after preparing the group.
	 */
	public void addShapeManager_controlPanel(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode)
	{

	}

	@Deprecated
	public void drawOverlay_controlPanel(RvCanvas3D canvas, Graphics2D draw, int iSide, int displayMode)
	{
	}

	/**
	 * Builds a detachable branch group carrying the item as user data, lets the hook fill it, and
	 * wraps it in a shape manager. Java3D only allows capabilities to be set before a node is
	 * live, so they are set before any child is added.
	 */
	public RvDEItemShapeManager getShapeManager_controlPanel(RvCanvas3D canvas, int iSide, int displayMode)
	{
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
		// Coupled-compliance table read by getCoupledCompliance. Each index comes from
		// getCoupledComplianceRowIndex: 0 no real data and mandatory, 1 no real data and not
		// mandatory, 2 real data and compliant, 3 real data with any other result. With these
		// entries, any 3 on either side gives 0, and two 2s give 1. A 2 paired with a 1 gives 1,
		// and a 2 paired with a 0 gives -1.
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

		// Fills row 3 with columns 3, 0, 1 and 2 in turn, so the whole row is not compliant.
		for (int i = 0; i < 4; i++)
			tabCoupledComplianceStatus[3][(i == 0 ? 3 : i - 1)] = CRITERIA_NOT_COMPLIANT;
	}

	/**
	 * 0 - NON VERIFIE 1 - CONFORME 2 - NON CONFORME
	 */
	public static final String[] surfacePlaneityStatusList = {"Non vérifié", "Conforme", "Non conforme"};

	/**
	 * Parallel to surfacePlaneityStatusList: index 0 gives unknown (-1), 1 compliant (1), 2 not
	 * compliant (0).
	 */
	public static final int[] surfacePlaneityConformityList = {CRITERIA_COMPLIANCE_UNKNOWN, CRITERIA_COMPLIANT, CRITERIA_NOT_COMPLIANT};

	/**
	 * In this class getBoundingRectangleManager already returns null when no rectangle is stored,
	 * so the result is true exactly when a BOUNDING RECTANGLE (or THEORIC BOUNDING RECTANGLE)
	 * string is present and parses. Overrides of the manager getter can change that.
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


	/**
	 * True only when the fit manager holds PROCESSED with the value "1"; fitAlgoProcessed makes
	 * the same test.
	 */
	public boolean isDetected()
	{
		if (m_fitAlgoDataManager.containsConfigurationItem(PROCESSED)) {
			if (m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Values of fitAlgoStructureComplianceFlag, shown by fitAlgoStructureComplianceFlagStr as
	 * "NC", "C" or "" for anything else.
	 */
	public final static int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT = 1;

	public final static int FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT = 0;

	public final static int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN = -1;

	public static final String CRITERIA_COMPLIANT_STRING = "C-Conforme";

	public static final String CRITERIA_NOT_COMPLIANT_STRING = "NC-Non conforme";

	public static final String CRITERIA_COMPLIANCE_UNKNOWN_STRING = "?";

	public static final String CRITERIA_COMPLIANT_SHORTSTRING = "C";

	public static final String CRITERIA_NOT_COMPLIANT_SHORTSTRING = "NC";

	public static final String CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING = "";

    public String isDetectedString()
    {
        String res ="";
        //
        if (isDetected())
        {
            res = STRUCTURE_DETECTED;
        }
        else
        {
            res = STRUCTURE_NOT_DETECTED;
        }

        return res;
    }

    /**
     * Always unknown in this class, so fitAlgoStructureComplianceFlagStr gives "" unless a
     * subclass overrides it.
     */
    public int fitAlgoStructureComplianceFlag()
    {
        return -1;
    }

    @Reflect
    public String fitAlgoStructureComplianceFlagStr()
    {
        String res ="";
        //
        switch (fitAlgoStructureComplianceFlag())
        {
            case FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT:
                res = "NC";
                break; 
            case FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT:
                res = "C";
                break; 
            default:
                res = "";
                break;
        }

        return res;
    }

    /**
     * The PROCESSED entry takes priority: when it is "1" the mode is 1 even if m_realDataAvailable
     * is false. Otherwise the mode is 0 for real data entered by hand and -1 for no real data.
     */
    @Reflect
    public int realDataCreationMode()
    {
        int dataCreationMode = -1;
        //
        if ((m_fitAlgoDataManager!=null)&&(m_fitAlgoDataManager.containsConfigurationItem(PROCESSED))&&(m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1")))
        {
          dataCreationMode = 1;
        }
        else if (m_realDataAvailable)
        {
          dataCreationMode = 0;
        }

        return dataCreationMode;
    }

    /**
     * Maps 0 to "MANUEL", 1 to "AUTO" and anything else to "AUCUN".
     */
    @Reflect
    public String realDataCreationModeStr()
    {
        String res="";
        switch (realDataCreationMode())
        {
            case 0:
                res = "MANUEL";
                break; 
            case 1:
                res = "AUTO";
                break;
            default:
                res = "AUCUN";
                break;
        }


        return res;
    }

    public boolean fitAlgoProcessed()
    {
        if ((m_fitAlgoDataManager.containsConfigurationItem(PROCESSED))&&(m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1")))
        {
            return true;
        }
        return false;
    }


    /**
     * Builds a box on the theoretical system sized from the bounding rectangle with a fixed half
     * thickness of 0.2. For a 1.2 × 0.8 rectangle the half-lengths are 0.6, 0.4 and 0.2. Returns
     * null when no bounding rectangle is stored.
     */
    public RvGenericBoxItem getBoundingGeometry()
    {
        RvBoundingRectangleManager boundingRectangleMgr = getBoundingRectangleManager();
        if (boundingRectangleMgr == null)
        {
            return null;
        }

        double demiEpaisseur = 0.2;

        double halfLenghtN = demiEpaisseur;
        double halfLengthU = 0.5 * boundingRectangleMgr.boundingRectangleLengthU;
        double halfLengthV = 0.5 * boundingRectangleMgr.boundingRectangleLengthV;

        RvGenericBoxItem box = RvGenericBoxItem.createBox(getTheoricCartesian(), getRelatedProject(), halfLengthU, halfLengthV, halfLenghtN, "", overridenTransparency(), false, false, false, false, false);

        return box;

    }


    /**
     * Assembles a fresh manager on each call: it holds the four parsed corners, the stored U and V
     * lengths, fixed texture coordinates and the texture and point buffer paths. Nothing is
     * cached, so later changes to the theoretical data show up on the next call.
     */
    public RvBoundingRectangleManager getBoundingRectangleManager()
    {
        RvConfigurationManager theoricDataMgr = theoricDataManager();

        List<Points.Point3d> theoBoundingRectangle = theoricBoundingRectangle();
        if (theoBoundingRectangle == null)
            return null;

        RvBoundingRectangleManager resultMgr = new RvBoundingRectangleManager();
        resultMgr.boundingRectangle = theoBoundingRectangle;

        // On recupere la longueur et largeur du bounding box theorique
        String boundingRectangleLengthUStr = getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH U");
        String boundingRectangleLengthVStr = getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH V");

        // A missing length leaves the manager's own default; a value that is not a number throws.
        if (boundingRectangleLengthUStr != null)
            resultMgr.boundingRectangleLengthU       = Double.parseDouble(boundingRectangleLengthUStr);
        if (boundingRectangleLengthVStr != null)
            resultMgr.boundingRectangleLengthV       = Double.parseDouble(boundingRectangleLengthVStr);


        // Texture coordinates of the four corners
        ArrayList<Points.Point2f> boundingRectTexCoord = new ArrayList<>();
        {
            // Corner texture coordinates in order (0,0), (0,1), (1,1), (1,0), matched by index to
            // the four corners parsed from the bounding rectangle.
            boundingRectTexCoord.add(new Points.Point2f( 0,  0));
            boundingRectTexCoord.add(new Points.Point2f( 0,  1));
            boundingRectTexCoord.add(new Points.Point2f( 1,  1));
            boundingRectTexCoord.add(new Points.Point2f( 1,  0));
        }
        resultMgr.boundingRectangleTextureCoords = boundingRectTexCoord;

        // Paths are attached last, using the default display side 1 through the one-argument
        // overload.
        setAttachedDataPaths(resultMgr);
        return resultMgr;
    }

    protected void setAttachedDataPaths(@NotNull RvBoundingRectangleManager resultMgr)
    {
        setAttachedDataPaths(1, resultMgr);
    }


    /**
     * For each attachment, the texture and then the point buffer, a side-specific flag such as
     * "WITH BOUNDING TEXTURE1" is read first. The generic flag is only a fallback for display
     * sides 1 and -1, so side 2 needs its own key. A path is set only when the flag is "1" and a
     * file name is stored.
     */
    protected void setAttachedDataPaths(int displaySide, @NotNull RvBoundingRectangleManager resultMgr)
    {
        RvConfigurationManager theoricDataMgr = theoricDataManager();

        boolean bIsTransient = RvDE.isTransient(this);

        Path textureRootPath = getTextureRootPath();

        // Side specific key first, then the generic key for the default sides
        boolean bWithBoundingTexture = "1".equals(theoricDataMgr.getString("WITH BOUNDING TEXTURE"+displaySide, ""));
        if ((!bWithBoundingTexture)&&((displaySide == 1)||(displaySide == -1)))
            bWithBoundingTexture = "1".equals(theoricDataMgr.getString("WITH BOUNDING TEXTURE", ""));
        String boundingTextureFn = (bWithBoundingTexture) ? theoricDataMgr.getString("BOUNDING TEXTURE FILENAME", null) : null;
        if (boundingTextureFn != null)
        {
            Path rootPath =  bIsTransient ? textureRootPath : textureRootPath.resolve(attachedFileName()).resolve(boundingTextureFn);
            Path subPathAndName = bIsTransient ? Paths.get("ATTACHEDFILES").resolve(attachedFileName()).resolve(boundingTextureFn) : null;

            resultMgr.setBoundingTexturePaths(rootPath, subPathAndName);
        }

        boolean bWithBoundingPointBuffer = "1".equals(theoricDataMgr.getString("WITH BOUNDING POINT BUFFER"+displaySide, ""));
        if ((!bWithBoundingPointBuffer)&&((displaySide == 1)||(displaySide == -1)))
            bWithBoundingPointBuffer = "1".equals(theoricDataMgr.getString("WITH BOUNDING POINT BUFFER", ""));
        String boundingPointBufferFn = (bWithBoundingPointBuffer) ? theoricDataMgr.getString("BOUNDING POINT BUFFER FILENAME", null) : null;
        if (boundingPointBufferFn != null)
        {
            Path rootPath =  bIsTransient ? textureRootPath : textureRootPath.resolve(attachedFileName()).resolve(boundingPointBufferFn);
            Path subPathAndName = bIsTransient ? Paths.get("ATTACHEDFILES").resolve(attachedFileName()).resolve(boundingPointBufferFn) : null;

            resultMgr.setBoundingPointBufferPaths(rootPath, subPathAndName);
        }
    }


    /**
     * Transient items use their transient path. Otherwise the project's DE directory is used, and
     * null is returned with a debug log when no project is attached.
     */
    @Override
    public Path getTextureRootPath()
    {
        if (RvDE.isTransient(this))
        {
            return getTransientPath();
        }

        if (m_project==null)
        {
            Rvlog.logger.debug("Item "+getName()+" is attached to no project (not allowed)");
            return null;
        }

        return Paths.get(m_project.getDE().DEDirectory());
    }



    /**
     * Both resource getters go through the per-side manager and return null when there is no
     * bounding rectangle.
     */
    public ImageResource getBoundingRectangleResource(int displaySide)
    {
        RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(displaySide);
        return (mgrBR == null)?null:mgrBR.getBoundingRectangleResource();
    }

    public ImageResource getBoundingPointResource(int displaySide)
    {
        RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(displaySide);
        return (mgrBR == null)?null:mgrBR.getBoundingPointResource();
    }
    private DataHandle<BufferedImage> nullHandle()
    {
        return NULL_SRC.createHandle(id());
    }


    /**
     * Parses the stored rectangle as four corners of three numbers each. The stored triplet "a b
     * c" becomes the point (-a, c, b), so "1 2 3 ..." gives a first corner of (-1, 3, 2). This
     * undoes the order written by updateTheoricDataManager. Fewer than twelve numbers throws.
     */
    public List<Points.Point3d> theoricBoundingRectangle()
    {
        String boundingRectangleStr = getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE");
        if (boundingRectangleStr == null)
            return null;

        // Four corners stored as "-x z y" triplets
        List<Points.Point3d> theoBoundingRectangle = new ArrayList<Points.Point3d>();
        String tmpSplit[] = boundingRectangleStr.trim().split(" ");
        int ctr = 0;

        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;
        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;
        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;
        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;

        return theoBoundingRectangle;
    }


    /**
     * Only the generic key is consulted, and only the exact value "1" counts; the per-side
     * overload below forwards here.
     */
    public boolean withBoundingPointBuffer()
    {
        RvConfigurationManager mgr = theoricDataManager();

        if (!mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER"))
            return false;

        String str = (String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER");

        if (str.equals("1"))
            return true;

        return false;

    }



    public boolean withBoundingTexture()
    {
        RvConfigurationManager mgr = theoricDataManager();

        if (!mgr.containsConfigurationItem("WITH BOUNDING TEXTURE"))
            return false;

        String str = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE");

        if (str.equals("1"))
            return true;

        return false;

    }


    /**
     * These getters return the raw theoretical entries and may return null; they use no THEORIC
     * fallback, unlike the rectangle getters.
     */
    public String textureDirectory()
    {
        return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY");
    }



    public String boundingTextureFilename()
    {
        return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME");
    }


    public String boundingPointBufferFilename()
    {
        return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME");
    }


    /**
     * Built from the stored text form of the system, under either key name; null when neither is
     * stored.
     */
    public RvCartesianSystem theoricBoundingCartesian()
    {
        String str = getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
        if (str == null)
            return null;

        RvCartesianSystem cartesian = new RvCartesianSystem();

        cartesian.setFromString(str);

        return cartesian;
    }

    public List<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr)
    {
        // Needs the theoretical system for the center and the normal used in the search.
        if (m_theoricCartesian==null)
            return null;

        RvSiteStructure structure = getRelatedSiteStructure();

        // Restrict the search to the item's own local when it is known
        ArrayList<String> listeDesLocaux = null;
        String myLocal = (String) getMetadata("local");

        // When the item's "local" metadata is set, the search is limited to that one local;
        // otherwise a null list is passed and the search is not limited this way.
        if (myLocal!=null)
        {
            listeDesLocaux = new ArrayList<String>();
            listeDesLocaux.add(myLocal);
        }

        List<String> bestVisibleLocatorNames = RvAlgoDAC.getBestVisibleLocators(getName(), new Points.Point3f(getTheoricCenter()),
                                                                                     new Vectors.Vector3f(getTheoricAxisZ()), listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);

        return bestVisibleLocatorNames;
    }


    /**
     * Writes detection results back into the theoretical data: rounded rectangle corners and the
     * rectangle lengths, texture and point buffer file flags, and the adjusted plane system. The
     * modification date is set afterwards in every case.
     */
    public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper, boolean bFireEvent)
    {
        List<Points.Point3d> theoricBoundingRectangle = helper.theoricBoundingRectangle;
        String str = "";

        double precision = 1000;
        if (theoricBoundingRectangle != null)
        {
            for (Points.Point3d P : theoricBoundingRectangle)
            {
                // Rounded to the millimetre
                double x = Math.round(P.x*precision)/precision;
                double y = Math.round(P.y*precision)/precision;
                double z = Math.round(P.z*precision)/precision;
                // Each corner is written as "-x z y". For P = (1.23456, 2, 3) this is "-1.235 3.0
                // 2.0", which theoricBoundingRectangle reads back as (1.235, 2.0, 3.0).
                String strP = -x + " " + z  + " " + y ;

                if (str.equals(""))
                    str = strP;
                else
                    str += " " + strP;
            }

            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE", str);

            // The rectangle lengths are stored as text, and only together with the corners.
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U", String.valueOf(helper.boundingRectangleWidth));
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V", String.valueOf(helper.boundingRectangleHeight));
        }
        // A file flag is set only when the helper reports both a texture directory and that file
        // name. Missing names leave any earlier flag and file name in place.
        if ((helper.textureDirectory != null)&&(helper.boundingTextureFilename != null))
        {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE", "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME", helper.boundingTextureFilename);
        }
        if ((helper.textureDirectory != null)&&(helper.boundingPointBufferFilename != null))
        {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER", "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME", helper.boundingPointBufferFilename);
        }
        RvCartesianSystem theoBoundingCartesian = helper.adjustedPlaneCartesian;
        if (theoBoundingCartesian != null)
        {
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN", theoBoundingCartesian.getAsString());
        }

        if (bFireEvent)
        {
            fireEventSpecificDataModified(false);
        }
        // Set even when bFireEvent is false; the flag is passed on so the date change fires an
        // event only when asked.
        setDateModified(new Date(), bFireEvent);
    }

    /**
     * Builds a new detection helper filled from the current settings, the theoretical system and
     * the item's lengths, and returns it under the HELPER key. Results and textures are written
     * under <DE directory>/<id>, so the item must be attached to a project.
     */
    public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager)
    {
        RvConfigurationManager detectionEntryParamManager = new RvConfigurationManager();

        // HELPERS
        RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(null);
        detectionEntryParamManager.setConfigurationItem("HELPER", helper);

        helper.itemKey = getName();

        helper.searchAreaThickness = RvDUS.searchAreaThickness;
        helper.localNormalCalculationNbPointsMin = RvDUS.localNormalCalculationNbPointsMin;
        helper.colorDeviationNeighborhoodRangeInGrid = RvDUS.colorDeviationNeighborhoodRangeInGrid;
        helper.colorDeltaAllowed = RvDUS.colorDeltaAllowed;
        helper.colorDeviationAllowed = RvDUS.colorDeviationAllowed;
        helper.intensityAdjustPercentThreshold = RvDUS.intensityAdjustPercentThreshold;
        helper.saveAlgoStepResults = RvDUS.saveIntermediaryResults;
        helper.boundingRectangleMinSize = RvDUS.boundingRectangleMinSize;
        // Spatial indexing helpers already loaded for the opened projects
        helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());

        helper.precisionTexture = RvDUS.precisionTextureWhenHighQuality;

        // The helper gets its own copy of the theoretical system, so changes it makes to that copy
        // do not reach the item.
        helper.setTheoricCartesian(new RvCartesianSystem(m_theoricCartesian));

        helper.setSearchCartesian(m_theoricCartesian, getRelatedProject());

        helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;

        double theoricLengthU = theoricLengthU();
        double theoricLengthV = theoricLengthV();
        double theoricLengthN = theoricLengthN();

        // Zero U or V lengths are only logged; the helper is still built and returned with those
        // zeros.
        if ((theoricLengthU==0)||(theoricLengthV==0))
        {
            Rvlog.logger.error("PB => theoricLengthU = "+theoricLengthU+" and theoricLengthV = "+theoricLengthV+" for item "+getName());
        }

        helper.theoricLengthU = theoricLengthU;
        helper.theoricLengthV = theoricLengthV;
        helper.theoricLengthN = theoricLengthN;

        // Algorithm results and textures go to the item's own directory
        Path outputDir = Paths.get(m_project.getDE().DEDirectory(), Long.toString(id()));
        // The algorithm results and textures share one folder, and the texture files start with
        // the fixed base name "BoundingTextureImage". This is the same <DE directory>/<id> folder
        // that openTechnicalFolder opens and that the binary writer copies.
        helper.algoResultPath = outputDir;
        helper.boundingTextureFnNoExtension = "BoundingTextureImage";
        helper.textureDirectory = outputDir;

        helper.structureComplianceDeltaMaxAllowed = RvDUS.structureComplianceDeltaMaxAllowed;
        helper.bewareOfHolesWhenSmudging = false;
        helper.isDetectionUsingImage = isDetectionUsingImage();

        return detectionEntryParamManager;
    }

    /**
     * Opens the item's result folder in the system file browser. It does nothing for items that
     * are not localized, for transient items, on platforms without Desktop support, or when the
     * folder does not exist. Errors are only logged at debug level.
     */
    public void openTechnicalFolder()
    {
        if(!isLocalized()) return;
        if (RvDE.isTransient(this))
            return;

        if (Desktop.isDesktopSupported())
        {
            try
            {
                String outputDir = m_project.getDE().DEDirectory()+"/"+this.id();
                File f = new File(outputDir);
                if (f.exists()) // Le dossier des résultats de détection peut ne pas exister
                    Desktop.getDesktop().open(new File(outputDir));
            }
            catch (Exception e1)
            {
                Rvlog.logger.debug(Rvlog.toString(e1));
            }

        }
    }

    /**
     * Writes one row at rowId, with one cell per field name starting at startColId, and returns
     * the next free row index. For rowId 5 it returns 6.
     */
    public int writeXLS(XSSFSheet sheet,String[] fieldNames,int rowId, int startColId)
    {
        Row row = sheet.createRow(rowId);
        int ctr =0;
        for (String fldname : fieldNames)
        {
            Cell cell = row.createCell(startColId+ctr);
            writeCellXLS(cell,fldname);
            ctr++;
        }
        return rowId+1;

    }

    /**
     * The field's value is fetched by name through invoke and written by type: String, Boolean,
     * Date, finite Double or Float, and Integer. Infinite numbers, other types and null values
     * leave the cell empty and return false.
     */
    public boolean writeCellXLS(Cell cell,String fldname)
    {
        if (cell == null || fldname == null)
            return false;
        Object res = invoke(fldname,true);

        if (res==null)
            return false;
        boolean bSomethingWasDone = false;
        if (res instanceof String)
        {
            cell.setCellValue((String)res);
            bSomethingWasDone = true;
        }
        else if (res instanceof Boolean )
        {
            cell.setCellValue(((Boolean)res).booleanValue());
            bSomethingWasDone = true;
        }
        else if (res instanceof java.util.Date )
        {
            cell.setCellValue((java.util.Date)res);
            bSomethingWasDone = true;
        }
        else if (res instanceof Double && (((Double)res).doubleValue() != Double.POSITIVE_INFINITY) && (((Double)res).doubleValue() != Double.NEGATIVE_INFINITY))
        {
            cell.setCellValue(((Double)res).doubleValue());
            bSomethingWasDone = true;
        }
        else if (res instanceof Float && (((Float)res).floatValue() != Float.POSITIVE_INFINITY) && (((Float)res).floatValue() != Float.NEGATIVE_INFINITY))
        {
            cell.setCellValue(((Float)res).floatValue());
            bSomethingWasDone = true;
        }
        else if (res instanceof Integer )
        {
            cell.setCellValue(((Integer)res).intValue());
            bSomethingWasDone = true;
        }
        return bSomethingWasDone;
    }

    /**
     * Empty hook for subclasses that store a fitted system and lengths.
     */
    public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV)
    {
    }


    // return true si une modif
    public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr)
    {
        // Order is ignored: old [A, B] and new [B, A] count as unchanged. A different size, or a
        // new name missing from the old list, counts as a change; for example old [A, A] and new
        // [A, B] do. A null result list means no change. No stored list yet means a change.
        if (visibilityResultMgr == null)
            return false;

        List<String> bestVisibleLocatorNames = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS");
        if (bestVisibleLocatorNames == null)
            return false;

        boolean checkVisibilityChanged = false;
        if ((m_bestVisibleLocatorNames == null)||(m_bestVisibleLocatorNames.size()!=bestVisibleLocatorNames.size()))
        {
            checkVisibilityChanged = true;
        }
        else
        {
            for (String locname : bestVisibleLocatorNames)
            {
                if (!m_bestVisibleLocatorNames.contains(locname))
                {
                    checkVisibilityChanged = true;
                    break;
                }
            }
        }

        return checkVisibilityChanged;
    }


    /**
     * Defaults to the "famille" metadata; subclasses refine it, and the compliance and drawing
     * code branches on it (for example "RAIL").
     */
    public String detailedFamily()
    {
        return family();
    }


    /**
     * Subclasses provide the outline point lists for the theoretical and calculated shapes.
     */
    public abstract List<Points.Point3f> getTheoricRepresentation();

    public abstract List<Points.Point3f> getCalculatedRepresentation();

    @Deprecated
    public String getEnhancedDetailedFamily()
    {
        return detailedFamily();
    }



    ////////////////////////////////////////////////////////////// Meta data columns shown on Excel file export /////////////////////////////////////////////////////
    @Reflect
    public String family()            {return getStringMetadata("famille");}

    /**
     * Each export column getter returns the metadata string of the same name, or whatever
     * getStringMetadata gives when it is absent; invoke exposes them by name.
     */
    @Reflect
    public String typeGC()            {return getStringMetadata("typeGC");}

    @Reflect
    public String localGEN()            {return getStringMetadata("localGEN");}

    @Reflect
    public String voile()            {return getStringMetadata("voile");}

    @Reflect
    public String position()            {return getStringMetadata("position");}

    @Reflect
    public String equipment()       {return getStringMetadata("equipment");}

    @Reflect
    public String cotraitant()       {return getStringMetadata("cotraitant");}


    /**
     * Single-sided defaults: each per-side overload ignores the side and forwards to its side-less
     * version, which two-sided subclasses can override.
     */
    public RvBoundingRectangleManager getBoundingRectangleManager(int iSide)
    {
        return getBoundingRectangleManager();
    }

    public List<Points.Point3d> theoricBoundingRectangle(int iSide)
    {
        return theoricBoundingRectangle();
    }

    public boolean withBoundingPointBuffer(int iSide)
    {
        return withBoundingPointBuffer();
    }

    public boolean withBoundingTexture(int iSide)
    {
        return withBoundingTexture();
    }

	
	// ========================================================================
	//
	// Fonctionnalités associées au placage de texture (support périphérique) :
	//
	// ========================================================================
	
	// --------------------------------------------------------------------------------------------------
	/** Indique le répertoire où se trouve le fichier image de texture associé
	 * à la face donnée. */
	public String textureDirectory( int iSide )
	{
		return textureDirectory();
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Indique le nom du fichier image de texture associé à la face donnée. */
	public String boundingTextureFilename( int iSide )
	{
		return boundingTextureFilename();
	}

	// --------------------------------------------------------------------------------------------------
	/** Indique le nom du fichier buffer de points associé à la face donnée. */
	public String boundingPointBufferFilename( int iSide )
	{
		return boundingPointBufferFilename();
	}

	// --------------------------------------------------------------------------------------------------
	/** Cartésienne locale spécifique à une face donnée d'un objet structurel. */
	public RvCartesianSystem theoricBoundingCartesian( int iSide )
	{
		return theoricBoundingCartesian();
	}

	// --------------------------------------------------------------------------------------------------
	/** Méthode interdite sur un GCItem */
	@Override
	public boolean initializeRealStructureFromTheoric_DUM()
	{
		// Always refuses, so theoretical data never becomes real data through this path.
		return false;
	}
	
	
	// ========================================================================
	//
	// Fonctionnalités associées à l'allocation :
	//
	// ========================================================================
	/** Retourne la position structurale de la partie.
	 * La position structurale est donnée par la composition :
	 * type_structural + position_structurale
	 * Dans cette classe elle est vide. */
	public String getStructuralPosition()
	{
		// Empty here; it feeds RvDUS.getOffsetPositionNormalAllowed, so subclasses that set a
		// position get position-specific normal tolerances.
		return "";
	}
	
	/** Retourne le type structural de la partie.
	 * Dans cette classe de base, il correspond au DEItem.type */
	public String getStructuralType()
	{
		return type();
	}

	/** Donne le range de décalage de position autorisé selon l'axe réel donné. */
	public Points.Point2d offsetPositionAllowed( String realAxisId )
	{
		// Returns the allowed offset range along a world axis: null without a theoretical system
		// or for an unknown axis id.
		if( getTheoricCartesian()==null )
		{
			return null;
		}
		// Détermine quel axe est à considérer :
		Vectors.Vector3d realAxis = null;
		switch( realAxisId )
		{
			case "POSITION_X":
				realAxis = new Vectors.Vector3d( 1.0, 0.0, 0.0 );
				break;
			case "POSITION_Y":
				realAxis = new Vectors.Vector3d( 0.0, 1.0, 0.0 );
				break;
			case "POSITION_Z":
				realAxis = new Vectors.Vector3d( 0.0, 0.0, 1.0 );
				break;
		}
		if( realAxis==null )
		{
			return null;
		}
		// The theoretical normal is converted back into native coordinates so it can be compared
		// with the native world axes.
		Vectors.Vector3d nReal = getRelatedProject().getCopyDataToNatif( getTheoricAxisZ(), true );
		final double scalN = RvUtilGeom.produitScalaire( realAxis, nReal );
		// An axis almost perpendicular to the normal (|dot| < 0.001) lies in the element's plane
		// and gets a symmetric plane tolerance based on the structural type. Any other axis gets
		// the normal range for the structural position. For a wall with normal (1, 0, 0),
		// POSITION_Y uses the plane tolerance and POSITION_X the normal range.
		if( Math.abs( scalN )<0.001 )
		{
			final double threshold		= Math.abs( RvDUS.getOffsetPositionPlaneAllowed( getStructuralType() ) );
			return new Points.Point2d( -threshold, threshold );
		}
		else
		{
			return RvDUS.getOffsetPositionNormalAllowed( getStructuralPosition() );
		}
	}
	
	/** Donne sous forme de texte le range de décalage de position autorisé selon l'axe réel donné. */
	public String offsetPositionAllowedStr( String realAxisId )
	{
		// Formats the range as text; the range may be null when there is no theoretical system or
		// the axis is unknown.
		return RvDUS.metricRangeAllowedStr( offsetPositionAllowed( realAxisId ) );
	}
	
	// ---------------------------------------------------------------------------
	/** Identité de l'objet ayant identifié cette source. */
	public String sourceLocatorName( int iSide )
	{
		return sourceLocatorName();
	}
	
	@Reflect
	public String sourceLocatorName( String side )
	{
		// The side is passed as text and parsed, so a value such as "1" works and a non-numeric
		// string throws NumberFormatException.
		return sourceLocatorName( Integer.parseInt( side ) );
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Teste si l'objet a été localisé par la source demandée. */
	public boolean isLocalized( String side )
	{
		return isLocalized();
	}

	/** Teste si l'objet a été localisé par la source demandée. */
	public boolean isLocalized( int iSide )
	{
		return isLocalized();
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Teste si l'objet a été localisé par la source demandée. */
	public String isLocalizedString( String side )
	{
		return isLocalizedString();
	}

	/** Teste si l'objet a été localisé par la source demandée. */
	public String isLocalizedString( int iSide )
	{
		return isLocalizedString();
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Dédit la conformité à partir du critère nommé */
	public String isCompliantStr( String criteriaName )
	{
		// The default label sits on the unknown case, so any value other than 0 or 1 prints as
		// unknown; the short and per-side variants below follow the same layout.
		int val = isCompliant( criteriaName );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_STRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_STRING;
		}
	}

	/** Dédit la conformité à partir du critère nommé */
	public String isCompliantShortStr( String criteriaName )
	{
		int val = isCompliant( criteriaName );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_SHORTSTRING;
		}
	}

	/** Dédit la conformité à partir de tous les critères */
	public String isAllCompliantStr( boolean bOnlyMe )
	{
		// Includes the coupled element when there is one, since it calls isAllCompliant with the
		// given bOnlyMe.
		int val = isAllCompliant( bOnlyMe );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_STRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_STRING;
		}
	}

	/** Dédit la conformité à partir de tous les critères */
	public String isAllCompliantShortStr( boolean bOnlyMe )
	{
		int val = isAllCompliant( bOnlyMe );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_SHORTSTRING;
		}
	}

	/** Dédit la conformité de la face donnée à partir du critère nommé */
	public String isCompliantStr( String criteriaName, int iSide )
	{
		int val = isCompliant( criteriaName, iSide );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_STRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_STRING;
		}
	}

	/** Dédit la conformité de la face donnée à partir du critère nommé */
	public String isCompliantShortStr( String criteriaName, int iSide )
	{
		int val = isCompliant( criteriaName, iSide );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_SHORTSTRING;
		}
	}

	/** Dédit la conformité de la face donnée à partir de tous les critères */
	public String isAllCompliantStr( int iSide )
	{
		// The per-side variant ends up in isAllCompliant(true), so it reflects this element alone
		// and ignores the side.
		int val = isAllCompliant( iSide );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_STRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_STRING;
		}
	}

	/** Dédit la conformité de la face donnée à partir de tous les critères */
	public String isAllCompliantShortStr( int iSide )
	{
		int val = isAllCompliant( iSide );
		switch( val )
		{
			default:
			case CRITERIA_COMPLIANCE_UNKNOWN:
				return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
			case CRITERIA_NOT_COMPLIANT:
				return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
			case CRITERIA_COMPLIANT:
				return CRITERIA_COMPLIANT_SHORTSTRING;
		}
	}
	
	// ---------------------------------------------------------------------------
	/** Donne le gestionnaire des critères et scores de conformité associés
	 * à la position d'un élément */
	public RvConfigurationManager getPositionComplianceManager()
	{
		// Null in this class, so isCompliant returns -1 and getValueDACNoUnit returns null for
		// every key until a subclass supplies a manager.
		return null;
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Teste si l'élément est hors zone de numérisation. */
	protected boolean isStatusOutsideScanningZone()
	{
		// The status matches if it equals, ignoring case, the translated label or any of three
		// fixed labels, so statuses saved in another language are still recognized.
		boolean matchString = false;
		final RvTranslation statusOutsideScanningAreaTranslated = new RvTranslation( "RvElementGCFrame.ttc.statut-horsZone" );
		if( isSameWorkflowStatus( statusOutsideScanningAreaTranslated.toString() ) )
		{
			matchString = true;
		}
		if( isSameWorkflowStatus( "Outside of the scanning zone" ) )
		{
			matchString = true;
		}
		if( isSameWorkflowStatus( "Hors zone" ) )
		{
			matchString = true;
		}
		if( isSameWorkflowStatus( "Fuera del \u00e1rea" ) )
		{
			matchString = true;
		}
		return matchString;
	}
	
	/** Détermine le fait qu'une donnée réelle associée à 
	 * l'item puisse manquer en cas d'évaluation de couples. 
	 * Dans ce cas le couple peut quand-même être évalué. 
	 * Une classe donnée peut surcharger cette méthode si pertinent. */
	protected boolean isRealDataMandatoryForCoupleAssessment()
	{
		// An element outside the scanning zone does not need real data for a couple assessment;
		// this feeds the mandatory flags used by the coupled table and by isAllCompliantOnlyMe.
		return !isStatusOutsideScanningZone();
	}

	// --------------------------------------------------------------------------------------------------
	/** Calcule et consigne les critères de position d'un rectangle.
	 * On le renseigne pour chacune des PARTIES constituant ce support.
	 * @param mgr : Gestionnaire dans lequel les critères sont consignés.
	 * @param partIndex : Indice de la partie considérée.
	 * @param detailedFamily : Type détaillé de support (ex:"RAIL")
	 * @param	theoricCartesian 	: Cartésienne théorique de référence
	 * @param	theoricLengthU			: Dimension théorique selon l'axe U
	 * @param	theoricLengthV			: Dimension théorique selon l'axe V
	 * @param	mesCartesian 	: Cartésienne mesurée
	 * @param	refProject		: Projet de référence.
	 * */
	public static void calculateRectanglePositionComplianceManager(
		RvConfigurationManager 	mgr,
		int				partIndex,
		String 			detailedFamily,
		RvCartesianSystem 	theoricCartesian,
		double				theoricLengthU,
		double				theoricLengthV,
		RvCartesianSystem	mesCartesian,
		RvProject 			refProject )
	{	
		// Manipulations de base et contrôles à l'entrée :
		final RvElementGCSupportFields supportFields = new RvElementGCSupportFields( theoricCartesian, mesCartesian, theoricLengthU, refProject );
		// Records compliance values for one part into mgr. Keys come from askedKey: a true fourth
		// argument marks a theoretical value and false a measured or delta value. Without a valid
		// theoretical setup nothing is written.
		if( !supportFields.isTheoValid )
		{
			return;
		}
		
		// ==>  	CRITÈRES THÉORIQUES
		// Renseigne les critères de position du support par son centre et la cartésienne associée :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_X", -1, partIndex, true, false, false, false, false ), supportFields.theoCenterReal.x );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Y", -1, partIndex, true, false, false, false, false ), supportFields.theoCenterReal.y );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Z", -1, partIndex, true, false, false, false, false ), supportFields.theoCenterReal.z );
		// "RAIL" stores its P and RP points; every other family stores its center as P and writes
		// no RP keys.
		switch( detailedFamily )
		{
			case "RAIL":
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, true, false, false, false, false  ), supportFields.theoTPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, true, false, false, false, false  ), supportFields.theoTPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, true, false, false, false, false  ), supportFields.theoTPreal.z );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_X", -1, partIndex, true, false, false, false, false ), supportFields.theoTRPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Y", -1, partIndex, true, false, false, false, false ), supportFields.theoTRPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Z", -1, partIndex, true, false, false, false, false ), supportFields.theoTRPreal.z );		
				break;
			default:	
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, true, false, false, false, false  ), supportFields.theoCenterReal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, true, false, false, false, false  ), supportFields.theoCenterReal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, true, false, false, false, false  ), supportFields.theoCenterReal.z );
				break;
		}
		
		// ==> 	CRITÈRES DIMENSIONNELS :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_U", -1, partIndex, true, false, false, false, false  ), theoricLengthU );
		// Dimensions are not measured here: the measured LENGTH_U and LENGTH_V are written equal
		// to the theoretical values and both deltas are 0, so dimensional criteria read these
		// values unchanged.
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_V", -1, partIndex, true, false, false, false, false ), theoricLengthV );
		// Et en vrai ? (car on est en compliance manager) :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_U", -1, partIndex, false, false, false, false, false ), theoricLengthU );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_V", -1, partIndex, false, false, false, false, false ), theoricLengthV );
		// Et en delta :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_LENGTH_U", -1, partIndex, false, false, false, false, false ), 0.0d  );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_LENGTH_V", -1, partIndex, false, false, false, false, false ), 0.0d  );
		
		// ==> 	CRITÈRES DIRECTIONNELS :
		{
			// Theoretical directions are written before the measured-data check, so unscanned
			// elements still expose them.
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "L_DIR", -1, partIndex, true, false, false, false, false ), supportFields.theoLDir  );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "F_DIR", -1, partIndex, true, false, false, false, false ), supportFields.theoFDir  );
		}
		
		// Sortie rapide pour passer les éléments non numérisés :
		if( !supportFields.isMesValid )
		{
			// Unscanned elements stop here, holding theoretical and dimensional keys only; the
			// delta and angle keys below stay absent.
			return;
		}		

		// ==>  	CRITÈRES MESURÉS
		// Recalcule l'angle entre l'axe Z théo et l'axe Z réel :
		double thetaN = Math.acos( RvUtilGeom.produitScalaire( supportFields.mesNReal, supportFields.theoNReal ) );
		
		// Recalcule un DELTA_UV qui ne peut pas dépasser 180° :
		final Vectors.Vector3d mesURealProj = RvUtilGeom.projectionSurPlan( supportFields.mesUReal, supportFields.theoNReal, false );
		// ANGLE_N is the acos of the dot product of the measured and theoretical normals, in [0,
		// π]. The measured U is first projected on the theoretical plane and normalized, so the
		// in-plane angle ignores tilt.
		mesURealProj.normalize();
		double thetaU = Math.acos( RvUtilGeom.produitScalaire( mesURealProj, supportFields.theoUReal ) )%Math.PI;
		// acos returns NaN when its argument leaves [-1, 1] or the projected vector is degenerate;
		// 0 is used instead so a NaN is never stored.
		if( Double.isNaN( thetaU ) )
		{
			thetaU = 0d;
		}
		// Gives the in-plane angle a sign. If the measured U is turned 10° about the theoretical
		// normal, the cross product points along that normal and the dot product is positive.
		// ANGLE_UV is then stored as about -0.1745 rad.
		final Vectors.Vector3d crossReal = RvUtilGeom.produitVectoriel( supportFields.theoUReal, mesURealProj );
		final double sign = RvUtilGeom.produitScalaire( crossReal, supportFields.theoNReal );
		{
			if( sign>0 )
			{
				thetaU = - thetaU;
			}
		}
		// Le désalignement reprend l'axe local Y de la cartésienne théorique dans sa version réelle :
		final RvCartesianSystem theoCartesianReal	= supportFields.theoCartesianReal;
		// Misalignment is the negated local Y component, in the theoretical system, of the
		// measured vector from RP to P.
		final Vectors.Vector3d RP_P 	= RvUtilGeom.vecteur( supportFields.mesTRPreal, supportFields.mesTPreal );
		final double misalignment	= - theoCartesianReal.getLocalY_Vector( RP_P.x, RP_P.y, RP_P.z );
		{
			// La position de base correspond au centre :
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_X", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.z );
			// On va ensuite voir s'il faut des infos un peu plus fines suivant le type.
			
			// Directions mesurées :
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "L_DIR", -1, partIndex, false, false, false, false, false ), supportFields.mesLDir );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "F_DIR", -1, partIndex, false, false, false, false, false ), supportFields.mesFDir );
		}
		
		// Si c'est un RAIL :
		boolean bUseDeltaP = false;
		// Measured P coordinates follow the same family rule as the theoretical ones; bUseDeltaP
		// records whether RAIL-specific delta keys are written below.
		switch( detailedFamily )
		{
			case "RAIL":
				bUseDeltaP = true;
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, false, false, false, false, false ), supportFields.mesTPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesTPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesTPreal.z );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_X", -1, partIndex, false, false, false, false, false ), supportFields.mesTRPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesTRPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesTRPreal.z );
				break;
			default:
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.z );
				break;  
		}
		// ==>>	CRITÈRES DIRECTEMENT COMPARABLES
		// Le vecteur DELTA :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_X", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.x );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_Y", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.y );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_Z", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.z );
		// For RAIL the D and DR keys hold the deltas of P and RP. For other families the D keys
		// repeat the center deltas, so criteria on D_* work for both.
		if( bUseDeltaP )
		{
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_X", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTPreal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Y", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTPreal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Z", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTPreal.z );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_X", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTRPreal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_Y", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTRPreal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_Z", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTRPreal.z );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_U", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaU_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_V", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaV_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_UV", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaUV_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_N", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaN_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_U", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaU_RP );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_V", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaV_RP );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_UV",	 -1, partIndex, false, false, false, false, false  ), supportFields.deltaUV_RP );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_N", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaN_RP );
		}
		else
		{
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_X", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Y", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Z", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.z );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_U", -1, partIndex, false, false, false, false, false ), supportFields.deltaU );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_V", -1, partIndex, false, false, false, false, false ), supportFields.deltaV );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_UV", -1, partIndex, false, false, false, false, false ), supportFields.deltaUV );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_N", -1, partIndex, false, false, false, false, false ), supportFields.deltaN );
		}
		
		// Le vecteur de translation amené dans le repère local de la cartésienne de référence :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_U", -1, partIndex, false, false, false, false, false ), supportFields.deltaU );
		// DELTA_U, DELTA_V, DELTA_UV and DELTA_N are always the center deltas in the reference
		// system, whatever the family.
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_V", -1, partIndex, false, false, false, false, false ), supportFields.deltaV );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_UV", -1, partIndex, false, false, false, false, false ), supportFields.deltaUV );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_N", -1, partIndex, false, false, false, false, false ), supportFields.deltaN );

		// Angle entre les axes Z associés :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "ANGLE_N", -1, partIndex, false, false, false, false, false ), thetaN );
		
		// Angle signé entre les axes U associés :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "ANGLE_UV", -1, partIndex, false, false, false, false, false ), thetaU );

		// ==>	CRITÈRES ANNEXES
		// CAS SPÉCIFIQUE DE LA PENTE :
		final RvBoundingBox BBinTheo = RvBoundingBox.getRectangleBoundingBox( mesCartesian, theoricCartesian, theoricLengthU, theoricLengthV );
		// The measured rectangle is boxed in the theoretical system, and its Z extent is stored as
		// the as-planned slope; an invalid box writes no slope key.
		if( RvBoundingBox.isValid( BBinTheo ) )
		{
			double slopeTheo =  BBinTheo.lengthZ();
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "SLOPE_AS_PLANNED", -1, partIndex, false, false, false, false, false  ), slopeTheo );
		}
		
		// CAS SPÉCIFIQUE DU DÉSALIGNEMENT :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "MISALIGNMENT", -1, partIndex, false, false, false, false, false ), misalignment );
	}

	/**
	 * true when the theoretical or the calculated system is missing, so compliance cannot be assessed
	 */
	public boolean complianceUnknownEarlyOut(String criteriaName)
	{
		// The criterion name is not used in this class; overrides can decide per criterion.
		if (m_calculatedCartesian != null && m_theoricCartesian != null)
			return false;
		return true;
	}

	/**
	 * Turns one criterion key into 1, 0 or -1. It first requires both systems and a compliance
	 * manager. A criterion that does not concern this element counts as compliant. Surface
	 * planeity comes from the stored status. Every other criterion is mapped to a stored key and
	 * an allowed range, and the stored value is checked against that range.
	 */
	public int isCompliant(String criteriaName)
	{
		if(complianceUnknownEarlyOut(criteriaName))
			return -1;

		RvConfigurationManager complianceManager = getPositionComplianceManager();
		if(complianceManager == null)
			return -1;

		int test = 0;
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		// A request that does not ask for compliance is unknown; after that, a criterion that does
		// not apply to the element returns 1, so it never lowers the overall result.
		if(!request.askCompliance)
			return -1;

		//optimization: check right away if this element really concerns this criteria
		if(!RvDUS.criteriaConcernsElement(request.fieldKey, this))
			return 1;

		//special case, for which the compliance status will be the same regardless of the given criteria
		switch (request.fieldKey)
		{
			// Taken from the stored status rather than a measurement: index 1 gives 1, index 2
			// gives 0 and index 0 gives -1.
			case "SURFACE_PLANEITY":
				return surfacePlaneityConformityList[m_surfacePlaneityStatusIndex];
		}
		// A criterion with no mapping, or with no range (for example without a theoretical
		// system), gives -1.
		Pair<String, Points.Point2d> keyThreshold = getComplianceKeyThreshold(request);
		if(keyThreshold == null)
			return -1;
		return RvComplianceRequestDUS.isCompliant(complianceManager, keyThreshold.getKey(), request.iSide, request.partIndex, keyThreshold.getValue());
	}

	/**
	 * A full-compliance request becomes the combined result with the coupled element. A single
	 * criterion goes through getRoutedRequest first, so subclasses can redirect it to another key;
	 * a null route means unknown.
	 */
	public int isUniqueKeyCompliant(String criteriaName)
	{
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		if(request.askFullCompliance)
			return isAllCompliant(false);
		if(!request.askCompliance)
			return -1;

		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		if(routedRequest == null)
			return -1;
		return isCompliant(routedRequest.fullAskedKey);
	}

	/**
	 * Identity in this class; subclasses can return another request or null.
	 */
	protected RvComplianceRequestDUS getRoutedRequest(RvComplianceRequestDUS request)
	{
		return request;
	}

	/**
	 * Maps a criterion name to the key actually stored by
	 * calculateRectanglePositionComplianceManager and to its allowed [min, max] range. Most ranges
	 * are symmetric around a configured threshold taken as an absolute value. Unknown criteria
	 * give null.
	 */
	private Pair<String, Points.Point2d> getComplianceKeyThreshold(RvComplianceRequestDUS request)
	{
		String fieldKey = null;
		double threshold;
		Points.Point2d thresholdRange = null;
		switch (request.fieldKey)
		{
			// World-axis position criteria are checked on the DELTA_* keys against
			// offsetPositionAllowed for that axis, which switches between the plane tolerance and
			// the normal range.
			case "POSITION_X":
				fieldKey = "DELTA_X";
				thresholdRange = offsetPositionAllowed("POSITION_X");
				break;
			case "POSITION_Y":
				fieldKey = "DELTA_Y";
				thresholdRange = offsetPositionAllowed("POSITION_Y");
				break;
			case "POSITION_Z":
				fieldKey = "DELTA_Z";
				thresholdRange = offsetPositionAllowed("POSITION_Z");
				break;
			// The three spacing variants keep their own key and share one symmetric couple
			// tolerance.
			case "OFFSET_SPACING_RP":
			case "OFFSET_SPACING_P":
			case "OFFSET_SPACING":
				fieldKey = request.fieldKey;
				threshold = Math.abs(RvDUS.offsetSpacingCoupleRailAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "SLOPE_U_AS_PLANNED":
			{
				fieldKey = "SLOPE_U_AS_PLANNED";
				threshold = getSlopeThreshold();
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			}
			case "SLOPE_V_AS_PLANNED":
			{
				fieldKey = "SLOPE_V_AS_PLANNED";
				threshold = getSlopeThreshold();
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			}
			case "OFFSET_PLANEITY":
				fieldKey = "OFFSET_PLANEITY";
				threshold = Math.abs(RvDUS.offsetPlaneityCoupleRailAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "ANGLE_N":
				fieldKey = "ANGLE_N";
				threshold = Math.abs(RvDUS.offsetAngleNormalAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "ANGLE_UV":
				fieldKey = "ANGLE_UV";
				threshold = Math.abs(RvDUS.offsetAnglePlaneAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "SLOPE_AS_PLANNED":
				fieldKey = "SLOPE_AS_PLANNED";
				threshold = Math.abs(RvDUS.offsetSlopeAsPlanned);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "SLOPE_AS_BUILT":
				fieldKey = "SLOPE_AS_BUILT";
				threshold = Math.abs(RvDUS.offsetSlopeAsBuilt);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "ANGLE_PARALLELISM":
				fieldKey = "ANGLE_PARALLELISM";
				threshold = Math.abs(RvDUS.angleParallelismCoupleRailAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			// The misalignment range depends on the theoretical U length instead of being a fixed
			// threshold.
			case "MISALIGNMENT":
				fieldKey = "MISALIGNMENT";
				thresholdRange = RvDUS.getMisalignmentThresholdRange(m_theoricLengthU);
				break;
			// Normal-direction criteria (POSITION_N, DR_N, D_N) use the range for the structural
			// position, which need not be symmetric; in-plane ones use the tolerance for the
			// structural type.
			case "POSITION_N":
				fieldKey = "DELTA_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
			case "POSITION_U":
				fieldKey = "DELTA_U";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "POSITION_V":
				fieldKey = "DELTA_V";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "POSITION_UV":
				fieldKey = "DELTA_UV";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "DR_N":
				fieldKey = "DR_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
			case "DR_U":
				fieldKey = "DR_U";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "DR_V":
				fieldKey = "DR_V";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "DR_UV":
				fieldKey = "DR_UV";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "D_N":
				fieldKey = "D_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
			case "D_U":
				fieldKey = "D_U";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "D_V":
				fieldKey = "D_V";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "D_UV":
				fieldKey = "D_UV";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
		}

		if(thresholdRange == null || fieldKey == null)
			return null;
		return new Pair<>(fieldKey, thresholdRange);
	}

	/**
	 * Shared by both slope criteria; overrides can give a different threshold.
	 */
	public double getSlopeThreshold()
	{
		return Math.abs(RvDUS.offsetSlopeAsPlanned);
	}

	/**
	 * Returns 2 or 3 when real data exists, splitting a result of exactly 1 (index 2) from any
	 * other result, including -1 (index 3). Without real data it returns 0 if the data is
	 * mandatory and 1 if not.
	 */
	private static int getCoupledComplianceRowIndex(boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant)
	{
		return isAsBuiltAvailable ? (amIAllCompliant == 1 ? 2 : 3) : (isAsBuiltMandatory ? 0 : 1);
	}

	/**
	 * This element's index picks the row and the coupled element's index the column. For example,
	 * this element compliant (2) with a partner that has no data and does not need any (1) gives
	 * table[2][1] = 1.
	 */
	private static int getCoupledCompliance(
			boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant,
			boolean isAsBuiltAvailableCoupledElem, boolean isAsBuiltMandatoryCoupledElem, int isAllCompliantCoupledElem)
	{
		int iRow = getCoupledComplianceRowIndex(isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant);
		int iCol = getCoupledComplianceRowIndex(isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
		return tabCoupledComplianceStatus[iRow][iCol];
	}

	/**
	 * bOnlyMe: ignore the coupled element and return only this element's compliance
	 */
	public int isAllCompliant(boolean bOnlyMe)
	{
		// Without a coupled element, or when bOnlyMe is set, the element's own result is returned.
		// Otherwise both elements are reduced to table indices from their data availability,
		// mandatory flag and own result.
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);

		int amIAllCompliant = isAllCompliantOnlyMe();
		if(bOnlyMe || coupledElem == null)
			return amIAllCompliant;

		boolean isAsBuiltAvailable = realDataAvailable();
		boolean isAsBuiltMandatory = isRealDataMandatoryForCoupleAssessment();
		boolean isAsBuiltAvailableCoupledElem = coupledElem.realDataAvailable();
		boolean isAsBuiltMandatoryCoupledElem = coupledElem.isRealDataMandatoryForCoupleAssessment();
		int isAllCompliantCoupledElem = coupledElem.isAllCompliantOnlyMe();
		return getCoupledCompliance(
				isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant,
				isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
	}

	/**
	 * Returns two display indices, one for this element and one for the coupled element: 0 no real
	 * data, 1 compliant, 2 not compliant. Without a coupled element the second index repeats the
	 * first.
	 */
	public int[] getCoupledComplianceStatusIndices()
	{
		int amIAllCompliant = isAllCompliantOnlyMe();
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		int index1 = 0;
		if(realDataAvailable())
			index1 = amIAllCompliant == 1 ? 1 : 2;

		int index2 = index1;
		if(coupledElem != null)
		{
			index2 = 0;
			if(coupledElem.realDataAvailable())
			{
				index2 = coupledElem.isAllCompliant(true) == 1 ? 1 : 2;
			}
		}
		return new int[] { index1, index2 };
	}

	/**
	 * Without real data the result is -1. Otherwise each criterion for the detailed family is
	 * checked: the first 0 returns 0 at once. A -1 makes the result unknown only when the coupled
	 * element needs real data. For results [1, -1, 1], the answer is 1 with no partner and -1 with
	 * a partner whose data is mandatory. With no criteria list, the default hook decides.
	 */
	public int isAllCompliantOnlyMe()
	{
		boolean bAsBuiltAvailable = realDataAvailable();
		if(!bAsBuiltAvailable)
			return -1;

		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		boolean bFriendAsBuiltMandatory = coupledElem != null ? coupledElem.isRealDataMandatoryForCoupleAssessment() : false;
		List<String> concernedCriteria = RvDUS.getConcernedCriteria(getEnhancedDetailedFamily());
		if ( concernedCriteria != null )
		{
			int complianceStatus = 1;
			for ( String criteria : concernedCriteria )
			{
				int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria));
				if(val == 0)
					return val;
				if(val == -1 && bFriendAsBuiltMandatory)
					complianceStatus = -1;
			}
			return complianceStatus;
		}
		return isAllCompliantOnlyMe_Default();
	}

	/**
	 * Unknown in this class; used only when no criteria list exists for the family.
	 */
	public int isAllCompliantOnlyMe_Default()
	{
		return -1;
	}

	public int isAllCompliant()
	{
		return isAllCompliant(false);
	}

	/**
	 * The per-side criterion check is always unknown in this class.
	 */
	public int isCompliant(String criteriaName, int iSide)
	{
		return -1;
	}

	@Deprecated
	public int isAllCompliant(int iSide)
	{
		return isAllCompliant(true);
	}

	public String getIdString()
	{
		return String.valueOf(id());
	}

	/**
	 * Adds a unit to the bare value: " °" for angle keys, " mm" for millimetre keys and " m"
	 * otherwise. Empty values, localization keys and compliance keys are returned without a unit.
	 */
	@Reflect
	public String getStringDAC(String key)
	{
		String valNoUnit = getStringDACNoUnit(key);
		if(valNoUnit == null || valNoUnit.equals(""))
			return valNoUnit;

		boolean isCriteriaCompliance = RvDUS.askedKeyIsCriteriaCompliance(key);
		boolean isGlobalCompliance = RvDUS.askedKeyIsGlobalCompliance(key);
		boolean isLocalization = RvDUS.askedKeyIsLocalization(key);

		if(isLocalization || isCriteriaCompliance || isGlobalCompliance)
			return valNoUnit;

		boolean isMilli = RvDUS.askedKeyIsMilli(key);
		boolean isAngle = RvDUS.askedKeyIsAngle(key);
		if(isAngle)
			return valNoUnit + " \u00b0";
		else if(isMilli)
			return valNoUnit + " mm";
		return valNoUnit + " m";
	}

	/**
	 * Null values become "", and anything else goes through String.valueOf.
	 */
	@Reflect
	public String getStringDACNoUnit(String key)
	{
		Object val = getValueDACNoUnit(key);
		if(val == null)
			return "";
		return String.valueOf(val);
	}

	@Reflect
	public String getStringUniqueRefDACNoUnit(String key)
	{
		Object val = getUniqueRefValueDACNoUnit(key);
		if(val == null)
			return "";
		return String.valueOf(val);
	}

	/**
	 * Looks up one export value by key. Planeity, localization and compliance keys give text. Any
	 * other key reads the compliance manager, where non-string items are doubles. Angles are
	 * turned into degrees and millimetre keys into whole millimetres. Null comes back when there
	 * is no manager or no stored item.
	 */
	@Reflect
	public Object getValueDACNoUnit(String key)
	{
		RvConfigurationManager complianceManager = getPositionComplianceManager();
		if(complianceManager == null)
			return null;

		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);

		// SURFACE_PLANEITY returns the status label, not a number.
		if(request.fieldKey.equals("SURFACE_PLANEITY"))
			return getSurfacePlaneityStatus();
		else if(request.fieldKey.equals("IF_LOCALIZED"))
		{
			// Sides 1 and 2 go to the string overload; any other side uses the side-less form. In
			// this class all three give the same label.
			switch (request.iSide)
			{
				case 1:
					return isLocalizedString("1");
				case 2:
					return isLocalizedString("2");
				default:
					return isLocalizedString();
			}
		}
		else if(request.askFullCompliance)
		{
			return request.shortString ? isAllCompliantShortStr(request.iSide) : isAllCompliantStr(request.iSide);
		}
		else if(request.askCompliance)
		{
			// The original key, not only its field part, is passed on, so the request is parsed
			// again inside isCompliant.
			return request.shortString ? isCompliantShortStr(key) : isCompliantStr(key);
		}
		else
		{
			Object complianceItem = RvComplianceRequestDUS.getComplianceItem(complianceManager, request);
			if(complianceItem == null)
				return null;

			if(complianceItem instanceof String)
				return complianceItem;
			// any non-string compliance item is a double
			double val = (Double) complianceItem;

			// Angles: 0.01 rad × 180/π = 0.5729… becomes 0.573 after rounding to three decimals.
			// Millimetre values: 0.0123456 m rounds to 12 thousandths and is returned as the
			// Integer 12. Other doubles are returned unrounded.
			double ROUND_DECIMAL = 1e3;
			if(request.isAngle)
			{
				val *= (180.0 / Math.PI);
				return new Double(Math.round(val * ROUND_DECIMAL) / ROUND_DECIMAL);
			}
			else if(request.milli)
				return new Integer((int) (1e3 * Math.round(val * ROUND_DECIMAL) / ROUND_DECIMAL));
			else
				return new Double(val);
		}
	}

	/**
	 * Full compliance always includes the coupled element and is turned straight into the long or
	 * short label. Other keys are routed like isUniqueKeyCompliant and then read through
	 * getValueDACNoUnit; a null route gives null.
	 */
	@Reflect
	public Object getUniqueRefValueDACNoUnit(String key)
	{
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);
		if(request.askFullCompliance)
		{
			int isAllCompliant = isAllCompliant(false);
			if (isAllCompliant == CRITERIA_NOT_COMPLIANT)
				return request.shortString ? CRITERIA_NOT_COMPLIANT_SHORTSTRING : CRITERIA_NOT_COMPLIANT_STRING;
			else if (isAllCompliant == CRITERIA_COMPLIANCE_UNKNOWN)
				return request.shortString ? CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING : CRITERIA_COMPLIANCE_UNKNOWN_STRING;
			return request.shortString ? CRITERIA_COMPLIANT_SHORTSTRING : CRITERIA_COMPLIANT_STRING;
		}
		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		return routedRequest == null ? null : getValueDACNoUnit(routedRequest.fullAskedKey);
	}

	/**
	 * The vertex count is the number of calculated vertices, so an item without real data reports
	 * 0.
	 */
	@Override
	public int nbVertices()
	{
		return m_calculatedVertices.size();
	}

	/**
	 * takes r3d vision elements into account
	 */
	public int selectedCalculatedVertexIndex()
	{
		return selectedVertexIndex();
	}

	/**
	 * if vertices are not the same in calculation and in display, the point must be transposed to the other
	 */
	public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd)
	{
		return globalVertexInd;
	}

	/**
	 * Returns null while there are no vertices, whatever i is; once there are vertices, i must be
	 * a valid index. The coordinate-system flag is not used.
	 */
	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		if(m_calculatedVertices.size() > 0)
			return m_calculatedVertices.get(i);
		else
			return null;
	}

	public Points.Point3f calculatedVertex(int i)
	{
		return getCopyVertex(i, false);
	}

	/**
	 * Rebuilds the polygon parameters from the calculated vertices, or leaves both null when there
	 * are none, then refreshes the octree link. Call it after vertices change, because the
	 * distance and intersection tests read these fields.
	 */
	@Override
	public void calculateInnerFields()
	{
		m_polyParam = null;
		m_polyXZParam = null;
		if(!RvUtil.isNullOrEmpty(m_calculatedVertices))
		{
			m_polyParam = new RvAlgoPolygonParameters(m_calculatedVertices, false);

			//project in XZ, without slope
			List<Points.Point3f> verticesXZ = new ArrayList<>();
			// The flat copy drops Y, for example (1, 2, 3) becomes (1, 0, 3), giving a polygon
			// without slope.
			for (Points.Point3f p : m_calculatedVertices)
				verticesXZ.add(new Points.Point3f(p.x, 0, p.z));
			m_polyXZParam = new RvAlgoPolygonParameters(verticesXZ, false);
		}
		updateModelOctreeLink();
	}

    /**
     * moves a vertex of a quad (list of 4 Point3f, modified in place) to new coordinates.
     * The neighboring vertices are also modified to preserve perpendicularity
     * 
     * @param quad
     * @param newCoords
     * @param vertexIndex
     * @param bStayInQuadPlane : true if the modified vertex must stay in the quad plane
     */
    public static void modifyQuadVertexCoordinates(List<Point3f> quad, Point3d newCoords, int vertexIndex, boolean bStayInQuadPlane) {
        
        // Only exact quads are handled; anything else is left as it is.
        if (quad == null || quad.size() != 4) return;
        
        // The pivot is the opposite vertex. For vertexIndex 0 the next, pivot and previous
        // vertices are 1, 2 and 3; for vertexIndex 3 they are 0, 1 and 2.
        int indNext = (vertexIndex + 1) % quad.size();
        int indPivot = (vertexIndex + 2) % quad.size();
        int indPrevious = (vertexIndex + 3) % quad.size();
        Point3f PPrevious = quad.get(indPrevious);
        Point3f PNext = quad.get(indNext);
        Point3f P = quad.get(vertexIndex);
        Point3f Pivot = quad.get(indPivot);
        
        // Unit directions from the moved vertex to its two neighbours. A zero length falls back to
        // the X or Y axis so the normal below can still be formed.
        Vector3f uPrevious = RvUtilGeom.vecteur(P, PPrevious);
        if (uPrevious.lengthSquared() != 0) uPrevious.normalize();
        else uPrevious = new Vector3f(1, 0, 0);

        Vector3f uNext = RvUtilGeom.vecteur(P, PNext);
        if (uNext.lengthSquared() != 0) uNext.normalize();
        else uNext = new Vector3f(0, 1, 0);

        // Normal of the quad at the moved vertex; a degenerate cross product falls back to Z.
        Vector3f n = RvUtilGeom.produitVectoriel(uPrevious, uNext);
        if (n.lengthSquared() != 0) n.normalize();
        else n = new Vector3f(0, 0, 1);
        
        Point3d Pproj = null;
        // In-plane mode projects the requested point onto the plane through the pivot. Otherwise
        // the requested point is kept and the pivot is moved onto the plane through it, so the
        // whole quad follows the new point.
        if (bStayInQuadPlane) {
            // calcul du projeté du nouveau sommet sur le plan passant par Pivot et dont la normale est n
            Pproj = RvUtilGeom.projectionSurPlan(newCoords.x, newCoords.y, newCoords.z, Pivot.x, Pivot.y, Pivot.z, n.x, n.y, n.z, false);
        } else {
            // on conserve les coordonnées (newCoords)
            Pproj = newCoords;
            // et on modifie le sommet pivot
            quad.get(indPivot).set(RvUtilGeom.projectionSurPlan(Pivot.x, Pivot.y, Pivot.z, newCoords.x, newCoords.y, newCoords.z, n.x, n.y, n.z, false));
        }
        quad.get(vertexIndex).set(Pproj);
        
        // The neighbours are placed by projecting the new vertex-to-pivot vector on each original
        // side direction, which keeps the corner angles. For the unit square
        // (0,0),(1,0),(1,1),(0,1), moving vertex 0 to (-1,-1) gives projections of 2 on each side.
        // The quad becomes (-1,-1),(1,-1),(1,1),(-1,1).
        Vector3d P_Pivot = RvUtilGeom.vecteur(Pproj, Pivot);
        double scaluPrevious = RvUtilGeom.produitScalaire(P_Pivot, uPrevious);
        double scaluNext = RvUtilGeom.produitScalaire(P_Pivot, uNext);
        
        Point3d newPPrevious = RvUtilGeom.additionne(Pproj, uPrevious, scaluPrevious);
        Point3d newPNext = RvUtilGeom.additionne(Pproj, uNext, scaluNext);
        
        quad.get(indPrevious).set(newPPrevious);
        quad.get(indNext).set(newPNext);
    }
    
    /**
     * Convenience overloads: a null point is ignored, and single-precision input is widened before
     * the shared setter.
     */
    protected void setCalculatedVertex(Point3d pt, int i, boolean bCalculateInnerFields, boolean bRecalculateShape) {
        if (pt == null) return;
        setCalculatedVertex(pt.x, pt.y, pt.z, i, bCalculateInnerFields, bRecalculateShape);
    }
    
    protected void setCalculatedVertex(Point3f pt, int i, RvLocator locator, boolean bCalculateInnerFields, boolean bRecalculateShape) {
        if (pt == null) return;
        setCalculatedVertex(pt.x, pt.y, pt.z, i, bCalculateInnerFields, bRecalculateShape);
    }

    /**
     * Index i equal to the current size appends a vertex; a lower index overwrites in place, so
     * vertices must be set in order from 0. The shape is marked obsolete in every case, while the
     * inner fields and the shape event are optional.
     */
    protected void setCalculatedVertex(double x, double y, double z, int i, boolean bCalculateInnerFields, boolean bRecalculateShape) {
        
        if (m_calculatedVertices.size() == i) {
            m_calculatedVertices.add(new Point3f((float) x, (float) y, (float) z));
        } else {
            m_calculatedVertices.get(i).set((float) x, (float) y, (float) z);
        }
        makeShapeObsolete();
        if (bCalculateInnerFields) calculateInnerFields();
        if (bRecalculateShape) this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
    }

    /**
     * modifies the vertices to make the modification on the selected one.
     * The other vertices can have their coordinates modified so as to maintain both the "rectangular" appearance and the fixed dimensions.
     * We memorize the initial vertices at pivot level.
     * Then we translate them as if the selected element had moved from pivot to current
     * @param editContextManager
     * @param cartesian
     * @param pivot : point of the initial situation
     * @param current : point of the current situation : modification is from pivot to current
     * @param bRotate : true if we keep length and angle of the adjacent sides
     * @return true if the vertices have actually been modified
     */
    protected boolean updateVertex_rectangle(RvEditContextManager editContextManager, RvCartesianSystem cartesian, Point3d pivot, Point3d current, boolean bRotate) {
        // The drag vector is measured in the XY plane of the given system, so movement along its Z
        // axis is ignored. A snapshot of the vertices is taken once per edit session in the edit
        // context, and each step is applied to that snapshot. Repeated mouse moves therefore do
        // not add up. Without an edit context or modification manager nothing happens.
        boolean bSomethingWasDone = false;
        RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
        if (m_structureModificationManager == null) return bSomethingWasDone;
        
        Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
        Point3d currentInCartesian = cartesian.globalToLocal(current);
        // calculate current vector from pivot to current in the canvas plane (without Z component)
        Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0);

        // we retrieve the vertices in their initial position at pivot level
        @SuppressWarnings("unchecked")
        List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
        // The snapshot is made only when the context has none yet, so it holds the vertices from
        // the start of the drag.
        if (pivotCalculatedVertices == null) {
            pivotCalculatedVertices = new ArrayList<Point3f>();
            m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
            for (Point3f pt : m_calculatedVertices) {
                pivotCalculatedVertices.add(new Point3f(pt));
            }
        }
        
        
        // Rotation mode keeps the vertex opposite the selected one, (selected + 2) % 4, fixed, for
        // example vertex 3 when vertex 1 is dragged; nothing changes when no vertex is selected.
        if (bRotate) { // keep length and angle of the two adjacent sides
            int selectedInd = this.selectedCalculatedVertexIndex();
            if (selectedInd != -1) {
                int invariantInd = (selectedInd + 2) % 4;
                List<Point3f> vertices = RvAlgoPolygon.applyRotation_Point3f(pivotCalculatedVertices,
                    selectedInd, invariantInd, translation);
                if (vertices != null) {
                    m_calculatedVertices = vertices;
                    bSomethingWasDone = true;
                }
            }
        } else { // translate all vertices
            List<Point3f> vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, translation);
            if (vertices != null) {
                m_calculatedVertices = vertices;
                bSomethingWasDone = true;
            }
        }
        return bSomethingWasDone;
    }
    
    /**
     * modifies the vertices to make the modification on the selected one
     * - either by translating all the vertices
     * - OR, when shift is down, ONLY the selected one
     * We memorize the initial vertices at pivot level.
     * Then we translate them as if the selected element had moved from pivot to current
     * 
     * @param editContextManager
     * @param cartesian
     * @param pivot : point of the initial situation
     * @param current : point of the current situation : modification is from pivot to current
     * @return true if the vertices have actually been modified
     */
    protected boolean updateVertex_circle(RvEditContextManager editContextManager, RvCartesianSystem cartesian, Point3d pivot, Point3d current) {
        // Same snapshot scheme as the rectangle case, except that the selected vertex index is
        // also frozen at the start. A later change of selection does not change which vertex the
        // drag moves.
        boolean bSomethingWasDone = false;
        RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
        if (m_structureModificationManager == null) return bSomethingWasDone;

        @SuppressWarnings("unchecked")
        List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
        int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);
            
        if (pivotCalculatedVertices == null) {
            Rvlog.logger.debug("initializing pivot vertices");
            pivotCalculatedVertices = new ArrayList<Point3f>();
            m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
            for (Point3f pt : m_calculatedVertices) {
                pivotCalculatedVertices.add(new Point3f(pt));
            }
            
            pivotSelectedVertex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
            m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
        }

        Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
        Point3d currentInCartesian = cartesian.globalToLocal(current);
        // calculate current vector from pivot to current in the canvas plane (without Z component)
        Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0);

        // Nothing is done unless a vertex was selected when the drag started.
        if (pivotSelectedVertex != -1) { // selected point
            Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
            Point3d newP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);

            // With Shift held only the frozen vertex moves, without recomputing inner fields or
            // firing a shape event; otherwise every snapshot vertex is translated.
            if ((editContextManager.mouseEvent != null) && editContextManager.mouseEvent.isShiftDown)
                setCalculatedVertex(newP, pivotSelectedVertex, false, false); // no RECALCULATE_SHAPE
            else m_calculatedVertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));
            bSomethingWasDone = true;
        }
        return bSomethingWasDone;
    }
    
    /** adds the element's shape to the branch group; does nothing by default */
    public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
    }
    
    /** add a shape on element, if needed because the element is picked */
    public void addPickedElementSupportShapeIfNeeded(Group bg, RvCanvas3D canvas) {
        
        // Draws an extra marker on the picked edge or face of a selected item. Nothing is drawn
        // for unselected items, for edit actions other than the default one outside create mode,
        // or for picks outside the scene.
        boolean isSelected = this.isSelected();
        boolean isHovered = this.isHovered();
        
        if (!isSelected) return;
        
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvEditMode.ActionType actionType = (editContextManager != null) ? editContextManager.actionType : null;
        
        if ((editContextManager != null) && !editContextManager.createModeIsOn() && (actionType != RvEditMode.ActionType.DEFAULT)) return;
        
        RvPickElem pickElem = this.getSelectedBestElement();
        if ((pickElem == null) || (pickElem.containerType != RvPickElem.ContainerType.SCENE)) return;
        
        switch (pickElem.type) {
        // getEdge and getFace return null in this class, so these markers only appear for
        // subclasses that provide edges or faces.
        case EDGE:

            if (this.getSelectedElements().getEdgeIndex() != -1) {
                Point3f edge[] = this.getEdge(this.getSelectedElements().getEdgeIndex(), false);

                if (edge != null) {
                    RvDEItemHelper.createLineAsLineArray(bg, edge[0], edge[1], this.getBasisColor(), "PICKED EDGE", false, 0, true, canvas,
                            isSelected, isHovered, getBehaviorType(canvas.panel()));
                }
            }
            break;

        case FACE:
            Rvlog.EclipseLog("face index = " + this.getSelectedElements().getFaceIndex());
            if (this.getSelectedElements().getFaceIndex() != -1) {
                List<Point3f> face = this.getFace(this.getSelectedElements().getFaceIndex(), false);
                if (face != null) {
                    RvDEItemHelper.createSurface(bg, face, this.getBasisColor(), "PICKED FACE", false, true, canvas, isSelected, isHovered,
                            getBehaviorType(canvas.panel()));
                }
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * add an arrow shape on agroup, from a coordinate system and a length.
     * The arrow is perpendicular to the coordinate system plane.
     * A Java3D Cone is used.
     * @param bg
     * @param canvas
     * @param cartesian
     * @param arrowLength
     * @param sens : +1 or -1 depending on whether the arrow is in the direction of the Z axis or not
     * @param drawingStyle
     * @param basisColor
     * @param isSelected
     * @param isHovered
     * @param behaviorType
     */
    public static void addArrowShapeBG(BranchGroup bg, RvCanvas3D canvas, RvCartesianSystem cartesian, double arrowLength, int sens, String drawingStyle, Color basisColor, boolean isSelected, boolean isHovered, String behaviorType) {
        // Draws a line from the system origin along ±Z with a cone at its tip; sens chooses the
        // direction. Nothing is drawn without a system, and any exception during construction is
        // logged with the view name instead of being thrown.
        if (cartesian == null) return;

        try {
            Point3f C = cartesian.origin();
            Point3f pointAt = RvUtilGeom.additionne(C, cartesian.axisZ(), sens * arrowLength);
            RvDEItemHelper.createLineAsLineArray(bg, C, pointAt, basisColor, drawingStyle, false, 0, false, canvas, isSelected, isHovered, behaviorType);
            
            // The cone size follows the arrow: a 1.0 arrow gets a cone of radius 0.05 and height
            // 0.2.
            float coneSize = 0.05f * (float) arrowLength;
            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            Col3f col = RvCanvas3D.getLineColor(RvAppState.ElementStatus.UNSELECTED, drawingStyle, basisColor, null, canvas);
            theMaterial.setDiffuseColor(col);
            ap.setMaterial(theMaterial);

            Cone cone = new Cone(coneSize, 4 * coneSize, 1, ap);

            Transform3D tf = new Transform3D();
            // Java3D's Cone is built along its own Y axis; the matrix from the tip point and the
            // system's axes places it at the end of the line.
            Mat4f M = RvMatrixTransformation.getTransformationMatrix(pointAt, cartesian.axisY(), cartesian.axisZ(), cartesian.axisX());
            tf.set(M);

            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            bg.addChild(tg);
        } catch (Exception e) {
            String customName = "";
            if ((canvas.panel() != null) && (canvas.panel().customName() != null)) customName = canvas.panel().customName();
            Rvlog.logger.error("Vue " + customName + " : Problème dans la création de la flèche");
        }
    }
    
    
    /**
     * add a rectangle shape to branchgroup from a coordinate system
     * the shape is calculated from a theoric shape and a calculated shape
     * @param bg
     * @param theoricCartesian : theoric coordinate system
     * @param calculatedCartesian : calculated coordinate system
     * @param theoricLengthU, theoricLengthV : dimensions of the theoric shape
     * @param theoricLengthVInt, theoric size of the internal part of the rectangle
     * @param calcLengthU, calcLengthV : dimensions of the calculated shape
     * @param calcLengthVInt, size of the internal part of the calculated rectangle
     * @param canvas
     * @param bDrawTheoric : true if we draw the theoric shape
     * @param bDrawArrow : true if we draw the orientation arrow
     * @param bDrawVertices : true if we draw the vertices
     * @param bDrawOutlines : true if we draw the outlines
     * @param isPickable
     * @param behaviorType
     * @param bAllowSemiTransparency : flag for transparency
     * @param isSelected, isHovered : flag of mouse hovering or selection
     * @param isAllCompliant : 1 if all data are compliant
     * @param basisColor : basic color of the drawing 
     * @param selectedCalculatedVertexIndex : index of the selected vertex
     * @param detailedFamily a family precising the element type
     * @param sensN -1 or +1 : sens of the arrow for example
     * @return true if something was done
     */
    public static boolean addRectangleShapeToBranchGroup(BranchGroup bg, RvCartesianSystem theoricCartesian, RvCartesianSystem calculatedCartesian, double theoricLengthU,
            double theoricLengthV, double theoricLengthVInt, double calcLengthU, double calcLengthV, double calcLengthVInt, RvCanvas3D canvas, boolean bDrawTheoric,
            boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean isPickable, String behaviorType, boolean bAllowSemiTransparency,
            boolean isSelected, boolean isHovered, int isAllCompliant, Color basisColor, int selectedCalculatedVertexIndex, String detailedFamily, int sensN) {
        
        // Nothing is drawn without a theoretical system; a missing calculated system just skips
        // the measured part.
        if (theoricCartesian == null) return false;

        boolean bSomethingWasDone = false;
        // Selection takes priority over hover when picking the appearance status.
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (isHovered) status = RvAppState.ElementStatus.HOVERED;
        // Any compliance other than 1, including unknown, is drawn with the not-compliant style.
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant == 1) paramDrawStyle = "CALCULATED COMPLIANT";
        // The theoretical rectangle is built around the system origin with the given lengths; it
        // is drawn only when bDrawTheoric is set.
        List<Point3f> theoricVertices = theoricCartesian.getRectangle(0, 0, 0, theoricLengthU, theoricLengthV);


        // calculated mode, and something calculated
        if (calculatedCartesian != null) {
            List<Point3f> calculatedVertices = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthV);

            // draw calculated vertices if requested
            if (bDrawVertices) {
                RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices, basisColor, selectedCalculatedVertexIndex, paramDrawStyle, isPickable, true, canvas, isSelected, isHovered, behaviorType);
                bSomethingWasDone = true;
            }

            // draw the surface item itself:
            // the line frame if selected, the triangulated surface otherwise
            Shape3D shp = null;

            // A selected item is drawn as a line frame so the scene stays visible through it; an
            // unselected item is drawn as a filled triangulated surface.
            if (isSelected) {
                switch (detailedFamily) {
                case "RAIL":
                    // for rail, only the fente is showed
                    if (calcLengthVInt != 0) {
                        // For RAIL only the inner slot of width calcLengthVInt is outlined, with
                        // line pattern 1; a zero slot width draws nothing here.
                        List<Point3f> calculatedFente = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthVInt);
                        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
                        
                        int lineWidth = 1;
                        int linePattern = 1;
                        Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app1, canvas);
                        shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedFente, true, isPickable, 0, col, lineWidth, linePattern);
                        if (shp != null) {
                        bg.addChild(shp);
                        }
                        bSomethingWasDone = true;
                    }
                    break;

                default:
                    // draw the line frame
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
                    int lineWidth = 1;
                    int linePattern = 0;
                    Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app1, canvas);
                    shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0, col, lineWidth, linePattern);
                    if (shp != null) {
                        shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                    }
                    break;
                }
            } else {
                // Only the filled surface may be semi-transparent; the selected frames above pass
                // false.
                Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, bAllowSemiTransparency);

                // calculate vertices and normals for the surface to display
                GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(calculatedVertices);
                shp = new Shape3D();
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                shp.setPickable(isPickable);
                shp.setAppearance(app1);
                shp.setGeometry(ga);

                bg.addChild(shp);
                bSomethingWasDone = true;
            }

            // Outlines are added whether or not the item is selected.
            if (bDrawOutlines) {
                RvDEItemHelper.createLinesAsLineArray(bg, calculatedVertices, basisColor, paramDrawStyle, true, true, 0, false, canvas, isSelected, isHovered, behaviorType);
                bSomethingWasDone = true;
            }
        }

        // draw theoric shape if requested
        if (bDrawTheoric) {


            // draw an arrow on the theoric drawing to mark the orientation
            if ((theoricVertices != null) && (theoricVertices.size() >= 3)) {
                if (bDrawArrow) {
                    // The arrow length is 30% of the mean side: U = 2 and V = 1 give 0.45.
                    double scal = 0.3 * (theoricLengthU + theoricLengthV) / 2;
                    addArrowShapeBG(bg, canvas, theoricCartesian, scal, sensN, "THEORIC CONTOUR", basisColor, isSelected, isHovered, behaviorType);
                }

                // no calculated : we simply display the theoric surface
                if (calculatedCartesian == null) {

                    // The filled theoretical surface is drawn only when there is no calculated
                    // shape, so the two never overlap.
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, null, basisColor, canvas, bAllowSemiTransparency);

                    // compute vertices and normals for the surface to display
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(theoricVertices);
                    Shape3D shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setPickable(isPickable);
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                }

                // draw the details of the surface : outline
                String drawStyle = "THEORIC CONTOUR";
                // When selected or hovered, the contour uses the selected style and is limited to
                // that state.
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, basisColor, drawStyle, true, true, 0, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
                
                bSomethingWasDone = true;
            }
        }

        return bSomethingWasDone;
    }

	// --- Statuts du workflow

	/**
	 * Version générique de dessin de polygone dans un branch group -- on pourra l'utiliser pour créer des polygones
	 * HORS d'un contexte d'objet d'élément diff
	 */
	protected static boolean addPolygonShapeToBranchGroup(BranchGroup bg,List<Points.Point3f> calculatedVertices, List<Points.Point3f> theoricVertices, 
													   		RvCartesianSystem arrowCartesian, RvCanvas3D canvas,
													   		boolean bDrawTheoric , boolean bDrawArrow, boolean bDrawVertices,boolean bDrawOutlines,boolean isPickable, String behaviorType, boolean bAllowSemiTransparency, boolean isSelected, boolean isHovered, int isAllCompliant,Color basisColor,int selectedCalculatedVertexIndex) {
		// Same drawing rules as the rectangle version, but from explicit vertex lists: either list
		// may be null, and the arrow is sized from the theoretical vertices measured in
		// arrowCartesian.
		boolean bSomethingWasDone=false;
		RvAppState.ElementStatus status=RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) {
			status=RvAppState.ElementStatus.SELECTED;
		} else if ( isHovered ) {
			status=RvAppState.ElementStatus.HOVERED;
		}

		String paramDrawStyle="CALCULATED NOT COMPLIANT";// par défaut
		if ( isAllCompliant==1 ) {
			paramDrawStyle="CALCULATED COMPLIANT";
		}

		// Affiche les sommets ?
		if ( calculatedVertices!= null) {
			if (bDrawVertices) {
				RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices,basisColor,selectedCalculatedVertexIndex,paramDrawStyle,isPickable,true,canvas,isSelected,isHovered,behaviorType);
				bSomethingWasDone=true;
			}
			
			// forme calculée ?
			if ( isSelected) {
				Appearance app=RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null,basisColor,canvas,false);
				int lineWidth=1;
				int linePattern=0;
				Col3f col=RvCanvas3D.getLineColor(status, paramDrawStyle,basisColor, app, canvas);
				Shape3D shp=RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0.0f, col, lineWidth, linePattern);
				if ( shp!= null) {
					shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
					bg.addChild(shp);
					bSomethingWasDone=true;
				}	
			
			// pas selectionné -- on affiche le polygone triangulé
			} else {
				Appearance app=RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null,basisColor,canvas,bAllowSemiTransparency);		
				
				GeometryArray ga=RvGeometryManager.getTriangulatedPolygon(calculatedVertices);
				Shape3D shp=new Shape3D();
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				shp.setPickable(isPickable);
				shp.setAppearance(app);
				shp.setGeometry(ga);
		
				// add to BG
				bg.addChild(shp);
				bSomethingWasDone=true;
			}
			
		
			
			
			
			// Affiche le contour externe binaire ?
			if ( bDrawOutlines) {
				RvDEItemHelper.createLinesAsLineArray(bg,calculatedVertices, basisColor,paramDrawStyle, true, isPickable, 0.0f,false,canvas,isSelected,isHovered, behaviorType);
				bSomethingWasDone=true;
				
			}
			

			
		}
		if  ( bDrawTheoric ) {
			if  ( theoricVertices != null) {
				// Dessine un arrow -- si demandé
				if (  theoricVertices.size()>=3) {
					// on fait le calcul du bbox de la zone extérieure sur la base d'un cartesian
					if ( bDrawArrow  && arrowCartesian!= null) {
						// The theoretical vertices are boxed in the arrow system's plane; extents
						// of 2 by 1 give an arrow of 0.3 × 1.5 = 0.45.
						RvBoundingBox2D bbInCart=new RvBoundingBox2D();
						for(Points.Point3f P : theoricVertices) {
							bbInCart.add(arrowCartesian.globalToLocal(P));
						}
						double scal=0.3*(bbInCart.lengthX()+bbInCart.lengthY())/2.0;
						addArrowShapeBG(bg,canvas,arrowCartesian, scal, 1, "THEORIC CONTOUR",basisColor,isSelected,isHovered,behaviorType);
					}

					// shape -- uniquement si on n'a pas de sommets calculés
					if ( calculatedVertices == null ) {
						Appearance app=RvCanvas3D.getAppearanceInstance(status, "THEORIC",behaviorType, null,basisColor,canvas,bAllowSemiTransparency);		// dans tous les cas... on met l'apparence théorique pour être raccord avec les contours (si on n'a pas mis les contours on n'est pas raccord...)
						GeometryArray ga=RvGeometryManager.getTriangulatedPolygon(theoricVertices);
						Shape3D shp=new Shape3D();
						shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
						shp.setPickable(isPickable);
						shp.setAppearance(app);
						shp.setGeometry(ga);
				
						// add to BG
						bg.addChild(shp);
					}


					String drawStyle="THEORIC CONTOUR";
					boolean bOnlyIfSelectedOrHovered=false;
					if ( isSelected ||  isHovered) {
						drawStyle="THEORIC CONTOUR+SELECTED";
						bOnlyIfSelectedOrHovered=true;
					}
					RvDEItemHelper.createLinesAsLineArray(bg,theoricVertices, basisColor,drawStyle, true, isPickable, 0.0f,	bOnlyIfSelectedOrHovered,canvas,isSelected,isHovered, behaviorType);
					bSomethingWasDone=true;
				}
			}
		}
		return bSomethingWasDone;
	}
	
	
	
	
	/**
	 * The existing shape manager is never updated in place here (false), and no special bounding
	 * box display is needed.
	 */
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG,int actionMask) {
		return false;
	}
	
	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return false;
	}
	
	
	
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
		return false;	
	}
	/**
	 * The manager comes from newShapeManager with the current shape versions, then addShapeBG
	 * fills its branch group; in this class addShapeBG adds nothing.
	 */
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas,Object referenceElement) {
		RvDEItemShapeManager mgrShapeBG=newShapeManager(canvas,shapeVersionId,overlayShapeVersionId,referenceElement);
		
		BranchGroup bg=mgrShapeBG.itemBranchGroup;
		this.addShapeBG(bg, canvas, mgrShapeBG);
		return mgrShapeBG;
	}
	
	
	
	@Override
	public void drawOverlay(RvCanvas3D canvas,Graphics2D draw) {
		// Draws 2D overlays for a selected item with more than one vertex: each vertex as a
		// circle, the distances along its edges, and the coordinates of the selected vertex. The
		// base overlay is drawn afterwards in every case.
		RvSelectionManager selectionManager=RvSelectionManager.getCurrent();
		Color colSelected=RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(),null,canvas);
		// dessin des sommets
		if ( isSelected() && nbVertices()>1) {
			List<Points.Point3d> calculatedVerticesInCommonSys=this.getCopyVerticesInCommonSystem(m_calculatedVertices);
			if ( calculatedVerticesInCommonSys!= null) {
				for(int i=0;i<calculatedVerticesInCommonSys.size();i++) {
					// titre du sommet
					if ( i != selectedCalculatedVertexIndex()) {
						// The selected vertex is drawn with a 12-pixel circle and a stronger fill,
						// the others with 6-pixel circles.
						RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), 6, canvas, draw, getBasisColor(),colSelected,true,true,RvDisplay3DManager.fillComposite);
					} else {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), 12, canvas, draw, getBasisColor(),colSelected,true,true,RvDisplay3DManager.fillCompositeSelected);
					}
					
					// titre des distances entre les sommets
					if ( i < calculatedVerticesInCommonSys.size()-1 || calculatedVerticesInCommonSys.size()==4) {
						// Edges join each vertex to the next one; the closing edge is labelled
						// only for four vertices. Three vertices give edges 0–1 and 1–2, four give
						// 0–1, 1–2, 2–3 and 3–0.
						RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i+1) % (m_calculatedVertices.size())), 0.01, Color.white, canvas, draw);
					}
				}
				// The coordinates are shown in the selection manager's current coordinate system.
				if (selectedVertexIndex()!= -1) {
					RvUtilJava2D.drawCoordinatesInfo(this.getCopyVertexInCommonSystem(selectedVertexIndex()), null, selectionManager.getCopyCurrentCoordinateSystem(), (paramDraw2D(RvAppState.ElementStatus.SELECTED)), canvas, draw);
				}
			}
		}
		super.drawOverlay(canvas, draw);
	}

	
	



	/**
	 * Tracé des écarts entre les 2 sommets passés en paramètre
	 * 
	 * @param calculatedP 		point calculé
	 * @param theoricP			point théorique
	 * @param theoricCartesian  système de coordonnées à partir desquelles seront tracées les cotes théoriques
	 * @param canvas			3d canvas
	 * @param draw				graphisme associé au canvas pour tracer
	 * @param col				couleur de dessin
	 */
	public void  drawOffsetOverlay(Points.Point3f calculatedP,Points.Point3f theoricP, RvCartesianSystem theoricCartesian, RvCanvas3D canvas, Graphics2D draw,Color col) {

		// Both points are taken from data into common coordinates and projected to the screen to
		// decide whether the offset is worth drawing.
		Points.Point3d calculatedPinCommonSys=IRvProject.data2Common(calculatedP, getRelatedProject());
		Points.Point3d theoricPinCommonSys=IRvProject.data2Common(theoricP, getRelatedProject());
		// distance en pixel --is close ?
		Points.Point2d P1pix=canvas.get3DTo2DPoint(calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z);
		Points.Point2d P2pix=canvas.get3DTo2DPoint(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z);
		float distpix=(float)RvUtilGeom.distance(P1pix, P2pix);
		// Offsets under 100 pixels on screen are not drawn, which keeps small gaps from cluttering
		// the view.
		if ( distpix < 100) return;
		
		// dessine le segment entre les 2 points
		RvUtilJava2D.drawSegment(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z,
				calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z, false, true, 0.01, true,
				true, Color.white, Color.white, null, null, null, null, canvas, draw);
		
		// titre des distances entre les sommets -- faibles distances évitées
		double distRound=Math.round(RvUtilGeom.distance(calculatedP, theoricP)*1000.0)/1000.f;	// precision mm
		// The label is rounded to the millimetre: 0.01234 m gives "12 mm".
		String info=String.valueOf((int)(1000.0*distRound)) + " mm";
		Color colFill=Color.WHITE;
		RvUtilJava2D.drawTextInfo(RvUtilGeom.centre(calculatedPinCommonSys,theoricPinCommonSys), info, true, true, colFill, col, 0,0,5,null,canvas,draw,true);

		
	}
	


	
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,RvSiteStructure siteStructure) {
		// Rebuilds the item from tagged text lines of the form "TAG:: value". Every line is read
		// first, with VERTEX coordinates kept aside. The coordinates are then converted once all
		// locator names and the COORD NATIVE flag are known, because those lines may follow the
		// vertices.
		String m_realP1LocatorName="";
		String m_realP2LocatorName="";
		String m_realP3LocatorName="";
		String m_realP4LocatorName="";
		
		// Clear inner fields
		m_calculatedVertices.clear();
		// liste des coordonnées réelles lues avant de prendre les locators
		ArrayList<String[]> ptDescLst=new ArrayList<String[]>();
		String locname="";	// locator name
		String defaultLocatorName="";
		// Theoretical data, fit data, locators and workflow status are reset so nothing from
		// earlier content survives; entries missing from the lines keep these defaults.
		m_theoricDataManager=new RvConfigurationManager();
		m_fitAlgoDataManager=new RvConfigurationManager();
		m_bestVisibleLocatorNames=null;
		m_workflowStatus=STATUS_UNCHECKED;

		// la base est dans le système réel
		// les éléments suivant indiquent quel est le locater de base
		int ctr=0;
		int ctrReal=0;
		boolean bInProjectNativeSystem=false;
		for(String line : lines) {
			// PARSE the line
			String []tmpSplit=line.split("::");
			// The split is on "::", and the data part is used only when there are exactly two
			// pieces. "VERTEX:: 1 2 3" gives the tag "VERTEX" and the data " 1 2 3"; a line with
			// no "::" gives an empty data string.
			String tag=tmpSplit[0];
			String dataStr=(tmpSplit.length==2) ? tmpSplit[1] :"";	 
			
			switch(tag) {
				//------- Commun à tous les éléments -------
				 case "COORD NATIVE":
					 // "1" means the vertices are already in project coordinates, and locator
					 // conversion is skipped below.
					 bInProjectNativeSystem=("1").equals(dataStr.trim());
					 break;
				 // An empty locator name is filled with the default known so far; each vertex's
				 // numbers are stored as split tokens for the second pass.
				 case "VERTEX":
					// coordonnées lues, converties plus bas avec les locators
					if ( m_realP1LocatorName.equals("")  ) {
						m_realP1LocatorName=defaultLocatorName;
					}
					if ( m_realP2LocatorName.equals("") ) {
						m_realP2LocatorName=defaultLocatorName;
					}
					if ( m_realP3LocatorName.equals("") ) {
						m_realP3LocatorName=defaultLocatorName;
					}
					if ( m_realP4LocatorName.equals("") ) {
						m_realP4LocatorName=defaultLocatorName;
					}
					String []strSplit=dataStr.trim().split(" ");
					ptDescLst.add(strSplit);

					ctr++;
					break;
					
				case "THEORIC":
					 // Theoretical and fit entries are read as "key#value"; a line without '#'
					 // stores the key with "".
					 strSplit=dataStr.trim().split("#");
					 if ( m_theoricDataManager==null) m_theoricDataManager=new RvConfigurationManager();
					 if ( strSplit.length>1) {
						 m_theoricDataManager.setConfigurationItem(strSplit[0].trim(),strSplit[1].trim());
					 } else {
						 m_theoricDataManager.setConfigurationItem(strSplit[0].trim(),"");
					 }
					
					 break;
					 
				 // Every name except "none" (any case) is kept; the single "none" written for an
				 // empty list reads back as an empty list, not null.
				 case "VISIBLE_LOCATORS":
					 strSplit=dataStr.trim().split("#");
					 m_bestVisibleLocatorNames=new ArrayList<String>();
					 for(String s : strSplit) {
						 if ( !s.equalsIgnoreCase("none")) {
							 m_bestVisibleLocatorNames.add(s);
						 }
					 }
					 break;
					 
				case "FITALGO_MGR":
					 strSplit=dataStr.trim().split("#");
					 if ( m_fitAlgoDataManager==null) m_fitAlgoDataManager=new RvConfigurationManager();
					 if ( strSplit.length>1) {
						 m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(),strSplit[1].trim());
					 } else {
						 m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(),"");
					 }
					 break;
					 
				 case "WF_STATUS":
					 m_workflowStatus=dataStr.trim();
					 break;
					// permet de vérifier si on a des données réelles stockées
				case "REAL":
					// Only 1 sets the flag, and a value that is not a number throws.
					if ( Integer.parseInt(dataStr.trim())==1) {
						m_realDataAvailable=true;
					} else {
						m_realDataAvailable=false;
					}
					break;
					
				case "VISIBILITY_OPTIM_CALCULATED":
					if ( Integer.parseInt(dataStr.trim())==1) {
						m_bVisibilityOptimizationCalculated=true;
					} else {
						m_bVisibilityOptimizationCalculated=false;
					}
					break;
				 
				 //------- Commun SURFACES PLANAIRES-------
				 case "SURFACE_PLANEITY_STATUS_INDEX":
					 m_surfacePlaneityStatusIndex=Integer.parseInt(dataStr.trim());
					 break;
					//---------------- suit -------------	 
				 case "P1 LOCATOR NAME":
				 // The plain and REAL tags set the same name. The first non-empty name of any of
				 // the four becomes the default for names that are still empty.
				 case "REALP1 LOCATOR NAME":
					 m_realP1LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP1LocatorName;
					 }
					 break;
				 case "P2 LOCATOR NAME":
				 case "REALP2 LOCATOR NAME":
					 m_realP2LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP2LocatorName;
					 }
					 break;
				 case "P3 LOCATOR NAME":
				 case "REALP3 LOCATOR NAME":
					 m_realP3LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP3LocatorName;
					 }
					 break;
					 
				 case "P4 LOCATOR NAME":
				 case "REALP4 LOCATOR NAME":
					 m_realP4LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP4LocatorName;
					 }
					 break;
					 
					default:
			}
		}
		

		// maintenant tout est dans le bon monde relatif
		// on associe maintenant les bonnes coordonnées réelles
		ctr=0;
		// Vertex k uses the k-th locator name. Vertices after the fourth get an empty name and are
		// taken as already absolute.
		for(String[] desc : ptDescLst) {
			Points.Point3d pt=new Points.Point3d();
			RvIoBinaryRV3D.readCoordinatesRealToMotor(desc, 0,  null, pt);
			String realPLocatorName="";
			// A partir de là on se base sur les locaters pour prendre en compte la sélection du locater
			switch(ctr) {
				case 0:
					realPLocatorName=m_realP1LocatorName;
					break;
				case 1:
					realPLocatorName=m_realP2LocatorName;
					break;
				case 2:
					realPLocatorName=m_realP3LocatorName;
					break;
					
				case 3:
					realPLocatorName=m_realP4LocatorName;
					break;
					
					
			}
			
			locname=realPLocatorName;
			// With local coordinates and a named locator, the point is moved into absolute
			// coordinates through that locator. If the site has no such locator, the point is kept
			// unchanged.
			if ( !bInProjectNativeSystem && locname !=null && !locname.equals( "")) {
				// on va chercher le locater d'origine
				// prendre en compte le fait que le locater réel n'existe PLUS DU TOUT -- comment faire dans ce cas ???
				RvLocator locator=null;
				if ( siteStructure!= null) {
					locator=siteStructure.getLocator(locname);
				}
				Points.Point3d ptAbs=new Points.Point3d(pt);
				if ( locator != null) {
					locator.toAbsoluteCoordinates(ptAbs);
				}
				setCalculatedVertex(ptAbs, ctr,false, false);
			} else {
				// les données sont déjà projetées dans le repère global du projet
				setCalculatedVertex(new Points.Point3d(pt), ctr,false, false);
			}
			ctr++;
		}
		// The item counts as fully created even when no vertex was read.
		setFullyCreated(true);
	}
	
	
	
	
	
	


	@Override
	public List<String> getMyInnerDescription() {
		// Writes "COORD NATIVE:: 1" first, so the reader takes the vertices as project coordinates
		// and applies no locator conversion. Lines follow in the tag format read by
		// instantiateInnerFieldsWithThisDescription, with coordinates to six decimals.
		List<String> lines=new ArrayList<String>();
		// indique que les coordonnées sont dans le système du projet
		lines.add("COORD NATIVE:: 1");

		// description des sommets calculés
		lines.add("NB VERTICES:: "+m_calculatedVertices.size());
		for(int i=0;i<m_calculatedVertices.size();i++) {
			lines.add("VERTEX:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(calculatedVertex(i),6));
		}
		
		// Description des informations théoriques
		if ( m_theoricDataManager != null) {
			// Each entry becomes "THEORIC:: key#value", with the value through String.valueOf.
			for(int i=0;i<m_theoricDataManager.nbConfigurationItems();i++) {
				String key=(String)m_theoricDataManager.configurationItemKey(i);
				String val=String.valueOf(m_theoricDataManager.getConfigurationItem(key));
				lines.add("THEORIC:: "+key+"#"+val);
			}
		}


		// Informations spécifiques à l'algo d'ajustement
		if ( m_fitAlgoDataManager != null) {
			for(int i=0;i<m_fitAlgoDataManager.nbConfigurationItems();i++) {
				String key=(String)m_fitAlgoDataManager.configurationItemKey(i);
				String val=String.valueOf(m_fitAlgoDataManager.getConfigurationItem(key));
				lines.add("FITALGO_MGR:: "+key+"#"+val);
			}
		}
		
		// Locators visibles
		if ( m_bestVisibleLocatorNames != null && m_bestVisibleLocatorNames.size()>0) {
			// Names are joined with '#'; an empty or null list is written as "none".
			String s=m_bestVisibleLocatorNames.get(0);
			for(int i=1;i<m_bestVisibleLocatorNames.size();i++) {
				s+="#"+m_bestVisibleLocatorNames.get(i);
			}
			lines.add("VISIBLE_LOCATORS:: "+s);
		} else {
			lines.add("VISIBLE_LOCATORS:: none");
		}
		
		
		// statut du calcul réel
		if ( m_realDataAvailable) {
			// REAL and VISIBILITY_OPTIM_CALCULATED are written only when true.
			lines.add("REAL:: 1");
		}
		
		// Status du workflow
		lines.add("WF_STATUS:: "+m_workflowStatus);
		
		// optimisation de visibilité déjà calculée
		if ( m_bVisibilityOptimizationCalculated) {
			lines.add("VISIBILITY_OPTIM_CALCULATED:: 1");
		}
		
		// planeïté associée aux surfaces planaires
		lines.add("SURFACE_PLANEITY_STATUS_INDEX:: "+m_surfacePlaneityStatusIndex);
		

		return lines;
	}
	
	
	
	
	
	/**
	 * A ghost mode that is on when resumed is logged and turned off.
	 */
	@Override
	public void resumeGhostMode() {
		if (   ghostMode()) {
			Rvlog.logger.debug("SUSPICIEUX!!!");
			setGhostMode(false);
		}
	}
	
	
	
	/**
	 * No cloud point is needed while a manipulator is active, so clicking a manipulated item does
	 * not add a point.
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,RvCanvas3D srcCanvas) {
		// on ne peut ajouter des points/sommets à un objet QUE si l'on n'est pas dans un mode particulier
		// évite qu'on ne clique sur un objet et boum... on le déplace!
		if ( editContextManager != null && editContextManager.isSomeManipulatorActive()) return false;
		return true;
	}


	
	@Override
	public void setInsertVertexMode(boolean val) {
		
	}
	
	
	/**
	 * Distance comes from the polygon parameters; infinity means no valid polygon yet, so nothing
	 * can be near an item without vertices.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if ( m_polyParam != null && m_polyParam.isValid())  {
			return m_polyParam.distanceTo(x,y,z);
		} else {
			return Double.POSITIVE_INFINITY;
		}
	}


	/**
	 * The box is computed from the calculated vertices in the given system.
	 */
	@Override
	public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian) {
		return RvAlgoPolyline.getCartesianBoundingBox(m_calculatedVertices,cartesian);
	}

    /**
     * Extra editor properties for these elements, each with its field type; getValue and
     * setValueDirect handle them and hand every other property to the superclass.
     */
    public static enum GCProperty implements IProperty {
        /** Centre prevu */
        CENTER(TypeField.POSITION3),
        /** Centre reel */
        CENTER_ACTUAL(TypeField.POSITION3),
        /** Largeur x hauteur */
        DIMENSIONS(TypeField.DISPLACEMENT2_LITERAL),
        /** Perimetre */
        PERIMETER(TypeField.LENGTH),
        /** Aire */
        AREAUV(TypeField.SURFACE),
        /** Générateurs locaux */
        LOCAL_GEN(TypeField.STRING);

        private TypeField m_typeField;

        private GCProperty(final TypeField type) {
            m_typeField = type;
        }


        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }
	
	
	/**
	 * Returns a double-precision copy of the calculated vertices.
	 */
	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		ArrayList<Point3d> utilSurface = new ArrayList<>();
		for (Point3f P: this.m_calculatedVertices) {
			utilSurface.add(new Point3d(P));
		}
		return utilSurface;
	}

	/**
	 * The box test needs valid polygon parameters; without them no box ever intersects.
	 */
	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		if( m_polyParam != null && m_polyParam.isValid() ) {
			return m_polyParam.intersectsBoundingBox(BB) ;
		}
		else
			return false ;
	}

	/**
	 * A point counts as on the item within 0.001 of its surface.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z) {
		if( distanceTo_raw(x, y, z) < 0.001) return true ;
		else return false;
	}
	
	
	
	
	@Override
	public String contextDependentType() {
		return type();
	}
	

	/**
	 * A fixed type name, which contextDependentType and getStructuralType also return unless
	 * overridden.
	 */
	@Override
	public String type() {
		return "Element GC";
	}


	/**
	 * Aborting creation clears the vertices and the created flag; false is always returned.
	 */
	@Override
	/** Réinitialise les données réelles lors de l'abandon de la création */
	public boolean abortFullCreation() {
		resetRealData_DUM();
		return false;
	}

	/**
	 * Fixed counts of a quad, four points and two triangles, whatever the calculated vertices are.
	 */
	@Override
	/** Nombre de points du polygone */
	public int nbPoints3DHR() {
		return 4 ;
	}

	@Override
	/** Nombre de triangles */
	public int nbTriangles3DHR() {
		return 2 ;
	}

	@Override
	/** Nombre de points du polygone */
	public int nbPoints3DInShape() {
		return 4 ;
	}

	@Override
	/** Nombre de triangles */
	public int nbTriangles3DInShape() {
		return 2 ;
	}



   /**
    * Sums the four edges including the closing one, and is 0 unless there are exactly four
    * vertices. (0,0,0), (2,0,0), (2,1,0), (0,1,0) gives 6.
    */
   public double perimeter() {
		if (m_calculatedVertices == null || m_calculatedVertices.size() != 4)return 0d;
		double perimeter = 0;
		for (int i=0;i<4;i++) {
			Point3f P1 = m_calculatedVertices.get(i);
			Point3f P2 = m_calculatedVertices.get((i+1)%4);
			perimeter += RvUtilGeom.distance(P1, P2);
		}
		return perimeter;
   }
   
   
   /**
    * Gives 0 when there are not exactly four vertices, where areaUV_raw would give -1.
    */
   public double area() {
		if (m_calculatedVertices == null || m_calculatedVertices.size() != 4)return 0d;
		return areaUV_raw();
   }
   
   
   /** Surface */
   @Override
   public double areaUV_raw() {
	   // The area is the product of edges 0–1 and 1–2, so for the rectangle above it is 2 × 1 = 2.
	   if (m_calculatedVertices == null || m_calculatedVertices.size()!= 4) return -1;
	   double L1 = RvUtilGeom.distance( m_calculatedVertices.get(0),  m_calculatedVertices.get(1));
	   double L2 = RvUtilGeom.distance( m_calculatedVertices.get(1),  m_calculatedVertices.get(2));
	   return L1*L2;
   }

   
   
  /**
   * Attributes are read by calling the method named in the string on this item; getAttributeString
   * turns a null result into "".
   */
  @Override
public Object getAttribute(String methodNameWithPossibleStringArgument) {
	return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument,this);
}

   
   @Override
public String getAttributeString(String methodNameWithPossibleStringArgument) {
	Object attrib = getAttribute(methodNameWithPossibleStringArgument);
	if (attrib==null) return "";
	return attrib.toString();
}






	/**
	 * The center is the midpoint of the 0–2 diagonal and needs at least four vertices; (0,0,0) and
	 * (2,1,0) as vertices 0 and 2 give (1, 0.5, 0).
	 */
	@Override
	public Point3f getCenter() {
	   if (m_calculatedVertices == null)
		   return null;
	   else if (m_calculatedVertices.size() < 4)
		   return null;
	   return new Point3f(RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2))) ;
	}
	
	/**
	 * The X and Y lengths are the lengths of edges 0–1 and 1–2; they are 0 when those vertices do
	 * not exist yet.
	 */
	public double getLengthX() {
	   if (m_calculatedVertices == null)
		   return 0d;
	   else if (m_calculatedVertices.size() < 2)
		   return 0d;
	   return RvUtilGeom.distance(m_calculatedVertices.get(0),m_calculatedVertices.get(1)) ;
	}
	
	public double getLengthY() {
	   if (m_calculatedVertices == null)
		   return 0d;
	   else if (m_calculatedVertices.size() < 3)
		   return 0d;
	   return RvUtilGeom.distance(m_calculatedVertices.get(1),m_calculatedVertices.get(2)) ;
	}

	
	
	
	/**
	 * The contour is passed in common coordinates and as a closed line, so picking can also snap
	 * to the last-to-first edge.
	 */
	@Override
	/** Magnétise le Picking le long du contour formé par les sommets calculés */
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
		 if (m_calculatedVertices == null)
			   return false;
		 List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		 return pickedPointMgr.magnetizeOnLine(calculatedVerticesInCommonSys, true) ;
	}
	
	
	
	
	
	// Ajout d'un nouveau sommet: FAUX
	@Override
	public boolean allowsVertexInsertionOrDeletion() { 
		// The vertex count is fixed, so vertex insertion and deletion are always refused.
		return false;
	}
	
	

	/**
	 * Manipulators are cleared before the base acknowledgement runs, so stale handles from the
	 * finished edit are not kept.
	 */
	@Override
	/** Réinitialise les formes manipulables */
	public void acknowledgeStructureModificationDone() {
		RvManipulatorManager.getInstance().clear();
		super.acknowledgeStructureModificationDone();
	}
	
	
	/**
	 * Writes the binary record. Its order must match readBinarySpecificData exactly: four header
	 * strings, the vertices, the theoretical block, a second block written as absent, the fit
	 * block, the locator names, and the real flag, status and visibility flag. Write errors are
	 * logged, not thrown. The item's attached-data folder is copied afterwards when asked.
	 */
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dataOut = params.getDataOut();
			// Four empty strings fill the header slots that the reader takes as per-vertex locator
			// names; empty names leave those vertices with no locator on read.
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			
			
			// The count comes before the coordinates, which are written with no locator.
			int nbCalcV = m_calculatedVertices != null ? m_calculatedVertices.size() : 0;
			dataOut.writeInt(nbCalcV);
			for (int i=0;i<nbCalcV;i++) {
				Point3f p = calculatedVertex(i);
				RvLocator locator = null;
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, locator, dataOut);
			}
			
			// Each block starts with a presence flag, then a count and "key#value" strings, so the
			// reader can tell an absent manager from an empty one.
			dataOut.writeBoolean(m_theoricDataManager != null); // Gestion du fait que si théoricDataManager = null, la lecture est normale => pas d'erreur grave
			if (m_theoricDataManager != null) {
				dataOut.writeInt(m_theoricDataManager.nbConfigurationItems());
				Set<Entry<Object, Object>> set =  m_theoricDataManager.getiterableSet();
				for (Entry<Object, Object> entry: set) {
					String key = (String) entry.getKey();
					String val = String.valueOf(entry.getValue());
					dataOut.writeUTF(key+"#"+val);
				}
			}
			
			
			dataOut.writeBoolean(/*N/A*/false);
			dataOut.writeBoolean(m_fitAlgoDataManager != null);
			if (m_fitAlgoDataManager != null) {
				dataOut.writeInt(m_fitAlgoDataManager.nbConfigurationItems());
				Set<Entry<Object, Object>> set =  m_fitAlgoDataManager.getiterableSet();
				for (Entry<Object, Object> entry: set) {
					String key = (String) entry.getKey();
					String val = String.valueOf(entry.getValue());
					dataOut.writeUTF(key+"#"+val);
				}
			}
			
			// The locator count is always written, 0 when there are none, followed by the names.
			dataOut.writeInt(m_bestVisibleLocatorNames != null ? m_bestVisibleLocatorNames.size() : 0);
			if (m_bestVisibleLocatorNames!=null && m_bestVisibleLocatorNames.size() >0) {
				for (String s:m_bestVisibleLocatorNames) {
					dataOut.writeUTF(s);
				}
			}
			
			// A null workflow status is written as "" and comes back as "" rather than the default
			// status.
			dataOut.writeBoolean(m_realDataAvailable); 
			dataOut.writeUTF(m_workflowStatus != null ? m_workflowStatus : "");
			
			dataOut.writeBoolean(m_bVisibilityOptimizationCalculated);
			
			
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
		// Copie des éventuels fichiers annexes: 
		   if (params.isCopyAttachedData() && params.getOutputDirectory() != null) {
			  // <DE directory>/<id> is copied to <output>/<id> when it exists; a failed copy is
			  // logged and does not affect the data already written.
			  String DEDirectory = m_project.getDE().DEDirectory();
			   String dataDirectory = DEDirectory + "/" + id() ;
			   File srcDir = new File(dataDirectory);
			   if (srcDir.exists() && srcDir.isDirectory()) {
					File destDir = params.getOutputDirectory().resolve(String.valueOf(id())).toFile(); ;
					try {
						FileUtils.copyDirectory(srcDir, destDir);
					} catch (Exception e) {
						Rvlog.logger.error("Unable to copy directory "+srcDir+" to "+destDir);
					}
			   }
		   }
	}
	
	
	
	/** Lit les données binaires.
	 * @param versionId généralement "V1.0", "V1.1"..*/
	@Override
	public boolean readBinarySpecificData( DataInputStream dis, String versionId, String format) { // On ne laisse pas d'exception, à la place on retourne un boolean pour indiquer s'il s'agit d'une avarie
		// The version is matched in lower case: a null version counts as "V1.0" and "V1.2" becomes
		// "v1.2".
		String formatVersion = (versionId!=null? versionId : "V1.0").trim().toLowerCase();
		String defaultLocatorName = "";
		// Every field is reset before reading, so a partial read leaves defaults rather than data
		// from earlier content.
		m_theoricDataManager = new RvConfigurationManager(); // RAZ
		m_fitAlgoDataManager = new RvConfigurationManager(); // RAZ
		m_bestVisibleLocatorNames = null;
		m_workflowStatus = STATUS_UNCHECKED;
		m_calculatedVertices = new ArrayList<>();
		
		RvSiteStructure siteStructure = getRelatedProject() != null ? getRelatedProject().getRelatedSiteStructure() : null;
		try {
			//--------------------------------------- PARTIE 1: POSITIONS ---------------------------------------
			
				  String m_realP1LocatorName = dis.readUTF();
				  // The first non-empty header name becomes the default, and any empty name is
				  // given that default. With four empty headers, as the writer produces, every
				  // vertex ends up with an empty name.
				  if (defaultLocatorName.equals("") && m_realP1LocatorName != null) defaultLocatorName = m_realP1LocatorName; // récupération du premier locator de la DE en prévision d'un éventuel affectation au point brut lorsque les locators réels sont inconnus
				  
				  String m_realP2LocatorName = dis.readUTF();
				  if (defaultLocatorName.equals("") && m_realP2LocatorName != null) defaultLocatorName = m_realP2LocatorName;

				  String m_realP3LocatorName = dis.readUTF();
				  if (defaultLocatorName.equals("") && m_realP3LocatorName != null) defaultLocatorName = m_realP3LocatorName;

				  String m_realP4LocatorName = dis.readUTF();
				  if (defaultLocatorName.equals("") && m_realP4LocatorName != null) defaultLocatorName = m_realP4LocatorName;

				  if (m_realP1LocatorName.equals("")) m_realP1LocatorName = defaultLocatorName; // On s'assure qu'il reste toujours une correspondance de Locator (sinon, c'est une grosse avarie...)
				  if (m_realP2LocatorName.equals("")) m_realP2LocatorName = defaultLocatorName;
				  if (m_realP3LocatorName.equals("")) m_realP3LocatorName = defaultLocatorName;
				  if (m_realP4LocatorName.equals("")) m_realP4LocatorName = defaultLocatorName;
			
			
			// The vertex count is always read, whatever the version.
			int nbVertices = dis.readInt(); // Lecture systématique des points
			for (int i=0;i<nbVertices;i++) {
			  Point3f P = new Point3f();
			  RvLocator locator = null;
			  // Les anciens formats associent à chaque sommet le locator nommé en entête
			  switch  (formatVersion) {
				// Versions v1.0 to v1.2 convert each vertex through the locator named in the
				// header for its slot; v1.3 and any other version read coordinates with no
				// locator.
				case "v1.0":
				case "v1.1":
				case "v1.2":
							   String realPLocatorName = "";
							   switch (i) {
							    case 0: realPLocatorName=m_realP1LocatorName; break;
							    case 1: realPLocatorName=m_realP2LocatorName; break;
							    case 2: realPLocatorName=m_realP3LocatorName; break;
							    case 3: realPLocatorName=m_realP4LocatorName; break;
							   }
							   locator = siteStructure !=null ? siteStructure.getLocator(realPLocatorName) : null;
							   break;
				
				case "v1.3":
				default: locator = null; break;
			}
			  RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor( dis, versionId, locator, P);
			  setCalculatedVertex(P, i, locator, false, false);
			}

				// ============ Lecture comptage de points et configuration manager théorique ======================
		   	    if (dis.readBoolean()) {
				   // A present theoretical block replaces the manager; a value-less entry is
				   // stored as "".
				   m_theoricDataManager = new RvConfigurationManager();
				   int ctr = dis.readInt();
				   for (int i=0;i<ctr;i++) {
					   String strSplit[] = dis.readUTF().trim().split("#");
					   if (strSplit.length > 1) m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					   else m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), ""); // "" plutôt que null
				   }
			    }
		   	    
			   
			    // The second block's strings are read and thrown away, which keeps the stream in
			    // step when a writer set its flag.
			    if (dis.readBoolean()) {
				   int ctr = dis.readInt();
				   for (int i=0;i<ctr;i++) {
					   dis.readUTF();
				   }
			    }
		   	    
		   	    

			    if (dis.readBoolean()) {
				   m_fitAlgoDataManager = new RvConfigurationManager();
				   int ctr = dis.readInt();
				   for (int i=0;i<ctr;i++) {
					   String strSplit[] = dis.readUTF().trim().split("#");
					   if (strSplit.length > 1) m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					   else m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), ""); // "" plutôt que null
				   }
		   	    }

		   	    // A count of 0 leaves the locator list null.
		   	    int ctr = dis.readInt();
		   	    if ( ctr > 0) {
		   	        m_bestVisibleLocatorNames = new ArrayList<>();
					for (int i=0;i<ctr;i++) {
					  m_bestVisibleLocatorNames.add(dis.readUTF());
				    }
					
		   	    }
				
				
				// The last three fields are the real-data flag, the workflow status and the
				// visibility optimization flag, in the writer's order.
				m_realDataAvailable = dis.readBoolean(); // Drapeau indiquant que des données réelles sont disponibles
				
				m_workflowStatus = dis.readUTF(); // Lecture du statut du workflow de construction
				
				m_bVisibilityOptimizationCalculated = dis.readBoolean(); // Lecture du booléen indiquant que les attributs d'optimisation de requêtes d'affichage ont bien été calculés
			
			// Success marks the item fully created and returns true.
			setFullyCreated(true);
			return true;

		} catch (Exception e) {
			// Any read error returns false after a debug log, and the item keeps whatever was read
			// before the error.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}

	}
	

	
	/**
	 * In the GC element 3D view and panel only the item selected in the current frame is shown;
	 * other panels use the base rule.
	 */
	@Override
	 public boolean checkIfShouldBeDisplayed(RvPanel panel) {
		if ("ELEMENTS_GC_3D_VIEW".equals(panel.customKey()) || "ELEMENT_GC_PANEL".equals(panel.customKey())) {
			RvElementGCFrame frame = RvElementGCFrame.getCurrent();
			RvElementGCItem selectedItem = frame.getSelectedItem();
			if (selectedItem == this)
				return true;
			else 
				return false;
		}
		return super.checkIfShouldBeDisplayed(panel);
	}
	
	
	/**
	 * Returns P's height above the calculated plane, as its local Z in the calculated system;
	 * infinity when there is no calculated system. The side is ignored.
	 */
	public double getEcartZ(Point3d P, int iSide) {
		if (m_calculatedCartesian == null)
			return Double.POSITIVE_INFINITY;
		return m_calculatedCartesian.getLocalZ(P.x, P.y, P.z);
	}
	/**
	 * Labels come from the status list by the stored index.
	 */
	public String getSurfacePlaneityStatus() { return surfacePlaneityStatusList[m_surfacePlaneityStatusIndex]; }
	/**
	 * The index is taken modulo the list length, so 4 becomes 1 ("Conforme").
	 */
	public void setSurfacePlaneityStatusIndex_DUM(int ind) { m_surfacePlaneityStatusIndex = ind % surfacePlaneityStatusList.length; }


	// ------------------------------------------------   Configuration -----------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------


	
	
	
	

	@Override
	/** Obtention de la valeur d'une propriété pour remplissage du panneau editeur */
	public Object getValue(IProperty prop) {
		// GC properties are answered here and all others go to the superclass. The centers are
		// points, and DIMENSIONS packs the theoretical U and V into a point with Z = 0. Perimeter
		// and area are measurements in the pivot units.
		final GCProperty propBox = prop.as(GCProperty.class);
		if (propBox == null)
			return super.getValue(prop);

		switch (propBox) {
		case CENTER:
			return getTheoricCenter();
		case CENTER_ACTUAL:
			return getActualCenter();
		case DIMENSIONS:
			return new Point3d(theoricLengthU(), theoricLengthV(), 0d);
		case PERIMETER:
			return new RvMeasurement<UnitOfLength>(UnitOfLength.PIVOT, perimeter());
		case AREAUV:
			return new RvMeasurement<UnitOfSurface>(UnitOfSurface.PIVOT, area());
		case LOCAL_GEN:
			return localGEN();
		default:
			// Ce message ne doit jamais apparaître car cela signifie qu'une propriété a été
			// ajoutée à l'enum sans avoir été gérée.
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		}
		return null;
	}

	
	
	/**
	 * Only LOCAL_GEN can be written, through the localGEN metadata; the computed properties return
	 * false without changing anything.
	 */
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		final GCProperty propBox = prop.as(GCProperty.class);

		if (propBox == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		switch (propBox) {
		case CENTER:
		case CENTER_ACTUAL:
		case DIMENSIONS:
		case PERIMETER:
		case AREAUV:
			return false; // Ces propriétés ne peuvent pas être modifiées directement

		case LOCAL_GEN:
			setLocalGEN((String) newValue, bFireEvents);
			return true;

		default:
			// Ce message ne doit jamais apparaître car cela signifie qu'une propriété a été
			// ajoutée à l'enum sans avoir été gérée.
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
		}
		return false;
	}

	/**
	 * Base properties come first in the stream, followed by the GC properties in enum order.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(GCProperty.values()));
	}
	

	
	/**
	 * Name-based dispatch used for export. Names with an optional argument use it when exactly one
	 * parameter is given. Names handled here that need an argument break out with a wrong count,
	 * and they and unknown names go to the superclass.
	 */
	@Override
public Object invoke(String name, String... params) {

		switch (name) {
		
		case "getEnhancedDetailedFamily": return getEnhancedDetailedFamily();
		case "fitAlgoStructureComplianceFlag": return fitAlgoStructureComplianceFlag();
		case "fitAlgoStructureComplianceFlagStr": return fitAlgoStructureComplianceFlagStr();
		case "realDataCreationMode": return realDataCreationMode();
		case "realDataCreationModeStr": return realDataCreationModeStr();
		case "detailedFamily":  return detailedFamily();
		case "contextDependentType": return contextDependentType();
		case "type":  return type();
		case "workflowStatus": return workflowStatus();
		case "sourceLocatorName": if (params.length==1) return sourceLocatorName(params[0]); else return sourceLocatorName();
		case "getSourceLocatorName": if (params.length==1) return sourceLocatorName(params[0]); else return sourceLocatorName();
		case "isLocalizedString":  if (params.length==1) return isLocalizedString(params[0]); else return isLocalizedString();
		case "getStringDAC":    if (params.length==1) return getStringDAC(params[0]); break;
		case "getStringUniqueRefDACNoUnit":   if (params.length==1) return getStringUniqueRefDACNoUnit(params[0]);  break;
		case "getUniqueRefValueDACNoUnit":    if (params.length==1) return getUniqueRefValueDACNoUnit(params[0]);  break;
	    case "getUniqueRefComments":  return getUniqueRefComments();
	    case "getUniqueRefLocalGEN":  return getUniqueRefLocalGEN();
	    case "getUniqueRefWorkflowStatus":  return getUniqueRefWorkflowStatus();
	    case "getUniqueRefUpdateDateP":  return getUniqueRefUpdateDateP();
	    case "getUniqueRefUpdateDateRP":  return getUniqueRefUpdateDateRP();
	    case "getSurfacePlaneityStatus":  return getSurfacePlaneityStatus();
		case"equipment": return equipment();
		case "cotraitant": return cotraitant();
		case "typeGC": return typeGC();
		case "voile": return voile();
		case "localGEN": return localGEN();
		case "position": return position();
		}
		return super.invoke(name, params);
}
	

	/**
	 * Uses Date.toString, so the text follows the JVM's default format and time zone.
	 */
	public String getDateStringForExport(java.util.Date d) {
		return d.toString() ;
	}

	/**
	 * Returns the current time whenever real data exists, and null otherwise.
	 */
	public Date getUniqueRefUpdateDateP() {
		return realDataAvailable() ?  new Date() : null;
	}
	
	
	public Date getUniqueRefUpdateDateRP() {
		return null;
	}
	

    /**
     * No fit to the point cloud is done in this class.
     */
    public boolean fitToPointCloud() {
        return false;
    }

    // Aucun menu contextuel dans le panneau des elements GC
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        // The GC element panel shows no context menu, so null is returned there; every other
        // component gets the base menu.
        Component component = e.component();

        if(component instanceof RvCanvas3D) {
            RvCanvas3D c = (RvCanvas3D) component;
            RvElementGCPanelContext displayContext = new RvElementGCPanelContext(c);
            if (displayContext.isElementGCPanel())
                return null;
        }
        return super.getContextualMenuItems(e);
    }

    // Valeur de config pour la cle ou, si absente, pour "THEORIC " + cle
    public static String getTheoricDataWithFallBack(RvConfigurationManager theoricDataMgr, String key) {
        // For example, "BOUNDING RECTANGLE" is looked up first and "THEORIC BOUNDING RECTANGLE"
        // only if the first is absent.
        String value = (String) theoricDataMgr.getConfigurationItem(key);
        if (value == null) {
            value = (String) theoricDataMgr.getConfigurationItem("THEORIC " + key);
        }
        return value;
    }

    /**
     * These elements provide no mesh: getMesh returns null and canProvideMesh reports false.
     */
    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
        return null;

    }

    @Override
    public boolean canProvideMesh() {
        return false;
    }


    /**
     * No support shape in this class; subclasses can return one.
     */
    public RvDEItem getSupportShape() {
        return null;
    }

    protected boolean addShapeToBranchGroup(BranchGroup bg,
                                            List<Points.Point3f> calculatedPolygon,
                                            List<Points.Point3f> theoricPolygon,
                                            RvDEItem theoricShape,
                                            RvCanvas3D canvas,
                                            boolean bDrawTheoric,
                                            boolean bDrawArrow,
                                            boolean bDrawVertices,
                                            boolean bDrawOutlines,
                                            boolean bAllowSemiTransparency,
                                            String behaviorType,
                                            boolean isSelected,
                                            boolean isHovered) {

        // Draws an element from its polygons. In the GC panel it defers to
        // addPolygonShapeToBranchGroup without vertex points. Elsewhere it uses one compliance
        // color for the theoretical contour, optional theoretical shape and arrow, and the
        // calculated outline.
        boolean bSomethingWasDone = false;
        // Calculation of colors
        Color basisColor = getBasisColor();
        boolean bPickable = isPickable();

        // Only this element's own compliance sets the color; the coupled element is not
        // considered.
        int compliance = isAllCompliant(true);

        RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
        if (displayContext.isElementGCPanel()) {
            bSomethingWasDone |= addPolygonShapeToBranchGroup(bg, calculatedPolygon, theoricPolygon, getTheoricCartesian(), canvas,
                    bDrawTheoric, bDrawArrow, false, bDrawOutlines,
                    bPickable, getBehaviorType(canvas.panel()), bAllowSemiTransparency,
                    isSelected, isHovered, compliance, basisColor, -1);
        } else {
            // Unlike the rectangle drawing, unknown compliance gets its own style instead of the
            // not-compliant one.
            String paramDrawStyle = compliance == 1 ? "CALCULATED COMPLIANT" :
                    compliance == 0 ? "CALCULATED NOT COMPLIANT" : "CALCULATED COMPLIANCE UNKNOWN";
            // Couleur de l'etat non selectionne
            Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,
                    paramDrawStyle, null, canvas));

            if (bDrawTheoric) {
                // Forme theorique
                if(theoricShape!=null) {
                    // The theoretical shape is drawn through its own shape manager, with this item
                    // as reference, and its branch group is attached here.
                    final RvDEItemShapeManager mgrShapeBG = theoricShape.createAndFillShapeManager(canvas,this);
                    BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
                    if (cylShp != null)
                        bg.addChild(cylShp);
                }
                RvDEItemHelper.createLinesAsLineArray(bg,theoricPolygon,col, "THEORIC CONTOUR",
                        true, false, 0, false, canvas,
                        isSelected, isHovered,behaviorType);
                bSomethingWasDone |= true;
                {
                    // The arrow is 30% of the shorter theoretical side, so U = 2 and V = 1 give
                    // 0.3.
                    double scal = 0.3 * Math.min(m_theoricLengthU, m_theoricLengthV);
                    String paramDrawStyleOrigin = "THEORIC CONTOUR";
                    if (bDrawArrow)
                        addArrowShapeBG(bg, canvas,
                                getTheoricCartesian(),
                                scal, 1, paramDrawStyleOrigin, basisColor, isSelected, isHovered, behaviorType);
                    bSomethingWasDone |= true;
                }
            }

            // The calculated outline needs real data, at least three points and the outlines flag.
            if (m_realDataAvailable) {
                if (calculatedPolygon != null && calculatedPolygon.size() >= 3) {
                    if (bDrawOutlines) {
                        RvDEItemHelper.createLinesAsLineArray(bg, calculatedPolygon, col, paramDrawStyle,
                                true, false, 0, false, canvas,
                                isSelected, isHovered,behaviorType);
                        bSomethingWasDone |= true;
                    }
                }
            }
        }
        return bSomethingWasDone;
    }


    /**
     * No edges or faces are exposed here, so edge and face picking markers draw nothing.
     */
    @Override
    public Points.Point3f[] getEdge(int p_index,boolean bInLocalSystem) {

        return null;
    }

    @Override
    public ArrayList<Points.Point3f> getFace(int p_index,boolean bInLocalSystem) {

        return null;
    }




    /**
     * Without the PLATINE_DETECTION feature, items cannot be edited, operation types 1 and 2 are
     * refused, and properties are read-only; otherwise the base rules apply.
     */
    @Override
    public boolean itemCanBeEdited() {

    	if (!Feature.PLATINE_DETECTION.isAvailable()) {
    		return false;
    	}
    	
    	return super.itemCanBeEdited();
    }

    
    
    @Override
    public boolean allowsOperation(final byte p_operationType) {
    	
    	if (!Feature.PLATINE_DETECTION.isAvailable() 
    			&& (p_operationType == 1 || p_operationType == 2)) {
    		return false;
    	}
    	return super.allowsOperation(p_operationType);
    }


	/**
	 * Edition uses the theoretical system, so it is only possible once that system exists.
	 */
	@Override
	public boolean hasCartesianSystemForEdition() {

		if (m_theoricCartesian != null) {
			return true;
		}
		return false;
	}


	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		return m_theoricCartesian;
	}

	
	/**
	 * Manipulator axes are refused without a canvas and in the generic GC panels; other panels use
	 * the base rule.
	 */
	@Override
	public boolean allowsActionTypeManipulatorAxis(final RvEditMode.ActionType p_actionType, final int p_manipulatorAxis, final RvCanvas3D p_canvas) {

		if (p_canvas == null) {
    		return false;
    	}
		if( !(p_canvas.panel() instanceof RvElementGCGenericPanel )) {
			return super.allowsActionTypeManipulatorAxis(p_actionType, p_manipulatorAxis, p_canvas);
		}
		return false;
	}
	
	/** @return the actions of the item that the canvas allows */
	public RvEditMode.ActionType[] getAvailableActionTypes(RvCanvas3D canvas) {
		// Keeps only the possible action types that the canvas allows; null stays null.
		RvEditMode.ActionType[] types = getPossibleActionTypes();
		return types == null ? null : Arrays.stream(types).filter(t -> allowsActionType(t, canvas)).toArray(RvEditMode.ActionType[]::new);
	}

	@Override
	public IProperty.EditableState getEditable() {
		if(!Feature.PLATINE_DETECTION.isAvailable()) {
			return IProperty.EditableState.READ_ONLY;
		}
		return super.getEditable();
	}

	
	/**
	 * Always asks for the OCL optimisation.
	 */
	@Override
	public boolean needOptimisationOCL() {
		return true;
	}
}
//end RvElementGCItem
