/*
 * Finds a cylinder in a point cloud around a pivot point, and can then lengthen it and turn it
 * into a multi-segment tube. A detection job enters through detectCylinder, which configures an
 * RvAlgoDetectionHelperCylinder, runs detectCylinderOrTubeItem and fires progress events. The
 * helper carries the pivot, the imposed axis and bounds, the spatial indexes, the message manager
 * and the termination flag through the stages. The seed search estimates candidate axes, builds
 * search frames, and keeps the frame whose circle slices form the longest straight line.
 * Stretching then walks each end outward chunk by chunk: point histograms decide where to stop and
 * slice circles re-aim the axis. RvAlgoTubeDetection can propagate the result afterwards.
 */
package algo.detection;

import algo.segmentation.IRvVoxel;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvVoxelGrid;
import algo.segmentation.RvVoxelRegionGrowthResult;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import notifications.NoNotificationAtAll;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Point3;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvUtilFile;
import util.debug.StopWatch;
import util.gen.RvBoundingBox;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimSphere;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudNormalCalculator;
import util.pointcloud.RvUtilPointCloud;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import lorranix.RegionContainer;

/**
 * Used to detect cylinders and tubes.
 */
public class RvAlgoCylinderDetection {

    /**
     * - false: si on fait une detection de cylindre direct (le
     * searchAxis seed est donc une zone dont on connait a peu pres
     * la longueur)
     * - true: si on fait une detection de tube: on va utiliser la
     * position en cours du tube comme le searchAxis (une derniere
     * etape est deja soit meme capable de donner un meilleur searchAxis)
     */
    public static final boolean SETTING_REFINE_SEARCH_AXIS_FIRST = false;

    /**
     * - true: si on fait une detection de cylindre direct (le
     * searchAxis seed est donc une zone dont on connait a peu pres
     * la longueur)
     * - true: si on fait une detection de tube
     */
    public static final boolean SETTING_REFINE_SEARCH_AXIS_FINAL = true;

    public static final boolean SETTING_CHECK_TUBE_VALIDITY = false;

    /**
     * Outcome of one stretch chunk from tryLittleExtension. It holds the frame the chunk was
     * searched in, the extension accumulated before the chunk, the length kept (newExtensionIndex
     * times histoStep), the bin size and bin count, and the circles found in the chunk's slices.
     * doStretchIncremental_NEW compares newExtensionIndex with histoSize-1 to learn whether the
     * chunk ran to its end.
     */
    public record CylinderExtensionResult(
            @NotNull RvCartesianSystem extensionCartesian,
            double totalExtensionSoFar,
            double extensionRetenue,
            double histoStep,
            int histoSize,
            int newExtensionIndex,
            List<RvCircleSearchElement> circlesFound
    ) {
        @NotNull
        public RvCartesianSystem extensionCartesian() {
            return extensionCartesian;
        }
    }
    /**
     * Mutable at runtime. findExistingTubeExtension reads it on each call to choose between the
     * GPU search, which tries five shifted pivots, and the CPU multi-direction search.
     */
    public static boolean SETTING_USE_GPU = false;
    /**
     * detectCylinderBody passes this flag to detectCylinderSeed as its bUseGPU argument.
     */
    public static boolean SETTING_USE_GPU_SEED_DETECTION = false;

    /**
     * High-quality and poor-quality ratio pairs. For both the radius and the centre offset, the
     * poor-quality limit (0.20) is 2.5 times the high-quality one (0.08).
     */
    public static final double offsetRadiusAllowedRatio_highQuality = 0.08;
    public static final double offsetRadiusAllowedRatio_poorQuality = 0.20;
    public static final double offsetCenterAllowedRatio_highQuality = 0.08;
    public static final double offsetCenterAllowedRatio_poorQuality = 0.20;

    /**
     * Fluent option set attached to a detection job as its userData. Every setter returns this so
     * calls can chain, and detectCylinder reads the private fields directly from the enclosing
     * class. An instance built with no setter call gives the same defaults detectCylinder uses
     * when the job carries no parameters.
     */
    public static class RvAlgoCylinderDetectionUserParameters {
        // bVerbose: si on retourne un message au sujet d'enchainemment des actions
        private boolean bVerbose = false;

        // bTryToStrech: si on va chercher le tube de chaque cote de la graine
        private boolean bTryToStrech = false;

        // bTryToPropagate: si on va chercher des coudes et des prolongemments
        private boolean bTryToPropagate = false;

        // if the detection operation should be updated on the fly
        private boolean bUpdateDEOnTheFly = false;

        // arguments pour mise a jour
        private boolean bShowIn3D = true;
        /**
         * Display defaults: shown in 3D and in the Pov view, hidden in the top view. They become
         * the RvElementStatusFlag of the item when it is added to the DE.
         */
        private boolean bShowInPovView = true;
        private boolean bShowInTopView = false;

        // select the result if found
        private boolean bSelectResult = false;

        // donnees auxiliaires
        private Vector3d imposedSearchAxis = null;
        /**
         * Filled only through imposedSearchAxis(...). Each matching RefProject tells in which
         * project the coordinate is expressed; getSearchCartesians converts the axis out of its
         * project with RvProjectManager.getVector.
         */
        private Point3d imposedBoundaryC1 = null;
        private Point3d imposedBoundaryC2 = null;
        private RvProject imposedSearchAxisRefProject = null;
        private RvProject imposedBoundaryC1RefProject = null;
        private RvProject imposedBoundaryC2RefProject = null;

        public RvAlgoCylinderDetectionUserParameters verbose(boolean b) {
            this.bVerbose = b;
            return this;
        }

        /**
         * Call order matters here: tryToStretch(false) after tryToPropagate(true) clears the
         * stretch flag. detectCylinder still forces stretching back on whenever propagation is on.
         */
        public RvAlgoCylinderDetectionUserParameters tryToStretch(boolean b) {
            this.bTryToStrech = b;
            return this;
        }

        public RvAlgoCylinderDetectionUserParameters tryToPropagate(boolean b) {
            this.bTryToPropagate = b;
            // Turning propagation on also turns stretching on. Turning propagation off leaves the
            // stretch flag as it was.
            if (bTryToPropagate)
                this.bTryToStrech = true; // if Tube Propagating, then Tube Stretching...
            return this;
        }

        /**
         * When true, detectCylinderOrTubeItem adds the body to the DE as soon as it is found, and
         * each stretch step refreshes the body's shape as it goes.
         */
        public RvAlgoCylinderDetectionUserParameters updateDEOnTheFly(boolean b) {
            this.bUpdateDEOnTheFly = b;
            return this;
        }

        public RvAlgoCylinderDetectionUserParameters showIn3D(boolean b) {
            this.bShowIn3D = b;
            return this;
        }

        public RvAlgoCylinderDetectionUserParameters showInPovView(boolean b) {
            this.bShowInPovView = b;
            return this;
        }

        public RvAlgoCylinderDetectionUserParameters showInTopView(boolean b) {
            this.bShowInTopView = b;
            return this;
        }

        /**
         * When true, detectCylinder selects the finished item through the current
         * RvSelectionManager.
         */
        public RvAlgoCylinderDetectionUserParameters selectResult(boolean b) {
            this.bSelectResult = b;
            return this;
        }

        /**
         * Sets all six values at once, nulls included. detectCylinder copies the axis only when it
         * is non-null, and copies the boundary points only when both are non-null, so a single
         * boundary point is ignored.
         */
        public RvAlgoCylinderDetectionUserParameters imposedSearchAxis(Vector3d imposedSearchAxis,
                                                                       Point3d imposedBoundaryC1, Point3d imposedBoundaryC2,
                                                                       RvProject imposedSearchAxisRefProject,
                                                                       RvProject imposedBoundaryC1RefProject,
                                                                       RvProject imposedBoundaryC2RefProject) {
            this.imposedSearchAxis = imposedSearchAxis;
            this.imposedBoundaryC1 = imposedBoundaryC1;
            this.imposedBoundaryC2 = imposedBoundaryC2;
            this.imposedSearchAxisRefProject = imposedSearchAxisRefProject;
            this.imposedBoundaryC1RefProject = imposedBoundaryC1RefProject;
            this.imposedBoundaryC2RefProject = imposedBoundaryC2RefProject;
            return this;
        }
    }

    /**
     * Runs one detection job from start to finish. It returns a status message only when the job's
     * parameters ask for verbose output, and null otherwise. It copies the job fields into a fresh
     * helper, applies the user parameters, fires an ONGOING progress event and calls
     * detectCylinderOrTubeItem. It then names, annotates and optionally selects the result before
     * firing DONE_SUCCESS or DONE_FAIL. ctr only feeds the default name CYL_<ctr>.
     */
    public static String detectCylinder(
            RvDetectionFactory.RvDetectionJob event,
            int ctr,
            Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
        // collect arguments
        List<RvSpatialIndexingHelper> SIHs = event.spatialIndexingHelpers;
        Points.Point3d pivot = event.pivot;
        RvProject pivotRefProject = event.pivotRefProject;  // this can be null
        boolean bFilteredWithMask = event.bFilteredWithMask;
        int mask = event.mask;
        Path algoResultDirectory = event.algoResultDirectory;
        Object specificData = event.userData;
        RvGroupStructureNode parentGsNode = event.parentGsNode;

        // The radius limits come from global settings, not from the job. The helper constructor
        // receives them, and they are set again on circleSearchParam when user parameters are
        // present and the constraint is on.
        boolean bUseRadiusConstraint = RvAlgoSettings.useCylRadiusConstraint;
        double rMin = RvAlgoSettings.cylRadiusAllowedMin;
        double rMax = RvAlgoSettings.cylRadiusAllowedMax;

        // Create helper
        RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(event, bUseRadiusConstraint, rMin, rMax);
        helper.setSearchPivot(pivot, pivotRefProject);
        helper.addSpatialIndexingHelpers(SIHs);
        helper.algoResultPath = algoResultDirectory;
        helper.calculatedCylinder = null;

        // minecraftMode is switched on for every job started through this method.
        helper.minecraftMode = true;
        String itemName = "CYL_" + ctr;

        /*** custom user arguments ***/
        helper.sourceCylinder = null;
        // Start with no source cylinder and with stretching and propagation off; only the user
        // parameters below can turn the two flags on.
        helper.calculatedCylinder = null;
        helper.bTryToStrech = false;
        helper.bTryToPropagate = false;
        // Items added from this entry point are handed to processAddItem with database storage
        // requested.
        boolean bStoreInDB = true;

        // The assert states the expected type. With assertions off, any other type falls back to
        // the default parameters.
        assert (specificData instanceof RvAlgoCylinderDetectionUserParameters) : "Should be type of RvAlgoCylinderDetectionUserParameters";
        // Any other userData type, including null, leaves userData null here, so the job runs with
        // the default parameters created just below.
        RvAlgoCylinderDetectionUserParameters userData = (specificData instanceof RvAlgoCylinderDetectionUserParameters)
                ? (RvAlgoCylinderDetectionUserParameters)specificData : null;
        if (userData != null) {
            helper.bTryToStrech = userData.bTryToStrech;
            helper.bTryToPropagate = userData.bTryToPropagate;
            if (helper.bTryToPropagate) {
                helper.bTryToStrech = true; // if Tube Propagating, then Tube Stretching...
            }
            // circleSearchParam receives the radius window only when the setting enables it;
            // otherwise it keeps what the constructor gave it.
            if (bUseRadiusConstraint) {
                helper.circleSearchParam.set(bUseRadiusConstraint, rMin, rMax);
            }
            if (userData.imposedSearchAxis != null) {
                helper.imposedSearchAxis = userData.imposedSearchAxis;
                helper.imposedSearchAxisRefProject = userData.imposedSearchAxisRefProject;
            }
            // detectCylinderBody needs both boundary points, because it projects the pair onto the
            // found axis to clamp the cylinder's ends.
            if ((userData.imposedBoundaryC1 != null) && (userData.imposedBoundaryC2 != null)) {
                helper.imposedBoundaryC1 = userData.imposedBoundaryC1;
                helper.imposedBoundaryC2 = userData.imposedBoundaryC2;
                helper.imposedBoundaryC1RefProject = userData.imposedBoundaryC1RefProject;
                helper.imposedBoundaryC2RefProject = userData.imposedBoundaryC2RefProject;
            }
        }
        // From here on userData is non-null, so the verbose, display and selection flags can be
        // read without checks.
        if (userData == null) {
            userData = new RvAlgoCylinderDetectionUserParameters();
        }

        String returnMsg = "";

        RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube(event);
        progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
        // A job cancelled before the work starts still reports DONE_FAIL, so listeners see it
        // finish.
        if (event.isTerminated()) {
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
            returnMsg = "Job terminated";
            RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
            return userData.bVerbose ? returnMsg : null;
        }

        progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
        RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));

        helper.messageManager.logMessage("DETECTION",
                "Start cylinder or tube detection", true);

        // This entry point uses no exclusion volumes. null is passed down as the exclusion list,
        // including to the fit computation.
        List<RegionContainer> outsideTheseVolumes = null;

        // do the calculation here
        StopWatch stopWatch = new StopWatch();
        // Works on the helper built above. It returns a cylinder, a tube when propagation
        // succeeds, or null on failure or cancellation.
        RvDEItem detectedItem = detectCylinderOrTubeItem(helper, outsideTheseVolumes, bFilteredWithMask, mask, parentGsNode,
                temporarilyLoadedOctreeNodes, userData.bUpdateDEOnTheFly, bStoreInDB,
                userData.bShowIn3D, userData.bShowInPovView, userData.bShowInTopView, "\t");

        helper.messageManager.logMessage("DETECTION",
                "Total cylinder or tube detection took " + Rvlog.durationMilli(stopWatch.getElapsed()),
                true);

        // update the progress info : end
        progressInfo = new RvDetectionProgressInfoTube(event);
        progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);

        if (detectedItem == null) {
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
            returnMsg = "Aucun cylindre détecté";

        } else {
            // Ok, calculate some parameters (at least for testing purposes)
            helper.messageManager.logMessage("DETECTION", "Now compute fit results.", true);
            stopWatch = new StopWatch();
            // The fit is computed over the same spatial indexes and mask as the detection, and its
            // text is stored as metadata. A null fit only skips the metadata.
            RvMeanSquareFitParameters fitResults = detectedItem.computeFitResults(helper.getSpatialIndexingHelpers(),
                    outsideTheseVolumes, bFilteredWithMask, mask);
            if (fitResults != null) {
                String str = fitResults.toString();
                detectedItem.addMetadata("meanSquareFitParameters", str, /* beforeHand */false);
                helper.messageManager.logMessage("DETECTION", "Fit results: " + str, true);
            }
            helper.messageManager.logMessage("DETECTION",
                    "Fit results computation took " + Rvlog.durationMilli(stopWatch.getElapsed()),
                    true);

            // A non-empty job name replaces CYL_<ctr>.
            if (!RvUtil.isNullOrEmpty(event.name)) {
                itemName = event.name;
            }
            // For cylinders, the job name is used as a MessageFormat pattern whose {0} is the
            // diameter converted from metres to inches with one decimal. For example, a 0.1524 m
            // diameter is formatted from 6 inches.
            if (detectedItem instanceof RvGenericCylinderItem) {
                float diameter = ((RvGenericCylinderItem)detectedItem).getDiameter(false);
                RvMeasurement<UnitOfLength> rvMeasurement = new RvMeasurement<>(UnitOfLength.METRE, diameter);
                itemName = MessageFormat.format(((event.name != null) ? event.name : ""),
                        rvMeasurement.convertTo(UnitOfLength.INCH).prettyPrint(1));
            }
            detectedItem.name(itemName, true);

            // Notifies the item's project group structure that the job's parent node changed,
            // without propagating to ancestor nodes.
            if ((detectedItem.getRelatedProject() != null) &&
                    (detectedItem.getRelatedProject().getGroupStructure() != null)) {
                detectedItem.getRelatedProject().getGroupStructure().fireEvent(
                        RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, /* withAscendingPropagation */false);
            }
            // select the result
            if (userData.bSelectResult) {
                RvSelectionManager.getCurrent().selectElement(detectedItem);
            }

            // update the progress info : end
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);

            // Length and pipe count for the progress report. A tube gives its total length and one
            // pipe per segment, so 4 vertices give 3 pipes; a cylinder gives its height and 1.
            double totalLength = (detectedItem instanceof RvGenericTubeItem) ?
                    ((RvGenericTubeItem)detectedItem).getTotalLength() : ((RvGenericCylinderItem)detectedItem).getHeight(false);
            int nbPipes = (detectedItem instanceof RvGenericTubeItem) ?
                    ((RvGenericTubeItem)detectedItem).nbCalculatedVertices()-1 : 1;

            progressInfo.setLength(totalLength);
            progressInfo.setNbPipes(nbPipes);
            progressInfo.setUserData(detectedItem);

            returnMsg = "Détection terminée";
        }

        // fire the complete event
        RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));

        // send notification to the log file
        Rvlog.logger.debug("Détection tuyauterie : " + returnMsg);

        // Null unless verbose, whatever the outcome.
        return userData.bVerbose ? returnMsg : null;
    }

    //
    // Detect a Tube or a Cylinder
    //
    // entry point for a 'tube' or a 'cylinder' scan
    public static RvDEItem detectCylinderOrTubeItem(@NotNull RvAlgoDetectionHelperCylinder helper,
                                                    List<RegionContainer> outsideTheseVolumes,
                                                    boolean bFilteredWithMask,
                                                    int mask,
                                                    RvGroupStructureNode parentGsNode,
                                                    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
                                                    boolean bUpdateDEOnTheFly,
                                                    boolean bStoreInDB,
                                                    boolean bShowIn3D,
                                                    boolean bShowInPovView,
                                                    boolean bShowInTopView,
                                                    @NotNull String logMessagePrefix) {

        // Builds the body cylinder and stretches it when helper.bTryToStrech is set. When
        // helper.bTryToPropagate is set, it then swaps the body for a two-vertex tube that
        // RvAlgoTubeDetection extends. Returns the cylinder, the tube, or null on failure or
        // termination. Without a parent node, the active project's default group decides the
        // destination project.
        StopWatch stopWatch = new StopWatch();

        RvGroupStructureNode parentGsNodeNotNull = parentGsNode;
        if (parentGsNodeNotNull == null) {
            IRvProject activeProject = RvSelectionManager.getActiveProject();
            RvDE activeDE = (activeProject != null)
                    ? activeProject.getDE() : null;
            parentGsNodeNotNull
                    = (activeDE != null) && (activeDE.getDefaultGroup() != null)
                    ? activeDE.getDefaultGroup().getGroupStructureNode() : null;
        }

        RvProject destProject = (parentGsNodeNotNull != null) ? parentGsNodeNotNull.getRelatedProject() : null;

        // 1st step tries to find a suitable 'first tube' to start the whole adventure
        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + "Starting body detection", true);

        // The body is detected without its own stretch and without being added to the DE. Both
        // steps happen in this method instead, so stretching follows helper.bTryToStrech and
        // insertion follows this method's flag. The -1 radius means no radius proposition.
        boolean bTryToStretchSeed = false;
        RvGenericCylinderItem cyl = detectCylinderBody(helper, outsideTheseVolumes, bFilteredWithMask, mask, -1.0,
                bTryToStretchSeed, /* bUpdateDEOnTheFly */ false, parentGsNodeNotNull, temporarilyLoadedOctreeNodes,
                bStoreInDB, bShowIn3D, bShowInPovView, bShowInTopView, logMessagePrefix + "\t");


        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + "Body detection took: " + Rvlog.durationMilli(stopWatch.getElapsed()),
                true);

        if (cyl == null) {
            return null;
        }
        // Termination is checked after each long stage, so a cancelled job returns null instead of
        // inserting or stretching.
        if (helper.isTerminated())
            return null;

        /**** insert inside the DE ? ****/
        if (bUpdateDEOnTheFly) {
            // Insertion needs a destination project with both a DE and a group structure.
            // Otherwise the cylinder stays outside the DE and is still returned.
            if ((destProject != null) && (destProject.getDE() != null) && (destProject.getGroupStructure() != null)) {
                destProject.getDE().processAddItem(cyl, parentGsNodeNotNull,
                        new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView),
                        bStoreInDB, /* fromListIndex */ -1, /* dataStoreCode */ null);
                destProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, /* withAscendingPropagation */false, cyl);
            }
        }

        /** 1st step: try to stretch the initial tube as far as possible **/
        if (helper.bTryToStrech) {
            stopWatch = new StopWatch();

            // Stretch debug output goes under <algoResultPath>/seed/side_<i>/Stretch. Without a
            // result path, no debug path is passed on.
            Path extentSearchPath = (helper.algoResultPath != null) ? helper.algoResultPath.resolve("seed") : null;

            // Side 0 grows from C1 against the axis and side 1 grows from C2 along it. The second
            // side starts from the cylinder as already changed by the first.
            for (int iSide=0; iSide<2; iSide++) {
                Path sideStretchResultPath = (extentSearchPath!=null) ? extentSearchPath.resolve("side_" + iSide).resolve("Stretch") : null;
                doStretchIncremental_NEW(iSide, cyl, outsideTheseVolumes,
                        helper.getSpatialIndexingHelpers(), helper.circleSearchParam, bFilteredWithMask, mask, bUpdateDEOnTheFly,
                        sideStretchResultPath, helper, logMessagePrefix + "\t");
            }

            helper.messageManager.logMessage("DETECTION",
                    logMessagePrefix + "Seed stretching took: " + Rvlog.durationMilli(stopWatch.getElapsed()),
                    true);

            // Msg
            String msg = "\t" + "Cylinder: axis = " + RvUtil.getStringCoordinatesNoUnit(cyl.getAxis(false), " ")
                    + ", r = " + RvUtil.getStringDistanceNumberOnly(cyl.getRadius(false))
                    + ", h = " + RvUtil.getStringDistanceNumberOnly(cyl.getHeight(false));
            helper.messageManager.logMessage("DETECTION", logMessagePrefix + msg, true);
        }

        // if we will not try to attempt to propagate the tube, then stop here right now
        if (!helper.bTryToPropagate) {
            // Without propagation, the stretched cylinder is the result.
            return cyl;
        }
        if (helper.isTerminated())
            return null;

        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + "Starting tube propagation", true);

        /** 2nd step: recreate a tube from a "fused" form of the body + its stretchings **/
        stopWatch = new StopWatch();

        // The tube starts as the body's two end centres with the body's radius, so a single
        // segment covers the stretched length.
        RvGenericTubeItem tube = new RvGenericTubeItem(/* name */ null, cyl.getRelatedProject());

        List<Point3d> vertices = new ArrayList<>();
        vertices.add(cyl.getCenter_double(/* side */ 0, /* vCart */false));
        vertices.add(cyl.getCenter_double(/* side */ 1, /* vCart */false));
        tube.setGeometry_DUM(vertices, /* radius */0.5f * cyl.getDiameter(false));
        tube.doneCreating_DUM();

        // creation successful: now delete the body
        List<RvDEItem> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(cyl);
        // The body is deleted through the application state before the tube is added. With no
        // current app state, the body stays.
        if (RvAppState.getCurrent() != null) {
            RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
        }

        // add the new tube
        if ((destProject != null) && (parentGsNode != null) && (destProject.getDE() != null) && (destProject.getGroupStructure() != null)) {
            // The tube is added only under the caller's parentGsNode, not under the fallback node,
            // and it takes the body's display flags.
            destProject.getDE().processAddItem(tube, parentGsNode,
                    new RvElementStatusFlag(cyl.isDrawnOn3DView(),cyl.isDrawnOnPovView(),cyl.isDrawnOnTopView()),
                    bStoreInDB, /* fromListIndex */ -1, /* dataStoreCode */ null);
            destProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, /* withAscendingPropagation */false);
        }

        // - snap onto a tube bend if any
        // - snap onto a straight extension
        boolean bUpdateOnTheFlyInThisMethod = true;
        // Propagation updates the DE on the fly itself and returns the number of extensions found,
        // or -1 when the tube must be discarded. A result of 0 keeps the single-segment tube.
        int nbExtensionsFound = RvAlgoTubeDetection.propagateTubeItem(helper, tube, outsideTheseVolumes,
                bFilteredWithMask, mask, temporarilyLoadedOctreeNodes,
                bUpdateOnTheFlyInThisMethod,
                true,
                true,
                logMessagePrefix);

        // something went wrong: we finally discard the item
        if (nbExtensionsFound == -1) {
            // On -1 the tube is deleted the same way the body was, and the method returns null.
            itemsToDelete = new ArrayList<>();
            itemsToDelete.add(tube);
            if (RvAppState.getCurrent() != null) {
                RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
            }
            tube = null;
        }

        // refresh the display
        if (tube != null) {
            // Fires a data-modified event and a shape recalculation so that the propagated
            // geometry is displayed.
            tube.fireEventSpecificDataModified(false);
            tube.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        }

        return tube;
    }//endMethod

    /**
     * Finds a seed cylinder at the helper's pivot and clamps it to the imposed bounds when not
     * stretching. It then either writes the geometry into helper.sourceCylinder or keeps it as a
     * new item, and optionally stretches both ends. Returns the updated source cylinder or the new
     * item. Returns null when the seed fails, the projects disagree, or the job is terminated.
     * aboutThisRadius is a radius proposition, with -1 meaning none.
     */
    public static RvGenericCylinderItem detectCylinderBody(@NotNull RvAlgoDetectionHelperCylinder helper,
                                                           List<RegionContainer> outsideTheseVolumes,
                                                           boolean bFilteredWithMask,
                                                           int mask,
                                                           double aboutThisRadius,
                                                           boolean bTryToStretch,
                                                           boolean bUpdateDEOnTheFly,
                                                           RvGroupStructureNode parentGsNode,
                                                           Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
                                                           boolean bStoreInDB,
                                                           boolean bShowIn3D,
                                                           boolean bShowInPovView,
                                                           boolean bShowInTopView,
                                                           @NotNull String logMessagePrefix) {

        // do a quick checkup
        RvGenericCylinderItem srcItem = helper.sourceCylinder;

        // get the parent GS node (if any)
        RvGroupStructureNode parentGsNodeNotNull = parentGsNode;
        // Parent node fallback order: the given node, then the source cylinder's group, then the
        // active project's default group. destProject follows from the chosen node and may end up
        // null.
        if (parentGsNodeNotNull == null) {
            if ((srcItem != null) && (srcItem.getGroup() != null)) {
                parentGsNodeNotNull = srcItem.getGroup().getGroupStructureNode();
            } else {
                IRvProject activeProject = RvSelectionManager.getActiveProject();
                if (activeProject != null) {
                    RvDE activeDE = activeProject.getDE();
                    parentGsNodeNotNull
                            = (activeDE != null) && (activeDE.getDefaultGroup() != null)
                            ? activeDE.getDefaultGroup().getGroupStructureNode() : null;
                }
            }
        }
        RvProject destProject = (parentGsNodeNotNull != null) ? parentGsNodeNotNull.getRelatedProject() : null;

        // do a few checks first
        if ((srcItem != null) && (srcItem.getRelatedProject() != destProject)) {
            String errMsg = logMessagePrefix
                    + "Unable to do any detection: parent group and srcItem belong to different projects";
            helper.messageManager.logMessage("DETECTION",
                    errMsg,
                    true);

            RvDetectionProgressInfoTube.fireDetectionEvent(helper.job,
                    RvDetectionProgressInfo.DetectionAction.DETECT,
                    RvDetectionProgressInfo.DetectionState.DONE_FAIL,
                    /* userData */ null, errMsg);

            return null;
        }

        // 1st step tries to find a suitable 'first tube' to start the whole adventure
        Point3d searchPivot = helper.getSearchPivot(destProject);
        String msg = "Starting seed detection at "
                + ((searchPivot != null) ? RvUtil.getStringCoordinatesNoUnit(searchPivot, " ") : "[unknown pivot]");
        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + msg,
                true);

        StopWatch stopWatch = new StopWatch();
        // Returns a short cylinder ring through the pivot in destProject coordinates. On null,
        // detectCylinderSeed has already fired DONE_FAIL itself.
        RvGenericCylinderItem itemProp = detectCylinderSeed(helper, outsideTheseVolumes,
                bFilteredWithMask, mask, destProject, RvAlgoSettings.cylinderLengthAllowedMin,
                aboutThisRadius, SETTING_USE_GPU_SEED_DETECTION, temporarilyLoadedOctreeNodes,
                logMessagePrefix + "\t");

        msg = "Seed detection took: " + Rvlog.durationMilli(stopWatch.getElapsed());
        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + msg,
                true);

        if (itemProp == null) {
            return null;
        }
        if (helper.isTerminated())
            return null;

        /*** inner search frame ***/
        Point3d imposedC1InDestProject = helper.getImposedC1(destProject);
        Point3d imposedC2InDestProject = helper.getImposedC2(destProject);
        // dans le cas ou on n'a pas souhaite 'stretcher' le cylinder, alors on veut respecter les bornes imposees
        if (imposedC1InDestProject != null && imposedC2InDestProject != null && !bTryToStretch) {

            // The imposed bounds are projected onto the found axis and the radius is kept. For
            // example, with C1 at the origin and the axis along Z, an imposed C1 at (0.1, 0, -0.3)
            // gives scal1 = -0.3 and a new C1 at (0, 0, -0.3).
            Point3d C1actuelInDestProject = itemProp.getCenter_double(0, false);
            Vector3d axisActuelInDestProject = itemProp.getAxis_double(false);

            // calcul des bornes pour respecter le searchFrame (uniquement axial)
            RvCartesianSystem cartInDestProject = new RvCartesianSystem();
            cartInDestProject.setOrigin(C1actuelInDestProject);
            cartInDestProject.setVerticalAxis(axisActuelInDestProject, false);
            double scal1 = cartInDestProject.getLocalZ(imposedC1InDestProject.x, imposedC1InDestProject.y, imposedC1InDestProject.z);
            double scal2 = cartInDestProject.getLocalZ(imposedC2InDestProject.x, imposedC2InDestProject.y, imposedC2InDestProject.z);
            Point3d C1finalInDestProject = cartInDestProject.localToGlobal(0, 0, scal1);
            Point3d C2finalInDestProject = cartInDestProject.localToGlobal(0, 0, scal2);
            itemProp.set_DUM(C1finalInDestProject, C2finalInDestProject, /* radius */0.5 * itemProp.getDiameter(false));
            // calculateInnerFields refreshes the derived values after set_DUM, and
            // makeShapeObsolete makes the shape get rebuilt.
            itemProp.calculateInnerFields();
            itemProp.makeShapeObsolete();
        }

        if (helper.isTerminated())
            return null;

        // With a source cylinder, the found geometry is copied into it, so the existing item keeps
        // its identity in the DE and itemProp is not added.
        if (srcItem != null) {
            // Note : we update the source item
            srcItem.set_DUM(
                    itemProp.getCenter_double(0, false),
                    itemProp.getCenter_double(1, false),
                    0.5 * itemProp.getDiameter(false));
            srcItem.calculateInnerFields();
            srcItem.makeShapeObsolete();

            if (bUpdateDEOnTheFly) {
                srcItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
                srcItem.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, /* withAscendingPropagation */false);
            }
        } else {
            // update the status flag for display
            RvElementStatusFlag statusFlag = new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView);
            // A new item carries the requested display flags. It enters the DE here only when
            // bUpdateDEOnTheFly is set and the destination project has a DE and a group structure.
            itemProp.setStatusFlag_DUM(statusFlag);

            if (bUpdateDEOnTheFly) {
                if ((destProject != null) && (destProject.getDE() != null) && (destProject.getGroupStructure() != null)) {
                    destProject.getDE().processAddItem(itemProp, parentGsNodeNotNull, statusFlag,
                            bStoreInDB, /* fromListIndex */ -1, /* dataStoreCode */ null);
                    destProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNodeNotNull, false, itemProp);
                }
            }
        }

        RvGenericCylinderItem itemToConsiderInDestProject = (srcItem != null) ? srcItem : itemProp;
        if (!bTryToStretch) {
            return itemToConsiderInDestProject;
        }

        /** 1st step: try to stretch the initial tube as far as possible **/
        stopWatch = new StopWatch();

        // Stretching changes this same object, so the item returned is the one passed in, now
        // longer.
        RvGenericCylinderItem itemStretchedInDestProject = itemToConsiderInDestProject;
        Path extentSearchPath = (helper.algoResultPath!= null) ? helper.algoResultPath.resolve("seed") : null;
        for (int iSide=0; iSide<2; iSide++) {
            if (helper.isTerminated())
                return null;

            Path sideStretchResultPath = (extentSearchPath!=null)
                    ? extentSearchPath.resolve("side_" + iSide).resolve("Stretch") : null;
            doStretchIncremental_NEW(iSide, itemStretchedInDestProject, outsideTheseVolumes,
                    helper.getSpatialIndexingHelpers(), helper.circleSearchParam, bFilteredWithMask, mask,
                    bUpdateDEOnTheFly, sideStretchResultPath, helper, logMessagePrefix + "\t");
        }

        msg = "Seed stretching took: " + Rvlog.durationMilli(stopWatch.getElapsed());
        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + msg,
                true);

        return itemStretchedInDestProject;
    }//endMethod

    /**
     * Convenience form for a single preferred axis: the axis is wrapped in a list and handled by
     * the list version below.
     */
    private static List<RvCartesianSystem> getSearchCartesians(@NotNull Vector3f searchPreferredAxis,
                                                                Point3d pivot, double offsetFromPivot,
                                                                double searchHalfAngle, int recursionLevel, boolean bAddCannocialAxes,
                                                                boolean bSphericalAxes) {
        List<Vector3f> searchPreferredAxes = new ArrayList<>();
        searchPreferredAxes.add(searchPreferredAxis);

        return getSearchCartesians(searchPreferredAxes, pivot, offsetFromPivot, searchHalfAngle,
                recursionLevel, bAddCannocialAxes, bSphericalAxes);
    }

    /**
     * Builds one search frame per candidate direction, in this order: the non-null preferred axes,
     * the six canonical axes, then sphere samples within searchHalfAngle of each preferred axis.
     * Each candidate goes through RvPrimSphere.addDirectionIfRelevant, which decides whether it
     * joins the list. The order matters because findTubeExtension stops at the first direction
     * that is good enough.
     */
    private static List<RvCartesianSystem> getSearchCartesians(@Nullable List<Vector3f> searchPreferredAxes,
                                                               Point3d pivot, double offsetFromPivot,
                                                               double searchHalfAngle, int recursionLevel, boolean bAddCannocialAxes,
                                                               boolean bSphericalAxes) {
        // define all search axes
        int nbSearchAxes = 0;
        for (Vector3f axis : searchPreferredAxes) {
            if (axis != null) {
                nbSearchAxes++;
            }
        }
        List<Vector3f> searchDirections = new ArrayList<>();
        // all initial search axes
        if (nbSearchAxes > 0) {
            for (Vector3f axis : searchPreferredAxes) {
                if (axis == null)
                    continue;
                RvPrimSphere.addDirectionIfRelevant(axis, searchDirections, false);
            }
        }

        // all cannonical axes
        if (bAddCannocialAxes) {
            RvPrimSphere.addDirectionIfRelevant(new Vector3f(0, 0, 1), searchDirections, false);
            RvPrimSphere.addDirectionIfRelevant(new Vector3f(0, 0, -1), searchDirections, false);
            RvPrimSphere.addDirectionIfRelevant(new Vector3f(-1, 0, 0), searchDirections, false);
            RvPrimSphere.addDirectionIfRelevant(new Vector3f(1, 0, 0), searchDirections, false);
            RvPrimSphere.addDirectionIfRelevant(new Vector3f(0, -1, 0), searchDirections, false);
            RvPrimSphere.addDirectionIfRelevant(new Vector3f(0, 1, 0), searchDirections, false);
        }

        // "synthetic" spherical axes
        if (bSphericalAxes) {
            // A list holding only nulls is not empty, so it takes this branch and adds no sampled
            // direction. Only a truly empty list samples around a null axis.
            if (!RvUtil.isNullOrEmpty(searchPreferredAxes)) {
                for (Vector3f axis : searchPreferredAxes) {
                    if (axis == null)
                        continue;
                    Vector3f[] directions = RvPrimSphere.getOutwardsDirections(recursionLevel, axis,
                            searchHalfAngle, /* bIncludeClockwiseRightHand */ true);
                    for (Vector3f dir : directions) {
                        RvPrimSphere.addDirectionIfRelevant(dir, searchDirections, true);
                    }
                }
            } else {
                Vector3f[] directions = RvPrimSphere.getOutwardsDirections(recursionLevel, null,
                        searchHalfAngle, /* bIncludeClockwiseRightHand */ true);
                for (Vector3f dir : directions) {
                    RvPrimSphere.addDirectionIfRelevant(dir, searchDirections, true);
                }
            }
        }

        // build the searchCartesians
        List<RvCartesianSystem> searchCartesians = new ArrayList<>();
        for (Vector3f dir : searchDirections) {
            RvCartesianSystem cart = new RvCartesianSystem();
            cart.setVerticalAxis(dir, true);
            // Each frame's origin is pushed offsetFromPivot along its own Z axis. With an offset
            // of 0, all frames share the pivot as origin.
            cart.setOrigin(RvUtilGeom.additionne(pivot,cart.axisZ(),offsetFromPivot));
            searchCartesians.add(cart);
        }

        return searchCartesians;
    }//endMethod

    /*
     * Stretches the cylinder on one side, chunk after chunk; the axis is re-aligned
     * on the centers of the circles found along the way.
     */
    public static boolean doStretchIncremental_NEW(
            int iSide,
            @NotNull RvGenericCylinderItem calculatedCylinder,
            List<RegionContainer> outsideTheseVolumes, List<RvSpatialIndexingHelper> spatialIndexingHelpers,
            RvAlgoCircleSearchParameters circleSearchParams, boolean bFilteredWithMask, int mask,
            boolean bUpdateDEOnTheFly, Path algoResultPath,
            RvAlgoDetectionHelper helper, @NotNull String logMessagePrefix) {
        // Extends one end of the cylinder chunk by chunk. Each tryLittleExtension call tests the
        // next chunk ahead: a chunk kept to its last bin leads to another try, while a shorter
        // chunk or a null result ends the side. The moving end is placed from the fixed starting
        // end along the current axis, and that axis is refitted through the circle centres seen so
        // far. Returns true when the side grew by a non-zero length, and false otherwise or on
        // termination.
        RvProject refProject = calculatedCylinder.getRelatedProject();

        /**** initial parameters ****/
        // don't touch to the settings thereafter
        double currRadius = calculatedCylinder.getRadius(/* debug */ false);
        // The chunk length and the radius are read once from the starting cylinder and kept for
        // the whole side, even as the axis changes.
        double chunckExtent = RvAlgoCylinderDetectionParameters.getAdaptiveExtensionProposition(currRadius);
        Point3d C1 = calculatedCylinder.getCenter_double(0, /* debug */ false);
        Point3d C2 = calculatedCylinder.getCenter_double(1, /* debug */ false);
        Vector3d axis = calculatedCylinder.getAxis_double(/* debug */ false);
        Point3d pivot = (iSide == 0) ? C1 : C2;
        // Side 0 walks from C1 against the axis and side 1 from C2 along it, so each side grows
        // outward.
        Vector3d extendsTo = (iSide == 0) ? new Vector3d(-axis.x, -axis.y, -axis.z) : new Vector3d(axis);

        // get the normalized search axis
        RvCartesianSystem searchCartesian = new RvCartesianSystem();
        searchCartesian.setOrigin(pivot);
        searchCartesian.setVerticalAxis(extendsTo, true);

        /*** let's start the loop ***/
        double totalExtensionSoFar = 0.0;
        boolean sideDone = false;
        int iter = 0;

        String msgStr = logMessagePrefix + "Start stretching section " + iSide;
        if ((helper != null) && (helper.messageManager != null)) {
            helper.messageManager.logMessage("DETECTION",
                    msgStr, true);
        }

        // The line is fitted through the two original end centres plus each circle centre found,
        // so early chunks weigh as much as later ones.
        List<Point3d> circleCenters = new ArrayList<>();
        circleCenters.add(C1);
        circleCenters.add(C2);

        StopWatch stopWatch = new StopWatch(); // this can be a little longer
        while (!sideDone) {
            if (RvAlgoDetectionHelper.isTerminated(helper))
                return false;

            CylinderExtensionResult littleExtentResult = tryLittleExtension(searchCartesian, currRadius, refProject,
                    totalExtensionSoFar, chunckExtent, iter,
                    outsideTheseVolumes, spatialIndexingHelpers, bFilteredWithMask, mask, algoResultPath,
                    (helper != null) ? helper.messageManager : null, logMessagePrefix);

            // A null result means there are no points ahead, or the stop fell on bin 0. The side
            // ends with whatever length was accumulated.
            if (littleExtentResult == null) {// action terminated
                sideDone = true;
                break;
            }

            for (RvCircleSearchElement circle : littleExtentResult.circlesFound) {
                circleCenters.add(circle.getCenter());
            }
            // RvAlgoLine3d.getInnerSystem fits a frame on the centres. A null frame leaves the
            // chunk's own frame in use.
            RvCartesianSystem avgLine = RvAlgoLine3d.getInnerSystem(circleCenters);

            // update useful values
            sideDone = (littleExtentResult.newExtensionIndex() != littleExtentResult.histoSize()-1);
            searchCartesian = new RvCartesianSystem(littleExtentResult.extensionCartesian());
            if ((avgLine != null) && (littleExtentResult.circlesFound != null) && littleExtentResult.circlesFound.size()>0) {
                // update the searchCartesian
                RvCartesianSystem cart = new RvCartesianSystem(avgLine);
                // The fitted line's origin is moved to the pivot's projection on it, so
                // totalExtensionSoFar is still measured from the starting end along the new axis.
                double zmin = cart.getLocalZ(pivot);
                Point3d C_start = RvUtilGeom.additionne(cart.getOrigin(), cart.axisZ_double(), zmin);
                cart.setOrigin(C_start);
                searchCartesian = cart;
            }
            // Adds this chunk's extensionIndex × histoStep; for example, 49 bins of 0.01 add 0.49.
            totalExtensionSoFar += littleExtentResult.extensionRetenue();

            // update the cylinder in destProject
            calculatedCylinder.setCenter_DUM(iSide, RvUtilGeom.additionne(pivot, searchCartesian.axisZ_double(), totalExtensionSoFar));
            calculatedCylinder.calculateInnerFields();
            // Without on-the-fly updates, only the inner fields are refreshed and the shape is not
            // marked obsolete here.
            if (bUpdateDEOnTheFly) {
                calculatedCylinder.makeShapeObsolete();
                calculatedCylinder.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
                calculatedCylinder.fireEventSpecificDataModified(false);
            }

            iter++;
        }//endwhile (loop)

        long elapsed = stopWatch.getElapsed();
        msgStr = logMessagePrefix + "Done stretching section " + iSide + " (extended to " + RvUtil.getStringDistance(totalExtensionSoFar, 2)  + "). "
                + "Stretch action took " + Rvlog.durationMilli(elapsed);

        if (totalExtensionSoFar != 0) {
            // Per-metre timing: 3000 ms elapsed over 1.5 m reports 2000 ms per meter. The division
            // is skipped when nothing was extended.
            long durationPerMeter = (long) (((float) elapsed) / ((float) totalExtensionSoFar));
            msgStr += " (" + Rvlog.durationMilli(durationPerMeter) + " per meter)";
        }

        if ((helper != null) && (helper.messageManager != null)) {
            helper.messageManager.logMessage("DETECTION",
                    msgStr, true);
        }

        if (totalExtensionSoFar != 0) {
            return true;
        } else {
            return false;
        }
    }//endMethod

    /**
     * Start with the search cartesian at the correct startPosition
     * Go along the line, little step after little step
     * Once the extension is known, try to find circles in slices of it using RvCircleSearchResult.findCirclesInClippingPolygon
     *
     * @return the extension result, or null if no extension was found
     */
    private static CylinderExtensionResult tryLittleExtension(@NotNull RvCartesianSystem searchCartesian,
                                                              double currRadius, RvProject refProject, double totalExtensionSoFar,
                                                              double chunckExtent, int iter,
                                                              List<RegionContainer> outsideTheseVolumes, List<RvSpatialIndexingHelper> spatialIndexingHelpers,
                                                              boolean bFilteredWithMask, int mask,
                                                              Path algoResultPath, RvMessageManager messageMgr, @NotNull String logMessagePrefix) {
        // Tests one chunk of length chunckExtent that starts totalExtensionSoFar along the frame's
        // Z axis. getStretchStepIndex bins the points inside an inflated cylinder over the chunk
        // to find where the surface stops. The kept length is the stop bin times the bin size, or
        // the whole chunk minus one bin when no stop is found. Circles are then searched in evenly
        // spaced slices of the kept length. Returns null when the chunk has no points or stops at
        // bin 0.
        double voxelApproxSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(currRadius);
        RvCartesianSystem searchCartesianToConsider = new RvCartesianSystem(searchCartesian);

        // first, let's define the number of layers that will be observed
        double histoStep = voxelApproxSize;  // thickness of each layer

        /*** retrieve the number of layers needed for the stopping criteria ***/
        double lengthThresholdStopCriteria = RvAlgoCylinderDetectionParameters.getAdaptivePerturbanceLength(currRadius);
        // The stop window covers at least the perturbance length and is never smaller than the
        // setting. The count is truncated, so 0.055 over 0.01 bins gives 5.
        int nbStepsStopCriteria = (int) (lengthThresholdStopCriteria / histoStep);
        if (nbStepsStopCriteria < RvAlgoSettings.stretchActionNbStepsStopCriteria) {
            nbStepsStopCriteria = RvAlgoSettings.stretchActionNbStepsStopCriteria;
        }

        /*** retrieve the max number of layers within the search chunck extent ***/
        int histoSize = (int) (chunckExtent / histoStep);

        /*** retrieve all points along the little chunck ***/
        Point3d C_cumul = searchCartesianToConsider.getOrigin();
        // The points are decimated to the voxel size and cover the chunk from totalExtensionSoFar
        // to totalExtensionSoFar + chunckExtent along the frame.
        List<IRvSpatialIndexingRecord> records = getPointsAlongExtension_Adaptive(searchCartesianToConsider, refProject,
                currRadius, totalExtensionSoFar, chunckExtent,
                outsideTheseVolumes, spatialIndexingHelpers, bFilteredWithMask, mask,
                /*decimationSize*/ voxelApproxSize, /* nbDepthLevelsToConsider */1);

        // no more valid points: this means that we can stop now
        if (RvUtil.isNullOrEmpty(records)) {
            return null;
        }

        // cart starts at the beginning of the chunk, so local Z in getStretchStepIndex and in the
        // slices is measured from there.
        RvCartesianSystem cart = new RvCartesianSystem(searchCartesianToConsider);
        Point3d C_start = RvUtilGeom.additionne(searchCartesianToConsider.getOrigin(), searchCartesianToConsider.axisZ_double(), totalExtensionSoFar);
        cart.setOrigin(C_start);

        int stopIndex = getStretchStepIndex(cart, currRadius, iter, records, chunckExtent, histoStep, voxelApproxSize,
                nbStepsStopCriteria, RvAlgoSettings.ratioCylinderRadiusNeighborhood,
                algoResultPath, messageMgr, logMessagePrefix+"\t");

        // A stop at bin 0 means the surface ends right at the current end, so nothing is kept.
        if (stopIndex == 0) {
            return null;
        }

        int extensionIndex = stopIndex;
        if (extensionIndex == -1) {
            // no stop found: extend up to the end of the chunk
            extensionIndex = (histoSize-1);
        }

        double extensionRetenue = extensionIndex * histoStep;

        List<RvCircleSearchElement> circlesFound = null;

        double cubeSize = RvAlgoCylinderDetectionParameters.getAdaptiveExtensionSearchCubeSize(currRadius);
        double sliceThickness = RvAlgoCylinderDetectionParameters.getAdaptiveCircleSearchSliceThickness(currRadius);

        // Six slice steps are spread over the chunk minus two slice thicknesses, and slices are
        // taken only while they start before the kept length minus one thickness. For example, a
        // 0.5 chunk with 0.05 thickness and 0.49 kept gives a step of 0.4/6 ≈ 0.067, and
        // (0.49-0.05)/0.067 ≈ 6.6, so 6 slices at z = 0 to 0.33. A kept length shorter than one
        // thickness gives no slice.
        int nbSlicesByChunkExtent = 6;
        double searchStep = (chunckExtent - sliceThickness-sliceThickness)/nbSlicesByChunkExtent;
        int nbSlices = (int) ((extensionRetenue-sliceThickness)/searchStep);
        circlesFound = new ArrayList<>();
        for (int sliceIdx=0; sliceIdx<nbSlices; sliceIdx++) {
            double z = searchStep*sliceIdx;

            // threshold points depending on the range in the current z slice
            List<IRvSpatialIndexingRecord> ptsProj = new ArrayList<>();
            List<Integer> ptsIndices = new ArrayList<>();
            for (int i=0; i<records.size(); i++) {
                IRvSpatialIndexingRecord record = records.get(i);
                Point3d P = record.getCoordsD();

                double zcart = cart.getLocalZ(P);
                // Only points strictly inside (z, z+sliceThickness) in local Z are used. Each one
                // is projected onto the slice plane by its local X and Y, and its index in records
                // is kept alongside.
                if (!(zcart > z && zcart < z+sliceThickness)) {
                    continue;
                }

                // project the point onto the slice plane
                double xcart = cart.getLocalX(P);
                double ycart = cart.getLocalY(P);
                ptsProj.add(new IRvSpatialIndexingRecord.SimpleCoord2D(xcart,ycart));
                ptsIndices.add(i);
            }//endfor (records)

            RvCartesianSystem lastSliceCartesian = new RvCartesianSystem(cart);
            lastSliceCartesian.setOrigin(RvUtilGeom.additionne(cart.getOrigin(), cart.axisZ_double(), z));

            // search the circles in this slice
            RvCircleSearchResult thisFaceResultMgr = RvCircleSearchResult.findCirclesInClippingPolygon(
                    lastSliceCartesian,
                    cubeSize, cubeSize,
                    ptsProj, ptsIndices,
                    RvAlgoSettings.circleScoreThreshold, currRadius,
                    /* algoResultPath */ algoResultPath,
                    /* algoResultName */ "refineAxis_ext" + iter + "_slice" + sliceIdx,
                    false,
                    null,
                    RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(currRadius),
                    RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMinAllowed(currRadius),
                    RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMaxAllowed(currRadius),
                    RvAlgoSettings.circleSearchNbPointsMin
            );
            // Of the circles found in a slice, the one closest to the frame's axis (UV origin) is
            // kept. A slice without a circle adds nothing.
            RvCircleSearchElement circleFound
                    = (thisFaceResultMgr != null) ? thisFaceResultMgr.getClosestToUV(0, 0) : null;
            if (circleFound != null) {
                circlesFound.add(circleFound);
            }
        }

        // create our results
        CylinderExtensionResult result = new CylinderExtensionResult(searchCartesianToConsider, totalExtensionSoFar,
                extensionRetenue, histoStep, histoSize, extensionIndex, circlesFound);

        return result;
    }


    /*
     * Finds the circles in the slices of the given points and computes the longest straight line
     * of circles having the same radius
     */
    public static RvAlgoTubeResult getCircleDetectionResults(
            RvCartesianSystem startCartesian,
            double width, double height,
            List<IRvSpatialIndexingRecord> recordsInRefProject,
            String faceName,
            double radiusPropositionIfAny, // if -1 : no proposition
            double radiusMinAllowed,
            double radiusMaxAllowed,
            Point3 passingThruPivot, boolean bPivotCentric,
            Path algoResultPath,
            double circleSearchThickness,
            double circleScoreThreshold
            ) {
        // Runs the circle search over the slices of a search box, then keeps the longest straight
        // run of same-radius circles. Returns the RvAlgoTubeResult holding both, or null when
        // there are no records. The cell size adapts to the radius proposition, which is -1 when
        // there is none.
        if (RvUtil.isNullOrEmpty(recordsInRefProject))
            return null;

        double circleSearchCellSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radiusPropositionIfAny);

        RvAlgoTubeResult tubePropagationResult = new RvAlgoTubeResult(startCartesian, faceName, width, height,
                circleSearchCellSize, circleSearchThickness, recordsInRefProject);
        tubePropagationResult.setPivotCentric(bPivotCentric);

        // Circles are searched first; the same-radius line is then built from them, with
        // passingThruPivot handed to both steps.
        tubePropagationResult.tryFindAllCircles(radiusPropositionIfAny, radiusMinAllowed, radiusMaxAllowed, algoResultPath, circleScoreThreshold, passingThruPivot);

        // calcul des cylindres qui ont meme rayon
        tubePropagationResult.calculateSameRadiusLongestStraightLine(passingThruPivot);

        // Debug images are written only when a result path is given; its folder is created first,
        // and images are written for projection indices 0 and 1.
        if (algoResultPath != null) {
            RvUtilFile.ensureFolderExists(algoResultPath);
            tubePropagationResult.debug_saveCurvAbsProjection(algoResultPath.resolve("_curvAbsProjection_1.jpg").toString(), 0);
            tubePropagationResult.debug_saveCurvAbsProjection(algoResultPath.resolve("_curvAbsProjection_2.jpg").toString(), 1);
            tubePropagationResult.debug_saveLinePossibilities(algoResultPath.resolve("_linePossibilities_1.jpg").toString(), 0);
            tubePropagationResult.debug_saveLinePossibilities(algoResultPath.resolve("_linePossibilities_2.jpg").toString(), 1);
        }

        return tubePropagationResult;
    }// endMethod

    /**
     * Wraps two centres and a radius into a finished cylinder item of destProject. The item is not
     * added to any DE here.
     */
    public static RvGenericCylinderItem createTubeSegment(Point3d pivot1, Point3d pivot2, RvProject destProject, double radiusProposition) {
        RvGenericCylinderItem extensionProposition = new RvGenericCylinderItem(/* name */null, destProject);
        extensionProposition.set_DUM(pivot1, pivot2, radiusProposition);
        extensionProposition.doneCreating_DUM();
        return extensionProposition;
    }

    /***
     * You can use this method if you already have an existing reference tube.
     * The search starts from the pivot, going away from the interior point.
     * @param pivot: the reference point on the initial tube
     * @return the extension found, or null
     */
    public static RvGenericCylinderItem findExistingTubeExtension(Point3d pivot,
                                                                  Point3d interior,
                                                                  double knownRadius,
                                                                  RvProject destProject,
                                                                  RvGroupStructureNode parentGsNode,
                                                                  @NotNull RvAlgoDetectionHelperCylinder helper,
                                                                  List<RegionContainer> outsideTheseVolumes,
                                                                  boolean bFilteredWithMask, int mask,
                                                                  Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
                                                                  int iSide,
                                                                  Path sideExtensionResultPath,
                                                                  @NotNull String logMessagePrefix) {
        // Looks for a continuation beyond the pivot end of a known tube, moving away from the
        // interior point. The GPU path tries five search pivots shifted along the outward
        // direction and returns the first hit. The CPU path builds many search frames ahead of the
        // pivot, drops those pointing back, and passes the rest to findTubeExtension. Returns a
        // new cylinder item or null.
        Vector3d currentTowards = RvUtilGeom.vecteurUnitaire(interior, pivot);

        RvCartesianSystem inwardCartesian = new RvCartesianSystem();
        inwardCartesian.setVerticalAxis(RvUtilGeom.vecteurUnitaire(pivot, interior), false);
        inwardCartesian.setOrigin(pivot);

        String algoResultPrefix = "";

        helper.messageManager.logMessage("DETECTION",
                logMessagePrefix + "Will now try to find an extension (elbow or straight extension) on side "
                        + iSide + " at " + RvUtil.getStringCoordinatesNoUnit(pivot, " "),
                true);

        RvGenericCylinderItem extension = null;

        if (SETTING_USE_GPU) {
            double offsetTowardsRatio = 5.0;
            double fullRange = 2 * offsetTowardsRatio;
            int nbTry = 5;
            double stepRatio = (fullRange / nbTry);
            // Offsets run from -5 to +3 radii in steps of 2 (a range of 10 over 5 tries). With r =
            // 0.05 they are -0.25, -0.15, -0.05, 0.05 and 0.15.
            for (int i = 0; i < nbTry; i++) {
                double offsetTowards = (-offsetTowardsRatio + (i * stepRatio)) * knownRadius;
                Point3d searchPivot = RvUtilGeom.additionne(pivot, currentTowards, offsetTowards);

                extension = RvAlgoCylinderDetectionGPU.seekExtension_UsingGPU(searchPivot, currentTowards,
                        Math.PI / 4,
                        knownRadius, helper.getSpatialIndexingHelpers(), outsideTheseVolumes,
                        destProject, parentGsNode, bFilteredWithMask, mask, sideExtensionResultPath,
                        algoResultPrefix, helper.circleSearchParam, helper.messageManager,
                        logMessagePrefix);

                // extension found ? Fine, we can quit
                if (extension != null) {
                    return extension;
                }
            }
        } else {

            // figure out the search given
            double offsetTowards = 1.0 * knownRadius;
            // The search point sits one radius beyond the end. Each frame origin is then placed
            // 1.5 radii further from that point along the frame's own direction.
            Point3d searchPivot = RvUtilGeom.additionne(pivot, currentTowards, offsetTowards);

            Vector3f searchPreferredAxis = new Vector3f(currentTowards);
            searchPreferredAxis.normalize();

            // get the set of search axis cartesian systems
            // le radius dans lequel on cherche se determine a ce stade-ci
            double offsetFromSearchPivot = 1.5 * knownRadius;

            // Samples directions within 90 degrees of the outward axis at recursion level 1, plus
            // the six canonical axes.
            List<RvCartesianSystem> searchCartesians = getSearchCartesians(searchPreferredAxis, searchPivot, offsetFromSearchPivot,
                    /* searchHalfAngle */ Math.PI / 2,
                    /* recursionLevel */ 1,
                    /* bAddCannocialAxes */true, /* bSphericalAxes */true);
            // ne retenir que les axes qui n'ont pas une direction "fuyant"/back
            List<RvCartesianSystem> searchCartesiansRetained = new ArrayList<>();
            // Frames whose Z axis points backward are dropped, so the search does not fall back
            // onto the known tube. Backward means a dot product with the outward axis below minus
            // the colinearity setting.
            for (RvCartesianSystem cart : searchCartesians) {
                // (et non pas a l'oppose i.e a la precendente)
                if (RvUtilGeom.produitScalaire(cart.axisZ(), searchPreferredAxis)
                        < -RvAlgoSettings.colinearityAngularThreshold)
                    continue;
                searchCartesiansRetained.add(cart);
            }//endfor (searchCartesians)

            // Not pivot-centric and not passing through the pivot: frames are flipped to point
            // away from the pivot, and no pivot constraint is given to the circle search.
            extension = findTubeExtension(searchCartesiansRetained,destProject, helper, outsideTheseVolumes, bFilteredWithMask, mask, knownRadius, pivot,
                    /* bPassingThruPivot */ false,
                    /* bPivotCentric */ false,
                    algoResultPrefix, sideExtensionResultPath, temporarilyLoadedOctreeNodes,
                    helper.messageManager, "\t" +logMessagePrefix);
        }

        return extension;
    }//endMethod

    /**
     * Returns a cylinder extension, or null if none of the search cartesians gave a line with enough sections
     * this contains only bare information: pivots, and so on, no bounding boxes, for example
     */
    private static RvGenericCylinderItem findTubeExtension(List<RvCartesianSystem> searchCartesians,
                                                           RvProject destProject, @NotNull RvAlgoDetectionHelperCylinder helper, List<RegionContainer> outsideTheseVolumes,
                                                           boolean bFilteredWithMask, int mask, double radiusPropositionIfAny, @NotNull Point3d pivot,
                                                           boolean bPassingThruPivot, boolean bPivotCentric, String algoResultName,
                                                           Path algoResultPath,
                                                           Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
                                                           RvMessageManager messageManager, @NotNull String logMessagePrefix) {
        // Tries the frames in order. For each one it fetches the points in a box around the frame
        // origin and keeps the direction whose circle search gives the longest line, stopping
        // early once a line reaches nbSectionsMin sections. The winner becomes a new cylinder only
        // if it has at least nbSectionsMin sections. Box size, depth and voxel size adapt to the
        // radius proposition; the depth also depends on bPassingThruPivot.
        List<RvSpatialIndexingHelper> spatialIndexingHelpers = helper.getSpatialIndexingHelpers();

        int nbSectionsMin = RvAlgoSettings.nbSectionsMin;

        double voxelApproxSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radiusPropositionIfAny);
        double searchDepth = RvAlgoCylinderDetectionParameters.getAdaptiveSearchDepth(radiusPropositionIfAny, bPassingThruPivot);
        double searchSize = RvAlgoCylinderDetectionParameters.getAdaptiveExtensionSearchCubeSize(radiusPropositionIfAny);

        // Debug files go under <algoResultPath>/<algoResultName>_search/<faceName>. Each face's
        // old prefixed files are removed before the new ones are written.
        Path resPath = (algoResultPath != null) ? algoResultPath.resolve(algoResultName + "_search") : null;
        if (resPath != null) {
            RvUtilFile.ensureFolderExists(resPath);
        }
        RvUtilFile.ensureEmptyDirectory(resPath, false);

        RvAlgoTubeResult bestTubeResult = null; // for the moment

        int iCart = -1;
        for (RvCartesianSystem cart : searchCartesians) {
            if (helper.isTerminated())
                return null;

            iCart++;

            // si on est en mode 'pivot centric' alors on garde l'axe d'origine, car le pivot DOIT etre compris
            // si par contre on ne veut pas l'axe d'origine, alors on oriente l'axe pour qu'il s'eloigne du pivot
            Vector3f axeFuyant;
            // Pivot-centric searches keep Z as given. Otherwise Z is flipped when it points back
            // toward the pivot: a frame origin at +X from the pivot with Z = -X gets Z = +X.
            if (bPivotCentric) {
                axeFuyant = cart.axisZ();
            } else {
                Vector3d towardsThisOrigin = RvUtilGeom.vecteur(pivot, cart.origin());
                double scal = RvUtilGeom.produitScalaire(towardsThisOrigin, cart.axisZ());
                axeFuyant = new Vector3f(cart.axisZ());
                if (scal < 0)
                    axeFuyant.negate();
            }

            // Retrieve all points that are inside the search box in *destProject*
            String faceName = "dir_" + iCart + "_" + RvUtil.getStringCoordinatesNoUnit(cart.axisZ(), "_");
            Path resPathThisCartesian = (resPath != null) ? resPath.resolve(faceName) : null;

            RvCartesianSystem cartesianThisDirection = new RvCartesianSystem();
            cartesianThisDirection.setVerticalAxis(axeFuyant, true);
            cartesianThisDirection.setOrigin(cart.origin());

            // The box is built from this frame, with searchSize/2, searchSize/2 and searchDepth/2
            // as its size arguments.
            RvGenericBoxItem searchBox
                    = RvGenericBoxItem.createBox(cartesianThisDirection, destProject, searchSize/2, searchSize/2, searchDepth/2);

            List<RegionContainer> insideTheseVolumes = new ArrayList<>();
            insideTheseVolumes.add(new ClippingContainer(searchBox));

            // Points are read inside the box and outside the exclusion volumes, decimated to
            // voxelApproxSize, using one depth level.
            List<IRvSpatialIndexingRecord> records
                    = RvUtilPointCloud.getPoints(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes,
                    destProject, bFilteredWithMask, mask, null,
                    /* frequency */ 0, IRvSpatialIndexingRecord.Coord3D::new,
                    temporarilyLoadedOctreeNodes, voxelApproxSize,
                    1);

            if (helper.isTerminated())
                return null;

            if (resPathThisCartesian != null) {
                RvUtil.deletePrefixedFiles(resPathThisCartesian, faceName, true);
            }

            // When bPassingThruPivot is set, the pivot is handed to the line search as
            // passingThruPivot; otherwise null is passed.
            RvAlgoTubeResult tubeResult = getBestTubeLine(cartesianThisDirection, records, radiusPropositionIfAny,
                    /* passingThruPivot */ bPassingThruPivot ? pivot : null,
                    /* bPivotCentric */ bPivotCentric,
                    resPathThisCartesian, faceName);

            if (tubeResult == null)
                continue;

            Pair<Point3d[], Double> bestTubeSegment = tubeResult.getBestTubeSegment();
            List<RvCircleSearchElement> longestLine = tubeResult.getLongestLine();

            if ((bestTubeSegment == null) || (longestLine == null))
                continue;

            Point3d center = bestTubeSegment.getKey()[0];
            Point3d centerFurther = bestTubeSegment.getKey()[1];
            RvUtilGeom.vecteurUnitaire(center, centerFurther);

            if (bestTubeResult == null) {
                bestTubeResult = tubeResult;
            } else {
                // A later direction replaces the best only with a strictly longer line, so ties
                // keep the earlier direction in the list order.
                if (longestLine.size() > bestTubeResult.getLongestLine().size()) {
                    // on prend la meilleure
                    bestTubeResult = tubeResult;
                }
            }

            // on s'arrete de suite si deja suffisant
            if (bestTubeResult.getLongestLine().size() >= nbSectionsMin)
                break;
        }//endfor [cart] (searchCartesians)

        // keep the best line only if it has enough sections
        if ((bestTubeResult != null) && (bestTubeResult.getBestTubeSegment() != null) &&
                (bestTubeResult.getLongestLine().size() >= nbSectionsMin)) {
            String strMsg = logMessagePrefix + "Found a SUITABLE axis (" + bestTubeResult.getLongestLine().size() + " sections)";
            if (messageManager != null) {
                messageManager.logMessage("DETECTION", strMsg, true);
            }

            // A positive radius proposition wins. Otherwise the fitted radius stored with the best
            // segment is used.
            return createTubeSegment(bestTubeResult.getBestTubeSegment().getKey()[0],
                    bestTubeResult.getBestTubeSegment().getKey()[1],
                    /* destproject */ destProject,
                    (radiusPropositionIfAny > 0) ? radiusPropositionIfAny : bestTubeResult.getBestTubeSegment().getValue());
        } else {
            return null;
        }
    }//endMethod

    /**
     * Estimates the local tangent plane at the pivot, then the main directions of the point form
     * attached to the pivot in that plane
     *
     * @return the tangent cartesian and the 2D line, or null
     */
    private static Pair<RvCartesianSystem, RvAlgoLine2d> estimateHypotheticCylinderAxisUsingRegionGrowth(@NotNull Point3d pivot, RvProject pivotProject,
                                                                                                         List<IRvSpatialIndexingRecord> pivotNeighbors,
                                                                                                         double cellSize, Path algoResultPath) {
        // = demi-epaisseur de la bouteille couchee
        double demiEpaisseurDeLaBouteilleCouchee = 0.02 * cellSize;

        // Fits a local normal at the pivot by region growth and keeps the neighbours lying in a
        // thin slab around the tangent plane. It rasterises them in a 2D grid and picks the forms
        // touching the pivot cell; RvAlgoLine2d then gives the min and max directions of their
        // points. Returns the tangent frame and that line, or null when the normal, the forms or
        // their points are missing. The slab half-thickness is 0.02 cell sizes, for example 0.0004
        // for a 0.02 cell.
        RvPointCloudNormalCalculator calculator
                = RvPointCloudNormalCalculator.calculateLocalNormalUsingRegionGrowth(pivot, pivotProject, 100, cellSize, pivotNeighbors);

        if ((calculator != null) && (calculator.normal != null)) {
            RvCartesianSystem tangentCartesian = new RvCartesianSystem();
            tangentCartesian.setOrigin(pivot);
            tangentCartesian.setVerticalAxis(calculator.normal, false);

            // get the size of the point cloud in its horizontal plane
            double halfSizeU = 0;
            // halfSizeU and halfSizeV end as the largest |x| and |y| of the kept points, so the
            // grid below covers a box symmetric about the pivot.
            double halfSizeV = 0;
            List<Point2d> pointsCart = new ArrayList<>();
            for (IRvSpatialIndexingRecord P : pivotNeighbors) {
                double zcart = tangentCartesian.getLocalZ(P.getX(), P.getY(), P.getZ());
                if (Math.abs(zcart) > demiEpaisseurDeLaBouteilleCouchee) {
                    continue;
                }

                double xcart = tangentCartesian.getLocalX(P.getX(), P.getY(), P.getZ());
                double ycart = tangentCartesian.getLocalY(P.getX(), P.getY(), P.getZ());
                pointsCart.add(new Point2d(xcart, ycart));

                // cross sizes
                if (Math.abs(xcart) > halfSizeU) {
                    halfSizeU = Math.abs(xcart);
                }
                if (Math.abs(ycart) > halfSizeV) {
                    halfSizeV = Math.abs(ycart);
                }
            }//endfor [P] (pivotNeighbors)

            // now build the forms
            double width = 2 * halfSizeU;
            double height = 2 * halfSizeV;

            // get back to a local grid system, with a margin of a few cells around
            Point2f min = new Point2f(-(float) halfSizeU - 2.0f * (float) cellSize, -(float) halfSizeV - 2.0f * (float) cellSize);
            // The grid starts two cells below -halfSize on each axis and adds three cells to the
            // ceiling of the span. For example, halfSizeU = 0.1 with cellSize 0.02 gives 10 + 3 =
            // 13 columns starting at -0.14.
            int nbCellsX = (int) Math.ceil(width / cellSize) + 3;
            int nbCellsY = (int) Math.ceil(height / cellSize) + 3;
            RvGrid2D grid = new RvGrid2D(min, nbCellsX, nbCellsY, cellSize, /* own */ false);
            // The grid stores indices into pointsCart, which the form cells return below.
            grid.setSourceData(pointsCart, /* nbPointsMin */1, null /* neighbors */,
                    /* own */false, /* sort */ true);
            grid.fillUnitGapsAndReIdentifyDistinctForms();

            // now select the forms attached to the pivot
            Point2i pivotCellIndex = grid.getConcernedCellIndex(0, 0);

            // select just a couple of cells around that cell
            int plusOrMinusThisRangePix = 1;
            // The pivot is local (0, 0). Forms are retained from its cell and from the cells one
            // step around it, a 3 × 3 block.
            List<Integer> retainedFormIds = grid.getRetainedFormIds(pivotCellIndex.x, pivotCellIndex.y, plusOrMinusThisRangePix, plusOrMinusThisRangePix);

            if (RvUtil.isNullOrEmpty(retainedFormIds)) {
                Rvlog.logger.debug("No form attached to pivot");
                return null;
            }

            // retrieve the point cloud so that we can calculate the min/max direction
            List<Point2d> pivotFormPoints = new ArrayList<>();
            // Each form is a list of cells and each cell lists indices into pointsCart, so the
            // loop gathers the actual 2D points of all retained forms.
            for (Integer formId : retainedFormIds) {
                List<RvCell2D> pivotForm = grid.distinctForms().get(formId);
                if (RvUtil.isNullOrEmpty(pivotForm)) {
                    continue;
                }

                for (RvCell2D cell : pivotForm) {
                    List<Integer> pointIndices = cell.getPoints();
                    if (RvUtil.isNullOrEmpty(pointIndices)) {
                        continue;
                    }

                    for (Integer index : pointIndices) {
                        pivotFormPoints.add(pointsCart.get(index));
                    }
                }
            }

            if (RvUtil.isNullOrEmpty(pivotFormPoints)) {
                Rvlog.logger.debug("No point found in the forms attached to pivot");
                return null;
            }

            // => now we can calculate the min /max direction
            RvAlgoLine2d algoLine = new RvAlgoLine2d(pivotFormPoints);

            // Debug image: the forms picture is redrawn at grid size, then the min direction is
            // drawn in green and the max direction in red, in cell coordinates.
            if (algoResultPath != null) {
                // Save the result now
                int W = grid.nbCellsX();
                int H = grid.nbCellsY();
                BufferedImage bimg = grid.getTopologyFormsImage(grid.distinctForms(), W, H, /* alphaLevelForGoodies */50);
                BufferedImage bimgWithLine = new BufferedImage(W, H, bimg.getType());
                Graphics2D graphics2D = bimgWithLine.createGraphics();
                graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics2D.drawImage(bimg, 0, 0, W, H, null);

                // get the min and max directions, and draw them
                Point2d P1_minF = algoLine.getMinP1();
                Point2d P2_minF = algoLine.getMinP2();
                Point2i indP1_minF = grid.getConcernedCellIndex(P1_minF.x, P1_minF.y);
                Point2i indP2_minF = grid.getConcernedCellIndex(P2_minF.x, P2_minF.y);
                Point2d P1pix_minF = new Point2d(indP1_minF.x, H - 1 - indP1_minF.y); // image y axis goes downwards
                Point2d P2pix_minF = new Point2d(indP2_minF.x, H - 1 - indP2_minF.y);
                Point2d P1_maxF = algoLine.getMaxP1();
                Point2d P2_maxF = algoLine.getMaxP2();
                Point2i indP1_maxF = grid.getConcernedCellIndex(P1_maxF.x, P1_maxF.y);
                Point2i indP2_maxF = grid.getConcernedCellIndex(P2_maxF.x, P2_maxF.y);
                Point2d P1pix_maxF = new Point2d(indP1_maxF.x, H - 1 - indP1_maxF.y);
                Point2d P2pix_maxF = new Point2d(indP2_maxF.x, H - 1 - indP2_maxF.y);
                RvUtilJava2D.drawLine(graphics2D, P1pix_minF, P2pix_minF, Color.GREEN, /* thickness ? */ null,/* arrowHeadSize */ null);
                RvUtilJava2D.drawLine(graphics2D, P1pix_maxF, P2pix_maxF, Color.RED, /* thickness ? */ null, /* arrowHeadSize */ null);

                // close
                graphics2D.dispose();

                // The file name carries the cell size in millimetres with one decimal; for
                // example, 0.02 gives 20.0.
                String voxMilliStr = String.format("%.1f", cellSize * 1000.0);
                String fileName = "SEED_LINE_LYING_BOTTLE_voxel_" + voxMilliStr + ImageFileExt.JPG.getDotExt();
                RvUtilImage.saveImage(bimgWithLine, algoResultPath.resolve(fileName), ImageFileExt.JPG);
            }

            return new Pair<>(tangentCartesian, algoLine);
        } else {
            Rvlog.logger.debug("Unable to calculate local normal");
        }

        return null;
    }//endMethod

    /***
     * Return the points along an extension
     *
     * @param decimationSize in meters
     */
    private static List<IRvSpatialIndexingRecord> getPointsAlongExtension_Adaptive(RvCartesianSystem cart, RvProject refProject,
                                                                                    double radius, double startPosition,
                                                                                    double petiteExtension,
                                                                                    List<RegionContainer> outsideTheseVolumes,
                                                                                    List<RvSpatialIndexingHelper> spatialIndexingHelpers,
                                                                                    boolean bFilteredWithMask, int mask,
                                                                                    double decimationSize, int nbDepthLevelsToConsider) {
        // Builds a temporary cylinder along the frame's Z axis, from startPosition to
        // startPosition + petiteExtension, with the radius inflated by radiusInflateRatio. Returns
        // the points inside it and outside the exclusion volumes, decimated to decimationSize. For
        // example, a ratio of 1.5 on r = 0.1 clips at 0.15. The cylinder only serves as a clipping
        // volume and is not added to the DE.
        double radiusInflated = radius * RvAlgoSettings.radiusInflateRatio;


        Point3d C1 = RvUtilGeom.additionne(cart.getOrigin(), cart.axisZ_double(), startPosition);
        Point3d C2 = RvUtilGeom.additionne(C1, cart.axisZ_double(), petiteExtension);
        RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, refProject);
        embeddingCyl.set_DUM(C1, C2, radiusInflated);
        embeddingCyl.doneCreating_DUM();

        // note: the radius is already big enough
        List<RegionContainer> insideTheseVolumes = new ArrayList<>();
        insideTheseVolumes.add(new ClippingContainer(embeddingCyl));
        return RvUtilPointCloud.getPoints(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes,
                refProject, bFilteredWithMask, mask, null,
                /* frequency */ 0, IRvSpatialIndexingRecord.Coord3D::new,
                null, decimationSize, nbDepthLevelsToConsider);
    }// endMethod

    /**
     * @param cart the cartesian is already increased by its total extension so far, so that we only manage
     *             the search along the *relative* length of the little extension petiteExtension
     * @return the best step index (-1 if no stop was found)
     */
    private static int getStretchStepIndex(@NotNull RvCartesianSystem cart, double radius,
                                           int iter,
                                           @NotNull List<IRvSpatialIndexingRecord> records,
                                           double petiteExtension,
                                           double histoStep, double voxelApproxSize,
                                           int stretchActionNbStepsStopCriteria,
                                           double ratioCylinderRadiusNeighborhood,
                                           Path algoResultPath, RvMessageManager messageMgr, @NotNull String logMessagePrefix) {
        // Bins the points by local Z into two histograms: points well inside the cylinder (radial
        // distance below r - deltaR) and points near its surface (within ±deltaR of r). Points
        // farther out are ignored. A window of stretchActionNbStepsStopCriteria bins slides from
        // bin 0 and stops when the inside count exceeds its threshold or when the weak surface
        // windows reach the window size. Returns the last bin to keep (0 at least), or -1 when the
        // whole range passes.
        StopWatch stopWatch = new StopWatch(); // this can be a little longer

        // A ratio of 0.2 on r = 0.1 gives deltaR = 0.02. A point 0.07 from the axis then counts as
        // inside, one at 0.09 or 0.11 as surface, and one at 0.13 as neither.
        double deltaR = ratioCylinderRadiusNeighborhood * radius;

        int histoSize = (int) (petiteExtension / histoStep);
        RvHistogram pointsInsideHistogram = new RvHistogram(histoSize, histoStep, 0);
        RvHistogram pointsCloseToTheCylinderHistogram = new RvHistogram(histoSize, histoStep, 0);

        for (IRvSpatialIndexingRecord record : records) {
            Point3d P = record.getCoordsD();
            double xcart = cart.getLocalX(P);
            double ycart = cart.getLocalY(P);
            double zcart = cart.getLocalZ(P);

            double dSignee = Math.sqrt(xcart * xcart + ycart * ycart) - radius;
            if (dSignee < -deltaR) {
                // point a l'interieur de maniere certaine
                pointsInsideHistogram.addRecord(zcart);
                continue;
            }

            // sinon, c'est juste la surface du cylindre
            if (dSignee < deltaR) {
                pointsCloseToTheCylinderHistogram.addRecord(zcart);
            }
        }
        if (messageMgr != null) {
            messageMgr.logMessage("DETECTION",
                    logMessagePrefix + "Stretch attempt n° " + iter + ": Inlier / Outlier histogram calculation took "
                            + Rvlog.durationMilli(stopWatch.getElapsed()), true);
        }
        int stopIndex = -1;

        // Both thresholds are compared with sums over the whole window. Only the surface threshold
        // is multiplied by the window size; the inside threshold is the per-slice value.
        double nbPointsCloseThreshold = stretchActionNbStepsStopCriteria * RvAlgoCylinderDetectionParameters.getAdaptiveSliceNbInliers(radius, histoStep); // <=> la qualite minimale
        double nbPointsInsideThreshold = RvAlgoCylinderDetectionParameters.getAdaptiveSliceNbOutliers(radius, histoStep);// <== point de rupture

        if (messageMgr != null) {
            messageMgr.logMessage("DETECTION", "radius: " + radius + " histoStep: " + histoStep, true);
            messageMgr.logMessage("DETECTION",
                    "nbPointsCloseThreshold: " + nbPointsCloseThreshold + " nbPointsInsideThreshold: " + nbPointsInsideThreshold, true);
            messageMgr.logMessage("DETECTION",
                    "stretchActionNbStepsStopCriteria: " + stretchActionNbStepsStopCriteria, true);
        }

        // on va faire l'analyse tranche par tranche
        int nbConsecutiveStepsNoMatch = 0;
        int indexFirstStepNoMatch = -1;
        // Windows start only where a full window fits: 50 bins with a window of 5 give starts 0 to
        // 44. When the window is at least as large as the histogram, no window runs and -1 is
        // returned.
        int nbSteps = histoSize - stretchActionNbStepsStopCriteria;
        stopWatch = new StopWatch();
        for (int k=0; k<nbSteps; k++) {
            int nbPointsCloseToThisTinyRing = 0;
            int nbPointsInsideThisTinyRing = 0;
            // Ends as the highest bin of the window that holds inside points, since each non-empty
            // bin overwrites it.
            int idxFirstInsideNotNull = -1;
            for (int s=0; s<stretchActionNbStepsStopCriteria; s++) {
                if ((k + s) < pointsCloseToTheCylinderHistogram.getHistoSize())
                    nbPointsCloseToThisTinyRing += pointsCloseToTheCylinderHistogram.getHistoVal(k + s);
                if ((k + s) < pointsInsideHistogram.getHistoSize()) {
                    int value = pointsInsideHistogram.getHistoVal(k + s);
                    nbPointsInsideThisTinyRing += value;
                    if (value > 0)
                        idxFirstInsideNotNull = k + s;
                }
            }//endfor (s)

            // cas d'arret 1: on est trop loin de la surface
            if (nbPointsCloseToThisTinyRing < nbPointsCloseThreshold) {
                if (indexFirstStepNoMatch == -1) {
                    indexFirstStepNoMatch = k;
                }
                // This counter grows with each window below the surface threshold and is never
                // reset. indexFirstStepNoMatch keeps the first such window.
                nbConsecutiveStepsNoMatch++;
            }

            // cas d'arret 2 : le dedans n'est pas vide (le cylindre n'est pas plein)
            if (nbPointsInsideThisTinyRing > nbPointsInsideThreshold) {
                String errMsg = logMessagePrefix
                        + "Stretch attempt n° " + iter + ": stop at step " + k + " => nbPointsInside = "
                        + nbPointsInsideThisTinyRing + " (>" + nbPointsInsideThreshold + ")";
                if (messageMgr != null) {
                    messageMgr.logMessage("DETECTION", errMsg, true);
                }

                // propose the stretch index
                stopIndex = Math.max((idxFirstInsideNotNull > -1) ? ((idxFirstInsideNotNull + k - 1) / 2) : (k - 1), 0); // middle point
                break;
            }

            // cas d'arret 3, je n'ai vu aucun match pendant la plupart des tranches
            if (nbConsecutiveStepsNoMatch == stretchActionNbStepsStopCriteria) {
                String errMsg = logMessagePrefix
                        + "Stretch attempt n° " + iter + ": stop at step " + k
                        + " => nbPointsClose = " + nbPointsCloseToThisTinyRing + " (<" + nbPointsCloseThreshold + ")";
                if (messageMgr != null) {
                    messageMgr.logMessage("DETECTION", errMsg, true);
                }

                // propose the stretch index
                stopIndex = Math.max(indexFirstStepNoMatch - 1, 0);
                break;
            }

            // fallback based on cas d'arret 3, but with the last value
            if (k == nbSteps-1) {
                // we are hitting the end: if something has been found, then feed the result correspondingly
                if (indexFirstStepNoMatch != -1) {
                    // propose a stretch index
                    stopIndex = Math.max(indexFirstStepNoMatch - 1, 0);
                    // At the last window, a weak window seen earlier still sets the stop. With
                    // none, the result stays -1.
                    break;
                }
            }
        }//endfor (k) (pointsInsideHistogram)
        if (messageMgr != null) {
            messageMgr.logMessage("DETECTION",
                    logMessagePrefix + "Stretch attempt n° " + iter + ": stretch index search (index found was " + stopIndex + ")"
                            + " took " + Rvlog.durationMilli(stopWatch.getElapsed()), true);
        }

        // save this histogram under a separate image
        if (algoResultPath != null) {
            // Both histogram images share one height, the larger maximum of the two, and mark the
            // stop index. The file names carry the iteration and the axis.
            int ymax = Math.max(pointsInsideHistogram.getHistoYMax(), pointsCloseToTheCylinderHistogram.getHistoYMax());
            int width = histoSize;
            int height = ymax;
            pointsInsideHistogram.saveHistogram(width, height,
                    algoResultPath.resolve("_insidePoints_" + iter + "_" + RvUtil.getStringCoordinatesNoUnit(cart.axisZ(), "_")).toString(),
                    List.of(stopIndex));
            pointsCloseToTheCylinderHistogram.saveHistogram(width, height,
                    algoResultPath.resolve("_surfacePoints_" + iter + "_" + RvUtil.getStringCoordinatesNoUnit(cart.axisZ(), "_")).toString(),
                    List.of(stopIndex));
        }

        return stopIndex;
    }//endMethod

    /**
     * Runs the circle detection for each slice thickness in parallel and keeps the result
     * with the longest line
     */
    private static RvAlgoTubeResult getBestTubeLine(RvCartesianSystem cartesianThisFace, List<IRvSpatialIndexingRecord> pointsCouche,
                                                    double radiusPropositionIfAny, Point3 passingThruPivot, boolean bPivotCentric,
                                                    Path algoResultPath, String faceName) {
        // Runs getCircleDetectionResults once per slice thickness, each in its own RvTask, and
        // waits for all of them. It returns the result with the longest line, or null when no
        // result gives a best segment whose two ends yield a direction. A radius proposition of
        // exactly -1 tries the default thickness range; any other value tries the single adaptive
        // thickness.
        if (algoResultPath != null) {
            RvUtil.deletePrefixedFiles(algoResultPath, faceName, true);
        }

        if (RvUtil.isNullOrEmpty(pointsCouche))
            return null;

        Point3d orig = cartesianThisFace.getOrigin();
        Vector3d toInfinityAndBeyond = new Vector3d(cartesianThisFace.axisZ_double());
        RvCartesianSystem startCartesianToConsider = new RvCartesianSystem();
        startCartesianToConsider.setOrigin(orig);
        startCartesianToConsider.setVerticalAxis(toInfinityAndBeyond, /* bComputeAccompanyingVectors */false);

        double searchSize = RvAlgoCylinderDetectionParameters.getAdaptiveExtensionSearchCubeSize(radiusPropositionIfAny);
        double radiusMinAllowed = RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMinAllowed(radiusPropositionIfAny);
        double radiusMaxAllowed = RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMaxAllowed(radiusPropositionIfAny);

        double[] thicknesses = null;
        if (radiusPropositionIfAny == -1) {
            thicknesses = RvAlgoCylinderDetectionParameters.getDefaultCircleSearchSliceThicknessRange();
        } else {
            thicknesses = new double[1];
            thicknesses[0] = RvAlgoCylinderDetectionParameters.getAdaptiveCircleSearchSliceThickness(radiusPropositionIfAny);
        }

        RvAlgoTubeResult bestTubePropagationResult;

        // The result map is synchronized because tasks write to it from other threads. The flag
        // map is a plain HashMap that is filled before any task starts and only read afterwards,
        // while its AtomicBoolean values signal completion.
        Map<Integer, RvAlgoTubeResult> tubeResultsMap = Collections.synchronizedMap(new HashMap<>());
        Map<Integer, AtomicBoolean> processedFlagsMap = new HashMap<>();

        for (int i=0; i<thicknesses.length; i++) {
            processedFlagsMap.put(i, new AtomicBoolean(false));
        }

        for (int iThickness = 0; iThickness < thicknesses.length; iThickness++) {
            double circleSearchThickness = thicknesses[iThickness];
            // index is an effectively final copy of the loop counter, so the anonymous task can
            // capture it.
            int index = iThickness;

            RvTask task = new RvTask(null) {

                @Override
                public Integer doInBackground() {
                    super.doInBackground();
                    setNotif(NoNotificationAtAll.NO_NOTIF);

                    Path subPath = (algoResultPath != null) ?
                            algoResultPath.resolve("thickness " + (int)Math.round(circleSearchThickness*1000.0) + "mm") : null;

                    // find some usual cylinder lines
                    RvAlgoTubeResult tubeResult = RvAlgoCylinderDetection.getCircleDetectionResults(
                            startCartesianToConsider, searchSize, searchSize, pointsCouche,
                            faceName, radiusPropositionIfAny, radiusMinAllowed, radiusMaxAllowed,
                            passingThruPivot, bPivotCentric,
                            subPath, circleSearchThickness,
                            RvAlgoSettings.circleScoreThreshold);

                    // store the result before flagging it as processed
                    tubeResultsMap.put(index, tubeResult);
                    processedFlagsMap.get(index).set(true);

                    return null;
                }
            };

            task.execute();
        }//endfor [iThickness]

        boolean bDone = false;
        // Polls every 10 ms until every flag is true. An interruption is logged and the wait goes
        // on.
        while (!bDone) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Rvlog.logger.error("error in getBestTubeLine");
                Rvlog.logger.error(Rvlog.toString(e));
            }

            int nbStillRunning = 0;
            for (AtomicBoolean processedFlag : processedFlagsMap.values()) {
                if (!processedFlag.get())
                    nbStillRunning++;
            }

            if (nbStillRunning == 0) {
                bDone = true;
            }
        }

        RvAlgoTubeResult tubeResult = null;

        // get the result with the longest line
        bestTubePropagationResult = null;
        // Results are compared in thickness order and only a strictly longer line wins, so ties
        // keep the earlier thickness. Null results and results without a line are skipped.
        for (int iResult = 0; iResult < thicknesses.length; iResult++) {
            tubeResult = tubeResultsMap.get(iResult);
            if (tubeResult != null) {
                if (tubeResult.getLongestLine() == null)
                    continue;

                if (bestTubePropagationResult == null) {
                    bestTubePropagationResult = tubeResult;
                } else {
                    if (tubeResult.getLongestLine().size() > bestTubePropagationResult.getLongestLine().size()) {
                        bestTubePropagationResult = tubeResult;
                    }
                }
            }
        }

        // get the best result
        Pair<Point3d[], Double> bestTubeSegment = bestTubePropagationResult != null ? bestTubePropagationResult.getBestTubeSegment() : null;

        // check that the best segment gives a direction
        Point3d center = (bestTubeSegment != null) ? bestTubeSegment.getKey()[0] : null;
        Point3d centerFurther = (bestTubeSegment != null) ? bestTubeSegment.getKey()[1] : null;
        // The direction is computed only to check that the two ends give one; the result itself is
        // returned unchanged.
        Vector3d newDir = (center != null) && (centerFurther != null) ? RvUtilGeom.vecteurUnitaire(center, centerFurther) : null;

        return newDir != null ? bestTubePropagationResult : null;
    }// endMethod

    /**
     * Returns the seed search frames around the pivot. An imposed axis, converted from its own
     * project into the pivot's project, gives a single frame at the pivot. Otherwise, candidate
     * axes are estimated from neighbours within an adaptive range and expanded into frames at the
     * pivot, together with the six canonical axes and sphere samples within searchHalfAngle at
     * recursion level 2.
     */
    private static List<RvCartesianSystem> getSearchCartesians(Point3d searchPivot, RvProject pivotProject, double aboutThisRadius,
                                                               Vector3d imposedSearchAxis, RvProject axisProject, double searchHalfAngle,
                                                               List<RvSpatialIndexingHelper> spatialIndexingHelpers,
                                                               List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
                                                               Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
                                                               Path algoResultPath) {
        List<RvCartesianSystem> searchCartesians = new ArrayList<>();

        List<Vector3f> searchPreferredAxes = new ArrayList<>();

        if (imposedSearchAxis != null) {
            Vector3d imposedAxis_copy = RvProjectManager.getVector(imposedSearchAxis, axisProject, pivotProject);
            Vector3d searchPreferredAxis3d = new Vector3d(imposedAxis_copy);
            searchPreferredAxis3d.normalize();
            Vector3f searchPreferredAxis = new Vector3f(searchPreferredAxis3d);

            RvCartesianSystem cartesianOutwards = new RvCartesianSystem();
            cartesianOutwards.setOrigin(searchPivot);
            cartesianOutwards.setVerticalAxis(/* axeFuyant */ searchPreferredAxis, /* normalize */ true);
            searchCartesians.add(cartesianOutwards);
        } else {
            // ok, now remains the interesting part, when no imposed axis has been given
            double colinearityAngularThresholdCos = Math.cos(RvUtilGeom.deg2rad(2f)); // = +-2 deg
            // The cosine computed just above treats axes within 2 degrees of each other (cosine
            // about 0.99939) as the same axis during estimation.
            double searchRadius = RvAlgoCylinderDetectionParameters.getAdaptiveSeedPreferredAxisSearchRange(aboutThisRadius);

            // With too few neighbours, the estimation returns null or an empty list, and only
            // canonical and sampled directions remain.
            List<IRvSpatialIndexingRecord> ptsInitialSearchArea = RvUtilPointCloud.getNeighborPoints(searchPivot, pivotProject,
                    searchRadius, null, spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask,
                    IRvSpatialIndexingRecord.Coord3D::new, 2, temporarilyLoadedOctreeNodes);
            List<Vector3d> axisLst = estimateHypotheticCylinderAxisUsingRegionGrowth(aboutThisRadius, searchPivot, pivotProject,
                    ptsInitialSearchArea, colinearityAngularThresholdCos, algoResultPath);

            // note: if not enough points, axis list will be empty
            if (!RvUtil.isNullOrEmpty(axisLst)) {
                // and add the new axis
                for (Vector3d axis : axisLst) {
                    // add the new axis (if set)
                    Vector3f searchPreferredAxis = axis != null ? new Vector3f(axis) : null;
                    if (searchPreferredAxis == null)
                        continue;
                    searchPreferredAxis.normalize();
                    searchPreferredAxes.add(searchPreferredAxis);
                }
            }

            // get the set of search axis cartesian systems
            double offsetFromPivot = 0;
            // An offset of 0 puts every frame origin on the pivot itself.
            searchCartesians = getSearchCartesians(searchPreferredAxes, searchPivot, offsetFromPivot,
                    searchHalfAngle, /* recursionLevel */ 2,
                    /* bAddCannocialAxes */true, /* bSphericalAxes */true);
        }

        return searchCartesians;
    }

    /***
     * Estimates the hypothetic cylinder axis for several voxel sizes, and returns the distinct
     * axes found (the min direction of the form attached to the pivot in its tangent plane)
     *
     * @return the distinct axes found, or null if no neighbor points
     */
    public static List<Vector3d> estimateHypotheticCylinderAxisUsingRegionGrowth(double aboutThisRadius,
                                                                          @NotNull Point3d searchPivot,
                                                                          RvProject pivotProject,
                                                                          List<IRvSpatialIndexingRecord> pivotNeighbors,
                                                                          double colinearityAngularThresholdCos,
                                                                          Path algoResultPath) {
        // Runs the single-scale estimate once per adaptive voxel size, using cells twice that
        // size, and maps each min direction from the tangent plane back to 3D. An axis is kept
        // only if it is not within the cosine threshold of an axis already kept, ignoring sign.
        // Returns null for no neighbours; otherwise returns a list that may be empty.
        if (RvUtil.isNullOrEmpty(pivotNeighbors))
            return null;

        double[] voxSizes = RvAlgoCylinderDetectionParameters.getAdaptiveAxisSearchVoxelSizes(aboutThisRadius);
        List<Vector3d> searchPreferredAxes = new ArrayList<>();
        for (double voxelSize : voxSizes) {
            double cellSize = 2 * voxelSize;
            Pair<RvCartesianSystem, RvAlgoLine2d> lineResult
                    = estimateHypotheticCylinderAxisUsingRegionGrowth(searchPivot, pivotProject, pivotNeighbors, cellSize, algoResultPath);

            RvCartesianSystem tangentCartesian = (lineResult != null) ? lineResult.getKey() : null;
            RvAlgoLine2d algoLine = (lineResult != null) ? lineResult.getValue() : null;

            if ((tangentCartesian != null) && (algoLine != null)) {
                // get the min direction
                Vector2d minDir = algoLine.getMinDirection();
                // The min direction lies in the tangent plane (local z = 0), so the resulting 3D
                // axis is perpendicular to the estimated normal.
                Vector3d axis = tangentCartesian.localToGlobal_Vector(minDir.x, minDir.y, 0);

                boolean bAlreadyStored = false;
                for (Vector3d storedAxis : searchPreferredAxes) {
                    if (RvUtilGeom.areSimilar(axis, storedAxis, colinearityAngularThresholdCos, /* bUnsignedDirection */ true)) {
                        bAlreadyStored = true;
                        break;
                    }
                }
                if (!bAlreadyStored)
                    searchPreferredAxes.add(axis);
            }
        }// endfor (voxelSize)

        return searchPreferredAxes;
    }// endMethod

    /**
     * Finds a short cylinder through the helper's pivot. It logs any imposed axis and bounds,
     * builds the seed search frames, and runs findTubeExtension in pivot-centric, pivot-passing
     * mode. A missing pivot or a failed ring search fires DONE_FAIL with the reason and returns
     * null.
     */
    public static RvGenericCylinderItem detectCylinderSeed(@NotNull RvAlgoDetectionHelperCylinder helper,
                                                           List<RegionContainer> outsideTheseVolumes,
                                                           boolean bFilteredWithMask, int mask, RvProject destProject, double ringSize,
                                                           double aboutThisRadius, boolean bUseGPU,
                                                           Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
                                                           @NotNull String logMessagePrefix) {
        Point3d searchPivot = helper.getSearchPivot(destProject);
        if (searchPivot == null) {
            String errMsg = logMessagePrefix
                    + "No search pivot indicated: can't do anything....";
            helper.messageManager.logMessage("DETECTION",
                    errMsg,
                    true);

            RvDetectionProgressInfoTube.fireDetectionEvent(helper.job,
                    RvDetectionProgressInfo.DetectionAction.DETECT,
                    RvDetectionProgressInfo.DetectionState.DONE_FAIL,
                    /* userData */ null, errMsg);

            return null;
        }


        String errMsg = logMessagePrefix + "Calculating search axis";
        helper.messageManager.logMessage("DETECTION",
                errMsg,
                true);

        if (helper.imposedSearchAxis != null) {
            errMsg = logMessagePrefix + "imposedSearchAxis: " + RvUtil.getStringCoordinatesNoUnit(helper.imposedSearchAxis, " ");
            helper.messageManager.logMessage("DETECTION",
                    errMsg,
                    true);
        }
        if (helper.imposedBoundaryC1 != null) {
            errMsg = logMessagePrefix  + "imposedBoundaryC1: " + RvUtil.getStringCoordinatesNoUnit(helper.imposedBoundaryC1, " ");
            helper.messageManager.logMessage("DETECTION",
                    errMsg,
                    true);
        }
        if (helper.imposedBoundaryC2 != null) {
            errMsg = logMessagePrefix  + "imposedBoundaryC2: " + RvUtil.getStringCoordinatesNoUnit(helper.imposedBoundaryC2, " ");
            helper.messageManager.logMessage("DETECTION",
                    errMsg,
                    true);
        }

        // get the search frame cartesian systems
        double searchHalfAngle = 0.5235987755982988; // pi/6
        // Sampled directions stay within π/6, that is 30 degrees, of each estimated axis.
        List<RvCartesianSystem> searchCartesians = getSearchCartesians(searchPivot, destProject, aboutThisRadius,
                helper.imposedSearchAxis, helper.imposedSearchAxisRefProject, searchHalfAngle,
                helper.getSpatialIndexingHelpers(), outsideTheseVolumes, bFilteredWithMask, mask,
                temporarilyLoadedOctreeNodes, helper.algoResultPath);

        errMsg = logMessagePrefix + "Analysing each search axis";
        helper.messageManager.logMessage("DETECTION",
                errMsg,
                true);

        // now find an appropriate 'ring'
        RvGenericCylinderItem cylinderRing = findTubeExtension(searchCartesians, destProject, helper, outsideTheseVolumes, bFilteredWithMask, mask, aboutThisRadius, searchPivot,
                /* bPassingThruPivot */ true,
                /* bPivotCentric */ true,
                "detectCylinderSeed", helper.algoResultPath, temporarilyLoadedOctreeNodes,
                helper.messageManager, "\t" +logMessagePrefix);

        if (cylinderRing == null) {
            errMsg = logMessagePrefix + "No ring found in the pivot's neighborhood: can't do anything....";
            helper.messageManager.logMessage("DETECTION",
                    errMsg,
                    true);

            RvDetectionProgressInfoTube.fireDetectionEvent(helper.job,
                    RvDetectionProgressInfo.DetectionAction.DETECT,
                    RvDetectionProgressInfo.DetectionState.DONE_FAIL,
                    /* userData */ null, errMsg);

            return null;
        }

        errMsg = logMessagePrefix + "Ring found: " +
                "axis = " + RvUtil.getStringCoordinatesNoUnit(cylinderRing.getAxis(false), " ") +
                ", r = " + RvUtil.getStringDistanceNumberOnly(cylinderRing.getRadius(false));

        helper.messageManager.logMessage("DETECTION",
                errMsg,
                true);

        return cylinderRing;
    }//endMethod

    /**
     * Entry point taking an octree context. It stretches side 0 and then side 1 with the octree's
     * single spatial index and exclusion volumes, without a mask and without debug output. Returns
     * true if either side grew; returns false when neither grew or when the context has no spatial
     * index.
     */
    @Deprecated
    public static boolean doStretchIncremental(
            RvGenericCylinderItem calculatedCylinder,
            RvOctreeContext octreeContext,
            RvAlgoCircleSearchParameters circleSearchParams, boolean bUpdateDEOnTheFly,
            Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
            int searchPointsNbAncestorsFromLeaf,
            RvAlgoDetectionHelper helper, @NotNull String logMessagePrefix) {
        if ((octreeContext != null) && (octreeContext.getOctree() != null) && (octreeContext.getOctree().getSpatialIndexingHelper() != null)) {
            List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<>();
            spatialIndexingHelpers.add(octreeContext.getOctree().getSpatialIndexingHelper());
            List<RegionContainer> outsideTheseVolumes = octreeContext.getExclusionVolumeList();

            boolean bSomeStretchSide0 = doStretchIncremental_NEW(0, calculatedCylinder, outsideTheseVolumes,
                    spatialIndexingHelpers, circleSearchParams, /* bFilteredWithMask */ false, 0,
                    bUpdateDEOnTheFly, /* algoResultPath */ null, helper, logMessagePrefix);

            boolean bSomeStretchSide1 = doStretchIncremental_NEW(1, calculatedCylinder, outsideTheseVolumes,
                    spatialIndexingHelpers, circleSearchParams, /* bFilteredWithMask */ false, 0,
                    bUpdateDEOnTheFly, /* algoResultPath */ null, helper, logMessagePrefix);

            if (bSomeStretchSide0 || bSomeStretchSide1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
	 * Fits a cylinder on the points, starting from the bounding box of the points along initialAxis
	 */
	@Deprecated
	private static RvCylinderSearchResult searchBetterFit_DEPRECATED(List<IRvSpatialIndexingRecord> lesPoints, Vector3d initialAxis,
			double radiusMaxAllowedInCircleSearch, double cylinderLengthAllowedMinInCircleSearch,
			// optional
			RvCylinderSearchResult fittingMgrSoFar ){
		// Fits one cylinder starting from the points' bounding box, in a frame whose Z axis is
		// initialAxis. The box length along Z must reach the minimum; the start radius is half the
		// larger cross width, and the start ends are the cross corner offset by that radius, at
		// zmin and zmax. The fit is accepted only if its score is at most acceptableFitScore, its
		// radius is at most the maximum, and its score is not above the best so far. The returned
		// result keeps the box-based C1 and C2.
		if (RvUtil.isNullOrEmpty(lesPoints))
			return null;
		
		if (initialAxis == null || initialAxis.lengthSquared() == 0)
			return null;

		////////////// initial step
		// get the initial C1/C2 in the initialAxis direction
		Vector3d startAxis = new Vector3d(initialAxis);startAxis.normalize();

		RvCartesianSystem cart = new RvCartesianSystem(); 
		cart.setVerticalAxis(startAxis, /*bComputeAccompanyingVectors*/ false);

		RvBoundingBox BBinCartesian = new RvBoundingBox(cart);
		BBinCartesian.add(lesPoints);

		// initial radius
		double lX = BBinCartesian.lengthX();
		double lY = BBinCartesian.lengthY();
		double lZ = BBinCartesian.lengthZ();
		
		// too short
		if (lZ < cylinderLengthAllowedMinInCircleSearch) {
			return null;
		}

		// initial cylinder from the bounding box
		double r = 0.5 *  Math.max(lX,lY);
		double xmin = BBinCartesian.min().x;
		double ymin = BBinCartesian.min().y;
		double zmin = BBinCartesian.min().z;
		double zmax = BBinCartesian.max().z;
		
		Point3d C1 = cart.localToGlobal(xmin+r, ymin+r, zmin);
		Point3d C2 = cart.localToGlobal(xmin+r, ymin+r, zmax);

		/////////////// check results
		IRvMeanSquareFitter bestResultSoFar = (fittingMgrSoFar != null) ?  fittingMgrSoFar.bestResultSoFar : null;
		
		RvCylinderSearchResult improvedFittingMgr = null;

		RvMeanSquareFitParameters newResults
							= RvAlgoCylinderLevenbergMarquardt.doLevenbergMarquardt(C1, C2, r, lesPoints, /*withCallbacks*/false);
		if (newResults != null) {
			// check if valid itemProp
			if (newResults.getScore() > RvAlgoSettings.acceptableFitScore) {
				return null;
			}

			// check filter
			if (newResults.getParameters()[4] > radiusMaxAllowedInCircleSearch) {
				return null;
			}
			
			////
			if (bestResultSoFar != null) {
				if (newResults.getScore() > bestResultSoFar.getScore())
					return null;
			}
			
			improvedFittingMgr = new RvCylinderSearchResult();
			improvedFittingMgr.bestResultSoFar = newResults;
			improvedFittingMgr.C1 = C1;
			improvedFittingMgr.C2 = C2;
			return improvedFittingMgr;
		}
		
		return null;
	}//endMethod
    /**
     * @param laBoundingBoxDesPoints : used to compute the length of the fitted cylinder
     * @param initialC1 can be null
     * @param initialC2 can be null
     */
    @Deprecated
    private static RvCylinderSearchResult searchBestFitSeed_DEPRECATED(
    										List<IRvSpatialIndexingRecord> lesPoints, RvBoundingBox laBoundingBoxDesPoints, 
    										Point3d initialC1, Point3d initialC2, double initialRadius,
											double radiusMinAllowedInCircleSearch,  double radiusMaxAllowedInCircleSearch,
    										double cylinderLengthAllowedMin,
    										// optional
    										RvCylinderSearchResult fittingMgrSoFar ){
    	// With initial ends and a radius, refits by Levenberg-Marquardt. The fit is accepted only
    	// when its score is below acceptableFitScore, its radius lies strictly between the allowed
    	// limits, and its score beats the best so far. The axis is then taken from the fit, and
    	// the new ends are centred on the initial midpoint, spanning the bounding-box corners
    	// along that axis.
    	if (RvUtil.isNullOrEmpty(lesPoints))
    		return null;
    	
    	RvCylinderSearchResult improvedFittingMgr = null;

    	// result so far
    	RvMeanSquareFitParameters bestResultSoFar = (fittingMgrSoFar != null) ? fittingMgrSoFar.bestResultSoFar : null;
    	Point3d bestC1SoFar = (fittingMgrSoFar != null) ? fittingMgrSoFar.C1 : null;
    	Point3d bestC2SoFar = (fittingMgrSoFar != null) ? fittingMgrSoFar.C2 : null;

    	/////////////////////// search first axis
		RvCylinderSearchResult currFittingMgr = fittingMgrSoFar;
		if (initialC1 == null || initialC2 == null || initialRadius == 0) {
			// Without a full initial geometry, each axis of
			// RvAlgoCircleDetection.remarkableAxisList is tried in turn, and an accepted result
			// becomes the reference the next axis must beat.
			for (Vector3d axis : RvAlgoCircleDetection.remarkableAxisList) {
				// find a better result for each axis
				RvCylinderSearchResult mgr = searchBetterFit_DEPRECATED(lesPoints, axis, radiusMaxAllowedInCircleSearch,
						cylinderLengthAllowedMin,
						currFittingMgr
						);
				
				if (mgr != null) {
					currFittingMgr = mgr;
				}
			}

			return improvedFittingMgr;
		}

    	/////////////// check results
		RvMeanSquareFitParameters results
						= RvAlgoCylinderLevenbergMarquardt.doLevenbergMarquardt(initialC1, initialC2, initialRadius, lesPoints, /*withCallbacks*/false);
    	if (results != null) {
    		// check if valid itemProp
    		if (!(results.getScore() < RvAlgoSettings.acceptableFitScore))
    			return improvedFittingMgr;

    		// The negated comparisons reject NaN values too, since any comparison with NaN is
    		// false.
    		if (!(results.getParameters()[4] < radiusMaxAllowedInCircleSearch))
    			return improvedFittingMgr;

    		// radius too small
    		if (!(results.getParameters()[4] > radiusMinAllowedInCircleSearch))
    			return improvedFittingMgr;


    		if (bestResultSoFar == null || results.getScore() < bestResultSoFar.getScore()) {
    			bestResultSoFar = results;

    			/*** refine the length **/
    			// by projecting the bounding box corners and by searching for the extremum bounds
    			Vector3d initialAxis = RvUtilGeom.vecteurUnitaire(initialC1, initialC2);
    			Vector3d axis = RvAlgoCylinderLevenbergMarquardt.getAxis(bestResultSoFar.getParameters());
    			// The fitted axis is flipped when needed to point like initial C1→C2, so C1 and C2
    			// keep their sides.
    			if (RvUtilGeom.produitScalaire(axis, initialAxis) < 0) {
    				axis.negate();
    			}

    			// get the BB in this direction
    			double scalmin = Double.POSITIVE_INFINITY;
    			double scalmax = Double.NEGATIVE_INFINITY;

    			// The length is the spread of the box corners projected on the axis. Projections
    			// from 2.0 to 2.6 give 0.6, and the ends then go 0.3 each way from the initial
    			// midpoint.
    			Point3f[] cornersBB = laBoundingBoxDesPoints.getCorners(false);
    			for (Point3f corner : cornersBB) {
    				double scal = RvUtilGeom.produitScalaire(corner.x,corner.y,corner.z,axis.x,axis.y,axis.z); 
    						
    				if (scal < scalmin) {
    					scalmin = scal;
    				}
    				if (scal > scalmax) {
    					scalmax = scal;
    				}
    			}

    			double length = scalmax - scalmin;
    			Point3d initialC = RvUtilGeom.centre(initialC1, initialC2);
    			bestC1SoFar = RvUtilGeom.additionne(initialC, axis, -0.5 * length);
    			bestC2SoFar = RvUtilGeom.additionne(initialC, axis, 0.5 * length);

				improvedFittingMgr = new RvCylinderSearchResult();
				improvedFittingMgr.bestResultSoFar = bestResultSoFar;
				improvedFittingMgr.C1 = bestC1SoFar;
				improvedFittingMgr.C2 = bestC2SoFar;
				return improvedFittingMgr;
    		}
    	}
    	
    	
    	return improvedFittingMgr;
    }//endMethod

    /**
	 * Grows a region from the cell closest to the seed pivot and fits a cylinder on the points
	 * collected so far, iteration after iteration
	 *
	 * @return RvConfigurationManager (bestResult, voxelGrid, C1, C2, radius)
	 */
	@Deprecated
	public static RvConfigurationManager getSeedCylinderRing_DEPRECATED(@NotNull RvAlgoDetectionHelperCylinder helper,
                                                                        @NotNull List<IRvSpatialIndexingRecord> neighborsInDestProject,
                                                                        Point3d seedPivot, RvProject destProject,
                                                                        double cylinderLengthAllowedMinForSeed,
                                                                        Point3d initialC1, Point3d initialC2, double initialR,
                                                                        @NotNull String logMessagePrefix){

		// Grows a region from the occupied 0.01 voxel closest to the seed pivot, searched within
		// ten voxels. Each time enough new points have joined, it refits the seed cylinder,
		// starting from the previous fit. It stops when the region cannot grow, when a set number
		// of fits has followed the first acceptable one, or when the fit count reaches its limit.
		// Results go into an RvConfigurationManager under bestResult, voxelGrid, C1, C2 and
		// radius; null is returned when no start voxel is found or the job is terminated.
		double voxelSize = 0.01f;

    	// settings for the region growth
    	double pivotCellSearchRange = 10*voxelSize;
    	RvVoxelGrid griddedLocalPointCloudInDestProject = new RvVoxelGrid(100, voxelSize, neighborsInDestProject, destProject);

    	// recalcul du point le plus proche de notre pivot avec mon gridded local interne
    	IRvVoxel pivotCellInDestProject = griddedLocalPointCloudInDestProject.getClosestNonEmptyCell(seedPivot.x, seedPivot.y, seedPivot.z, pivotCellSearchRange);

    	if (pivotCellInDestProject == null) {
			Rvlog.logger.debug(logMessagePrefix + "No pivot form available");
			return null;
    	}
    	RvVoxelRegionGrowthResult processMgr =  new RvVoxelRegionGrowthResult(/*own*/griddedLocalPointCloudInDestProject, pivotCellInDestProject);

    	// trying to find the right radius for this cylinder 
		RvCylinderSearchResult bestFitSeedMgr = new RvCylinderSearchResult();
		Point3d bestC1InDestProject = null;
		Point3d bestC2InDestProject = null;
    	RvMeanSquareFitParameters bestResult = null;
    	RvMeanSquareFitParameters firstAcceptableResult = null;
    	RvMeanSquareFitParameters bestResultSoFar = null;

    	// on sauve les iterations utiles pour des raisons de statistiques
    	int firstACceptableResultIter = 0;
    	int bestResultSoFarIter = 0;

    	int nbPtsSoFar = 0;
    	boolean bFound = false;
    	boolean bDone = false;
    	RvBoundingBox BBInDestProject = new RvBoundingBox();
    	List<IRvSpatialIndexingRecord> lesPointsCourantsInDestProject = new ArrayList<IRvSpatialIndexingRecord>();
    	List<IRvSpatialIndexingRecord> lesNouveauxPointsInDestProject = new ArrayList<IRvSpatialIndexingRecord>();
    	List<IRvVoxel> formCellExtensions = new ArrayList<IRvVoxel>();

    	// copies for the update
    	Point3d initialC1InDestProject = (initialC1 != null) ? new Point3d(initialC1) : null;
    	Point3d initialC2InDestProject = (initialC2 != null) ? new Point3d(initialC2) : null;
    	double initialRadius = initialR;

    	int iter = 0;
    	while (!bDone) {

			if (helper.isTerminated())
				return null;

    		// do the region growth
    		List<IRvVoxel> newFormCells
							= processMgr.doRegionGrowth(RvAlgoSettings.regionGrowthNbPointsIncr);

    		// on s'arrete si on a tout analyse
    		boolean bEverythingAlreadyProcessed = processMgr.cannotGrowAnymore();
    		if (bEverythingAlreadyProcessed) {
    			bDone = true;
    			break;
    		}

    		// add the new form cells to the whole list of new cells
    		if (newFormCells != null) {
    			// add all the cell points to the lesNouveauxPointsInDestProject
    			formCellExtensions.addAll(newFormCells);
    			for (IRvVoxel cell : newFormCells) {
    				List<IRvSpatialIndexingRecord> cellPoints = cell.getPoints();
    				if (cellPoints != null)
	    				lesNouveauxPointsInDestProject.addAll(cellPoints);
    			}
    		}//endif (newFormCells)

    		// now add these points as new points if we passed the threshold
    		int nbPtsNow = nbPtsSoFar + lesNouveauxPointsInDestProject.size();
    		// The test reduces to more than nbPtsMinForRecalculusFitting new points since the last
    		// refit. With a setting of 200, 150 new points wait, and 260 trigger a refit.
    		if (nbPtsNow > nbPtsSoFar + RvAlgoSettings.nbPtsMinForRecalculusFitting) {
    			nbPtsSoFar = nbPtsNow;// on commence ce cycle avec beaucoup plus de points

    			// ajouter les nouveaux points identifies dans les nouvelles cellules a la liste globale des points obtenus
    			lesPointsCourantsInDestProject.addAll(lesNouveauxPointsInDestProject);
    			BBInDestProject.add(lesNouveauxPointsInDestProject);
    			lesNouveauxPointsInDestProject.clear();
    			/**
				 * ATTENTION, on utilise le fittingmgr issu de la derniere recherche, et non pas
				 * tout le fitting depuis _zero_
				 */
				iter++;
    			RvCylinderSearchResult improvedFitSeedMgr = searchBestFitSeed_DEPRECATED(lesPointsCourantsInDestProject, BBInDestProject,
    									initialC1InDestProject, initialC2InDestProject, initialRadius,
										helper.circleSearchParam.getRadiusAllowedMin(), helper.circleSearchParam.getRadiusAllowedMax(),
    									cylinderLengthAllowedMinForSeed, bestFitSeedMgr
    									);

    			// no better fit: continue growing
    			if (improvedFitSeedMgr == null) {
					// Without an improvement the loop keeps growing; this continue also skips the
					// stop test at the end of the loop.
					continue;
    			}

    			// get the results
				bestResult = improvedFitSeedMgr.bestResultSoFar;
				bestC1InDestProject = improvedFitSeedMgr.C1;
				bestC2InDestProject = improvedFitSeedMgr.C2;
    			bestFitSeedMgr = improvedFitSeedMgr;

    			// check if valid itemProp
    			boolean bFoundWhatWeWereLookingFor = false;

    			if (firstAcceptableResult == null) {
    				firstAcceptableResult = bestResult;
    				bestResultSoFar = firstAcceptableResult;

    				// on met bien a jour ces 2 variables uniquement ici
    				firstACceptableResultIter = iter;
    				bestResultSoFarIter = iter;

    			} else if (bestResult.getScore() < bestResultSoFar.getScore()) {
    				// amelioration
    				bestResultSoFar = bestResult;
    			}

    			// use these "fitted" parameter as the next try input
    			initialC1InDestProject = bestC1InDestProject;
    			initialC2InDestProject = bestC2InDestProject;
    			double[] initialParams = bestResult.getParameters();
    			// The radius for the next fit is parameter 4, passed through float.
    			initialRadius = (float) initialParams[4];

    			// A first acceptable fit at iteration 3 with a follow-up setting of 2 ends the
    			// search at iteration 6, unless the fit limit is reached first.
    			if (iter > firstACceptableResultIter + RvAlgoSettings.nbIterMinFollowingAFirstAcceptableResult) {
    				bFoundWhatWeWereLookingFor = true;
    			} else if (iter >= RvAlgoSettings.nbRecalculusFittingAllowedMax) {
    				bFoundWhatWeWereLookingFor = true;
    			}

    			if (bFoundWhatWeWereLookingFor) {
    				bFound = true;
    				bDone = true;
    				break;
    			}
    		}//endif (nbPtsNow)

    		// conditions d'arrets
			if (bFound || iter > RvAlgoSettings.nbRecalculusFittingAllowedMax) {
				bDone = true;
				break;
			}
    	}//endwhile [encore iters]

    	// Setting result in return
    	RvConfigurationManager resultMgr = new RvConfigurationManager();
    	// bestResult holds the best-scoring fit, while C1, C2 and radius come from the last
    	// accepted fit.
    	resultMgr.setConfigurationItem("bestResult", bestResultSoFar);
    	resultMgr.setConfigurationItem("voxelGrid", /*owned*/griddedLocalPointCloudInDestProject);
    	resultMgr.setConfigurationItem("C1", bestC1InDestProject);
    	resultMgr.setConfigurationItem("C2", bestC2InDestProject);
    	resultMgr.setConfigurationItem("radius", initialRadius);

    	return resultMgr;
    }//endMethod
    
}//endClass
