/*
 * Fits planes to point-cloud data and detects planar polygons from a pivot point. The instance
 * side holds the plane parameters theta, phi and p, and supplies the signed distance and partial
 * derivatives used by the Levenberg-Marquardt fit inherited from RvMeanSquareFitParameters. The
 * static pipeline starts in detectStructurePlane, which builds a helper and reads options. It then
 * calls detectPolygonWithHoles, which uses doSlabDetection to find a best-fit local plane,
 * propagateWithSlabAreaMethod to grow slab areas over the cloud, and getPrimitivePolygon to turn
 * the merged slabs into a contour with holes. The result may then be textured and added to the
 * project as an item, with progress events fired through RvDetectionFactory along the way.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygon;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlab2D_Boolean;
import algo.segmentation.RvSlabArea;
import algo.segmentation.RvSlabDetectionResult;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

/**
 * Extension des parametres d'ajustement pour les PLANS (theta, phi, p)
 *
 */

public class RvAlgoPlaneDetection extends RvMeanSquareFitParameters {
    /**
     * Type identifier for this parameter class, returned by the classId() override.
     */
    public static final int classId = 100004;

    @Override
    public int classId() {
        return classId;
    }

    /**
     * Distance signee du point au plan
     * @param x valeur x du point
     * @param y valeur y du point
     * @param z valeur z du point
     * @param p parametres d'ajustement
     * @param pc parametres de support
     * @param distance projection du point sur la normale du plan
     * @return distance signee au plan
     */

    @Override
    public double distanceSigneeFast (double x, double y, double z, final double[] p, final double[] pc, double distance) {
        // The signed distance is the point's projection on the plane normal minus the offset p[2].
        // For example, a projection of 3.5 with p[2] = 2 gives +1.5, and a projection of 0.5 gives
        // -1.5. The coordinates and support parameters are not read here, because the projection
        // already arrives in the distance argument.
        return distance - p[2];
    }


    /**
     * Derivees partielles par rapport au parametre associé à i pour le plan
     * On commence a 0 et non 1
     * @param i
     * @param x valeur x du point
     * @param y valeur y du point
     * @param z valeur z du point
     * @param p parametres d'ajustement
     * @param pc parametres de support
     * @param distance projection du point sur la normale du plan
     * @return derivee partielle par rapport au parametre i
     */

    @Override
    public double deriveePartielleFast (int i, double x, double y, double z, final double[] p, final double[] pc, double distance) {

        // Dispatches on the parameter index: 0 is theta, 1 is phi and 2 is the offset p. Any other
        // index gets a zero derivative, so extra indices never move the fit.
        switch (i) {

        case RvAlgoPlaneDetection.index_theta:
            return deriveeThetaPlaneFast (x, y, z, p, pc, distance);
        case RvAlgoPlaneDetection.index_phi:
            return deriveePhiPlaneFast (x, y, z, p, pc, distance);
        case RvAlgoPlaneDetection.index_p:
            return deriveePPlaneFast (x, y, z, p, pc, distance);
        default:
            return 0.;
        }

    }

    /**
     * Methode de calcul des parametres de support
     */

    @Override
    public double [] calculateSupportParameters (final double[] p) {
        // Support parameters are rebuilt from theta and phi alone, using the cylinder fitter's
        // layout. This class reads slots 0-2 as the normal u, 3-5 as v, 6-8 as w and slot 13 as
        // the sine factor for phi.
        return RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(p[index_theta], p[index_phi]);

    }

    @Override
    public double distanceToCenter (double x, double y, double z, final double[] p, final double[] pc) {
        // Projection of the point on the normal u stored in pc[0..2]. It is the same quantity that
        // distanceSigneeFast compares against p[2].
        double ux = pc[0];
        double uy = pc[1];
        double uz = pc[2];
        return x * ux + y * uy + z * uz;
    }


    private static double deriveeThetaPlaneFast (double x, double y, double z, double[] p,
            double pc[], double distance) {

        // The derivative of the projection with respect to theta is the point's dot product with
        // the axis v stored in pc[3..5].
        double vx = pc[3];
        double vy = pc[4];
        double vz = pc[5];
        return RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
    }

    private static double deriveePhiPlaneFast (double x, double y, double z, double[] p, double pc[],
            double distance) {

        double wx = pc[6];
        double wy = pc[7];
        double wz = pc[8];
        // The derivative with respect to phi is the dot product with w in pc[6..8], scaled by the
        // factor in pc[13]. When that factor is zero, phi has no effect on the distance.
        double sinTheta = pc[13];
        double PscalW = RvUtilGeom.produitScalaire(x, y, z, wx, wy, wz);
        return sinTheta * PscalW;
    }

    private static double deriveePPlaneFast (double x, double y, double z, double[] p, double pc[],
            double distance) {
        // The distance is the projection minus p, so its derivative with respect to p is always
        // -1, whatever the point.
        return -1;
    }


    /**
     * The plane has three fit parameters, and the index constants below name their slots in the
     * parameter array.
     */
    public static final int searchDim = 3;
    public static final int index_theta = 0;
    public static final int index_phi = 1;
    public static final int index_p = 2;

    /**
     * Bound on the explored area, in squared units of slabSize times the index extent. Crossing it
     * only writes a debug warning and never stops propagation.
     */
    private static final float LARGE_SURFACE_THRESHOLD = 500f;

    public RvAlgoPlaneDetection () {
        super();
        // Sizes the inherited fit state for the three plane parameters.
        this.initialize(searchDim);
    }


    public static RvMeanSquareFitParameters doLevenbergMarquardt (
            final Points.Point3d aPointOnThePlane, final Vectors.Vector3d aNormalEstimates, List<IRvSpatialIndexingRecord> pts, short[] pointsActifs) {

        // A missing point, normal or point list gives null instead of a fit.
        if (aPointOnThePlane == null || aNormalEstimates == null || RvUtil.isNullOrEmpty(pts)) {
            return null;
        }

        RvMeanSquareFitParameters param = new RvAlgoPlaneDetection ();

        // The initial guess comes from the given point and normal, converted to theta, phi and
        // offset.
        double parametresInitiaux[] = toStandardParameters(aPointOnThePlane.x, aPointOnThePlane.y, aPointOnThePlane.z,
                aNormalEstimates.x, aNormalEstimates.y, aNormalEstimates.z);
        param.setParameters(parametresInitiaux);


        // One score slot per point is filled by the fit, but only the fitted parameter object is
        // returned.
        double pointsScores[] = new double[pts.size()];
        param.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);

        return param;
    }

    /**
     * Convertit une description du plan (un point du plan et une direction normale) en une
     * description parametrique standard (theta, phi, p) compatible
     * avec l'ensemble des parametres utilisables par l'approche Levenberg-Marquardt
     *
     * @param px
     * @param py
     * @param pz
     * @param towardsx
     * @param towardsy
     * @param towardsz
     * @return
     */

    public static double[] toStandardParameters (double px, double py, double pz, double towardsx, double towardsy, double towardsz) {

        double[] params = new double[3];

        // The direction is turned into the support-parameter layout. Theta and phi are read back
        // from slots 16 and 17, and the normal u from slots 0-2.
        double[] supportParams = RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(towardsx, towardsy, towardsz);
        double theta = supportParams[16];
        double phi = supportParams[17];

        double ux = supportParams[0];
        double uy = supportParams[1];
        double uz = supportParams[2];

        params[0] = theta;																				// theta, Phi
        params[1] = phi;
        // The offset is the point's projection on u. For example, a point (0, 0, 5) with u = (0,
        // 0, 1) gives p = 5, so that point has zero signed distance under distanceSigneeFast.
        params[2] = px * ux + py * uy + pz * uz;

        return params;
    }


    private static RvPrimPolygon getPrimitivePolygon (RvCartesianSystem cartesian, List<RvSlab2D_Boolean> formSlabs, RvBoundingBox2D formBB, double slabSize,
            Points.Point3f pivot, int nbCellsMinPerHole_mosaiq, boolean bSimplifyPolygon, boolean bWithHoles, boolean bRectangular, Path algoResultPath) {


        //======================================================================================================
        // CALCUL DE LA GRILLE MOSAÏK
        //======================================================================================================

        long timeStamp = System.currentTimeMillis();

        // Builds the fine mosaic grid over the merged slabs and their bounding box. Every later
        // step works on this grid, so a null grid ends the method.
        RvGrid2D grid_mosaiq = RvGrid2D.createAndProcessGrid_mosaiq (cartesian, formSlabs, formBB, slabSize, algoResultPath);

        if (grid_mosaiq == null) {
            Rvlog.logger.debug("getPrimitivePolygon : couldn't create grid_mosaiq");
            return null;
        }


        //======================================================================================================
        // RECHERCHE DE LA CELLULE PIVOT, INDICE DE FORME ASSOCIE, PUIS EXTENSION DE LA RECHERCHE
        //======================================================================================================

        boolean bSpreadingFromPivot = false;

        // The pivot is moved into the plane's local frame so it can be looked up by its local x, y
        // in the grid. A cell with form index -1 carries no data, and the method then gives up.
        Points.Point3f pivot_cart = cartesian.globalToLocal(pivot);
        RvCell2D pivotCell_mosaiq = grid_mosaiq.getConcernedCell(pivot_cart.x, pivot_cart.y);
        if (pivotCell_mosaiq == null || pivotCell_mosaiq.getFormIndex() == -1) {
            Rvlog.logger.debug("getPrimitivePolygon : pivotCell_mosaiq is null or attached to no data");
            return null;
        }

        int formId_mosaiq = pivotCell_mosaiq.getFormIndex();

        List<Integer> formIds = new ArrayList<Integer> ();
        formIds.add(formId_mosaiq);
        // Keeps only the form connected to the pivot cell, so unrelated patches seen in the same
        // grid are dropped.
        grid_mosaiq.restrictTo(formIds);


        //--------------------------------------------
        // supprime les branches liees aux bords
        if (bSimplifyPolygon) {
            // Only when simplifying, border branches whose fill ratio falls under 0.2 are cropped
            // before the contour is traced.
            double fillRatioThreshold = 0.2;
            grid_mosaiq.cropFromBorders(fillRatioThreshold);										// Valeur du filtre
        }
        //--------------------------------------------

        //--------------------------------------------
        // A VOIR : choisir une approche d'extension de la recherche ?
        // problematique de trous en periphérie
        List<RvCell2D> formCells_mosaiq;

        // bSpreadingFromPivot is fixed to false above, so the cells always come from distinctForms
        // keyed by the pivot's form id.
        if (bSpreadingFromPivot) {
            formCells_mosaiq = grid_mosaiq.getCentricOrganizedFormCells (pivotCell_mosaiq);
        }
        else {
            Map<Integer, List<RvCell2D>> allForms = grid_mosaiq.distinctForms();
            formCells_mosaiq = allForms.get(formId_mosaiq);
        }

        // distinctForms may lack the pivot's id, for example if cropping removed every cell of
        // that form, so a null list ends the method.
        if (formCells_mosaiq == null) {
            Rvlog.logger.debug("getPrimitivePolygon : centric organized form is empty (no cell found) ");
            return null;
        }

        //--------------------------------------------

        //======================================================================================================
        // ECRITURE DE LA FORME ASSOCIEE A LA CELLULE PIVOT
        //======================================================================================================

        Rvlog.logger.debug("getPrimitivePolygon : starting getFormPolygonalDescriptionWithHoles ");

        Path resultPath;
        // A debug output path is derived only when a result directory was given. Otherwise null is
        // passed down.
        resultPath = algoResultPath != null ? algoResultPath.resolve("topoResult_holes_form") : null;
        // The first list returned is the outer contour and any following lists are holes. Hole
        // detection depends on bWithHoles and the minimum cell count per hole.
        List<RvArrayPoint3f> polygonAndHoles = grid_mosaiq.getFormPolygonalDescriptionWithHoles (formCells_mosaiq, cartesian, nbCellsMinPerHole_mosaiq,
                bWithHoles, bRectangular, resultPath != null ? resultPath.toString() : null);

        Rvlog.logger.debug("getPrimitivePolygon : grid_mosaiq.getFormPolygonalDescriptionWithHoles took " + (System.currentTimeMillis() - timeStamp) + " ms");
        timeStamp = System.currentTimeMillis();

        //======================================================================================================
        // CREATION DE FACES ASSOCIEES AU CONTOUR + TROU
        //======================================================================================================

        // les contours
        if (polygonAndHoles == null || polygonAndHoles.isEmpty()) {
            Rvlog.logger.debug("getPrimitivePolygon : unable to get form polygonal description ");
            return null;
        }

        // The hole count in this log is the list count minus the outer contour.
        Rvlog.logger.debug("Création du polygone à trous" + (polygonAndHoles.size() > 1 ? " : "+ (polygonAndHoles.size() - 1) + " trous" : ""));

        //======================================================================================================
        // REPASSAGE DANS LE SYSTEME GLOBAL AVANT SIMPLIFICATION SI SIMPLIFICATION
        //======================================================================================================


        // correction, car le polygone se fait dans un systeme de coordonnees local (grille MOSAÏK)

        double size_mosaiq = slabSize / 16.0;
        double xmin_mosaiq = formBB.min().x * slabSize;
        double xmax_mosaiq = formBB.max().x * slabSize;
        double ymin_mosaiq = formBB.min().y * slabSize;
        double ymax_mosaiq = formBB.max().y * slabSize;

        int nbCellsX_mosaiq = (int) ((xmax_mosaiq - xmin_mosaiq + 1.0) / size_mosaiq);
        int nbCellsY_mosaiq = (int) ((ymax_mosaiq - ymin_mosaiq + 1.0) / size_mosaiq);

        List<RvArrayPoint3f> polygonAndHoles_corr = new ArrayList<RvArrayPoint3f> ();

        // Each vertex is reduced to its local x, y and mapped back to global coordinates with
        // local z = 0. This flattens every contour and hole exactly onto the fitted plane.
        for (RvArrayPoint3f lst : polygonAndHoles) {

            RvArrayPoint3f lst_corr = new RvArrayPoint3f ();
            polygonAndHoles_corr.add(lst_corr);

            for (int k = 0; k < lst.size(); k ++) {

                Points.Point3f pt = lst.get(k);
                double xcart = cartesian.getLocalX(pt.x, pt.y, pt.z);
                double ycart = cartesian.getLocalY(pt.x, pt.y, pt.z);
                lst_corr.add(new Points.Point3f(cartesian.localToGlobal(xcart, ycart, 0)));
            }
        }

        //======================================================================================================
        // SIMPLIFICATION
        //======================================================================================================

        List<RvArrayPoint3f> polygonAndHoles_corr_simplifies = new ArrayList<RvArrayPoint3f> ();

        for (RvArrayPoint3f lst : polygonAndHoles_corr) {

            //======================================================================================================
            // SIMPLIFICATION
            //======================================================================================================

            RvArrayPoint3f lst_corr_simplifiee = bSimplifyPolygon ? RvAlgoPolygon.getSimplifiedPolygon(lst, false) : lst; 			// pour polygone à trous

            //======================================================================================================
            // CREATION POLYGONES
            //======================================================================================================

            if (lst_corr_simplifiee.size() <= 3) {
                if (RvUtil.isNullOrEmpty(polygonAndHoles_corr_simplifies)) {
                    return null;
                }
                else {
                    continue;
                }
            }

            // Whether the ring is the first or a later one, it is appended. The first ring in the
            // output therefore stays the outer contour.
            if (!RvUtil.isNullOrEmpty(polygonAndHoles_corr_simplifies)) {
                // test de superposition ?
                polygonAndHoles_corr_simplifies.add(lst_corr_simplifiee);
            }
            else {
                // premier polygone
                polygonAndHoles_corr_simplifies.add(lst_corr_simplifiee);
            }
        } // fin de boucle sur les polygones

        // The polygon carries only its contour and hole rings, in global coordinates.
        RvPrimPolygon primPoly = new RvPrimPolygon(null);
        primPoly.contourAndHoles = polygonAndHoles_corr_simplifies;

        Rvlog.logger.debug("Simplification du polygone : took " + (System.currentTimeMillis() - timeStamp) + " ms");
        timeStamp = System.currentTimeMillis();

        return primPoly;
    }


    /**
     * Methode de calcul d'un contour polygonal à partir d'une position de départ initiale sur un nuage de points
     * - Création d'une surface locale approximant le nuage
     * - Propagation sur le plan local en recherchant la présence de points dans l'intervalle
     * - Génération d'une grille associée à la zone d'influence
     * - Extraction d'un contour polygonal, avec trous éventuels
     * - Simplification éventuelle du polygone
     *
     * @param helper
     *            paramètres de la détection (pivot, direction, références nuages de points...)
     * @param parentGsNode
     *            noeud "tronc" utilisé comme racine dans l'arborescence
     * @param itemName
     *            nom donné à l'objet temporaire
     */
    public static RvSlabDetectionResult detectPolygonWithHoles (RvAlgoDetectionHelperPlanarSurface helper,
            int searchPointsNbAncestorsFromLeaf,
            List<RegionContainer> excludedVolumes,
            boolean bFilteredWithMask, int mask, 
            boolean bUpdateOnTheFly, boolean bInformAppState,
            RvGroupStructureNode parentGsNode,
            String itemName) {

        // Runs plane fitting and slab propagation. A null result means the pivot was missing, no
        // local plane was found, the job was cancelled, or nothing valid was gathered.
        RvSlabDetectionResult slabMgrInParentGroupProject = doSlabDetection(helper, searchPointsNbAncestorsFromLeaf, excludedVolumes, bFilteredWithMask, mask,
                bUpdateOnTheFly, bInformAppState, parentGsNode, itemName);

        if (slabMgrInParentGroupProject == null) {

            // On failure, listeners get a DETECT event in state DONE_FAIL before null is returned.
            if (bInformAppState) {
                RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(helper.job);
                progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
                progressInfo.setUserData(null);
                progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
                RvDetectionFactory.fireEvent(new RvDetectionEvent (progressInfo));
            }

            return null;
        }

        RvCartesianSystem cartesian = slabMgrInParentGroupProject.cartesian;
        RvBoundingBox2D formBB = slabMgrInParentGroupProject.formBB;
        List<RvSlab2D_Boolean> formSlabs = slabMgrInParentGroupProject.formSlabs;

        // If the result lacks any of the frame, bounding box or slabs, null is returned without a
        // failure event.
        if (cartesian == null || formBB == null || formSlabs == null) {
            return null;
        }


        //******************************************************************************************************
        // GENERATION DU POLYGONE

        boolean bSimplifyPolygon = helper.simplifyPolygon;
        // The frame origin, which is the fitted point near the pivot, serves as the pivot for
        // picking the form in the mosaic grid. The polygon is stored back on the same result
        // object.
        slabMgrInParentGroupProject.resultPolygon = getPrimitivePolygon (cartesian, formSlabs, formBB,
                RvAlgoSettings.searchSlabSize, cartesian.origin(),  RvAlgoSettings.searchNbMosaiksMinPerHole,
                bSimplifyPolygon, helper.bWithHoles, helper.bRectangular, helper.algoResultPath);

        if (bInformAppState) {
            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(helper.job);
            progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
            progressInfo.setUserData(null);

            // A polygon is reported as ONGOING with its contour area, and a missing polygon as
            // DONE_FAIL. The result is returned either way, so callers must check resultPolygon
            // themselves.
            if (slabMgrInParentGroupProject.resultPolygon != null) {
                progressInfo.setState (RvDetectionProgressInfo.DetectionState.ONGOING);
                progressInfo.setArea(RvAlgoPolygon.getArea (slabMgrInParentGroupProject.resultPolygon.getContour(false)));
            }
            else {
                progressInfo.setState (RvDetectionProgressInfo.DetectionState.DONE_FAIL);
            }
            RvDetectionFactory.fireEvent(new RvDetectionEvent (progressInfo));
        }

        return slabMgrInParentGroupProject;
    }


    private static RvSlabDetectionResult doSlabDetection (RvAlgoDetectionHelperPlanarSurface helper,
            int searchPointsNbAncestorsFromLeaf,
            List<RegionContainer> excludedVolumes,
            boolean bFilteredWithMask, int mask, 
            boolean bUpdateOnTheFly, boolean bInformAppState,
            RvGroupStructureNode parentGsNode, String itemName) {

        // Without a search pivot there is nothing to fit around.
        if (helper.getSearchPivot() == null) {
            return null;
        }

        // The destination project is the one of the parent tree node, or null when no node is
        // given.
        RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;
        double searchRadius = RvAlgoSettings.seedNormalSearchRadius;
        List<RvSpatialIndexingHelper> SIHs = helper.getSpatialIndexingHelpers();

        // Fits a local plane around the pivot within the seed search radius, from the helper's
        // indexed point clouds. The returned frame's origin and Z axis define the plane that
        // propagation follows.
        RvCartesianSystem cartesianInDestProject = RvPointCloudNormalCalculator.getBestFitPlane(helper.getSearchPivot(), helper.searchTowards,
                helper.refProject, destProject, searchRadius,
                SIHs, searchPointsNbAncestorsFromLeaf,
                excludedVolumes, bFilteredWithMask, mask,
                true, true, 0.0001);

        if (cartesianInDestProject == null) {
            return null;
        }

        Rvlog.logger.debug("Found local plane (in dest projects): origin = " + cartesianInDestProject.origin()
        + ", U = " + cartesianInDestProject.axisX() + ", V = " + cartesianInDestProject.axisY() + ", N = " + cartesianInDestProject.axisZ());

        // Slab size, Z scale, half thickness and neighbourhood size all come from the global
        // algorithm settings.
        return propagateWithSlabAreaMethod (helper, cartesianInDestProject, destProject, RvAlgoSettings.searchSlabSize, RvAlgoSettings.searchSlabScaleZ,
                RvAlgoSettings.searchHalfThicknessDefault, RvAlgoSettings.searchHalfNbSlabsPerAreaPerAxis,
                searchPointsNbAncestorsFromLeaf,
                excludedVolumes,
                bFilteredWithMask, mask,
                bUpdateOnTheFly, bInformAppState,
                parentGsNode, itemName);
    }

    /**
     * Méthode de propagation à partir d'une zone initiale à la surface d'un nuage de points.
     * 
     * @param helper					paramètres de la détection
     * @param cartesianInRefProject	repere local
     * @param refProject				projet de référence
     * @param slabSize					taille des cellules
     * @param scaleZ					borne Z/slabSize
     * @param halfThickness			demi épaisseur
     * @param halfNbSlabsPerAreaPerAxis	voisinage :  pivotSlab  +/- halfNbSlabsPerAreaPerAxis
     * @param bFilteredWithMask		le nuage de points est il filtré selon un masque ?
     * @param mask						intervalle
     * @param parentGsNode				node tronc
     * @param itemName					nom de l'objet créé (inutilisé si l'option bUpdateItemOnTheFly est fausse)
     * @return							résultat de la détection, null en cas d'échec
     */


    private static RvSlabDetectionResult propagateWithSlabAreaMethod (@NotNull RvAlgoDetectionHelperPlanarSurface helper,
            RvCartesianSystem cartesianInRefProject,
            RvProject refProject,
            double slabSize,
            double scaleZ,
            double halfThickness,
            short halfNbSlabsPerAreaPerAxis,
            int searchPointsNbAncestorsFromLeaf,
            List<RegionContainer> excludedVolumes,
            boolean bFilteredWithMask, int mask,
            boolean bUpdateItemOnTheFly,
            boolean bInformAppState,
            RvGroupStructureNode parentGsNode, String itemName) {

        boolean bDone;
        RvSlabArea areaToPerform;

        // These accumulate across every successfully processed area. They are the retained slabs
        // and their bounding box in slab index units.
        RvBoundingBox2D formBB = new RvBoundingBox2D ();
        List<RvSlab2D_Boolean> formSlabs = new ArrayList<>();

        // All search areas, keyed "ix#iy" by area index. The seed area is "0#0", and the loop
        // draws its work only from this map.
        Map<String, RvSlabArea> searchAreaManager = new HashMap<String, RvSlabArea> ();

        RvMeshItem meshItem = null;

        RvPrimIndexedMesh primToSaveTemporarily = null;
        RvIndexedGroup indexedGroup;

        // A temporary indexed mesh with one group is prepared only when live display is asked for
        // and a parent node exists.
        if (bUpdateItemOnTheFly && parentGsNode != null) {

            primToSaveTemporarily = new RvPrimIndexedMesh (null);
            primToSaveTemporarily.indexedGroups = new ArrayList<RvIndexedGroup> ();

            indexedGroup = new RvIndexedGroup ("");
            primToSaveTemporarily.indexedGroups.add(indexedGroup);
        }


        bDone = false;
        boolean bFirst = true;

        RvSlabArea seedArea = null;

        // Each pass processes at most one area. The loop ends when the map holds no unprocessed
        // area, or returns early on cancellation.
        while (!bDone) {

            // On cancellation, a live mesh item already added to the application is deleted before
            // returning null.
            if (RvAlgoDetectionHelper.isTerminated(helper)) {
                // nettoyage
                if (meshItem != null && RvAppState.getCurrent() != null) {

                    List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem> ();
                    itemsToDelete.add(meshItem);
                    RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);               
                }

                return null;
            }

            areaToPerform = null;

            //-----------------------------------------------------------------
            // 			Choix de la zone suivante à propager
            //-----------------------------------------------------------------

            if (bFirst == false) { // les autres zones potentiellement à propager
                // Picks the first unprocessed area in HashMap iteration order, which is
                // unspecified, so areas are not visited in a set spatial order.
                for (Map.Entry<String, RvSlabArea> entry : searchAreaManager.entrySet()) {

                    String slabKey = entry.getKey();
                    RvSlabArea area = entry.getValue();

                    if (!area.isProcessed()) {

                        areaToPerform = area;
                        break;
                    }
                }
            }
            else { // première zone à propager

                // The first pass always creates the seed area at index (0, 0), pivoted on the
                // fitted plane origin, and registers it in the map.
                short area_ix = 0;
                short area_iy = 0;
                String areaKey = area_ix + "#" + area_iy;
                areaToPerform = new RvSlabArea (area_ix, area_iy, halfNbSlabsPerAreaPerAxis, (float) slabSize, (float) halfThickness, (float) scaleZ, cartesianInRefProject);
                areaToPerform.setPivot(cartesianInRefProject.getOrigin());

                seedArea = areaToPerform;

                searchAreaManager.put (areaKey, areaToPerform);
            }

            // No unprocessed area left means propagation is complete.
            if (areaToPerform == null) {

                bDone = true;
                break;
            }

            //-----------------------------------------------------------------
            // 			Propagation de la zone à explorer
            //-----------------------------------------------------------------
            boolean bSuccessfullyProcessed = false;

            List<Points.Point2i> areaToPerformPivotSlabIndices = areaToPerform.getPivotSlabIndices();
            // The seed area is always processed. A later area is processed only if it has pivot
            // slab indices.
            if (bFirst || !RvUtil.isNullOrEmpty(areaToPerformPivotSlabIndices)) {

                bSuccessfullyProcessed = areaToPerform.processMe (helper.getSpatialIndexingHelpers(), refProject, searchPointsNbAncestorsFromLeaf, 
                                                                  excludedVolumes, bFilteredWithMask, mask);
            }

            // After the first pass, all later passes take the map-selection branch.
            bFirst = false;

            if (bSuccessfullyProcessed) {

                // OPTIONNEL : MISE A JOUR DYNAMIQUE DU MESHEDITEM

                if (bUpdateItemOnTheFly && parentGsNode != null) {

                    // Each processed area's mesh is merged into the temporary primitive and the
                    // live mesh item, which is created or updated and reused on later passes.
                    RvPrimIndexedMesh primThisArea = areaToPerform != null ? areaToPerform.getPrimitive() : null;

                    meshItem = RvUtilDetection.addPrimitiveToMeshItem (primThisArea, primToSaveTemporarily,  meshItem,  parentGsNode, itemName, "APPMESH");
                }

                RvBoundingBox2D areaToPerformRetainedSlabFormBB = areaToPerform.getRetainedSlabFormBB();
                List<RvSlab2D_Boolean> areaToPerformRetainedSlabForm = areaToPerform.getRetainedSlabForm();

                // Only areas with a valid retained bounding box add their slabs. Such an area then
                // gets the shared map, and any neighbour areas it registers there are picked up by
                // the selection step.
                if (RvBoundingBox2D.isValid(areaToPerformRetainedSlabFormBB) && areaToPerformRetainedSlabForm != null) {

                    formSlabs.addAll (areaToPerformRetainedSlabForm);
                    formBB.add(areaToPerformRetainedSlabFormBB.min());
                    formBB.add(areaToPerformRetainedSlabFormBB.max());

                    areaToPerform.inflateSearchAreas(searchAreaManager);
                }

                if (formBB != null && bDone == false) {
                    // The extent is the bounding box in slab indices times slabSize. For example,
                    // indices spanning 30 by 20 with slabSize 1 give 600, which is above 500 and
                    // is logged.
                    float lengthX = (float) ((formBB.max().x - formBB.min().x) * slabSize);
                    float lengthY = (float) ((formBB.max().y - formBB.min().y) * slabSize);
                    if (lengthX * lengthY > LARGE_SURFACE_THRESHOLD) {
                        Rvlog.logger.debug("ATTENTION : zone de recherche importante (deltaX = " + lengthX + ", deltaY = " + lengthY
                                + ", surface = " + (lengthX * lengthY) + "m2)");
                    }
                }

                // updating progress

                if (bInformAppState) {
                    RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(helper.job);
                    progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.PROPAG);
                    progressInfo.setState (RvDetectionProgressInfo.DetectionState.ONGOING);
                    progressInfo.setUserData(null);
                    if (formSlabs != null) {
                        // The reported area is the slab count times one slab's area. For example,
                        // 250 slabs of size 0.1 give 2.5.
                        progressInfo.setArea(formSlabs.size() * slabSize * slabSize);
                    }
                    RvDetectionFactory.fireEvent(new RvDetectionEvent (progressInfo));
                }
            }
        }

        // A result is produced only if at least one area added a valid bounding box. Otherwise the
        // search found nothing and null is returned.
        if (formBB != null && formBB.isValid() && formSlabs != null) {

            RvSlabDetectionResult resultMgr = new RvSlabDetectionResult ();
            resultMgr.formBB = formBB;
            resultMgr.formSlabs = formSlabs;
            resultMgr.meshItem = meshItem;
            resultMgr.cartesian = cartesianInRefProject;
            resultMgr.pivotSlabArea = seedArea;
            resultMgr.searchAreaManager = searchAreaManager;
            resultMgr.slabSize = slabSize;
            resultMgr.halfNbSlabsPerAreaPerAxis = halfNbSlabsPerAreaPerAxis;
            resultMgr.refProject = refProject;

            Points.Point3d seedAreaPivot = seedArea != null ? seedArea.getPivot() : null;
            if (seedAreaPivot == null) {
                Rvlog.logger.error("seedAreaPivot is null !");
            } else {
                // The pivot slab is found by indexing the seed pivot in the local frame and
                // reading that slab from the seed area.
                short[] pivotSlabIndex = RvSlab2D_Boolean.getSlabIndex(seedAreaPivot.x, seedAreaPivot.y, seedAreaPivot.z, cartesianInRefProject, slabSize);
                RvSlab2D_Boolean pivotSlab = seedArea.getSlab(pivotSlabIndex[0], pivotSlabIndex[1]);
                resultMgr.pivotSlab = pivotSlab;
            }
            return resultMgr;
        } else {
            return null;
        }

    }


    // ------------------------------------
    // detection d'un plan à partir d'un pivot

    public static String detectStructurePlane(RvDetectionFactory.RvDetectionJob job,
                                           List<RvSpatialIndexingHelper> SIHs,
                                           Points.Point3d pivot, Vectors.Vector3d pivotTowards, RvProject pivotRefProject,
                                           int searchPointsNbAncestorsFromLeaf,
                                           boolean bFilteredWithMask, int mask,
                                           Path algoResultPath,
                                           Object specificData,
                                           RvGroupStructureNode parentGsNode,
                                           int ctr) {

        // les parametres d'appel sont initialement dans le systeme global


        //=========================================================================
        // HELPER
        //=========================================================================

        boolean bDetectHole = false;
        // The helper starts with hole detection, rectangular output and texture flags off, so that
        // optional parts are enabled only through specificData.
        boolean bRectangular = false;
        boolean bWithTexture = false;
        RvAlgoDetectionHelperPlanarSurface helper = new RvAlgoDetectionHelperPlanarSurface(job, bDetectHole, bRectangular, bWithTexture, RvAlgoSettings.planeWithTextureHQ );

        // The pivot and direction arrive in global coordinates, and the helper keeps them with the
        // project they refer to.
        helper.setSearchPivot (pivot, pivotRefProject);
        helper.searchTowards = pivotTowards;

        helper.addSpatialIndexingHelpers(SIHs);
        helper.algoResultPath = algoResultPath;


        //=========================================================================
        // PARAMETRES EXPLICITES
        //=========================================================================

        List<RegionContainer> exclusionVolumes = null; 		// ne prend pas en compte
        // By default there is no live mesh display and progress events are sent.
        boolean bUpdateOnTheFly = false;
        boolean bInformAppState = true;

        //=========================================================================
        // ANALYSE DE specificData : PARAMETRES SUPPLEMENTAIRES
        //=========================================================================
        boolean bVerbose = false;
        boolean bShowIn3D = true;
        boolean bShowInPovView = true;
        boolean bShowInTopView = false;

        boolean bSelectResult = false;

        // Only a String is read for options. Each recognised tag, matched without regard to case,
        // sets its flag to true when its value is null or "1", and to false for any other value.
        // Unknown tags are ignored.
        if (specificData instanceof String) {

            RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters((String) specificData);
            if (paramMgr != null) {
                Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();

                for (Map.Entry<Object, Object> entry : set) {

                    String tag = (String) entry.getKey();
                    String valStr = (String) entry.getValue();

                    switch(tag.toLowerCase()) {

                    case "texturehq":
                    case "usingpanofortexture":
                        helper.bUsingPanoForTextures = valStr == null || "1".equals(valStr) ? true : false;
                        break;


                    case "rectangular":
                        helper.bRectangular = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "withholes":
                        helper.bWithHoles = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "showin3d":
                        bShowIn3D = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "showinpovview":
                        bShowInPovView = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "showintopview":
                        bShowInTopView = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "verbose":
                        bVerbose = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "select":
                        bSelectResult = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "informappstate":
                        bInformAppState = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "updateonthefly":
                        bUpdateOnTheFly = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    case "createtextures":
                        helper.bCreateTextures = valStr == null || "1".equals(valStr) ? true : false;
                        break;

                    default:
                        break;
                    }
                }
            }
        }


        //=========================================================================
        // 			DETECTION - TEXTURING - CREATING THE PRIMITIVE in PARENT GROUP (i.e. common) PROJECT
        //=========================================================================

        String itemName = "Plane_" + ctr;

        RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;

        RvPrimPolygon primPolyInParentGroupProject = null;
        RvMeshItem meshItemTmp = null;
        RvSlabDetectionResult slabMgrInParentGroupProject = detectPolygonWithHoles (helper, searchPointsNbAncestorsFromLeaf, exclusionVolumes, 
                                                                                    bFilteredWithMask, mask, bUpdateOnTheFly, bInformAppState, 
                                                                                    parentGsNode, "tmp_" + itemName);

        // Failure gives a message only in verbose mode. Otherwise null is returned, which is also
        // what success returns.
        if (slabMgrInParentGroupProject == null) {

            RvProgressBar.undisplay(helper.progressBar);
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
            return (bVerbose == true) ? "Aucune structure détectée" : null;
        }

        primPolyInParentGroupProject = slabMgrInParentGroupProject.resultPolygon;
        if (primPolyInParentGroupProject != null) {
            // The slab result is attached as metadata, but the metadata set is cleared before the
            // final item is created.
            primPolyInParentGroupProject.metadataset.addMetadata("slabMgr", slabMgrInParentGroupProject);
        }
        meshItemTmp = slabMgrInParentGroupProject.meshItem;

        if (primPolyInParentGroupProject == null) {

            RvProgressBar.undisplay(helper.progressBar);
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
            return (bVerbose == true) ? "Aucune structure détectée" : null;
        }

        // A temporary item is built from the polygon only to learn its type. When it is a line
        // item, it supplies mean-square fit results that are stored as item metadata.
        RvDEItem itemtmp = primPolyInParentGroupProject.createDEItem (true, null, destProject, false, false);

        RvMeanSquareFitParameters fitResults = null;
        if (itemtmp instanceof RvLineItem) {

            Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode> ();
            
            fitResults = ((RvLineItem) itemtmp).computeFitResults(SIHs, exclusionVolumes, bFilteredWithMask, mask);

            for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
                RvPointCloudOctreeNode node = entry.getValue();
                if (node != null) {
                    node.unloadNodeEigenPointCloud();
                }
            }
        }

        // The contour area is taken before texturing and is reported in the final success event.
        double approxAreaFound = RvAlgoPolygon.getArea (primPolyInParentGroupProject.getContour(false));       

        if (helper.bCreateTextures && bInformAppState) {

            // Moves the progress bar forward by half its range and makes it determinate before
            // texturing starts.
            int progressAtStart = (int) RvProgressBar.getProgress(helper.progressBar);
            RvProgressBar.setProgress(helper.progressBar, progressAtStart + 0.5 * helper.progressRange);
            helper.progressBar.setIndeterminate(false);

            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane (job);
            progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
            progressInfo.setUserData(null);
            progressInfo.setState (RvDetectionProgressInfo.DetectionState.ONGOING);
            RvDetectionFactory.fireEvent(new RvDetectionEvent (progressInfo));
        }

        // Texturing creates a new primitive in the parent node's project, so this path needs a
        // non-null parentGsNode. The untextured path reuses the polygon itself.
        RvPrimitive resultPrimInParentGroupProject = helper.bCreateTextures ? 
                RvAlgoTexture.createTexturedPrimitive (primPolyInParentGroupProject, 
                                                   parentGsNode.getRelatedProject(),
                                                   helper, true) : 
                primPolyInParentGroupProject;

        // The temporary live mesh is removed whether or not texturing gave a result.
        if (meshItemTmp != null) {

            List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem> ();
            itemsToDelete.add(meshItemTmp);
            RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
        }

        // A failed texturing step hides the progress bar, sends DONE_FAIL when events are on, and
        // returns the same verbose-only message.
        if (resultPrimInParentGroupProject == null) {

            RvProgressBar.undisplay(helper.progressBar);
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");

            if (bInformAppState) {

                RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
                progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
                progressInfo.setState (RvDetectionProgressInfo.DetectionState.DONE_FAIL);
                RvDetectionFactory.fireEvent(new RvDetectionEvent (progressInfo));
            }

            return (bVerbose == true) ? "Aucune structure détectée" : null;
        }

        //----------------------------------------------------------------------------------
        // 		Creating directly the final primitive in parent group project
        //		Only if operations that are supposed to be run in parent group project succeeded
        //----------------------------------------------------------------------------------

        if (resultPrimInParentGroupProject.metadataset != null) {
            // Clears the metadata, including the slabMgr entry added above, so the final item does
            // not carry the detection state.
            resultPrimInParentGroupProject.metadataset.removeAll();
        }

        boolean bAutosetId = false;
        // The final item is created in the parent node's project with automatic id assignment off.
        // This again requires parentGsNode to be non-null.
        RvDEItem item = resultPrimInParentGroupProject.createDEItem (true, RvAppState.getCurrent(), parentGsNode.getRelatedProject(), bAutosetId, true);

        if (helper.bCreateTextures && item instanceof RvMeshItem) {
            ((RvMeshItem) item).setDeportDescriptionInAttachedFile_DUM(true);
        }

        item.name (itemName, false);

        Date dateCreation = new Date();
        item.setDateCreation(dateCreation);

        boolean bStoreInDB = true;

        if (fitResults != null) {
            item.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
        }

        // The item is added to the parent node's project, or to the active selection project when
        // the node has none.
        IRvProject activeProject = RvProjectManager.getRelatedProject(parentGsNode);
        if (activeProject == null) {
            activeProject = RvSelectionManager.getActiveProject();
        }

        RvDE activeDE = activeProject.getDE();
        RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();

        // Visibility in the 3D, point-of-view and top views follows the parsed flags. The item is
        // stored in the database.
        activeDE.processAddItem (item, parentGsNode, new RvElementStatusFlag (bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, -1, null);

        if (bSelectResult == true) {
            RvSelectionManager.getCurrent().selectElement(item);
        }

        Rvlog.logger.debug("Done creating item " + item.getName());

        //--------------------------------------------
        // INFORMER L'ARBORESCENCE
        //--------------------------------------------

        activeGroupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, item);


        // Reports DONE_SUCCESS with the approximate contour area computed before texturing.
        if (bInformAppState) {

            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane (job);
            progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
            progressInfo.setUserData(null);
            progressInfo.setState (RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
            progressInfo.setArea(approxAreaFound);
            RvDetectionFactory.fireEvent(new RvDetectionEvent (progressInfo));
        }

        // Success returns null, so a non-null return always means a verbose failure message.
        return null;
    }


    @Override
    public int nbPointsMinRequired() {
        // At least five points are required before a plane fit is attempted.
        return 5;
    }

}
