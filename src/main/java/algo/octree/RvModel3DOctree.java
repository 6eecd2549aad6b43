/*
 * Spatial index of 3D model components, built from RvOctreeNode cells made by a factory and placed
 * in the node map as they are made. getNodes picks the depth whose cell size is the smallest one
 * still at least the component's influence size, with tinysize as a floor. collectNodes then walks
 * every overlapping child down to that depth, creating missing ones if asked. For display,
 * getForcedDisplayDepthThreshold walks the tree breadth first against a triangle budget. The
 * influence-set query first adds the selected assembly's items and then lets the root fill the
 * same sets. Picking and the debug box drawing also run from root or from the node map.
 */
package algo.octree;

import app.appstate.RvSelectionManager;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.util.Pair;

import octree.IRvOctree;
import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Vectors;

import util.RvMutable;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;

public class RvModel3DOctree implements IRvOctree
{
    /**
     * Triangle budget that the panel overload passes to getForcedDisplayDepthThreshold; it is
     * static and not final, so changing it affects every tree.
     */
    public static int nbTrianglesMaxForceDisplay = 100000;

    public static final double highItemDensityTinySizeRatioThreshold = 2;
    public static final int itemDensityThreshold = 1000;

    public static final double tinySizeDefault = 1;

    /**
     * Lower bound on a component's size in getNodes, so that points or flat items stop at a finite
     * depth. It is also used to normalize the root box.
     */
    private double tinysize = tinySizeDefault;

    @Override
    public double getTinySize()
    {
        return tinysize;
    }

    private RvModel3DOctreeNode root;

    private RvProject project;

    /**
     * Every node made through createNode is a key here, each with the value 0. addMyRepresentation
     * reads this map to draw all nodes at any depth.
     */
    private Map<RvOctreeNode, Integer> nodeMap = new ConcurrentHashMap<>();

    /**
     * All node creation in this class goes through here, so the factory node is linked to this
     * tree and registered in nodeMap before it is used.
     */
    @Override
    public RvOctreeNode createNode(RvBoundingBox boundingBox)
    {
        RvOctreeNode node = m_nodeFactory.apply(boundingBox);
        node.propagateTheRootToAllNodes(this);
        nodeMap.put(node, 0);
        return node;
    }

    @Override
    public RvProject getProject() { return project; }

    @Override
    public void setProject(RvProject project) { this.project = project; }

    @NotNull
    private final Function<RvBoundingBox, RvOctreeNode> m_nodeFactory;

    /**
     * When the normalized box is null no root is set; the query methods then return null, empty
     * results or Integer.MAX_VALUE.
     */
    public RvModel3DOctree(RvBoundingBox highestLevelBB, double tinySize, RvProject project)
    {
        m_nodeFactory = RvModel3DOctreeNode.getFactory();
        this.tinysize = tinySize;
        this.project = project;

        RvBoundingBox adjustedBB = IRvOctree.getNormalizedBoundingBox(highestLevelBB, tinysize);
        if (adjustedBB != null)
        {
            this.setRoot(createNode(adjustedBB));
        }
    }

    public RvModel3DOctree(List<IRvOctreeComponent> allItems, double tinySize, RvProject project)
    {
        m_nodeFactory = RvModel3DOctreeNode.getFactory();
        this.tinysize = tinySize;
        this.project = project;

        initialize(allItems, true);
    }


    /**
     * The root is cleared and every item is then added again with link update. The synchronized
     * lock keeps two resets on this tree from running at once.
     */
    public synchronized void reset_keepStructureAsIs(Collection<RvDEItem> allItems)
    {
        if (root != null)
            root.clear();

        for (RvDEItem item: allItems)
            addModel(item, true);
    }

    /**
     * Returns null without a root, panel or canvas. The returned pair holds the flat set first and
     * the per-influence array second.
     */
    public Pair<Set<RvDEItem>, Set<RvDEItem>[]> getModelsToDisplayAsInfluenceSet(RvPanel panel)
    {
        if (root == null || panel == null || panel.canvas() == null)
            return null;

        RvCanvas3D canvas = panel.canvas();
        RvCanvas3DSupportFields supportFields = canvas.getSupportFields(project);


        // Size of the per-influence array; its slots start as null.
        int nbMaxZone = 1024;
        @SuppressWarnings("unchecked")
        Set<RvDEItem>[] modelsToDisplayPerInfluence = new HashSet[nbMaxZone];
        Set<RvDEItem> modelsToDisplayFlatSet = new HashSet<>();
        int nbTrianglesToDisplay = 0;

        int forcedDisplayDepth = getForcedDisplayDepthThreshold(nbTrianglesMaxForceDisplay);

        List<RvDEItem> itemsToDisplayAnyway = new ArrayList<>();

        RvDEItem currentlySelectedItem = RvSelectionManager.getSelectedItem();

        // Only a selection from this same project is forced in. Its whole assembly is forced when
        // the assembly root is a group, otherwise only the item itself.
        if (currentlySelectedItem != null && currentlySelectedItem.getRelatedProject() == project)
        {
            RvDENode assembly = currentlySelectedItem.getAssemblyRoot();
            if (assembly instanceof RvDEItemGroup)
            {
                ((RvDEItemGroup)assembly).forAllItemsRecursive((item) -> {
                    if (item.checkIfShouldBeDisplayed(panel))
                        itemsToDisplayAnyway.add(item);
                });
            }
            else if (currentlySelectedItem.checkIfShouldBeDisplayed(panel))
            {
                itemsToDisplayAnyway.add(currentlySelectedItem);
            }
        }

        if (!RvUtil.isNullOrEmpty(itemsToDisplayAnyway))
        {
            for (RvDEItem item: itemsToDisplayAnyway)
            {
                // The running triangle count is threaded through each call and taken back from it.
                nbTrianglesToDisplay = RvModel3DOctreeNode.addItemInInfluenceSet(item, true,
                        supportFields, modelsToDisplayPerInfluence, modelsToDisplayFlatSet,
                        nbTrianglesToDisplay);
            }
        }

        Predicate<IRvOctreeComponent> modelPredicate = new Predicate<IRvOctreeComponent>() {

            @Override
            public boolean test(IRvOctreeComponent comp)
            {
                if (comp instanceof RvDEItem && ((RvDEItem)comp).checkIfShouldBeDisplayed(panel))
                    return true;
                else
                    return false;
            }
        };
        return getModelsToDisplayAsInfluenceSet(supportFields, modelPredicate, forcedDisplayDepth,
                modelsToDisplayPerInfluence, modelsToDisplayFlatSet);
    }

    /**
     * Does not check root, so callers must make sure it is not null. Both sets are filled in place
     * and returned in the pair.
     */
    public Pair<Set<RvDEItem>, Set<RvDEItem>[]> getModelsToDisplayAsInfluenceSet(
            RvCanvas3DSupportFields supportFields,
            Predicate<IRvOctreeComponent> modelPredicate,
            int forcedDisplayDepth,
            @NotNull Set<RvDEItem>[] modelsToDisplayPerInfluence,
            @NotNull Set<RvDEItem> modelsToDisplayFlatSet)
    {
        root.addConcernedModelsInInfluenceSet(supportFields, modelPredicate,
                modelsToDisplayPerInfluence, modelsToDisplayFlatSet, forcedDisplayDepth, 0);

        return new Pair<>(modelsToDisplayFlatSet, modelsToDisplayPerInfluence);
    }

    /**
     * Sums the triangles of RvDEItem models level by level from the root and returns the deepest
     * level whose running total stays within nbTrianglesMax. Example: max 100000 with levels of
     * 30000, 50000 and 40000 gives totals 30000 and 80000, and then 120000 stops it, so it returns
     * 1. It returns Integer.MIN_VALUE if the root level alone is over the budget and
     * Integer.MAX_VALUE without a root.
     */
    public int getForcedDisplayDepthThreshold(final int nbTrianglesMax)
    {
        if (root == null)
            return Integer.MAX_VALUE;

        RvMutable.Boolean bDone = new RvMutable.Boolean(false);
        List<RvOctreeNode> nodesToAnalyzeCurrentDepth = new ArrayList<>();
        nodesToAnalyzeCurrentDepth.add(root);
        int depthThreshold = Integer.MIN_VALUE;
        RvMutable.Int nbTrianglesApprox = new RvMutable.Int(0);

        while (!bDone.get())
        {
            if (RvUtil.isNullOrEmpty(nodesToAnalyzeCurrentDepth))
            {
                bDone.set(true);
                break;
            }

            // Every list is built level by level from the root, so the first node's depth holds
            // for the whole list.
            int depthToAnalyze = nodesToAnalyzeCurrentDepth.get(0).getDepth();
            RvMutable.Int nbTrianglesApproxThisDepth = new RvMutable.Int(0);
            for (final RvOctreeNode node: nodesToAnalyzeCurrentDepth)
            {
                if (bDone.get())
                    continue;

                // An item held by several nodes of a level is counted once per node, hence an
                // approximate total.
                node.forAllModels(comp -> {
                    if (bDone.get())
                        return;

                    if (comp instanceof RvDEItem)
                    {
                        nbTrianglesApproxThisDepth.add(((RvDEItem)comp).nbTriangles3DInShape());
                        if (nbTrianglesApprox.get() + nbTrianglesApproxThisDepth.get() > nbTrianglesMax)
                            bDone.set(true);
                    }
                });
            }
            // A level that goes over the budget is not added, so depthThreshold keeps the last
            // level that fit.
            if (bDone.get())
                break;
            nbTrianglesApprox.add(nbTrianglesApproxThisDepth.get());
            depthThreshold = depthToAnalyze;
            List<RvOctreeNode> nodesNextDepth = new ArrayList<>();
            for (RvOctreeNode node: nodesToAnalyzeCurrentDepth)
                node.forAllChildren(child -> {
                    if (child != null)
                        nodesNextDepth.add(child);
                });
            nodesToAnalyzeCurrentDepth = nodesNextDepth;
        }
        return depthThreshold;
    }

    /**
     * Observable holder of display statistics. Only setNbDisplayTriangles notifies observers;
     * logWrites only accumulates.
     */
    public static class RvModel3DOctreeTriangleInfo extends Observable
    {
        public RvModel3DOctreeTriangleInfo(Observer pcInfoObserver)
        {
            if (pcInfoObserver != null)
                addObserver(pcInfoObserver);
        }

        private long m_nbDisplayTriangles = 0;

        public long getNbDisplayTriangles()
        {
            return m_nbDisplayTriangles;
        }

        public void setNbDisplayTriangles(long val)
        {
            m_nbDisplayTriangles = val;
            updated();
        }

        private int m_nbDisplayNodes = 0;

        public int getNbDisplayNodes()
        {
            return m_nbDisplayNodes;
        }

        private long m_timeSpentInwrites = 0;

        public long getTimeSpentInWrites()
        {
            return m_timeSpentInwrites;
        }

        private long m_bytesWritten = 0;

        public long getbytesWritten()
        {
            return m_bytesWritten;
        }

        public void updated()
        {
            // java.util.Observable sends nothing from notifyObservers unless setChanged was called
            // first.
            setChanged();
            notifyObservers();
        }

        public void logWrites(long time, long bytes)
        {
            m_timeSpentInwrites += time;
            m_bytesWritten += bytes;
        }
    }

    /**
     * Returns an empty list without a root. Otherwise it narrows the support fields to the
     * tolerance around the mouse point and lets the root search from there.
     */
    public List<RvPickPointInfo> getPickResults(int mouseX, int mouseY, RvPanel panel,
            RvCanvas3DSupportFields supportFields,
            Predicate<IRvOctreeComponent> pickablePredicate, double pickToleranceInPixels,
            int forcedDisplayDepth, Matrices.Mat4d matrixToApply, boolean bClosestOnly)
    {
        if (root == null)
            return new ArrayList<>();

        RvCanvas3DSupportFields pickCanvasSupportFields = supportFields.getPickCanvas3DSupportFields(
                mouseX, mouseY, project, pickToleranceInPixels);


        return root.getPickResults(
                pickCanvasSupportFields,
                null,
                pickablePredicate, forcedDisplayDepth,
                matrixToApply, bClosestOnly,
                RvOctreeNode.nbPixelsMinForAnElement);
    }

    /**
     * Shared boxes of unit size; each shape reuses them and gets its real size from the scale in
     * its transform.
     */
    private final static List<Geometry> nodeGeomEmpty = RvGeometryManager
            .createWiredBoxGeometry(1, Color.WHITE);
    
    private final static List<Geometry> nodeGeomFilled = RvGeometryManager
            .createWiredBoxGeometry(1, Color.RED);

    /**
     * Adds one red box for each node with a valid box and at least one model, scaled to the box
     * lengths and moved to its center. Each box sits in its own detachable BranchGroup.
     */
    public void addMyRepresentation(Group parentGroup)
    {
        for (Map.Entry<RvOctreeNode, Integer> entry: nodeMap.entrySet())
        {
            RvOctreeNode node = entry.getKey();

            RvBoundingBox bb = node.getBoundingBox();
            if (!RvBoundingBox.isValid(bb) || !node.hasModels())
                continue;

            Appearance appBB = new Appearance();

            Shape3D shpBB = new Shape3D();
            RvGeometryManager.assignGeometryToShape(shpBB, nodeGeomFilled);
            shpBB.setAppearance(appBB);

            Transform3D transfBB = new Transform3D();
            transfBB.setTranslation(new Vectors.Vector3d(bb.center()));
            transfBB.setScale(new Vectors.Vector3d(bb.lengthX(), bb.lengthY(), bb.lengthZ()));
            TransformGroup translationGroupBB = new TransformGroup();
            translationGroupBB.setTransform(transfBB);
            translationGroupBB.addChild(shpBB);

            BranchGroup nodeEigenBoundingBox = new BranchGroup();
            nodeEigenBoundingBox.setCapability(BranchGroup.ALLOW_DETACH);
            nodeEigenBoundingBox.addChild(translationGroupBB);

            parentGroup.addChild(nodeEigenBoundingBox);
        }
    }

    /**
     * Builds the tree over the influence boxes of the components and adds each one.
     * @param bUpdateItemLinks whether the items are told the nodes that hold them
     */
    public void initialize(List<IRvOctreeComponent> allItems, boolean bUpdateItemLinks)
    {
        // The union is built from both corners of every valid influence box; invalid boxes add
        // nothing.
        RvBoundingBox allBB = new RvBoundingBox();
        for (IRvOctreeComponent comp : allItems)
        {
            RvBoundingBox bb = comp.getBoundingInfluence();
            if (RvBoundingBox.isValid(bb))
            {
                double[] mm = bb.getAbsoluteMinMax();
                allBB.add(mm[0], mm[1], mm[2]);
                allBB.add(mm[3], mm[4], mm[5]);
            }
        }
        // With no valid box, no root is set and nothing is added.
        RvBoundingBox adjustedBB = RvBoundingBox.isValid(allBB) ? IRvOctree.getNormalizedBoundingBox(allBB, tinysize) : null;
        if (adjustedBB == null)
            return;
        setRoot(createNode(adjustedBB));
        for (IRvOctreeComponent comp : allItems)
        {
            // RvDEItem goes through addModel so that its links can be updated; other components
            // are put straight into their nodes.
            if (comp instanceof RvDEItem)
                addModel((RvDEItem) comp, bUpdateItemLinks);
            else
                for (RvOctreeNode node : getNodes(comp, true, false))
                    node.addModel(comp);
        }
    }

    /**
     * Adds the item to the nodes that its influence box meets.
     * @param bUpdateItemLink whether the item is told the nodes that hold it (and leaves its old ones)
     */
    public void addModel(RvDEItem item, boolean bUpdateItemLink)
    {
        // With link update, placement is left to updateModelOctreeLink, and the loop below runs
        // only without it.
        if (bUpdateItemLink)
        {
            item.updateModelOctreeLink(this);
            return;
        }
        for (RvOctreeNode node : getNodes(item, true, false))
            node.addModel(item);
    }

    /**
     * The nodes that hold the component: those of the depth whose size is the smallest still larger
     * than its influence box (and than the tiny size) that meet the box.
     * @param bCreateMissingNodes whether the missing nodes on the way are created
     * @param bLogIfOutside whether a component outside the tree is logged
     * @return the nodes, empty if the component is outside the tree
     */
    public Set<RvOctreeNode> getNodes(IRvOctreeComponent comp, boolean bCreateMissingNodes, boolean bLogIfOutside)
    {
        Set<RvOctreeNode> nodes = new HashSet<>();
        RvBoundingBox bb = comp.getBoundingInfluence();
        if (root == null || !RvBoundingBox.isValid(bb))
            return nodes;
        double[] mm = bb.getAbsoluteMinMax();
        RvBoundingBox rootBB = root.getBoundingBox();
        double[] rootMM = rootBB.getMinMax();
        // The test uses strict comparisons, so a box that only touches the root face still counts
        // as inside.
        if (mm[3] < rootMM[0] || mm[4] < rootMM[1] || mm[5] < rootMM[2] || mm[0] > rootMM[3] || mm[1] > rootMM[4] || mm[2] > rootMM[5])
        {
            if (bLogIfOutside)
                Rvlog.logger.debug(comp.getName() + " is outside the model octree");
            return nodes;
        }
        double itemSize = Math.max(tinysize, Math.max(mm[3] - mm[0], Math.max(mm[4] - mm[1], mm[5] - mm[2])));
        int depth = 0;
        // Halves the root's longest edge while the half is still at least itemSize. Example: edge
        // 64 and item size 5 give 32, 16 and 8, then 4 < 5 stops, so depth is 3 with cells of 8.
        for (double size = rootBB.lengthMax(); size / 2 >= itemSize; size /= 2)
            depth++;
        collectNodes(root, mm, depth, bCreateMissingNodes, nodes);
        return nodes;
    }

    /**
     * Goes down depthLeft levels into every child whose octree box overlaps mm, touching faces
     * included. A missing child is created and attached only when bCreateMissingNodes is true;
     * otherwise that branch is skipped.
     */
    private void collectNodes(RvOctreeNode node, double[] mm, int depthLeft, boolean bCreateMissingNodes, Set<RvOctreeNode> nodes)
    {
        if (depthLeft == 0)
        {
            nodes.add(node);
            return;
        }
        for (byte i = 0; i < RvOctreeNode.NB_CHILDREN; i++)
        {
            RvBoundingBox childBB = node.getBoundingBoxOctreeOfChild(i);
            double[] c = childBB.getMinMax();
            if (mm[3] < c[0] || mm[4] < c[1] || mm[5] < c[2] || mm[0] > c[3] || mm[1] > c[4] || mm[2] > c[5])
                continue;
            RvOctreeNode child = node.getChild(i);
            if (child == null)
            {
                if (!bCreateMissingNodes)
                    continue;
                child = createNode(childBB);
                node.setChild(i, child);
            }
            collectNodes(child, mm, depthLeft - 1, bCreateMissingNodes, nodes);
        }
    }

    /** @return the nodes that contain the point, from the root down */
    public List<RvOctreeNode> getConcernedNodes(double x, double y, double z)
    {
        List<RvOctreeNode> nodes = new ArrayList<>();
        RvOctreeNode node = root;
        while (node != null && node.getBoundingBox().contains_raw(x, y, z))
        {
            nodes.add(node);
            RvOctreeNode next = null;
            for (RvOctreeNode child : node.getChildren())
            {
                if (child != null && child.getBoundingBox().contains_raw(x, y, z))
                {
                    next = child;
                    break;
                }
            }
            node = next;
        }
        return nodes;
    }

    /** @return one line per node: its path, depth, box and number of models, and their names if asked */
    public List<String> getMyDescriptionAsList(boolean bWithModelNames)
    {
        List<String> lines = new ArrayList<>();
        if (root == null)
            return lines;
        lines.add("MODEL3D OCTREE tinySize=" + tinysize);
        // Nodes come in the order forAllNodesRecursiveIncludingMe visits them, with model names
        // indented under their node.
        root.forAllNodesRecursiveIncludingMe(node -> {
            lines.add(node.getNodePathString() + " depth=" + node.getDepth() + " BB=" + node.getBoundingBox() + " nbModels=" + node.nbModels());
            if (bWithModelNames)
                node.forAllModels(comp -> lines.add("    " + comp.getName()));
        });
        return lines;
    }

    @Override
    public RvOctreeNode getRoot()
    {
        return root;
    }

    @Override
    public RvOctreeNode setRoot(RvOctreeNode nodeRoot)
    {
        // Any other node type is refused: null is returned and the current root stays.
        if (!(nodeRoot instanceof RvModel3DOctreeNode))
            return null;

        root = (RvModel3DOctreeNode)nodeRoot;

        // The root has no parent and local id 0, and these are set before computeNodeID runs.
        root.setParent(null);
        root.setNodeLocalId((byte) 0);
        root.computeNodeID();

        return root;
    }
}
