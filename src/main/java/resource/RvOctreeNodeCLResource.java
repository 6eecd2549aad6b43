/*
 * Supplies a managed resource whose data is the OpenCL point and flag buffers of one octree node.
 * obtainDataSync allocates them on the shared GPU manager, sized by the node's eigen point count,
 * and cleanup hands them back to it. Only the node's descriptor and count are kept, so loading
 * never reads the node's points; the buffers copy those themselves later, in copyFromNodeIfNeeded.
 */
package resource;

import java.io.IOException;

import gpu.computing.RvGPUManager;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

/**
 * The OpenCL buffers of an octree node, created on the device of the GPU manager when asked and
 * released once no owner needs them.
 */
public class RvOctreeNodeCLResource extends Resource<RvOctreeNodeCLBuffers>
{
	@NotNull private final SubSourceDescriptor<?>	m_descriptor;
	private final int								m_nbPoints;

	RvOctreeNodeCLResource(@NotNull RvPointCloudOctreeNode node, @NotNull ResourceManager manager)
	{
		super(RvOctreeNodeCLBuffers.class, manager);
		m_descriptor = node.getDescriptor();
		m_nbPoints = node.getNbEigenPoints();
	}

	@Override
	protected RvOctreeNodeCLBuffers obtainDataSync() throws IOException
	{
		RvGPUManager gpu = RvGPUManager.getInstance();
		// Both a device that isn't ready and a failed allocation come out as IOException, the only
		// checked exception this method declares.
		if (!gpu.isReady())
			throw new IOException("No OpenCL device ready for " + m_descriptor);
		try {
			return new RvOctreeNodeCLBuffers(gpu, m_nbPoints);
		} catch (RvGPUManager.RVBuffException e) {
			throw new IOException("Could not create the OpenCL buffers of " + m_descriptor, e);
		}
	}

	@Override
	protected void cleanup()
	{
		RvOctreeNodeCLBuffers buffers = data();
		// Null data means no buffers were created, so there is nothing to release.
		if (buffers != null)
			buffers.release();
	}

	@Override public SubSourceDescriptor<?> getDescriptor()	{ return m_descriptor; }
	@Override public BackingDataType getBackingType()		{ return BackingDataType.RAM; }
	/**
	 * A node without eigen points counts as missing, though its buffers would still get one
	 * element each.
	 */
	@Override public boolean exists(boolean bForce)			{ return m_nbPoints > 0; }
	/** the points as float4 and their flags */
	@Override public long sizeInRAM(boolean selfOnly)		{ return isReady() ? 20L * m_nbPoints : 0; }

	@Override
	protected <R> boolean equalsResource(Resource<R> other)
	{
		// Equality uses only the node's descriptor, not the point count.
		return other instanceof RvOctreeNodeCLResource o && m_descriptor.equals(o.m_descriptor);
	}
}
