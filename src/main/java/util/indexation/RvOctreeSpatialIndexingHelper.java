package util.indexation;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.ClippingContainer;

import event.RvContextMenuEvent;

import io.files.CloudFileFormat;
import io.files.E57Reader;
import io.project.IRvProject;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lorranix.RegionContainer;

import octree.RvPointCloudOctree;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;

import tasks.RvTask;

import tuples.Points;
import tuples.Vectors;

import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvUtilPointCloud;

/**
 * The spatial index of a campaign held in an octree folder: reads the octree from the folder and
 * answers through it. While indexing, it also keeps the names of the layers (the sources) of the
 * points, written as the layer map of the folder.
 */
public class RvOctreeSpatialIndexingHelper extends RvSpatialIndexingHelper {

	/** the file of the folder listing the layer names, one "index name" a line */
	public static final String LAYER_MAP_FILE_NAME = "layerMap.txt";

	private final RvProject m_project;
	private final Path m_rootDir;
	private final String m_acquisitionKey;
	private RvOctreeSerializer<RvPointCloudOctree> m_serializer = null;
	private RvPointCloudOctree m_octree = null;
	private final List<String> m_layerNames = new ArrayList<>();

	/**
	 * @param nodeFileExt extension of the node files of the first octrees; the layout of the folder now tells it
	 * @param bLoadNow reads the octree at once, else on {@link #loadHeavy(Consumer)}
	 */
	public RvOctreeSpatialIndexingHelper(RvProject project, Path rootDir, String acquisitionKey, String nodeFileExt, boolean bLoadNow) {
		m_project = project;
		m_rootDir = rootDir;
		m_acquisitionKey = acquisitionKey != null ? acquisitionKey : "";
		if (bLoadNow)
			loadHeavy(null);
	}

	/** the helper of an octree being indexed with these settings, into their folder */
	public RvOctreeSpatialIndexingHelper(SpatialIndexingParams params, boolean bLoadNow) {
		m_project = null;
		m_rootDir = params.indexationDir;
		m_acquisitionKey = params.acquisitionKey != null ? params.acquisitionKey : "";
		if (bLoadNow)
			loadHeavy(null);
	}

	@Override
	public void loadHeavy(Consumer<Float> progressHandler) {
		try {
			RvOctreeSerializer<RvPointCloudOctree> serializer = new RvOctreeSerializer<>(RvPointCloudOctree.class, m_rootDir);
			serializer.setProgressHandler(progressHandler);
			RvPointCloudOctree octree = serializer.buildOctreeFromFolder();
			if (octree != null) {
				octree.setProject(m_project);
				octree.setRootDir(m_rootDir);
				octree.setAcquisitionKey(m_acquisitionKey);
				octree.setSpatialIndexingHelper(this);
			}
			m_serializer = serializer;
			m_octree = octree;
			readLayerMap();
		} catch (IllegalArgumentException e) {
			Rvlog.logger.error("[SIOC] " + e.getMessage());
		}
		if (progressHandler != null)
			progressHandler.accept(1f);
	}

	public RvOctreeSerializer<RvPointCloudOctree> getSerializer() { return m_serializer; }

	@Override
	public RvPointCloudOctree getOctree() { return m_octree; }

	@Override
	public RvProject getProject() { return m_project; }

	@Override
	public String acquisitionKey() { return m_acquisitionKey; }

	@Override
	public void cleanBufferedData() {
		if (m_octree != null)
			m_octree.cleanBufferedData();
	}

	@Override
	public boolean isVisitingModeAvailable() { return m_octree != null && m_octree.isVisitingModeAvailable(); }

	@Override
	public void getSpatialIndexingRecords(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
			List<IRvSpatialIndexingRecord> recordsInside, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, int granularity) {
		if (m_octree != null)
			m_octree.getSpatialIndexingRecords(insideTheseVolumes, outsideTheseVolumes, recordsInside, bFilteredWithMask, mask, mapper, granularity);
	}

	@Override
	public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye, Vectors.Vector3d direction, double distanceToPivotMin,
			double distanceToPivotMax, float neighborhoodRadiusAt1meterRange, boolean bFilteredWithMask, int mask, int pickShape,
			RvLocator locator, boolean bOnlyDisplayedNodes, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		if (m_octree == null)
			return null;
		return m_octree.getPickedPoint(eye, direction, distanceToPivotMin, distanceToPivotMax, neighborhoodRadiusAt1meterRange, bFilteredWithMask,
				mask, pickShape, locator, bOnlyDisplayedNodes, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
	}

	/**
	 * Appends to records the points nearer to the item than distance, at most maxNbPoints.
	 * @param searchPointsNbAncestorsFromLeaf depths above the deepest one that are read
	 * @param frequency one point kept in frequency (all for 0)
	 */
	public void getSpatialIndexingRecordsWithinDistance(RvDEItem item, double distance, List<IRvSpatialIndexingRecord> records,
			int searchPointsNbAncestorsFromLeaf, int maxNbPoints, boolean bFilteredWithMask, int mask,
			Predicate<IRvSpatialIndexingRecord> layerPredicate, int frequency,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, List<RegionContainer> outsideTheseVolumes) {
		if (item == null || m_octree == null)
			return;
		List<RegionContainer> inside = Collections.singletonList(new ClippingContainer(item, (float) distance));
		Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> found = RvUtilPointCloud.getPoints(inside, Collections.singletonList(this),
				outsideTheseVolumes, searchPointsNbAncestorsFromLeaf, bFilteredWithMask, mask, layerPredicate, frequency, mapper, null);
		for (List<IRvSpatialIndexingRecord> list : found.values())
			for (IRvSpatialIndexingRecord rec : list) {
				if (records.size() >= maxNbPoints)
					return;
				records.add(rec);
			}
	}

	/** shows the points in one colour, or in their own colours for null */
	public void colorizeClouds(Color clr) {
		if (m_octree == null)
			return;
		if (clr == null) {
			m_octree.setCurrentDisplayPointTransformer(null);
			return;
		}
		final int rgb = clr.getRGB() & 0xFFFFFF;
		m_octree.setCurrentDisplayPointTransformer(rec -> {
			IRvMutableSpatialIndexingRecord.Default colored = new IRvMutableSpatialIndexingRecord.Default(rec);
			colored.setColor(rgb);
			return colored;
		});
	}

	// ---------------------------------------------------------------------------------------------
	// layers
	// ---------------------------------------------------------------------------------------------

	/** adds a layer of that name, if there is none yet */
	public synchronized void addLayerName(String layerName) {
		if (!m_layerNames.contains(layerName))
			m_layerNames.add(layerName);
	}

	/** @return the index of the layer, -1 if there is none of that name */
	public synchronized int getIndexForLayerName(String layerName) {
		return m_layerNames.indexOf(layerName);
	}

	public synchronized int layerNum() {
		return m_layerNames.size();
	}

	/** writes the layer map of the layer names in the folder */
	public synchronized void writeLayerMapInFolder(Path folder) throws IOException {
		Files.createDirectories(folder);
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(folder.resolve(LAYER_MAP_FILE_NAME), StandardCharsets.UTF_8))) {
			for (int i = 0; i < m_layerNames.size(); i++)
				out.println(i + " " + m_layerNames.get(i));
		}
	}

	/** reads the layer map of the folder of the octree, if it has one */
	private synchronized void readLayerMap() {
		Path file = m_rootDir != null ? m_rootDir.resolve(LAYER_MAP_FILE_NAME) : null;
		if (file == null || !Files.isRegularFile(file))
			return;
		m_layerNames.clear();
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				int sep = line.indexOf(' ');
				if (sep > 0)
					m_layerNames.add(line.substring(sep + 1));
			}
		} catch (IOException e) {
			Rvlog.logger.error("Can't read the layer map " + file + ": " + e.getMessage());
		}
	}

	/** shows the window of the layers of the octree */
	public void layerMapWindows() {
		StringBuilder text = new StringBuilder();
		synchronized (this) {
			for (int i = 0; i < m_layerNames.size(); i++)
				text.append(i).append('\t').append(m_layerNames.get(i)).append('\n');
		}
		JTextArea area = new JTextArea(text.toString(), 20, 50);
		area.setEditable(false);
		JOptionPane.showMessageDialog(null, new JScrollPane(area), "Layers " + m_acquisitionKey, JOptionPane.INFORMATION_MESSAGE);
	}

	// ---------------------------------------------------------------------------------------------
	// export
	// ---------------------------------------------------------------------------------------------

	/**
	 * Writes the points inside the volumes to a text point cloud file (PTS or XYZ) in the user's
	 * (real) coordinates of the project, as the point cloud readers read them
	 * (RvPointCloudBaseSupportFields).
	 * @param filterQuality the point qualities of the stations; the octree points were filtered when indexed
	 * @return the number of points ("NB POINTS HR") and their box ("BOUNDING BOX"), null if the file
	 *         could not be written
	 */
	public RvConfigurationManager createPointCloudFile(List<RegionContainer> insideTheseVolumes, boolean bFilteredWithMask, int mask, Path pathOut,
			RvTask task, IRvProject project, IRvPointQualityFilter filterQuality, CloudFileFormat format) {
		if (m_octree == null || pathOut == null)
			return null;
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		getSpatialIndexingRecords(insideTheseVolumes, null, records, bFilteredWithMask, mask, IRvMutableSpatialIndexingRecord.Default::new, 1);
		if (project != null && project != m_project) {
			for (IRvSpatialIndexingRecord rec : records) {
				Points.Point3d p = IRvProject.common2Data(IRvProject.data2Common(rec.getCoordsD(), m_project), project);
				((IRvMutableSpatialIndexingRecord) rec).setCoord(p.x, p.y, p.z);
			}
		}
		return RvPointCloudBaseSupportFields.createPointCloudFile(records, pathOut, task, format);
	}

	/** the box of the points of the E57 files, in the data system */
	public static RvBoundingBox getGlobalBoundingBoxFromE57(List<E57Reader> readers) {
		RvBoundingBox bb = new RvBoundingBox();
		if (readers != null)
			for (E57Reader reader : readers) {
				RvBoundingBox bbReader = reader.getBB();
				if (RvBoundingBox.isValid(bbReader)) {
					bb.add(bbReader.min());
					bb.add(bbReader.max());
				}
			}
		return bb;
	}

	// ---------------------------------------------------------------------------------------------
	// properties and menus: those of the octree
	// ---------------------------------------------------------------------------------------------

	@Override
	public @NotNull Stream<IProperty> getAllPropertiesStream() {
		return m_octree != null ? m_octree.getAllPropertiesStream() : Stream.empty();
	}

	@Override
	public String contextDependentType() { return "OctreeSpatialIndexingHelper"; }

	@Override
	public Object invoke(String name, String... params) { return m_octree != null ? m_octree.invoke(name, params) : null; }

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		return m_octree != null ? m_octree.getContextualMenuItems(e) : new ArrayList<>();
	}
}
