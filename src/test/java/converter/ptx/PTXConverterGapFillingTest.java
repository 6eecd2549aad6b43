/*
 * Checks that PTXConverter's GPU gap filling gives the same result as its per-pixel loop. Two
 * RawDataManagers get identical random inputs: the cpu one is filled, and the gpu one is given
 * clones. Then the private processBlankPixelGreedily runs over every pixel of one, and
 * fillBlankPixels_UsingGPU runs on the other, both by reflection. The grey, RGB and mask arrays
 * must then match element for element.
 */
package converter.ptx;

import static org.junit.jupiter.api.Assertions.*;

import converter.RawDataManager;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The gap filling of the converter on the GPU against its loop; needs an OpenCL device (.ci/run installs Debian's pocl). */
class PTXConverterGapFillingTest {

	@Test
	void gpuFillsTheBlankPixelsAsTheGreedyLoop() throws Exception {
		// A 40×20 panorama over a 50×25 scan image.
		int width = 40, height = 20, imW = 50, imH = 25, neighborRange = 1, maskTolerance = 2;
		double maxToleranceInclinaison = 3;
		// Seed 11 makes the inputs the same on every run.
		Random rnd = new Random(11);
		RawDataManager gpu = new RawDataManager(), cpu = new RawDataManager();
		// Both managers get the same sizes, with utilHeight equal to the full height.
		for (RawDataManager rdm : new RawDataManager[] { gpu, cpu }) {
			rdm.widthDestination = width;
			rdm.heightDestination = height;
			rdm.utilHeight = height;
			rdm.widthOriginal = imW;
			rdm.heightOriginal = imH;
			rdm.originalRowIds = new int[width * height];
			rdm.originalColIds = new int[width * height];
			rdm.pointCloudMask = new boolean[width * height];
			rdm.bufferGreyDestination = new byte[width * height];
			rdm.bufferRgbDestination = new int[width * height];
			rdm.bufferGreyOriginal = new byte[imW * imH];
			rdm.bufferRgbOriginal = new int[imW * imH];
		}
		// the panorama holds the points of two pixels in three, their scan pixels following its own
		for (int i = 0; i < width * height; i++) {
			// nextInt(3) > 0 holds for 1 and 2, so about two pixels in three hold a point.
			boolean point = rnd.nextInt(3) > 0;
			// Blank pixels get -1 ids. Rows scale to the scan, so pixel row 10 maps to scan row
			// 10*25/20 = 12.
			cpu.originalRowIds[i] = point ? (i / width) * imH / height : -1;
			// Columns scale with a jitter of 0 or 1, so column 8 maps to scan column 8*50/40 = 10
			// or 11.
			cpu.originalColIds[i] = point ? (i % width) * imW / width + rnd.nextInt(2) : -1;
			cpu.pointCloudMask[i] = point;
			// A point's grey is 1..200, never 0, the value that blank pixels hold.
			cpu.bufferGreyDestination[i] = (byte) (point ? 1 + rnd.nextInt(200) : 0);
			cpu.bufferRgbDestination[i] = point ? rnd.nextInt() : 0;
		}
		for (int i = 0; i < imW * imH; i++) {
			cpu.bufferGreyOriginal[i] = (byte) rnd.nextInt(256);
			cpu.bufferRgbOriginal[i] = rnd.nextInt();
		}
		for (String field : new String[] { "originalRowIds", "originalColIds", "pointCloudMask", "bufferGreyDestination", "bufferRgbDestination",
				"bufferGreyOriginal", "bufferRgbOriginal" }) {
			Object array = RawDataManager.class.getField(field).get(cpu);
			// Clones each array, so the two runs share no data.
			RawDataManager.class.getField(field).set(gpu, array instanceof int[] a ? a.clone() : array instanceof byte[] b ? b.clone() : ((boolean[]) array).clone());
		}

		Method greedy = PTXConverter.class.getDeclaredMethod("processBlankPixelGreedily", int.class, int.class, int.class, int.class, int.class, int.class,
				int.class, boolean[].class, int[].class, int[].class, byte[].class, byte[].class, int[].class, int[].class, int.class, int.class, double.class);
		greedy.setAccessible(true);
		// Runs the loop over every pixel on the cpu arrays, column by column and every row within
		// a column.
		for (int col = 0; col < width; col++)
			for (int row = 0; row < height; row++)
				greedy.invoke(null, row, col, height, width, height, imW, imH, cpu.pointCloudMask, cpu.originalRowIds, cpu.originalColIds,
						cpu.bufferGreyOriginal, cpu.bufferGreyDestination, cpu.bufferRgbOriginal, cpu.bufferRgbDestination, neighborRange, maskTolerance,
						maxToleranceInclinaison);
		Method onGPU = PTXConverter.class.getDeclaredMethod("fillBlankPixels_UsingGPU", tasks.RvTask.class, float.class, RawDataManager.class, int.class, int.class,
				double.class, java.util.ArrayList.class);
		onGPU.setAccessible(true);
		// Passes a null task and list, with a progress weight of 1.
		onGPU.invoke(new PTXConverter(), null, 1f, gpu, maskTolerance, neighborRange, maxToleranceInclinaison, null);

		assertArrayEquals(cpu.bufferGreyDestination, gpu.bufferGreyDestination);
		assertArrayEquals(cpu.bufferRgbDestination, gpu.bufferRgbDestination);
		assertArrayEquals(cpu.pointCloudMask, gpu.pointCloudMask);
	}
}
