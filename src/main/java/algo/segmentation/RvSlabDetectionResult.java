package algo.segmentation;

import app.project.RvProject;

import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvMeshItem;

import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.model.primitives.RvPrimPolygon;

/**
 * The result of the propagation of a plane over the point cloud by slab areas.
 */
public class RvSlabDetectionResult
{
	/** The plane's local system */
	public RvCartesianSystem cartesian;
	/** The slabs of the plane, and their box in slab indices */
	public List<RvSlab2D_Boolean> formSlabs;
	public RvBoundingBox2D formBB;
	public double slabSize;
	public short halfNbSlabsPerAreaPerAxis;
	/** The searched areas by key "ix#iy", the seed area and the slab of the seed */
	public Map<String, RvSlabArea> searchAreaManager;
	public RvSlabArea pivotSlabArea;
	public RvSlab2D_Boolean pivotSlab;
	public RvProject refProject;
	/** The item showing the propagation on the fly, if any */
	public RvMeshItem meshItem;
	/** The outline found, with its holes */
	public RvPrimPolygon resultPolygon;
}
