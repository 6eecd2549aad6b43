/*
 * Models an earthing terminal as a single point carrying a local frame, with a theoretical frame
 * and a calculated frame. Each frame is shown as a sphere and a contour circle.
 * processTheoricData_DUM builds the theoretical sphere, and calculateInnerFields rebuilds the
 * contours, the vertex list and the calculated sphere from the two frames. Every editing path
 * changes m_calculatedCartesian and then calls calculateInnerFields: vertex drag, manipulator
 * move, point-cloud fit and initialisation from the theory. Loading from a text description or a
 * binary stream first restores the calculated frame, then runs the theoretical processing,
 * calculateInnerFields and processFitAlgoData_DUM in that order. Rendering, picking, distance and
 * bounding-box queries all combine the two sphere items.
 */
package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.volumes.RvSphereItem;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;

/**
 * The element is edited through one vertex, index 0, which is the origin of the calculated frame,
 * so a single click is enough to create it.
 */
public class RvEarthingTerminalItem extends RvElementGCItem {

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //                            METADATA
  //////////////////////////////////////////////////////////////////////////////////////////////////

  public static final int classId = 3503;

  /**
   * Number of points sampled on each contour circle; the theoretical and the calculated circles
   * both use this value.
   */
  public static final int nbSubdivSection = 32; // nombre de divisions de la section

  /**
   * Radius shared by both spheres and both contour circles, so the 3D spheres and the panel
   * polygons outline the same size.
   */
  public static final double rSphere = 0.05;
  public static final double rCone = 0.03;
  public static final double hCone = 0.08;

  /**
   * Built by processTheoricData_DUM from the theoretical center; stays null while no theoretical
   * frame has been read.
   */
  private RvSphereItem m_theoricSphereItem;
  /**
   * Created lazily by calculateInnerFields and then reused; clearRealData sets it back to null.
   */
  private RvSphereItem m_calculatedSphereItem;

  // Contours
  private List<Points.Point3f> m_calculatedCircle = new ArrayList<>();
  /**
   * Both lists are replaced by fixed-size Arrays.asList lists in calculateInnerFields;
   * clearRealData sets the calculated one to null.
   */
  private List<Points.Point3f> m_theoricCircle = new ArrayList<>();

  @Override
  public List<Points.Point3f> getTheoricRepresentation() {
    // Returns the stored list itself, not a copy; it is fixed-size once calculateInnerFields has
    // run, so callers cannot add points to it.
    return m_theoricCircle;
  }

  @Override
  public List<Points.Point3f> getCalculatedRepresentation() {
    // May return null after clearRealData until calculateInnerFields runs again with a calculated
    // frame.
    return m_calculatedCircle;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //                            METHODS
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public RvEarthingTerminalItem ()
  {
    super();
    // One click places the whole element; initializeRealStructureFromTheoric_DUM copies this count
    // into m_nbClicks to mark creation as complete.
    nbClicksNeededForCreation = 1;
  }
  public RvEarthingTerminalItem (RvAppState appState, RvProject project)
  {
    super(appState, project);
    nbClicksNeededForCreation = 1;
  }

  @Override
  public int classId() {
    return classId;
  }

  @Override
  @Reflect
  public String type() {
    return "Earthing Terminal";
  }

  @Override
  @Reflect
  public String getTranslatedName() {
    return RvTranslation.getString("ItemNames.ttc.EarthingTerminal"); //$NON-NLS-1$
  }

  @Override
  public String detailedFamily() {
    return family();
  }

  /**
   * It should be "FLOOR", "CEILING" or "WALL".
   */
  @Override
  public String getStructuralPosition() {
    // The y component of the theoretical normal is taken as the vertical. An empty string is
    // returned when there is no theoretical axis.
    final Vectors.Vector3d n = getTheoricAxisZ();
    if (n == null) return "";
    // Thresholds of ±0.9999 allow only a tiny tilt: n=(0,1,0) gives FLOOR, n=(0,-1,0) gives
    // CEILING, and n=(0,0.5,0.866) gives WALL.
    return n.y > 0.9999 ? "FLOOR"
        : (n.y < -0.9999 ? "CEILING" : "WALL");
  }

  @Override
  public RvConfigurationManager getDetectionEntryParameters(final String acquisitionKey, final RvConfigurationManager paramManager) {
    // The cast below fails with a ClassCastException if the "HELPER" entry set up by the parent is
    // of another type.
    final RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);

    // on paramètre spécifiquement l'algo HELPER (on part du principe qu'il existe !)
    final RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
    helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_platine);
    helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_platine);
    helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_platine);
    helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_platine);

    helper.boundingRectangleMinSize = 0;
    // The detection helper is asked to recompute orientation rather than trust the theoretical
    // one, and to refine the altitude.
    helper.trustTheoricOrientation = false;
    helper.refineAltimetryWithPrecision = true;
    helper.planeSearchInHistogramStrategy = 3;
    helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;
    // Smudging is enabled only for image-based detection; its range and hole parameters are set in
    // every case.
    helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_rails : false;
    helper.smudgeRange = RvDUS.smudgeRange_rails;
    helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_rails;
    helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_rails;

    return detectionEntryParamManager;
  }

  @Override
  public void processTheoricData_DUM(final RvMessageManager messageMgr)
  {
    /* 1. ON APPELLE LA SUPER classe */
    super.processTheoricData_DUM (messageMgr);
    // Stops when the parent produced no theoretical data manager, leaving the theoretical sphere
    // untouched.
    if (m_theoricDataManager == null) return;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // DATA THEORIQUES
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /* 2. on copie le nom du niveau*/
    String theoricSourceLocatorName = (String)m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
    // The locator name from the theory is copied only when none is set yet, so an existing name is
    // kept.
    if (sourceLocatorName() == null || sourceLocatorName().isEmpty()){
      setSourceLocatorName(theoricSourceLocatorName, /*bRebuildManipulatorAsWell4Pivot=*/false);
    }

    // il faut bien que ces fichiers soient lus, sinon ça revient à dire qu'il n'y a pas de données théoriques
    if (getTheoricCartesian() == null) return;

    // A new sphere is created on every call, replacing the previous one, and is centered on the
    // theoretical center.
    m_theoricSphereItem = new RvSphereItem (/*level=*/null, getRelatedProject());
    m_theoricSphereItem.setRadius_DUM(rSphere, false);
    m_theoricSphereItem.setCenter_raw(getTheoricCenter(), false);
    m_theoricSphereItem.setTransparency(0.5f, false);
    m_theoricSphereItem.doneCreating_DUM();
  }

  @Override
  public RvConfigurationManager getPositionComplianceManager() {
    final RvConfigurationManager mgr = new RvConfigurationManager();
    // Position compliance compares the theoretical frame and its U/V lengths with the calculated
    // frame.
    calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(),
        m_theoricCartesian, m_theoricLengthU, m_theoricLengthV,
        m_calculatedCartesian, getRelatedProject());
    return mgr;
  }

  @Override
  public boolean updateStructureAtGivenStage_modificationVertex(
                                                                final RvEditContextManager editContextManager,
                                                                final RvCanvas3D srcCanvas,
                                                                final RvPanelActionHelper.RvPanelMouseEvent me,
                                                                final int mousePosPivotX, final int mousePosPivotY,
                                                                final Points.Point3d clickedPoint, final boolean bIsAPointOfTheCloud, final RvLocator locator)
  {
    // Dragging the single vertex slides the calculated origin within the plane of a pivot frame,
    // under the mouse.
    boolean bSomethingWasDone = false; // ou mieux: est-ce que quelque chose a été fait ?
    //
    // ==========================================================================================
    // 1. Tester la cohérence
    // ==========================================================================================
    if (m_calculatedCartesian == null) return bSomethingWasDone;
    // Without an edit context or a structure modification manager nothing can be modified, so
    // false is returned.
    final RvConfigurationManager m_structureModificationManager
    = editContextManager!=null? editContextManager.getStructureModificationManager() : null;
        if (m_structureModificationManager == null) return bSomethingWasDone;
        //
        // ==========================================================================================
        // 2. Identifier les paramètres de la structure de modification
        // ==========================================================================================
        final RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
        // In an element panel the view's own frame gives the drag plane; elsewhere the frame
        // stored under "PIVOT CARTESIAN" is used.
        final boolean concederAsLoaded = displayContext.isElementGCPanel();

        RvCartesianSystem cartesian
        = concederAsLoaded? displayContext.getViewCartesianSystem(this)
            : (RvCartesianSystem)m_structureModificationManager.getConfigurationItem("PIVOT CARTESIAN");

            if (cartesian == null)
            {
              // The first drag event stores a copy of the calculated frame as pivot, so later
              // events of the same drag reuse that plane instead of the moving one.
              cartesian = new RvCartesianSystem(m_calculatedCartesian);
              m_structureModificationManager.setConfigurationItem("PIVOT CARTESIAN", cartesian);
            }
            // -------------------------------------------------------
            final RvPickRayParam pickRayParam
            = new RvPickRayParam(srcCanvas, new Points.Point2d(mousePosPivotX, mousePosPivotY), new Points.Point2d(me.mouseX, me.mouseY), getRelatedProject());
            // -------------------------------------------------------
            final Points.Point3d pivot = pickRayParam.getPointAtPivot();
            final Points.Point3d current = pickRayParam.getPointAt();
            Points.Point3d inter;
            // The current mouse ray is intersected with the plane through the pivot origin whose
            // normal is the pivot Z axis. A ray parallel to the plane gives null and aborts.
            inter = RvUtilGeom.intersectionDroitePlan(cartesian.getOrigin(), cartesian.axisZ_double(), current, pickRayParam.clickedDirection);
            if (inter == null) return bSomethingWasDone;

            // The ray at the drag start point is intersected with the same plane; a null result
            // aborts the move as well.
            final Points.Point3d interAtStart = RvUtilGeom.intersectionDroitePlan(cartesian.getOrigin(), cartesian.axisZ_double(), pivot, pickRayParam.clickedDirectionPivot);
            if (interAtStart == null) return bSomethingWasDone;

            // interAtStart plus the vector from interAtStart to inter equals inter. With
            // interAtStart=(1,0,0) and inter=(3,2,0), the vector is (2,2,0) and the new origin is
            // (3,2,0).
            m_calculatedCartesian.setOrigin(
                RvUtilGeom.additionne(interAtStart, RvUtilGeom.vecteur(interAtStart, inter))
                );

            // Reaching this point always means the origin moved, so the block below always runs.
            bSomethingWasDone = true;

            if (bSomethingWasDone)
            {
              // Fit results refer to the old position, so they are discarded before the shape is
              // invalidated and the derived fields are rebuilt.
              removeFitAlgoData_DUM(); // on supprime les données issues de l'algo de reconnaissance
              makeShapeObsolete();

              calculateInnerFields();
            }
            return bSomethingWasDone;
  }

  @Override
  public void calculateInnerFields (){

    // The parent fields are computed first; the contours below depend on the frames the parent
    // holds.
    super.calculateInnerFields ();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // DATA THEORIQUES
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    if (m_theoricCartesian == null) return;
    // Contours
    m_theoricCircle = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesian, rSphere, nbSubdivSection));
    //

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // REPERE REEL
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    if (m_calculatedCartesian == null) return;

    // stocker les mesures de position
    m_calculatedVertices = new ArrayList<>();
    m_calculatedVertices.add(m_calculatedCartesian.origin());
    m_realDataAvailable = true; // réactive l'affichage de la structure réelle

    // contour réel
    m_calculatedCircle = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesian, rSphere, nbSubdivSection));
    //

    if (m_calculatedSphereItem == null) m_calculatedSphereItem = new RvSphereItem (/*level=*/null, getRelatedProject());
    m_calculatedSphereItem.setRadius_DUM(rSphere, false);
    m_calculatedSphereItem.setCenter_raw(m_calculatedCartesian.origin(), false);
    m_calculatedSphereItem.setTransparency(0.5f, false);
    m_calculatedSphereItem.doneCreating_DUM();

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    m_manipulatorSize = 1.1f*(float)Math.max(m_theoricLengthU, m_theoricLengthV);

    // The spatial index link is refreshed after geometry changes so that picking sees the new
    // sphere.
    updateModelOctreeLink();
  }

  @Override
  public void addShapeBG( final BranchGroup bg
                        , final RvCanvas3D canvas
                        , final RvDEItemShapeManager mgrShapeBG) {

    // ------------------- Set up appearance -------------------

    final Color basisColor = getBasisColor();
    final boolean isPickable = isPickable();
    final int compliance = isAllCompliant(true);
    getBehaviorType(canvas.panel());

    // ----- on récupère le contexte d'affichage souhaité par le concepteur de la vue 3D
    final RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
    final boolean concederAsLoaded = displayContext.isElementGCPanel();

    // In an element panel the two circles are drawn as polygons; in other views the sphere items
    // are drawn instead.
    if (concederAsLoaded)
    {
      addPolygonShapeToBranchGroup ( bg, m_calculatedCircle, m_theoricCircle, /*innerPolygon=*/null, canvas,
                                     /*displayTheoric=*/RvDUS.displayTheoric, /*for2DCanvas=*/false, /*handlePatches=*/false, /*bForExport = */true,
                                     isPickable, /*subdivPrefix=*/"", true, isSelected(), isHovered(), compliance,
                                     /*overrideColor=*/basisColor, /*subGroupIndex=*/-1);
    }
    else
    {
      // paramètres d'affichage
      final String paramDrawStyle = compliance == 1? "CALCULATED COMPLIANT"
          : (compliance == 0? "CALCULATED NOT COMPLIANT" : "CALCULATED COMPLIANCE UNKNOWN");

      final Col3f col3f = RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, paramDrawStyle, null, canvas);
      // Falls back to the element's basis colour when the view has no material colour for that
      // style.
      final Color col = col3f!=null ? RvDisplay3DManager.getColor(col3f) : getBasisColor();


      // The theoretical sphere is added only when theory display is switched on and the sphere has
      // been built.
      if (RvDUS.displayTheoric && m_theoricSphereItem != null)
      {
        final RvDEItemShapeManager mgrShapeBGTheo = m_theoricSphereItem.createAndFillShapeManager(canvas, this/*handle patch by me*/);
        final BranchGroup shpTheo = mgrShapeBGTheo.itemBranchGroup;
        if (shpTheo!=null) bg.addChild(shpTheo);
      }

      if (m_calculatedSphereItem != null)
      {
        // The compliance colour is applied to the calculated sphere before each shape build, so it
        // always reflects the current status.
        m_calculatedSphereItem.setOverrideColor(col, false, false);
        m_calculatedSphereItem.setTransparency(0.5f, false);
        final RvDEItemShapeManager mgrShapeBGCalcSphere = m_calculatedSphereItem.createAndFillShapeManager(canvas, this);
        final BranchGroup shpCalcSphere = mgrShapeBGCalcSphere.itemBranchGroup;
        if (shpCalcSphere!=null) bg.addChild(shpCalcSphere);
      }
    }

    // Runs for both branches, after the sphere or polygon shapes have been added.
    addPickedElementSupportShapeIfNeeded(bg, canvas);
  }

  @Override
  public void drawOverlay ( final RvCanvas3D canvas, final Graphics2D draw )
  {
    // The current edit context is read without a null test, because the overlay uses its drag flag
    // below.
    final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    final Color colSelected   = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
    final Color colLocked     = Color.DARK_GRAY;
    RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);

    // paramètres d'affichage (contextuels)
    Color
    poigneeContourColor = Color.WHITE, // le contour doit ressortir davantage sur l'image que le remplissage
    poigneeFillColor = colLocked;


    // ----- on récupère le contexte d'affichage souhaité par le concepteur de la vue 3D
    final RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
    final boolean bIsEditable = isCurrentlyEditable(canvas.panel(), /*bIsIdentificationMode=*/false, true);
    displayContext.isElementGCPanel();

    if (bIsEditable)
    {
      // When the element is editable, the handle is filled with the selected colour and outlined
      // in the basis colour. Otherwise it keeps its white outline and dark grey fill.
      poigneeFillColor = colSelected;
      poigneeContourColor = getBasisColor();
    }

    //---------- on dessine les contours
    if (!editContextManager.mouseIsDragged)
      RvUtilJava2D.drawCircleVertex(getActualCenter(), selectedVertexIndex() == 0 ? 12 : 6, canvas, draw,
                                    poigneeContourColor, poigneeFillColor, true, true, RvDisplay3DManager.fillCompositeSelected);

    drawBaseOverlay(canvas, draw);
  }

  @Override
  public List<String> getMyInnerDescription ()
  {
    // The calculated frame is written as "CALCULATED CARTESIAN:: <frame>", the form
    // instantiateInnerFieldsWithThisDescription splits on "::".
    final List<String> lines = super.getMyInnerDescription();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // DONNEES STRUCTURELLES
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    if (m_calculatedCartesian != null)
      lines.add("CALCULATED CARTESIAN:: "+m_calculatedCartesian.getAsString());

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    return lines;
  }

  @Override
  public void instantiateInnerFieldsWithThisDescription (final List<String> lines, final RvSiteStructure siteStructure)
  {
    super.instantiateInnerFieldsWithThisDescription (lines, siteStructure);

    for (final String line : lines)
    {
      // "CALCULATED CARTESIAN:: abc" gives the tag "CALCULATED CARTESIAN" and data " abc", which
      // is trimmed later. A line with no "::", or with more than one, gets empty data.
      final String[] tmpSplit = line.split("::");
      final String tag = tmpSplit[0];   // le tag qui nous intéresse
      final String dataStr;
      if (tmpSplit.length==2) dataStr = tmpSplit[1];
      else                    dataStr = "";

      // The tag is compared untrimmed, so the text before "::" must match exactly; other tags are
      // left to the parent.
      switch (tag)
      {
      case "CALCULATED CARTESIAN"  : m_calculatedCartesian = new RvCartesianSystem(); m_calculatedCartesian.setFromString(dataStr.trim());   break;
      }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // COMPLEMENT D'INFORMATION ET TRAITEMENT DES DONNEES
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /********* TOPOLOGIE *********/

    /*** on construit la topologie théorique ***/
    processTheoricData_DUM (/*messageMgr=*/null);
    /*** on construit la topologie réelle ***/
    calculateInnerFields ();

    /*** on traite les données issues de l'algo de reconnaissance, s'il y en a ***/
    processFitAlgoData_DUM ();
  }

  @Override
  public double distanceToSigned_raw(final double x, final double y, final double z) {
    // The value with the smallest magnitude is kept with its sign. With dTheo=-0.02 and dCalc=0.1
    // the result is -0.02; with no sphere it stays +infinity.
    double d = Double.POSITIVE_INFINITY;
    if (m_theoricSphereItem != null) {
      final double dTheo = m_theoricSphereItem.distanceToSigned_raw(x, y, z);
      if (Math.abs(dTheo) < Math.abs(d))
        d = dTheo;
    }
    if (m_calculatedSphereItem != null) {
      final double dCalcSphere = m_calculatedSphereItem.distanceToSigned_raw(x, y, z);
      if (Math.abs(dCalcSphere) < Math.abs(d))
        d = dCalcSphere;
    }

    return d;
  }

  @Override
  public RvBoundingBox getBoundingBox() {
    // The box is the union of the valid sphere boxes and stays empty when neither sphere exists.
    final RvBoundingBox bb = new RvBoundingBox();

    if (m_theoricSphereItem != null) {
      final RvBoundingBox theoBB = m_theoricSphereItem.getBoundingBox();
      if (RvBoundingBox.isValid(theoBB))
        bb.add(theoBB);
    }
    if (m_calculatedSphereItem != null) {
      final RvBoundingBox calcSphereBB = m_calculatedSphereItem.getBoundingBox();
      if (RvBoundingBox.isValid(calcSphereBB))
        bb.add(calcSphereBB);
    }

    return bb;
  }

  @Override
  public List<Points.Point3d> getUtilSurface(final Points.Point3d eye) {
    // The calculated sphere takes priority; the theoretical one is used only when there is no
    // calculated sphere, and null when there is neither.
    if (m_calculatedSphereItem != null)
      return m_calculatedSphereItem.getUtilSurface(eye);

    if (m_theoricSphereItem != null)
      return m_theoricSphereItem.getUtilSurface(eye);

    return null;
  }

  @Override
  public int isAllCompliantOnlyMe_Default()
  {
    // The first value other than 1 is returned, checking X, Y, Z, U, V, N and UV in that order.
    // For example, X=1 and Y=0 returns 0 without querying Z. The result is 1 only when all seven
    // are 1.
    int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));
    if (val != 1) return val;
    val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));
    if (val != 1) return val;
    val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));
    if (val != 1) return val;
    val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U"));
    if (val != 1) return val;
    val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));
    if (val != 1) return val;
    val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));
    if (val != 1) return val;
    val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV"));
    if (val != 1) return val;

    return 1;
  }
  @Override
  public boolean initializeRealStructureFromTheoric_DUM() {
    // With a theoretical data manager the bounding frame is copied; otherwise the plain
    // theoretical frame is used. Without either, false is returned and nothing changes.
    RvCartesianSystem theoCartesianToConsider = m_theoricDataManager!=null? theoricBoundingCartesian() : m_theoricCartesian;
    if (theoCartesianToConsider == null) return false;

    m_calculatedCartesian = new RvCartesianSystem(theoCartesianToConsider);
    m_realDataAvailable = true;

    calculateInnerFields();

    // Setting the click count to the required number marks creation as finished, matching the
    // fully-created flag set below.
    m_nbClicks = nbClicksNeededForCreation;
    setFullyCreated(true); // cet élément EST décrit par un positionnement spatial et un axe
    return true;
  }


  @Override
  public int getHoveredVertexIndex(final int mouseX, final int mouseY, final RvCanvas3D canvas, final Points.Point3d eye, final double distanceThresholdPix) {
    if (m_calculatedCartesian!=null && getRelatedProject() != null){
      // The origin is copied and converted to common coordinates in that copy, so the stored frame
      // is not altered by the screen test.
      final Points.Point3d P = new Points.Point3d(m_calculatedCartesian.getOrigin());
      getRelatedProject().dataToCommon(P, false);

      final double d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, P.x, P.y, P.z, canvas, distanceThresholdPix);
      // An infinite pixel distance means not hovered; otherwise the only vertex, index 0, is
      // reported.
      return d2pix != Double.POSITIVE_INFINITY ? 0 : -1;
    }
    return -1;
  }

  @Override
  public RvConfigurationManager getCurrentProperties()
  {
    final RvConfigurationManager myReference = super.getCurrentProperties();

    // A copy of the calculated frame is stored under "PIVOT CARTESIAN", the key moveLive reads its
    // reference frame from.
    myReference.setConfigurationItem("PIVOT CARTESIAN", new RvCartesianSystem(m_calculatedCartesian));

    return myReference;
  }

  @Override
  public void moveLive (final RvManipulatorManager.RvManipulatorParams params, final Matrices.Mat4d mtxDelta)
  {
    // Each call recomputes the origin from the reference frame, so the result depends only on
    // mtxDelta and that reference, not on earlier calls.
    if (mtxDelta == null || params == null) return;

    // ==========================================================================================
    // 1. Tester la cohérence
    // ==========================================================================================
    if (m_calculatedCartesian == null) return;
    //
    // ==========================================================================================
    // 2. Identifier les paramètres de l'action de modification
    // ==========================================================================================
    final RvCartesianSystem refCartesian = (RvCartesianSystem)params.getReferencePropertyField("PIVOT CARTESIAN");
    if (refCartesian == null)   return;

    // ==========================================================================================
    // 3. Reporter l'action sur les composantes de l'élément
    // ==========================================================================================
    boolean bSomethingWasDone = false; // ou mieux: est-ce que quelque chose a été fait ?

    final RvEditMode.ActionType actionType = params.getActionType();
    // The action type is only checked for presence; every type moves the origin the same way.
    if (actionType == null) return;

    /** PRIMITIVE **/
    m_calculatedCartesian.setOrigin(RvTransformations.getTransformedPoint(refCartesian.getOrigin(), mtxDelta));
    // Only the origin is transformed; the frame's axes keep their orientation whatever rotation
    // mtxDelta contains.
    bSomethingWasDone = true;

    if (bSomethingWasDone)
    {
      // Here the fields are rebuilt before the fit data is removed, the reverse of the order used
      // in the vertex drag.
      makeShapeObsolete();

      calculateInnerFields();
      removeFitAlgoData_DUM(); // on supprime les données issues de l'algo de reconnaissance
    }
  }

  @Override
  public void writeBinarySpecificData(final @NotNull WriteBinaryParameters params) {
    super.writeBinarySpecificData(params);

    try  {
      final DataOutputStream dos = params.getDataOut();

      // The layout is a presence flag followed by the inner-to-parent matrix when present;
      // readBinarySpecificData reads the same sequence.
      boolean hasCalculatedCart = m_calculatedCartesian != null;
      dos.writeBoolean(hasCalculatedCart);
      if (hasCalculatedCart)
        RvMatrixTransformation.writeBinary(m_calculatedCartesian.getTransformInnerToParent(), dos);
    }
    catch (final Exception e) {
      // Write errors are logged and not rethrown, so the stream may be left with a partial record.
      Rvlog.logger.error(Rvlog.toString(e));
    }
  }

  @Override
  public boolean readBinarySpecificData(final DataInputStream dis, final String versionId, final String format) {
    super.readBinarySpecificData(dis, versionId, format);

    String currentV = versionId != null ? versionId : "V1.0";
    currentV = currentV.trim().toLowerCase();

    try  {
      // The matrix is read only when the flag is true; otherwise the previous calculated frame is
      // kept.
      if (dis.readBoolean()) {
        Matrices.Mat4f mat = RvMatrixTransformation.readBinary(dis, false);
        m_calculatedCartesian = new RvCartesianSystem(mat);
      }

      // The derived state is rebuilt in the same order as after a text description: theory, then
      // inner fields, then fit data.
      processTheoricData_DUM(/*messageMgr=*/null);
      calculateInnerFields();
      processFitAlgoData_DUM();

      return true;
    }
    catch (final Exception e) {
      // Read errors are logged only at debug level, and the method reports failure through false.
      Rvlog.logger.debug(Rvlog.toString(e));
    }
    return false;
  }

  @Override
  public Points.Point3f getCenter() {
    // The center is the calculated origin and is null until a calculated frame exists, even when a
    // theoretical one does.
    if (m_calculatedCartesian == null) return null;
    return m_calculatedCartesian.origin();
  }

  /*********************************
   * Export en fichier CSV
   **********************/
  @Override
  public Map<IProperty, String> getHeadersCSV(){
    // Headers are always added, even when getValuesAsMapStrings later supplies no values for these
    // columns.
    final Map<IProperty, String> vHeaders = super.getHeadersCSV();

    vHeaders.put(RvDEItem.ItemProperty.CENTER_X, "center.x");
    vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, "center.y");
    vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, "center.z");
    //
    vHeaders.put(EarthingTerminalProperty.DIR_X_X, "DirX.x");
    vHeaders.put(EarthingTerminalProperty.DIR_X_Y, "DirX.y");
    vHeaders.put(EarthingTerminalProperty.DIR_X_Z, "DirX.z");
    //
    vHeaders.put(EarthingTerminalProperty.DIR_Y_X, "DirY.x");
    vHeaders.put(EarthingTerminalProperty.DIR_Y_Y, "DirY.y");
    vHeaders.put(EarthingTerminalProperty.DIR_Y_Z, "DirY.z");
    //
    vHeaders.put(EarthingTerminalProperty.DIR_Z_X, "DirZ.x");
    vHeaders.put(EarthingTerminalProperty.DIR_Z_Y, "DirZ.y");
    vHeaders.put(EarthingTerminalProperty.DIR_Z_Z, "DirZ.z");

    return vHeaders;
  }

  @Override
  public Map<IProperty, String> getValuesAsMapStrings()
  {
    final Map<IProperty, String> vValues = super.getValuesAsMapStrings();

    // Without a calculated frame, the center and direction columns get no values.
    if (m_calculatedCartesian != null)
    {
      final Points.Point3f center = m_calculatedCartesian.origin();
      // The center and the three axes are converted from data coordinates to native coordinates
      // before formatting.
      final Points.Point3d centerReal = getRelatedProject().getCopyDataToNatif(center, true);

      final Vectors.Vector3f dirX = m_calculatedCartesian.axisX();
      final Vectors.Vector3f dirY = m_calculatedCartesian.axisY();
      final Vectors.Vector3f dirZ = m_calculatedCartesian.axisZ();
      final Vectors.Vector3d dirRealX = getRelatedProject().getCopyDataToNatif(dirX, true);
      final Vectors.Vector3d dirRealY = getRelatedProject().getCopyDataToNatif(dirY, true);
      final Vectors.Vector3d dirRealZ = getRelatedProject().getCopyDataToNatif(dirZ, true);



      RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_X, centerReal.x, vValues);
      RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Y, centerReal.y, vValues);
      RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Z, centerReal.z, vValues);
      //
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_X_X, dirRealX.x, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_X_Y, dirRealX.y, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_X_Z, dirRealX.z, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Y_X, dirRealY.x, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Y_Y, dirRealY.y, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Y_Z, dirRealY.z, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Z_X, dirRealZ.x, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Z_Y, dirRealZ.y, vValues);
      RvUtilFormat.addStringMapExport(EarthingTerminalProperty.DIR_Z_Z, dirRealZ.z, vValues);

    }

    return vValues;
  }

  @Override
  public boolean fitToPointCloud()
  {
    if (!realDataAvailable()) return false;

    if (m_calculatedCartesian == null) return false;

    boolean bSomethingWasDone = false;

    // ------- etape 1. le positionnement -------------------------------------------------------------

    final RvPointCloudNormalCalculator normalCalc
    = RvPointCloudNormalCalculator.getLocalNormal(m_calculatedCartesian.getOrigin(), getRelatedProject(), 0.1, RvProjectManager.getAllLoadedSpatialIndexingHelpers(), 2, null, false, 0, true, true);
    if (normalCalc != null && normalCalc.normal != null && normalCalc.score < 0.01)
    {
      // on aligne le repère sur la normale locale puis on le recale sur le barycentre
      m_calculatedCartesian = m_calculatedCartesian.getAdjustedCartesian(m_calculatedCartesian.getOrigin(), normalCalc.normal);

      final double baryZ = m_calculatedCartesian.getLocalZ(normalCalc.barycenter);
      m_calculatedCartesian.setOrigin(m_calculatedCartesian.localToGlobal(0, 0, baryZ));
      bSomethingWasDone = true;
    }
    // ------------------------------------------------------------------------------------------------

    if (!bSomethingWasDone) return false;

    makeShapeObsolete();
    calculateInnerFields();

    return true;
  }

  //////////////////////////////////////////////////////////////////////////////////////
  //
  // PROPERTIES (Relatives à la borne de terre)
  //
  ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Lecture/Ecriture (PROPS)
   * ---------------------------
   */
  public enum EarthingTerminalProperty implements IProperty {
    /**
     * All nine enum values are the components of the three calculated axes, exported in native
     * coordinates.
     */
    DIR_X_X(TypeField.LENGTH), DIR_X_Y(TypeField.LENGTH), DIR_X_Z(TypeField.LENGTH),
    DIR_Y_X(TypeField.LENGTH), DIR_Y_Y(TypeField.LENGTH), DIR_Y_Z(TypeField.LENGTH),
    DIR_Z_X(TypeField.LENGTH), DIR_Z_Y(TypeField.LENGTH), DIR_Z_Z(TypeField.LENGTH);

    private TypeField m_typeField;

    EarthingTerminalProperty(final TypeField typeField) {
      m_typeField = typeField;
    }

    @Override
    public TypeField getTypeField() {return m_typeField;}
  }

  @Override
  public Stream<IProperty> getAllPropertiesStream() {
    return Stream.concat(super.getAllPropertiesStream(),
                         Stream.of(EarthingTerminalProperty.values()));
  }

  @Override
  public Object getValue(final IProperty prop) {
    // Properties other than these are delegated to the parent. These nine have no getter here: the
    // call logs an error and returns null, and their values reach exports through
    // getValuesAsMapStrings.
    final EarthingTerminalProperty propEATR = prop.as(EarthingTerminalProperty.class);
    if (propEATR == null) return super.getValue(prop);

    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
    return null;
  }

  @Override
  public boolean setValueDirect(final IProperty prop, final Object newValue, final boolean bFireEvents) {
    final EarthingTerminalProperty propEATR = prop.as(EarthingTerminalProperty.class);
    // Like getValue, the nine direction properties cannot be set: the call logs an error and
    // returns false.
    if (propEATR == null) return super.setValueDirect(prop, newValue, bFireEvents);
    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
    return false;
  }

  @Override
  public List<Pair<String, String>> getExportProperties(final String stype) {
    // The columns come in a fixed order. Missing metadata gives an empty string, so every row has
    // the same number of entries.
    final List<Pair<String, String>> properties = new ArrayList<>();
    properties.add(new Pair<>("ECS code", getUniqueReference()));
    final List<String> metadataKeys = new ArrayList<>();
    metadataKeys.add("GType");
    metadataKeys.add("Information Source");

    for (final String key : metadataKeys) {
      final String val = getStringMetadata(key);
      properties.add(new Pair<>(key, val != null ? val : ""));
    }

    properties.add(new Pair<>("Status", getUniqueRefWorkflowStatus()));
    properties.add(new Pair<>("Comments", getUniqueRefComments()));
    properties.add(new Pair<>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING")));
    properties.add(new Pair<>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
    properties.add(new Pair<>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
    properties.add(new Pair<>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
    properties.add(new Pair<>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
    properties.add(new Pair<>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
    properties.add(new Pair<>("D: N (mm)", getStringUniqueRefDACNoUnit("ASK_D_N_MILLI")));
    // The column labelled IR is filled from the UV deviation key.
    properties.add(new Pair<>("D: IR (mm)", getStringUniqueRefDACNoUnit("ASK_D_UV_MILLI")));
    return properties;
  }

  @Override
  public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(final Points.Point3d eye, final Vectors.Vector3d dir) {
    // Both spheres are ray-cast, and the hit closest to the eye is kept. The result is null when
    // the element is invalid or neither sphere is hit.
    if (!isValid()) return null;

    IRvMutableSpatialIndexingRecord rec = null;

    if (m_theoricSphereItem != null) {
      final IRvMutableSpatialIndexingRecord rec2 = m_theoricSphereItem.getRayCastedSurfaceElement_raw(eye, dir);

      if (rec2 != null)
        if (rec == null || RvUtilGeom.distance(eye, rec2.getCoordsD()) < RvUtilGeom.distance(eye, rec.getCoordsD()))
          rec = rec2;
    }

    if (m_calculatedSphereItem != null) {
      final IRvMutableSpatialIndexingRecord rec2 = m_calculatedSphereItem.getRayCastedSurfaceElement_raw(eye, dir);

      if (rec2 != null)
        if (rec == null || RvUtilGeom.distance(eye, rec2.getCoordsD()) < RvUtilGeom.distance(eye, rec.getCoordsD()))
          rec = rec2;
    }

    return rec;
  }

  @Override
  public void clearRealData(final boolean clearRealData) {
    // The calculated state is cleared before the parent runs; calculateInnerFields recreates the
    // sphere and circle once a calculated frame is set again.
    m_calculatedSphereItem = null;
    m_calculatedCircle = null;
    m_calculatedCartesian = null;

    super.clearRealData(clearRealData);
  }
}
