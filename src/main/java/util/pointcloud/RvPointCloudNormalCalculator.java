package util.pointcloud;

import algo.gen.RvAlgo;
import algo.segmentation.RvVoxelGrid;

import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import demolition.ClippingContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvSphereItem;

import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * Result of a local plane fit on point-cloud neighbors: barycenter, unit normal and mean residual
 * score. The thresholds below rank scores, and lower means a better normal.
 */
public class RvPointCloudNormalCalculator {

    public Points.Point3d barycenter;
    public boolean status;
    public Vectors.Vector3d normal;

    /**
     * Valeurs moyennes residuelles sur la distance reelle entre les
     * points d'apprentissage et le plan
     */
    public double score;

    // if something geometrically relevant can be said about the normal being found
    public boolean seemsToBeFlat;

    /**
     * A score for normal is below this value => good quality normal
     */
    public static final double NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY = 1.0E-6;

    /**
     * High quality normal
     */
    public static final double NORMAL_SCORE_THRESHOLD_HIGH_QUALITY = 1.0E-5;

    /**
     * Medium quality normal
     */
    public static final double NORMAL_SCORE_THRESHOLD_MEDIUM_QUALITY = 1.0E-4;

    /**
     * Poor quality normal
     */
    public static final double NORMAL_SCORE_THRESHOLD_POOR_QUALITY = 1.0E-2;

    /**
     * Could be any normal
     */
    public static final double NORMAL_SCORE_THRESHOLD_ANY = 1.0;

    /**
     * Par defaut
     */
    public static final double neighborRadius10cm = 0.10;

    // a printable form of this object
    @Override
    public String toString() {
        // Either field missing means no fit was made, so no partial output is printed.
        if (barycenter == null || normal == null) {
            return "NULL";
        }
        String str = "n = (" + normal.x + " " + normal.y + " " + normal.z + "); "
                + "barycenter = (" + barycenter.x + " " + barycenter.y + " " + barycenter.z + "); "
                + "score = " + score;
        return str;
    }

    /**
     * The default state means no normal was found. Callers test for a null normal or a false
     * status.
     */
    public RvPointCloudNormalCalculator() {
        this.barycenter = null;
        this.status = false;
        this.normal = null;
        this.score = 0;
        this.seemsToBeFlat = false;
    }

    /**
     * @param neighbors : a list of neighboring points that will be decimated
     * @param nbNeighborsMinRequired : minimum required neighbor size left to belive, at the end of process,
     * that something relevant around seed point is used to calculate normal !
     * @param bOptimize : a boolean requiring or not to "optimize" normal,
     * by removing "outliers", i.e. worst normal matching points !
     */
    public static RvPointCloudNormalCalculator getLocalNormal(final List<?> neighbors, final int nbNeighborsMinRequired, boolean bOptimize) {

        RvPointCloudNormalCalculator result = new RvPointCloudNormalCalculator();

        // Too few or no neighbors gives a result with status false and a null normal, not a null
        // result.
        if ((neighbors == null) || neighbors.isEmpty() || (neighbors.size() < nbNeighborsMinRequired)) {
            return result;
        }

        Vectors.Vector3d bestN = new Vectors.Vector3d(0.0, 0.0, 0.0);
        double[] bestNormal = new double[3];
        final double[] barycenter = new double[4];

        // Calcul de la normale au niveau de ce point
        short[] pointsActifs = new short[neighbors.size()];
        for (int i = 0; i < neighbors.size(); i++) {
            pointsActifs[i] = 1;
        }
        double[] pointsScores = new double[neighbors.size()];
        double score = Double.POSITIVE_INFINITY;
        boolean bDone = false;
        int currNbActifs = pointsActifs.length;
        // Each optimizing pass keeps at most half the active points and stops once fewer than
        // nbNeighborsMinRequired remain. With 200 neighbors and a minimum of 10, the fits run on
        // 200, 100, 50, 25 and 12 points, and trimming 12 leaves 6, which ends the loop.
        while (!bDone) {
            score = RvAlgo.getNormalBestFit(neighbors, pointsActifs, pointsScores, bestNormal, barycenter);
            // Trimming happens only when the fit is not super high quality, the same 1.0E-6 as
            // NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY. A NaN score also fails this test and goes
            // on trimming.
            if (bOptimize && !(score < (0.000001))) {
                // IL FAUT ECONOMISER LES POINTS UTILISES POUR LE CALCUL DU FAIT QU'ILS SONT DE FAIBLE QUALITE !
                // UN PEU COMME LE BORNAGE AVANT ENFAIT...

                // On exclut les points dont le score est "le plus grand"
                // Indeed, if no point is excluded, it's not possible to determine if the barycenter provides any interest !
                double percentKeep = 0.5; // allowed percent of kept values !
                // recherche de la valeur de decoupage servant a "tirer" la normale
                int histoSize = 100;
                RvHistogram histoScoreMgr = new RvHistogram(pointsScores, pointsActifs, histoSize);
                double scoreMin = histoScoreMgr.getHistoXMin();
                int[] histoScore = histoScoreMgr.getHistogram();
                long nbVals = histoScoreMgr.getHistoNbRecords();
                double step = histoScoreMgr.getHistoStep();

                int ctr = 0;
                double scoreCut = 0;
                double scoreCutMaxInterval = 0;
                // The cut is the upper edge of the first histogram bin where the running count
                // passes half the active points. With 100 bins, scoreMin 0 and step 0.01, if the
                // count passes half at bin 7, points scoring 0.08 or more are dropped.
                for (int i = 0; i < histoScore.length - 1; i++) {
                    scoreCut = scoreMin + i * step;
                    scoreCutMaxInterval = scoreMin + (i + 1) * step;
                    ctr += histoScore[i];
                    if (ctr > percentKeep * nbVals) {
                        break;
                    }
                }

                int nbNewActifs = 0;
                // This caps the survivors at half the current active count, truncated, so 41
                // active points keep at most 20.
                int nbNewActifsMaxAllowed = (int) (currNbActifs * percentKeep);
                // Points under the cut are kept in list order until the cap is reached, so among
                // points below the cut, order decides which ones survive, not score.
                for (int i = 0; i < pointsScores.length; i++) {
                    if (pointsActifs[i] == 1) {
                        if (pointsScores[i] >= scoreCutMaxInterval) {
                            pointsActifs[i] = 0;
                        } else {
                            if (nbNewActifs < nbNewActifsMaxAllowed) {
                                nbNewActifs++;
                            } else {
                                pointsActifs[i] = 0;
                            }
                        }
                    }
                }
                if (nbNewActifs < nbNeighborsMinRequired) {
                    // too poorely informed finally !
                    bDone = true;
                    // From here the loop ends with the normal and score of the last fit, while
                    // pointsActifs already holds the reduced selection that the mean point below
                    // is computed from.
                    continue;
                }
                currNbActifs = nbNewActifs;
            } else {
                bDone = true;
            }
        }

        // The fitted direction is normalized, so callers get a unit normal.
        bestN.set(bestNormal);
        bestN.normalize();
        final double[] meanPoint = new double[3];
        // The barycenter is the mean of the active points only, not the point filled in by the
        // best fit.
        RvUtilStatistics.getMeanValue(neighbors, pointsActifs, meanPoint);
        result.barycenter = new Points.Point3d(meanPoint[0], meanPoint[1], meanPoint[2]);
        result.status = true;
        result.normal = bestN;
        result.score = score;

        pointsScores = null;
        pointsActifs = null;
        bestNormal = null;

        return result;
    }

    /**
     * <pre>
     * Calculates the local normal around pivot from the points found within a sphere of radius neighborRadius.
     *
     * @param pivot
     * @param pivotRefProject : the project in which "pivot" coordinates are expressed
     * @param neighborRadius
     * @param spatialIndexingHelpers
     * @param searchPointsNbAncestorsFromLeaf : 0 means only the leaf is to be
     * checked !
     * @param outsideTheseVolumes
     * @param bAdjustToCanonicalAxis : auto adjust normal to canonical axi,
     * i.e either vertical or horizontal !
     * @param bOptimizeNormal : drop, possible points in neighborhood that lead
     * to poor quality normal, and are probably due to closeness to some border
     * </pre>
     */
    public static RvPointCloudNormalCalculator getLocalNormal(final Points.Point3d pivot,
            final RvProject pivotRefProject,
            final double neighborRadius,
            final List<RvSpatialIndexingHelper> spatialIndexingHelpers,
            final int searchPointsNbAncestorsFromLeaf,
            final List<RegionContainer> outsideTheseVolumes,
            final boolean bFilteredWithMask,
            final int mask,
            final boolean bAdjustToCanonicalAxis,
            final boolean bOptimizeNormal) {

        // The search sphere is centered on pivot in pivotRefProject. Inner fields are computed
        // only after radius and center are set.
        RvSphereItem embeddingSphere = new RvSphereItem(null, pivotRefProject);
        embeddingSphere.setRadius_DUM(neighborRadius, false);
        embeddingSphere.setCenter(pivot, pivotRefProject, false);
        embeddingSphere.calculateInnerFields();

        Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = null;
        List<RegionContainer> insideTheseVolumes = new ArrayList();
        insideTheseVolumes.add(new ClippingContainer(embeddingSphere));
        Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> seedNormalPointMap = RvUtilPointCloud.getPoints(insideTheseVolumes,
                spatialIndexingHelpers,
                outsideTheseVolumes,
                searchPointsNbAncestorsFromLeaf,
                bFilteredWithMask, //boolean bFilteredWithMask,
                mask,
                null,
                0, //int discardingMaskRatioActifAllowed,
                IRvSpatialIndexingRecord.Default::new,
                temporarilyLoadedOctreeNodes);

        if (seedNormalPointMap == null) {
            return null;
        }

        // finding one of the points visible from here (only one)
        Points.Point3d visibleFromHereInRefProject = null;

        List<IRvSpatialIndexingRecord> seedNormalPointsInRefProject = new ArrayList();

        for (Map.Entry<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> current : seedNormalPointMap.entrySet()) {
            RvSpatialIndexingHelper sih = current.getKey();
            List<IRvSpatialIndexingRecord> records = current.getValue();
            if (RvUtil.isNullOrEmpty(records)) {
                continue;
            }
            RvProject project = sih.getProject();
            // Only the first record carrying a locator, in map iteration order, gives the
            // viewpoint used to orient the normal.
            if ((project != null) && (visibleFromHereInRefProject == null)) {
                RvSiteStructure siteStructure = project.getRelatedSiteStructure();
                if (siteStructure != null) {
                    for (IRvSpatialIndexingRecord record : records) {
                        RvLocator locator = siteStructure.getLocatorById(record.getId());
                        if (locator != null) {
                            // Conversion de la locator.center en ref interne 
                            visibleFromHereInRefProject = RvProjectManager.getPoint(locator.getCenter(), project, pivotRefProject);
                            break;
                        }
                    }
                }
            }
            // Records from each helper's project are expressed in pivotRefProject before fitting.
            // Cloning keeps the transform off the records returned by getPoints. With no matrix,
            // records are added unchanged.
            Matrices.Mat4d mtx = RvProjectManager.getTransitionMatrix(project, pivotRefProject);
            if (mtx != null) {
                for (IRvSpatialIndexingRecord record : records) {
                    IRvMutableSpatialIndexingRecord recInDestProject = IRvMutableSpatialIndexingRecord.cloneAsMutable(record);
                    recInDestProject.applyTransform(mtx);
                    seedNormalPointsInRefProject.add(recInDestProject);
                }
            } else {
                seedNormalPointsInRefProject.addAll(records);
            }
        }

        // The minimum grows with the sample. If the setting were 10 and the ratio 0.1, then 300
        // points found require max(10, 30) = 30 points to remain.
        int nbPtsMinAllowed = Math.max(RvAlgoSettings.nbPtsMinNeededForNormalCalculation, (int) (RvAlgoSettings.normalCalculationPointsMinRatio * seedNormalPointsInRefProject.size()));
        RvPointCloudNormalCalculator calculatorInRefProject = RvPointCloudNormalCalculator.getLocalNormal(seedNormalPointsInRefProject, nbPtsMinAllowed, bOptimizeNormal);

        // An empty point map also ends here, since the fit then returns a null normal.
        if ((calculatorInRefProject == null) || (calculatorInRefProject.normal == null)) {
            return null;
        }

        // ajustement de la normale d'approche si demande
        if (bAdjustToCanonicalAxis) {
            RvUtilGeom.magnetizeNormal(calculatorInRefProject.normal, RvAlgoSettings.magnetAngularThresholdCos);
        }

        // Orientation runs after magnetizing, so it applies to the snapped normal.
        if (visibleFromHereInRefProject != null) {
            // Si la normale est orientee dans le mauvais sens par rapport au point de vue, il y a un piege !
            // il faut corriger cela
            Vectors.Vector3d towards = RvUtilGeom.vecteur(visibleFromHereInRefProject, pivot);
            double prod = RvUtilGeom.produitScalaire(calculatorInRefProject.normal, towards);
            // The normal is flipped when its dot product with vecteur(viewpoint, pivot) is
            // positive. A zero product leaves it as is.
            if (prod > 0) {
                calculatorInRefProject.normal.negate();
            }
        }

        return calculatorInRefProject;
    }

    /**
     * Implemente la region growth pour creer un voisinage significatif de points avant de calculer la normale !
     * @param pivotInDestProject
     * @param destProject
     * @param voxelClassId
     * @param voxelSize
     * @param pointSetInDestProject : the point set in which neighborhood is searched for !
     */
    public static RvPointCloudNormalCalculator calculateLocalNormalUsingRegionGrowth(@NotNull Points.Point3d pivotInDestProject, RvProject destProject, int voxelClassId, double voxelSize, List<IRvSpatialIndexingRecord> pointSetInDestProject) {

        int nbPtsMin = RvAlgoSettings.nbPtsMinNeededForNormalCalculation;
        // CA SERAIT BIEN QUE DE BASE LE RG FONCTIONNE UN PEU PLUS LARGEMENT (plus de pts sur este) !! => il faut several x = 3 de svuites la nbPtsMin
        int nbPtsThersholdForRegionGrowth = 3 * nbPtsMin;

        // Cherche TOUS les voxels intersectes par la bbox
        List<IRvSpatialIndexingRecord> neighbors = RvVoxelGrid.getNeighborsUsingRegionGrowth(pivotInDestProject,
                destProject,
                voxelClassId,
                voxelSize,
                pointSetInDestProject,
                nbPtsThersholdForRegionGrowth);
        // Only null is rejected here. Fewer than nbPtsMin neighbors yields a result whose normal
        // is null.
        if (neighbors == null) {
            Rvlog.logger.error("No significant neighbors found!");
            return null;
        }
        // Optimizing is on, so each trimming pass may halve the grown neighborhood down toward
        // nbPtsMin.
        return RvPointCloudNormalCalculator.getLocalNormal(neighbors, nbPtsMin, true);
    }

    /**
     * Implemente la region growth pour creer un voisinage significatif de points avant de calculer la normale !
     * @param pivotInDestProject
     * @param destProject
     * @param voxelSize
     * @param pointSetInDestProject : the point set in which neighborhood is searched for !
     */
    public static RvPointCloudNormalCalculator calculateLocalNormalUsingRegionGrowth(@NotNull Points.Point3d pivotInDestProject, RvProject destProject, double voxelSize, List<IRvSpatialIndexingRecord> pointSetInDestProject) {

        int nbPtsNeeded = RvAlgoSettings.nbPtsMinNeededForNormalCalculation;

        // Cherche TOUS les voxels intersectes par la bbox
        List<IRvSpatialIndexingRecord> neighbors = RvVoxelGrid.getNeighborsUsingRegionGrowth(pivotInDestProject,
                destProject,
                100,
                voxelSize,
                pointSetInDestProject,
                nbPtsNeeded);
        // Growth needs exactly the fitting minimum here, and optimizing is off, so a single fit is
        // made.
        if ((neighbors == null) || (neighbors.size() < nbPtsNeeded)) {
            Rvlog.logger.error("No significant neighbors found!");
            return null;
        }
        return RvPointCloudNormalCalculator.getLocalNormal(neighbors, nbPtsNeeded, false);
    }

    /**
     * <pre>
     * Calculates the local normal in the "reference" project, the one of SIH
     *
     * @param pivot
     * @param neighborRadius
     * @param SIH
     * @param bMagnetizeToCanonicalAxis
     * </pre>
     */
    static public RvPointCloudNormalCalculator getLocalNormal(final Points.Point3d pivot, final double neighborRadius, final RvSpatialIndexingHelper SIH, boolean bMagnetizeToCanonicalAxis) {
        if ((pivot == null) || (SIH == null)) {
            return null;
        }
        List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList();
        spatialIndexingHelpers.add(SIH);
        // SIH's project is the reference frame. Two ancestor levels are searched, no volumes are
        // excluded, no mask is applied, and optimizing is on.
        return RvPointCloudNormalCalculator.getLocalNormal(pivot,
                SIH.getRelatedProject(),
                neighborRadius,
                spatialIndexingHelpers,
                2,
                null, //outsideTheseVolumes
                false,
                0,
                bMagnetizeToCanonicalAxis,
                true);
    }

    /**
     * <pre>
     * Cherche le plan local en rapport avec le point d'origne !
     * NB : la normale n'a rien que de tres relatif ! en revanche, le plan local est bien defini lui
     *
     * There is (sometimes) a big trouble when orienting normal for the normal vector is not able to handle over 360 ° orientation
     * Such a problem appears as soon as vector is characterizing horizontal plane. In such a case, a mess can appear when evaluating angular difference
     * between pivot to eye and normal does not necessarily correspond to physical truth !
     * It can lead to wrong orientation also
     *
     * @param pivot = origin of local plane
     * @param pivotTowards = a vector in which the plane must be directed !
     * @param pivotRefProject = the project in which pivot coord are expressed !
     * @param destProject
     * @param neighborRadius
     * @param bMagnetizeToCanonicalAxis
     * @param bOptimizeNormal
     * @param spatialIndexingHelpers
     * @param searchPointsNbAncestorsFromLeaf : mainly 0 means that the leaf analysis will be performed because ndoe analysis for normal determination is too much discriminant regarding volumes
     * @param excludedVolumes : forbidden volume regions => points found within these volumes are not considered !
     * @param bFilteredWithMask
     * @param mask
     * @param normalScoreThreshold : beyond this value (positive), the normal is not considered as relevant !
     * </pre>
     */
    static public RvCartesianSystem getBestFitPlane(final Points.Point3d pivot,
            final Vectors.Vector3d pivotTowards,
            final RvProject pivotRefProject,
            final RvProject destProject,
            final double neighborRadius,
            final List<RvSpatialIndexingHelper> spatialIndexingHelpers,
            final int searchPointsNbAncestorsFromLeaf,
            final List<RegionContainer> excludedVolumes,
            final boolean bFilteredWithMask,
            final int mask,
            final boolean bMagnetizeToCanonicalAxis,
            final boolean bOptimizeNormal,
            final double normalScoreThreshold) {
        // The fit is done in destProject, so the returned frame is in destProject coordinates.
        Points.Point3d pivotInDestProject = RvProjectManager.getPoint(pivot, pivotRefProject, destProject);
        Vectors.Vector3d pivotTowardsInDestProject = RvProjectManager.getVector(pivotTowards, pivotRefProject, destProject);
        RvPointCloudNormalCalculator calculatorInDestProject = getLocalNormal(pivotInDestProject,
                destProject,
                neighborRadius,
                spatialIndexingHelpers,
                searchPointsNbAncestorsFromLeaf,
                excludedVolumes,
                bFilteredWithMask,
                mask,
                bMagnetizeToCanonicalAxis,
                bOptimizeNormal);
        // A score equal to the threshold is still accepted. Lower scores mean smaller residuals.
        if ((calculatorInDestProject == null) || (calculatorInDestProject.normal == null) || (calculatorInDestProject.score > normalScoreThreshold)) {
            return null;
        }

        // alors orientation de la normale !!!!
        // il faut forcer la normale a etre orientee dans le bon sens
        // ce qui revient a avoir une normale dont le produit scalaire avec
        // la droite d'origine est positif !
        Vectors.Vector3d orientedNormal = new Vectors.Vector3d(calculatorInDestProject.normal);
        // This orientation overrides the viewpoint one done in getLocalNormal whenever
        // pivotTowards is given. The normal ends with a non-negative dot product against it.
        if (pivotTowardsInDestProject != null) {
            double dotProd = RvUtilGeom.produitScalaire(orientedNormal, pivotTowardsInDestProject);
            if (dotProd < 0) {
                orientedNormal.negate();
            }
        }

        RvCartesianSystem cartesianInDestProject = new RvCartesianSystem();
        cartesianInDestProject.setOrigin(pivotInDestProject);
        // The fitted normal becomes the frame's vertical axis, with the pivot as origin.
        cartesianInDestProject.setVerticalAxis(orientedNormal, false);

        return cartesianInDestProject;
    }

}
