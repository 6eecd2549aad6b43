package util.model.primitives;

import util.orga.RvConfigurationManager;

/**
 * The reading state of a mesh primitive while its lines are parsed from a plant model file: the
 * kind of line expected next, the counters of groups, faces and points, and the tables that merge
 * identical vertices and normals ("x#y#z" to index).
 */
public class RvPrimIndexedMeshRvmIoManager {

	public String io_expectedInputLineType = "";
	public int io_nbGroups = 0;
	public int io_currGroupIndex = -1;
	public int io_currGroupNbFacesTotal = 0;
	public int io_currFaceIndex = 0;
	public int io_currFaceNbPointsTotal = 0;
	public int io_currPointIndex = 0;
	public int io_currUniquePointLastIndex = -1;
	public int io_currUniqueNormalLastIndex = -1;
	public RvConfigurationManager io_vertexManager = new RvConfigurationManager();
	public RvConfigurationManager io_normalManager = new RvConfigurationManager();
}
