/*
 * Builds 20000 noisy points on a tilted pipe and runs the GPU ring search from a pivot on its
 * axis. The single ring found must have the pipe's radius, an axis parallel to the pipe and a
 * centre on that axis.
 */
package algo.detection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvTriplet;
import util.indexation.IRvSpatialIndexingRecord;

/** Needs an OpenCL device (.ci/run installs Debian's pocl). */
class RvAlgoCylinderDetectionGPUTest {

	@Test
	void ringOfATiltedPipeIsFoundWithItsAxisAndRadius() {
		// a pipe of radius 0.15 m, its axis through (1, 2, 3) along (0.2, 0, 1), scanned with 1 mm of noise
		Random rnd = new Random(5);
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		for (int i = 0; i < 20000; i++) {
			// z spans [-0.6, 0.6] along the pipe, and the radius carries 1 mm of Gaussian noise.
			double angle = rnd.nextDouble() * 2 * Math.PI, z = rnd.nextDouble() * 1.2 - 0.6, r = 0.15 + rnd.nextGaussian() * 0.001;
			// Each point's x is shifted by 0.2 z, which tilts the axis to (0.2, 0, 1) through (1,
			// 2, 3).
			records.add(new IRvSpatialIndexingRecord.Coord3D(1 + r * Math.cos(angle) + 0.2 * z, 2 + r * Math.sin(angle), 3 + z));
		}
		// The pivot passed is the axis point (1, 2, 3), and Math.PI / 6 is 30 degrees.
		List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circles = RvAlgoCylinderDetectionGPU.seekCylinderRingUsingGPU(records, null, 1.01,
				null, new Points.Point3d(1, 2, 3), -1, -0.4, false, new Vectors.Vector3f(0, 0, 1), Math.PI / 6, true, false, null, null, null, "", "");

		assertNotNull(circles);
		assertEquals(1, circles.size());
		Points.Point3d centre = circles.get(0).getFirst();
		Vectors.Vector3d axis = circles.get(0).getSecond();
		assertEquals(0.15, circles.get(0).getThird(), 0.005);
		// The reference is (0.2, 0, 1) divided by its length √1.04 ≈ 1.0198. An absolute dot
		// product above cos 2° ≈ 0.99939 accepts either orientation within 2 degrees.
		assertTrue(Math.abs(axis.dot(new Vectors.Vector3d(0.2 / Math.sqrt(1.04), 0, 1 / Math.sqrt(1.04)))) > Math.cos(Math.toRadians(2)));
		// The centre may sit anywhere along the axis, so x is compared with the axis line at the
		// centre's own z. For example, at z = 3.5 the expected x is 1 + 0.2 × 0.5 = 1.1.
		assertEquals(1 + 0.2 * (centre.z - 3), centre.x, 0.01);
		assertEquals(2, centre.y, 0.01);
	}
}
