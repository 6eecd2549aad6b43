/*
 * A green record is first drawn red in the geometry's colour array. After updateVisualFlags
 * receives a Clashes built from an empty node, the point shows its own green again.
 */
package util.pointcloud;

import static org.junit.jupiter.api.Assertions.*;

import clash.Clashes;

import java.util.stream.Stream;

import octree.RvOctreeNode;

import org.jogamp.java3d.PointArray;
import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;

class RvPointCloudGeometryTest {

	@Test
	void pointTakesBackItsColourOnceItsClashIsCleared() {
		System.setProperty("j3d.rend", "noop"); // Java 3D without a display, as the headless tests run it
		IRvMutableSpatialIndexingRecord.Default green = new IRvMutableSpatialIndexingRecord.Default();
		green.setColor(0x00FF00);
		RvPointCloudGeometry geometry = new RvPointCloudGeometry(Stream.<IRvSpatialIndexingRecord>of(green), 1, new float[] {0.5f}, false, false, 1);
		PointArray array = geometry.getGeometryArray(false);
		float[] colour = new float[3];
		array.getColors(0, colour);
		// Colours are read as floats from 0 to 1, so red reads {1,0,0} and the stored 0x00FF00
		// later reads {0,1,0}.
		assertArrayEquals(new float[] {1, 0, 0}, colour);

		// the node's clashes are cleared, as setFlagArray(null) hands them on
		geometry.updateVisualFlags(new Clashes(new RvOctreeNode(new RvBoundingBox()), null, null));
		array.getColors(0, colour);
		assertArrayEquals(new float[] {0, 1, 0}, colour);
	}
}
