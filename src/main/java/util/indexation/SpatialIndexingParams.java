package util.indexation;

import io.files.E57Reader;
import io.workorder.SourceType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import resource.RvDepthBuffer;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.picking.IRvPointQualityFilter;

/**
 * The settings of a spatial indexing (octree generation): its sources, its folder, the octree
 * grid and precision, the point record format and the concatenation of the node files.
 */
public class SpatialIndexingParams {

	// sources
	/** the E57 files to index, for the E57 source type */
	public List<E57Reader> readerListE57 = null;
	/** the project folder whose locators are indexed */
	public Path locatorSourcePath = null;
	public SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;
	public String acquisitionKey = "";
	public Points.Point2d origin = new Points.Point2d(0, 0);
	public double pointSpacingInMeter = 0;
	/** the points kept, all by default */
	public Predicate<IRvSpatialIndexingRecord> filter = p -> true;
	public IRvPointQualityFilter filterPointQuality = null;
	public RvDepthBuffer.DepthBufferVersion m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat;
	/** locators indexed band by band of distance */
	public boolean treatLocatorsConcentrically = false;
	/** the simplified box of a locator: its position enlarged by its max distance */
	public boolean useSimplifiedLocatorBB = true;
	/** the box of the octree, computed from the sources when not valid */
	public RvBoundingBox imposedBoundingBox = null;

	// destination
	public Path indexationDir = Paths.get(System.getProperty("java.io.tmpdir"));
	/** node files of the flat octree per sub folder */
	public int filesPerDir = 1000;
	public long m_iMaxFileSize = 2147483648L;
	/** bytes kept at the start of each concatenated file for its header */
	public long m_iReserveHeaderSize = 5242880L;
	public Date m_dateCreated = new Date();
	/** where the steps of the indexing are told */
	public Consumer<String> whereToLog = System.out::println;

	// octree
	public int gridSize = 200;
	/** side of a cell of the deepest nodes, in metres */
	public float limitGranularity = 3e-3f;
	/** precision of the stored coordinates, in metres */
	public float fPosPrecision = 1e-3f;
	public boolean bDecimation = true;
	public boolean dynamicallyCutGranularity = false;
	/** nodes with more points get their own file in the flat octree */
	public long writeMin = 200;
	public int parallelThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
	public short m_iMaxStationID = 0;

	// concatenation
	public int endDepthOfTopConcat = 4;
	public int concatenateStep = 2;
	public int concatenationMethodTypeInt = 1;

	// records
	public RvPointRecordMeta m_rangedMeta = null;
	/** the format of the records of the root, which the flat octree is written with */
	public IRvSpatialIndexingFormat m_rootRecordFormat = null;

	/** max distance from a locator of its indexed points, in metres */
	private int m_iDefaultMaxDistance = 50;
	/** max distances of the locators whose name starts with a prefix */
	private final Map<String, Integer> m_maxDistanceByPrefix = new LinkedHashMap<>();

	public void setDefaultMaxDistance(int maxDistance) {
		m_iDefaultMaxDistance = maxDistance;
	}

	/** an empty prefix sets nothing */
	public void setMaxDistanceForPrefix(String prefix, int maxDistance) {
		if (prefix != null && !prefix.isEmpty())
			m_maxDistanceByPrefix.put(prefix, maxDistance);
	}

	/** @return the max distance of the locator of that name, the default one if no prefix matches */
	public int getMaxDistance(String locatorName) {
		if (locatorName != null)
			for (Map.Entry<String, Integer> entry : m_maxDistanceByPrefix.entrySet())
				if (locatorName.startsWith(entry.getKey()))
					return entry.getValue();
		return m_iDefaultMaxDistance;
	}
}
