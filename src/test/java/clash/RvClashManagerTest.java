/*
 * Checks RvClashManager's OpenCL collision kernel against the items' own signed distances.
 * clashFlags registers each item as a clash container, uploads the points as float4 values with w
 * = 1, runs the private runCollisionKernelOptimized by reflection and reads back one flag per
 * point. One test compares each flag's sign with the threshold for a box apart and a box
 * overlapping; the other checks the flag values for a box, a cylinder and a mesh together.
 */
package clash;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lorranix.RegionContainer;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;

/** Needs an OpenCL device (.ci/run installs Debian's pocl). */
class RvClashManagerTest {

	/**
	 * Shared by every test and set once before them.
	 */
	private static RvProject s_project;

	@BeforeAll
	static void project() {
		s_project = new RvProject("clash", Paths.get("target", "clash"), false);
		RvProjectManager.initMainProject(s_project, null, null);
	}

	private static RvGenericBoxItem box(double x0, double y0, double z0, double x1, double y1, double z1) {
		return new RvGenericBoxItem(null, s_project, new RvBoundingBox(new Point3d(x0, y0, z0), new Point3d(x1, y1, z1)));
	}

	/**
	 * the flags of the points against the items, through the clash manager's kernel call; the
	 * containers are orphans (as the fusion of a group) when asked
	 */
	private static float[] clashFlags(float[][] points, boolean bOrphans, RvDEItem... items) throws Exception {
		RvClashManager man = RvClashManager.getInstance();
		List<RegionContainer> conts = new ArrayList<>();
		// registered as the program does, once the buffers of the last list are on the device
		man.removeAll();
		// The volume buffers are made before any container is added.
		man.createVolBuffers();
		for (RvDEItem item : items) {
			RegionContainer cont = man.createClashContainer(item, item, bOrphans);
			man.addSourceElementContainers(item, List.of(cont));
			conts.add(cont);
		}
		RvGPUManager gpu = RvGPUManager.getInstance();
		assertNotNull(gpu.compileProgram("ClashDemo"));
		RvBuffer<FloatBuffer> rvbPoints = gpu.createFloatBuffer(points.length, CLType.CL_FLOAT, 4, CLMemory.Mem.READ_ONLY);
		RvBuffer<FloatBuffer> rvbFlags = gpu.createFloatBuffer(points.length, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
		for (float[] p : points)
			rvbPoints.getBuffer().put(p).put(1f);
		Method run = RvClashManager.class.getDeclaredMethod("runCollisionKernelOptimized", RvBuffer.class, List.class, int.class, RvBuffer.class, int.class);
		run.setAccessible(true);
		// Runs the kernel from offset 0 over every point; it must return true.
		assertEquals(true, run.invoke(man, rvbPoints, conts, 0, rvbFlags, points.length));
		float[] flags = new float[points.length];
		rvbFlags.getBuffer().get(flags);
		// The device buffers are released only after the flags have been copied out.
		gpu.releaseBuffer(rvbPoints);
		gpu.releaseBuffer(rvbFlags);
		return flags;
	}

	@Test
	void clashWithAnOverlappingItemIsFoundAndNotWithOneApart() throws Exception {
		// the points of the faces of a 2 m cube
		List<float[]> faces = new ArrayList<>();
		// 21 steps of 0.1 m per edge on both faces (0 and 2) of each of the three axes give
		// 21*21*3*2 = 2646 points, edge points repeated.
		for (int i = 0; i <= 20; i++)
			for (int j = 0; j <= 20; j++)
				for (int axis = 0; axis < 3; axis++)
					for (float side : new float[] { 0, 2 }) {
						float[] p = new float[3];
						p[axis] = side;
						p[(axis + 1) % 3] = i / 10f;
						p[(axis + 2) % 3] = j / 10f;
						faces.add(p);
					}
		float[][] points = faces.toArray(new float[0][]);

		// Every point has x at most 2, and this box starts at x = 3, so each point is at least 1 m
		// away.
		float[] apart = clashFlags(points, false, box(3, 0, 0, 4, 1, 1));
		for (float f : apart)
			assertEquals(0, f);

		// Covers the cube's corner from (1.5,1.5,1.5) to (2,2,2), so points on three of the faces
		// lie inside it.
		RvGenericBoxItem overlapping = box(1.5, 1.5, 1.5, 3, 3, 3);
		float[] flags = clashFlags(points, true, overlapping);
		int nbClashes = 0;
		for (int i = 0; i < points.length; i++) {
			double d = overlapping.distanceToSigned_raw(points[i][0], points[i][1], points[i][2]);
			// A point must be flagged exactly when its signed distance is at most
			// DEFAULT_THRESHOLD.
			assertEquals(d <= RvClashManager.DEFAULT_THRESHOLD, flags[i] > 0, "point " + i);
			nbClashes += flags[i] > 0 ? 1 : 0;
		}
		assertTrue(nbClashes > 0);
	}

	@Test
	void flagIsTheDistanceToTheClosestVolumeOverTheThreshold() throws Exception {
		RvGenericBoxItem box = box(0, 0, 0, 1, 2, 3);
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(null, s_project);
		cylinder.set_DUM(new Point3d(3, 0, 0), new Point3d(3, 0, 2), 0.5);
		cylinder.doneCreating_DUM();
		// a mesh is measured through the cells of its partition
		RvDEItem mesh = box(-3, -1, -1, -2, 1, 1).cloneAsMesh(true);
		RvDEItem[] items = { box, cylinder, mesh };

		// Seed 7 gives the same 3000 points on every run, spread over x -4..4, y -1.5..2.5 and z
		// -1..3.
		Random rnd = new Random(7);
		float[][] points = new float[3000][];
		for (int i = 0; i < points.length; i++)
			points[i] = new float[] { rnd.nextFloat() * 8 - 4, rnd.nextFloat() * 4 - 1.5f, rnd.nextFloat() * 4 - 1 };
		float[] flags = clashFlags(points, false, items);

		float threshold = RvClashManager.getInstance().getThreshold(), tolerance = RvClashManager.getInstance().getTolerance();
		int nbInside = 0, nbNear = 0;
		for (int i = 0; i < points.length; i++) {
			double d = Double.MAX_VALUE;
			for (RvDEItem item : items)
				d = Math.min(d, item.distanceToSigned_raw(points[i][0], points[i][1], points[i][2]));
			// A point beyond the threshold expects 0; otherwise the distance, with inside points
			// counted as 0, is divided by the threshold and raised to at least the tolerance. With
			// a threshold of 0.5, a point 0.25 away expects 0.5, and an inside point expects the
			// tolerance.
			double expected = d > threshold ? 0 : Math.max(Math.max(d, 0) / threshold, tolerance);
			assertEquals(expected, flags[i], 1e-3, "point " + i);
			nbInside += d <= 0 ? 1 : 0;
			nbNear += d > 0 && d <= threshold ? 1 : 0;
		}
		// Makes sure the sample reached both the inside case and the near-band case.
		assertTrue(nbInside > 0 && nbNear > 0);
	}
}
