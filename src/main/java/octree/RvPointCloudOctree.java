package octree;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.project.RvProject;

import event.RvContextMenuEvent;

import io.octree.RvPointCloudIndexingOctree;
import io.workorder.SourceType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPickRayParam;

import lorranix.RegionContainer;
import pov.RvLocator;

/**
 * The point cloud of a spatial index folder, as an octree of {@link RvPointCloudOctreeNode}s:
 * each node holds its own points (its eigen points), the nodes of a depth being finer than those
 * above. The node bytes are read on demand from the data files of the folder.
 */
public class RvPointCloudOctree extends RvPointCloud implements IRvOctree {

	/** display settings: show the points of the nodes, and their boxes */
	public static final int DISPLAY_POINTS = 0x01;
	public static final int DISPLAY_BOUNDS = 0x02;

	/** grid size of the folders that do not tell theirs */
	public static final int DEFAULT_GRID_SIZE = 200;

	/**
	 * The display state of the point clouds of a canvas: what is shown, how many points may be
	 * and are shown, their size, and the time and bytes spent writing octree files.
	 */
	public static class OctreePointInfo extends Observable {

		private int m_displaySettings = DISPLAY_POINTS;
		private long m_maxDisplayPoints = 5_000_000L;
		private long m_nbDisplayPoints = 0;
		private double m_pointSizeRatio = 1.0;
		private long m_timeSpentInWrites = 0;
		private long m_bytesWritten = 0;

		public OctreePointInfo(Observer pcInfoObserver) {
			if (pcInfoObserver != null) addObserver(pcInfoObserver);
		}

		public int getDisplaySettings() { return m_displaySettings; }

		public void setDisplaySettings(int displaySettings) {
			m_displaySettings = displaySettings;
			updated();
		}

		public long getMaxDisplayPoints() { return m_maxDisplayPoints; }

		public void setMaxDisplayPoints(long maxDisplayPoints) {
			m_maxDisplayPoints = maxDisplayPoints;
			updated();
		}

		public long getNbDisplayPoints() { return m_nbDisplayPoints; }

		public void setNbDisplayPoints(long nbDisplayPoints) {
			m_nbDisplayPoints = nbDisplayPoints;
			updated();
		}

		public double getPointSizeRatio() { return m_pointSizeRatio; }

		public void setPointSizeRatio(double pointSizeRatio) { m_pointSizeRatio = pointSizeRatio; }

		public long getTimeSpentInWrites() { return m_timeSpentInWrites; }

		public long getBytesWritten() { return m_bytesWritten; }

		/** setChanged is required, or notifyObservers does nothing */
		public void updated() {
			setChanged();
			notifyObservers();
		}

		public synchronized void logWrites(long time, long bytes) {
			m_timeSpentInWrites += time;
			m_bytesWritten += bytes;
		}
	}

	/** the nodes found touching some volumes, to be loaded */
	public static class OctreeLoadNodeLists {
		private final Set<RvPointCloudOctreeNode> m_nodesTouching = ConcurrentHashMap.newKeySet();

		public Set<RvPointCloudOctreeNode> getNodesTouching() { return m_nodesTouching; }
	}

	@NotNull
	private final Function<RvBoundingBox, ? extends RvPointCloudOctreeNode> m_nodeFactory;
	private RvPointCloudOctreeNode m_root = null;
	private RvProject m_project = null;
	private String m_acquisitionKey = "";
	private Path m_rootDir = null;
	private RvSpatialIndexingHelper m_spatialIndexingHelper = null;
	private RvOctreeContext m_defaultContext = null;
	private IRvSpatialIndexingFormat[] m_flatFormats = null;
	private RvPointCloudPayload.ConcatenationMethodType m_concatType = RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT;
	private int m_endDepthOfTopConcat = 4;
	private Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> m_displayPointTransformer = null;
	/** the deepest depth of the tree, -1 while unknown */
	private volatile int m_depthMax = -1;
	/** the open data files, by path */
	private final Map<Path, RandomAccessFile> m_rafs = new ConcurrentHashMap<>();

	protected int m_gridSize = DEFAULT_GRID_SIZE;
	protected RvSpatialIndexingPointGroupFormat m_groupFormat = RvSpatialIndexingPointGroupFormat.OCTREE_V1;
	protected SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;

	/** an empty octree, filled by its serializer */
	public RvPointCloudOctree() {
		this(RvPointCloudOctreeNode.getFactory());
	}

	protected RvPointCloudOctree(@NotNull Function<RvBoundingBox, ? extends RvPointCloudOctreeNode> nodeFactory) {
		m_nodeFactory = nodeFactory;
	}

	// =========================================================================
	// static helpers
	// =========================================================================

	/** true when the folder holds the main header of a spatial index layout */
	public static boolean isOctreeFolder(@Nullable Path folder) {
		if (folder == null || !Files.isDirectory(folder)) return false;
		for (RvSpatialIndexingPointGroupFormat format : RvSpatialIndexingPointGroupFormat.values()) {
			String header = format.getMainHeaderFileName();
			if (header != null && !header.isEmpty() && Files.isRegularFile(folder.resolve(header))) return true;
		}
		return false;
	}

	/** adds the entry that reloads the point cloud of the project (editor mode or creator feature) */
	public static void addEntryReload(List<IRvMenuItem> vEntries, RvProject project) {
		if (project == null) return;
		if (!RvAppState.ifCurrent(RvAppState::getEditorMode, false) && !Feature.MSCREATOR.isAvailable()) return;
		vEntries.add(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.reloadOctree"), project::reloadPointCloud));
	}

	/**
	 * The flat format of each depth from 0 to iDepthMax: the attributes of the ranged meta whose
	 * range holds the depth.
	 */
	public static <C extends IRvSpatialIndexingFormat> IRvSpatialIndexingFormat[] flattenRecordMeta(RvPointRecordMeta rangedMeta, int iDepthMax,
			Class<C> clsFormat) {
		IRvSpatialIndexingFormat[] formats = new IRvSpatialIndexingFormat[Math.max(iDepthMax, 0) + 1];
		for (int depth = 0; depth < formats.length; depth++)
			formats[depth] = newFormat(clsFormat, new RvPointRecordMeta(depth, rangedMeta));
		return formats;
	}

	/** a format of the class for the meta: through its constructor whose last parameter is the meta */
	private static IRvSpatialIndexingFormat newFormat(Class<? extends IRvSpatialIndexingFormat> clsFormat, RvPointRecordMeta meta) {
		for (Constructor<?> ctor : clsFormat.getConstructors()) {
			Class<?>[] types = ctor.getParameterTypes();
			if (types.length == 0 || types[types.length - 1] != RvPointRecordMeta.class) continue;
			Object[] args = new Object[types.length];
			args[types.length - 1] = meta;
			try {
				return (IRvSpatialIndexingFormat) ctor.newInstance(args);
			} catch (ReflectiveOperationException e) {
				Rvlog.logger.error("flattenRecordMeta: " + clsFormat.getSimpleName() + " " + e);
			}
		}
		Rvlog.logger.error("flattenRecordMeta: no constructor of " + clsFormat.getSimpleName() + " takes a meta");
		return null;
	}

	/**
	 * A copy of the tree of octSrc, each node made by cbCloner, in a new octree with the same
	 * settings.
	 */
	public static RvPointCloudIndexingOctree cloneOctree(RvPointCloudOctree octSrc, UnaryOperator<RvOctreeNode> cbCloner) {
		RvPointCloudIndexingOctree octDest = new RvPointCloudIndexingOctree();
		octDest.copySettings(octSrc);
		if (octSrc.hasRoot()) {
			RvOctreeNode rootDest = cbCloner.apply(octSrc.getRoot());
			cloneChildren(octSrc.getRoot(), rootDest, cbCloner);
			octDest.setRoot(rootDest);
		}
		return octDest;
	}

	private static void cloneChildren(RvOctreeNode nodeSrc, RvOctreeNode nodeDest, UnaryOperator<RvOctreeNode> cbCloner) {
		for (byte i = 0; i < RvOctreeNode.NB_CHILDREN; i++) {
			RvOctreeNode childSrc = nodeSrc.getChild(i);
			if (childSrc == null) continue;
			RvOctreeNode childDest = cbCloner.apply(childSrc);
			nodeDest.setChild(i, childDest);
			cloneChildren(childSrc, childDest, cbCloner);
		}
	}

	/** takes the settings (not the nodes) of another octree */
	protected void copySettings(RvPointCloudOctree other) {
		m_project = other.m_project;
		m_acquisitionKey = other.m_acquisitionKey;
		m_gridSize = other.m_gridSize;
		m_groupFormat = other.m_groupFormat;
		m_sourceType = other.m_sourceType;
		m_concatType = other.m_concatType;
		m_endDepthOfTopConcat = other.m_endDepthOfTopConcat;
		m_metadata.addMetadata(other.m_metadata);
	}

	// =========================================================================
	// loading
	// =========================================================================

	/**
	 * Builds the root from the box the serializer read, then the nodes of its binary node index.
	 * 
	 * @return false when the serializer read no valid box
	 */
	<T extends RvPointCloudOctree> boolean loadFrom(RvOctreeSerializer<T> serializer, RvPointCloudPayload.ConcatenationMethodType concatType)
			throws IOException {
		RvBoundingBox bb = serializer.m_BB;
		if (!RvBoundingBox.isValid(bb)) {
			Rvlog.logger.error("No bounding box for the octree of " + serializer.getPathTopDir());
			return false;
		}
		m_concatType = concatType;
		if (serializer.m_params != null && serializer.m_params.gridSize > 0) m_gridSize = serializer.m_params.gridSize;
		if (serializer.m_metadataSet != null) m_metadata.addMetadata(serializer.m_metadataSet);
		if (serializer.getGroupFormat() != null) m_groupFormat = serializer.getGroupFormat();
		if (serializer.getFormatsFlat() != null) m_flatFormats = serializer.getFormatsFlat();
		if (m_rootDir == null) m_rootDir = serializer.getPathTopDir();
		initRoot(bb);
		// the binary layout is read at its node index; the text headers of the first layouts have none
		if (m_groupFormat == RvSpatialIndexingPointGroupFormat.OCTREE_V1) {
			@SuppressWarnings("unchecked")
			T me = (T) this;
			boolean bRead = concatType == RvPointCloudPayload.ConcatenationMethodType.FLAT ? readFlatNodes(serializer)
					: serializer.readNodeIndexV1(me, m_root);
			m_root.calcTotalPoints();
			return bRead;
		}
		Rvlog.logger.warn("Legacy " + concatType + " octree layout in " + m_rootDir + ": only its root is read.");
		return true;
	}

	/**
	 * The nodes of a flat octree, from its small node index where the serializer's input stands:
	 * the small ones have their points in the small node data of the main file, the others each in
	 * its file group_N/ID.ext, named after the node's string global id.
	 */
	private <T extends RvPointCloudOctree> boolean readFlatNodes(RvOctreeSerializer<T> serializer) throws IOException {
		java.io.DataInputStream in = serializer.m_input;
		String ext = "." + util.indexation.RvAttribute.readStringUTF16(in);
		int numSmallNodes = in.readInt();
		for (int i = 0; i < numSmallNodes; i++) {
			// integer global id: 1 for the root, then one digit per depth, the local id plus one
			String id = Long.toString(in.readLong());
			int offset = in.readInt(), size = in.readInt();
			StringBuilder path = new StringBuilder("0");
			for (int c = 1; c < id.length(); c++)
				path.append(id.charAt(c) - '1');
			setFlatNode(serializer, getOrCreateNode(path.toString()), serializer.m_fileCur.toPath(), serializer.m_iNodeBytePosition + offset, size)
					.setIsSmallNode(true);
		}
		try (Stream<Path> files = Files.walk(m_rootDir, 2)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().endsWith(ext) && f.getParent().getFileName().toString().startsWith("group_"))::iterator) {
				String name = file.getFileName().toString();
				setFlatNode(serializer, getOrCreateNode(name.substring(0, name.length() - ext.length())), file, 0, Files.size(file));
			}
		}
		return true;
	}

	private RvPointCloudOctreeNode setFlatNode(RvOctreeSerializer<?> serializer, RvPointCloudOctreeNode node, Path file, long index, long size) {
		serializer.calcDepthMax(node.getDepth());
		node.setFormat(new util.indexation.RvSpatialIndexingPointFormats.OCTREE_V1(node, getMeta(node.getDepth())));
		node.setFile(file);
		node.setDataIndex(index);
		node.setDataByteLength((int) size);
		return node;
	}

	/** the node of that string global id ("0" the root, then a local id a depth), made with its parents if missing */
	private RvPointCloudOctreeNode getOrCreateNode(String stringGlobalId) {
		RvPointCloudOctreeNode node = m_root;
		for (int c = 1; c < stringGlobalId.length(); c++) {
			byte i = (byte) (stringGlobalId.charAt(c) - '0');
			RvPointCloudOctreeNode child = node.getChild(i);
			if (child == null) {
				child = createNode(node.getBoundingBoxOctreeOfChild(i));
				node.setChild(i, child);
				child.setParent(node);
				child.setNodeLocalId(i);
				child.computeNodeID();
			}
			node = child;
		}
		return node;
	}

	/** sets a root node of the given box */
	public void initRoot(RvBoundingBox bb) {
		setRoot(createNode(bb));
	}

	/** loads the points of the top nodes, those gathered in the first concatenated blocks */
	public void loadOctreePointCloudAccordingToStartDepthOfFileConcatanation() {
		if (hasRoot()) m_root.loadNodeAndDescendantPointCloudAccordingToDepth(getEndDepthOfTopConcat());
	}

	/**
	 * @return the bytes of a node, read from its data file, null when they can't be read
	 */
	public byte[] readNodeBytes(Path file, int length, long index) {
		if (file == null || length < 0) return null;
		try {
			RandomAccessFile raf = m_rafs.computeIfAbsent(file, p -> {
				try {
					return new RandomAccessFile(p.toFile(), "r");
				} catch (IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			});
			byte[] bytes = new byte[length];
			synchronized (raf) {
				raf.seek(index);
				raf.readFully(bytes);
			}
			return bytes;
		} catch (IOException | java.io.UncheckedIOException e) {
			Rvlog.logger.error("readNodeBytes " + file + " at " + index + " (" + length + " bytes): " + e.getMessage());
			return null;
		}
	}

	/** closes the data files opened to read the nodes */
	public void releaseAllRAFS() {
		for (RandomAccessFile raf : m_rafs.values()) {
			try {
				raf.close();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		m_rafs.clear();
	}

	/** drops the nodes and closes the files */
	public void clear() {
		if (m_root != null) m_root.forAllNodesRecursiveIncludingMe(n -> ((RvPointCloudOctreeNode) n).unloadHard());
		m_root = null;
		m_depthMax = -1;
		releaseAllRAFS();
	}

	// =========================================================================
	// structure
	// =========================================================================

	@Override
	public RvPointCloudOctreeNode getRoot() { return m_root; }

	public boolean hasRoot() { return m_root != null; }

	@Override
	public RvOctreeNode setRoot(RvOctreeNode root) {
		m_root = (RvPointCloudOctreeNode) root;
		m_depthMax = -1;
		if (m_root != null) {
			m_root.setParent(null);
			m_root.setNodeLocalId((byte) 0);
			m_root.computeNodeID();
			m_root.propagateTheRootToAllNodes(this);
		}
		return m_root;
	}

	@Override
	public RvPointCloudOctreeNode createNode(RvBoundingBox boundingBox) {
		RvPointCloudOctreeNode node = m_nodeFactory.apply(boundingBox);
		node.propagateTheRootToAllNodes(this);
		m_depthMax = -1;
		return node;
	}

	@Override
	public RvProject getProject() { return m_project; }

	@Override
	public void setProject(RvProject project) { m_project = project; }

	/** the side of the finest cell: the granularity at the deepest depth */
	@Override
	public double getTinySize() { return getNodeGranularity(getDepthMax()); }

	public int getGridSize() { return m_gridSize; }

	public RvSpatialIndexingPointGroupFormat getGroupFormat() { return m_groupFormat; }

	public SourceType.SourceTypeImport getSourceType() { return m_sourceType; }

	public RvPointCloudPayload.ConcatenationMethodType getConcatenationMethodType() { return m_concatType; }

	public int getEndDepthOfTopConcat() { return m_endDepthOfTopConcat; }

	public void setEndDepthOfTopConcat(int endDepthOfTopConcat) { m_endDepthOfTopConcat = endDepthOfTopConcat; }

	/** the record meta of the nodes of a depth (the deepest known for deeper nodes) */
	public RvPointRecordMeta getMeta(int iDepth) {
		if (m_flatFormats == null || m_flatFormats.length == 0) return null;
		IRvSpatialIndexingFormat format = m_flatFormats[Math.min(Math.max(iDepth, 0), m_flatFormats.length - 1)];
		return format != null ? format.getMeta() : null;
	}

	public Path getRootDir() { return m_rootDir; }

	public void setRootDir(Path rootDir) { m_rootDir = rootDir; }

	public String acquisitionKey() { return m_acquisitionKey; }

	public void setAcquisitionKey(String acquisitionKey) { m_acquisitionKey = acquisitionKey != null ? acquisitionKey : ""; }

	/** the helper that serves this octree to the campaign, else the octree itself */
	public RvSpatialIndexingHelper getSpatialIndexingHelper() {
		return m_spatialIndexingHelper != null ? m_spatialIndexingHelper : this;
	}

	public void setSpatialIndexingHelper(RvSpatialIndexingHelper helper) { m_spatialIndexingHelper = helper; }

	/** the context showing the whole octree in the data system of its project */
	public synchronized RvOctreeContext defaultContext() {
		if (m_defaultContext == null) m_defaultContext = new RvOctreeContext(this, "default");
		return m_defaultContext;
	}

	/** transforms the points before display, null for none */
	public Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> getCurrentDisplayPointTransformer() { return m_displayPointTransformer; }

	public void setCurrentDisplayPointTransformer(Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer) {
		m_displayPointTransformer = transformer;
	}

	// =========================================================================
	// sizes and depths
	// =========================================================================

	/** the deepest depth of the tree, 0 without root */
	public int getDepthMax() {
		int depthMax = m_depthMax;
		if (depthMax < 0 && m_root != null) {
			int[] max = { 0 };
			m_root.forAllNodesRecursiveIncludingMe(n -> max[0] = Math.max(max[0], n.getDepth()));
			m_depthMax = depthMax = max[0];
		}
		return Math.max(depthMax, 0);
	}

	/** the spacing of the points of the nodes of a depth: the node side over the grid size */
	public double getNodeGranularity(int depth) {
		if (m_root == null) return 0;
		return m_root.getBoundingBox(false).lengthX() / Math.pow(2, depth) / m_gridSize;
	}

	/** the depth of the first existing node finer than voxelSize */
	public int getDepth(double voxelSize) {
		return m_root != null ? m_root.getDepth(voxelSize) : 0;
	}

	/** the first depth whose granularity is at most the threshold, the deepest one if none */
	public int getEmbeddingDepth(double granularityThreshold) {
		int depthMax = getDepthMax();
		for (int depth = 0; depth < depthMax; depth++)
			if (getNodeGranularity(depth) <= granularityThreshold) return depth;
		return depthMax;
	}

	public long calcNumNodes() {
		if (m_root == null) return 0;
		AtomicLong count = new AtomicLong();
		m_root.forAllNodesRecursiveIncludingMe(n -> count.incrementAndGet());
		return count.get();
	}

	/** all the points of the octree */
	public long getTotalPoints() {
		return m_root != null ? m_root.getNbEigenAndDescendantPoints() : 0;
	}

	/** the points the octree holds for its project */
	public long getNbProjectPoints() { return getTotalPoints(); }

	/** the box of the root, of its points when bPreferEigenWhenAvailable and they are known */
	public RvBoundingBox getOctreeBoundingBox(boolean bPreferEigenWhenAvailable) {
		return m_root != null ? m_root.getBoundingBox(bPreferEigenWhenAvailable) : null;
	}

	/** @return true when some node may touch the volumes */
	public boolean getConcernedNodes(List<RegionContainer> insideTheseVolumes, Set<RvOctreeNode> nodeList) {
		if (m_root == null || insideTheseVolumes == null) return false;
		m_root.getConcernedNodes(insideTheseVolumes, 0, -1, nodeList);
		return !nodeList.isEmpty();
	}

	/** the nodes between the depths of the range that possibly touch the containers, their boxes enlarged by fThreshold */
	public OctreeLoadNodeLists getNodeListIntersectingVolumes(List<RegionContainer> containers, IntRange depthRange, float fThreshold) {
		OctreeLoadNodeLists lists = new OctreeLoadNodeLists();
		if (m_root != null && containers != null && !containers.isEmpty())
			m_root.updateNodeListIntersectingFast(containers, lists, fThreshold, depthRange.max(), depthRange.min());
		return lists;
	}

	// =========================================================================
	// spatial indexing
	// =========================================================================

	public void cleanBufferedData() {
		if (m_root != null) m_root.forAllNodesRecursiveIncludingMe(n -> ((RvPointCloudOctreeNode) n).unloadNodeEigenPointCloud());
		releaseAllRAFS();
	}

	public boolean isVisitingModeAvailable() { return hasRoot(); }

	public RvPointCloudOctree getOctree() { return this; }

	/** appends the points of the nodes touching the inside volumes that are in them and out of the outside ones */
	public void getSpatialIndexingRecords(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
			List<IRvSpatialIndexingRecord> recordsInside, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, int granularity) {
		if (m_root == null || insideTheseVolumes == null || insideTheseVolumes.isEmpty()) return;
		Set<RvOctreeNode> nodes = new HashSet<>();
		getConcernedNodes(insideTheseVolumes, nodes);
		for (RvOctreeNode node : nodes) {
			List<IRvSpatialIndexingRecord> points = ((RvPointCloudOctreeNode) node).getPoints(granularity, bFilteredWithMask, mask,
					mapper != null ? mapper : IRvSpatialIndexingRecord.Default::new, false, false, null, null, insideTheseVolumes,
					IRvRegion.IntersectMode.INTERSECTION, outsideTheseVolumes, null);
			if (points != null) recordsInside.addAll(points);
		}
	}

	public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye, Vectors.Vector3d direction, double distanceToPivotMin, double distanceToPivotMax,
			float neighborhoodRadiusAt1meterRange, boolean bFilteredWithMask, int mask, int pickShape, RvLocator locator,
			boolean bOnlyDisplayedNodes, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		if (m_root == null) return null;
		PickPointCloudParameters params = new PickPointCloudParameters(new RvPickRayParam(eye, direction), distanceToPivotMin, distanceToPivotMax,
				neighborhoodRadiusAt1meterRange, pickShape, bFilteredWithMask, mask, bOnlyDisplayedNodes);
		return m_root.getPickedPoint(params, null, locator, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
	}

	// =========================================================================
	// properties and menus
	// =========================================================================

	@Override
	public @NotNull Stream<IProperty> getAllPropertiesStream() { return Stream.empty(); }

	@Override
	public String contextDependentType() { return "PointCloudOctree"; }

	public Object invoke(String name, String... params) { return null; }

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		Collection<IRvMenuItem> items = defaultContext().getContextualMenuItems(e);
		return items != null ? items : new ArrayList<>();
	}

	@Override
	public String toString() { return "Octree " + (m_rootDir != null ? m_rootDir : "") + " (" + getTotalPoints() + " points)"; }
}
