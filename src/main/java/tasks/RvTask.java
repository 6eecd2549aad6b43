package tasks;

import app.site.IRvProgress;
import app.site.RvProgressMulti;

import java.awt.Component;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import notifications.INotificationFactory;
import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * this class is intended to be inherited to write application-specific code
 * && is not abstract so can be used on its own
 */
public class RvTask extends SwingWorker<Integer, Integer> implements IRvNotifProgress
{
// >>>>FIELDS
	//-----------------------------------------------------
	protected volatile boolean	m_isCancellable = true;
	/**
	 * Read by the task itself to decide whether to stop; cancelMe sets it and nothing in this
	 * class clears it.
	 */
	protected boolean				m_isRequestingCancellation = false;
	/** concurrent atomic */
	protected volatile boolean	m_isPaused = false;
	/* whether it is actually possible to pause the task */
	protected boolean				m_isPauseable = false;
	// whether the task has started
	protected boolean				m_isStarted = false;
	protected String				m_status = "";
	//-----------------------------------------------------
	@Nullable protected RvProgressMulti	m_progress;
	@Nullable protected RvProgressBar	m_progressBar; 
	protected RvConfigurationManager	m_userDataManager = new RvConfigurationManager();
	protected String				m_name = "";
	protected String				m_startMilestone = "";
	protected String				m_finishMilestone = "";
	protected Date					m_dateCreation;
	protected Date					m_dateEnd;
	/** the notification associated with the task */
	@NotNull protected IRvNotifProgress	m_notif;
	/** the stopwatch for cumulated timing */
	protected StopWatch				m_stopWatch;
	protected List<String>			m_progressStepList;
	protected RvConfigurationManager	m_progressRangeManager;
	protected String				m_currProgressStep;
	protected float					m_taskProgressSoFarFloat = 0;
	protected int					m_totalAllocatedProgressSlot = 0;
	//-----------------------------------------------------
	/* null object pattern */
	public static RvTask	NULL() { return new RvTask(); }
	//-----------------------------------------------------
	@NotNull 
	private final EventListenerList	m_listeners = new EventListenerList();
	private Runnable			m_whatTodoWhenDone;
	protected IRvTaskProgressListener	m_progressListener;
	@Deprecated protected JLabel		m_labelProgress;
	
// <<<<FIELDS
// >>>>ACCESSORS
	//-----------------------------------------------------
	/** returns the whole progress hierarchy that is updated */
	@Nullable public RvProgressMulti	getProg() { return m_progress; }
	/** the leaf progress level that needs to be updated for this task */
	@Nullable public IRvProgress			getProgLeaf() { return (m_progress == null) ? null : m_progress.getProgLeaf(); }
	public void					setProg(RvProgressMulti prog) { m_progress = prog; }
	//-----------------------------------------------------
	/** the progress bar listening to the task's progress */
	@Override @Nullable public RvProgressBar		getProgressBar() { return m_progressBar; }
	//-----------------------------------------------------
	protected void setLabelListenText(String sText) 
	{ 
		// The label and the step listener are both optional; either or both may be absent.
		if(m_labelProgress != null)
			m_labelProgress.setText(sText + " ");
		
		if(m_progressListener != null)
			m_progressListener.setStepText(sText);
	}
	//-----------------------------------------------------
	/**
	 * forwards a step and its description to the progress hierarchy
	 * @param trDesc - description of the step
	 * @return false if there is no progress hierarchy
	 * */
	public boolean step(@Nullable RvTranslation trDesc)
	{
		// getProg() returns RvProgressMulti, used here through its IRvProgress interface. Without
		// a hierarchy the step is not recorded.
		IRvProgress prog = getProg();
		if(prog == null) 
			return false;
		return prog.step(trDesc);
	}
	//-----------------------------------------------------
	public void	setCancellable(boolean bCancellable) { m_isCancellable = bCancellable; }
	/**
	 * @returns if cancellation of the task has been requested
	 *  the flag is set in the call to cancelMe().
	 * LET the task YOURSELF decide to stop or not */
	public boolean	isRequestingCancellation() { return m_isRequestingCancellation; }
	
	public String	name() { return m_name; }
	public void		setName( String sName ) { m_name = sName; }
	public String	startMilestone() { return m_startMilestone; }
	public void		setStartMilestone( String sStartMicroStage ) { m_startMilestone = sStartMicroStage; }
	public String	finishMilestone() { return m_finishMilestone; }
	public void		setFinishMilestone( String sFinishMicroStage ) { m_finishMilestone = sFinishMicroStage; }
	// the same, as the table columns of RvTaskBrowser name them
	public String	getName() { return m_name; }
	public String	getStartMilestone() { return m_startMilestone; }
	public String	getFinishMilestone() { return m_finishMilestone; }
	public String	getTaskStatus() { return m_status; }
	public StopWatch	getStopWatch() { return m_stopWatch; }
	public void		setStopWatch( StopWatch stopWatch ) { m_stopWatch = stopWatch; }
	//-----------------------------------------------------
	@NotNull public IRvNotifProgress	getNotif() { return m_notif; }
	/**
	 * Rejects null to keep m_notif non-null and reports it with false.
	 */
	public boolean	setNotif( @NotNull IRvNotifProgress notif ) { if(notif == null) return false; m_notif = notif; return true; }
	public boolean	createNotif( String sText, String sTitle )
	{
		IRvNotification notif = RvNotificationsManager.createNotif(sText, sTitle, 0.f);
		// A null result also fails instanceof, so false covers both null and a non-progress
		// notification; the current one is then kept.
		if((notif instanceof IRvNotifProgress) == false) {
			return false;}
		IRvNotifProgress pNotif = (IRvNotifProgress)notif;
		setNotif(pNotif);
		return true;
	}
	//-----------------------------------------------------
	@Deprecated
	public void 	setProgressStepList( List<String> progressStepList ) { m_progressStepList = progressStepList; }
	@Deprecated
	public void 	setProgressRangeManager( RvConfigurationManager progressRangeManager )
	{ 
		m_progressRangeManager = getNormalizedProgressRangeManager(progressRangeManager);
	}
	
	/** copy of the manager whose step slots are scaled to sum up to 1 */
	private static RvConfigurationManager getNormalizedProgressRangeManager(RvConfigurationManager oldMgr)
	{
		// Works on a copy, so the caller's manager keeps its raw weights.
		RvConfigurationManager newMgr = new RvConfigurationManager(oldMgr);
		float fTotalProgress = 0;
		for(int i = 0; i < newMgr.nbConfigurationItems(); i++)
		{
			String stepName = (String)newMgr.configurationItemKey(i);
			fTotalProgress += (Float)newMgr.getConfigurationItem(stepName);
		}
		// A zero total leaves the copy unscaled. Otherwise weights 1 and 3 become 0.25 and 0.75.
		// Keys must be Strings and values Floats, or the casts throw.
		if(fTotalProgress != 0)
		{
			float fRatio = 1.f/fTotalProgress;
			for(int i = 0; i < newMgr.nbConfigurationItems(); i++)
			{
				String stepName = (String)newMgr.configurationItemKey(i);
				float fPercent = (Float)newMgr.getConfigurationItem(stepName);
				newMgr.setConfigurationItem(stepName, fRatio*fPercent);
			}
			return newMgr;
		}
		return newMgr;
	}
	
	public void 	setCurrentProgressStep( String step ) { m_currProgressStep = step; }
	public void 	setTotalAllocatedProgressSlot( int progressSlot ) { m_totalAllocatedProgressSlot = progressSlot; }
	
	public RvConfigurationManager 	userDataManager() { return m_userDataManager; }
	public void 		setUserDataManager( RvConfigurationManager userDataManager ) { m_userDataManager = userDataManager; }
	//-----------------------------------------------------
	public void		addListener(RvTaskListener le) 
	{ 
		{// check that do not register listener already in
		// Identity check: EventListenerList accepts duplicates, and a listener added twice would
		// get every event twice.
		RvTaskListener[] theListeners = m_listeners.getListeners(RvTaskListener.class);
		for(int i = 0; i < theListeners.length; ++i) {
			if(theListeners[i] == le) {
				return;} }// already registered, do not register again
		m_listeners.add(RvTaskListener.class, le); }
	}
	
	public void removeAllListeners()
	{
		// Removes from a snapshot array, so the list can change while looping.
		RvTaskListener[] theListeners = m_listeners.getListeners(RvTaskListener.class);
		for(int i = 0; i < theListeners.length; ++i)
			m_listeners.remove(RvTaskListener.class, theListeners[i]);
	}
	
	public void		removeListener(RvTaskListener le) { m_listeners.remove(RvTaskListener.class, le); }
	public RvTaskListener[]	getListeners() { return m_listeners.getListeners(RvTaskListener.class); }
	
	public RvTask()
	{
		// The default constructor gives the task its own fresh progress bar. Passing null to the
		// other constructor means no bar and no property listener.
		this(new RvProgressBar());
	}
	
	public RvTask(@Nullable RvProgressBar progressBar)
	{
		m_progressBar = progressBar; 
		m_dateCreation = new Date();
		m_status = "Non démarré";
		m_stopWatch = new StopWatch();
		// A null-object notification, so getNotif() and the IRvNotifProgress delegates below have
		// a non-null target from the start.
		m_notif = new NullNotification();
		if(m_progressBar != null)
			addPropertyChangeListener(m_progressBar);
	}

	public RvTask(RvConfigurationManager userDataMgr,  
				RvProgressBar progressBar)
	{
		this(progressBar);
		setUserDataManager(userDataMgr);
	}
	
	public void setStepToProceedWhenDone(Runnable runnable)
	{
		m_whatTodoWhenDone = runnable;
	}
	
// <<<<ACCESSORS	
// >>>>OVERRIDE interface IRvNotifProgress
	public int getTaskProgress() { return getProgress(); }
	public int getTaskRemainingProgress() { return 100 - getProgress(); }
	//----------------------------------------------
	@Override
	public boolean setPercent(@Nullable Float fPercent)
	{
		if(fPercent == null) { 
			return false; }
		// The clamp keeps setProgress inside 0..100, where SwingWorker accepts it. The cast
		// truncates: 57.9 gives 57 and 150 gives 100. The listener receives 0..1, so 57 becomes
		// 0.57.
		int iMajorProgress = (int)RvUtil.clamp(fPercent, 0.f, 100.f);
		if(m_progressListener != null)
			m_progressListener.setProgres0to1(iMajorProgress / 100.f);
		// Fires the "progress" property change that the progress bar registered for in the
		// constructor; set first, so that the listeners below read the new progress.
		setProgress(iMajorProgress);
		m_notif.setPercent((float)iMajorProgress);
		
		{
		// The event is built only if a listener exists, and every listener gets that same
		// instance, holding this task under "TASK".
		RvTaskEvent e = null;
		for(RvTaskListener listener : getListeners()) {
			RvConfigurationManager userDataMgr = new RvConfigurationManager();
			userDataMgr.setConfigurationItem("TASK", this);
			if(e == null) {
				e = new RvTaskEvent(userDataMgr); }
			listener.progressModified(e); }
		}
		return true;
	}
	
	/** adds to the task's percentage, keeping the fractions in m_taskProgressSoFarFloat (the progress itself is whole) */
	public void addPercent(float fPercent)
	{
		m_taskProgressSoFarFloat = Math.max(m_taskProgressSoFarFloat, getTaskProgress()) + fPercent;
		setPercent(m_taskProgressSoFarFloat);
	}
	
	@Override
	public float getPercent()
	{
		return getProgress();
	}
	
	public void setLabelText(@Nullable String sText) 
	{
		getNotif().setText(sText);
		setLabelListenText(sText);
	}
	
	@Override
	public void accept(@Nullable Float percent, @Nullable String text)
	{
		// Null parts are skipped, so percent and text can be updated on their own.
		if(percent != null)	setPercent(percent);
		if(text != null)	setLabelText(text);
	}
// <<<<OVERRIDE IRvNotifProgress	
// >>>>OVERRIDE SwingWorker
	/* declared in SwingWorker */ 
	@Override
	protected void process(List<Integer> listIprogress)
	{
		if(listIprogress.isEmpty()) {
			return; }
		// SwingWorker may merge several published values into one call; only the latest matters
		// for the bar.
		int iMajorProgress = listIprogress.get(listIprogress.size() - 1);
		setPercent((float)iMajorProgress);
	}
	
	@Override
	public Integer doInBackground()
	{
		// m_isStarted turns true only after both start() and popup() have returned. Returning null
		// makes get() yield null.
		start(); // let child initialize stuff
		popup();
		m_isStarted = true;
		return null;
	}
	
	/**
	 * notifies the listeners of completion, then runs the done step, finish() and then()
	 */
	@Override
	public void done()
	{
		// Listeners are told first and then all removed, so each one gets taskCompleted once and
		// no later event reaches them. After that come the progress bar, the done step, finish()
		// and then(), in that order.
		m_dateEnd = new Date();
		{
		RvTaskEvent e = null;
		for(RvTaskListener listener : getListeners()) {
			RvConfigurationManager userDataMgr = new RvConfigurationManager();
			userDataMgr.setConfigurationItem("TASK", this);
			if(e == null) {
				e = new RvTaskEvent(userDataMgr); }
			listener.taskCompleted(e); }
		}
		removeAllListeners();
		
		if(m_progressBar != null)
			 m_progressBar.acknowledgeDone();
		
		if(m_whatTodoWhenDone != null)
			m_whatTodoWhenDone.run();
		
		finish(); // let child finish stuff
		then(); // let child do anything out
	}
	//----------------------------------------------
	/** called first in doInBackground - let child initialize stuff */
	public void start() {}
	/** called in done() - ends the task's notification */
	@Override public void finish() { m_notif.finish(); }
	/** called in done() after finish() - pseudo-destructor */
	public void then() {}
// <<<<OVERRIDE SwingWorker
// >>>>OVERRIDE this
	//----------------------------------------------
	/** requests a pause ; the task itself has to check the flag */
	public final void pauseMe()
	{
		// Only sets a flag that the task must poll. Nothing happens for a task that is not
		// pauseable, already paused or done, so listeners never get two taskPaused events in a
		// row.
		if(m_isPauseable == false)
			return; // nevermind
		if(isPaused() || isDone())
			return;
		
		m_isPaused = true;
		{
		RvTaskEvent e = null;
		for(RvTaskListener listener : getListeners()) {
			RvConfigurationManager userDataMgr = new RvConfigurationManager();
			userDataMgr.setConfigurationItem("TASK", this);
			if(e == null) {
				e = new RvTaskEvent(userDataMgr); }
			listener.taskPaused(e); }
		}
		}
	//----------------------------------------------
	/* to allow listeners to gather results before Task terminate and disappear somewhere else
	   for the listener to be able to consider it to put on another output place for further processing */
	public void acknowledgeInnerDataModified()
	{
		RvTaskEvent e = null;
		for(RvTaskListener listener : getListeners()) {
			RvConfigurationManager userDataMgr = new RvConfigurationManager();
			userDataMgr.setConfigurationItem("TASK", this);
			if(e == null) {
				e = new RvTaskEvent(userDataMgr); }
			listener.innerDataModified(e); }
	}
	//----------------------------------------------
	public final void setStatus(String str) 
	{ 
		m_status = str;
		
		// statusModified fires on every call, even when the text is unchanged.
		RvTaskEvent e = null;
		for(RvTaskListener listener : getListeners()) {
			RvConfigurationManager userDataMgr = new RvConfigurationManager();
			userDataMgr.setConfigurationItem("TASK", this);
			if(e == null) {
				e = new RvTaskEvent(userDataMgr); }
			listener.statusModified(e); }
	}
	//----------------------------------------------
	/** resume the main thread */
	public final void resumeMe()
	{
		// Ignored unless the task is paused and not done, which mirrors pauseMe.
		if(isPaused() == false || isDone())
			return;
		m_isPaused = false;
		{
		RvTaskEvent e = null;
		for(RvTaskListener listener : getListeners()) {
			RvConfigurationManager userDataMgr = new RvConfigurationManager();
			userDataMgr.setConfigurationItem("TASK", this);
			if(e == null) {
				e = new RvTaskEvent(userDataMgr); }
			listener.taskResumed(e); }
		}
	}
	//----------------------------------------------
	/** request for cancellation (external call) */
	public void cancelMe()
	{
		// The request flag is set even when the task is not cancellable, so the task can still see
		// it through isRequestingCancellation().
		if(this.isDone())
			return;

		// LET the task YOURSELF decide to stop or not
		m_isRequestingCancellation = true; 
		
		boolean bCanBeCancelled = false;
		// Blocks the calling thread until m_isCancellable is true or the task is done, retrying every 10 ms. An
		// interrupt during the sleep is only logged and the loop goes on. Once cancellable,
		// cancel(true) runs and the listeners hear taskCancelled, after one last sleep.
		while(bCanBeCancelled == false && this.isDone() == false) {
			// check that the task doesn't set that it is not cancellable
			if(m_isCancellable) {
				bCanBeCancelled = true;
				RvTaskListener[] theListeners = getListeners();
				this.cancel(true);
				
				RvTaskEvent e = null;
				for(RvTaskListener listener : theListeners) {
					RvConfigurationManager userDataMgr = new RvConfigurationManager();
					userDataMgr.setConfigurationItem("TASK", this);
					if(e == null) {
						e = new RvTaskEvent(userDataMgr); }
					listener.taskCancelled(e); } 
				}
			try {
				Thread.sleep(10); //wait a little before retry
			} catch (InterruptedException e) { Rvlog.logger.debug(Rvlog.toString(e)); } 
		}
	}
	//----------------------------------------------
	public final boolean isPaused() { return m_isPaused; }
	public final boolean isStarted() { return m_isStarted; }
// <<<<OVERRIDE this

	public float aknowledgeProgress(float fPercentIncrementInThisSection)
	{
		int iPreviousProgress = (int)m_taskProgressSoFarFloat;
		//-----------------------------------------------------
		float fSectionAssignedProgressPerCent = 0.f;
		if(m_progressRangeManager.containsConfigurationItem(m_currProgressStep)) {
			fSectionAssignedProgressPerCent = (Float)m_progressRangeManager.getConfigurationItem(m_currProgressStep); }
		else 
			Rvlog.logger.error("RvTask::aknowledgeProgress : progress manager doesn't know step '" + m_currProgressStep + "'");
		//-----------------------------------------------------
		// increment percentage of slot 
		float fAddedPercentForStep = 
			fSectionAssignedProgressPerCent * 
			m_totalAllocatedProgressSlot *  // percentage of total progression assigned to this task
			fPercentIncrementInThisSection;
		m_taskProgressSoFarFloat += fAddedPercentForStep;
		
		// this check is not necessary but will minimize circumstances where the progress bar is updated
		if(iPreviousProgress != (int)m_taskProgressSoFarFloat)
			setPercent(m_taskProgressSoFarFloat);

		return m_taskProgressSoFarFloat;
	}
	
	// >>>>IMPLEMENTS IRvNotifProgress
	@Override public void	setText(String sText) { m_notif.setText(sText); }
	@Override public void 	setId(int id) { m_notif.setId(id); }
	@Override public int 	getId() { return m_notif.getId(); }
	@Override public INotificationFactory getType() { return m_notif.getType(); }
	@Override public String getTitle() { return m_notif.getTitle(); }
	@Override public void		setTitle(String sTitle) { m_notif.setTitle(sTitle); }
	@Override public List<String> getTags() { return m_notif.getTags(); }
	@Override public void addTag(String sTag) { m_notif.addTag(sTag); }
	@Override public void addTags(String[] tags) { m_notif.addTags(tags); }
	@Override public void removeTag(String sTag) { m_notif.removeTag(sTag); }
	@Override public void removeTags(String[] tags) { m_notif.removeTags(tags); }
	@Override public Component render(NotificationsUtil.RenderContext contx) { return m_notif.render(contx); }
	@Override public void notifyUpdate() { m_notif.notifyUpdate(); }
	@Override public AbstractButton getExitButton() { return m_notif.getExitButton(); }
	@Override public void hover() { m_notif.hover(); }
	@Override @Nullable public RvMessageManager getMessages() { return m_notif.getMessages(); }
	@Override public void addMessage(String sKey, String sMessage) { m_notif.addMessage(sKey, sMessage); }
	@Override public void addDebug(String sMessage) { m_notif.addDebug(sMessage); }
	@Override public void addInfo(String sMessage) { m_notif.addInfo(sMessage); }
	@Override public void addWarning(String sMessage) { m_notif.addWarning(sMessage); }
	@Override public void addError(String sMessage) { m_notif.addError(sMessage); }
	@Override public void addLog(NotificationsUtil.MessType eCat, String sMessage) { m_notif.addLog(eCat, sMessage); }
	@Override public void clear() { m_notif.clear(); }
	@Override public void setStartTime() { m_notif.setStartTime(); }
	@Override public long getStartTime() { return m_notif.getStartTime(); }
	@Override public long getTimeElapsed() { return m_notif.getTimeElapsed(); }
	// <<<<IMPLEMENTS IRvNotifProgress
}
