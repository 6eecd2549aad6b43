package util.indexation;

import util.images.IRvFileExt;

/**
 * The layouts of a spatial index folder: the name of its main header, of its index files and the
 * extension of its raw data blocks, and the record format class of its points.
 */
public enum RvSpatialIndexingPointGroupFormat {
	/** binary octree: one header, node blocks concatenated in data files */
	OCTREE_V1("octree" + RvOctreeSerializer.EXT_MSO.getDotExt(), "octree_%d.idx", RvOctreeSerializer.EXT_MSR),
	/** flat point cloud: one header, the points in raw files */
	FORMAT_POINT_CLOUD_DEFAULT("cloud" + RvOctreeSerializer.EXT_MSO.getDotExt(), "cloud_%d.idx", RvOctreeSerializer.EXT_MSR);

	private final String m_mainHeaderFileName;
	private final String m_indexFilePattern;
	private final IRvFileExt.RvFileExt m_rawFlatExt;

	RvSpatialIndexingPointGroupFormat(String mainHeaderFileName, String indexFilePattern, IRvFileExt.RvFileExt rawFlatExt) {
		m_mainHeaderFileName = mainHeaderFileName;
		m_indexFilePattern = indexFilePattern;
		m_rawFlatExt = rawFlatExt;
	}

	public String getMainHeaderFileName() { return m_mainHeaderFileName; }

	/** name of the index file number iFile */
	public String getIndexFileName(int iFile) { return String.format(m_indexFilePattern, iFile); }

	public IRvFileExt.RvFileExt getRawFlatExt() { return m_rawFlatExt; }

	/** the record format class of the points */
	public Class<? extends IRvSpatialIndexingFormat> getFormatClass() { return RvSpatialIndexingPointFormats.OCTREE_V1.class; }
}
