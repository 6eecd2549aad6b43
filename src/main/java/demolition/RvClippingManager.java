/*
 * Keeps a list of clipping volumes, each a region container in the EXCLUDE, ISOLATE or NONE state,
 * and turns that list into point filters for the cloud. State and mode changes fire MODIFY events
 * over the whole list so listeners rebuild anything derived from it. The central getPointPredicate
 * splits participating containers into isolation and exclusion sides, combines the isolation side
 * by OR (union) or AND (intersection) and the exclusion side by AND, then ANDs both with an
 * optional layer filter. clip, isolate and exclude toggle a volume's state, creating a clipping
 * container or database item when none exists yet. Further static factories build point filters
 * from distance to an item or containment in octree-indexed items.
 */
package demolition;

import algo.IRvRegion;
import algo.octree.RvModel3DOctree;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import octree.RvOctreeNode;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvClippingItem;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvRegionStructure;
import lorranix.RvVolListManager;

/**
 * Clipping variant of the volume list manager; the container list it inherits (m_contList) is the
 * single source for every filter and query below.
 */
public class RvClippingManager extends RvVolListManager {
    /*
    ** =================================================================================================================================================
    ** VARIABLES
    ** =================================================================================================================================================
    */

    public static final Predicate<IRvSpatialIndexingRecord> predicateAlwaysTrue = rec -> true;
    /**
     * Returned when the concerned area proves that no point can pass the isolation side; unlike a
     * null result, which means "apply no filter", this rejects every point.
     */
    public static final Predicate<IRvSpatialIndexingRecord> predicateAlwaysFalse = rec -> false;

    /**
     * Controls only how isolation volumes are combined in the instance getPointPredicate;
     * exclusion volumes are always ANDed whatever this says.
     */
    private IRvRegion.IntersectMode m_intersectMode = IRvRegion.IntersectMode.UNION;

    public final static float DEFAULT_THRESHOLD = 0.3f;

    /*
    ** =================================================================================================================================================
    ** CONSTRUCTION
    ** =================================================================================================================================================
    */
    public RvClippingManager()
    {
        activate();
    }

    public IRvRegion.IntersectMode getIntersectionMode()
    {
        return m_intersectMode;
    }

    public void setIntersectionMode(IRvRegion.IntersectMode newMode)
    {
        // Every predicate built from the list depends on the mode, so the whole list is reported
        // as modified, not a single item.
        m_intersectMode = newMode;
        fireEventVolumesOp(getContList(), CONTAINER_OP.MODIFY);    // fire a modify
    }
    /**
     * A null container returns false and changes nothing; a null state is treated as NONE. The
     * state is stored even for a container outside the list, but events and the item update are
     * fired only when it is in the list. Any non-null container yields true.
     */
    public boolean setState(@Nullable ClippingContainer contClip, @Nullable ClippingState eState)
    {
        if (contClip == null)
            return false;
        if (eState == null)
            eState = ClippingState.NONE;
        contClip.setState(eState);
        if (isInList(contClip))
        {
            fireEventVolumesOp(getContList(), CONTAINER_OP.MODIFY);
            itemUpdated(contClip, getContList());
        }
        return true;

    }

    /*
    ** =================================================================================================================================================
    ** OVERRIDES from RvVolListManager / RvVolManager
    ** =================================================================================================================================================
    */
    @Override
    protected void onUpdateItems(@NotNull List<? extends RegionContainer> items, RvDEItemEvent.Type type)
    {
        // Only RECALCULATE_SHAPE events collect items here; every other event type leaves both the
        // modified list and the view flag untouched, so nothing is fired.
        List<RegionContainer> modifiedItems = new ArrayList<>();
        boolean bUpdateAllViews = false;
        for (RegionContainer item : items)
        {
            switch (type)
            {
                case RECALCULATE_SHAPE:
                    modifiedItems.add(item); bUpdateAllViews = true;
                    break;
            }
        }
        if (!RvUtil.isNullOrEmpty(modifiedItems))
            fireEventVolumesOp(modifiedItems, CONTAINER_OP.MODIFY);
        // A shape change can alter which points pass any clipping filter, so all views are
        // refreshed with the full list rather than just the changed items.
        if (bUpdateAllViews)
            updateAllViews(getContList());
    }

    @Override
    /** update items IMMEDIATELY */
    public boolean updateItemsNow(List<RegionContainer> volList)
    {
        // Reports false without updating anything.
        return false;
    }


    @Override
    protected boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight)
    {
        return false;
    }

    @Override
    public String getMetaKey()
    {
        // Fixed key under which this manager's data is identified.
        return "KEY_VOLUME_CLIPPING";
    }


    /*
    ** =================================================================================================================================================
    ** LOCAL METHODS
    ** =================================================================================================================================================
    */

    /** add a clip volume */
    public boolean add (@NotNull IRvRegion region, @NotNull IRvProject project)
    {
        // Container built with its default state and threshold, unlike the overloads below that
        // set them.
        ClippingContainer cont = new ClippingContainer(region, project);
        return add(cont);
    }

    /** add a clip volume */
    public boolean add (@NotNull IRvRegion region, @NotNull IRvProject project, ClippingState eState)
    {
        // Threshold is passed as 0 here, not DEFAULT_THRESHOLD.
        ClippingContainer cont = new ClippingContainer(region, project, eState, 0);
        return add(cont);
    }

    /** add a clip volume */
    public boolean add (@NotNull IRvRegion region, @NotNull IRvProject project, ClippingState eState, float fThreshold)
    {
        ClippingContainer cont = new ClippingContainer(region, project, eState, fThreshold);
        return add(cont);
    }

    @Override
    public List<RegionContainer> getContList()
    {
        return m_contList;
    }
    /**
     * ClippingContainers match only on an equal state. DemoContainers are added for any state
     * except ISOLATE, including NONE, and other container types are never added. Example: list
     * [Clip(EXCLUDE), Demo, Clip(ISOLATE)] asked for EXCLUDE gives the first two; asked for
     * ISOLATE gives only the third.
     */
    public List<RegionContainer> getVolumeList(ClippingState eState)
    {
        List<RegionContainer> listConts = getContList();
        ArrayList<RegionContainer> list = new ArrayList<>(listConts.size());
        for (RegionContainer cont : listConts)
        {
            if (cont instanceof ClippingContainer)
            {
                if (((ClippingContainer) cont).m_eState == eState)
                    list.add(cont);
            }
            else if ((cont instanceof DemoContainer) && (eState != ClippingState.ISOLATE))
                list.add(cont);
        }
        return list;
    }

    public int numIsolated()
    {
        return getVolumeList(ClippingState.ISOLATE).size();
    }

    /**
     * Counts DemoContainers too, since getVolumeList adds them for EXCLUDE.
     */
    public int numExcluded()
    {
        return getVolumeList(ClippingState.EXCLUDE).size();
    }
    /**
     * Same list as the EXCLUDE query, so demolition volumes and excluded clippings are returned
     * together.
     */
    public List<RegionContainer> getDemolishVolumeList() {
        return getVolumeList(ClippingState.EXCLUDE);
    }

    public List<RegionContainer> getVisualizeVolumeList()
    {
        return getVolumeList(ClippingState.ISOLATE);
    }

    /** get browser type */
    @Override
    public String getBrowserType()
    {
        return "CLIPPING";
    }

    /** get browser name for GUI  */
    @Override
    public String getBrowserName()
    {
        return "Clippings";
    }

    /** get tooltip for GUI */
    @Override
    public String getBrowserTip()
    {
        return "Clippings (isolations/exclusions) of points from the cloud within volumes.";
    }

    @Override
    public boolean addFromDE(RvDEItem item)
    {
        // Adds only items that are in the database and not yet listed; otherwise returns false.
        // The new container is added through toggleInList with the flag set to true.
        if (isInDatabase(item))
            if (!isInList(item))
            {
                ClippingContainer cont = new ClippingContainer(item, item.getRelatedProject());
                return toggleInList(cont, true);
            }
        return false;
    }

    public Predicate<IRvSpatialIndexingRecord> getPointPredicate(Predicate<IRvSpatialIndexingRecord> layerPredicate, RvBoundingBox concerningThisArea)
    {
        // Uses the live list and the current intersection mode.
        return getPointPredicate(getContList(), getIntersectionMode(), layerPredicate, concerningThisArea);
    }

    @Override
    public RvRegionStructure createStructure()
    {
        // Returns null; this manager provides no region structure.
        return null;
    }

    /**
     * Only the first container for the region is checked. A ClippingContainer reports true only
     * in the EXCLUDE state, and a region with no ClippingContainer reports false.
     */
    public boolean isExcluded(IRvRegion region)
    {
        RegionContainer cont = getFirstContainer(region);
        if (cont instanceof ClippingContainer)
        {
            ClippingContainer contClipping = (ClippingContainer) cont;
            return (contClipping.getClipping() == ClippingState.EXCLUDE);
        }
        return false;
    }
    public boolean isIsolated(IRvRegion region)
    {
        // Same lookup as isExcluded, but the answer comes from the container's own isIsolated
        // rather than a state comparison.
        RegionContainer cont = getFirstContainer(region);
        if (cont instanceof ClippingContainer)
        {
            ClippingContainer contClipping = (ClippingContainer) cont;
            return contClipping.isIsolated();
        }
        return false;
    }


    public static Predicate<IRvSpatialIndexingRecord> getPointPredicate
            (List<RegionContainer> listConts, IRvRegion.IntersectMode intersectionMode,
             Predicate<IRvSpatialIndexingRecord> layerPredicate, RvBoundingBox concerningThisArea)
    {
        // A null or empty list yields null, which callers must read as "no clipping filter", not
        // as "reject everything".
        if (RvUtil.isNullOrEmpty(listConts))
            return null;    // nothing to do

        List<RegionContainer> insideTheseVolumes = new ArrayList<>();
        List<RegionContainer> outsideTheseVolumes = new ArrayList<>();
        for (RegionContainer cont : listConts)
        {
            // Non-participating containers are left out of both sides, as if not in the list.
            if (!cont.isParticipating())    // isn't participating? then SKIP
                continue;
            // Any participating container that is not isolated goes to the exclusion side,
            // whatever its class.
            if (cont.isIsolated())
                insideTheseVolumes.add(cont);
            else
                outsideTheseVolumes.add(cont);
        }
        return getPointPredicate(insideTheseVolumes, outsideTheseVolumes, intersectionMode, layerPredicate, concerningThisArea);
    }
    public static Predicate<IRvSpatialIndexingRecord> getPointPredicateWithinDistance(RvDEItem item, double fThreshold)
    {
        // A null item gives a null predicate rather than one that rejects.
        if (item == null)
            return null;
        return new Predicate<IRvSpatialIndexingRecord>() {
            @Override
            public boolean test(IRvSpatialIndexingRecord rec)
            {
                double d = item.distanceTo_raw(rec.getCoordsD());   // in raw industrial coords
                // Strict comparison: with threshold 0.3, a point at distance 0.29 passes and one
                // at exactly 0.3 does not.
                if (d < fThreshold)
                    return true;
                return false;
            }
        };
    }

    public static Predicate<IRvSpatialIndexingRecord> getPointPredicateWithinSignedDistance(RvDEItem item, double inThisNeighborhood, double fThreshold)
    {
        if (item == null)
            return null;
        return new Predicate<IRvSpatialIndexingRecord>()
        {
            @Override
            public boolean test(IRvSpatialIndexingRecord rec)
            {
                double signedD = item.distanceToSigned_raw(rec.getCoordsD());   // in raw industrial coords

                // Both tests use the absolute value, so the sign of the distance has no effect.
                // With neighborhood 1.0 and threshold 0.3: -0.2 passes, 0.5 fails, 1.5 is rejected
                // here first.
                if (Math.abs(signedD) > inThisNeighborhood)
                    return false;           // reject this

                if (Math.abs(signedD) < fThreshold)
                    return true;
                return false;
            }
        };
    }

    public static Predicate<IRvSpatialIndexingRecord> getPointPredicateFartherFromSignedDistance(RvDEItem item, double inThisNeighborhood, double fThreshold)
    {
        if (item == null)
            return null;
        return new Predicate<IRvSpatialIndexingRecord>()
        {
            @Override
            public boolean test(IRvSpatialIndexingRecord rec)
            {
                double signedD = item.distanceToSigned_raw(rec.getCoordsD());   // in raw industrial coords

                if (Math.abs(signedD) > inThisNeighborhood)
                    return false;           // reject this

                // Inverse band of the previous predicate: with neighborhood 1.0 and threshold 0.3,
                // 0.5 and -0.5 pass, 0.3 fails (not strictly greater) and 1.5 is rejected by the
                // neighborhood test.
                if (Math.abs(signedD) > fThreshold)
                    return true;
                return false;
            }
        };
    }


    public static Predicate<IRvSpatialIndexingRecord> getPointPredicateContained(RvModel3DOctree insideAnyOfTheseVolumes)
    {
        if (insideAnyOfTheseVolumes == null)
            return null;
        return new Predicate<IRvSpatialIndexingRecord>() {
            @Override
            public boolean test(IRvSpatialIndexingRecord rec)
            {
                double x = rec.getXD();
                double y = rec.getYD();
                double z = rec.getZD();
                // The octree only narrows the search to candidate nodes; exact containment is
                // settled by contains_raw below. Items are gathered in a set so one item held by
                // several nodes is tested once, and models that are not RvDEItems are ignored.
                List<RvOctreeNode> nodesContainingThisPoint = insideAnyOfTheseVolumes.getConcernedNodes(x, y, z);  // use the octree to find the candidate nodes
                Set<RvDEItem> items = new HashSet<>();
                for (RvOctreeNode node : nodesContainingThisPoint)
                    node.forAllModels(comp ->  {
                        if (comp instanceof RvDEItem) items.add((RvDEItem) comp);
                    });
                for (RvDEItem item : items)
                    if (item.contains_raw(x, y, z))
                        return true;
                return false;
            }
        };
    }

    public static Predicate<IRvSpatialIndexingRecord> getPointPredicate
            (List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
             IRvRegion.IntersectMode intersectionMode,
             Predicate<IRvSpatialIndexingRecord> layerPredicate, RvBoundingBox concerningThisArea)
    {
        /* ok, here is what we do, we use a predicate to make a point examiner. For each point coming in (what we're looking for)
        ** that the predicates will accept, we'll include that point as part of the points
        */

        // the 'included' results are OR'd (or AND'd in intersection mode). The 'excluded' ones are all AND'd. Then the two are AND'd

        Predicate<IRvSpatialIndexingRecord> predicateIncludes = null;   // results combined according to the intersection mode
        // A null isolation list skips this loop; predicateIncludes then stays null and the
        // exclusion side alone decides.
        if (insideTheseVolumes != null)
            for (RegionContainer cont : insideTheseVolumes)
            {
                Predicate<IRvSpatialIndexingRecord> res = cont.asPredicate();
                IRvRegion.IntersectState intersectState = IRvRegion.IntersectState.UNKNOWN;
                // With an invalid area, or when contains3_raw throws (logged), the state stays
                // UNKNOWN, which counts as not excluded, so the volume is kept.
                if (RvBoundingBox.isValid(concerningThisArea)) // is the concerned area valid?
                    try {
                        intersectState = cont.getRegion().contains3_raw(concerningThisArea);
                    } catch (Exception e) {
                        Rvlog.logger.error("error in getPointPredicate");
                        Rvlog.logger.error(Rvlog.toString(e));
                    }

                // EXCLUDED means the concerned area lies fully outside this volume, so its
                // predicate can be dropped or can decide the whole result.
                if (intersectState != IRvRegion.IntersectState.EXCLUDED)    // include everything that is not excluded
                {
                    if (predicateIncludes == null)
                        predicateIncludes = res;
                    else
                        if (intersectionMode == IRvRegion.IntersectMode.INTERSECTION)
                            predicateIncludes = predicateIncludes.and(res);
                        else
                            predicateIncludes = predicateIncludes.or(res);
                }
                else // the concerned area lies outside this volume, so no point there can be included
                    if (intersectionMode == IRvRegion.IntersectMode.INTERSECTION)
                        return predicateAlwaysFalse;
                    else if (insideTheseVolumes.size() == 1)
                        return predicateAlwaysFalse;
                // otherwise, don't add, our predicateIncludes are still good in union
            }

        // Example in union mode: two isolation volumes, both EXCLUDED from the area, are each
        // skipped, leaving no include predicate; without this check the result would fall back to
        // the exclusion side alone and wrongly admit points.
        if (predicateIncludes == null && !RvUtil.isNullOrEmpty(insideTheseVolumes))
            return predicateAlwaysFalse;    // every isolation volume lies outside the concerned area

        Predicate<IRvSpatialIndexingRecord> predicateExcludes = null;   // results that will be all AND'd
        if (outsideTheseVolumes != null)
            for (RegionContainer cont : outsideTheseVolumes)
            {
                IRvRegion.IntersectState intersectState = IRvRegion.IntersectState.UNKNOWN;
                if (RvBoundingBox.isValid(concerningThisArea)) // is the concerned area valid?
                    try {
                        intersectState = cont.getRegion().contains3_raw(concerningThisArea);
                    } catch (Exception e) {
                        Rvlog.logger.error("error in getPointPredicate");
                        Rvlog.logger.error(Rvlog.toString(e));
                    }

                // An exclusion volume whose region misses the area cannot affect any point there,
                // so it is left out; UNKNOWN and overlapping states keep it.
                if (intersectState != IRvRegion.IntersectState.EXCLUDED) // ignore things that contain or intersect, or unknown
                {
                    // the region isn't excluded, so consider it
                    Predicate<IRvSpatialIndexingRecord> res = cont.asPredicate();
                    if (predicateExcludes == null)
                        predicateExcludes = res;
                    else
                        predicateExcludes = predicateExcludes.and(res);   // for negatives, we require ALL of these. ANDing
                }
            }

        Predicate<IRvSpatialIndexingRecord> resultPredicate = null;
        // If both sides are null and no layer filter is given, the result is null, meaning no
        // filtering at all.
        if (predicateExcludes == null)
            resultPredicate = predicateIncludes;    // use the 'positives' if no regions excluded
        else if (predicateIncludes == null)
            resultPredicate = predicateExcludes;
        else                            // if we have 'positives' we take them and AND them with the negatives
            resultPredicate = predicateExcludes.and(predicateIncludes);

        // The layer filter narrows any clipping result and becomes the whole filter when no volume
        // contributed.
        if (layerPredicate != null)
        {
            if (resultPredicate == null)
                resultPredicate = layerPredicate;
            else
                resultPredicate = resultPredicate.and(layerPredicate);      // AND with the layer predicate
        }

        return resultPredicate;

    }

    /** forms a predicate which will test a point to see if it lies inside the volume pointed to by insideThisVolume */
    public static Predicate<IRvSpatialIndexingRecord> getPointPredicate
            (ClippingContainer insideThisVolume,
             Predicate<IRvSpatialIndexingRecord> layerPredicate, RvBoundingBox concerningThisArea)
    {
        // A null container yields null, not a rejecting predicate.
        if (insideThisVolume == null)
            return null;

         List<RegionContainer> insideTheseVolumes = new ArrayList<>();
         insideTheseVolumes.add(insideThisVolume);

        // A single volume in union mode with no exclusions: if the area lies outside it, the call
        // returns predicateAlwaysFalse.
        return getPointPredicate(insideTheseVolumes, null, IRvRegion.IntersectMode.UNION, layerPredicate, concerningThisArea);
    }

    /** clips an item */
    public boolean clip(ClippingState eState, @NotNull RvClippingItem itemClip)
    {
        // When the item has no clipping container yet, one is created in NONE and added, so the
        // toggle below always starts from a known old state.
        RegionContainer cont = getFirstContainer(itemClip);
        if (!(cont instanceof ClippingContainer))
        {
            cont = new ClippingContainer(itemClip, ClippingState.NONE);
            this.add(cont);
        }
        // getFirstContainer is called again only implicitly; the cast is valid because a
        // non-clipping result was just replaced.
        ClippingContainer contClip = (ClippingContainer) cont;

        ClippingState eStateOld = contClip.getClipping();
        return clip(itemClip, eState, eStateOld, contClip);
    }

    /** isolates an item */
    public boolean isolate(RvClippingItem item)
    {
        return clip(ClippingState.ISOLATE, item);
    }
    public boolean exclude(RvClippingItem item)
    {
        return clip(ClippingState.EXCLUDE, item);
    }

    /**
     * Toggle rules. A non-clipping item whose old state is NONE gets a new RvClippingItem created
     * in the database and a container added with the new state. A non-clipping item asked for its
     * current state is removed from the list. Every other case goes through setState: a different
     * state is set, and the same state again resets to NONE. Example: ISOLATE on an isolated
     * clipping item gives NONE; EXCLUDE on it gives EXCLUDE.
     */
    public boolean clip(RvDEItem item, ClippingState eStateNew, ClippingState eStateOld, ClippingContainer contClip)
    {
        boolean isClipItem = (item instanceof RvClippingItem);
        if (!isClipItem)
            if (eStateOld == ClippingState.NONE)
            {
                RvClippingItem itemClip = RvClippingItem.createFromAndAddToDE(item, RvClippingItem.class);  // create item in database
                return add(itemClip, item.getRelatedProject(), eStateNew);           // add one for this one
            }
            else if (eStateOld == eStateNew)    // remove from isolating
                return remove(item);

        // toggle the state: same state again resets it to NONE
        return setState(contClip, (eStateOld != eStateNew) ? eStateNew : ClippingState.NONE);
    }
    /*
    ** =================================================================================================================================================
    ** ENUMS and CLASSES
    ** =================================================================================================================================================
    */


    public enum ClippingState
    {
        /**
         * Each constant carries a translation key; getName returns the text produced by
         * RvTranslation.toString, so the label follows the active language.
         */
        EXCLUDE     ("ClippingDialog.exclude"),
        ISOLATE      ("ContextualMenuManager.isolate"),
        NONE        ("ClippingDialog.none");

        private RvTranslation m_trName;

        private ClippingState(String sKey)
        {
            m_trName = new RvTranslation(sKey);
        }

        public String getName()
        {
            return m_trName.toString();
        }
    }


}
