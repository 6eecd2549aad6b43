package octree;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.project.RvProject;

import clash.ClashConfig;
import clash.Clashes;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import resource.IOwner;
import resource.Resource;
import resource.RvOctreeNodeCLBuffers;
import resource.StreamResource;
import resource.SubSourceDescriptor;
import resource.TimedOwner;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvBox;
import util.RvDebug;
import util.RvMutable;
import util.debug.StopWatch;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.images.IRvFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvSpatialIndexingRecord_legacy;
import util.logging.Rvlog;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;
import util.profiling.RvProfiler;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

import lorranix.RegionContainer;

/**
 * define an octree node, can call display from here because this octree nodes they're base elem
 * points it's a copy of octree node for IRvOctree
 *
 */
public class RvPointCloudOctreeNode extends RvOctreeNode implements Comparable<RvPointCloudOctreeNode>, IRvSpatialIndexingProvider, IOwner<RvOctreeNodeCLBuffers> {


    private static final boolean bDisplayCubicBB = false;

    /**
     * Upper bound for the far point size computed in getPointFarSize.
     */
    static final float POINT_FARSIZE_MAX_ALLOWED = 0.05f;

    protected @Nullable TimedOwner<RvOctreeNodeCLBuffers> m_ownerOCL;
    /**
     * Lifetime in milliseconds given to the TimedOwner on creation and on every refresh.
     */
    protected static int s_lifetimeMilliOCL = 5000; //5s

    /**
     * setCheckSum moves a node to this status so its next read is verified. Nodes never given a
     * checksum stay NONE.
     */
    public static final ChecksumStatus INITIAL_CHECKSUM = ChecksumStatus.UNTESTED;

    private static final boolean TIME_LOADING = true;
    private static final boolean TIME_GEOM = true;
    public static final boolean HAS_TO_LOAD_PARENT = false;

    public static final byte[] BYTES_EMPTY = new byte[0];

    /**
     * Unit wire boxes keyed by depth 0 to 11, filled in the static block. Deeper nodes use key 0,
     * whereas getColorBoundingBoxEdge wraps around with a modulo.
     */
    private static final Map<Integer, List<Geometry>> boundingBoxGeometries = new HashMap<>();
    private static final LineAttributes laBoundingBoxDefault;

    private static double s_heuristiquePixelRatio = 2.0d; // this is the limit that we define as the preliminary screen size to spawn child nodes
    /**
     * Evaluated once at class initialization as 2 + 3 = 5. Later changes to
     * s_heuristiquePixelRatio do not carry over.
     */
    private static double s_undisplayedPixelRatio = s_heuristiquePixelRatio + 3; //defines the limit to delete the points

    /**
     * Static, so setNodeSelectionCriteriaCoeff on any node sets it for every node of every octree.
     */
    private static double s_heuristiquePixelRatioHD = 2.0d;

    /**
     * define a key to identify destruction
     */
    public static String geometryKey = RvPointCloudOctreeNode.class.getSimpleName();

    /**
     * The node's x length divided by the grid size: a 10 m node with grid 200 gives 0.05 m.
     */
    private double m_nodeGranularity;
    boolean m_bDepthLimitReached = false; //defined in the main octree header file, to specify if we need to stop when we reach the maximum level

    protected int m_nbEigenPoints = 0; //size of data stocked here

    /**
     * Kept consistent with m_nbEigenPoints by both setters: points = bytes / record size.
     */
    private int m_dataByteLength = 0; //byte length of this node's data/points
    /**
     * Filled by calcTotalPoints and 0 until it has run.
     */
    protected long m_nbEigenAndDescendantPoints = 0; //size of data stocked here and in all the descendants nodes

    private Path m_file = null;
    /**
     * -1 when unset, or after setDataIndex was given a negative value.
     */
    private long m_dataIndex = -1; //file byte position of this node's data/points

    protected IRvSpatialIndexingFormat m_format = null;
    private RvPointRecordMeta m_meta = null;

    /**
     * Read by loadNodeEigenPointCloud and findConcatenateFullPath. -1 means no depth qualifies.
     */
    private int m_endDepthOfTopConcat = -1; //Levels above and including this depth are block concatenated.
    private int m_concatenationStep = -1;
    /**
     * compareTo orders nodes only under SPATIALLY.
     */
    private RvPointCloudPayload.ComparableMethodType m_comparableMethodType = RvPointCloudPayload.ComparableMethodType.SPATIALLY ;
    /**
     * Never null, because setFlagArray replaces a null argument with an empty Clashes.
     */
    @NotNull
    private Clashes m_vFlags = new Clashes(this);

    /**
     * Null until the first createGeometry, which fills it from the streamed points and enlarges it
     * by the granularity. getBoundingBox(true) uses it only once it is valid, so cropping does
     * nothing for nodes never turned into geometry.
     */
    private RvBoundingBox m_nodeEigenPointCloudBoundingBox; //the pointcloud bounding box : some points cloud have displaced points from their original octree node's bounding box.
    /**
     * Set by lockInRam and by loadNodeEigenPointCloud for top-concat depths. Only a forced unload
     * releases such a node.
     */
    private boolean m_loadingIsLockedInRam = false; //if true, the loading function won't unload the node
    /**
     * Tie-breaker in compareTo between nodes with equal global ids.
     */
    double m_displayScore = -1d; //store the score for multithread comparisons

    /**
     * Null means not loaded; isLoaded and hasData test only this.
     */
    private byte[] m_bytes;

    //to synchronise the threads entering in getDataBytes()
    private AtomicBoolean m_isBusyLoading = new AtomicBoolean(false);

    /**
     * Starts at NONE, so bytes read before setCheckSum is called are never verified.
     */
    ChecksumStatus m_status = ChecksumStatus.NONE;

    private static RvProfiler.Averager s_loaderStats =
            RvProfiler.Averager.make("point bytes loading", 1000, true);

    private static RvProfiler.Averager s_geomStats =
            RvProfiler.Averager.make("point geom creation", 1000, true);

    /**
     * Used when no bytes are loaded so iterator and spliterator yield no records instead of
     * failing.
     */
    static final byte[] EMPTY = new byte[0];

    /**
     * Cycled by depth in getColorBoundingBoxEdge, in the same order as the boxes built in the
     * static block.
     */
    protected static final Color[] DEFAULT_COLORS = new Color[]{Color.WHITE, Color.RED, Color.BLUE, Color.ORANGE,
            Color.CYAN, Color.GREEN, Color.LIGHT_GRAY, Color.MAGENTA, Color.DARK_GRAY, Color.PINK, Color.YELLOW,
            Color.GRAY};

    private boolean m_isSmallNode = false;

    //the representations of this node, one per canvas and octree context
    private List<NodeRepresentation> m_displays = Collections.synchronizedList(new LinkedList<>());

    /**
     * Expected CRC32 of the node bytes, compared in testCheckSum.
     */
    private int m_iCheckSum;

    /**
     * Bit positions 0, 1 and 2 give the masks 1, 2 and 4 below. The SMALL values are 0 because the
     * low side sets no bit.
     */
    private static final int X_BIT_POSITION = 0;
    private static final int Y_BIT_POSITION = 1;
    private static final int Z_BIT_POSITION = 2;
    public static final int BIGX_BIT = 1;
    public static final int BIGY_BIT = 2;
    public static final int BIGZ_BIT = 4;
    public static final int SMALLX_BIT = 0;
    public static final int SMALLY_BIT = 0;
    public static final int SMALLZ_BIT = 0;
    /**
     * Octant index = x bit + y bit + z bit: TOP_RIGHT_FRONT is 4 + 1 = 5, and TOP_RIGHT_REAR is 4
     * + 1 + 2 = 7.
     */
    public static final int BOTTOM_LEFT_FRONT = 0;
    public static final int TOP_LEFT_FRONT = 4;
    public static final int BOTTOM_RIGHT_FRONT = 1;
    public static final int TOP_RIGHT_FRONT = 5;
    public static final int BOTTOM_LEFT_REAR = 2;
    public static final int TOP_LEFT_REAR = 6;
    public static final int BOTTOM_RIGHT_REAR = 3;
    public static final int TOP_RIGHT_REAR = 7;


    @Override
    public double getNodeGranularity() {
        return m_nodeGranularity;
    }

    @Override
    public RvBoundingBox getBoundingBox(boolean bCrop) {
        if (bCrop && RvBoundingBox.isValid(m_nodeEigenPointCloudBoundingBox)) {
            return m_nodeEigenPointCloudBoundingBox;
        }
        return super.getBoundingBox();
    }


    /**
     * Keeps the byte length in step with the count: 300 points of 16 bytes give 4800. m_format
     * must be set first.
     */
    public void setNbEigenPoints(int nbpoints){
        m_nbEigenPoints = nbpoints;
        m_dataByteLength = nbpoints * recordByteSize();
    }

    public int getNbEigenPoints() {
        return m_nbEigenPoints;
    }

    /**
     * Integer division: 4800 bytes with 16-byte records give 300 points. A trailing partial record
     * is dropped from the count but kept in the byte length. m_format must be set first.
     */
    public void setDataByteLength(int dataByteLength) {
        m_dataByteLength = dataByteLength;
        m_nbEigenPoints = m_dataByteLength / recordByteSize();
    }

    public int getDataByteLength() {
        return m_dataByteLength;
    }

    public long getNbEigenAndDescendantPoints(){
        return m_nbEigenAndDescendantPoints;
    }


    public void setFile(Path file) {
        this.m_file = file;
    }

    public Path getFile() {
        return m_file;
    }

    /**
     * Returns false on a negative index so set() skips the byte length, leaving this node with no
     * readable range.
     */
    public boolean setDataIndex(long dataIndex) {
        if (dataIndex < 0) {
            m_dataIndex = -1;
            Rvlog.logger.error("Negative byte index specified for node "
                                + getNodeStringGlobalId()
                                + " Is the octree header corrupt?");
            return false;
        }
        m_dataIndex = dataIndex;
        return true;
    }

    public long getDataIndex() {
        return m_dataIndex;
    }

    public void setFormat(IRvSpatialIndexingFormat format) {
        this.m_format = format;
    }

    public IRvSpatialIndexingFormat getFormat() {
        return m_format;
    }

    public RvPointRecordMeta getMeta() {
        return m_meta;
    }

    public int recordByteSize() {
        return m_format.recordByteSize();
    }

    public void setEndDepthOfTopConcat(int endDepthOfTopConcat) {
        this.m_endDepthOfTopConcat = endDepthOfTopConcat;
    }

    public int getEndDepthOfTopConcat(){
        return ((RvPointCloudOctree) getOctreeStructure()).getEndDepthOfTopConcat();
    }

    public void setConcatenationStep(int concatenationStep) {
        m_concatenationStep = concatenationStep;
    }

    public int getConcatenationStep() { return m_concatenationStep;}

    public void setConcatenationMethodType(RvPointCloudPayload.ComparableMethodType comparableMethodType) {
        m_comparableMethodType = comparableMethodType;
    }

    public RvPointCloudPayload.ComparableMethodType getComparableMethodType() {
        return m_comparableMethodType;
    }

    public boolean hasClashes(){
        if( ! m_vFlags.anySet()){
            return false;
        }
        return true;
    }


    @Deprecated
    public synchronized float[] getFlagArray() {
        return m_vFlags.distances01();
    }

    /**
     * 200 is used whenever the octree structure is not a RvPointCloudOctree, including when none
     * is set, since instanceof is false for null.
     */
    public int getGridSize() {
        return (getOctreeStructure() instanceof RvPointCloudOctree) ?
                ((RvPointCloudOctree) getOctreeStructure()).getGridSize()
                : 200;
    }

    public void setFlagArray(float[] fFlagArray, ClashConfig config) {
        setFlagArray(new Clashes(this, fFlagArray, config));
    }

    /**
     * A null argument becomes an empty Clashes. When the old and new flags are both empty nothing
     * visible changes, so representations are left alone.
     */
    public synchronized void setFlagArray(Clashes clashes){
        final int lengthBefore = m_vFlags.length();
        if (clashes == null) clashes = new Clashes(this, null, null);
        m_vFlags = clashes;
        final int lengthAfter = m_vFlags.length();
        if (lengthAfter ==0 && lengthBefore == 0) return;

        updateVisualFlags(clashes);
    }

    private void updateVisualFlags(Clashes clashes) {
        for (NodeRepresentation rep : m_displays) {
            updateVisualFlags(rep, clashes);
        }
    }

    /**
     * The point representation gets the passed flags, while the geometry gets this node's flags or
     * a fresh empty Clashes when none is set.
     */
    private void updateVisualFlags(NodeRepresentation rep, Clashes clashes) {
        if (rep.pointsRep != null)
            rep.pointsRep.setHasFlags(clashes.isEmpty() == false, clashes.config());

        if (rep.geometry != null)
            rep.geometry.updateVisualFlags(hasClashes() ? m_vFlags : new Clashes(this));
    }

    public void lockInRam(boolean bLock){
        m_loadingIsLockedInRam = bLock;
    }

    /**
     * Bypasses loading, so no checksum test runs on these bytes.
     */
    public void setDataBytes(byte[] bytes) {m_bytes = bytes;}

    private boolean hasData(){
        if( m_bytes != null){
            return true;
        }
        return false;
    }


    public boolean isBusyLoading() {
        return m_isBusyLoading.get();
    }




    /**
     * constructor
     */
    protected RvPointCloudOctreeNode(RvBoundingBox bb) {
        super(bb); //define only the identical parts btw both octree nodes
        // Until the node belongs to a RvPointCloudOctree the grid size falls back to 200.
        // propagateTheRootToAllNodes recomputes this value later.
        m_nodeGranularity =  getBoundingBox().lengthX() / getGridSize();//doesn't cost much because only one
    }


    /**
     * constructor
     * @param nodeSource : the source to copy the fields from
     */
    public RvPointCloudOctreeNode(RvPointCloudOctreeNode nodeSource) {
        // Beyond the superclass fields, only the granularity and comparison method are copied.
        // File, byte range, format and bytes keep their defaults, so recordByteSize fails until
        // setFormat is called.
        super(nodeSource);//copy the identical fields
        m_nodeGranularity = nodeSource.m_nodeGranularity;
        m_comparableMethodType = nodeSource.m_comparableMethodType;
    }

    @Override
    public RvPointCloudOctreeNode getParent() {
        return (RvPointCloudOctreeNode) super.getParent();
    }

    @Override
    public RvPointCloudOctreeNode getChild(int i) {
        return (RvPointCloudOctreeNode)super.getChild(i);
    }


    /**
     * In function of the node depth, the given parameters and specification of the concatenation block folder
     * find the path to it from e.g. /parent/child/concat
     * @param depth : the node depth from the octree root
     * @return the path to the concat nodes
     */
    @Deprecated
    public static String findConcatenateFileName(int depth, String nodeStringGlobalId, RvPointCloudPayload.ConcatenationMethodType concatenationMethodType,
                                           int endDepthOfTopConcat, int concatanationStep, boolean isSmallNode){
        //create the result string
        String concatenateFileName = "";

        //if we are at the end of the top concatenation so end of depth 0
        if(depth <= endDepthOfTopConcat){
            //so everyone is directly on the concatenate folder
            concatenateFileName += nodeStringGlobalId.substring(0, 1);
            // Builds the name of the concatenation block holding a node. The id string has one
            // character per level, root included. At or above the top-concat depth every node maps
            // to the first character of its id: id "0137" gives "0_concat", or just "0" for FLAT.
            if(concatenationMethodType != RvPointCloudPayload.ConcatenationMethodType.FLAT){
                concatenateFileName += "_concat";
            }

        }
        //we are not at the end of the top concatenation so we cannot find the parent, so it's easy to get the current concatenate folder
        else{
            //flat case
            if (RvPointCloudPayload.ConcatenationMethodType.FLAT == concatenationMethodType) {
                // Below the top-concat levels, FLAT gives each node a block named after its own
                // id, or the shared "smallNodes" block.
                concatenateFileName = isSmallNode ? "smallNodes" : nodeStringGlobalId;
            }
            //construction by vertical step case
            else if (RvPointCloudPayload.ConcatenationMethodType.VERTICALLY == concatenationMethodType) {
                // Determine node concatenation depth
                int nodeConcatenateDepth = depth - endDepthOfTopConcat;
                // The depth below the top levels is rounded down to a multiple of the step, and
                // the id prefix down to that depth names the block. Example: end depth 1, step 2,
                // depth 6 gives (6 - 1) / 2 * 2 + 1 = 5, so the first 6 characters of the id. A
                // step of 0 throws.
                nodeConcatenateDepth /= concatanationStep;
                nodeConcatenateDepth *= concatanationStep;
                nodeConcatenateDepth += endDepthOfTopConcat;

                // Generate the node concatenate path
                concatenateFileName = nodeStringGlobalId.substring(0, nodeConcatenateDepth + 1);
                concatenateFileName += "_concat";
            }
            //construction by horizontal step case
            else if (RvPointCloudPayload.ConcatenationMethodType.HORIZONTALLY == concatenationMethodType) {
                // Determine node concatenation depth
                int childId = Integer.parseInt(nodeStringGlobalId.substring(endDepthOfTopConcat + 1, endDepthOfTopConcat + 2));
                // The child digit just below the top levels is rounded down to a multiple of the
                // step. Example: end depth 1, step 4, id "0153": digit 5 becomes 4, giving
                // "014_concat". That character must be a decimal digit or parseInt throws.
                int nodeConcatenateId = childId;
                nodeConcatenateId /= concatanationStep;
                nodeConcatenateId *= concatanationStep;

                // Generate the node concatenate path
                concatenateFileName = nodeStringGlobalId.substring(0, endDepthOfTopConcat + 1);
                concatenateFileName += nodeConcatenateId;
                concatenateFileName += "_concat";
            }
        }

        return concatenateFileName;
    }


    public static DoubleSummaryStatistics getLoadingStats() {
        return s_loaderStats.stats();
    }

    public static DoubleSummaryStatistics getGeomStats() {
        return s_geomStats.stats();
    }


    /**
     * this method is called when we need to realy load a nodeEigen point cloud
     */
     public synchronized void loadNodeEigenPointCloud() {
            //read the file
            m_bytes = getDataBytes();

            // Top-concat blocks stay in RAM: afterwards unloadNodeEigenPointCloud(false) returns
            // false for this node. The node's own end depth is -1 unless set, so by default no
            // node is locked.
            if (getDepth() <= m_endDepthOfTopConcat) {//if we have to lock the concat blocks in ram
                m_loadingIsLockedInRam = true;
            }

    }

    /**
     * Returns this node's bytes, reading them if needed. When another thread holds the busy flag,
     * this polls every 10 ms for a little over 5 s. It then returns whatever m_bytes holds, which
     * is null if that load failed or its checksum caused an unload. If the wait is interrupted or
     * times out, the bytes are read directly.
     */
    public byte[] getDataBytes() {

        if (isBusyLoading() == false) {
            return getDataBytesImmediate();
        }

        //else, some other thread is already working on it, so simply wait
        boolean bCanGetNow = false;
        boolean bDone = false;
        final int maxWaitMillisec = 5000;
        int millisecwaiting = 0;
        final int littleNapMillisec = 10;
        while (!bDone) {
            try {
                Thread.sleep(littleNapMillisec);
                millisecwaiting += littleNapMillisec;
            } catch (InterruptedException e) {
                Rvlog.logger.error(Rvlog.toString(e));
                bDone = true;
            }
            if (isBusyLoading() == false) {
                bDone = true;
                bCanGetNow = true;
                break;
            }
            if (millisecwaiting > maxWaitMillisec) {
                Rvlog.logger.error("Didn't get any result waiting... this should NEVER happen!");
                bDone = true;
                break;
            }
        }
        if (bCanGetNow) {
            return m_bytes;
        } else { //this shall NEVER happen, and I don't know how to prevent it...
            //so still do it normally, to replace the soon invalid pointer by a valid one
            return getDataBytesImmediate();
        }
    }

    /**
     * Reads only when nothing is loaded and the checksum has not already failed, so a FAILED node
     * is never read again and yields null. The busy flag spans both the read and the checksum
     * test, so waiters in getDataBytes see the checked result.
     */
    private byte[] getDataBytesImmediate() {
        if (m_bytes == null) {
            if (m_status != ChecksumStatus.FAILED) {
                m_isBusyLoading.set(true);
                try (RvProfiler.Sample sample = s_loaderStats.startAsync(m_nbEigenPoints)) {
                    StopWatch stopWatch = null;
                    if (RvDebug.LOG_PCNODE_PERFO) {
                        stopWatch = new StopWatch();
                    }
                    m_bytes = ((RvPointCloudOctree) getOctreeStructure()).readNodeBytes(getFile(),
                                                                                        getDataByteLength(),
                                                                                        m_dataIndex);
                    if (RvDebug.LOG_PCNODE_PERFO && stopWatch != null) {
                        int delayThresholdMilli = 100;
                        if (stopWatch.getElapsed() > delayThresholdMilli) {
                            Rvlog.logger.debug("readNodeBytes for node " + getNodePathString()
                                            + " took " + stopWatch.getElapsed() + " millisec"
                                            + " (> " + delayThresholdMilli + ")");

                        }
                    }

                    RvPointCloudOctreeCPUManager octreeCPUMgr = RvPointCloudOctreeCPUManager.getCurrent();
                    if (octreeCPUMgr != null) {
                        octreeCPUMgr.onNodeLoaded(this);
                    }
                }
                // With status NONE no expected checksum exists and the bytes are kept unchecked. A
                // failed test asks for an unload, which a node locked in RAM refuses, so its bytes
                // stay loaded even though the status is FAILED.
                if (m_status != ChecksumStatus.NONE) {
                    if (testCheckSum() == ChecksumStatus.FAILED) {
                        unloadNodeEigenPointCloud();
                    }
                }
                m_isBusyLoading.set(false);
            }
        }
        return m_bytes;
    }

    /**
     * @return a point cloud geometry built from the eigen points of this node, or null if no point was kept
     */
    private synchronized RvPointCloudGeometry createGeometry
                    (Predicate<IRvSpatialIndexingRecord> predicate,
                     Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer,
                     int nbPointsMinForCreation
                    ) {

        // Loads the bytes when absent. Returns null when no geometry results or it holds zero
        // points.
        if (hasData() == false) {
            loadNodeEigenPointCloud();
        }

        try (RvProfiler.Sample sample = s_geomStats.startAsync(m_nbEigenPoints)) {

            RvPointCloudGeometry geom;
            final boolean hasNormals = getFormat().hasNormals();//determine whether point cloud has normals
            final boolean hasSegmentation = getFormat().hasFlags();

            Stream<IRvSpatialIndexingRecord> stream = this.stream(1/*granularity*/, false/*bParallelWhenPossible*/);

            if (m_nodeEigenPointCloudBoundingBox == null) {
                m_nodeEigenPointCloudBoundingBox = new RvBoundingBox();
                // peek is attached here, before the static createGeometry adds the predicate
                // filter and the transformer. The eigen box therefore collects every stored point
                // of the node, including points the clipping predicate drops later. It only fills
                // as RvPointCloudGeometry consumes the stream.
                stream = stream.peek(m_nodeEigenPointCloudBoundingBox::add);
            }

            // size() is the header count before any filtering, so it can exceed the number of
            // points kept.
            geom = createGeometry(stream,
                                  (int) this.size(),
                                  new float[0],
                                  hasNormals,
                                  hasSegmentation,
                                  predicate, transformer,
                                  nbPointsMinForCreation);

            if (RvBoundingBox.isValid(m_nodeEigenPointCloudBoundingBox)) {
                m_nodeEigenPointCloudBoundingBox.enhance(m_nodeGranularity);
            }

            if (geom != null && geom.nbPointsInShape != 0) {

                // Reapplies the current flags so every existing representation matches them after
                // a rebuild.
                setFlagArray(m_vFlags);
                geom.setUserData(geometryKey);

                return geom;
            }

            return null;
        }
    }

    /**
     * create a geometry from the point cloud as a point array geometry
     *
     * @param stream          the points the geometry is created from
     * @param nbpts           the number of points
     * @param vFlagArray      the flags from the octree node
     * @param hasNormals      whether the points have normals
     * @param hasSegmentation whether the points have segmentation flags
     * @param predicate       selects the points to keep
     * @param transformer     transforms the kept points
     * @param nbPointsMinForCreation a contract about the minimum number of points to create the geometry
     * @return the geometry, or null if no geometry was created
     */

    private static RvPointCloudGeometry createGeometry(Stream<IRvSpatialIndexingRecord> stream,
                                                       int nbpts,
                                                       float[] vFlagArray,
                                                       boolean hasNormals,
                                                       boolean hasSegmentation,
                                                       Predicate<IRvSpatialIndexingRecord> predicate,
                                                       Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer,
                                                       int nbPointsMinForCreation) {


        if (predicate != null) {
            // The filter runs before the transformer, so the clipping predicate judges records in
            // their stored coordinates rather than in transformed ones.
            stream = stream.filter(predicate);
        }
        if (transformer != null) {
            stream = stream.map(transformer);
        }

        final RvPointCloudGeometry pointCloudGeom =
                                    new RvPointCloudGeometry(stream,
                                                             nbpts,
                                                             vFlagArray,
                                                             hasNormals,
                                                             hasSegmentation,
                                                             nbPointsMinForCreation);

        // Null rather than an empty geometry when RvPointCloudGeometry reports none.
        return pointCloudGeom.hasGeometry() ? pointCloudGeom : null;
    }


    /**
     * return a point iterator
     *
     * @return iterator
     */
    public Iterator<IRvSpatialIndexingRecord> getPointIterator() {
        return this.iterator(1/*granularity*/);
    }


    /**
     * in function of the concatenation parameters and the node depth
     * find the path to its concatenate block from the project directory.
     * @param folder the project directory
     * @return the path of the node concatenate block
     */
    @Deprecated
    public Path findConcatenateFullPath(Path folder){
        // Returns null when the octree is not a RvPointCloudOctree. SIZE_LIMIT returns the folder
        // itself and builds no file name.
        if(! (getOctreeStructure() instanceof RvPointCloudOctree)){
            return null;
        }

        final RvPointCloudOctree octree = (RvPointCloudOctree) getOctreeStructure();

        //size limit method
        if (octree.getConcatenationMethodType() == RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT) {
            return folder.toAbsolutePath();
        }

        //create the path to the file
        final String fileName = findConcatenateFileName(getDepth(), getNodeStringGlobalId(),octree.getConcatenationMethodType(), m_endDepthOfTopConcat, m_concatenationStep, m_isSmallNode);

        return folder.resolve(fileName + octree.getGroupFormat().getRawFlatExt().getDotExt());
    }

    /**
     * Create a geometry to display around the node nodeEigen size, and with a specific color depending on the node depth
     *
     * @return the branch group with the color
     */
    private BranchGroup createNodeEigenBoundingBoxBranchGroup() {

        //creation of the appearance which defines how the bounding box looks like
        final Appearance appBB = new Appearance();
        // Line attributes are shared by all boxes, and the geometry is a shared unit box per
        // color. Only the transform below is per node.
        final LineAttributes la = laBoundingBoxDefault;
        appBB.setLineAttributes(la);

        //creation of the shape which will contain the appearance and the geometry of this box
        final Shape3D shpBB = new Shape3D();

        //find the right geometry corresponding to the color we will need
        List<Geometry> nodeEigenBoundingBoxGeometry =
                boundingBoxGeometries.get(getDepth() < boundingBoxGeometries.size() ? getDepth() : 0);

        //assign this geometry to the shape
        RvGeometryManager.assignGeometryToShape(shpBB, nodeEigenBoundingBoxGeometry);

        //assign this appearance to the shape
        shpBB.setAppearance(appBB);

        //applied the translation and scale factors
        final Transform3D transfBB = new Transform3D();

        RvBoundingBox boundingBox = getBoundingBox(true);

        transfBB.setTranslation(new Vectors.Vector3d(boundingBox.center()));
        transfBB.setScale(new Vectors.Vector3d(boundingBox.lengthX(), boundingBox.lengthY(), boundingBox.lengthZ()));

        //we will apply this translation to a translation group
        final TransformGroup translationGroupBB = new TransformGroup();

        translationGroupBB.setTransform(transfBB);

        translationGroupBB.addChild(shpBB);

        //finally we make a branch group that will be added to the the branch group of the canvas
        final BranchGroup nodeEigenBoundingBox = new BranchGroup();
        // Needed so the box can later be detached from a live scene.
        nodeEigenBoundingBox.setCapability(BranchGroup.ALLOW_DETACH);

        //at last add the bounding box translation group to the branchGroup
        nodeEigenBoundingBox.addChild(translationGroupBB);

        return nodeEigenBoundingBox;
    }

    /**
     * define an octree itself for this node
     * @param octreeStructure : the owner octree of this node
     */
    @Override
    public void propagateTheRootToAllNodes(IRvOctree octreeStructure) {
        m_octreeStructure = octreeStructure;
        // Recomputed here because the grid size comes from the octree just assigned. It uses the
        // full node box, so granularity never depends on loaded points.
        m_nodeGranularity =  getBoundingBox(false).lengthX() / getGridSize();//doesn't cost much because only one
        for (int i=0; i< NB_CHILDREN; i++){
            if(getChild(i) != null){
                getChild(i).propagateTheRootToAllNodes(getOctreeStructure());
            }
        }
    }

    /**
     * load the nodeEigenPC from this node to requestedDepth
     * @param requestedDepth : requestedDepth which we need to load
     */
    public void loadNodePointCloudAccordingToDepth(int requestedDepth){
        // Loads only when this node is at or above the requested depth.
        if(getDepth()<=requestedDepth) {
            loadNodeEigenPointCloud();
        }
    }


    /**
     * load the nodeEigenPC for this and its descendants until  requestedDepth
     * @param depth : depth which we need to load
     */
    public void loadNodeAndDescendantPointCloudAccordingToDepth(int depth){
        // Every descendant is visited; those deeper than depth are walked but not loaded.
        loadNodePointCloudAccordingToDepth(depth);
        for (int i=0; i< NB_CHILDREN; i++){
            if(getChild(i) != null){
                getChild(i).loadNodeAndDescendantPointCloudAccordingToDepth(depth);
            }
        }
    }

    /**
     * Core method of the point cloud display : define everything about the shape branch group adding it in the canvas,
     * define also the display settings of the octree element in one octree node point cloud
     *
     * @param forThisCanvas      the octree canvas to display on
     * @param pi                 the point cloud octree info to get the size of the displayed points
     * @param stateClipping
     * @param stateIncrementClipping
     * @param showNormals        true if it has to show the point normals
     */
    protected long display(RvOctreeContext context,
                           RvCanvas3D forThisCanvas,
                           RvPointCloudOctree.OctreePointInfo pi,
                           IRvRegion.IntersectState stateClipping,
                           short stateIncrementClipping,
                           boolean showNormals,
                           int nbPointsMinForCreation) {

        //the number of displayed points (return)
        long ret = 0;

        // Builds this node's geometry and optional bounds for one canvas and context, and swaps
        // them in for any previous representation. Returns the number of points shown, plus 8 for
        // a bounds box. Returns 0 without touching existing representations when points are
        // requested but no bytes could be read.
        final int displaySettings = pi.getDisplaySettings();
        final boolean bDisplayPointCloud = (displaySettings & RvPointCloudOctree.DISPLAY_POINTS) != 0;

        final boolean bDisplayBounds = (displaySettings & RvPointCloudOctree.DISPLAY_BOUNDS) != 0;

        //define the shape containing the appearance and geometry of the eigen point cloud
        // that will be added in the canvas of elements to display
        RvPointCloudBranchGroup branchGroup = null;

        BranchGroup nodeEigenBoundingBox = null;//is only used for the bounding-box

        // Only a partially clipped node needs per-point filtering. INCLUDED keeps every point and
        // builds no predicate.
        Predicate<IRvSpatialIndexingRecord> predicate =
                (stateClipping == IRvRegion.IntersectState.PARTIALLY)
                        ? context.getPointPredicate(this)
                        : null;

        RvPointCloudGeometry geom = null;


        //synchronized part
        synchronized (this) {

            //first, be sure we actually have the data. It may not be the case if the node
            //was supposed to be only displayed, not rendered.
            loadNodeEigenPointCloud();

            //create the pointCloud of the current node if the points must be shown
            if (bDisplayPointCloud) {
                // m_bytes is still null here when the read failed or a failed checksum unloaded
                // it.
                if (hasData() == false) {
                    Rvlog.logger.error("No point data was read for node " + getNodeIntegerGlobalId());
                    return ret;//basically do nothing else
                }

                geom = createGeometry(predicate,
                        ((RvPointCloudOctree)getOctreeStructure()).getCurrentDisplayPointTransformer(),
                        nbPointsMinForCreation);
                if (geom != null) {
                    final RvPointCloudOctree octree = ((RvPointCloudOctree) getOctreeStructure());
                    branchGroup = new RvPointCloudBranchGroup(geom, forThisCanvas.panel().getShowPointIntensity());
                    branchGroup.setUserData(this);
                    branchGroup.setHasFlags(hasClashes(), m_vFlags.config());
                    branchGroup.setPointSizeRatio(pi.getPointSizeRatio());
                    final float farSize = getPointFarSize();
                    branchGroup.updateUniforms(forThisCanvas.getFrameSize(),
                            (float) forThisCanvas.getImagePlateWidthInMeters(),
                            (float) forThisCanvas.frontClipDistance(),
                            (float) octree.getNodeGranularity( octree.getDepthMax() ),
                            farSize,
                            (int) pi.getMaxDisplayPoints()
                    );


                    { //get the size if the geometry exist
                        ret += geom.nbPointsInShape;
                    }
                }
            }

            if (bDisplayBounds) {
                //create the bounding box of the current nodeEigen point cloud to add it to the canvas later
                nodeEigenBoundingBox = createNodeEigenBoundingBoxBranchGroup();
                nodeEigenBoundingBox.setUserData(getNodeStringGlobalId());
                ret += 8;
            }
        }

        // if normals setted to false, disable them in shader param
        final boolean hasNormals = getFormat().hasNormals();

        if (branchGroup != null) {
            branchGroup.setHasNormals(hasNormals && showNormals);
            branchGroup.setHasSegmentation(getFormat().hasFlags());
        }

        final NodeRepresentation nodeRepresentation =
                new NodeRepresentation(this,
                        forThisCanvas,
                        context,
                        geom,
                        branchGroup,
                        nodeEigenBoundingBox,
                        stateClipping,
                        stateIncrementClipping);
        // The swap happens after the node lock is released. The previous representation is
        // detached before the new one is displayed in the same group.
        final NodeRepresentation previousNodeRepresentation =
                                 replaceRepresentation(context,
                                            forThisCanvas,
                                            nodeRepresentation,
                                            m_vFlags);

        RvOctreeContextGroup group = forThisCanvas.getOctreeContextGroup(context, getProject());

        //detach previous representation if it exists
        if (previousNodeRepresentation != null) {
            previousNodeRepresentation.detach(group);
        }

        nodeRepresentation.display(group);

        return ret;
    }

    /**
     * Keeps at most one representation per canvas and context pair, matched by identity. A null
     * newRep removes the pair's entry. Runs under the list's own lock, which the synchronized
     * wrapper also uses for add, so concurrent swaps for one pair cannot both add. Returns the
     * replaced representation for the caller to detach.
     */
    private NodeRepresentation replaceRepresentation(RvOctreeContext forThisContext,
                                                     RvCanvas3D forThisCanvas,
                                                     NodeRepresentation newRep,
                                                     Clashes clashes) {
        NodeRepresentation previousrep = null;
        synchronized(m_displays) {
             ListIterator<NodeRepresentation> iterator = m_displays.listIterator();
            while (iterator.hasNext()) {
                NodeRepresentation rep = iterator.next();
                if (rep.canvas != forThisCanvas || rep.octreeContext != forThisContext) {
                    continue;
                }
                previousrep = rep;
                if (newRep != null) {
                        iterator.set(newRep);
                } else {
                    iterator.remove();
                }
                break;
            }
            if (previousrep == null && newRep != null) {
                m_displays.add(newRep);
            }
            if (newRep != null && clashes != null) {
                updateVisualFlags(newRep, clashes);
            }
        }
        return previousrep;
    }

    public void setIsSmallNode(boolean b) {
        m_isSmallNode = b;
    }

    /**
     * Marks the bytes as untested so the next read verifies them against this value.
     */
    public void setCheckSum( int iCheckSum){
        m_status = INITIAL_CHECKSUM;
        m_iCheckSum = iCheckSum;
    }

    public int getCheckSum(){ return m_iCheckSum;}

    /**
     * Computes the CRC only when bytes are loaded and the status is UNTESTED, and caches the
     * outcome. With nothing loaded, the current status is returned unchanged.
     */
    public ChecksumStatus testCheckSum() {
        if (m_bytes != null) {
            if (m_status == ChecksumStatus.UNTESTED) {
                int iCheckSum = calcChecksum(m_bytes);
                if (iCheckSum == getCheckSum()) {
                    m_status = ChecksumStatus.PASSED;
                } else {
                    m_status = ChecksumStatus.FAILED;
                    Rvlog.logger.error("Octree node " + getNodeStringGlobalId()
                                    + " failed checksum: " + iCheckSum + "/" + getCheckSum());
                }
            }
        }
        return m_status;
    }

    public static int calcChecksum(byte[] bytes) {
        Checksum checksum = new CRC32();
        // update the current checksum with the specified array of bytes
        checksum.update(bytes, 0, bytes.length);
        // CRC32.getValue holds an unsigned 32-bit value in a long. The int cast keeps the low 32
        // bits so it compares equal to the stored int checksum; for example 0xFFFFFFFF becomes -1.
        // A null array throws.
        return (int)checksum.getValue();
    }

    /**
     * Only bits 32 to 47 and 0 to 15 of the global id enter the key, so ids that differ only in
     * other bits share a key.
     */
    private static Points.Point3i getDisplayKey(RvPointCloudOctreeNode node, RvCanvas3D forThisCanvas) {
        return new Points.Point3i((int) ((node.getNodeIntegerGlobalId() >> 32) & 0xFFFF),
                                    (int) (node.getNodeIntegerGlobalId() & 0xFFFF),
                                    forThisCanvas.id());
    }


    /**
     * Forced unload of every visited node, ignoring RAM locks.
     */
    public synchronized void clearNodeAndAllChildren() {
        walkDescendants(RvOctreeNode.WalkingMethod.DEPTH_FIRST, n -> unloadNodeEigenPointCloud(true), new IntRange(),
                false);
    }

    public synchronized boolean unloadNodeEigenPointCloud() {
        return unloadNodeEigenPointCloud(false);
    }

    /**
     * unload the eigen points of this node, unless they are locked in ram and the unloading is not forced
     * @param bForce unload even if the node is locked in ram
     * @return false if the node is locked in ram and not forced
     */
    public boolean unloadNodeEigenPointCloud(boolean bForce) {
        // A node locked in RAM is kept unless forced. With a CPU manager present the decision is
        // handed to it, so true does not mean the bytes are gone.
        if (!bForce && m_loadingIsLockedInRam) {
            return false;
        }
        RvPointCloudOctreeCPUManager octreeCPUMgr = RvPointCloudOctreeCPUManager.getCurrent();
        if (octreeCPUMgr != null) {
            octreeCPUMgr.onNodeUnused(this, bForce);
        } else {
            unloadHard();
        }
        return true;
    }

    /**
     * Drops only the bytes and keeps the checksum status, so a FAILED node stays unreadable.
     */
    public synchronized void unloadHard() {
        m_bytes = null;
    }


    /**
     * Undisplays the current point cloud
     *
     * @param forThisContext the displayed geometry is found through
     * @param forThisCanvas  the displayed geometry is found through
     * @return the number of points that were displayed
     */
    public long undisplayPointCloud(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {

        // Returns the points removed, plus 8 per bounds box. Once no representation remains on any
        // canvas the bytes are released, subject to the RAM lock.
        long ret = 0;

        final NodeRepresentation previousNodeRepresentation =
                                 replaceRepresentation(forThisContext,
                                            forThisCanvas,
                                            null,
                                            null);
        if (previousNodeRepresentation != null) {
            if (previousNodeRepresentation.pointsRep != null) {
                previousNodeRepresentation.pointsRep.detach();
                previousNodeRepresentation.pointsRep.release();
                ret += previousNodeRepresentation.pointsRep.nbPointsInShape();
            }
            if (previousNodeRepresentation.boxRep != null) {
                previousNodeRepresentation.boxRep.detach();
                ret += 8;
            }
        }

        if(m_displays.isEmpty()) {
            unloadNodeEigenPointCloud();
        }

        return ret;
    }




    public void setNodeSelectionCriteriaCoeff(float value){
        s_heuristiquePixelRatioHD = value;

        for (int i=0; i< NB_CHILDREN; i++){
            if(getChild(i) != null){
                getChild(i).setNodeSelectionCriteriaCoeff(value);
            }
        }
    }


    /**
     * Calculate the distance between the bounding sphere of the nodeEigen bounding box and the given position,
     *
     * @return round, rounding distance
     */
    public double roundDistanceFrom_raw(double camX, double camY, double camZ) {


        //calculates roundDistance by taking into account the distance between
        //the camera and the center of the node
        final RvBoundingBox boundingBox = getBoundingBox(true);
        // Distance from the camera to the bounding sphere of the cropped box, clamped at 0. A
        // center 10 m away with radius 3 gives 7, and a camera inside the sphere gives 0.
        final Points.Point3d cellC = boundingBox.center();

        double distanceToCenter = RvUtilGeom.distance(
                cellC.x, cellC.y, cellC.z,
                camX, camY, camZ);

        double radius = boundingBox.getBoundingRadius();


        //we take out the radius of the brut roundDistance
        return Math.max(distanceToCenter - radius, 0);

    }


    /**
     * Nodes deeper than maxDepth and non-intersecting nodes prune their whole subtree. Nodes
     * shallower than minDepth are not added, but their children are still searched. fThreshold
     * enlarges the box before testing.
     */
    public void updateNodeListIntersectingFast(List<RegionContainer> containers,
                                               RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists,
                                               float fThreshold,
                                               int maxDepth,
                                               int minDepth) {
        if (getDepth() > maxDepth) {
            return;
        }
        if (!isNodePossiblyIntersecting(containers, fThreshold, true)) {
            return;
        }
        if (getDepth() >= minDepth) {
            octreeLoadNodeLists.getNodesTouching().add(this);
        }
        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                getChild(i).updateNodeListIntersectingFast(containers, octreeLoadNodeLists, fThreshold, maxDepth, minDepth);
            }
        }
    }

    public void updateNodeListAccordingToVolume(RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists,
                                                RegionContainer volume) {
        if (!isNodePossiblyIntersecting(volume, 0.0f, false)) {
            return;
        }
        octreeLoadNodeLists.getNodesTouching().add(this);
        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                getChild(i).updateNodeListAccordingToVolume(octreeLoadNodeLists, volume);
            }
        }
    }

    /**
     * An empty list means no intersection.
     */
    public boolean isNodePossiblyIntersecting(List<RegionContainer> regions, float fThreshold, boolean bFast) {
        for (RegionContainer region : regions) {
            if (isNodePossiblyIntersecting(region, fThreshold, bFast)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNodePossiblyIntersecting(RegionContainer region, float fThreshold, boolean bFast) {
        IRvProject projOctree = getProject();
        RvBoundingBox boundingBox = getBoundingBox(true);
        RvBoundingBox boundingBoxEnhanced = boundingBox.getEnhanced(fThreshold);
        //the fast test is tried first, the exact one is still tried when it fails
        if (bFast && region.intersectsPossiblyFast(boundingBoxEnhanced, projOctree)
                || region.intersectsPossibly(boundingBoxEnhanced, projOctree)) {
            return true;
        }
        return false;
    }

    /**
     * Counts points inside the volume's item by decoding each record-size step with the legacy
     * layout. Reads through getDataBytes and does not unload afterwards. Returns 0 when the item
     * or the bytes are null.
     */
    public int computeNodeNumberOfPointsInVolume(RegionContainer volume) {
        RvDEItem item = volume.getItem();
        if (item == null) {
            return 0;
        }
        int numberOfPtsInVolume = 0;
        byte[] bytes = getDataBytes();
        if (bytes == null) {
            return 0;
        }
        int pointInfoSize = recordByteSize();
        IRvProject myProject = getProject();
        for (int i = 0; i < bytes.length; i += pointInfoSize) {
            Points.Point4f pt = RvSpatialIndexingRecord_legacy.fromBytesRawPoint4f(bytes, i);
            Points.Point3d pt3d = new Points.Point3d(pt.x, pt.y, pt.z);
            if (item.contains(pt3d, myProject)) {
                numberOfPtsInVolume++;
            }
        }
        return numberOfPtsInVolume;
    }

    /**
     * Loads and counts every descendant; the walk does not prune by the volume.
     */
    public int computeNumberOfPointsInVolume(RegionContainer volume) {
        int numberOfPtsInVolume = 0;
        numberOfPtsInVolume = computeNodeNumberOfPointsInVolume(volume);
        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                numberOfPtsInVolume += getChild(i).computeNumberOfPointsInVolume(volume);
            }
        }
        return numberOfPtsInVolume;
    }

    /**
     * Negative depths get white. Otherwise the 12 colors repeat, so depth 13 gives red.
     */
    public static Color getColorBoundingBoxEdge(int depth) {
        if (depth < 0) {
            return DEFAULT_COLORS[0];
        }
        return DEFAULT_COLORS[depth % DEFAULT_COLORS.length];
    }


    @Override
    public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
        // Loads when the file exists. An unloaded node whose file is missing yields no records.
        if (!isLoaded() && canLoad()) {
            loadNodeEigenPointCloud();
        }

        final byte[] bytes = m_bytes == null ? EMPTY : m_bytes;
        return getFormat().createIterator(granularity,  ByteBuffer.wrap(bytes));
    }

    @Override
    public Spliterator<IRvSpatialIndexingRecord> spliterator() {
        if (!isLoaded() && canLoad()) {
            loadNodeEigenPointCloud();
        }

        final byte[] bytes = m_bytes == null ? EMPTY : m_bytes;
        return getFormat().compile().createSpliterator(ByteBuffer.wrap(bytes));
    }

    /**
     * The header count, valid even while the bytes are unloaded.
     */
    @Override
    public long size() {
        return m_nbEigenPoints;
    }

    @Override
    public boolean isLoaded() {
        if(m_bytes != null){
            return true;
        }
        return false;
    }

    /**
     * @param bPreferEigen use the bounding box of the eigen points when it is valid
     * @return the center of the node bounding box
     */
    public Points.Point3d getBoundingBoxCenter3d(boolean bPreferEigen)  {
        return getBoundingBox(bPreferEigen).center();
    }

    /**
     * @return true if the node's data file exists
     */
    @Override
    public boolean canLoad() {
        // Only checks that the file exists; the read itself can still fail.
        if (m_file == null || m_file.toFile().exists() == false) {
            return false;
        }
        return true; //will try to read it when loading
    }


    @Override
    public CompletableFuture<Boolean> loadData() {
        // A loaded node completes at once with true, and an unloadable one at once with false.
        // Otherwise the load runs on the default async executor, and the result is whether bytes
        // ended up loaded: false after a failed read or checksum.
        if (isLoaded() || canLoad() == false) {
            return CompletableFuture.completedFuture(isLoaded());
        }
        return CompletableFuture.runAsync(() -> loadNodeEigenPointCloud())
                                .thenApplyAsync(noData -> isLoaded());
    }

    /**
     * With this comparable implementation, they will be ordered according to their nodeIntegerGlobalId
     *
     * @param node : the node compared to the current node
     * @return the comparison of the nodeIntegerGlobalId which tells which one is bigger
     */

    @Override
    public int compareTo(RvPointCloudOctreeNode node) {

        // Under SPATIALLY, nodes sort by descending global id, since the argument's id is compared
        // to this one's. Equal ids fall back to ascending m_displayScore, which starts at -1.
        int res= -1;
        if(m_comparableMethodType == RvPointCloudPayload.ComparableMethodType.SPATIALLY) {
            res = Long.compare(node.getNodeIntegerGlobalId(), getNodeIntegerGlobalId());
            if (res == 0) {
                res = Double.compare(m_displayScore, node.m_displayScore);
            }
        }

        return res;
    }

    /**
     * Test of the current node is concerned by the volume (test of intersection)
     * if yes, tests its children and add it to the list
     *
     * @param aVolume the volume we compare the node to
     * @param fromThisDepth start tracing nodes from this depth
     * @param nodeList        the list in which we will add the node if it is concerned
     */
    @Override
    public void getConcernedNodes(RegionContainer aVolume, int fromThisDepth, int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {
        // A toThisDepthIncluded of -1 means no depth limit. Nodes above fromThisDepth are not
        // added, but their children are searched.
        if ((toThisDepthIncluded != -1) && (getDepth() > toThisDepthIncluded)) { //early-out
            return;
        }
        if (!aVolume.intersectsPossibly(getBoundingBox(true), getProject())) {
            return;
        }
        if (getDepth() >= fromThisDepth) { //if we reached the selected depth and find an intersection
            nodeList.add(this);
        }

        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                //recursive call for the other children
                getChild(i).getConcernedNodes(aVolume, fromThisDepth, toThisDepthIncluded, nodeList);
            }
        }

    }


    /**
     * Test of the current node is concerned by the volume list (test of intersection)
     * if yes, tests its children and add it to the list
     *
     * @param insideTheseVolumes the volume we can keep
     * @param fromThisDepth start tracing nodes from this depth
     * @param nodeList        the list in which we will add the node if it is concerned
     */
    @Override
    public void getConcernedNodes(List<RegionContainer> insideTheseVolumes, int fromThisDepth, int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {
        if ((toThisDepthIncluded != -1) && (getDepth() > toThisDepthIncluded)) { //early-out
            return;
        }
        // A null or empty volume list selects no node at all.
        if (RvUtil.isNullOrEmpty(insideTheseVolumes)) {
            return;
        }

        boolean bPossiblyIntersectsAtLeastOneRequiredVolume = false;
        for (RegionContainer aVolume : insideTheseVolumes) {
            if (aVolume.intersectsPossibly(getBoundingBox(true), getProject())) {
                bPossiblyIntersectsAtLeastOneRequiredVolume = true;
                break;
            }
        }
        if (bPossiblyIntersectsAtLeastOneRequiredVolume == false) {
            return;
        }

        if (getDepth() >= fromThisDepth) { //if we reached the selected depth and find an intersection
            nodeList.add(this);
        }

        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                //recursive call for the other children
                getChild(i).getConcernedNodes(insideTheseVolumes, fromThisDepth, toThisDepthIncluded, nodeList);
            }
        }

    }


    /**
     * True for any context on that canvas.
     */
    public boolean isDisplayed(RvCanvas3D forThisCanvas) {
        return m_displays.stream().anyMatch(rep -> rep.canvas == forThisCanvas);
    }


    /**
     * Matched by identity of canvas and context. Null when the pair has no representation.
     */
    public @Nullable NodeRepresentation getRepresentation(RvOctreeContext forThisContext,
                                                           RvCanvas3D forThisCanvas) {
        return m_displays.stream()
                         .filter(rep -> (rep != null)
                                        && (rep.canvas == forThisCanvas)
                                        && (rep.octreeContext == forThisContext))
                         .findFirst()
                         .orElse(null);
    }

    public @Nullable RvPointCloudBranchGroup getCurrentBranchGroupInCanvas(RvOctreeContext forThisContext,
                                                                           RvCanvas3D forThisCanvas){
        NodeRepresentation rep = getRepresentation(forThisContext, forThisCanvas);

        return rep != null ? rep.pointsRep : null;
    }


    /**
     * Capped at POINT_FARSIZE_MAX_ALLOWED: a root granularity of 0.5 gives 0.05, and one of 0.01
     * gives 0.01.
     */
    private float getPointFarSize() {
        final RvPointCloudOctree octree = ((RvPointCloudOctree) getOctreeStructure());
        return Math.min((float) octree.getNodeGranularity(0),
                        POINT_FARSIZE_MAX_ALLOWED);
    }

    /**
     * Updates the RvPointCloudBranchGroup associated to this node
     * @param octreeContext
     * @param canvas
     * @param pi
     * @param stateIncrementClipping
     * @param stateNew
     * @param showNormals
     * @param nbPointsMinForCreation
     * @return true if a BranchGroup is actually displayed after the update
     */
    public synchronized boolean updateBranchGroup(RvOctreeContext octreeContext,
            RvCanvas3D canvas,
            RvPointCloudOctree.OctreePointInfo pi,
            short stateIncrementClipping,
            IRvRegion.IntersectState stateNew,
            boolean showNormals,
            int nbPointsMinForCreation) {
        // Geometry is rebuilt only when there is no representation or it is out of date for the
        // new clipping state. Otherwise the existing geometry is reused and only uniforms and
        // point size are refreshed. EXCLUDED leaves no geometry, which undisplays the node.
        RvPointCloudOctree octree = ((RvPointCloudOctree) getOctreeStructure());

        final NodeRepresentation rep = getRepresentation(octreeContext, canvas);
        RvPointCloudGeometry geom = (rep != null) ? rep.geometry : null;
        boolean bMustRefresh = false;
        if (rep == null ||
                rep.isOutOfDate(stateNew, stateIncrementClipping)) {

            //the previous geom was outdated, or it is
            if (stateNew == IRvRegion.IntersectState.EXCLUDED) {
                geom = null;
            }else if (stateNew == IRvRegion.IntersectState.PARTIALLY) {
                geom = createGeometry(octreeContext.getPointPredicate(this),
                        octree.getCurrentDisplayPointTransformer(),
                        nbPointsMinForCreation);
            }else if(stateNew == IRvRegion.IntersectState.INCLUDED){
                geom = createGeometry(null,
                        octree.getCurrentDisplayPointTransformer(),
                        nbPointsMinForCreation);
            }

            bMustRefresh = true;
        }

        boolean bDisplayed = false;
        if ((rep != null) &&
              (rep.pointsRep != null)) {
            //it is already displayed, let's update geometry
            bDisplayed = true;
            if (geom != null) {
                if (bMustRefresh) {
                    rep.pointsRep.setGeometry_DUM(geom);
                }
                //update uniforms only to prevent any flickering on canvases
                final float farSize = getPointFarSize();
                rep.pointsRep.updateUniforms(canvas.getFrameSize(),
                                             (float) canvas.getImagePlateWidthInMeters(),
                                             (float) canvas.frontClipDistance(),
                                             (float) octree.getNodeGranularity( octree.getDepthMax() ),
                                             farSize,
                                             (int) pi.getMaxDisplayPoints());
                rep.pointsRep.setPointSizeRatio(pi.getPointSizeRatio());
                rep.geometry = geom;
                rep.setStateClipping(stateNew);
                rep.m_stateIncrementClipping = stateIncrementClipping;
            }else{
                undisplayPointCloud(octreeContext, canvas);
            }
            return bDisplayed;
        }

        bDisplayed = false;
        if (stateNew == IRvRegion.IntersectState.EXCLUDED) {
            //it is not displayed, it is still meant to be hidden: don't display it
            undisplayPointCloud(octreeContext, canvas);
            return false;
        }

        //it is not displayed, it is finally meant to be displayed
        if (display(octreeContext, canvas, pi, stateNew, stateIncrementClipping, showNormals, nbPointsMinForCreation) > 0) {
            return true;
        }

        return false;

    }


    @Override
    public String name() {
        return "node " + getNodeStringGlobalId();
    }


    public static Function<RvBoundingBox, RvPointCloudOctreeNode> getFactory(){
        return (boundingBox) -> {
                    return new RvPointCloudOctreeNode(boundingBox);
                };
    }


    static {
        // Insertion order maps depth to color and follows DEFAULT_COLORS, so the box and the edge
        // color agree for depths 0 to 11.
        int ctr=0;
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.WHITE));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.RED));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.BLUE));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.ORANGE));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.CYAN));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.GREEN));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.LIGHT_GRAY));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.MAGENTA));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.DARK_GRAY));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.PINK));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.YELLOW));
        boundingBoxGeometries.put(ctr++, RvGeometryManager.createWiredBoxGeometry(1.0d, Color.GRAY));

        laBoundingBoxDefault = new LineAttributes();
        laBoundingBoxDefault.setLineAntialiasingEnable(true);
        laBoundingBoxDefault.setLineWidth(1f);

    }




    /**
     * Post-order sum cached in every node: a node with 100 points whose two children total 40 and
     * 60 stores 200. Children that are not point-cloud nodes add nothing.
     */
    long calcTotalPoints() {
	RvMutable.Long pts = new RvMutable.Long(m_nbEigenPoints);
        forAllChildren( node -> {
            if (node instanceof RvPointCloudOctreeNode) {
                RvPointCloudOctreeNode child = (RvPointCloudOctreeNode) node;
                child.calcTotalPoints();
                pts.set(pts.get() + child.getNbEigenAndDescendantPoints());
            }
        });
        m_nbEigenAndDescendantPoints = pts.get();
        return m_nbEigenAndDescendantPoints;
    }


    public void forAllPoints(Consumer<IRvSpatialIndexingRecord> whatToDo, int granularity, boolean bParallelWhenPossible) {
        // A null action does nothing.
        if (whatToDo == null) return;

        Stream<IRvSpatialIndexingRecord> stream = this.stream(granularity, bParallelWhenPossible);

        stream.forEach(whatToDo);
    }

    public void forAllPoints(Consumer<IRvSpatialIndexingRecord> whatToDo, boolean bParallelWhenPossible) {
        forAllPoints(whatToDo, 1, bParallelWhenPossible);
    }




    /**
     * Test of the current node is concerned by the volume (test of intersection)
     * if yes, tests its children and add it to the list
     *
     * @param aVolume the volume we compare the node to
     * @param nodeList        the list in which we will add the node if it is concerned
     */
    @Override
    public void getConcernedLeafNodes(RegionContainer aVolume,
                                      Set<RvOctreeNode> nodeList) {

        // Non-intersecting subtrees are pruned, and only leaves are collected.
        if (!aVolume.intersectsPossibly(getBoundingBox(true), getProject())) {
            return;
        }

        if(isLeaf()){
            nodeList.add(this);
        }

        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                getChild(i).getConcernedLeafNodes(aVolume, nodeList); //recursive call for the other children
            }
        }
    }

    /**
     * The loaded and leaf filters choose what is added, not where the walk goes. Children are
     * visited whenever this node's cropped box may intersect.
     */
    public void getAPrioriConcernedDisplayedNodesFromSameProject(RegionContainer aVolume,
                                                               boolean bOnlyLoadedNodes,
                                                               boolean bOnlyLeafNodes,
                                                               Set<RvPointCloudOctreeNode> nodeList) {
        RvBoundingBox myBBToConsider = this.getBoundingBox(true);

        if (!aVolume.intersectsPossibly(myBBToConsider, getProject())){
            return;
        }

        boolean bIsCandidate = true;
        if(bOnlyLoadedNodes && isLoaded() == false){
            bIsCandidate = false;
        }
        if(bOnlyLeafNodes && isLeaf() == false){
            bIsCandidate = false;
        }
        if(bIsCandidate){
            nodeList.add(this);
        }


        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                getChild(i).getAPrioriConcernedDisplayedNodesFromSameProject(aVolume,
                        bOnlyLoadedNodes,
                        bOnlyLeafNodes,
                        nodeList); //recursive call for the other children

            }
        }
    }

    /**
     * setFormat must run before setDataByteLength, because the point count is divided by the
     * format's record size. A negative posBytes leaves the byte length and point count at 0.
     * iNumBytes is narrowed to int, so 3_000_000_000 becomes -1_294_967_296.
     */
    public void set(Path path, long posBytes, long iNumBytes,
                    RvOctreeNode parent,
                    byte localID,
                    IRvSpatialIndexingFormat rootFormat,
                    boolean isSmallNode) {

        if (parent != null) {
            parent.setChild(localID, this);
        }
        setNodeLocalId(localID);
        setFile(path);
        computeNodeID();
        setFormat(rootFormat);
        setIsSmallNode(isSmallNode);

        if (setDataIndex(posBytes)) {
            setDataByteLength((int) iNumBytes);
        }

    }


    /**
     * Returns 0 when the pair has no representation or only a bounds box.
     */
    public long numDisplayedPoints(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {


        return Optional.ofNullable(getRepresentation(forThisContext, forThisCanvas))
                       .map(rep -> rep.pointsRep)
                       .map(pts -> pts.nbPointsInShape())
                       .orElse(0);

    }


    public enum PickingMethod{
        LEGACY_V183, IMPROVEMENT_CLOSE_PICKING, OPTIM;
    }

    /**
     * Methode qui permet de prendre les noeuds intersectant le rayon cliqué, trié par profondeur
     * *
     * @return :  la liste de chaque profondeurs intersectée par le rayon
     */
    public List<Set<RvPointCloudOctreeNode>> getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction,
                                                             double pointCloudPickingVoxelSizeThreshold,
                                                             Predicate<RvOctreeNode> predicate) {

        // Nodes coarser than the threshold are dropped. The rest are grouped by depth and returned
        // deepest first, so depths 2, 5, 3 give [5, 3, 2].
        Map<Integer, Set<RvPointCloudOctreeNode>> nodeListsPerDepth = new HashMap<>();

        Set<RvOctreeNode> nodeLists = new HashSet<>();

        getRayCastNodes(eye, direction, predicate, nodeLists);

        for (RvOctreeNode node : nodeLists) {

            if (node.getNodeGranularity() > pointCloudPickingVoxelSizeThreshold) {
                continue;
            }

            int depth = node.getDepth();
            Set<RvPointCloudOctreeNode> nodesThisDepth = nodeListsPerDepth.get(depth);
            if (nodesThisDepth == null) {
                nodesThisDepth = new HashSet<>();
                nodeListsPerDepth.put(depth, nodesThisDepth);
            }

            nodesThisDepth.add((RvPointCloudOctreeNode) node);
        }

        //now sort the map
        List<Set<RvPointCloudOctreeNode>> resultsSortedByDepth = new ArrayList<>();//
        List<Integer> depthList = new ArrayList<>();

        for (Map.Entry<Integer, Set<RvPointCloudOctreeNode>> entry : nodeListsPerDepth.entrySet()) {

            int depth = entry.getKey().intValue();
            Set<RvPointCloudOctreeNode> nodesThisDepth = entry.getValue();

            if (resultsSortedByDepth.isEmpty()) {
                resultsSortedByDepth.add(nodesThisDepth);
                depthList.add(depth);
            } else {
                int insertIndex = -1;
                for (int i = 0; i < depthList.size(); i++) {
                    int recordedDepth = depthList.get(i).intValue();
                    if (depth > recordedDepth) {
                        insertIndex = i;
                        break;
                    }
                }

                if (insertIndex != -1) {
                    depthList.add(insertIndex, depth);
                    resultsSortedByDepth.add(insertIndex, nodesThisDepth);
                } else {
                    depthList.add(depth);
                    resultsSortedByDepth.add(nodesThisDepth);
                }
            }
        }

        return resultsSortedByDepth;
    }


    public IRvSpatialIndexingRecord getPickedPoint(PickPointCloudParameters paramPicking,
                                                   Predicate<RvOctreeNode> predicate,
                                                   RvLocator locator,
                                                   @Nullable List<RegionContainer> insideTheseVolumes,
                                                   IRvRegion.IntersectMode intersectMode,
                                                   @Nullable List<RegionContainer> outsideTheseVolumes,
                                                   Predicate<IRvSpatialIndexingRecord> layerPredicate) {


        IRvSpatialIndexingRecord pickedPoint = null;
        // OPTIM has no case of its own and takes the default branch, getPickedPoint_NEW.
        final PickingMethod pickingMethod = PickingMethod.OPTIM;
        switch (pickingMethod) {
            case LEGACY_V183:
                pickedPoint = getPickedPoint_RELEASE183(paramPicking, locator, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate);
                break;
            case IMPROVEMENT_CLOSE_PICKING:
                pickedPoint = getPickedPoint_IMPROVEMENT_CLOSE_PICKING(paramPicking, predicate, locator, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate);
                break;
            default:
                pickedPoint = getPickedPoint_NEW(paramPicking, predicate, locator, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate);
                break;
        }
        return pickedPoint;
    }


    /**
     * The picking path getPickedPoint actually uses. Depth groups, deepest first, are searched in
     * parallel, and inside a group nodes are read nearest first. A node is skipped when the best
     * record so far is already closer than any point its bounding sphere could hold. The winner is
     * the record with the smallest Euclidean distance to the eye across all groups. The planar
     * offset is stored in the result but never compared.
     */
    public IRvSpatialIndexingRecord getPickedPoint_NEW(PickPointCloudParameters paramPicking,
                                                             Predicate<RvOctreeNode> predicate,
                                                             RvLocator locator,
                                                             @Nullable List<RegionContainer> insideTheseVolumes,
                                                             IRvRegion.IntersectMode intersectMode,
                                                             @Nullable List<RegionContainer> outsideTheseVolumes,
                                                             Predicate<IRvSpatialIndexingRecord> layerPredicate) {

        //a record found in a node, with its planar offset to the picking ray
        record PickResult(IRvSpatialIndexingRecord rec, RvPointCloudOctreeNode node, double planarOffsetAt1meter) {}

        StopWatch stopWatch = new StopWatch();

        AtomicInteger nbNodesFullyRead = new AtomicInteger(0);

        try (RvProfiler prof = new RvProfiler("picking", 5)) {

            prof.triggerWhen(500);//only report details when above given duration

            // Positive infinity keeps nodes of every granularity in the ray cast.
            final double voxelSizeThreshold = Double.POSITIVE_INFINITY;
            final boolean bConic = paramPicking.pickingShape == 2; //conic picking shape

            Points.Point3d eyeInDataSystem = paramPicking.pickRayParam.eye;
            Vectors.Vector3d directionInDataSystem = paramPicking.pickRayParam.clickedDirection;

            //1. find list of "closest" nodes
            List<List<RvPointCloudOctreeNode>> nodesSortedByDepthAndByDistance
                    = getRayCastNodesSortedByDepthAndDistance(eyeInDataSystem, directionInDataSystem,
                    voxelSizeThreshold, predicate);

            prof.tick("raycast");

            if (RvUtil.isNullOrEmpty(nodesSortedByDepthAndByDistance)) {
                return null;
            }

            //filled concurrently by the parallel search below
            Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new ConcurrentHashMap<>();

            RvBox<PickResult> highestResult = RvBox.empty();

            Function<RvPointCloudOctreeNode, PickResult> findMatter = node -> {

                //--------- OPTIM HERE : performing use of likely true AND possible distance checks before read

                //is it worth reading this node to find a possible record within ?
                boolean bNodeNotCloserThanHighest =
                        highestResult.applyPredicate(res -> {

                            // Example: a best record at 5 m and a node center at 9 m with radius 2
                            // give a closest possible distance of 7 m, so the node is not read at
                            // all.
                            double embeddingRadius = node.getBoundingBox().getBoundingRadius();
                            double closestDistPossible =
                                    RvUtilGeom.distance(eyeInDataSystem,
                                            node.getBoundingBoxCenter3d()
                                    ) - embeddingRadius;

                            double currDist = RvUtilGeom.distance(eyeInDataSystem, res.rec.getCoordsD());

                            if (currDist < closestDistPossible)
                                return true;// not worth reading, omit this node
                            else
                                return false;
                        });

                if (bNodeNotCloserThanHighest)
                    return null;
                //--------- OPTIM HERE : passed the test

                IRvSpatialIndexingRecord closestRec = node.getHoveredRecord(eyeInDataSystem,
                        directionInDataSystem,
                        locator,
                        paramPicking.pickRayDistanceToPivotMin,
                        paramPicking.pickRayDistanceToPivotMax,
                        RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter,
                        1,
                        paramPicking.bFilteredWithMask,
                        paramPicking.mask,
                        bConic,
                        temporarilyLoadedOctreeNodes,
                        insideTheseVolumes,
                        intersectMode,
                        outsideTheseVolumes,
                        layerPredicate
                );

                nbNodesFullyRead.incrementAndGet();

                if (closestRec == null)
                    return null;

                //else : a point is found, compare with others
                double vx = closestRec.getX() - eyeInDataSystem.x;
                double vy = closestRec.getY() - eyeInDataSystem.y;
                double vz = closestRec.getZ() - eyeInDataSystem.z;
                double lengthSquared = vx * vx + vy * vy + vz * vz;
                double alongAxis = vx * directionInDataSystem.x
                        + vy * directionInDataSystem.y
                        + vz * directionInDataSystem.z;
                // The direction is treated as unit length, so alongAxis is the distance along the
                // ray and the root is the perpendicular offset. For conic picking the offset is
                // divided by alongAxis: 0.03 m off the ray at 4 m along gives 0.0075.
                double planarOffsetAt1meter = Math.sqrt(lengthSquared - alongAxis * alongAxis)
                        / (bConic ? alongAxis : 1.);

                PickResult res = new PickResult(closestRec, node, planarOffsetAt1meter);

                boolean bLesser = highestResult.swapAtomicallyIfLesser(res,
                        (a, b) -> {
                            double distA = RvUtilGeom.distance(eyeInDataSystem, a.rec.getCoordsD());
                            double distB = RvUtilGeom.distance(eyeInDataSystem, b.rec.getCoordsD());
                            return (distA < distB) ? -1 : ((distA > distB) ? 1 : 0);
                        });

                // A result is returned only when it became the new best. The findFirst below then
                // stops a depth group at the first improving node, while nodes with no hit or a
                // farther hit let the group go on.
                return bLesser ? res : null;
            };

            Stream<PickResult> recordsPerDepth =
                    nodesSortedByDepthAndByDistance.parallelStream().map(nodesThisDepth -> {//keep parallel here, argh

                        // Sequential inside one depth, so nodes are read nearest first and later
                        // ones are often pruned by the distance test above.
                        PickResult r = nodesThisDepth.stream()
                                .map(findMatter)
                                .filter(Objects::nonNull).findFirst().orElse(null);

                        return r;
                    });


            //gather results, to trigger the actual search
            recordsPerDepth.filter(Objects::nonNull).toList();

            PickResult p = highestResult.take();

            prof.tick("matter found");

            //clean out temporarily loaded nodes
            for (final Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
                final RvPointCloudOctreeNode node = entry.getValue();
                if (node != null) {
                    Rvlog.logger.debug("unloading node " + node.getNodeIntegerGlobalId() + " (depth " + node.getDepth() + ")");
                    node.unloadNodeEigenPointCloud();
                }
            }

            prof.tick("finalize");

            if (stopWatch.getElapsed() > 100) {
                Rvlog.logger.error("Picking in point cloud took " + stopWatch.getElapsed() + " millisec"
                                + " (nb nodes fully read : " + nbNodesFullyRead.get() + ")");
            }

            return p != null ? p.rec() : null;
        }
    }




    /**
     * Each depth group is sorted nearest first by roundDistanceFrom_raw, and equal distances keep
     * arrival order. Returns null when the ray meets no node. Empty groups are skipped, so list
     * indexes are not depths.
     */
    private List<List<RvPointCloudOctreeNode>> getRayCastNodesSortedByDepthAndDistance(
            @NotNull Points.Point3d eyeInDataSystem,
            @NotNull Vectors.Vector3d directionInDataSystem,
            double voxelSizeThreshold,
            Predicate<RvOctreeNode> predicate) {

        List<Set<RvPointCloudOctreeNode>> nodesSortedByDepth =
                getRayCastNodes(eyeInDataSystem, directionInDataSystem,
                        voxelSizeThreshold, predicate);

        if (RvUtil.isNullOrEmpty(nodesSortedByDepth)) {
            return null;
        }

        List<List<RvPointCloudOctreeNode>> nodesSortedByDepthAndByDistance = new ArrayList<>();
        List<List<Double>> nodesDistances = new ArrayList<>();

        for (Set<RvPointCloudOctreeNode> nodesThisDepth : nodesSortedByDepth) {
            if (RvUtil.isNullOrEmpty(nodesThisDepth)) {
                continue;
            }

            List<RvPointCloudOctreeNode> nodeOrderedList = new ArrayList<>();
            List<Double> distanceOrderedList = new ArrayList<>();

            for (RvPointCloudOctreeNode node : nodesThisDepth) {
                double roundD = node.roundDistanceFrom_raw(eyeInDataSystem.x, eyeInDataSystem.y, eyeInDataSystem.z);
                if (nodeOrderedList.isEmpty()) {// this is necessary unless the list is sorted with Integer increment, which is not the case...
                    nodeOrderedList.add(node);
                    distanceOrderedList.add(roundD);
                } else {
                    int insertIndex = -1;
                    for (int i = 0; i < distanceOrderedList.size(); i++) {
                        double recordedD = distanceOrderedList.get(i).doubleValue();
                        if (roundD < recordedD) {
                            insertIndex = i;
                            break;
                        }
                    }

                    if (insertIndex != -1) {
                        distanceOrderedList.add(insertIndex, roundD);
                        nodeOrderedList.add(insertIndex, node);
                    } else {
                        distanceOrderedList.add(roundD);
                        nodeOrderedList.add(node);
                    }
                }
            }

            if (!RvUtil.isNullOrEmpty(nodeOrderedList)) {
                nodesSortedByDepthAndByDistance.add(nodeOrderedList);
                nodesDistances.add(distanceOrderedList);
            }

        }
        return nodesSortedByDepthAndByDistance;
    }




    /**
     * Deepest depth first and nearest node first, the first node that gives a hit ends the search.
     * A coarse pass at granularity 2 with a tenfold planar threshold decides whether a node is
     * worth a full pass at granularity 1. That hit is then compared with hits in up to four
     * ancestors, keeping the one with the smallest planar offset.
     */
    public IRvSpatialIndexingRecord getPickedPoint_IMPROVEMENT_CLOSE_PICKING(PickPointCloudParameters paramPicking,
                                                                             Predicate<RvOctreeNode> predicate,
                                                                             RvLocator locator,
                                                                             @Nullable List<RegionContainer> insideTheseVolumes,
                                                                             IRvRegion.IntersectMode intersectMode,
                                                                             @Nullable List<RegionContainer> outsideTheseVolumes,
                                                                             Predicate<IRvSpatialIndexingRecord> layerPredicate) {
        final boolean bConic = paramPicking.pickingShape == 2; //conic picking shape
        Points.Point3d eyeInDataSystem = paramPicking.pickRayParam.eye;
        Vectors.Vector3d directionInDataSystem = paramPicking.pickRayParam.clickedDirection;

        List<Set<RvPointCloudOctreeNode>> nodesSortedByDepth =
                getRayCastNodes(eyeInDataSystem, directionInDataSystem,
                        Double.POSITIVE_INFINITY,
                        predicate
                );

        if (RvUtil.isNullOrEmpty(nodesSortedByDepth)) {
            return null;
        }

        RvCartesianSystem cartEye = new RvCartesianSystem();
        cartEye.setOrigin(eyeInDataSystem);
        cartEye.setVerticalAxis(directionInDataSystem, false);
        // cartesian system of the eye

        List<List<RvPointCloudOctreeNode>> nodesSortedByDepthAndByDistance = new ArrayList<>();
        List<List<Double>> nodesDistances = new ArrayList<>();

        for (Set<RvPointCloudOctreeNode> nodesThisDepth : nodesSortedByDepth) {
            if (RvUtil.isNullOrEmpty(nodesThisDepth)) {
                continue;
            }

            List<RvPointCloudOctreeNode> nodeOrderedList = new ArrayList<>();
            List<Double> distanceOrderedList = new ArrayList<>();

            for (RvPointCloudOctreeNode node : nodesThisDepth) {
                double roundD = node.roundDistanceFrom_raw(eyeInDataSystem.x, eyeInDataSystem.y, eyeInDataSystem.z);
                if (nodeOrderedList.isEmpty()) {// this is necessary unless the list is sorted with Integer increment, which is not the case...
                    nodeOrderedList.add(node);
                    distanceOrderedList.add(roundD);
                } else {
                    int insertIndex = -1;
                    for (int i = 0; i < distanceOrderedList.size(); i++) {
                        double recordedD = distanceOrderedList.get(i).doubleValue();
                        if (roundD < recordedD) {
                            insertIndex = i;
                            break;
                        }
                    }

                    if (insertIndex != -1) {
                        distanceOrderedList.add(insertIndex, roundD);
                        nodeOrderedList.add(insertIndex, node);
                    } else {
                        distanceOrderedList.add(roundD);
                        nodeOrderedList.add(node);
                    }
                }
            }

            if (!RvUtil.isNullOrEmpty(nodeOrderedList)) {
                nodesSortedByDepthAndByDistance.add(nodeOrderedList);
                nodesDistances.add(distanceOrderedList);
            }

        }

        IRvSpatialIndexingRecord closestRecord = null;
        double planarOffsetAt1meterMin = Double.POSITIVE_INFINITY;//distance to eye line, at 1 meter distance to eyeplane.
        RvPointCloudOctreeNode closestNode = null;
        Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();

        StopWatch stopWatch = new StopWatch();
        //first search in the whole depth, to find the "closest" node
        for (int iRelativeDepth = 0; iRelativeDepth < nodesSortedByDepthAndByDistance.size(); iRelativeDepth++) {
            List<RvPointCloudOctreeNode> nodesSortedThisDepth = nodesSortedByDepthAndByDistance.get(iRelativeDepth);
            if (!RvUtil.isNullOrEmpty(nodesSortedThisDepth)) {
                for (RvPointCloudOctreeNode node : nodesSortedThisDepth) {
                    //by default, we sample the point cloud at a coarse / fast granularity, for better performance.
                    int granularityFastSearch = 2;

                    final double planarThresholdFastSearch =
                            10 * RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter;

                    IRvSpatialIndexingRecord recordFoundFastSearch = node.getHoveredRecord(eyeInDataSystem,
                            directionInDataSystem,
                            locator,
                            paramPicking.pickRayDistanceToPivotMin,
                            paramPicking.pickRayDistanceToPivotMax,
                            planarThresholdFastSearch,
                            //this planar threshold has to be huge, because it will correct the imprecise distance of the fastSearch
                            granularityFastSearch,
                            paramPicking.bFilteredWithMask,
                            paramPicking.mask,
                            bConic,
                            temporarilyLoadedOctreeNodes,
                            insideTheseVolumes,
                            intersectMode,
                            outsideTheseVolumes,
                            layerPredicate
                    );


                    if (recordFoundFastSearch == null) {//we didn't find a point, so try another node quick
                        continue;
                    }

                    //now search again normally, or we find no record
                    closestRecord = node.getHoveredRecord(eyeInDataSystem,
                            directionInDataSystem,
                            locator,
                            paramPicking.pickRayDistanceToPivotMin,
                            paramPicking.pickRayDistanceToPivotMax,
                            RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter,
                            1,//the searched points are explicitly on this node, search them thoroughly!
                            paramPicking.bFilteredWithMask,
                            paramPicking.mask,
                            bConic,
                            temporarilyLoadedOctreeNodes,
                            insideTheseVolumes,
                            intersectMode,
                            outsideTheseVolumes,
                            layerPredicate
                    );

                    if (closestRecord == null) {
                        continue;
                    }

                    //else : a point is found
                    //recalculate a true distance from eye to this record
                    closestNode = node;
                    double vx = closestRecord.getX() - eyeInDataSystem.x;
                    double vy = closestRecord.getY() - eyeInDataSystem.y;
                    double vz = closestRecord.getZ() - eyeInDataSystem.z;
                    double lengthSquared = vx * vx + vy * vy + vz * vz;
                    double alongAxis = vx * directionInDataSystem.x + vy * directionInDataSystem.y + vz * directionInDataSystem.z;
                    planarOffsetAt1meterMin = Math.sqrt(lengthSquared - alongAxis * alongAxis)
                            / (bConic ? alongAxis : 1.);

                    break;
                }
                if (closestRecord != null) {//then do not search farther in depth
                    break;
                }
            }
        }

        if (RvDebug.LOG_PCNODE_PERFO && stopWatch != null) {
            Rvlog.logger.debug("search for closest node took " + stopWatch.getElapsed() + " millisec");
        }

        if (closestNode != null) {
            //search for similar points in up to four ancestors, to tolerate errors in precision
            stopWatch = new StopWatch();
            RvPointCloudOctreeNode currNode = closestNode.getParent();
            int nbAncestors = 0;
            boolean bDone = currNode == null;
            while (!bDone) {
                //search for other candidates in parent nodes
                IRvSpatialIndexingRecord closestRec = currNode.getHoveredRecord(eyeInDataSystem,
                        directionInDataSystem,
                        locator,
                        paramPicking.pickRayDistanceToPivotMin,
                        paramPicking.pickRayDistanceToPivotMax,
                        RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter,
                        1,//the searched points are explicitly on this node, search them thoroughly!
                        paramPicking.bFilteredWithMask,
                        paramPicking.mask,
                        bConic,
                        temporarilyLoadedOctreeNodes,
                        insideTheseVolumes,
                        intersectMode,
                        outsideTheseVolumes,
                        layerPredicate
                );


                //a point is found : recalculate a true distance from eye to this record, for comparison
                if (closestRec != null) {
                    double vx = closestRec.getX() - eyeInDataSystem.x;
                    double vy = closestRec.getY() - eyeInDataSystem.y;
                    double vz = closestRec.getZ() - eyeInDataSystem.z;

                    double lengthSquared = vx * vx + vy * vy + vz * vz;
                    double alongAxis = vx * directionInDataSystem.x + vy * directionInDataSystem.y + vz * directionInDataSystem.z;
                    double planarOffsetAt1meter = Math.sqrt(lengthSquared - alongAxis * alongAxis)
                            / (bConic ? alongAxis : 1.);

                    if (closestRecord == null || planarOffsetAt1meter < planarOffsetAt1meterMin) {
                        closestRecord = closestRec;
                        planarOffsetAt1meterMin = planarOffsetAt1meter;
                    }
                }

                currNode = currNode.getParent();
                nbAncestors++;
                // nbAncestors reaches 4 after the fourth ancestor has been searched, so at most
                // four ancestors are tried, fewer when the root comes first.
                if (currNode == null || nbAncestors > 3) {
                    bDone = true;
                    break;//prevent infinite looping
                }
            }

            if (RvDebug.LOG_PCNODE_PERFO && stopWatch != null) {
                Rvlog.logger.debug("picking refinement took " + stopWatch.getElapsed() + " millisec");
            }

        }

        //clean out temporarily loaded nodes
        for (final Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
            final RvPointCloudOctreeNode node = entry.getValue();
            if (node != null) {
                node.unloadNodeEigenPointCloud();
            }
        }

        return closestRecord;
    }



    /**
     * find the octree nodes whom the picking ray intersects
     *
     * @param eye          the origin point of the ray
     * @param direction    the direction of the ray
     * @param bOnlyLoadedNodes
     * @param bOnlyLeafNodes
     * @param nodeList the list that we will try to fill with the nodes
     */
    public void getRayCastNodes_RELEASE183(Points.Point3d eye, Vectors.Vector3d direction,
                                           boolean bOnlyLoadedNodes,
                                           boolean bOnlyLeafNodes,
                                           Set<RvPointCloudOctreeNode> nodeList) {

        // An invalid cropped box prunes the whole subtree below it.
        RvBoundingBox myBBToConsider = this.getBoundingBox(true);
        if (!RvBoundingBox.isValid(myBBToConsider) ) {
            return;
        }

        // Inverse direction for the slab test. A zero component gives an infinite inverse under
        // IEEE rules rather than an exception.
        final Vectors.Vector3d directionInv = new Vectors.Vector3d(1./direction.x, 1./direction.y, 1./direction.z);
        if (!myBBToConsider.intersects(eye, direction, directionInv)) {
            return;
        }

        // The loaded and leaf filters decide only what is added; recursion into children continues
        // either way.
        boolean bIsCandidate = true;
        if(bOnlyLoadedNodes && isLoaded() == false){
            bIsCandidate = false;
        }
        if(bOnlyLeafNodes && isLeaf() == false){
            bIsCandidate = false;
        }
        if(bIsCandidate){
            nodeList.add(this);
        }

        for (int i = 0; i < NB_CHILDREN; i++) {
            if (getChild(i) != null) {
                getChild(i).getRayCastNodes_RELEASE183(eye, direction, bOnlyLoadedNodes, bOnlyLeafNodes, nodeList); //recursive call for the other children
            }
        }

    }

    /**
     * Methode qui permet de prendre les noeuds intersectant le rayon cliqué, trié par profondeur
     *
     * @param eye          le point d'origine du rayon
     * @param direction    la direction du rayon
     * @param bOnlyLoadedNodes  load node if not already loaded ?
     * @return :  la liste de chaque profondeurs intersectée par le rayon
     */
    private List<Set<RvPointCloudOctreeNode>> getRayCastNodes_RELEASE183(Points.Point3d eye, Vectors.Vector3d direction,
                                                                  double pointCloudPickingVoxelSizeThreshold,
                                                                  boolean bOnlyLoadedNodes) {

        Map<Integer, Set<RvPointCloudOctreeNode>> nodeListsPerDepth = new HashMap<>();

        boolean bOnlyLeafNodes = !bOnlyLoadedNodes;//smthing is wrong here
        Set<RvPointCloudOctreeNode> nodeLists = new HashSet<>();
        this.getRayCastNodes_RELEASE183(eye, direction, bOnlyLoadedNodes, bOnlyLeafNodes, nodeLists);

        for(RvPointCloudOctreeNode node : nodeLists){

            if (node.getNodeGranularity() > pointCloudPickingVoxelSizeThreshold){
                continue;
            }

            int depth = node.getDepth();
            Set<RvPointCloudOctreeNode> nodesThisDepth = nodeListsPerDepth.get(depth);
            if (nodesThisDepth == null){
                nodesThisDepth = new HashSet<RvPointCloudOctreeNode>();
                nodeListsPerDepth.put(depth, nodesThisDepth);
            }

            nodesThisDepth.add(node);
        }
        //now sort the map
        List<Set<RvPointCloudOctreeNode>> resultsSortedByDepth = new ArrayList<>();//
        List<Integer> depthList = new ArrayList<>();

        for (Map.Entry<Integer, Set<RvPointCloudOctreeNode>> entry : nodeListsPerDepth.entrySet()){

            int depth = entry.getKey().intValue();
            Set<RvPointCloudOctreeNode> nodesThisDepth = entry.getValue();

            if (resultsSortedByDepth.isEmpty()){
                resultsSortedByDepth.add(nodesThisDepth);
                depthList.add(depth);
            }
            else{
                int insertIndex = -1;
                for (int i=0; i< depthList.size(); i++){
                    int recordedDepth = depthList.get(i);
                    if (depth > recordedDepth){
                        insertIndex = i;
                        break;
                    }
                }

                if (insertIndex != -1){
                    depthList.add(insertIndex, depth);
                    resultsSortedByDepth.add(insertIndex, nodesThisDepth);
                }
                else{
                    depthList.add(depth);
                    resultsSortedByDepth.add(nodesThisDepth);
                }
            }
        }


        return resultsSortedByDepth;
    }



    /**
     * Legacy search. A fast pass over all ray-hit nodes keeps the seed record nearest the eye,
     * skipping nodes whose round distance already exceeds it. Only the winning node is then
     * searched again at granularity 1.
     */
    public IRvSpatialIndexingRecord getPickedPoint_RELEASE183(PickPointCloudParameters paramPicking,
                                                    RvLocator locator,
                                                    @Nullable List<RegionContainer> insideTheseVolumes,
                                                    IRvRegion.IntersectMode intersectMode,
                                                    @Nullable List<RegionContainer> outsideTheseVolumes,
                                                    Predicate<IRvSpatialIndexingRecord> layerPredicate) {

        final boolean bConic = paramPicking.pickingShape == 2; //conic picking shape
        final Points.Point3d eyeInDataSystem = paramPicking.pickRayParam.eye;
        final Vectors.Vector3d directionInDataSystem = paramPicking.pickRayParam.clickedDirection;

        List<Set<RvPointCloudOctreeNode>> nodesSortedByDepth =
                getRayCastNodes_RELEASE183(eyeInDataSystem, directionInDataSystem,
                                    Double.POSITIVE_INFINITY,
                                    paramPicking.bOnlyLoadedNodes
        );

        if (RvUtil.isNullOrEmpty(nodesSortedByDepth)){
            return null;
        }

        long timeStart = System.currentTimeMillis();
        RvCartesianSystem cartEye = new RvCartesianSystem();
        cartEye.setOrigin(eyeInDataSystem);
        cartEye.setVerticalAxis(directionInDataSystem, false);
        // cartesian system of the eye

        int nbNodesToAnalyze = 0;
        int nbNodesCalledFastSearch = 0;
        int nbNodesCalled = 0;

        List<List<RvPointCloudOctreeNode>> nodesSortedByDepthAndByDistance = new ArrayList<>();//
        List<List<Double>> nodesDistances = new ArrayList<>();

        for (Set<RvPointCloudOctreeNode> nodesThisDepth : nodesSortedByDepth){
            if (RvUtil.isNullOrEmpty(nodesThisDepth)){
                continue;
            }

            List<RvPointCloudOctreeNode> nodeOrderedList = new ArrayList<RvPointCloudOctreeNode>();
            List<Double> distanceOrderedList = new ArrayList<Double>();
            nbNodesToAnalyze += nodesThisDepth.size();
            for (RvPointCloudOctreeNode node : nodesThisDepth){
                double roundD = node.roundDistanceFrom_raw(eyeInDataSystem.x, eyeInDataSystem.y, eyeInDataSystem.z);
                if (nodeOrderedList.isEmpty()){// this is necessary unless the list is sorted with Integer increment, which is not the case...
                    nodeOrderedList.add(node);
                    distanceOrderedList.add(roundD);
                }
                else{
                    int insertIndex = -1;
                    for (int i=0; i< distanceOrderedList.size(); i++){
                        double recordedD = distanceOrderedList.get(i).doubleValue();
                        if (roundD < recordedD){
                            insertIndex = i;
                            break;
                        }
                    }

                    if (insertIndex != -1){
                        distanceOrderedList.add(insertIndex, roundD);
                        nodeOrderedList.add(insertIndex, node);
                    }
                    else{
                        distanceOrderedList.add(roundD);
                        nodeOrderedList.add(node);
                    }
                }
            }

            if (!RvUtil.isNullOrEmpty(nodeOrderedList)){
                nodesSortedByDepthAndByDistance.add(nodeOrderedList);
                nodesDistances.add(distanceOrderedList);
            }

        }

        IRvSpatialIndexingRecord closestRecord = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        RvPointCloudOctreeNode closestNode = null;
        final double pointCloudPickingFastSearchInfluenceAt1meter = 0.005;
        int granularityMax = 1000;
        int granularityMin = 5;
        Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();

        for (int iRelativeDepth=0; iRelativeDepth< nodesSortedByDepthAndByDistance.size(); iRelativeDepth++){
            List<RvPointCloudOctreeNode> nodesSortedThisDepth = nodesSortedByDepthAndByDistance.get(iRelativeDepth);
            List<Double> nodesDistancesThisDepth = nodesDistances.get(iRelativeDepth);
            if (!RvUtil.isNullOrEmpty(nodesSortedThisDepth)){
                for (int iNode=0; iNode< nodesSortedThisDepth.size(); iNode++){
                    RvPointCloudOctreeNode node = nodesSortedThisDepth.get(iNode);
                    double nodeDist = nodesDistancesThisDepth.get(iNode).doubleValue();

                    // Compares a node's round distance with the best seed distance. A node farther
                    // than the seed cannot hold a nearer point.
                    if (nodeDist > closestDistance){
                        continue;
                    }

                    //by default, we sample the point cloud at a coarse / fast granularity, for better performance.
                    //however the performance of this will depend of the node's BoundingBox size, especially in conical picking.
                    int granularityFastSearch = 10;

                    // For conic picking, granularity follows the node's apparent size relative to
                    // the pick area. Example: lengthMax 2 m at 10 m gives 0.04, and a neighborhood
                    // radius of 0.001 gives 0.002, so granularity is 20. Any value below 5 becomes
                    // 5, and a node at distance 0 keeps the default 10.
                    if (bConic && nodeDist != 0.){
                        //this is how to evaluate the number of increments for the fast search
                        double nodeArea1m = node.getBoundingBox(true).lengthMax() * node.getBoundingBox(true).lengthMax() /  (nodeDist * nodeDist);
                        //area of the node, from the eye, in window units at distance one
                        double searchSquareSize1m = 2. * paramPicking.pickRayNeighborhoodRadius;
                        // search area in window units at distance one
                        double ratio = nodeArea1m / searchSquareSize1m;
                        double granularityFastSearchProposition = ratio;

                        granularityFastSearch = (int) granularityFastSearchProposition;
                        if (granularityFastSearch == 0){
                            granularityFastSearch = 1;
                        }
                        if (granularityFastSearch < granularityMin){
                            granularityFastSearch = granularityMin;
                        }

                    }


                    // Nodes that would need a granularity above 1000 are left out of the fast
                    // pass.
                    if (granularityFastSearch > granularityMax){
                        continue;
                    }

                    final IRvSpatialIndexingRecord seedRecord = node.getHoveredRecord_RELEASE183(eyeInDataSystem,
                            directionInDataSystem,
                            locator,
                            paramPicking.pickRayDistanceToPivotMin,
                            paramPicking.pickRayDistanceToPivotMax,
                            RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter_RELEASE183,
                            granularityFastSearch,
                            paramPicking.bFilteredWithMask,
                            paramPicking.mask,
                            pointCloudPickingFastSearchInfluenceAt1meter,
                            bConic,
                            temporarilyLoadedOctreeNodes,
                            insideTheseVolumes,
                            intersectMode,
                            outsideTheseVolumes,
                            layerPredicate
                    );
                    nbNodesCalledFastSearch += 1;
                    if (seedRecord != null){
                        double seedDistance = RvUtilGeom.distance( seedRecord.getCoordsD(), eyeInDataSystem );
                        if (closestRecord == null || seedDistance < closestDistance){
                            closestRecord = seedRecord;
                            closestDistance = seedDistance;
                            closestNode = node;
                        }
                    }
                }
            }
        }

        if (closestNode != null){
            closestRecord = closestNode.getHoveredRecord_RELEASE183(eyeInDataSystem,
                    directionInDataSystem,
                    locator,
                    paramPicking.pickRayDistanceToPivotMin,
                    paramPicking.pickRayDistanceToPivotMax,
                    RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter_RELEASE183,
                    1,//the searched points are explicitly on this node, search them thoroughly!
                    paramPicking.bFilteredWithMask,
                    paramPicking.mask,
                    pointCloudPickingFastSearchInfluenceAt1meter,
                    bConic,
                    temporarilyLoadedOctreeNodes,
                    insideTheseVolumes,
                    intersectMode,
                    outsideTheseVolumes,
                    layerPredicate
            );
            nbNodesCalled += 1;
        }

        for (final Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
            final RvPointCloudOctreeNode node = entry.getValue();
            if (node != null) {
                node.unloadNodeEigenPointCloud();
            }
        }

        Rvlog.logger.debug("nb-fast : {}, nb-pasfast : {}, nb-toanalyze : {}. Found point : {}, time : {}ms."
                  , nbNodesCalledFastSearch, nbNodesCalled, nbNodesToAnalyze, (closestRecord != null), (System.currentTimeMillis() - timeStart));
        return closestRecord;
    }



    public IRvSpatialIndexingRecord getHoveredRecord_RELEASE183(Points.Point3d origin
            , Vectors.Vector3d direction
            , RvLocator locator
            , double minDistance
            , double maxDistance
            , double planarDistanceThresholdAt1m
            , int granularity
            , boolean bFilteredWithMask
            , int mask
            , double pointPickingInfluenceAt1meterDistance
            , boolean bConic
            , Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes
            , @Nullable List<RegionContainer> insideTheseVolumes
            , IRvRegion.IntersectMode intersectMode
            , @Nullable List<RegionContainer> outsideTheseVolumes
            , Predicate<IRvSpatialIndexingRecord> layerPredicate
    ){

        // Captured before any record is read, so it tells whether this call caused the load.
        boolean bLoadedForThisPurpose = !isLoaded();
        //use of filter to retain the data points : thus no 'non data points'
        //are taken into account
        IRvSpatialIndexingProvider filteredRecords = this;

        if(locator != null) {
            final int id = locator.id();
            //to keep only points of a particular layer.
            filteredRecords = filteredRecords.filtered(rec -> rec.getId() == id);
        }
        Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes,
                intersectMode,
                layerPredicate,
                getBoundingBox(true));

        // Identity comparison with the shared always-false predicate; returning here reads no
        // records.
        if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
            //no point can be found.
            return null;
        }

        if (pointPredicate != null) {
            filteredRecords = filteredRecords.filtered(pointPredicate);
        }


        //get the stream
        Stream<IRvSpatialIndexingRecord> stream = filteredRecords.stream(granularity, false);

        //create an object with a self reference of the closest point
        // (for each node)
        final RvPointCloudOctreeNode myself = this;
        final Optional<HoverData> closest
                 = stream.map(record -> {
                                        //create a data with the point associated
                                        final HoverData theData = new HoverData(this);
                                        theData.rec = new IRvSpatialIndexingRecord.Enrich(record, myself);
                                        return theData;
                                            })
                         .reduce((bestYet, newRecord) -> {
                                        final double x = newRecord.rec.getX();
                                        final double y = newRecord.rec.getY();
                                        final double z = newRecord.rec.getZ();
                                        //calculate ray projection
                                        final double vx = x - origin.x;
                                        final double vy = y - origin.y;
                                        final double vz = z - origin.z;
                                        final double newScalD = vx * direction.x + vy * direction.y + vz * direction.z;
                                        //test rejection by min/Max
                                        if (newScalD < minDistance) return bestYet;

                                        if (newScalD < bestYet.scalD) {
                                            //calculate distance to voxel
                                            newRecord.dPlaneSquared = vx * vx + vy * vy + vz * vz - newScalD * newScalD;

                                            double radiusInfluence = 0.5 * pointPickingInfluenceAt1meterDistance * (bConic ? newScalD : 1.);
                                            //an optional maximum radius of influence (eg for designer eraser)

                                            //test rejection by distance to voxel center
                                            newRecord.distToVoxel = Math.sqrt(newRecord.dPlaneSquared)
                                                    - radiusInfluence;
                                            //apply to test
                                            // otherwise too fat fro mthe center
                                            if (newRecord.distToVoxel < planarDistanceThresholdAt1m * (bConic ? newScalD : 1.)) {
                                                //this is new record and it is fine
                                                newRecord.scalD = newScalD;
                                                newRecord.x = newRecord.rec.getX();
                                                newRecord.y = newRecord.rec.getY();
                                                newRecord.z = newRecord.rec.getZ();
                                                return newRecord;
                                            }
                                        }
                                        //default, not better : return most recent
                                        return bestYet;
                                            }
                                                        );

        //depending on the hover data result : check distance to voxel is respected

        if (bLoadedForThisPurpose) {
            if (temporarilyLoadedNodes == null) {
                unloadNodeEigenPointCloud();
            } else {
                temporarilyLoadedNodes.put(this, this);
            }
        }

        HoverData foundOrInvalid = closest.orElse(new HoverData(this));
        if (foundOrInvalid.rec != null) {

            // A record whose distance to the voxel is not below the granularity of its node's
            // depth is rejected.
            if (foundOrInvalid.isValid() == false) { //not within the selected interval
                return null;
            }
            //recalculate closestDistance
            final double vx = foundOrInvalid.rec.getX() - origin.x;
            final double vy = foundOrInvalid.rec.getY() - origin.y;
            final double vz = foundOrInvalid.rec.getZ() - origin.z;
            final double newScalD = vx * direction.x + vy * direction.y + vz * direction.z;
            //test rejection by min/Max
            if (newScalD < minDistance) {
                return null;
            }

            double dPlaneSquared = vx * vx + vy * vy + vz * vz - newScalD * newScalD;
            double radiusInfluence = 0.5 * pointPickingInfluenceAt1meterDistance * (newScalD);
            //an optional maximum radius of influence (eg for designer eraser)

            //test rejection by distance to voxel center
            double distToVoxel = Math.sqrt(dPlaneSquared) - radiusInfluence;
            //apply to test
            // otherwise too fat fro mthe center
            if (distToVoxel < planarDistanceThresholdAt1m * (bConic ? newScalD : 1)) {
                return foundOrInvalid.rec;//last and best result
            }
            //no closest found
            return null;
        }


        return null;//no closest found
    }


    public void readAllRecordsDoNothingElse_RELEASE183() {

        //get the stream
        final Stream<IRvSpatialIndexingRecord> stream = this.stream( 1, false);


        //create an object with a self reference of the closest point
        // (for each node)
        final RvPointCloudOctreeNode myself = this;
        final Optional<ReadData> closest
                = stream.map(record -> {
                    //create a data with the point associated
                    final ReadData theData = new ReadData(this);
                    theData.rec = new IRvSpatialIndexingRecord.Enrich(record, myself);
                    return theData;
                })
                .reduce((bestYet, newRecord) -> {
                     final double x = newRecord.rec.getX();
                     final double y = newRecord.rec.getY();
                     final double z = newRecord.rec.getZ();

                        return bestYet;
                    }
                );

    }


    /**
     * catches points to hit
     */
    public List<IRvSpatialIndexingRecord> getPoints(Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
                // All points at granularity 1, with no mask, clipping, or loaded or displayed
                // restriction.
                return getPoints(1, false, 0, mapper, false, false, null, null,
                                                                            null, null, null, null);
    }


    public List<IRvSpatialIndexingRecord> getPoints(int granularity,
                                                    boolean bFilteredWithMask,
                                                    int mask,
                                                    boolean bOnlyIfLoaded,
                                                    boolean bOnlyIfDisplayed,
                                                    RvCanvas3D inThisCanvas,
                                                    @Nullable List<RegionContainer> insideTheseVolumes,
                                                    IRvRegion.IntersectMode intersectMode,
                                                    @Nullable List<RegionContainer> outsideTheseVolumes,
                                                    Predicate<IRvSpatialIndexingRecord> layerPredicate) {

        return getPoints(granularity, bFilteredWithMask, mask,
                IRvSpatialIndexingRecord.Default::new, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, null, insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate);
    }




    /**
     * Returns null rather than an empty list when the loaded or displayed restriction applies, or
     * the clipping predicate is always false. bOnlyIfDisplayed implies bOnlyIfLoaded. Records are
     * mapped on a parallel stream, so the mapper may run concurrently.
     */
    public List<IRvSpatialIndexingRecord> getPoints(int granularity,
                                                    boolean bFilteredWithMask,
                                                    int mask,
                                        Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
                                                    boolean bOnlyIfLoaded,
                                                    boolean bOnlyIfDisplayed,
                                                    RvCanvas3D inThisCanvas,
                                                    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes,
                                                    @Nullable List<RegionContainer> insideTheseVolumes,
                                                    IRvRegion.IntersectMode intersectMode,
                                                    @Nullable List<RegionContainer> outsideTheseVolumes,
                                                    Predicate<IRvSpatialIndexingRecord> layerPredicate) {
        if (bOnlyIfLoaded == true || bOnlyIfDisplayed == true) {
            if (this.isLoaded() == false) {
                return null;
            }
        }

        if (bOnlyIfDisplayed) {
            if (!this.isDisplayed(inThisCanvas)) {
                return null;
            }
        }

        // Can only be true when neither restriction was asked for, since either one returns early
        // on an unloaded node.
        boolean bLoadedForThisPurpose = !this.isLoaded();
        //use of filter to retain the data points : thus no 'non data points'
        //are taken into account
        IRvSpatialIndexingProvider filteredRecords = this;
        Predicate<IRvSpatialIndexingRecord> pointPredicate =
                RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes,
                        intersectMode,
                        layerPredicate,
                        getBoundingBox(true));

        if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
            //no point can be found.
            return null;
        }

        if (pointPredicate != null) {
            filteredRecords = filteredRecords.filtered(pointPredicate);
        }

        if (bFilteredWithMask) {
            //to keep only points of a particular layer.
            filteredRecords = filteredRecords.filtered(rec -> rec.isAnyFieldTrue(mask));
        }

        final List<IRvSpatialIndexingRecord> relatedRecords = filteredRecords
                .stream(granularity, true)
                .map(mapper)
                .collect(Collectors.toList());

        if (bLoadedForThisPurpose) {
            if (temporarilyLoadedNodes == null) {
                this.unloadNodeEigenPointCloud();
            } else {
                temporarilyLoadedNodes.put(this, this);
            }
        }

        return relatedRecords;
    }


    /**
     * Same rules as the overload above, with the clipping predicate taken from the context.
     */
    public List<IRvSpatialIndexingRecord> getPoints(RvOctreeContext context,
                                                    int granularity,
                                                    Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
                                                    boolean bOnlyIfLoaded,
                                                    boolean bOnlyIfDisplayed,
                                                    RvCanvas3D inThisCanvas,
                                                    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {
        if (bOnlyIfLoaded == true || bOnlyIfDisplayed == true) {
            if (this.isLoaded() == false) {
                return null;
            }
        }

        if (bOnlyIfDisplayed) {
            if (!this.isDisplayed(inThisCanvas)) {
                return null;
            }
        }

        final boolean bLoadedForThisPurpose = !this.isLoaded();
        //use of filter to retain the data points : thus no 'non data points'
        //are taken into account
        IRvSpatialIndexingProvider filteredRecords = this;
        final Predicate<IRvSpatialIndexingRecord> pointPredicate =
                context.getPointPredicate(this);

        if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
            //no point can be found.
            return null;
        }

        if (pointPredicate != null) {
            filteredRecords = filteredRecords.filtered(pointPredicate);
        }

        final List<IRvSpatialIndexingRecord> relatedRecords = filteredRecords
                .stream(granularity, true)
                .map(mapper)
                .collect(Collectors.toList());

        if (bLoadedForThisPurpose) {
            if (temporarilyLoadedNodes == null) {
                this.unloadNodeEigenPointCloud();
            } else {
                temporarilyLoadedNodes.put(this, this);
            }
        }

        return relatedRecords;
    }





    /**
     * The locator id is folded into the clipping predicate, so only that locator's records
     * compete.
     */
    public IRvSpatialIndexingRecord getHoveredRecord(Points.Point3d origin
            , Vectors.Vector3d direction
            , RvLocator locator
            , double minDistance
            , double maxDistance
            , double planarDistanceThresholdAt1m
            , int granularity
            , boolean bFilteredWithMask
            , int mask
            , boolean bConic
            , Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes
            , @Nullable List<RegionContainer> insideTheseVolumes
            , IRvRegion.IntersectMode intersectMode
            , @Nullable List<RegionContainer> outsideTheseVolumes
            , Predicate<IRvSpatialIndexingRecord> layerPredicate
    ){
        IRvSpatialIndexingRecord rec;

        boolean bLoadedForThisPurpose = !this.isLoaded();

        Predicate<IRvSpatialIndexingRecord> pointPredicate =
                RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes,
                        intersectMode,
                        layerPredicate,
                        getBoundingBox(true));

        if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
            //no point can be found.
            return null;
        }

        if (locator != null){
            final int locID = locator.id();

            //to keep only points of a particular layer.
            if (pointPredicate != null) {
            pointPredicate = pointPredicate.and(rec1 -> (rec1.getId() == locID));
            }
            else {
                pointPredicate = rec1 -> {
                    if (rec1.getId() == locID) {
                        return true;
                    } else {
                        return false;
                    }
                };
            }

        }

        rec = this.getHoveredRecord(origin
                , direction
                , minDistance
                , maxDistance
                , planarDistanceThresholdAt1m
                , granularity
                , bConic
                , pointPredicate);

        // A node loaded only for this call is unloaded at once when no map is given. Otherwise it
        // is recorded and the caller unloads it after the whole search, so repeated searches of
        // the same node do not read it again.
        if (bLoadedForThisPurpose){
            if (temporarilyLoadedNodes == null) {
                this.unloadNodeEigenPointCloud();
            }
            else{
                temporarilyLoadedNodes.put(this, this);
            }
        }

        return rec;
    }



    //todo RvSpatialIndexingRecord down to getPointOfTheCloud
    public IRvSpatialIndexingRecord getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking,
                                                              Predicate<RvOctreeNode> predicate,
                                                              Matrices.Mat4d mtxDataToDestCS,
                                                              Matrices.Mat4d mtxDestCSToData,
                                                              List<RegionContainer> isolationVolumes,
                                                              IRvRegion.IntersectMode intersectionMode,
                                                              List<RegionContainer> volumesClipping,
                                                              Predicate<IRvSpatialIndexingRecord> layerPredicate) {

        // The ray is converted to the data system of the project and then moved by
        // mtxDataToDestCS. Picking happens in that system, and the found coordinates are mapped
        // back with mtxDestCSToData. Any exception during picking is logged and gives null.
        final RvProject project = getProject();


        final RvPickRayParam pickRayParamData = paramPicking.pickRayParam.commonToData(project);
        pickRayParamData.applyMatrix(mtxDataToDestCS);

        final PickPointCloudParameters paramPickingInDestCS = new PickPointCloudParameters(pickRayParamData,
                paramPicking.pickRayDistanceToPivotMin,
                paramPicking.pickRayDistanceToPivotMax,
                paramPicking.pickRayNeighborhoodRadius,
                paramPicking.pickingShape,
                paramPicking.bFilteredWithMask,
                paramPicking.mask,
                paramPicking.bOnlyLoadedNodes
                );


        IRvSpatialIndexingRecord pickedRecordInDataSystemOrig = null;
        try {

            pickedRecordInDataSystemOrig = getPickedPoint( paramPickingInDestCS, predicate, null,
                    isolationVolumes, intersectionMode,
                                                            volumesClipping, layerPredicate);

        }catch(Exception e){
            Rvlog.logger.error("error in getHoveredPointOfTheCloud");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        if(pickedRecordInDataSystemOrig == null){
            return null;
        }

        // Without a return matrix, the record is returned as found in the picking system.
        if (mtxDestCSToData == null) {
            //we do not transform anything
            return pickedRecordInDataSystemOrig;
        }

        //else it does not contain properly transformed coords
        final IRvMutableSpatialIndexingRecord pickedRecordInDataSystem =
                new IRvMutableSpatialIndexingRecord.Enrich(pickedRecordInDataSystemOrig);

        //we apply matrix back on the found record
        double x = RvMatrixTransformation.getTransformedX(pickedRecordInDataSystem.getXD()
                ,pickedRecordInDataSystem.getYD()
                ,pickedRecordInDataSystem.getZD(), 1d, mtxDestCSToData);
        double y = RvMatrixTransformation.getTransformedY(pickedRecordInDataSystem.getXD()
                ,pickedRecordInDataSystem.getYD()
                ,pickedRecordInDataSystem.getZD(), 1d, mtxDestCSToData);
        double z = RvMatrixTransformation.getTransformedZ(pickedRecordInDataSystem.getXD()
                ,pickedRecordInDataSystem.getYD()
                ,pickedRecordInDataSystem.getZD(), 1d, mtxDestCSToData);

        // Coordinates are narrowed to float. Near 1,000,000 the float step is 0.0625, so
        // 1000000.123 is stored as 1000000.125.
        pickedRecordInDataSystem.setCoord((float)x, (float)y, (float)z);


        return pickedRecordInDataSystem;

    }


    /*==============================================================================================
     *                                    !!!OPENCL!!!
     =============================================================================================*/
    public SubSourceDescriptor<Path> getDescriptor() {
        // The range runs from the data index over the data length: index 1024 with 4800 bytes
        // gives 1024 to 5824.
        return new SubSourceDescriptor<>(StreamResource.Source.GENERIC,
                                         getFile(),
                                         getByteRange(),
                                         IRvFileExt.NONE);
    }


    private LongRange getByteRange() {
        return new LongRange(getDataIndex(), getDataIndex() + getDataByteLength());
    }


    /*==============================================================================================
     *                                    !!!RvOwner!!!
     =============================================================================================*/

    @Override
    public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> t) {
        // touchOwner must have been called first, since m_ownerOCL is null until then.
        return m_ownerOCL.stillNeedsData(t);
    }


    /**
     * Creates the owner on first use. Later calls give it a fresh lifetime of s_lifetimeMilliOCL.
     */
    public TimedOwner<RvOctreeNodeCLBuffers> touchOwner() {
        if (m_ownerOCL == null) {
            m_ownerOCL = new TimedOwner<>(s_lifetimeMilliOCL);
        } else {
            m_ownerOCL.refresh(s_lifetimeMilliOCL);
        }
        return m_ownerOCL;
    }



    /*==============================================================================================
     *                                  !!!END OPENCL!!!
     =============================================================================================*/

    public void forEachRecord(Consumer<IRvSpatialIndexingRecord> whatToDo,
                              boolean bFilteredWithMask,
                              int mask,
                              boolean bOnlyIfLoaded,
                              boolean bOnlyIfDisplayed,
                              RvCanvas3D inThisCanvas,
                              Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes,
                              @Nullable List<RegionContainer> insideTheseVolumes,
                              IRvRegion.IntersectMode intersectMode,
                              @Nullable List<RegionContainer> outsideTheseVolumes,
                              Predicate<IRvSpatialIndexingRecord> layerPredicate,
                              boolean bParallelWhenPossible
    ) {
        // Same restrictions and unload rule as getPoints. With bParallelWhenPossible the action
        // may run on several threads at once.
        if (bOnlyIfLoaded == true || bOnlyIfDisplayed == true) {
            if (this.isLoaded() == false) {
                return;
            }
        }

        if (bOnlyIfDisplayed) {
            if (!this.isDisplayed(inThisCanvas)) {
                return;
            }
        }

        boolean bLoadedForThisPurpose = !this.isLoaded();
        //use of filter to retain the data points : thus no 'non data points'
        //are taken into account
        IRvSpatialIndexingProvider filteredRecords = this;

        Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes,
                intersectMode,
                layerPredicate,
                getBoundingBox(true));

        if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
            //no point can be found.
            return;
        }

        if (pointPredicate != null) {
            filteredRecords = filteredRecords.filtered(pointPredicate);
        }

        if (bFilteredWithMask) {
            //to keep only points of a particular layer.
            filteredRecords = filteredRecords.filtered(rec -> rec.isAnyFieldTrue(mask));
        }

        Stream<IRvSpatialIndexingRecord> stream = filteredRecords.stream(1/*granularity*/,
                bParallelWhenPossible/*bParallelWhenPossible*/);

        stream.forEach(whatToDo);

        if (bLoadedForThisPurpose) {
            if (temporarilyLoadedNodes == null) {
                this.unloadNodeEigenPointCloud();
            } else {
                temporarilyLoadedNodes.put(this, this);
            }
        }

    }

/******************************************************************************************************
 *             Classes which allows to use ray cliking to detect the hovered node of the point cloud
 ******************************************************************************************************/
    private static class ReadData {
        @Nullable
        IRvSpatialIndexingRecord.Enrich rec;
        private RvPointCloudOctreeNode n;

        public ReadData(RvPointCloudOctreeNode n) {
            this.n = n;
        }

    }

    /**
     * Per-record picking state: scalD is the distance along the ray, dPlaneSquared the squared
     * distance from the ray, and distToVoxel that distance minus the influence radius.
     */
    private static class HoverData {
        @Nullable
        IRvSpatialIndexingRecord.Enrich rec;
        double distToVoxel;
        double scalD;
        double x, y, z;
        double dPlaneSquared;
        private RvPointCloudOctreeNode n;

        public HoverData(RvPointCloudOctreeNode n) {
            this.n = n;
        }

        /**
         * is valid if the distance to the voxel is lower than the node granularity
         * @return true if a record is set and close enough
         */
        public boolean isValid() {
            // Example: a depth granularity of 0.05 accepts a distToVoxel of 0.03 and rejects 0.05.
            if (rec == null) return false;
            double pixelSizeRatio = ((RvPointCloudOctree) n.getOctreeStructure()).
                    getNodeGranularity(n.getDepth()) ;
            return (distToVoxel) <  pixelSizeRatio ;
        }

    }


    /**
     * NONE: no expected checksum, bytes unchecked. UNTESTED: checked on the next read. PASSED:
     * cached. FAILED: the node is never read again.
     */
    public enum ChecksumStatus {
        NONE,
        UNTESTED,
        PASSED,
        FAILED
    }


}
