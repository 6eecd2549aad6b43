package calibration;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import util.components.treeTable.RvTreeTableUserObjectStructure;

//=================================================================
/**
* Tree of the calibration jobs shown in the job browser: a root node with one child node per job,
* the node id being the job id. Listeners are told of selection and modification of its nodes.
*/
public class RvCalibrationJobStructure
{
	private final EventListenerList m_listeners = new EventListenerList();
	private final Object m_state;
	private ArrayList<RvCalibrationJob> m_jobs = new ArrayList<>();
	private RvCalibrationJobStructureNode m_root;

	/** @param state the calibration state owning this structure */
	public RvCalibrationJobStructure(Object state)
	{
		m_state = state;
		m_root = new RvCalibrationJobStructureNode(this);
	}

	public Object state()	{ return m_state; }

	public RvCalibrationJobStructureNode root()	{ return m_root; }

	public void addListener(RvCalibrationJobStructureListener listener)
	{
		// EventListenerList accepts duplicates, a listener is registered once only.
		for (RvCalibrationJobStructureListener l : getListeners())
			if (l == listener)
				return;
		m_listeners.add(RvCalibrationJobStructureListener.class, listener);
	}

	public void removeListener(RvCalibrationJobStructureListener listener)
	{
		m_listeners.remove(RvCalibrationJobStructureListener.class, listener);
	}

	public RvCalibrationJobStructureListener[] getListeners()
	{
		return m_listeners.getListeners(RvCalibrationJobStructureListener.class);
	}

	/**
	 * Rebuilds the tree from the given jobs: one node per job, under the root.
	 */
	public void set(ArrayList<RvCalibrationJob> jobs)
	{
		m_jobs = jobs != null ? jobs : new ArrayList<>();
		m_root = new RvCalibrationJobStructureNode(this);
		m_root.setId("");
		m_root.setName("Jobs");
		for (RvCalibrationJob job : m_jobs)
		{
			RvCalibrationJobStructureNode node = new RvCalibrationJobStructureNode(this);
			node.setId(job.id);
			node.setName(job.name);
			m_root.addChild(node);
		}
	}

	/** @return the job of the given id, null when none has it */
	public RvCalibrationJob getJobById(String id)
	{
		if (id == null)
			return null;
		for (RvCalibrationJob job : m_jobs)
			if (id.equals(job.id))
				return job;
		return null;
	}

	/** @return the node of the given id, the root included, null when none has it */
	public RvCalibrationJobStructureNode getNodeById(String id)
	{
		if (m_root.isSameId(id))
			return m_root;
		return m_root.getChildById(id);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		return m_root.toTreeTableUserObjectStructure(true);
	}
}
