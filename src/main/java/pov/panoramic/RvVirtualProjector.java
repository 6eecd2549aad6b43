package pov.panoramic;

import app.project.RvProject;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;

import notifications.IRvNotifProgress;

import octree.RvEyeBasedNodeScorer;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * Projects the point clouds seen from a place into the images of a new (virtual) station: every
 * pixel is drawn from the octree points around the eye.
 */
public class RvVirtualProjector extends RvProjector {

	@NotNull
	private final RvProject m_project;

	public RvVirtualProjector(@Nullable Mat4d matFrustumToCommon, @NotNull RvProject project) {
		m_project = project;
		setMatFrustumToCommon(matFrustumToCommon);
	}

	@Override
	public boolean isVirtual() { return true; }

	@Override
	public @NotNull RvProject getRelatedProject() { return m_project; }

	/** a virtual station has no locator of its own */
	@Override
	protected int getMyLocatorID() { return -1; }

	/**
	 * Draws the colour and depth images of a station at the frustum from the octrees of the
	 * project manager.
	 */
	public ProjectionResult virtualFromOctree(@Nullable Mat4d matFrustumToCommon, @Nullable RvDepthBuffer.ImageSize imageSize, @NotNull IRvNotifProgress notif) {
		RvDepthBuffer.ImageSize size = imageSize != null ? imageSize : RvDepthBuffer.ImageSize.defaultDim;
		int width = size.getWidth(), height = size.getHeight();
		BufferedImage irgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		BufferedImage depth = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		ProjectionResult res = init(matFrustumToCommon, new ProjectionResult(irgb, depth, null, ErrorCodes.UNKNOWN));
		try {
			if (!res.isSuccess()) return res;
			// every pixel of a virtual station is to be drawn
			int numPixels = width * height;
			m_rvbDepthFlags = getGPUManager().createFloatBuffer(numPixels, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
			FloatBuffer flags = m_rvbDepthFlags.getBuffer();
			flags.rewind();
			for (int i = 0; i < numPixels; i++) flags.put(1f);
			flags.rewind();
			if (!getGPUManager().sendBuffer(m_rvbDepthFlags, false)) return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);

			Point3d eyeCommon = matFrustumToCommon != null ? RvMatrixTransformation.getTranslation(matFrustumToCommon) : new Point3d();
			RvProjectionOperation op = new RvProjectionOperation(getOctreeContexts(false),
					new RvEyeBasedNodeScorer(eyeCommon, null, getPixelSize1MeterAway()), -1);
			res = projectOctreesToCanvasOCL(op, notif, numPixels, res);
			if (!res.isSuccess()) return res;
			return res.withCode(drawPixelRecords(res.depth(), res.irgb(), notif));
		} catch (Exception e) {
			Rvlog.logger.error("virtualFromOctree failed: " + Rvlog.toString(e));
			return ProjectionResult.invalid(ErrorCodes.EXCEPTION);
		} finally {
			releaseBuffers();
		}
	}
}
