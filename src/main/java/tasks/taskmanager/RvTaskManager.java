/*
 * Runs tasks in ordered milestones, with a per-milestone cap on how many may run at once.
 * Construction groups the tasks by start milestone into one configuration manager per milestone,
 * holding a "TASKS" list and a parallel "STARTED FLAGS" list, and registers itself as listener of
 * every task. start() launches the first milestone that has tasks; completion, cancellation and
 * resume callbacks then call followup, which starts unstarted tasks up to the cap or, once all
 * current tasks are done or cancelled, moves to the next milestone. Steps report integer type and
 * status codes to listeners through RvTaskManagerEvent, and getEventString renders such an event
 * as text.
 */
package tasks.taskmanager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import tasks.RvTask;
import tasks.RvTaskEvent;
import tasks.RvTaskListener;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class is a basic implementation of a task manager, meaning a class
 * responsible for delegating jobs 
 *
 */
public class RvTaskManager implements RvTaskListener
{
	/**
	 * Status codes returned by followup and sent as the status of EVENT_TYPE_FOLLOWUP events; they
	 * reuse the numbers 1 to 4 of the START_MILESTONE codes, so a status only has meaning together
	 * with its event type.
	 */
	public static final int FOLLOWUP_SUCCESSFULL_IDLE 									= 1;
	public static final int FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED 				= 2;
	public static final int FOLLOWUP_SUCCESSFULL_ALL_DONE 								= 3;
	public static final int FOLLOWUP_SUCCESSFULL_TASK_COMPLETED 						= 4;
	public static final int FOLLOWUP_FAILED_MILESTONE_NULL 								= 5;
	public static final int FOLLOWUP_FAILED_MANAGER_NULL 								= 6;
	public static final int FOLLOWUP_FAILED_NEXT_MILESTONE_INDEX_OUT_OF_BOUND 			= 7;
	public static final int FOLLOWUP_FAILED_NEXT_MILESTONE_MANAGER_NULL 				= 8;
	public static final int FOLLOWUP_FAILED_NEXT_MILESTONE_TASK_LIST_EMPTY 				= 9;
	//
	public static final int START_MILESTONE_SUCCESSFULL 								= 1;
	public static final int START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND 					= 2;
	public static final int START_MILESTONE_FAILED_MANAGER_NULL 						= 3;
	public static final int START_MILESTONE_FAILED_TASK_LIST_EMPTY 						= 4;
	//
	public static final int EVENT_TYPE_START_MILESTONE									= 1;
	public static final int EVENT_TYPE_FOLLOWUP											= 2;
	
	//
	private static final String		firstMilestoneDefaultName							= "START";
	/**
	 * Cap used for that default milestone when no cap list is given either.
	 */
	private static final int		nbMaxRunningTasksAllowedDefault						= 1;
	
	/**
	 * Copy of all the tasks across milestones; its size is the denominator of globalProgress and
	 * it decides which tasks may report to this manager.
	 */
	private List<RvTask>									taskList							= new ArrayList<RvTask>();
	/**
	 * Milestone names in run order; currentMilestoneIndex indexes into it.
	 */
	private List<String>									orderedMilestoneList				= new ArrayList<String>();
	/**
	 * Cap on running tasks for each milestone, matched to orderedMilestoneList by index, so it
	 * needs at least as many entries.
	 */
	private List<Integer>									nbMaxRunningTasksAllowedPerMilestone= new ArrayList<Integer>();
	/**
	 * Fraction of tasks reported completed, raised by 1/n per completion in taskCompleted; with 4
	 * tasks each completion adds 0.25, while cancellations add nothing.
	 */
	private double											globalProgress						= 0.0;
	
	private final EventListenerList m_listeners = new EventListenerList();
	//###########################################################################
	//---------------------------------ADD LISTENER  --------------------------
	//###########################################################################
	/** 
	 * Add a TaskManagerListener object to be notified when 
	 * someone wants to be notified...
	 * @param a taskManagerListener object to be notified
	 */	
	public void addListener(RvTaskManagerListener l)
	{
		// The identity check keeps a listener from being registered twice, which would make it
		// receive each event twice.
		RvTaskManagerListener[] listeners = m_listeners.getListeners(RvTaskManagerListener.class);
		for (int i = 0; i < listeners.length; i++) 
		{
			if (listeners[i] == l)
				return;
		}
		m_listeners.add(RvTaskManagerListener.class, l);
	}

	//###########################################################################
	//---------------------------------REMOVE LISTENER  -----------------------
	//###########################################################################
	/**
	 * Remove a listener from the listener list
	 */
	public void removeListener(RvTaskManagerListener l)
	{
		m_listeners.remove(RvTaskManagerListener.class, l);
	}
	//###########################################################################
	//---------------------------------REMOVE ALL LISTENERS  ------------------
	//###########################################################################
	/**
	 * Remove all the listener from the listener list
	 */
	public void removeAllListeners() 
	{
		if (m_listeners == null)
			return;
		// Works on a snapshot array, so removing entries inside the loop doesn't disturb the
		// iteration.
		RvTaskManagerListener[] listeners = m_listeners.getListeners(RvTaskManagerListener.class);
		for (int i = 0; i < listeners.length; i++) 
			m_listeners.remove(RvTaskManagerListener.class, listeners[i]);
	}

	//###########################################################################
	//---------------------------------GET LISTENERS  --------------------------
	//###########################################################################
	/**
	 * @return the list of taskManagerListener
	 */   
	public RvTaskManagerListener[] getListeners() 
	{
		return m_listeners.getListeners(RvTaskManagerListener.class);
	}

	/**
	 * @return the taskList
	 */
	public List<RvTask> getTaskList()
	{
		// Returns the internal list itself, so changes by the caller affect the progress step and
		// the ownership check in taskCompleted.
		return this.taskList;
	}
	
	/**
	 * @return the taskList
	 */
	public List<RvTask> getTaskList(String milestone)
	{
		// Returns the live "TASKS" list of the named milestone; null both for an unknown name and
		// for a milestone with no tasks, since that list is only created with a first task.
		RvConfigurationManager mgr = (RvConfigurationManager) this.milestoneManager.getConfigurationItem(milestone);
		if (mgr == null)
			return null;
		else
			return (ArrayList<RvTask>) mgr.getConfigurationItem("TASKS");
	}

	//
	//
	//
	private int										currentMilestoneIndex				= 0;
	/**
	 * Maps each milestone name to its own configuration manager holding "TASKS" and "STARTED
	 * FLAGS"; replaced in initialize. currentMilestoneIndex, just above, selects the milestone
	 * whose tasks followup starts.
	 */
	private RvConfigurationManager						milestoneManager					= new RvConfigurationManager();
	
	/**
	 * The same max number of running tasks is allowed at every milestone.
	 * 
	 * If the milestoneList var is empty, the firstMilestoneDefaultName 
	 * will be used as the milestone name.
	 * 
	 * @param taskList
	 */
	public RvTaskManager (List<RvTask> taskList, 
						  List<String> milestoneList, 
						  int nbMaxRunningTasksAllowed)
	{
		// Repeats the single cap once per milestone, e.g. 3 milestones and a cap of 2 give [2, 2,
		// 2]; with no milestones one entry is kept for the default milestone.
		List<Integer> nbMaxRunningTsks = new ArrayList<Integer>();
		if (milestoneList == null || milestoneList.size() == 0)
			nbMaxRunningTsks.add(nbMaxRunningTasksAllowed);
		else
		{
			for (int i = 0; i < milestoneList.size(); i++)
				nbMaxRunningTsks.add(nbMaxRunningTasksAllowed);
		}
		this.initialize(taskList, milestoneList, nbMaxRunningTsks);
	}
	
	//###########################################################################
	//------------------------------------CONSTRUCTOR --------------------------
	//###########################################################################
	public RvTaskManager (List<RvTask> 	taskList, 
					    List<String>	milestoneList,
					    List<Integer> 	nbMaxRunningTasksAllowedPerMilestone)
	{
		// The cap list must have an entry for every milestone index, since startMilestone and
		// followup read it with get and no bounds check.
		this.initialize(taskList, milestoneList, nbMaxRunningTasksAllowedPerMilestone);
	}
	//###########################################################################
	//------------------------------------INITIALIZE  --------------------------
	//###########################################################################
	/**
	 * For each milestone of the milestoneList, a configuration manager is 
	 * maintained. It keeps track of all the tasks which start at this 
	 * particular milestone, and of their started flags.
	 * 
	 * A task with no start milestone starts at the first milestone.
	 * If no milestone is given, the firstMilestoneDefaultName is used.
	 * 
	 * @param milestoneList
	 */
	private void initialize (List<RvTask>    taskList, 
					    List<String>	milestoneList,
					    List<Integer> 	nbMaxRunningTasksAllowedPerMilestone)
	{
		// Copies the caller's list, so later changes to it don't change which tasks this manager
		// tracks; the task list itself must not be null.
		this.taskList							= new ArrayList<RvTask>();
		this.taskList.addAll(taskList);
		
		this.orderedMilestoneList				= new ArrayList<String>();
		this.nbMaxRunningTasksAllowedPerMilestone= new ArrayList<Integer>();

		if (milestoneList != null)
		{
			this.orderedMilestoneList.addAll(milestoneList);
			// When a milestone list is given, the cap list must be non-null too, as addAll rejects
			// null.
			this.nbMaxRunningTasksAllowedPerMilestone.addAll(nbMaxRunningTasksAllowedPerMilestone);
		}
		// With no milestone, a single default milestone is used, capped by the first given value
		// or else by the default of 1.
		if (this.orderedMilestoneList.size() == 0)
		{
			this.orderedMilestoneList.add(RvTaskManager.firstMilestoneDefaultName);
			if (nbMaxRunningTasksAllowedPerMilestone == null || nbMaxRunningTasksAllowedPerMilestone.size() == 0)
				this.nbMaxRunningTasksAllowedPerMilestone.add(RvTaskManager.nbMaxRunningTasksAllowedDefault);
			else
				this.nbMaxRunningTasksAllowedPerMilestone.add(nbMaxRunningTasksAllowedPerMilestone.get(0));
		}
		
		// Replaces the manager from the field initializer so each initialization starts from an
		// empty map.
		this.milestoneManager = new RvConfigurationManager();
		
		for (String milestone:this.orderedMilestoneList)
		{
			// Every milestone gets a manager, even one without tasks, so lookups by a listed name
			// always find one.
			RvConfigurationManager mgr = new RvConfigurationManager();
			this.milestoneManager.setConfigurationItem(milestone, mgr);
		}
		
		for (RvTask task: this.taskList)
		{
			String startMilestone = task.startMilestone();
			if (task.startMilestone() == null)
			{
				startMilestone = this.orderedMilestoneList.get(0);
			}
			// A task's start milestone must be one of the listed names, because its manager is
			// used below without a null check.
			RvConfigurationManager mgr = 
					(RvConfigurationManager) this.milestoneManager.getConfigurationItem(startMilestone);

			// The "TASKS" list is created with the first task of a milestone, so milestones
			// without tasks have no list and later code treats null as empty.
			List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
			if (tasksInThisMilestone == null)
			{
				tasksInThisMilestone = new ArrayList<RvTask>();
				mgr.setConfigurationItem("TASKS", tasksInThisMilestone);
			}
			tasksInThisMilestone.add(task);
			// Listening to each task is what drives the manager: its completion, cancellation and
			// resume callbacks lead to followup.
			task.addListener(this);
		}
		
		// set corresponding flags
		for (String milestone:this.orderedMilestoneList)
		{
			RvConfigurationManager mgr = 
				(RvConfigurationManager) this.milestoneManager.getConfigurationItem(milestone);

			List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
			if (tasksInThisMilestone != null)
			{
				ArrayList<Boolean> startedFlags = new ArrayList<Boolean>();
				for (RvTask task: tasksInThisMilestone)
				{
					startedFlags.add(false);
				}
				mgr.setConfigurationItem("STARTED FLAGS", startedFlags);
			}
		}
	}
	
	/**
	 * Releases all state; afterwards methods that walk the lists hit null fields, so no other call
	 * should follow.
	 */
	public void deallocate()
	{
		if (this.taskList != null)
		{
			// Clearing before dropping the reference also empties the list for anyone who got it
			// through getTaskList or milestones.
			this.taskList.clear();
			this.taskList = null;
		}
		if (this.orderedMilestoneList != null)
		{
			this.orderedMilestoneList.clear();
			this.orderedMilestoneList = null;
		}
		if (this.nbMaxRunningTasksAllowedPerMilestone != null)
		{
			this.nbMaxRunningTasksAllowedPerMilestone.clear();
			this.nbMaxRunningTasksAllowedPerMilestone = null;
		}
		if (this.milestoneManager != null)
		{
			this.milestoneManager.removeAllConfigurationItems();
			this.milestoneManager = null;
		}
		this.removeAllListeners();
	}
	
	/**
	 * @param index
	 */
	public String milestone(int index)
	{
		String name = null;
		// Callers such as followup treat a null result as having no milestone; an index outside a
		// non-empty list is not checked and makes List.get throw.
		if (!RvUtil.isNullOrEmpty(this.orderedMilestoneList))
		{
			name = this.orderedMilestoneList.get(index);
		}
		
		return name;
	}
	
	/**
	 * @return the milestone list
	 */
	public List<String> milestones()
	{
		return this.orderedMilestoneList;
	}
	
	/**
	 * In order to trigger the milestone detection and management mechanism,
	 * the startMilestone(0) should be called, to make sure that the 
	 * first milestone gets fired up.
	 */
	public int start()
	{
		// Returns the START_MILESTONE status of milestone 0 or of the first later milestone that
		// has tasks.
		return this.startMilestone(0);
	}
	
	public int startMilestone(int milestoneIndex)
	{
		// && binds tighter than ||, so the test fails for any index at or past the end of the
		// list; this returns without dispatching an event, and followup reads it as all done.
		if (RvUtil.isNullOrEmpty(this.orderedMilestoneList)
			&& milestoneIndex > 0
		   || milestoneIndex >= this.orderedMilestoneList.size())
		{
			return RvTaskManager.START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND;
		}
		else
		{
			// Set first, so the events dispatched below and later followup calls refer to this
			// milestone.
			this.currentMilestoneIndex = milestoneIndex;
			
			String currentMilestone = this.milestone(this.currentMilestoneIndex);
			RvConfigurationManager mgr = 
					(RvConfigurationManager) this.milestoneManager.getConfigurationItem(currentMilestone);
			
			// A milestone with no manager or no tasks reports success and passes straight to the
			// next; e.g. with milestones A (no task) and B (two tasks), start() dispatches for A,
			// then starts B with currentMilestoneIndex 1.
			if (mgr == null)
			{
				this.dispatchEvent(RvTaskManager.EVENT_TYPE_START_MILESTONE, RvTaskManager.START_MILESTONE_SUCCESSFULL);
				return this.startMilestone(milestoneIndex+1);
			}
			else
			{
				List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>) mgr.getConfigurationItem("TASKS");
				int nbTasksInThisMilestone = 0;
				if (tasksInThisMilestone != null)
					nbTasksInThisMilestone = tasksInThisMilestone.size();
				if (nbTasksInThisMilestone == 0)
				{
					this.dispatchEvent(RvTaskManager.EVENT_TYPE_START_MILESTONE, RvTaskManager.START_MILESTONE_SUCCESSFULL);
					return this.startMilestone(milestoneIndex+1);
				}
				else
				{
					// Running tasks are counted over all milestones, not only this one.
					int nbCurrentlyRunning = this.nbTasksCurrentlyRunning();
					// select an appropriate number of task
					// to start
					int nbNewTasksAllowed = 1;
					int nbMaxRunningTasksAllowed = this.nbMaxRunningTasksAllowedPerMilestone.get(this.currentMilestoneIndex);
					if (nbCurrentlyRunning < nbMaxRunningTasksAllowed)
						nbNewTasksAllowed = nbMaxRunningTasksAllowed - nbCurrentlyRunning;
					
					int ctr = 0;
					List<Boolean> startedFlags = (ArrayList<Boolean>)mgr.getConfigurationItem("STARTED FLAGS");
					// Starts tasks from the front of the list; ctr equals the task's position, so
					// it also indexes its started flag, and a task already done at the front stops
					// the loop.
					for (RvTask task:tasksInThisMilestone)
					{
						// stop at the allowed count or at the first task already done
						if (ctr >= nbNewTasksAllowed || task.isDone())
							break;
						startedFlags.set(ctr, true);
						task.execute();
						ctr++;
					}
					// Success is reported even if the loop started nothing.
					this.dispatchEvent(RvTaskManager.EVENT_TYPE_START_MILESTONE, RvTaskManager.START_MILESTONE_SUCCESSFULL);
					return RvTaskManager.START_MILESTONE_SUCCESSFULL;
				}
			}
					
		}
	}
	
	/**
	 * Reports the completed task (if any), starts the tasks of the current
	 * milestone which are not started yet, as far as allowed, or starts 
	 * the next milestone once all the tasks of the current one are done
	 * or cancelled.
	 * 
	 * @param completedTask
	 * @return the followup status
	 */
	private int followup(RvTask completedTask)
	{
		// Stays idle unless a branch below changes it.
		int returnValue = RvTaskManager.FOLLOWUP_SUCCESSFULL_IDLE;
		
		String currentMilestone = this.milestone(this.currentMilestoneIndex);
		int nbCurrentlyRunning = 0;
		
		if (currentMilestone == null)
		{
			returnValue = RvTaskManager.FOLLOWUP_FAILED_MILESTONE_NULL;
			this.dispatchEvent(RvTaskManager.EVENT_TYPE_FOLLOWUP, returnValue);
		}
		else
		{
			RvConfigurationManager mgr = 
					(RvConfigurationManager) this.milestoneManager.getConfigurationItem(currentMilestone);
			if (mgr == null)
			{
				returnValue = RvTaskManager.FOLLOWUP_FAILED_MANAGER_NULL;
				this.dispatchEvent(RvTaskManager.EVENT_TYPE_FOLLOWUP, returnValue);
			}
			else
			{
				List<RvTask> tasksInThisMilestone = null;
				tasksInThisMilestone = (ArrayList<RvTask>) mgr.getConfigurationItem("TASKS");
				
				// The completed task is reported before any new task is started.
				if (completedTask != null)
				{
					int nbTasksdone = 0;
					for (RvTask task : tasksInThisMilestone)
					{
						if (task.isDone() || task.isCancelled())
							nbTasksdone++;
					}
					this.dispatchEvent(RvTaskManager.EVENT_TYPE_FOLLOWUP, RvTaskManager.FOLLOWUP_SUCCESSFULL_TASK_COMPLETED, completedTask);
				}

				boolean bStartNextMilestone = false;
				// With no task list, the last milestone means everything is finished and any other
				// milestone moves on to the next.
				if (tasksInThisMilestone == null || tasksInThisMilestone.size() == 0)
				{
					// if tasksInThisMilestone is null, we need to start the next milestone
					if (this.currentMilestoneIndex == this.orderedMilestoneList.size() - 1)
					{
						// if it is the end of the milestones list, 
						// it's over...
						Rvlog.logger.error("followup : ALLDONE!");
						this.dispatchEvent(RvTaskManager.EVENT_TYPE_FOLLOWUP, RvTaskManager.FOLLOWUP_SUCCESSFULL_ALL_DONE);
						return RvTaskManager.FOLLOWUP_SUCCESSFULL_ALL_DONE;
					}
					else
					{
						bStartNextMilestone = true;
					}
				}
				else 
				{
					// else, we have to start any tasks in this milestone's task list (
					// (if possible), if any left undone...
					
					nbCurrentlyRunning = this.nbTasksCurrentlyRunning();
					
					// The count covers all milestones but the cap is the current one's; at or
					// above the cap nothing starts and the result stays idle until another
					// callback.
					int nbMaxRunningTasksAllowed = this.nbMaxRunningTasksAllowedPerMilestone.get(this.currentMilestoneIndex);
					if (nbCurrentlyRunning < nbMaxRunningTasksAllowed)
					{
						// more tasks are allowed to run
						List<Boolean> startedFlags = (ArrayList<Boolean>) mgr.getConfigurationItem("STARTED FLAGS");
						
						// Counts tasks whose flag is still false, i.e. never started by this
						// manager.
						int nbToStart = 0;
						for (Boolean flag:startedFlags)
						{
							if (!flag)
								nbToStart++;
						}
						
						// With every task flagged, the next milestone starts only when all tasks
						// here are done or cancelled; otherwise followup waits for another
						// callback.
						if (nbToStart == 0)
						{
							bStartNextMilestone = true;
							for (RvTask task:tasksInThisMilestone)
							{
								if (!task.isDone() && !task.isCancelled())
									bStartNextMilestone = false;
							}
						}
						else
						{
							// Starts unstarted tasks in list order up to the free capacity; e.g.
							// cap 2, one running, tasks [started, new, new] start only the second
							// one, and ctr tracks its position so the matching flag is set.
							int nbNewTasksAllowed = nbMaxRunningTasksAllowed - nbCurrentlyRunning;
							int ctr = 0;
							int nbNewStarted = 0;
							for (RvTask task:tasksInThisMilestone)
							{
								if (!task.isStarted())
								{
									task.execute();
									
									startedFlags.set(ctr, true);
									nbNewStarted++;
									if (nbNewStarted == nbNewTasksAllowed)
										break;
								}
								ctr++;
							}
						}
					}
				}
				
				if (bStartNextMilestone)
				{
					returnValue = RvTaskManager.FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED;
					
					// if previous tests went fine, then we need to start the 
					// next milestone
					this.orderedMilestoneList.size();
					
					int currStatus = RvTaskManager.FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED;
					int startMilestoneStatus = this.startMilestone(this.currentMilestoneIndex+1);
					switch (startMilestoneStatus)
					{
					// startMilestone returns out of bounds before changing currentMilestoneIndex,
					// so running past the last milestone is reported as all done with the last
					// milestone's index.
					case START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND :
						// no next milestone : everything is done
						currStatus = RvTaskManager.FOLLOWUP_SUCCESSFULL_ALL_DONE;
						break;
					case START_MILESTONE_FAILED_MANAGER_NULL :
						currStatus = RvTaskManager.FOLLOWUP_FAILED_NEXT_MILESTONE_MANAGER_NULL;
						break;
					case START_MILESTONE_FAILED_TASK_LIST_EMPTY :
						currStatus = RvTaskManager.FOLLOWUP_FAILED_NEXT_MILESTONE_TASK_LIST_EMPTY;
						break;
					case START_MILESTONE_SUCCESSFULL :
						break;
					default:
						break;
					}
					// Sent after the START_MILESTONE events of startMilestone, so listeners see
					// the milestone start before this followup status.
					this.dispatchEvent(RvTaskManager.EVENT_TYPE_FOLLOWUP, currStatus);
					returnValue = currStatus;
				}
				else
				{
					this.dispatchEvent(RvTaskManager.EVENT_TYPE_FOLLOWUP, RvTaskManager.FOLLOWUP_SUCCESSFULL_IDLE);
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * @return the number of tasks, over all the milestones, which are 
	 * started and neither done nor cancelled
	 */
	public int nbTasksCurrentlyRunning()
	{
		int nbStarted = 0;
		int nbDone = 0;
		int nbCancelled = 0;
		
		for (String milestone:this.orderedMilestoneList)
		{
			// Every milestone's manager is dereferenced here, which initialize guarantees by
			// creating one per milestone.
			RvConfigurationManager mgr = 
				(RvConfigurationManager) this.milestoneManager.getConfigurationItem(milestone);

			List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
			if (tasksInThisMilestone != null)
			{
				for (RvTask task: tasksInThisMilestone)
				{
					// Only started tasks count; done is checked before cancelled so each task is
					// subtracted at most once, e.g. 5 started, 2 done and 1 cancelled give 2
					// running.
					if (task.isStarted())
					{
						nbStarted++;
						if (task.isDone())
							nbDone++;
						else if (task.isCancelled())
							nbCancelled++;
					}
				}
			}
		}
		return nbStarted - nbDone - nbCancelled;
	}
	
	//###########################################################################
	//-----------------------------------------DISPATCH EVENT -----------------------
    //###########################################################################
	public void dispatchEvent(
			  				  int type,
			  				  int status,
			  				  RvTask task, 
			  				  int milestoneIndex,
			  				  double progress)
	{
		// The event is built on the first listener and shared by all, so with no listeners nothing
		// is built; MILESTONE INDEX and GLOBAL PROGRESS are read from the fields at dispatch time.
		RvTaskManagerEvent event = null;

		RvTaskManagerListener [] listeners = this.getListeners();

		for (RvTaskManagerListener l : listeners)
		{
			if (event == null)
			{
	    		RvConfigurationManager dataMgr = new RvConfigurationManager();
	    		
	    		dataMgr.setConfigurationItem("TASK MANAGER", this);
	    		dataMgr.setConfigurationItem("EVENT TYPE", type);
	    		dataMgr.setConfigurationItem("EVENT STATUS", status);
	    		dataMgr.setConfigurationItem("MILESTONE INDEX", this.currentMilestoneIndex);
	    		dataMgr.setConfigurationItem("GLOBAL PROGRESS", this.globalProgress);
	    		
	    		// The "TASK" entry exists only when a task is given.
	    		if (task != null)
	    			dataMgr.setConfigurationItem("TASK", task);
	    		
	    		event = new RvTaskManagerEvent(dataMgr);
			}
			l.fireEvent(event);
		}
	}

	//###########################################################################
	//-----------------------------------------DISPATCH EVENT -----------------------
    //###########################################################################
	public void dispatchEvent(
			  				  int type,
			  				  int status)
	{
		// Fills in a null task, and the milestone index and progress from the current fields.
		this.dispatchEvent(type,
						   status,
		  				   null, 
		  				   this.currentMilestoneIndex,
		  				   this.globalProgress);
	}

	//###########################################################################
	//-----------------------------------------DISPATCH EVENT -----------------------
    //###########################################################################
	public void dispatchEvent(
			  				  int type,
			  				  int status,
			  				  RvTask task)
	{
		this.dispatchEvent(type, 
						   status,
		  				   task,
		  				   this.currentMilestoneIndex,
		  				   this.globalProgress);
	}

	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	@Override
	public void statusModified(RvTaskEvent e) 
	{
		// Status, data and progress changes of a task are ignored; only completion, cancellation
		// and resume lead to followup.
		return;
	}

	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	@Override
	public void innerDataModified(RvTaskEvent e) 
	{
		return;
	}
	
	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	@Override
	public void progressModified(RvTaskEvent e) 
	{
		return;
	}

	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	@Override
	public void taskCompleted(RvTaskEvent e) 
	{
		RvTask currentTask = null;
		if (!RvUtil.isNullOrEmpty(this.taskList))
		{
			RvConfigurationManager dataManager = e.dataManager();
			currentTask = (RvTask) dataManager.getConfigurationItem("TASK");
			// Added for every completion event when the task list is non-empty, before the task is
			// checked against it; with 4 tasks, three completions give 0.75.
			this.globalProgress = this.globalProgress + 1.0/(this.taskList.size());
			if (currentTask != null)
			{
				// remove the listener for this task
				currentTask.removeListener(this);
				
				// A task not tracked here is logged and handling ends without followup, after
				// progress was already raised.
				if (this.taskList.indexOf(currentTask) == -1)
				{
					Rvlog.logger.error("Task " + currentTask.name() + " shouldn't report to this TaskManager");
					return;
				}
			}
		}
		// Passes the task so followup dispatches a TASK_COMPLETED event for it; a null task skips
		// that event.
		this.followup(currentTask);
	}

	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	@Override
	public void taskCancelled(RvTaskEvent e)
	{
		RvTask currentTask = null;
		// if the corresponding task has been cancelled, 
		// we have to start the next task in this milestone
		if (!RvUtil.isNullOrEmpty(this.taskList))
		{
			RvConfigurationManager dataManager = e.dataManager();
			currentTask = (RvTask) dataManager.getConfigurationItem("TASK");
			if (currentTask != null)
			{
				// remove the listener for this task
				currentTask.removeListener(this);
			}
		}
		// Passes null so no TASK_COMPLETED event is sent and progress is not raised; since
		// cancelled tasks count as finished, followup may start another task or the next
		// milestone.
		this.followup(null);
	}

	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	/**
	 * Nothing is done when a task is paused.
	 */
	@Override
	public void taskPaused(RvTaskEvent e)
	{
		return;
	}

	//###########################################################################
	//----------------------------- TASK MANAGER LISTENER ------------------------
	//###########################################################################
	/**
	 * If the task is resumed, the TaskManager will react
	 */
	@Override
	public void taskResumed(RvTaskEvent e) 
	{
		// Runs followup again, which rechecks the running count against the cap and may start
		// tasks or the next milestone.
		this.followup(null);
	}
	
	/**
	 * Used to echo information about special events happening in the
	 * package
	 */
	static public String getEventString(RvTaskManagerEvent e)
	{
		// A null event or null event data gives an empty string.
		if (e == null)
			return "";
		
        RvConfigurationManager dataMgr = e.dataManager();

        if (dataMgr == null)
            return "";
        
		RvTaskManager taskManager = (RvTaskManager) dataMgr.getConfigurationItem("TASK MANAGER");
		// The casts and unboxing expect the entries dispatchEvent writes; a missing type, status
		// or index throws.
		int eventType = (Integer) dataMgr.getConfigurationItem("EVENT TYPE");
		int eventStatus = (Integer) dataMgr.getConfigurationItem("EVENT STATUS");
		
		int milestoneIndex = (Integer) dataMgr.getConfigurationItem("MILESTONE INDEX");

		String message = "";
		
		switch (eventType)
		{
		case RvTaskManager.EVENT_TYPE_START_MILESTONE : 
		{
			// Any exception from the name lookup, for example when the task manager entry is null,
			// falls back to a message without the name.
			try
			{
				message = "Starting milestone " + taskManager.milestone(milestoneIndex) + " : ";
			}
			catch (Exception e1)
			{
				message = "Starting milestone : ";
			}
			
			// Status codes outside those listed leave only the prefix.
			switch (eventStatus)
			{
			case RvTaskManager.START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND : 
			{
				message += "failed (index out of bounds)";
				break;
			}
			case RvTaskManager.START_MILESTONE_FAILED_MANAGER_NULL : 
			{
				message += "failed (manager null)";
				break;
			}
			case RvTaskManager.START_MILESTONE_FAILED_TASK_LIST_EMPTY : 
			{
				message += "failed (task list empty)";
				break;
			}
			case RvTaskManager.START_MILESTONE_SUCCESSFULL : 
			{
				message += "successfull";
				break;
			}
			}
			break;
		}
		case RvTaskManager.EVENT_TYPE_FOLLOWUP : 
		{
			message = "Followup : ";
			
			switch (eventStatus)
			{
			case RvTaskManager.FOLLOWUP_FAILED_MANAGER_NULL : 
			{
				message += "failed (manager null)";
				break;
			}
			case RvTaskManager.FOLLOWUP_FAILED_MILESTONE_NULL : 
			{
				message += "failed (milestone null)";
				break;
			}
			case RvTaskManager.FOLLOWUP_FAILED_NEXT_MILESTONE_INDEX_OUT_OF_BOUND : 
			{
				message += "failed (next milestone index out of bounds)";
				break;
			}
			case RvTaskManager.FOLLOWUP_FAILED_NEXT_MILESTONE_MANAGER_NULL : 
			{
				message += "failed (next milestone manager null)";
				break;
			}
			case RvTaskManager.FOLLOWUP_FAILED_NEXT_MILESTONE_TASK_LIST_EMPTY : 
			{
				message += "failed (next milestone task list empty";
				break;
			}
			case RvTaskManager.FOLLOWUP_SUCCESSFULL_ALL_DONE : 
			{
				message += "successfull (all done)";
				break;
			}
			case RvTaskManager.FOLLOWUP_SUCCESSFULL_IDLE : 
			{
				message += "(idle)";
				break;
			}
			case RvTaskManager.FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED : 
			{
				try
				{
					// milestoneIndex is the index stored at dispatch, which is the newly started
					// milestone.
					message += "successfull (next milestone started) : " + taskManager.milestone(milestoneIndex);
				}
				catch (Exception e1)
				{
					message += "successfull (next milestone started)";
				}
				break;
			}
			case RvTaskManager.FOLLOWUP_SUCCESSFULL_TASK_COMPLETED : 
			{
				message += "successfull (task completed)";
				break;
			}
			}
			break;
		}
		}
		
		return message;
	}
}
