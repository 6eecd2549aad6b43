/*
 * Central model of the 4D module. It owns the tasks built from a planning, the volumes and
 * animated objects tied to 3D items, the kinematics and the scenarios, and the three structures
 * that list co-activities, move conflicts and inconsistencies. Mutators such as addVolume4D,
 * addScenario and updateKinematic send a specific event through fire and then call findConflicts,
 * which rebuilds all three lists and sends structureModified. As a 3D-item and group listener, it
 * drops deleted items from the volumes and animated objects. setTasks rebuilds the tasks from a
 * column map and string rows, for both text import and readBinary, and relinks every volume to
 * activities by id.
 */
package planning;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.event.EventListenerList;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;

import object.misc.RvCameraItem;

import planning.helper.KinematicHookObjectTimed;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.kinematics.RvMy4DKinematicStructure;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictStructure;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectStructure;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructure;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;
import planning.my4DElement.tasks.RvMy4DTaskStructure;
import planning.my4DElement.volumes.RvMy4DVolume;
import planning.my4DElement.volumes.RvMy4DVolumeStructure;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvFileChooser;
import util.RvSystemDef;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Data of the 4D module: the tasks of an imported planning, the volumes where its activities
 * take place, the animated objects, the kinematics and the scenarios that move them. It finds
 * the co-activities, the move conflicts and the inconsistencies, draws the task planning, and
 * reads and writes all of it. Its listeners are told of each change.
 */
public class RvMy4DPlanning implements RvDEItemListener, RvGroupStructureListener
{
	/** Layout of the planning panels, in pixels. */
	public static class My4DPlanningSetting
	{
		/**
		 * Each default is the matching RvPanelTaskPlanning constant; compile overwrites all six.
		 * The instance held by the planning is the one handed to every scenario it creates, adds
		 * or updates.
		 */
		public int m_horizontalHeader = RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS;
		public int m_horizontalHeader2 = RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2;
		public int m_verticalHeader = RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS;
		public int m_businessLineSize = RvPanelTaskPlanning.BUSINESS_LINE_SIZE;
		public int m_activityLineSize = RvPanelTaskPlanning.ACTIVITY_LINE_SIZE;
		public int m_iconeSize = RvPanelTaskPlanning.ICONE_SIZE;
	}

	/** group of a project holding the copies of the animated objects */
	private static final String ANIMATED_OBJECT_GROUP = "My4D - Objets animés";
	/** keys of the faults of a scenario element (see My4DynScenarioElement) */
	private static final String[] SCENARIO_ELEMENT_FAULTS = { "SCENARIO ELEMENT LEFT OUT OF TASK DATE", "SCENARIO ELEMENT RIGHT OUT OF TASK DATE" };

	private final MySurveyAppState m_appState;
	/**
	 * Listeners registered through addListener, each object at most once. fire builds a single
	 * event and passes it to all of them.
	 */
	private final EventListenerList m_listeners = new EventListenerList();
	private final My4DPlanningSetting m_planningSetting = new My4DPlanningSetting();

	// planning
	private String m_planningName = "";
	/**
	 * Column name to column index, as read from the planning header. writeBinary stores it
	 * alongside the task rows, and setTasks replaces it.
	 */
	private HashMap<String, Integer> m_columnNames = new HashMap<>();
	/**
	 * A LinkedHashMap keeps tasks in the order buildTasks inserted them. writeBinary and the
	 * predecessor drawing loop therefore walk tasks in that order. setTasks always swaps in a new
	 * map.
	 */
	private HashMap<String, My4DTask> m_taskHashMap = new LinkedHashMap<>();
	private ArrayList<RvMy4DBusinessNode> m_businessList = new ArrayList<>();
	/**
	 * Earliest task start, recomputed by setTasks; it stays null when there are no tasks.
	 */
	private Calendar m_dateStart = null;
	private boolean m_bDisplayAllTasks = true;

	// 4D data
	private final ArrayList<RvMy4DVolume> m_volumes = new ArrayList<>();
	/**
	 * Animated objects, either single items or item groups. m_referenceProperties holds, by id,
	 * the properties each one had when it was added.
	 */
	private final ArrayList<IRvElement4D> m_transformableItems = new ArrayList<>();
	/**
	 * Entries are added and removed in step with m_transformableItems, keyed by IRvElement4D.id().
	 */
	private final HashMap<Long, RvConfigurationManager> m_referenceProperties = new HashMap<>();
	private final ArrayList<My4DynKinematic> m_kinematics = new ArrayList<>();
	private final ArrayList<My4DynScenario> m_scenarios = new ArrayList<>();
	private final ArrayList<My4DynScenarioElement> m_remotedObjects = new ArrayList<>();
	/**
	 * This line relies on m_planningSetting being declared, and therefore initialized, above it;
	 * declared below, it would still be null here.
	 */
	private final My4DynScenario m_remotedControlObjectRoot = new My4DynScenario(m_planningSetting);

	/**
	 * Every structure receives this planning at construction. They are final, so their contents
	 * are replaced through setters such as setCoActivityList instead of the structures themselves.
	 */
	private final RvMy4DCoActivityStructure m_coActivityStructure = new RvMy4DCoActivityStructure(this);
	private final RvMy4DMoveConflictStructure m_moveConflictStructure = new RvMy4DMoveConflictStructure(this);
	private final RvMy4DInconsistencyStructure m_inconsistencyStructure = new RvMy4DInconsistencyStructure(this);
	private final RvMy4DVolumeStructure m_volumeStructure = new RvMy4DVolumeStructure(this);
	private final RvMy4DynScenarioStructure m_scenarioStructure = new RvMy4DynScenarioStructure(this);
	private final RvMy4DTaskStructure m_taskStructure = new RvMy4DTaskStructure(this);
	private final RvMy4DKinematicStructure m_kinematicStructure = new RvMy4DKinematicStructure(this);
	private final RvMy4DAnimatedObjectStructure m_animatedObjectStructure = new RvMy4DAnimatedObjectStructure(this);
	private final RvMy4DRemoteControlObjectStructure m_remoteControlObjectStructure = new RvMy4DRemoteControlObjectStructure(this);

	public RvMy4DPlanning(MySurveyAppState appState)
	{
		m_appState = appState;
		m_remotedControlObjectRoot.setName("Objets pilotés");
	}

	public MySurveyAppState getAppState() { return m_appState; }
	public My4DPlanningSetting getPlanningSetting() { return m_planningSetting; }

	public RvMy4DCoActivityStructure getCoActivityStructure() { return m_coActivityStructure; }
	public RvMy4DMoveConflictStructure getMoveConflictStructure() { return m_moveConflictStructure; }
	public RvMy4DInconsistencyStructure getInconsistencyStructure() { return m_inconsistencyStructure; }
	public RvMy4DVolumeStructure getVolumeStructure() { return m_volumeStructure; }
	public RvMy4DynScenarioStructure getScenarioStructure() { return m_scenarioStructure; }
	public RvMy4DTaskStructure getTaskStructure() { return m_taskStructure; }
	public RvMy4DKinematicStructure getKinematicStructure() { return m_kinematicStructure; }
	public RvMy4DAnimatedObjectStructure getAnimatedObjectStructure() { return m_animatedObjectStructure; }
	public RvMy4DRemoteControlObjectStructure getRemoteControlObjectStructure() { return m_remoteControlObjectStructure; }

	public HashMap<String, Integer> getColumnNames() { return m_columnNames; }
	public HashMap<String, My4DTask> getTaskHashMap() { return m_taskHashMap; }
	public List<RvMy4DBusinessNode> getBusinessList() { return m_businessList; }
	/** First start of the tasks, null without planning. */
	public Calendar getDateStart() { return m_dateStart; }

	public boolean getDislayAllTaskStatus() { return m_bDisplayAllTasks; }
	public void setDislayAllTaskStatus(boolean bDisplayAll) { m_bDisplayAllTasks = bDisplayAll; }

	public List<RvMy4DVolume> getVolumes() { return m_volumes; }
	public List<IRvElement4D> getTransformableItemList() { return m_transformableItems; }
	public List<My4DynKinematic> getKinematics() { return m_kinematics; }
	public List<My4DynScenario> getScenarios() { return m_scenarios; }
	public List<My4DynScenarioElement> getRemotedObjects() { return m_remotedObjects; }
	public My4DynScenario getRemotedControlObjectRoot() { return m_remotedControlObjectRoot; }

	/** The activities of every business node, by start date. */
	public List<RvMy4DActivityNode> getActivityList()
	{
		// Only direct children of business nodes that are activities are collected; deeper nodes
		// are not visited.
		List<RvMy4DActivityNode> activities = new ArrayList<>();
		for (RvMy4DBusinessNode business : m_businessList)
			for (My4DTask child : business.getChildren())
				if (child instanceof RvMy4DActivityNode activity)
					activities.add(activity);
		// Every activity must have a non-null start date, or Comparator.comparing throws
		// NullPointerException. List.sort is stable, so activities that start together keep their
		// business order.
		activities.sort(Comparator.comparing(My4DTask::getStartDate));
		return activities;
	}

	// ------------------------------------------------------------------ listeners

	public void addListener(RvMy4DPlanningListener listener)
	{
		// The comparison is by identity, not equals: the same object is added only once, while an
		// equal but distinct listener would be added again.
		for (RvMy4DPlanningListener l : m_listeners.getListeners(RvMy4DPlanningListener.class))
			if (l == listener)
				return;
		m_listeners.add(RvMy4DPlanningListener.class, listener);
	}

	/**
	 * Lets fire call any listener method through a method reference, such as
	 * RvMy4DPlanningListener::volumeCreated, with the shared event.
	 */
	private interface Notification
	{
		void send(RvMy4DPlanningListener listener, RvMy4DPlanningEvent e);
	}

	/**
	 * One event is built per call and passed to every listener. The key and data are set only when
	 * key is non-null, so events such as planningImported and structureModified carry no data.
	 */
	private void fire(Notification notification, String key, Object data)
	{
		RvMy4DPlanningEvent e = new RvMy4DPlanningEvent(this);
		if (key != null)
			e.setEventData(key, data);
		for (RvMy4DPlanningListener l : m_listeners.getListeners(RvMy4DPlanningListener.class))
			notification.send(l, e);
	}

	public void acknowledgeActivityModified(RvMy4DActivityNode activity)
	{
		fire(RvMy4DPlanningListener::activityModified, "ACTIVITY", activity);
	}

	public void acknowledgeVolumeModified(RvMy4DVolume volume)
	{
		fire(RvMy4DPlanningListener::volumeModified, "VOLUME", volume);
		// The conflict lists are rebuilt only after the listeners have been told of the volume
		// change.
		findConflicts();
	}

	public void acknowledgeRemoteControlObjectCreated(My4DynScenarioElement remotedObject)
	{
		fire(RvMy4DPlanningListener::remoteControlObjectCreated, "REMOTE_CONTROL_OBJECT", remotedObject);
	}

	/** A 3D item that is a volume or an animated object changed or disappeared. */
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		// An event with no item is ignored.
		RvDEItem item = e.item();
		if (item == null)
			return;
		// Deleted and removed items are handled alike. The item is checked both as a volume and as
		// an animated object, so an item that is both leaves both lists.
		if (e.type() == RvDEItemEvent.Type.ITEM_DELETED || e.type() == RvDEItemEvent.Type.ITEM_REMOVED)
		{
			RvMy4DVolume volume = getVolume(item);
			if (volume != null)
			{
				m_volumes.remove(volume);
				// Only the back-links are cut: each activity drops the volume from its volume
				// list, while the removed volume keeps its own activity list. The loop runs over a
				// copy of that list.
				for (RvMy4DActivityNode activity : new ArrayList<>(volume.getActivityList()))
					activity.getVolumeList().remove(volume);
				// The deletion event goes out after the links are cut, and conflicts are rebuilt
				// after it.
				fire(RvMy4DPlanningListener::volumeDeleted, "VOLUME", volume);
				findConflicts();
			}
			// removeAnimatedObject drops the reference properties and fires animatedObjectDeleted
			// only if the item was really in the list.
			if (m_transformableItems.contains(item))
				removeAnimatedObject(item);
		}
		else if (getVolume(item) != null || m_transformableItems.contains(item))
			fire(RvMy4DPlanningListener::itemModified, "ITEM", item);
	}

	/** A group that is an animated object disappeared. */
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		// Only group-removal events are handled; every other event type returns at once.
		if (e.type() != RvDEItemEvent.Type.GROUP_REMOVED && e.type() != RvDEItemEvent.Type.GROUPS_REMOVED)
			return;
		// A GROUPS_REMOVED event can list several groups, and each one that is an animated object
		// is removed.
		for (RvDEItemGroup group : e.getConcernedGroups())
			if (m_transformableItems.contains(group))
				removeAnimatedObject(group);
	}

	// ------------------------------------------------------------------ planning

	/**
	 * Reads an exported planning (";" separated text, a header row of column names) in place of
	 * the current tasks; the volumes keep their activities of the same id.
	 */
	public boolean importPlanning2(String fileName)
	{
		List<String> lines;
		try
		{
			// UTF-8 is tried first. A file that is not valid UTF-8 makes readAllLines throw a
			// MalformedInputException, which is an IOException. The whole file is then read again
			// as ISO-8859-1, a charset that accepts every byte.
			lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			try
			{
				lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1);
			}
			catch (IOException e1)
			{
				// Only the second failure is logged; the first one simply triggers the charset
				// retry.
				Rvlog.logger.error("Error in reading planning " + fileName + " : " + Rvlog.toString(e1));
				return false;
			}
		}
		// An empty file returns false and leaves the current tasks untouched.
		if (lines.isEmpty())
			return false;
		// The first line gives the column map, and readRows receives every line, header included.
		// The planning name is the file name without its folders; for example, plans/site.csv
		// gives site.csv.
		setTasks(Paths.get(fileName).getFileName().toString(), RvMy4DTaskStructure.readColumns(lines.get(0)), RvMy4DTaskStructure.readRows(lines));
		// The tasks have already been replaced at this point. A file with a header but no task
		// rows returns false after the old tasks are gone, and no planningImported event is sent.
		if (m_taskHashMap.isEmpty())
			return false;
		fire(RvMy4DPlanningListener::planningImported, null, null);
		return true;
	}

	/**
	 * Replaces the whole planning: buildTasks fills a new task map, the earliest start is found,
	 * and every existing volume is relinked by activity id to the new tasks.
	 */
	private void setTasks(String planningName, HashMap<String, Integer> columns, List<String[]> rows)
	{
		m_planningName = planningName;
		m_columnNames = columns;
		m_taskHashMap = new LinkedHashMap<>();
		m_businessList = RvMy4DTaskStructure.buildTasks(this, planningName, columns, rows, m_taskHashMap);
		m_dateStart = null;
		// Keeps the earliest start: any task starting before the current minimum replaces it, and
		// with no tasks the value stays null. Every task must have a non-null start date.
		for (My4DTask task : m_taskHashMap.values())
			if (m_dateStart == null || task.getStartDate().before(m_dateStart))
				m_dateStart = task.getStartDate();
		// the volumes follow the activities of their ids
		for (RvMy4DVolume volume : m_volumes)
		{
			// the ids of its activities, or those read with it when it has none yet
			ArrayList<String> ids = volume.getActivityIdList_copy();
			// Clearing comes before linkVolume because linkVolume skips activities the volume
			// already holds. Without the clear, activity objects from the old map would stay
			// linked.
			volume.getActivityList().clear();
			linkVolume(volume, ids);
		}
	}

	private void linkVolume(RvMy4DVolume volume, List<String> activityIds)
	{
		// Ids with no task, or whose task is not an activity, are skipped. A repeated id links
		// only once because of the contains check. Each link is made on both sides: the volume
		// lists the activity, and the activity lists the volume.
		for (String id : activityIds)
			if (m_taskHashMap.get(id) instanceof RvMy4DActivityNode activity && !volume.getActivityList().contains(activity))
			{
				volume.getActivityList().add(activity);
				activity.getVolumeList().add(volume);
			}
	}

	/**
	 * Lays out the planning panel: the given header and row sizes, then one row for each shown
	 * business node and its activities. The co-activities and inconsistencies are found again.
	 */
	public void compile(int horizontalHeader, int horizontalHeader2, int verticalHeader, int businessLineSize, int activityLineSize, int iconeSize)
	{
		// The six sizes are stored first, so that the scenarios, drawArrow and rowCenter all read
		// the new layout.
		m_planningSetting.m_horizontalHeader = horizontalHeader;
		m_planningSetting.m_horizontalHeader2 = horizontalHeader2;
		m_planningSetting.m_verticalHeader = verticalHeader;
		m_planningSetting.m_businessLineSize = businessLineSize;
		m_planningSetting.m_activityLineSize = activityLineSize;
		m_planningSetting.m_iconeSize = iconeSize;

		// Rows start under the second header line, and each shown business takes businessLineSize
		// plus activityLineSize per child. For example, with header2 40, business 30 and activity
		// 20, a business with 3 children sits at 40 and the next one at 40+30+60=130.
		int posY = horizontalHeader2;
		for (RvMy4DBusinessNode business : m_businessList)
		{
			// The flag is refreshed for every business, including hidden ones, before the filter
			// reads it.
			business.updateIsMy4Data();
			// Hidden businesses are not compiled and take up no height, so the rows below them
			// move up.
			if (!m_bDisplayAllTasks && !business.getIsMy4Data())
				continue;
			business.compile(posY);
			posY += businessLineSize + business.getChildren().size() * activityLineSize;
		}
		// activitiesModified goes out before the conflict lists are rebuilt. A listener that reads
		// those lists at that moment sees the previous ones, until structureModified follows.
		fire(RvMy4DPlanningListener::activitiesModified, null, null);
		findConflicts();
	}

	/**
	 * Finds again the co-activities, the move conflicts and the inconsistencies, and tells the
	 * listeners that the structures built on them changed.
	 */
	private void findConflicts()
	{
		// All three lists are rebuilt before structureModified is sent, so listeners of that event
		// see consistent data.
		compileCoActivities();
		compileMoveConflicts();
		compileInconsistencies();
		fire(RvMy4DPlanningListener::structureModified, null, null);
	}

	private void compileCoActivities()
	{
		// Works on the activities sorted by start date. Each volume then refreshes its co-activity
		// flag once the new list is set.
		m_coActivityStructure.setCoActivityList(RvMy4DCoActivityElement.temporalAndSpatialOverlap(getActivityList()));
		for (RvMy4DVolume volume : m_volumes)
			volume.updateCoactivityFlag();
	}

	/** A move conflict is one object moved by two scenario elements at the same time. */
	private void compileMoveConflicts()
	{
		// Only elements that have an animated object take part. Their flags are cleared here so
		// that an element no longer in conflict loses the mark.
		List<My4DynScenarioElement> elements = new ArrayList<>();
		for (My4DynScenario scenario : m_scenarios)
			for (My4DynElement child : scenario.getChildren())
				if (child instanceof My4DynScenarioElement elt && elt.getTransformableItem() != null)
				{
					elt.setMoveConflictFlag(false);
					elements.add(elt);
				}
		List<RvMy4DMoveConflictElement> conflicts = new ArrayList<>();
		// Each pair is tested once (j > i), so n elements give n(n-1)/2 tests; 4 elements give 6
		// tests. An element that clashes with two others appears in two conflicts.
		for (int i = 0; i < elements.size(); i++)
			for (int j = i + 1; j < elements.size(); j++)
			{
				My4DynScenarioElement elt1 = elements.get(i);
				My4DynScenarioElement elt2 = elements.get(j);
				// The overlap runs from the later start to the earlier end. Touching intervals
				// count, because only start > end is rejected: 10:00–12:00 and 12:00–13:00 give a
				// conflict from 12:00 to 12:00.
				long start = Math.max(elt1.getStartDate().getTimeInMillis(), elt2.getStartDate().getTimeInMillis());
				long end = Math.min(elt1.getEndDate().getTimeInMillis(), elt2.getEndDate().getTimeInMillis());
				// Same object means the same IRvElement4D instance (==). Elements from the same
				// scenario and from different scenarios are compared alike.
				if (elt1.getTransformableItem() != elt2.getTransformableItem() || start > end)
					continue;
				RvMy4DMoveConflictElement conflict = new RvMy4DMoveConflictElement();
				// Names follow the order of discovery (CM-1, CM-2 and so on), so they can change
				// whenever the scenarios change.
				conflict.setName("CM-" + (conflicts.size() + 1));
				conflict.addScenarioElement(elt1);
				conflict.addScenarioElement(elt2);
				Calendar startDate = Calendar.getInstance();
				startDate.setTimeInMillis(start);
				Calendar endDate = Calendar.getInstance();
				endDate.setTimeInMillis(end);
				conflict.setStartDate(startDate);
				conflict.setEndDate(endDate);
				elt1.setMoveConflictFlag(true);
				elt2.setMoveConflictFlag(true);
				conflicts.add(conflict);
			}
		m_moveConflictStructure.setMoveConflictList(conflicts);
	}

	/**
	 * The activities out of their earliest start or latest end, and the scenario elements out of
	 * the dates of their task.
	 */
	private void compileInconsistencies()
	{
		// INC-n numbering runs across both kinds, in the order found. One activity can produce two
		// entries, one for each bound.
		ArrayList<RvMy4DInconsistencyElement> inconsistencies = new ArrayList<>();
		for (RvMy4DActivityNode activity : getActivityList())
		{
			// The test is strict: a start equal to the earliest start is not reported, and the
			// same holds for an end equal to the latest end below.
			if (activity.getStartDate().before(activity.getEarliestStartDate()))
				inconsistencies.add(new RvMy4DInconsistencyElement("INC-" + (inconsistencies.size() + 1), activity.getOriginSourceType(), activity.getName(),
						"ACTIVITY STARTS BEFORE EARLIEST START", "L'activité commence avant sa date de début au plus tôt"));
			if (activity.getEndDate().after(activity.getLatestEndDate()))
				inconsistencies.add(new RvMy4DInconsistencyElement("INC-" + (inconsistencies.size() + 1), activity.getOriginSourceType(), activity.getName(),
						"ACTIVITY ENDS AFTER LATEST END", "L'activité finit après sa date de fin au plus tard"));
		}
		// For each element flagged as out of its task dates, every message stored under either
		// fault key becomes one entry. A flagged element with no messages adds nothing.
		for (My4DynScenario scenario : m_scenarios)
			for (My4DynElement child : scenario.getChildren())
				if (child instanceof My4DynScenarioElement elt && elt.isScenarioElementOutOfTaskDate())
					for (String key : SCENARIO_ELEMENT_FAULTS)
						for (String message : elt.getMessageManager().getMessages(key))
							inconsistencies.add(new RvMy4DInconsistencyElement("INC-" + (inconsistencies.size() + 1), elt.getOriginSourceType(), elt.getName(), key, message));
		m_inconsistencyStructure.setInconsistencyList(inconsistencies);
	}

	/** Lays out the rows of the scenario planning panel: one row for each scenario and its elements. */
	public void updateScenarioYPosition(My4DPlanningSetting setting)
	{
		// A null setting means the planning's own. Rows start at header2, and each scenario adds
		// its getRowsHeight to the next position.
		My4DPlanningSetting settings = setting != null ? setting : m_planningSetting;
		int posY = settings.m_horizontalHeader2;
		for (My4DynScenario scenario : m_scenarios)
		{
			scenario.compile(posY);
			posY += scenario.getRowsHeight();
		}
	}

	// ------------------------------------------------------------------ drawing of the task planning

	private boolean isShown(RvMy4DBusinessNode business)
	{
		// compile uses the same rule to skip rows, so drawing and layout agree on which businesses
		// appear.
		return m_bDisplayAllTasks || business.getIsMy4Data();
	}

	public boolean drawSelectNameSection(boolean bDraw, Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// Hovered states are combined with |=, which does not short-circuit, so every shown
		// business is still drawn after one reports a hover.
		boolean bHovered = false;
		for (RvMy4DBusinessNode business : m_businessList)
			if (isShown(business))
				bHovered |= business.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width);
		return bHovered;
	}

	public boolean drawSelectGraphicSection(boolean bDraw, Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		boolean bHovered = false;
		for (RvMy4DBusinessNode business : m_businessList)
			if (isShown(business))
				bHovered |= business.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width);
		return bHovered;
	}

	public boolean drawSelectCoActivity(boolean bDraw, Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// Co-activities are drawn whatever the display-all setting is.
		boolean bHovered = false;
		for (RvMy4DCoActivityElement coActivity : m_coActivityStructure.getCoActivityList())
			bHovered |= coActivity.drawSelectCoActivity(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width);
		return bHovered;
	}

	/**
	 * Draws arrows from the selected task to its successors (dashed) and from its predecessors
	 * (plain). Nothing is hovered here.
	 */
	public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// The method always returns false. When bDraw is false it returns before drawing anything,
		// so arrows appear only on a drawing pass.
		My4DTask selected = selectionContext.m_selectedTask;
		if (!bDraw || selected == null)
			return false;
		// A one-value dash array repeats itself: 5 px drawn, then 5 px blank.
		BasicStroke dashed = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f }, 0.0f);
		// Successor ids that do not name an activity are skipped.
		for (String id : selected.getSuccessors())
			if (m_taskHashMap.get(id) instanceof RvMy4DActivityNode successor)
				drawArrow(g2, selected, successor, dateStart, planningDisplayGranularity, width, dashed);
		// Predecessors are found by scanning every task for those that list the selected id among
		// their successors, which costs one pass over all tasks.
		for (My4DTask task : m_taskHashMap.values())
			if (task instanceof RvMy4DActivityNode && task.getSuccessors().contains(selected.getId()))
				drawArrow(g2, task, selected, dateStart, planningDisplayGranularity, width, new BasicStroke(1.5f));
		return false;
	}

	private void drawArrow(Graphics2D g2, My4DTask from, My4DTask to, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			int width, BasicStroke stroke)
	{
		// Dates are mapped into the area right of the vertical header, a graph width of width
		// minus that header. The arrow runs from the end date of from to the start date of to.
		int graphWidth = width - m_planningSetting.m_verticalHeader;
		double x1 = m_planningSetting.m_verticalHeader + RvPanelTaskPlanning.getXCoordForDate(from.getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, graphWidth);
		double x2 = m_planningSetting.m_verticalHeader + RvPanelTaskPlanning.getXCoordForDate(to.getStartDate(), dateStart, planningDisplayGranularity.m_displayGranularity, graphWidth);
		double y1 = rowCenter(from);
		double y2 = rowCenter(to);
		Color color = new Color(200, 0, 0);
		RvUtilJava2D.drawLine(g2, new Point2d(x1, y1), new Point2d(x2, y2), color, stroke, null);
		// head of the arrow, along the line at its end
		double angle = Math.atan2(y2 - y1, x2 - x1);
		// Each head stroke is 10 px long, at ±0.4 rad from the reversed line direction. A
		// left-to-right horizontal arrow (angle 0) gets strokes ending at about x2−9.2 and y2±3.9.
		for (double side : new double[] { -0.4, 0.4 })
			RvUtilJava2D.drawLine(g2, new Point2d(x2, y2), new Point2d(x2 - 10 * Math.cos(angle + side), y2 - 10 * Math.sin(angle + side)), color,
					new BasicStroke(1.5f), null);
	}

	private double rowCenter(My4DTask task)
	{
		// Centres the arrow in a row of activityLineSize height starting at the task's posY,
		// whatever the kind of task.
		return task.getPosY() + 0.5 * m_planningSetting.m_activityLineSize;
	}

	// ------------------------------------------------------------------ volumes

	public RvMy4DVolume getVolume(RvDEItem item)
	{
		// Matches the 3D item by identity and returns the first matching volume.
		for (RvMy4DVolume volume : m_volumes)
			if (volume.getItem() == item)
				return volume;
		return null;
	}

	/** Makes the item a volume of the planning, linked to the activities named in its metadata. */
	public void addVolume4D(RvDEItem item)
	{
		// Null items and items that are already volumes are ignored, so a second call fires
		// volumeCreated only once.
		if (item == null || getVolume(item) != null)
			return;
		RvMy4DVolume volume = new RvMy4DVolume(this, item);
		m_volumes.add(volume);
		// Linked activity ids are kept in the item's metadata, separated by #; for example,
		// A12#A15 links activities A12 and A15 if they exist. An item without such an entry gets
		// an empty one.
		Object ids = item.getMetadata(RvMy4DVolume.KEY_LINKED_ACTIVITIES);
		if (ids instanceof String idList && !idList.isEmpty())
			linkVolume(volume, List.of(idList.split("#")));
		else
			item.addMetadata(RvMy4DVolume.KEY_LINKED_ACTIVITIES, "", true);
		fire(RvMy4DPlanningListener::volumeCreated, "VOLUME", volume);
		findConflicts();
	}

	// ------------------------------------------------------------------ animated objects

	public void addAnimatedObject(IRvElement4D animatedObject)
	{
		if (animatedObject == null || m_transformableItems.contains(animatedObject))
			return;
		m_transformableItems.add(animatedObject);
		// The properties at the time of adding are stored by id as the object's reference, which
		// getAnimatedObjectReferencePropertyByID returns.
		m_referenceProperties.put(animatedObject.id(), animatedObject.getCurrentProperties());
		fire(RvMy4DPlanningListener::animatedObjectCreated, "ANIMATED_OBJECT", animatedObject);
	}

	public void removeAnimatedObject(IRvElement4D animatedObject)
	{
		// List.remove returns false for an object not in the list, so a repeated removal sends no
		// event.
		if (!m_transformableItems.remove(animatedObject))
			return;
		m_referenceProperties.remove(animatedObject.id());
		fire(RvMy4DPlanningListener::animatedObjectDeleted, "ANIMATED_OBJECT", animatedObject);
	}

	public IRvElement4D getAnimatedObjectByName(String name)
	{
		// Returns the first object whose name equals the given one.
		for (IRvElement4D animatedObject : m_transformableItems)
			if (animatedObject.name().equals(name))
				return animatedObject;
		return null;
	}

	/** The properties (position) of the animated object when it was added: its reference. */
	public RvConfigurationManager getAnimatedObjectReferencePropertyByID(long id)
	{
		return m_referenceProperties.get(id);
	}

	/** The group of the project holding the copies of the animated objects, created when missing. */
	public RvDEItemGroup getAnimatedObjetMy4DGroup(RvProject project)
	{
		// A null node gives a null group, which createNewCamera checks before adding a camera.
		RvGroupStructureNode node = project.getGroupStructure().root().getChildByPath(new String[] { ANIMATED_OBJECT_GROUP }, true, true, true, true);
		return node != null ? node.getItemGroup() : null;
	}

	/**
	 * Creates a camera at the given position (a view matrix) with the given field of view, in the
	 * group of the animated objects of the project, and adds it to the animated objects.
	 */
	public static void createNewCamera(Mat4f matrix, float fieldOfView, RvProject project)
	{
		// Works on the current module's planning; without a current module or a project, nothing
		// happens.
		RvMy4DModule module = RvMy4DModule.getCurrent();
		if (module == null || project == null)
			return;
		RvMy4DPlanning planning = module.getMy4DPlanning();
		RvDEItemGroup group = planning.getAnimatedObjetMy4DGroup(project);
		if (group == null)
			return;
		RvCameraItem camera = new RvCameraItem(planning.getAppState(), project, null);
		// The name is numbered from the animated-object count plus one; with 3 objects it is
		// Caméra 4. Removed objects lower the count, so names can repeat.
		camera.name("Caméra " + (planning.getTransformableItemList().size() + 1), false);
		camera.addMetadata("FIELD_OF_VIEW", Float.toString(fieldOfView), false);
		// The camera is added to the group's node and its transform applied before it becomes an
		// animated object. Its reference properties therefore capture the applied position.
		group.getGroupStructureNode().relatedDE().processAddItem(camera, group.getGroupStructureNode());
		camera.applyAbsoluteTransform(new Mat4d(matrix), null, true, true);
		planning.addAnimatedObject(camera);
	}

	// ------------------------------------------------------------------ kinematics

	public My4DynKinematic createNewKinematic()
	{
		My4DynKinematic kinematic = new My4DynKinematic();
		kinematic.setId(nextKinematicId());
		kinematic.setName("Cinématique " + kinematic.getId());
		return kinematic;
	}

	/**
	 * The next id is one more than the highest in use, not a count. With ids 1, 2 and 5 the next
	 * is 6; with no kinematics it is 1.
	 */
	private int nextKinematicId()
	{
		int id = 0;
		for (My4DynKinematic kinematic : m_kinematics)
			id = Math.max(id, kinematic.getId());
		return id + 1;
	}

	public void addKinematic(My4DynKinematic kinematic)
	{
		if (m_kinematics.contains(kinematic))
			return;
		// A negative id marks an unnumbered kinematic, which takes the next free id. Zero and
		// positive ids are kept as they are.
		if (kinematic.getId() < 0)
			kinematic.setId(nextKinematicId());
		m_kinematics.add(kinematic);
		fire(RvMy4DPlanningListener::kinematicCreated, "KINEMATIC", kinematic);
	}

	/** The kinematic changed: the scenarios using it are timed again. */
	public void updateKinematic(My4DynKinematic kinematic)
	{
		// After the kinematic recompiles, every scenario is retimed, not only those that use this
		// kinematic.
		kinematic.compilekinematicSetting();
		for (My4DynScenario scenario : m_scenarios)
			scenario.updateScenarioTime();
		fire(RvMy4DPlanningListener::kinematicModified, "KINEMATIC", kinematic);
		// kinematicModified goes out first with this kinematic, then scenariosModified without
		// data, before the conflicts are rebuilt.
		fire(RvMy4DPlanningListener::scenariosModified, null, null);
		findConflicts();
	}

	public My4DynKinematic getKinematicByName(String name)
	{
		for (My4DynKinematic kinematic : m_kinematics)
			if (kinematic.getName().equals(name))
				return kinematic;
		return null;
	}

	/**
	 * Reads a kinematic from a text file: one step a line, "X translation; Y translation; Z
	 * translation; angle (degrees); axis (X, Y or Z); duration (ms); comment", in real
	 * coordinates. Empty lines and lines starting with "#" are skipped.
	 */
	public boolean importKinematic(String fileName)
	{
		My4DynKinematic kinematic = createNewKinematic();
		String fileShortName = Paths.get(fileName).getFileName().toString();
		// The name is the file name without its last extension: path.v2.txt gives path.v2.
		kinematic.setName(fileShortName.contains(".") ? fileShortName.substring(0, fileShortName.lastIndexOf('.')) : fileShortName);
		try
		{
			// Step ids count from 1 in line order; skipped lines take no id.
			int id = 1;
			for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1))
			{
				if (line.trim().isEmpty() || line.trim().startsWith("#"))
					continue;
				// The -1 limit keeps trailing empty fields, so 1;2;3;90;X;100; still yields seven
				// fields, the last one an empty comment.
				String[] fields = line.split(";", -1);
				// The file holds real coordinates, which are stored as motor ones; the
				// visualization panel converts them back to real coordinates for display.
				Vector3d translation = RvTransformations.realToMotorVector(Double.parseDouble(fields[0].trim()), Double.parseDouble(fields[1].trim()),
						Double.parseDouble(fields[2].trim()));
				// Degrees in the file become radians in the step; for example, 90 becomes about
				// 1.5708.
				float angle = (float) Math.toRadians(Double.parseDouble(fields[3].trim()));
				kinematic.addKinematicElement(id++, translation, angle, My4DynKinematicElement.getRotationAxis(fields[4].trim()), new Point3d(),
						Long.parseLong(fields[5].trim()), fields.length > 6 ? fields[6].trim() : "");
			}
		}
		catch (Exception e)
		{
			// Any malformed line, such as one with too few fields or a bad number, aborts the
			// whole import. Nothing is added, because addKinematic comes after the loop.
			Rvlog.logger.error("Error in importing kinematic " + fileName + " : " + Rvlog.toString(e));
			return false;
		}
		// The total duration is compiled before the kinematic is added and announced.
		kinematic.compileKinematicDuration();
		addKinematic(kinematic);
		return true;
	}

	/** Reads a kinematic written by My4DynKinematic.writeBinary; it takes a new id. */
	public boolean importKinematic(DataInputStream dis, String versionId)
	{
		My4DynKinematic kinematic = new My4DynKinematic();
		if (!kinematic.readBinary(dis, versionId))
			return false;
		// The id read from the stream is replaced by the next free one, so it cannot clash with
		// kinematics already present.
		kinematic.setId(nextKinematicId());
		addKinematic(kinematic);
		return true;
	}

	// ------------------------------------------------------------------ scenarios

	public void addScenario(My4DynScenario scenario)
	{
		if (m_scenarios.contains(scenario))
			return;
		// The scenario gets the shared layout and is timed before it joins the list. All scenario
		// rows are then laid out again.
		scenario.setPlanningSetting(m_planningSetting);
		scenario.updateScenarioTime();
		m_scenarios.add(scenario);
		updateScenarioYPosition(null);
		fire(RvMy4DPlanningListener::scenarioCreated, "SCENARIO", scenario);
		findConflicts();
	}

	public void updateScenario(My4DynScenario scenario)
	{
		scenario.setPlanningSetting(m_planningSetting);
		scenario.updateScenarioTime();
		updateScenarioYPosition(null);
		fire(RvMy4DPlanningListener::scenarioModified, "SCENARIO", scenario);
		findConflicts();
	}

	public void removeScenario(My4DynScenario scenario)
	{
		// A scenario that is not in the list returns without any event.
		if (!m_scenarios.remove(scenario))
			return;
		updateScenarioYPosition(null);
		fire(RvMy4DPlanningListener::scenarioDeleted, "SCENARIO", scenario);
		findConflicts();
	}

	/** The scenarios that play in the media player. */
	public List<My4DynScenario> getActifScenarios()
	{
		List<My4DynScenario> actifs = new ArrayList<>();
		for (My4DynScenario scenario : m_scenarios)
			if (scenario.getActifStatut())
				actifs.add(scenario);
		return actifs;
	}

	/** The first start of the active scenarios, now without one. */
	public Calendar getFirstScenarioStartDate()
	{
		Calendar first = null;
		for (My4DynScenario scenario : getActifScenarios())
			if (first == null || scenario.getStartDate().before(first))
				first = scenario.getStartDate();
		// A clone is returned, so a caller can shift it without moving the scenario's own start.
		// With no active scenario, the current time is returned.
		return first != null ? (Calendar) first.clone() : Calendar.getInstance();
	}

	/** The last end of the active scenarios, now without one. */
	public Calendar getLastScenarioEndDate()
	{
		Calendar last = null;
		for (My4DynScenario scenario : getActifScenarios())
			if (last == null || scenario.getEndDate().after(last))
				last = scenario.getEndDate();
		return last != null ? (Calendar) last.clone() : Calendar.getInstance();
	}

	/** Links what a scenario read from a file names: its task, kinematics and animated objects. */
	private void linkScenario(My4DynScenario scenario, RvProject project)
	{
		// The anchor task is looked up by its stored id; an id missing from the current tasks
		// leaves the anchor unset.
		if (scenario.getTopChronoTaskId() != null && m_taskHashMap.get(scenario.getTopChronoTaskId()) != null)
			scenario.setTopChronoAnchor(m_taskHashMap.get(scenario.getTopChronoTaskId()));
		for (My4DynElement child : scenario.getChildren())
		{
			if (!(child instanceof My4DynScenarioElement elt))
				continue;
			// Kinematics are matched by id; if two share an id, the later one in the list is the
			// one that stays set.
			for (My4DynKinematic kinematic : m_kinematics)
				if (kinematic.getId() == elt.getKinematicId())
					elt.setKinematic(kinematic);
			IRvElement4D item = null;
			// Type 1 means an item group and any other value a single item, the same coding
			// writeBinary uses for animated objects.
			if (project != null && project.getGroupStructure() != null)
				item = elt.getTransformableItemType() == 1 ? project.getGroupStructure().getItemGroupById(elt.getTransformableItemId())
						: project.getGroupStructure().getItem(elt.getTransformableItemId());
			// Objects that cannot be found are left unlinked. For the ones found, their current
			// state becomes the element's initial reference.
			if (item != null)
			{
				elt.setTransformableItem(item);
				elt.setInitialReference();
			}
		}
		// Hooks are resolved in a second pass, after all elements are linked, by searching every
		// scenario already in m_scenarios; a hook with a parent keeps it. readBinary relies on
		// this by adding all scenarios before linking any.
		for (My4DynElement child : scenario.getChildren())
			if (child instanceof My4DynScenarioElement elt)
				for (KinematicHookObjectTimed hook : elt.getHookTemporalList())
					for (My4DynScenario other : m_scenarios)
						if (other.getScenarioElementById(hook.getParentHookId()) != null && hook.parentHook == null)
							hook.parentHook = other.getScenarioElementById(hook.getParentHookId());
		// The scenario is timed last, once its kinematics and hooks are in place.
		scenario.updateScenarioTime();
	}

	/** Reads a scenario written by My4DynScenario.writeBinary and adds it. */
	public boolean importScenario(DataInputStream dis, String versionId)
	{
		try
		{
			// With a null versionId, the version string is read from the stream first, so the
			// caller decides whether one precedes the scenario.
			String version = versionId != null ? versionId : dis.readUTF();
			My4DynScenario scenario = new My4DynScenario(m_planningSetting);
			scenario.readBinary(dis, version);
			// Links against the active project of the selection manager, not a project given by
			// the caller.
			linkScenario(scenario, RvSelectionManager.getActiveProject());
			addScenario(scenario);
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error in importing scenario : " + Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Writes the active scenarios for the virtual reality viewer, in a file chosen by the user:
	 * for each element its animated object, kinematic and hooks.
	 */
	public void exportScenarioVR_NOT_WORKING_ON_GROUP(RvMy4DModule frame)
	{
		RvFileChooser fdialog = new RvFileChooser();
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Cancelling the chooser writes nothing.
		if (fdialog.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;
		Path file = fdialog.getSelectedFile().toPath();
		// try-with-resources closes the file stream; the DataOutputStream wrapped around it is
		// flushed explicitly at the end.
		try (FileOutputStream fos = new FileOutputStream(file.toFile()))
		{
			DataOutputStream data_out = new DataOutputStream(fos);
			List<My4DynScenario> scenarios = getActifScenarios();
			// Layout: the scenario count, then for each scenario its name, its child count, and
			// each scenario element as writeBinaryVR_NOT_WORKING_ON_GROUP writes it with version
			// v1.4.
			data_out.writeInt(scenarios.size());
			for (My4DynScenario scenario : scenarios)
			{
				data_out.writeUTF(scenario.getName());
				data_out.writeInt(scenario.getChildren().size());
				for (My4DynElement child : scenario.getChildren())
					if (child instanceof My4DynScenarioElement elt)
						elt.writeBinaryVR_NOT_WORKING_ON_GROUP(data_out, "v1.4", false, new ArrayList<>(m_transformableItems), file.getParent());
			}
			data_out.flush();
		}
		catch (Exception e)
		{
			// Errors are only logged; the caller gets no result, and whatever was written before
			// the error stays in the file.
			Rvlog.logger.error("Error in exporting VR scenarios : " + Rvlog.toString(e));
		}
	}

	// ------------------------------------------------------------------ files

	/**
	 * Writes the 4D data: the planning (columns and rows), the volumes, the animated objects (by
	 * id), the kinematics and the scenarios.
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, String scenarioVersionId, String format, boolean bCopyAttachedData,
			Path outputDirectory, IRvNotifProgress notif) throws IOException
	{
		// the volumes are 3D items, written in the item format of this version of the application
		String itemVersionId = RvSystemDef.get_Version_File_MSB();
		// Three version strings lead the stream, for the 4D data, the scenarios and the items.
		// readBinary reads them back in the same order and passes each to the matching reader.
		data_out.writeUTF(versionId);
		data_out.writeUTF(scenarioVersionId);
		data_out.writeUTF(itemVersionId);
		data_out.writeUTF(m_planningName);
		// Columns come from a HashMap, so their order in the file is not fixed; readBinary puts
		// them back into a map, where order does not matter.
		data_out.writeInt(m_columnNames.size());
		for (java.util.Map.Entry<String, Integer> column : m_columnNames.entrySet())
		{
			data_out.writeUTF(column.getKey());
			data_out.writeInt(column.getValue());
		}
		// Each task is written as its current row of field values, in the task map's order.
		data_out.writeInt(m_taskHashMap.size());
		for (My4DTask task : m_taskHashMap.values())
		{
			String[] row = task.getCurrentRow();
			data_out.writeInt(row.length);
			for (String field : row)
				data_out.writeUTF(field);
		}
		// Volumes come before animated objects, kinematics and scenarios, and readBinary must read
		// them in exactly this order.
		data_out.writeInt(m_volumes.size());
		for (RvMy4DVolume volume : m_volumes)
			volume.writeBinary(data_out, itemVersionId, format, bCopyAttachedData, outputDirectory);
		data_out.writeInt(m_transformableItems.size());
		for (IRvElement4D animatedObject : m_transformableItems)
		{
			// Animated objects are stored only as a type flag (1 for an item group, 0 otherwise)
			// and an id; readBinary looks them up again in the project.
			data_out.writeInt(animatedObject instanceof RvDEItemGroup ? 1 : 0);
			data_out.writeLong(animatedObject.id());
		}
		data_out.writeInt(m_kinematics.size());
		for (My4DynKinematic kinematic : m_kinematics)
			kinematic.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		data_out.writeInt(m_scenarios.size());
		for (My4DynScenario scenario : m_scenarios)
			scenario.writeBinary(data_out, scenarioVersionId, bCopyAttachedData, outputDirectory);
		data_out.flush();
	}

	/** Reads the 4D data written by writeBinary, in place of the current one. */
	public boolean readBinary(DataInputStream dis, String format, RvSiteStructure siteStructure)
	{
		// Without a site structure there is no project, so volumes get a null project, and
		// animated objects and scenario items cannot be found.
		RvProject project = siteStructure != null ? siteStructure.getProject() : null;
		try
		{
			String versionId = dis.readUTF();
			String scenarioVersionId = dis.readUTF();
			String itemVersionId = dis.readUTF();
			String planningName = dis.readUTF();
			HashMap<String, Integer> columns = new HashMap<>();
			int nbColumns = dis.readInt();
			for (int i = 0; i < nbColumns; i++)
				columns.put(dis.readUTF(), dis.readInt());
			List<String[]> rows = new ArrayList<>();
			int nbRows = dis.readInt();
			for (int i = 0; i < nbRows; i++)
			{
				String[] row = new String[dis.readInt()];
				for (int j = 0; j < row.length; j++)
					row[j] = dis.readUTF();
				rows.add(row);
			}
			// Volumes are read before setTasks so that setTasks relinks them to the new tasks. A
			// volume whose item was not found is dropped.
			m_volumes.clear();
			int nbVolumes = dis.readInt();
			for (int i = 0; i < nbVolumes; i++)
			{
				RvMy4DVolume volume = new RvMy4DVolume(this);
				volume.readBinary(dis, itemVersionId, format, project);
				if (volume.getItem() != null)
					m_volumes.add(volume);
			}
			// The task rows read above are built into tasks only now, after the volumes, so that
			// the volume loop in setTasks sees them.
			setTasks(planningName, columns, rows);

			// Objects missing from the project are skipped, but their type and id are still read,
			// which keeps the stream aligned.
			m_transformableItems.clear();
			m_referenceProperties.clear();
			int nbAnimatedObjects = dis.readInt();
			for (int i = 0; i < nbAnimatedObjects; i++)
			{
				int type = dis.readInt();
				long id = dis.readLong();
				IRvElement4D item = project == null || project.getGroupStructure() == null ? null
						: type == 1 ? project.getGroupStructure().getItemGroupById(id) : project.getGroupStructure().getItem(id);
				if (item != null)
				{
					m_transformableItems.add(item);
					// The reference properties are taken from each item's state at load time.
					m_referenceProperties.put(item.id(), item.getCurrentProperties());
				}
			}
			m_kinematics.clear();
			int nbKinematics = dis.readInt();
			for (int i = 0; i < nbKinematics; i++)
			{
				My4DynKinematic kinematic = new My4DynKinematic();
				// A kinematic whose readBinary reports failure is dropped. Kinematics read here
				// keep their stored ids, unlike those from importKinematic.
				if (kinematic.readBinary(dis, versionId))
					m_kinematics.add(kinematic);
			}
			// All scenarios are read and added before any is linked, so a hook can find its parent
			// in a scenario read after its own.
			m_scenarios.clear();
			int nbScenarios = dis.readInt();
			for (int i = 0; i < nbScenarios; i++)
			{
				My4DynScenario scenario = new My4DynScenario(m_planningSetting);
				scenario.readBinary(dis, scenarioVersionId);
				m_scenarios.add(scenario);
			}
			for (My4DynScenario scenario : m_scenarios)
				linkScenario(scenario, project);
			updateScenarioYPosition(null);
		}
		catch (Exception e)
		{
			// Any failure returns false with the data only partly replaced: lists already cleared
			// stay cleared, and no my4DDataImported event is sent.
			Rvlog.logger.error("Error in reading 4D data : " + Rvlog.toString(e));
			return false;
		}
		// Sent only on success, once every list has been rebuilt. This method never calls
		// findConflicts itself.
		fire(RvMy4DPlanningListener::my4DDataImported, null, null);
		return true;
	}
}
