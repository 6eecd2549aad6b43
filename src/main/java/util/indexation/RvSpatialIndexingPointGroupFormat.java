package util.indexation;

import util.images.IRvFileExt;

/**
 * The layouts of a spatial index folder: the name of its main header, of its index files and the
 * extension of its raw data blocks, and the record format class of its points.
 */
public enum RvSpatialIndexingPointGroupFormat {
	/** binary octree: the main header holds the node index and the small nodes (a flat octree's
	 *  bigger nodes are in group_N/ID.msr), the further files of a concatenated one the rest */
	OCTREE_V1("octree" + RvOctreeSerializer.EXT_MSO.getDotExt(), "octree_%d" + RvOctreeSerializer.EXT_MSO.getDotExt(), RvOctreeSerializer.EXT_MSR),
	/** the same files, as the concatenation writes them, read back as OCTREE_V1 */
	FORMAT_POINT_CLOUD_DEFAULT("octree" + RvOctreeSerializer.EXT_MSO.getDotExt(), "octree_%d" + RvOctreeSerializer.EXT_MSO.getDotExt(), RvOctreeSerializer.EXT_MSR);

	private final String m_mainHeaderFileName;
	private final String m_indexFilePattern;
	private final IRvFileExt.RvFileExt m_rawFlatExt;

	RvSpatialIndexingPointGroupFormat(String mainHeaderFileName, String indexFilePattern, IRvFileExt.RvFileExt rawFlatExt) {
		m_mainHeaderFileName = mainHeaderFileName;
		m_indexFilePattern = indexFilePattern;
		m_rawFlatExt = rawFlatExt;
	}

	public String getMainHeaderFileName() { return m_mainHeaderFileName; }

	/** name of the index file number iFile: the first is the main header, which indexes all nodes */
	public String getIndexFileName(int iFile) { return iFile == 0 ? m_mainHeaderFileName : String.format(m_indexFilePattern, iFile); }

	public IRvFileExt.RvFileExt getRawFlatExt() { return m_rawFlatExt; }

	/** the record format class of the points */
	public Class<? extends IRvSpatialIndexingFormat> getFormatClass() { return RvSpatialIndexingPointFormats.OCTREE_V1.class; }
}
