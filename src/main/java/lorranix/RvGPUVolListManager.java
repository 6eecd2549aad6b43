package lorranix;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import io.project.IRvProject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.util.Pair;

import object.obj3d.volumes.RvMeshItem;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * Volume list manager whose volumes are uploaded to the GPU (OpenCL): their parameters and, for
 * each project and each distinct volume, the matrices between the project and the volume. It also
 * holds the busy flag of the long GPU tasks it runs, which a caller may ask to abort.
 */
public abstract class RvGPUVolListManager extends RvVolListManager implements RvGPUManListener
{
	/** floats per project and volume in the matrix buffer: a matrix, its inverse and a flag */
	public static final int FLOATS_PER_MATRIX_RECORD = 33;

	protected RvGPUManager m_hGPUManager = null;

	/** serialized volumes, made by RvGPUManager.createVolParams from m_rvbVolParamsSrcContList */
	@Nullable
	protected RvBuffer<ByteBuffer> m_rvbVolParams = null;
	@Nullable
	protected List<RegionContainer> m_rvbVolParamsSrcContList = null;
	/** parallel to m_rvbVolParamsSrcContList: whether the container is in m_rvbVolParams */
	@Nullable
	protected boolean[] m_rvbVolParamsSrcContRetained = null;
	@Nullable
	protected RvBuffer<FloatBuffer> m_rvbMatrices = null;
	protected boolean m_bVolParamDirty = true;
	protected boolean m_bMatrixDirty = true;

	private Object m_busyOwner = null;
	private volatile boolean m_bAborting = false;

	@Override
	public synchronized boolean activate()
	{
		if (m_status != STATUS.UNACTIVATED)
			return m_status == STATUS.READY;
		super.activate();
		m_hGPUManager = RvGPUManager.getInstance();
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null && !appState.getGPUManListeners().contains(this))
			appState.getGPUManListeners().add(this);
		return true;
	}

	@Override
	public void onNewDeviceSelected()
	{
		// the buffers belonged to the previous device's context, which is released
		m_rvbVolParams = null;
		m_rvbMatrices = null;
		setVolsDirtyOCL();
		setMatrixDirtyOCL();
		createDeviceBuffers();
	}

	// =================================================================
	//									BUFFERS
	// =================================================================

	/** Creates the buffers of the volumes on the device */
	protected boolean createDeviceBuffers()
	{
		if (m_hGPUManager == null || !m_hGPUManager.isReady())
			return false;
		return createVolBuffers();
	}

	/** Uploads the volume parameters and the matrices that changed since their last upload */
	public boolean createVolBuffers()
	{
		if (m_hGPUManager == null || !m_hGPUManager.isReady())
			return false;
		boolean bOk = true;
		if (m_bVolParamDirty)
			bOk = createVolParams();
		if (m_bMatrixDirty)
			bOk = createMatrixBuffer() && bOk;
		return bOk;
	}

	/** Serializes the volumes of the list into the parameter buffer and uploads it */
	public boolean createVolParams()
	{
		m_rvbVolParams = releaseBuffer(m_rvbVolParams);
		// orphans too: the clash manager's fusion of a group is one, and it takes part
		m_rvbVolParamsSrcContList = new ArrayList<>(getContList(true));
		m_rvbVolParamsSrcContRetained = null;
		if (m_rvbVolParamsSrcContList.isEmpty())
		{
			m_bVolParamDirty = false;
			return true;
		}
		Pair<RvBuffer<ByteBuffer>, boolean[]> params = RvGPUManager.createVolParams(m_rvbVolParamsSrcContList);
		if (params == null)
			return false;
		m_rvbVolParams = params.getKey();
		m_rvbVolParamsSrcContRetained = params.getValue();
		if (!m_hGPUManager.sendBuffer(m_rvbVolParams, true))
			return false;
		m_bVolParamDirty = false;
		return true;
	}

	/**
	 * Uploads, for each project (in the project manager's order) and each distinct volume, the
	 * row-major matrix from the project's data system to the system of the volume's serialized
	 * shape, its inverse, and 1 when the volume takes part (0 otherwise): 33 floats a record.
	 */
	public boolean createMatrixBuffer()
	{
		if (m_hGPUManager == null || !m_hGPUManager.isReady())
			return false;
		List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
		Set<IRvRegion> regions = new LinkedHashSet<>();
		for (RegionContainer cont : getContList(true))
			regions.add(cont.getRegion());
		int nbRecords = Math.max(1, projects.size() * regions.size());
		m_rvbMatrices = releaseBuffer(m_rvbMatrices);
		try
		{
			m_rvbMatrices = m_hGPUManager.createFloatBuffer(nbRecords * FLOATS_PER_MATRIX_RECORD, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("createMatrixBuffer() allocation failed. " + ex.getMessage());
			return false;
		}
		FloatBuffer buff = m_rvbMatrices.getBuffer();
		buff.rewind();
		for (IRvProject project : projects)
		{
			for (IRvRegion region : regions)
			{
				RegionContainer cont = getFirstContainer(region);
				Mat4d mat = RvMatrixTransformation.prod(toStructure(cont.getStructureOCL()), cont.getMatOffsetInv(),
						RvProjectManager.getTransitionMatrix(project, cont.getRelatedProject()));
				Mat4d inv = new Mat4d(mat);
				inv.invert();
				putMatrix(buff, mat);
				putMatrix(buff, inv);
				buff.put(cont.isParticipating() ? 1f : 0f);
			}
		}
		buff.rewind();
		if (!m_hGPUManager.sendBuffer(m_rvbMatrices, true))
			return false;
		m_bMatrixDirty = false;
		return true;
	}

	/** from the data system of the structure's item to the system of its serialized shape (for a mesh, the cells of its partition) */
	@Nullable
	private static Mat4d toStructure(@Nullable RvDEItem structure)
	{
		if (structure == null)
			return null;
		Mat4d mat = new Mat4d(structure.getTransformationMatrixInverse());
		if (structure instanceof RvMeshItem mesh && mesh.getClonedCollInvMatrix() != null)
			mat.mul(new Mat4d(mesh.getClonedCollInvMatrix()), mat);
		return mat;
	}

	private static void putMatrix(FloatBuffer buff, Mat4d mat)
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				buff.put((float) mat.getElement(row, col));
	}

	@Override
	public void setVolsDirtyOCL()
	{
		m_bVolParamDirty = true;
	}

	@Override
	public void setMatrixDirtyOCL()
	{
		m_bMatrixDirty = true;
	}

	@Nullable
	public RvBuffer<ByteBuffer> getVolParams()
	{
		return m_rvbVolParams;
	}

	@Nullable
	public RvBuffer<FloatBuffer> getMatrices()
	{
		return m_rvbMatrices;
	}

	/** Releases the buffer on the device; always returns null, to clear the caller's reference */
	public <T extends Buffer> RvBuffer<T> releaseBuffer(@Nullable RvBuffer<T> rvb)
	{
		if (rvb != null && m_hGPUManager != null)
			m_hGPUManager.releaseBuffer(rvb);
		return null;
	}

	/** Frees the device buffers of the volumes */
	public void release()
	{
		m_rvbVolParams = releaseBuffer(m_rvbVolParams);
		m_rvbMatrices = releaseBuffer(m_rvbMatrices);
		m_rvbVolParamsSrcContList = null;
		m_rvbVolParamsSrcContRetained = null;
		setVolsDirtyOCL();
		setMatrixDirtyOCL();
	}

	/** The list is kept and its buffers made again; false when the GPU can't have them */
	@Override
	public boolean setContList(List<RegionContainer> list)
	{
		super.setContList(list);
		setVolsDirtyOCL();
		setMatrixDirtyOCL();
		return createVolBuffers();
	}

	// =================================================================
	//									BUSY / ABORT
	// =================================================================

	/**
	 * Takes the busy flag for the owner. A busy flag held by another owner is taken only when
	 * bForce: its task is asked to abort and, when bWait, waited for (at most 30 s).
	 * @return true when the owner holds the flag
	 */
	public synchronized boolean setBusyIfNot(boolean bForce, boolean bWait, Object owner)
	{
		if (m_busyOwner != null && m_busyOwner != owner)
		{
			if (!bForce)
				return false;
			m_bAborting = true;
			if (!bWait)
				return false;
			long end = System.currentTimeMillis() + 30000;
			while (m_busyOwner != null && System.currentTimeMillis() < end)
			{
				try
				{
					wait(end - System.currentTimeMillis());
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return false;
				}
			}
			if (m_busyOwner != null)
				return false;
		}
		m_busyOwner = owner;
		m_bAborting = false;
		return true;
	}

	public synchronized boolean isBusy()
	{
		return m_busyOwner != null;
	}

	public synchronized void freeBusy()
	{
		m_busyOwner = null;
		notifyAll();
	}

	/** Asks the running task to stop and frees the busy flag; isAborting stays true until it is taken again */
	public synchronized void abort()
	{
		m_bAborting = true;
		freeBusy();
	}

	public boolean isAborting()
	{
		return m_bAborting;
	}
}
