/*
 * Compiles the benchmark OpenCL programs on the shared GPU manager and checks each kernel against
 * the same computation done in Java. The kernels cover a chain of scalar add, multiply and
 * per-group reduction, three condition kernels, and two point-in-volume pixel selections over a
 * synthetic panoramic depth buffer. compile clears the manager's program and source before each
 * build, and every test starts with a compile. Buffers are filled on the host, sent with blocking
 * calls, used by the kernel, then read back with blocking calls.
 */
package gpu.computing;

import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.opencl.CLMemory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.RvDepthBufferPano;

import tuples.Points.Point3d;

/** The programs of the benchmarks; needs an OpenCL device (.ci/run installs Debian's pocl). */
class RvBenchmarkGPUTest {

	private static RvGPUManager s_gpu;

	/**
	 * Releases the previous program and source, so each build holds only the given files and the
	 * one define; every file must be appended and the build must give a non-null program.
	 */
	private static void compile(String name, String define, String value, String... files) {
		s_gpu = RvGPUManager.getInstance();
		s_gpu.releaseProgram();
		s_gpu.releaseCode();
		s_gpu.addDefine(define, value);
		for (String file : files)
			assertTrue(s_gpu.appendSourceCode(file));
		assertNotNull(s_gpu.compileCode(name));
	}

	/**
	 * Creates a buffer with one int per element, fills it on the host and sends it before
	 * returning, so the kernel sees the values.
	 */
	private static RvBuffer<IntBuffer> ints(int[] values, CLMemory.Mem flag) throws Exception {
		RvBuffer<IntBuffer> rvb = s_gpu.createIntBuffer(values.length, CLType.CL_INT, 1, flag);
		rvb.write(values);
		s_gpu.sendBuffer(rvb, true);
		return rvb;
	}

	/**
	 * Reads the buffer back with a blocking call, then copies its whole capacity into a new array.
	 */
	private static int[] read(RvBuffer<IntBuffer> rvb) {
		s_gpu.receiveBuffer(rvb, true);
		int[] out = new int[rvb.capacity()];
		rvb.getBuffer().get(out);
		return out;
	}

	@Test
	void chainedOperationsAndReductionGiveTheSumsOfTheirLoops() throws Exception {
		compile("runBenchReduce", "UTIL", "1", "GPU_Bench.cl");
		int n = 4096, group = 256;
		int[] src = new int[n];
		for (int i = 0; i < n; i++)
			src[i] = i % 7 - 3;
		RvBuffer<IntBuffer> data = ints(src, CLMemory.Mem.READ_WRITE);
		RvBuffer<IntBuffer> partialSums = ints(new int[n / group], CLMemory.Mem.WRITE_ONLY);
		RvKernel add = s_gpu.getKernel("scalarAdd"), mult = s_gpu.getKernel("benchMult"), reduce = s_gpu.getKernel("reduceSum");
		add.rewind();
		// The order matters: scalarAdd with 1 runs before benchMult with 2, so each element
		// becomes (v + 1) * 2 and not v * 2 + 1. reduceSum then writes one sum for each work group
		// of 256 into partialSums.
		add.putArg(1).putArg(data).runKernel(0, n, group);
		mult.rewind();
		mult.putArg(2).putArg(data).runKernel(0, n, group);
		reduce.rewind();
		reduce.putArg(data).putArg(partialSums).putNullArg(group).runKernel(0, n, group);
		int[] sums = read(partialSums);
		// 4096 / 256 = 16 partial sums, each compared with the Java sum of (src[i] + 1) * 2 over
		// its 256 elements.
		for (int g = 0; g < n / group; g++) {
			int expected = 0;
			for (int i = g * group; i < (g + 1) * group; i++)
				expected += (src[i] + 1) * 2;
			assertEquals(expected, sums[g], "group " + g);
		}
	}

	@Test
	void conditionKernelsComputeWhatTheirLoopsDo() throws Exception {
		compile("BenchCond", "VAR", "2", "GPU_BenchCond.cl");
		// A 70 × 20 grid gives 1400 work items, with input values cycling through -1, 0, 1, 2, 3.
		int W = 70, H = 20, n = W * H;
		int[] src = new int[n];
		for (int i = 0; i < n; i++)
			src[i] = i % 5 - 1;
		RvBuffer<IntBuffer> in = ints(src, CLMemory.Mem.READ_WRITE), out = ints(new int[n], CLMemory.Mem.WRITE_ONLY);
		for (String name : new String[] { "benchNoCondition", "benchCondition", "benchCondCrazy" }) {
			RvKernel kernel = s_gpu.getKernel(name);
			kernel.rewind();
			kernel.putArg(W).putArg(H).putArg(in).putArg(out).runKernel(0, n, 0);
			int[] dest = read(out);
			for (int i = 0; i < n; i++) {
				int v = src[i], expected = switch (name) {
					case "benchNoCondition" -> v * 2;
					case "benchCondition" -> v == 1 ? 2 : 0;
					// For benchCondCrazy, an even i doubles a positive v or negates any other v;
					// otherwise an i divisible by 3 gives v + 2; otherwise the first column and
					// the last row give 0 and all else doubles. For example, i = 9 has v = 3 and
					// gives 5, and i = 70 has v = -1 and gives 1.
					default -> i % 2 == 0 ? (v > 0 ? v * 2 : -v) : i % 3 == 0 ? v + 2 : (i % W == 0 || i / W == H - 1) ? 0 : v * 2;
				};
				assertEquals(expected, dest[i], name + " " + i);
			}
		}
	}

	private static RvDepthBufferPano.Writable depthBuffer(int W, int H) {
		// Compiles the volume kernels from five source files. In the depth buffer, every 11th
		// pixel is left with no point, and each other pixel i gets the value 1 + i % 5 written at
		// its pixel centre.
		compile("runContains", "NULL", "0", "GPU_Util.cl", "GPU_KERNEL_IdentifyImpactedPixels1.cl", "GPU_DistanceTo.cl", "GPU_Demolition.cl", "GPU_Collision.cl");
		RvDepthBufferPano.Writable db = new RvDepthBufferPano.Writable(new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB), DepthBufferVersion.FORMAT_V1);
		for (int i = 0; i < W * H; i++)
			if (i % 11 != 0)
				db.writeMotorLocalCoordinatesFast(1 + (i % 5), i % W + 0.5, i / W + 0.5, DepthBufferPointQuality.STANDARD);
		return db;
	}

	@Test
	void impactedPixelsAreThoseWhosePointLiesInASphere() throws Exception {
		int W = 128, H = 64;
		RvDepthBufferPano.Writable db = depthBuffer(W, H);
		// the volumes of RvBenchmarkGPU.runContains: a count, then class ID, number of floats, centre and radius of spheres
		float[][] spheres = { { 2, 0, 0, 1.5f }, { 0, 0, 0.5f, 0.4999f } };
		// The size is counted in 4-byte units: 1 for the count, then 6 per sphere, which are two
		// ints followed by centre x, y, z and the radius.
		RvBuffer<ByteBuffer> vols = s_gpu.createByteBuffer(1 + 6 * spheres.length, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		vols.getBuffer().putInt(spheres.length);
		for (float[] s : spheres)
			vols.getBuffer().putInt(3408).putInt(4).putFloat(s[0]).putFloat(s[1]).putFloat(s[2]).putFloat(s[3]);
		// dest must get the pixel's depth where its point lies in a sphere and 0 everywhere else.
		RvBuffer<FloatBuffer> dest = s_gpu.createFloatBuffer(W * H, CLType.CL_FLOAT, 1, CLMemory.Mem.WRITE_ONLY);
		RvBuffer<IntBuffer> depth = s_gpu.createIntBuffer(W * H, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		RvBuffer<ByteBuffer> records = s_gpu.createStructBuffer(W * H, RvGPUManager.STPIXELRECORD, CLMemory.Mem.READ_WRITE);
		RvBuffer<FloatBuffer> mtx = s_gpu.createMatrixBuffer((tuples.Matrices.Mat4f) null);
		// The image's int pixels are copied as they are into a buffer typed as four unsigned chars
		// per element.
		depth.write(((DataBufferInt) db.getData().getRaster().getDataBuffer()).getData());
		for (RvBuffer<?> rvb : new RvBuffer<?>[] { vols, depth, mtx })
			s_gpu.sendBuffer(rvb, true);
		RvKernel kernel = s_gpu.getKernel("identifyImpactedPixels");
		kernel.rewind();
		kernel.putArg(dest).putArg(depth).putArg(vols).putArg(records).putArg(mtx).putArg(W).putArg(H);
		kernel.runKernel(0, s_gpu.correctGlobalSize(kernel, W * H), 0);
		s_gpu.receiveBuffer(dest, true);
		Point3d P = new Point3d();
		int nbImpacted = 0;
		for (int i = 0; i < W * H; i++) {
			// getCoordinates is false for the empty pixels, so they are expected to give 0
			// whatever the spheres are.
			boolean hasPoint = db.getCoordinates(null, i % W, i / W, null, P), inSphere = false;
			for (float[] s : spheres)
				inSphere |= hasPoint && P.distance(new Point3d(s[0], s[1], s[2])) <= s[3];
			assertEquals(inSphere ? (float) db.getDepth(i % W, i / W) : 0, dest.getBuffer().get(i), 1e-4, "pixel " + i);
			nbImpacted += inSphere ? 1 : 0;
		}
		// At least one pixel must be hit, so the comparison above is not just all zeros matching
		// all zeros.
		assertTrue(nbImpacted > 0);
	}

	@Test
	void theHalfSizedRunSelectsThePixelsWhosePointLiesInAVolume() throws Exception {
		int W = 128, H = 64;
		RvDepthBufferPano.Writable db = depthBuffer(W, H);
		// the call of RvBenchmarkGPU.runContains("selectPixelsIntersectingVolList2"), on a box (half sizes u, v, height)
		float[] box = { 2.5f, 1.5f, 0.7f };
		// 1 + 3 + 3 units: the volume count, three ints of volume header (class ID, 1, number of
		// floats), then the three half sizes.
		RvBuffer<ByteBuffer> vols = s_gpu.createByteBuffer(1 + 3 + box.length, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		vols.getBuffer().putInt(1).putInt(3431).putInt(1).putInt(box.length).putFloat(box[0]).putFloat(box[1]).putFloat(box[2]);
		float[] identity = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		// 33 floats: two 4×4 identity matrices followed by one final 1.
		RvBuffer<FloatBuffer> matrices = s_gpu.createFloatBuffer(33, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
		matrices.getBuffer().put(identity).put(identity).put(1f);
		RvBuffer<FloatBuffer> flags = s_gpu.createFloatBuffer(W * H, CLType.CL_FLOAT, 1, CLMemory.Mem.WRITE_ONLY);
		RvBuffer<IntBuffer> depth = s_gpu.createIntBuffer(W * H, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		RvBuffer<ByteBuffer> records = s_gpu.createStructBuffer(W * H, RvGPUManager.STPIXELRECORD, CLMemory.Mem.READ_WRITE);
		RvBuffer<FloatBuffer> mtx = s_gpu.createMatrixBuffer((tuples.Matrices.Mat4f) null);
		depth.write(((DataBufferInt) db.getData().getRaster().getDataBuffer()).getData());
		for (RvBuffer<?> rvb : new RvBuffer<?>[] { vols, depth, mtx, matrices })
			s_gpu.sendBuffer(rvb, true);
		RvKernel kernel = s_gpu.getKernel("selectPixelsIntersectingVolList2");
		kernel.rewind();
		kernel.putArg(flags).putArg(records).putArg(depth).putArg(vols).putArg(mtx).putArg(matrices).putArg(W).putArg(H);
		// Only W*H/2 work items are launched, yet the flags of all W*H pixels are checked below.
		kernel.runKernel(0, s_gpu.correctGlobalSize(kernel, W * H / 2), 0);
		s_gpu.receiveBuffer(flags, true);
		Point3d P = new Point3d();
		int nbSelected = 0;
		for (int i = 0; i < W * H; i++) {
			// u along x, the height along y, v along z
			boolean inBox = db.getCoordinates(null, i % W, i / W, null, P) && Math.abs(P.x) <= box[0] && Math.abs(P.y) <= box[2] && Math.abs(P.z) <= box[1];
			assertEquals(inBox ? 1 : 0, flags.getBuffer().get(i), "pixel " + i);
			nbSelected += inBox ? 1 : 0;
		}
		// Some pixels are selected, but fewer than the 10 in 11 that hold a point, so the box
		// neither misses every point nor takes them all.
		assertTrue(nbSelected > 0 && nbSelected < W * H * 10 / 11);
	}
}
