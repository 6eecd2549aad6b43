package octree;

import java.util.Set;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvPickPointInfo;

/**
 * A component (a model) stored in the nodes of an octree that its bounding influence touches.
 */
public interface IRvOctreeComponent {

	/** the box of the data system this component may be seen in */
	RvBoundingBox getBoundingInfluence();

	String getName();

	/** the nodes of the octree that hold this component */
	Set<RvOctreeNode> getModelOctreeNodes();

	long id();

	RvPickPointInfo.UserDataType getUserDataType();

	/** the surface element hit by the ray, null when none closer than distanceMaxThreshold */
	IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dirRay, double distanceMaxThreshold);
}
