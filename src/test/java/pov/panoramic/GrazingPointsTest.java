/*
 * Runs the OpenCL kernel that flags grazing points on a depth buffer with a known step, and checks
 * its two outputs. The first output flags the depth pixels next to a depth jump. The second marks
 * each pixel of the larger panoramic image that shows a flagged depth pixel. The depth image is
 * uploaded as packed ARGB ints, the kernel runs with one work item per depth pixel, and both flag
 * buffers are read back and compared on the host.
 */
package pov.panoramic;

import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.RvDepthBufferPano;

import tuples.Points;

/** The grazing points kernel of RvPanoResourcePack; needs an OpenCL device (.ci/run installs Debian's pocl). */
class GrazingPointsTest {

	@Test
	void pointsAtADepthStepAreFlaggedWithThePixelsOfTheImageThatShowThem() throws Exception {
		// The image is 2 × 64 + 2 × 4 = 136 pixels wide, twice the depth width plus a margin on
		// each side, and 2 × 32 = 64 pixels high.
		int depthW = 64, depthH = 32, margin = 4, imageW = 2 * depthW + 2 * margin, imageH = depthH * 2;
		// a wall 5 m away, with a recess 8 m away in columns 20 to 29, and no point in column 40 (no step there)
		RvDepthBufferPano.Writable db = new RvDepthBufferPano.Writable(new BufferedImage(depthW, depthH, BufferedImage.TYPE_INT_ARGB), DepthBufferVersion.FORMAT_V1);
		// Each point is written at the centre of its pixel (col + 0.5, row + 0.5); column 40 is
		// left empty.
		for (int row = 0; row < depthH; row++)
			for (int col = 0; col < depthW; col++)
				if (col != 40)
					db.writeMotorLocalCoordinatesFast(col >= 20 && col < 30 ? 8 : 5, col + 0.5, row + 0.5, DepthBufferPointQuality.STANDARD);

		RvGPUManager gpu = RvGPUManager.getInstance();
		assertNotNull(gpu.compileProgram("EliminatePoints"));
		RvKernel kernel = gpu.getKernel("identifiePointsRasants_Col_Row");
		// Four unsigned bytes per element match one packed ARGB int of the depth image.
		RvBuffer<IntBuffer> depth = gpu.createIntBuffer(depthW * depthH, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		RvBuffer<IntBuffer> depthFlags = gpu.createIntBuffer(depthW * depthH, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
		RvBuffer<IntBuffer> imgFlags = gpu.createIntBuffer(imageW * imageH, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
		// The raster's int array is copied as is, so the kernel reads the same bytes the depth
		// buffer stores.
		depth.write(((DataBufferInt) db.getData().getRaster().getDataBuffer()).getData());
		gpu.sendBuffer(depth, true);
		gpu.sendBuffer(depthFlags, true);
		gpu.sendBuffer(imgFlags, true);
		kernel.rewind();
		// a gap of 4 mm at 1 m, growing with the distance
		kernel.putArg(depth).putArg(depthFlags).putArg(imgFlags).putArg(depthW).putArg(depthH).putArg(imageW).putArg(imageH).putArg(margin)
				.putArg(0.004f).putArg(1f).putArg(1f);
		// One work item per depth pixel; the count goes through correctGlobalSize before the
		// launch.
		kernel.runKernel(0, gpu.correctGlobalSize(kernel, depthW * depthH), 0);
		gpu.receiveBuffer(depthFlags, true);
		gpu.receiveBuffer(imgFlags, true);

		for (int i = 0; i < depthW * depthH; i++) {
			int col = i % depthW;
			// Columns 19 and 20 flank the 5 m to 8 m step, and columns 29 and 30 flank the step
			// back. Columns 39 and 41, beside the empty column 40, must stay 0, so a missing point
			// is not taken as a step.
			boolean atStep = col == 19 || col == 20 || col == 29 || col == 30;
			assertEquals(atStep ? 1 : 0, depthFlags.getBuffer().get(i), "depth pixel " + i);
		}
		for (int y = 0; y < imageH; y++)
			for (int x = 0; x < imageW; x++) {
				// Each image pixel must carry exactly the flag of the depth pixel it maps to, with
				// the margin taken into account.
				Points.Point2i shown = RvUtilPano.srcColRow2destColRow_Panoramic(x, y, margin, imageW, 0, depthW);
				assertEquals(depthFlags.getBuffer().get(shown.y * depthW + shown.x), imgFlags.getBuffer().get(y * imageW + x), "image pixel " + x + ", " + y);
			}
	}
}
