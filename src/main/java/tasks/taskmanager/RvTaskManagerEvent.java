/*
 * Wraps the key-value data that RvTaskManager.dispatchEvent builds and reads the event type and
 * status out of it. getStatusString and isFinish are built on getType and getStatus.
 */
package tasks.taskmanager;

import util.orga.RvConfigurationManager;

/**
 * Event sent by a task manager to its listeners.
 * Its informations (task manager, event type, event status, milestone index,
 * global progress and, if any, the task) are held by a configuration manager.
 */
public class RvTaskManagerEvent 
{

	/**
	 * Shared by every listener of one dispatch, since the manager builds a single event per
	 * dispatch.
	 */
	private RvConfigurationManager dataManager = null;

	//###########################################################################
	//--------------------------------------CONSTRUCTOR ------------------------
	//###########################################################################
	
	public RvTaskManagerEvent(RvConfigurationManager dataMgr) 
	{
		this.dataManager= dataMgr;
	}
	
	
	//###########################################################################
	//------------------------------------- DATA MANAGER --------------------------
	//###########################################################################
	public RvConfigurationManager dataManager() 
	{
		return (this.dataManager);
	}

	//###########################################################################
	//------------------------------------- GET TYPE  --------------------------
	//###########################################################################
	public int getType()
	{
		// Without data 0 is returned, which matches no event type, as those start at 1.
		if (this.dataManager == null)
			return 0;
		// Unboxing expects the entry to be present; a missing entry throws.
		return (Integer)this.dataManager.getConfigurationItem("EVENT TYPE");
	}
	
	//###########################################################################
	//------------------------------------- GET STATUS  --------------------------
	//###########################################################################
	public int getStatus()
	{
		if (this.dataManager == null)
			return 0;
		return (Integer)this.dataManager.getConfigurationItem("EVENT STATUS");
	}

	//###########################################################################
	//------------------------------------- GET STATUS STRING  --------------------------
	//###########################################################################
	public String getStatusString()
	{
		// Joins type and status, e.g. a followup event with status 3 gives "2.3".
		return String.valueOf(this.getType()) + "." + String.valueOf(this.getStatus());
	}
	//###########################################################################
	//------------------------------------------------------------------
	//
	// Method : isFinish()
	//
	//------------------------------------------------------------------
	//###########################################################################
	public Boolean isFinish() 
	{
		// The type is checked too because status numbers overlap across types: type 1 with status
		// 3 is a START_MILESTONE failure, not the end; only type 2 with status 3 means all done.
		if (this.getType() == RvTaskManager.EVENT_TYPE_FOLLOWUP && this.getStatus() ==  RvTaskManager.FOLLOWUP_SUCCESSFULL_ALL_DONE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
