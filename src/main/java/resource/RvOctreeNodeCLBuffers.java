package resource;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.function.Function;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import util.indexation.IRvSpatialIndexingRecord;

/**
 * The OpenCL buffers of the points of an octree node: the points (x, y, z, 1 as float4) that the
 * kernels read, and one float flag a point that they write.
 */
public class RvOctreeNodeCLBuffers
{
	@NotNull private final RvGPUManager				m_gpuManager;
	@NotNull private final RvBuffer<FloatBuffer>	m_rvbPoints;
	@NotNull private final RvBuffer<FloatBuffer>	m_rvbFlags;
	/** whether the points of the node are in the point buffer */
	private boolean									m_bCopied = false;

	RvOctreeNodeCLBuffers(@NotNull RvGPUManager gpuManager, int nbPoints) throws RvGPUManager.RVBuffException
	{
		m_gpuManager = gpuManager;
		int n = Math.max(1, nbPoints);
		m_rvbPoints = gpuManager.createFloatBuffer(n, CLType.CL_FLOAT, 4, CLMemory.Mem.READ_ONLY);
		m_rvbFlags = gpuManager.createFloatBuffer(n, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
	}

	/** Copies the points of the node into the point buffer, once */
	public synchronized void copyFromNodeIfNeeded(@NotNull RvPointCloudOctreeNode node)
	{
		if (m_bCopied)
			return;
		List<IRvSpatialIndexingRecord> points = node.getPoints(Function.identity());
		FloatBuffer buff = m_rvbPoints.getBuffer();
		buff.rewind();
		for (IRvSpatialIndexingRecord rec : points) {
			if (buff.remaining() < 4)
				break;
			buff.put(rec.getX()).put(rec.getY()).put(rec.getZ()).put(1f);
		}
		buff.rewind();
		m_bCopied = true;
	}

	public RvBuffer<FloatBuffer> getRvbPoints()	{ return m_rvbPoints; }
	public RvBuffer<FloatBuffer> getRvbFlags()	{ return m_rvbFlags; }

	/** Frees the device memory */
	void release()
	{
		m_gpuManager.releaseBuffer(m_rvbPoints);
		m_gpuManager.releaseBuffer(m_rvbFlags);
	}
}
