/*
 * Exercises the projector's OpenCL paths for a demolition patch. A synthetic panoramic depth
 * buffer holds a box in front of a 4 m sphere. From it a flag mask is built of the pixels whose
 * point lies inside the box. Hand-written point records are then flattened and drawn into depth
 * and colour images, and the result is checked pixel by pixel. The Station subclass ties the
 * projector to a real project and locator 1. The second test runs the blank-pixel fill kernel and
 * requires it to match the host routine bit for bit.
 */
package pov.panoramic;

import static org.junit.jupiter.api.Assertions.*;

import app.project.RvProject;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;

import demolition.DemoContainer;
import demolition.RvDemoManager;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvKernel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lorranix.RegionContainer;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctree;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.RvDepthBufferPano;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.images.RvUtilImage;

/** Needs an OpenCL device (.ci/run installs Debian's pocl). */
class RvProjectorTest {

	/**
	 * The size of every station depth buffer and output image in the demolition test.
	 */
	private static final int W = 256, H = 128;

	/** a station at the origin of the project */
	private static class Station extends RvProjector {
		private final RvProject m_project;

		Station(RvProject project) { m_project = project; }

		@Override public boolean isVirtual() { return false; }
		@Override protected RvProject getRelatedProject() { return m_project; }
		@Override protected int getMyLocatorID() { return 1; }
	}

	/** the unit direction of the centre of a pixel, as the depth buffers of the stations */
	private static Point3d direction(int col, int row) {
		// The column runs backwards over the full turn: col 255 gives theta = 0.5 × 2π / 256. Row
		// 0 gives phi = (0.5 − 0.5/128)π ≈ 1.559, nearly straight up, and y = sin(phi) is positive
		// for every row above the middle.
		double theta = (W - 1 - (col + 0.5)) * 2 * Math.PI / W, phi = (0.5 - (row + 0.5) / H) * Math.PI;
		return new Point3d(-Math.cos(phi) * Math.cos(theta), Math.sin(phi), Math.cos(phi) * Math.sin(theta));
	}

	@Test
	void demolitionMarksThePixelsThatTheItemCoversAndDrawsWhatLiesBehind() throws Exception {
		RvProject project = new RvProject("demolition", Paths.get("target", "demolition"), false);
		RvProjectManager.initMainProject(project, null, null);
		RvGenericBoxItem box = new RvGenericBoxItem(null, project, new RvBoundingBox(new Point3d(-1, 2, -1), new Point3d(1, 3, 1)));
		RvDemoManager demoMan = RvDemoManager.getInstance();
		List<RegionContainer> conts = new ArrayList<>();
		// The campaign reads this list, so containers added to it later are seen without another
		// call.
		assertTrue(demoMan.setContList(conts));
		// the item joins the campaign once the (empty) list of volumes is on the device
		conts.add(new DemoContainer(box, project, RvDemoManager.DEMO_STATUS.PLANNED));
		// The volumes are marked dirty after the container is added, so it reaches the device with
		// the next upload.
		demoMan.setVolsDirtyOCL();
		demoMan.setProjectionTypeOverride(RvDemoManager.OctreeProjectionType.DEMO_PATCH);

		// the station sees a wall 4 m around it, and the box in front of it
		RvDepthBufferPano.Writable db = new RvDepthBufferPano.Writable(new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB), DepthBufferVersion.FORMAT_V1);
		for (int row = 0; row < H; row++)
			for (int col = 0; col < W; col++) {
				Point3d dir = direction(col, row);
				// An upward ray is scaled to reach y = 2.001, just above the box's lower face at y
				// = 2. It stays in the box only while |x| and |z| ≤ 1, which puts it at most √6 ≈
				// 2.45 m away; every other ray takes the 4 m wall.
				double t = dir.y > 0 ? 2.001 / dir.y : 4;
				Point3d P = new Point3d(dir);
				P.scale(t);
				db.writeMotorLocalCoordinatesFast(box.contains_raw(P.x, P.y, P.z) ? t : 4, col + 0.5, row + 0.5, DepthBufferPointQuality.STANDARD);
			}

		Station station = new Station(project);
		IRvNotifProgress notif = new ConsoleNotification(true);
		BufferedImage irgb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB), depth = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		// The projector starts with the two output images and an UNKNOWN status, which the later
		// draw must overwrite.
		assertTrue(station.init(null, new RvProjector.ProjectionResult(irgb, depth, null, ErrorCodes.UNKNOWN)).isSuccess());
		assertEquals(ErrorCodes.SUCCESS, station.getFlagMaskOCL(db, notif));

		// The flags live on the device after getFlagMaskOCL, so they are read back before the host
		// check.
		station.getGPUManager().receiveBuffer(station.m_rvbDepthFlags, true);
		FloatBuffer flags = station.m_rvbDepthFlags.getBuffer();
		Point3d P = new Point3d();
		int nbSelected = 0;
		for (int i = 0; i < W * H; i++) {
			// getCoordinates returns false on an empty pixel, so such a pixel must end unflagged.
			boolean inBox = db.getCoordinates(null, i % W, i / W, null, P) && box.contains_raw(P.x, P.y, P.z);
			assertEquals(inBox, flags.get(i) > 0, "pixel " + i);
			nbSelected += flags.get(i) != 0 ? 1 : 0;
		}
		assertTrue(nbSelected > 0);

		// the points of the wall, those of the box and some farther are projected: the wall is drawn
		// in the selected pixels, and nothing elsewhere
		RvPointCloudOctree octree = new RvPointCloudOctree(bb -> null) {};
		octree.setProject(project);
		// The record buffer checked below is filled by hand only after this call has returned.
		assertTrue(demoMan.createStationPositions(octree, null, station.getStationIndex()));
		ByteBuffer records = station.m_rvbRecordList.getBuffer();
		records.rewind();
		for (int row = 0; row < H; row++)
			for (int col = 0; col < W; col++)
				for (double t : new double[] { 6, 4, 2.5 / Math.max(direction(col, row).y, 1e-3) }) {
					Point3d p = direction(col, row);
					p.scale(t);
					// Each record is 20 bytes (three floats, an ARGB int and an int 1), which is
					// why position() / 20 gives the record count.
					records.putFloat((float) p.x).putFloat((float) p.y).putFloat((float) p.z).putInt(t == 4 ? 0xFFFF0000 : 0xFF00FF00).putInt(1);
				}
		// flattenPixels is private, so it is reached through reflection.
		Method flatten = RvProjector.class.getDeclaredMethod("flattenPixels", int.class, Dimension.class, IRvNotifProgress.class);
		flatten.setAccessible(true);
		assertEquals(ErrorCodes.SUCCESS, flatten.invoke(station, records.position() / 20, new Dimension(W, H), notif));
		assertEquals(ErrorCodes.SUCCESS, station.drawPixelRecords(depth, irgb, notif));
		RvDepthBufferPano patch = RvDepthBufferPano.create(depth, DepthBufferVersion.FORMAT_V1);
		for (int i = 0; i < W * H; i++) {
			if (flags.get(i) != 0) {
				// Every flagged ray has y ≥ 0.816, so its 2.5/y point lies at most about 3.06 m
				// away. Yet the drawn depth is the 4 m wall, within 2 mm, with an opaque colour.
				assertEquals(4, patch.getDepth(i % W, i / W), 2e-3, "pixel " + i);
				assertEquals(0xFF, irgb.getRGB(i % W, i / W) >>> 24);
			} else
				assertEquals(0, irgb.getRGB(i % W, i / W));
		}
	}

	@Test
	void blankPixelsTakeTheMeanOfTheirNeighboursAsRvUtilImage() throws Exception {
		Station station = new Station(new RvProject("blank", Paths.get("target", "blank"), false));
		assertNotNull(station.getGPUManager().compileProgram("ClashDemo"));
		int w = 40, h = 20, range = 3;
		// The fixed seed gives the same roughly 60 % known pattern on every run.
		Random rnd = new Random(3);
		int[] pixels = new int[w * h];
		boolean[] known = new boolean[w * h];
		for (int i = 0; i < pixels.length; i++)
			if (rnd.nextFloat() < 0.6f) {
				// Setting bit 24 makes a known pixel's alpha non-zero, whatever random int was
				// drawn.
				pixels[i] = rnd.nextInt() | 0x01000000;
				known[i] = true;
			}
		int[] expected = pixels.clone();
		// The mask is cloned so the host routine works on its own copy, apart from the array
		// uploaded below.
		RvUtilImage.fillBlankPixelsFromNeighbors(expected, known.clone(), w, h, range, 0.5);

		RvKernel kernel = station.getGPUManager().getKernel("fillBlankPixelsFromNeighbors");
		RvBuffer<IntBuffer> rvbImage = station.getGPUManager().createIntBuffer(pixels.length, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_WRITE);
		RvBuffer<ByteBuffer> rvbMask = station.getGPUManager().createByteBuffer(pixels.length, CLType.CL_CHAR, 1, CLMemory.Mem.READ_ONLY);
		rvbImage.write(pixels);
		for (boolean k : known)
			rvbMask.getBuffer().put((byte) (k ? 1 : 0));
		station.getGPUManager().sendBuffer(rvbImage, true);
		station.getGPUManager().sendBuffer(rvbMask, true);
		kernel.rewind();
		// The range of 3 and the 0.5 are the same values given to the host routine above.
		kernel.putArg(rvbImage).putArg(rvbMask).putArg(w).putArg(h).putArg(range).putArg(0.5f).putArg(1f);
		kernel.runKernel(0, station.getGPUManager().correctGlobalSize(kernel, pixels.length), 0);
		station.getGPUManager().receiveBuffer(rvbImage, true);
		int[] filled = new int[pixels.length];
		rvbImage.getBuffer().get(filled);
		assertArrayEquals(expected, filled);
	}
}
