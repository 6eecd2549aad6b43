package util.picking;

import java.util.List;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/**
 * The depth buffer of a station seen through its demolition patch: where the patch holds a point
 * (the scene once demolished), the patch's point is read; elsewhere the base buffer's. Both
 * buffers share the size of the base one.
 */
public class RvPatchableDepthBufferPano extends RvDepthBufferPano {
	private final RvDepthBufferPano m_base;
	@Nullable private final RvDepthBufferPano m_patch;

	private RvPatchableDepthBufferPano(RvDepthBufferPano base, @Nullable RvDepthBufferPano patch) {
		m_base = base;
		m_patch = patch;
	}

	/** The base buffer seen through the patch (the base alone when there is no patch); null without a base. */
	@Nullable
	public static RvPatchableDepthBufferPano create(@Nullable RvDepthBufferPano base, @Nullable RvDepthBufferPano patch) {
		if (base == null) return null;
		return new RvPatchableDepthBufferPano(base, patch);
	}

	public RvDepthBufferPano getBase() {
		return m_base;
	}

	@Nullable
	public RvDepthBufferPano getPatch() {
		return m_patch;
	}

	public int getWidth() {
		return m_base.getWidth();
	}

	public int getHeight() {
		return m_base.getHeight();
	}

	public RvDepthBuffer.DepthBufferVersion version() {
		return m_base.version();
	}

	public void getPixel(int col, int row, RvDepthPixel pixel) {
		if (m_patch != null) {
			m_patch.getPixel(col, row, pixel);
			if (pixel.getDepth() > 0) return;
		}
		m_base.getPixel(col, row, pixel);
	}

	public boolean getCoordinates(@Nullable Mat4d matDepthToData, int col, int row, IRvPointQualityFilter filter, Point3d out) {
		if (m_patch != null && m_patch.getCoordinates(matDepthToData, col, row, filter, out)) return true;
		return m_base.getCoordinates(matDepthToData, col, row, filter, out);
	}

	public RvDepthBuffer.DepthBufferPointQuality getQualifiedCoordinates(@Nullable Mat4d matDepthToData, int col, int row, IRvPointQualityFilter filter, Point3d out) {
		if (m_patch != null) {
			RvDepthBuffer.DepthBufferPointQuality q = m_patch.getQualifiedCoordinates(matDepthToData, col, row, filter, out);
			if (q != null && q != RvDepthBuffer.DepthBufferPointQuality.NOPOINT && q != RvDepthBuffer.DepthBufferPointQuality.UNDEFINED) return q;
		}
		return m_base.getQualifiedCoordinates(matDepthToData, col, row, filter, out);
	}

	public List<Point3d> getPoints(@Nullable Mat4d matDepthToData, int col, int row, IRvPointQualityFilter filter) {
		if (m_patch != null) {
			List<Point3d> pts = m_patch.getPoints(matDepthToData, col, row, filter);
			if (pts != null && !pts.isEmpty()) return pts;
		}
		return m_base.getPoints(matDepthToData, col, row, filter);
	}
}
