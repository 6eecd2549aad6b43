/*
 * Builds box-shaped clipping and segmentation items, chiefly by finding horizontal surfaces in
 * each loaded point cloud and the levels between them. doAutoPlaneAndLevelSegmentation walks each
 * octree to a depth chosen from the altitude step, counts point altitudes into a histogram and
 * keeps its peaks. For each peak it gathers the nearby points into a thin box named floor or
 * ceiling. Each box becomes a clipping item through createClippingObject, which files it in the
 * project's CLIPPINGS group. Consecutive planes then yield level boxes spanning the gap between
 * them, while createEmbeddingSegmentationItem separately wraps an item's enlarged bounding box.
 */
package tag.object;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.units.UnitOfLength;

public class RvSegmentationItemHelper {
    public static RvClippingItem createClippingObject(RvCartesianSystem cartesian, RvProject project,
            double umin, double vmin, double nmin, double umax, double vmax, double nmax, String name) {

        // The bounds are given in the local u, v, n frame of cartesian, each from min to max; the
        // trailing constant arguments are the same for every clipping box built here.
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, project, umin, vmin, nmin, umax, vmax, nmax, name, 0.5f, false, false, false, false, false);

        RvDE theDE = project.getRelatedDE();
        // The group is fetched by name or created under the default group on each call, so callers
        // need not prepare it first.
        RvDEItemGroup clippingsGroup = theDE.getGroup_createIfNeeded("CLIPPINGS", 0, theDE.getDefaultGroup().id(), null);

        // createFromAndAddToDE both builds the item from the box and registers it in the group;
        // callers here still test the result for null.
        return RvClippingItem.createFromAndAddToDE(box, RvClippingItem.class, name, clippingsGroup);
    }

    public static RvSegmentationItem createEmbeddingSegmentationItem(RvDEItem item, double offset) {
        // A null item, an invalid bounding box or a failed box creation each give null instead of
        // an item.
        if (item == null) {
            return null;
        }
        RvBoundingBox itemBB = item.getBoundingBox();
        if (!RvBoundingBox.isValid(itemBB)) {
            return null;
        }
        // Enlarges the box by offset before the box item is built, so the segmentation item
        // encloses the item with that margin.
        itemBB.enhance(offset);

        RvGenericBoxItem boite = RvGenericBoxItem.createBox(itemBB, item.getRelatedProject());
        if (boite == null) {
            return null;
        }
        // Unlike createClippingObject, this uses createFrom with RvSegmentationItem.class and
        // passes no group.
        return RvClippingItem.createFrom(boite, RvSegmentationItem.class);
    }

    /**
     * Returns null when no spatial indexing helper is loaded; otherwise each project maps to its
     * plane items in ascending altitude followed by its level items. Helpers without octree or
     * root are skipped, and a later helper of the same project replaces the earlier list.
     */
    public static Map<RvProject, List<RvClippingItem>> doAutoPlaneAndLevelSegmentation(double altitudeStep) {

        List<RvSpatialIndexingHelper> SIHs = RvProjectManager.getAllLoadedSpatialIndexingHelpers();

        if (RvUtil.isNullOrEmpty(SIHs)) {
            return null;
        }

        Map<RvProject, List<RvClippingItem>> clipItemsPerProject = new HashMap<>();
        for (RvSpatialIndexingHelper sih : SIHs) {
            RvPointCloudOctree octree = sih.getOctree();
            if (octree == null) {
                continue;
            }
            RvBoundingBox BB = octree.getOctreeBoundingBox(true);
            RvPointCloudOctreeNode root = octree.getRoot();
            if (root == null) {
                continue;
            }
            int test = 0;

            RvProject project = octree.getProject();

            // find altitude histogram :
            // find a decent depth to construct the histogram : depth giving
            // 'pretty small' clouds
            double granularityThreshold = 0.2 * altitudeStep;
            // The threshold is a fifth of the step, e.g. 0.1 for a step of 0.5; only points of
            // nodes at exactly the returned depth feed the histogram.
            int relatedDepth = octree.getEmbeddingDepth(granularityThreshold);

            double altiMin = BB.min().y, altiMax = BB.max().y;
            // One bin more than the rounded steps, so the top is covered: altiMin 0, altiMax 3.2 and
            // step 0.5 give 7 bins and histoXMax 3.5.
            int histoSize = 1 + (int) Math.round((altiMax - altiMin) / altitudeStep);
            double histoXMin = altiMin;
            double histoXMax = histoXMin + altitudeStep * histoSize;

            // Index 0 keeps the highest bin count and index 1 the number of counted points; arrays
            // are used because the lambda below cannot assign local variables.
            final int[] YMaxAndNbRecords = new int[2];
            YMaxAndNbRecords[0] = Integer.MIN_VALUE;
            YMaxAndNbRecords[1] = 0;
            final int[] histogram = new int[histoSize];
            final byte flagSol = 1, flagPlafond = 2;
            // The callback answers true for nodes at or above relatedDepth and false for deeper
            // ones, and counts only nodes exactly at relatedDepth.
            root.walkDescendants(n -> {
                int depth = n.getDepth();
                if (depth == relatedDepth) {
                    RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
                    List<IRvSpatialIndexingRecord> ptTmp1 = node.getPoints(IRvSpatialIndexingRecord.Default::new);
                    if (!RvUtil.isNullOrEmpty(ptTmp1)) {
                        for (IRvSpatialIndexingRecord rec1 : ptTmp1) {
                            // Rounding centres bin i on altiMin + i * step, e.g. with altiMin 0
                            // and step 0.5 altitudes from about 1.25 to 1.75 land in bin 3,
                            // matching the plane altitude y computed later.
                            int ind = (int) Math.round((rec1.getYD() - altiMin) / altitudeStep);
                            // Rounding gives a negative index below altiMin and histoSize or more
                            // above altiMax; such points are not counted.
                            if (ind >= 0 && ind < histogram.length) {
                                histogram[ind]++;
                                if (histogram[ind] > YMaxAndNbRecords[0]) {
                                    YMaxAndNbRecords[0] = histogram[ind];
                                }
                                YMaxAndNbRecords[1]++;
                            }
                        }
                    }
                }

                if (depth <= relatedDepth) {
                    return true;
                } else {
                    return false;
                }
            });

            RvHistogram altiHisto = new RvHistogram(histogram, histoXMin, histoXMax, altitudeStep, YMaxAndNbRecords[1], YMaxAndNbRecords[0]);

            // keep a search area of two altitude steps
            double searchAreaThicknessAltitude = 2 * altitudeStep;
            // The search area is fixed at two steps, so this is always 2 bins whatever the step.
            int integralRange = (int) Math.ceil(searchAreaThicknessAltitude / altitudeStep);
            boolean bKeepOnlyTheBigOnes = true;
            double pruneRatio = 0.2;
            // Bins that stay above zero after peak extraction, with a 2-bin range, large peaks
            // only and prune ratio 0.2, become candidate plane altitudes.
            altiHisto = altiHisto.getPicHistogram(integralRange, bKeepOnlyTheBigOnes, pruneRatio);

            List<RvClippingItem> segItems = new ArrayList<>();
            // The list is stored before filling, so a project with no peaks still maps to an empty
            // list, and later appends land in the mapped list.
            clipItemsPerProject.put(project, segItems);

            double thickness = altitudeStep;
            int[] altiHistoTab = altiHisto.getHistogram();
            for (int i = 0; i < altiHistoTab.length; i++) {
                if (altiHistoTab[i] > 0) {
                    double y = altiMin + i * altitudeStep;

                    int nbSol = 0;
                    int nbPlafond = 0;
                    RvBoundingBox boundingBoxThisAlti = new RvBoundingBox();

                    // Points come from root.getPoints, not from the histogram depth; each point
                    // strictly within half a step of y, e.g. between 1.25 and 1.75 for y 1.5 and
                    // step 0.5, widens the box.
                    List<IRvSpatialIndexingRecord> ptTmp = root.getPoints(IRvSpatialIndexingRecord.Default::new);
                    if (!RvUtil.isNullOrEmpty(ptTmp)) {
                        for (IRvSpatialIndexingRecord rec : ptTmp) {
                            if (Math.abs(rec.getYD() - y) < 0.5 * thickness) {
                                boundingBoxThisAlti.add(rec.getXD(), rec.getYD(), rec.getZD());
                                // A locator above the point counts toward a floor and one below
                                // toward a ceiling; equal heights or a missing locator count
                                // toward neither.
                                RvLocator loc = project.getSiteStructure().getLocatorById(rec.getId());
                                if (loc != null) {
                                    Points.Point3d C = loc.position();
                                    if (C.y > rec.getYD()) {
                                        nbSol++;
                                    } else if (C.y < rec.getYD()) {
                                        nbPlafond++;
                                    }
                                }
                            }
                        }
                    }

                    if (RvBoundingBox.isValid(boundingBoxThisAlti)) {
                        // slightly enlarge the box horizontally
                        boundingBoxThisAlti.enhance(0.1, 0, 0.1);
                        // Equal counts, including none at all, give the ceiling flag.
                        byte flag = nbSol > nbPlafond ? flagSol : flagPlafond;
                        String name = (flag == flagSol ? "FLOOR" : (flag == flagPlafond ? "CEILING" : "UNQUALIFIED SURFACE")) + " " + RvUtil.getStringDistance(y, 1, UnitOfLength.METRE);
                        Rvlog.logger.debug("Creating clipping horizontal plane '" + name + "' at altitude " + y);
                        // The frame is centred on the box with Y as vertical axis, so the bounds
                        // below are symmetric around the origin: n takes the Y extent, u the X
                        // extent and v the Z extent.
                        RvCartesianSystem cartesian = new RvCartesianSystem();
                        cartesian.setOrigin(boundingBoxThisAlti.center());
                        cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);
                        double halfLenghtN = 0.5 * boundingBoxThisAlti.lengthY();
                        double halfLengthU = 0.5 * boundingBoxThisAlti.lengthX();
                        double halfLengthV = 0.5 * boundingBoxThisAlti.lengthZ();
                        RvClippingItem segItem = createClippingObject(cartesian, project, -halfLengthU, -halfLengthV, -halfLenghtN, halfLengthU,
                                halfLengthV, halfLenghtN, name);
                        if (segItem != null) {
                            segItems.add(segItem);
                        }
                    }
                }
            }

            // creating levels between consecutive planes
            int nbLevels = segItems.size() - 1;
            for (int i = 0; i < nbLevels; i++) {
                RvClippingItem boxBas = segItems.get(i);
                RvClippingItem boxHaut = segItems.get(i + 1);
                RvBoundingBox bbBas = boxBas.getBoundingBox();
                RvBoundingBox bbHaut = boxHaut.getBoundingBox();
                Points.Point3d minBas = bbBas.min(), maxBas = bbBas.max();
                Points.Point3d minHaut = bbHaut.min(), maxHaut = bbHaut.max();
                RvBoundingBox bbInBeetween = new RvBoundingBox();
                // The level box takes X and Z from both plane boxes and Y from the top of the
                // lower plane to the bottom of the upper one, e.g. planes ending at 0.2 and
                // starting at 2.6 give a level from 0.2 to 2.6.
                bbInBeetween.add(minBas.x, maxBas.y, minBas.z);
                bbInBeetween.add(maxBas.x, maxBas.y, maxBas.z);
                bbInBeetween.add(minHaut.x, minHaut.y, minHaut.z);
                bbInBeetween.add(maxHaut.x, minHaut.y, maxHaut.z);
                String name = "LEVEL " + RvUtil.getStringDistance(maxBas.y, 1, UnitOfLength.METRE) + " -> " + RvUtil.getStringDistance(minHaut.y, 1, UnitOfLength.METRE);
                Rvlog.logger.debug("Creating clipping level '" + name);
                RvCartesianSystem cartesian = new RvCartesianSystem();
                cartesian.setOrigin(bbInBeetween.center());
                cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);
                double halfLenghtN = 0.5 * bbInBeetween.lengthY();
                double halfLengthU = 0.5 * bbInBeetween.lengthX();
                double halfLengthV = 0.5 * bbInBeetween.lengthZ();
                RvClippingItem clipItem = createClippingObject(cartesian, project, -halfLengthU, -halfLengthV, -halfLenghtN, halfLengthU,
                        halfLengthV, halfLenghtN, name);
                if (clipItem != null) {
                    segItems.add(clipItem);
                }
            }

        }
        return clipItemsPerProject;
    }
}
