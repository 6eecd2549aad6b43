package app.project;

import app.RvGenericEvent;
import app.RvNode;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDENode;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureListener;

import database.RvDatabaseManager;

import event.RvProjectEvent;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import notifications.IRvNotifProgress;

import octree.RvOctreeContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.RvLocator;

import rv3D.Nullable;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import tag.view.RvRFStructureListener;
import tag.view.RvRFStructureNode;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

/**
 * The projects of the application: the main project (a project or a site) and, for a site, the
 * projects it lists. Keeps their initial states, the listeners of the projects and of their
 * structures, and the transition matrices between their data systems.
 */
public class RvProjectManager
{
	/**
	 * A project of a site, read on demand, with the state it starts in.
	 */
	public record ProjectInfo(Supplier<? extends RvProject> projectGetter, boolean isLoaded, boolean isActive)
	{
	}

	private static RvProjectManager s_current;

	private final List<IRvProject> m_projects = new CopyOnWriteArrayList<>();
	/** the projects of the main site, in its order; null where one was refused */
	private final List<RvProject> m_siteProjects = new ArrayList<>();
	private final Set<IRvProject> m_initiallyLoaded = new LinkedHashSet<>();
	private IRvProject m_initiallyActive;
	private IRvProject m_mainProject;

	private String m_userName = "";
	private String m_groupRootName;

	private final List<RvProjectListener> m_projectListeners = new CopyOnWriteArrayList<>();
	private final List<RvSiteStructureListener> m_siteStructureListeners = new CopyOnWriteArrayList<>();
	private final List<RvGroupStructureListener> m_groupStructureListeners = new CopyOnWriteArrayList<>();
	private final List<RvRFStructureListener> m_rfStructureListeners = new CopyOnWriteArrayList<>();

	/** data(source) to data(destination), null when they coincide; filled by calcTransitionTable */
	private final Map<IRvProject, Map<IRvProject, Mat4d>> m_transitionTable = new HashMap<>();
	/** common to data in floats, for each project; filled by calcCommonToFloat */
	private final Map<IRvProject, Mat4f> m_mapCommonToFloat = new HashMap<>();

	public static synchronized RvProjectManager getCurrent()
	{
		if (s_current == null)
		{
			s_current = new RvProjectManager();
		}
		return s_current;
	}

// ----------------------------------------------------------------------------------------------------
// Opening
// ----------------------------------------------------------------------------------------------------

	/**
	 * Makes the given project the main one, after its security check. A site brings the projects
	 * it lists (each checked too; a forbidden one is left out).
	 *
	 * @return the main project, or null when its check refuses it
	 */
	public static IRvProject initMainProject(RvProject project, MySurveyConfiguration config, MySurveyUser user)
	{
		RvProjectManager manager = getCurrent();
		if (project == null || !isAllowed(project, config))
		{
			return null;
		}
		manager.m_mainProject = project;
		manager.addProject(project, true, true);
		if (user != null)
		{
			manager.setUserName(user.getMSUserName());
		}
		if (project instanceof IRvSiteProject site)
		{
			site.init();
			for (ProjectInfo info : site.getProjects())
			{
				RvProject campaign = info.projectGetter().get();
				boolean bAllowed = campaign != null && isAllowed(campaign, config);
				if (bAllowed)
				{
					manager.addProject(campaign, info.isLoaded(), info.isActive());
				}
				manager.m_siteProjects.add(bAllowed ? campaign : null);
			}
		}
		return project;
	}

	private static boolean isAllowed(RvProject project, MySurveyConfiguration config)
	{
		try
		{
			project.checkSecurity(config);
			return true;
		}
		catch (ForbiddenProjectError e)
		{
			Rvlog.logger.error(e.getMessage());
			return false;
		}
	}

	private void addProject(IRvProject project, boolean bLoaded, boolean bActive)
	{
		if (m_projects.contains(project))
		{
			return;
		}
		m_projects.add(project);
		if (bLoaded)
		{
			m_initiallyLoaded.add(project);
		}
		if (bActive && (m_initiallyActive == null || m_initiallyActive == m_mainProject))
		{
			m_initiallyActive = project;
		}
		RvGenericEvent e = new RvGenericEvent("PROJECT", project);
		m_projectListeners.forEach(l -> l.projectAdded(e));
	}

	/** Reads the project at the path (a folder or its launch file) with its coordinate systems. */
	public static RvProject readProject(Path path)
	{
		MySurveyProject project = MySurveyProject.readProjectAt(path, true);
		project.initialize(null, null, null, null, null);
		return project;
	}

	/** Initializes every project: its site structure, DE, database and coordinate systems. */
	public void initAllProjects(RvAppState appState, String deDirectorySuffix, String dbDirectorySuffix, String dbName, MySurveyConfiguration config)
	{
		for (RvProject project : getProjects(RvProject.class))
		{
			project.setGroupRootName_DUM(m_groupRootName);
			if (!project.initialize(deDirectorySuffix, dbDirectorySuffix, dbName, appState, config))
			{
				Rvlog.logger.error("Project " + project.getName() + " could not be initialized.");
			}
		}
		RvSelectionManager.getCurrent().setActiveProject(m_mainProject);
	}

	/** Reads the site structure of every valid project; the main one under the given root name. */
	public void loadAllProjectSiteStructures(String operationnalRootName, RvTask task)
	{
		for (RvProject project : getProjects(RvProject.class))
		{
			project.setOperationnalSiteRootName_DUM(operationnalRootName);
			project.hydrate(true, false, false, task, 0);
		}
	}

	/**
	 * Loads the projects that start loaded, sharing the progress slot among them, and activates
	 * the one that starts active (else the main project).
	 */
	public void loadProjectsAccordingToInitialStates(RvTask task, int dedicatedTaskProgression, boolean bFireEvent)
	{
		List<IRvProject> loaded = new ArrayList<>();
		int share = m_initiallyLoaded.isEmpty() ? 0 : dedicatedTaskProgression / m_initiallyLoaded.size();
		for (IRvProject project : m_initiallyLoaded)
		{
			if (project.load(task, share))
			{
				// its database follows the changes of its items and groups from now on
				project.connectToCurrentAppState();
				loaded.add(project);
			}
		}
		IRvProject active = m_initiallyActive != null && m_initiallyActive.isLoaded() ? m_initiallyActive : m_mainProject;
		RvSelectionManager.getCurrent().setActiveProject(active);
		if (bFireEvent)
		{
			fireEventProjectsLoaded(loaded, true, true, true);
		}
	}

// ----------------------------------------------------------------------------------------------------
// Loading, activating, saving one project
// ----------------------------------------------------------------------------------------------------

	/** Loads the project (DE and point cloud). */
	public boolean reloadProject(RvProject project, @Nullable RvTask task, int dedicatedTaskProgression, boolean bFireEvent)
	{
		if (project == null || !project.load(task != null ? task : RvTask.NULL(), dedicatedTaskProgression))
		{
			return false;
		}
		if (bFireEvent)
		{
			fireEventProjectsLoaded(List.of(project), false, true, true);
		}
		return true;
	}

	public boolean unloadProject(RvProject project, boolean bFireEvent, RvTask task)
	{
		if (project == null || !project.isLoaded() || !project.unload(task))
		{
			return false;
		}
		if (bFireEvent)
		{
			RvProjectEvent e = new RvProjectEvent(this, project);
			m_projectListeners.forEach(l -> l.projectUnloaded(e));
		}
		return true;
	}

	public void unloadAllProjects(RvTask task)
	{
		for (RvProject project : getProjects(RvProject.class))
		{
			unloadProject(project, true, task);
		}
	}

	/** Unloads every project (its DE and database are closed) and forgets them all. */
	public void closeAllProjects()
	{
		unloadAllProjects(RvTask.NULL());
		for (IRvProject project : m_projects)
		{
			RvGenericEvent e = new RvGenericEvent("PROJECT", project);
			m_projectListeners.forEach(l -> l.projectRemoved(e));
		}
		m_projects.clear();
		m_siteProjects.clear();
		m_initiallyLoaded.clear();
		m_initiallyActive = null;
		m_mainProject = null;
		m_transitionTable.clear();
		m_mapCommonToFloat.clear();
	}

	/** Makes the project the active one, loading it first when needed. */
	public boolean setActiveProject(RvProject project, @Nullable RvTask task, int dedicatedTaskProgression, boolean bFireEvent)
	{
		if (project == null || (!project.isLoaded() && !reloadProject(project, task, dedicatedTaskProgression, bFireEvent)))
		{
			return false;
		}
		RvSelectionManager.getCurrent().setActiveProject(project);
		if (bFireEvent)
		{
			RvGenericEvent e = new RvGenericEvent("PROJECT", project);
			m_projectListeners.forEach(l -> l.projectIsActiveModified(e));
		}
		return true;
	}

	/** Activates the project of the group, then the group in its DE. */
	public boolean setActiveProjectAndGroup(RvGroupStructureNode gsnode, @Nullable RvTask task, int dedicatedTaskProgression, boolean bFireEvent)
	{
		RvProject project = getRelatedProject(gsnode, RvProject.class);
		if (!setActiveProject(project, task, dedicatedTaskProgression, bFireEvent))
		{
			return false;
		}
		project.getDE().setItemGroupActive(gsnode.getItemGroup(), bFireEvent);
		return true;
	}

	/** Writes the site structure of the project, in its workspace or its published folder. */
	public boolean saveSiteStructureFile(RvProject project, boolean bWorkspace, IRvNotifProgress notif)
	{
		try
		{
			return project.saveSiteStructureFile(bWorkspace, notif);
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			notif.addError(e.getMessage());
			return false;
		}
	}

	/** Saves the site structure of the project into its workspace, with a notification. */
	public boolean saveSiteTask(RvProject project, RvTranslation title)
	{
		return runTask(title, task -> saveSiteStructureFile(project, true, task.getNotif()));
	}

	/** Publishes the project (its stations and site structure), with a notification. */
	public boolean publishTask(RvProject project)
	{
		boolean bSuccess = runTask(new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH"), project::publish);
		if (bSuccess)
		{
			RvGenericEvent e = new RvGenericEvent("PROJECT", project);
			m_projectListeners.forEach(l -> l.projectUpdated(e));
		}
		return bSuccess;
	}

	private static boolean runTask(RvTranslation title, Predicate<RvTask> job)
	{
		RvTask task = new RvTask();
		task.createNotif(title.toString(), title.toString());
		boolean bSuccess = job.test(task);
		task.done();
		return bSuccess;
	}

// ----------------------------------------------------------------------------------------------------
// Events and listeners
// ----------------------------------------------------------------------------------------------------

	/**
	 * @param projects
	 *            the projects just loaded; null for all the loaded ones
	 */
	public void fireEventProjectsLoaded(@Nullable List<IRvProject> projects, boolean bLoadedSite, boolean bLoadedDE, boolean bLoadedOctree)
	{
		RvGenericEvent e = new RvGenericEvent("PROJECT", projects != null ? projects : getProjects(true));
		e.setEventData("loadedSite", bLoadedSite);
		e.setEventData("loadedDE", bLoadedDE);
		e.setEventData("loadedOctree", bLoadedOctree);
		m_projectListeners.forEach(l -> l.projectsLoaded(e));
	}

	public void addProjectListener(RvProjectListener listener)
	{
		if (listener != null && !m_projectListeners.contains(listener))
		{
			m_projectListeners.add(listener);
		}
	}

	public void removeProjectListener(RvProjectListener listener)
	{
		m_projectListeners.remove(listener);
	}

	public List<RvSiteStructureListener> getSiteStructureListeners()
	{
		return m_siteStructureListeners;
	}

	public void addSiteStructureListener(RvSiteStructureListener listener)
	{
		if (listener != null && !m_siteStructureListeners.contains(listener))
		{
			m_siteStructureListeners.add(listener);
		}
	}

	public List<RvGroupStructureListener> getGroupStructureListeners()
	{
		return m_groupStructureListeners;
	}

	public void addGroupStructureListener(RvGroupStructureListener listener)
	{
		if (listener != null && !m_groupStructureListeners.contains(listener))
		{
			m_groupStructureListeners.add(listener);
		}
	}

	public List<RvRFStructureListener> getRFStructureListeners()
	{
		return m_rfStructureListeners;
	}

	public void addRFStructureListener(RvRFStructureListener listener)
	{
		if (listener != null && !m_rfStructureListeners.contains(listener))
		{
			m_rfStructureListeners.add(listener);
		}
	}

// ----------------------------------------------------------------------------------------------------
// Projects
// ----------------------------------------------------------------------------------------------------

	public IRvProject getMainProject()
	{
		return m_mainProject;
	}

	/** The main project when it is of the given class, else null. */
	public <T> T getMainProject(Class<T> projectClass)
	{
		return projectClass.isInstance(m_mainProject) ? projectClass.cast(m_mainProject) : null;
	}

	public List<IRvProject> getProjects()
	{
		return new ArrayList<>(m_projects);
	}

	public List<IRvProject> getProjects(boolean bLoadedOnly)
	{
		List<IRvProject> projects = new ArrayList<>();
		for (IRvProject project : m_projects)
		{
			if (!bLoadedOnly || project.isLoaded())
			{
				projects.add(project);
			}
		}
		return projects;
	}

	public <T> ArrayList<T> getProjects(Class<T> projectClass)
	{
		ArrayList<T> projects = new ArrayList<>();
		for (IRvProject project : m_projects)
		{
			if (projectClass.isInstance(project))
			{
				projects.add(projectClass.cast(project));
			}
		}
		return projects;
	}

	/** The project at that place in the list of the projects (see getProjectIndex), or null. */
	public IRvProject getProject(int index)
	{
		return index >= 0 && index < m_projects.size() ? m_projects.get(index) : null;
	}

	/** The project at that place in the list of the main site, null if there is none. */
	public RvProject getSiteProject(int index)
	{
		return index >= 0 && index < m_siteProjects.size() ? m_siteProjects.get(index) : null;
	}

	/** The place of the project in the list of the projects, -1 if it is not there. */
	public int getProjectIndex(IRvProject project)
	{
		return m_projects.indexOf(project);
	}

	public List<RvSiteStructure> getSiteStructures()
	{
		List<RvSiteStructure> structures = new ArrayList<>();
		for (IRvProject project : m_projects)
		{
			if (project.getSiteStructure() != null)
			{
				structures.add(project.getSiteStructure());
			}
		}
		return structures;
	}

	/** The groups (or the sites) of the loaded projects, one subtree a project. */
	public RvTreeTableUserObjectStructure getTreeTableUserObjectStructure(IRvProject.TreeTableType type)
	{
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		// the hidden root row holds no component: the tree table looks its rows up from there
		tree.setMe(new RvTreeTableUserObject(null));
		for (IRvProject project : getProjects(true))
		{
			if (type == IRvProject.TreeTableType.GROUP_STRUCTURE && project.getGroupStructure() != null)
			{
				// the project's row, its groups under it
				RvTreeTableUserObjectStructure projectTree = new RvTreeTableUserObjectStructure();
				projectTree.setMe(new RvTreeTableUserObject(new RvNode(null, project.getGroupStructure())));
				projectTree.addSubTree(project.getGroupStructure().root().toTreeTableUserObjectStructure(false));
				tree.addSubTree(projectTree);
			}
			else if (type == IRvProject.TreeTableType.SITE_STRUCTURE && project.getSiteStructure() != null)
			{
				tree.addSubTree(project.getSiteStructure().toTreeTableUserObjectStructure(false));
			}
		}
		return tree;
	}

	public String getUserName()
	{
		return m_userName;
	}

	public void setUserName(String userName)
	{
		m_userName = userName;
	}

	public void setGroupRootName(String groupRootName)
	{
		m_groupRootName = groupRootName;
	}

	/** The DE folder of the main project, "" without one. */
	public String getDeFolder()
	{
		String dir = m_mainProject != null ? m_mainProject.getDEDirectory() : null;
		return dir != null ? dir : "";
	}

	/** The main project is a site. */
	public static boolean isSiteMode()
	{
		IRvProject mainProject = getCurrent().m_mainProject;
		return mainProject != null && mainProject.isSiteMode();
	}

	public boolean isModeSite()
	{
		return isSiteMode();
	}

	/** The main project is a site that groups some of its projects into campaigns. */
	public static boolean hasMultiCampaigns()
	{
		return getCurrent().m_mainProject instanceof IRvSiteProject site && !RvUtil.isNullOrEmpty(site.getMultiCampaigns());
	}

	// ----- point clouds and stations

	public boolean hasPointCloudOctrees(boolean bLoadedOnly)
	{
		return getProjects(bLoadedOnly).stream().anyMatch(p -> p.getMainCampaignOctree() != null);
	}

	public boolean isVisitingModeAvailable()
	{
		for (RvProject project : getProjects(RvProject.class))
		{
			if (project.isLoaded() && project.isVisitingModeAvailable(project.getMainAcquisitionKey()))
			{
				return true;
			}
		}
		return false;
	}

	public static List<RvSpatialIndexingHelper> getAllLoadedSpatialIndexingHelpers()
	{
		List<RvSpatialIndexingHelper> helpers = new ArrayList<>();
		for (IRvProject project : getCurrent().getProjects(true))
		{
			RvSpatialIndexingHelper helper = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
			if (helper != null)
			{
				helpers.add(helper);
			}
		}
		return helpers;
	}

	/** The main octree contexts of the projects that have a point cloud. */
	public List<RvOctreeContext> getOctreesContexts()
	{
		List<RvOctreeContext> contexts = new ArrayList<>();
		for (IRvProject project : m_projects)
		{
			RvOctreeContext context = project.getMainOctreeContext();
			if (context != null)
			{
				contexts.add(context);
			}
		}
		return contexts;
	}

	/** Asks the views to rebuild what they show of the point clouds. */
	public boolean updateAllOctreeDisplayedNodesBranchGroups()
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null || !hasPointCloudOctrees(true))
		{
			return false;
		}
		appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
		return true;
	}

	public static Set<RvLocator> getLocators(boolean bUHDToo, RvSiteStructure siteStructure)
	{
		return siteStructure != null ? siteStructure.allLocatorsFlatList(bUHDToo) : new LinkedHashSet<>();
	}

	public Set<RvLocator> getAllLocatorsFlatList(boolean bUHDToo)
	{
		Set<RvLocator> locators = new LinkedHashSet<>();
		for (RvSiteStructure structure : getSiteStructures())
		{
			locators.addAll(structure.allLocatorsFlatList(bUHDToo));
		}
		return locators;
	}

	public boolean containsLocatorsUHD()
	{
		return getAllLocatorsFlatList(true).stream().anyMatch(RvLocator::isUHD);
	}

	/** The locator of lowest ID of the active project (else of the main project), or null. */
	public RvLocator getFirstLocator(boolean bUHDToo)
	{
		IRvProject project = RvSelectionManager.getActiveProject() != null ? RvSelectionManager.getActiveProject() : m_mainProject;
		RvSiteStructure structure = project != null ? project.getSiteStructure() : null;
		return getLocators(bUHDToo, structure).stream().min(Comparator.comparingInt(RvLocator::id)).orElse(null);
	}

// ----------------------------------------------------------------------------------------------------
// Related project of an element
// ----------------------------------------------------------------------------------------------------

	/**
	 * The project an element belongs to: a project itself, a DE node or item, a group, a node of
	 * the group, site or RF structures, a site structure, a locator, a DE or its database manager.
	 */
	public static IRvProject getRelatedProject(@Nullable Object element)
	{
		return switch (element)
		{
			case null -> null;
			case IRvProject project -> project;
			case RvDEItemGroup group -> getCurrent().findProject(p -> p.getDE() != null && p.getDE() == group.getDE());
			case RvGroupStructureNode node -> getRelatedProject(node.getItemGroup());
			case RvRFStructureNode node -> getCurrent().findProject(p -> p instanceof RvProject rp && rp.getRFStructure() == node.structure());
			case RvSiteStructure structure -> structure.getProject();
			case RvDENode node -> node.getRelatedProject();
			case RvLocator locator -> locator.getRelatedProject();
			case RvDE de -> getCurrent().findProject(p -> p.getDE() == de);
			case RvDatabaseManager manager -> getCurrent().findProject(p -> p.getDE() != null && p.getDE().databaseManager() == manager);
			default -> null;
		};
	}

	/** The related project when it is of the given class, else null. */
	public static <T> T getRelatedProject(@Nullable Object element, Class<T> projectClass)
	{
		IRvProject project = getRelatedProject(element);
		return projectClass.isInstance(project) ? projectClass.cast(project) : null;
	}

	public static boolean belongToTheSameProject(@Nullable Object element, @Nullable Object other)
	{
		IRvProject project = getRelatedProject(element);
		return project != null && project == getRelatedProject(other);
	}

	private IRvProject findProject(Predicate<IRvProject> predicate)
	{
		return m_projects.stream().filter(predicate).findFirst().orElse(null);
	}

// ----------------------------------------------------------------------------------------------------
// Coordinate systems and transitions between projects. A null project stands for the common system.
// ----------------------------------------------------------------------------------------------------

	/** The common system, as the main project gives it. */
	public IRvCoordinateSystem getCommonSystem()
	{
		return m_mainProject != null ? m_mainProject.getNativeToCommonCS() : null;
	}

	public List<IRvCoordinateSystem> getAllProjectCoordinateSystems(boolean bAvoidDuplicates)
	{
		List<IRvCoordinateSystem> systems = new ArrayList<>();
		for (RvProject project : getProjects(RvProject.class))
		{
			project.addProjectCoordinateSystemsToList(bAvoidDuplicates, systems);
		}
		return systems;
	}

	/** Adds the system unless the list holds it, or a system of the same name (ignoring case). */
	public static void addAvoidingDuplication(List<IRvCoordinateSystem> systems, IRvCoordinateSystem cs)
	{
		for (IRvCoordinateSystem listed : systems)
		{
			if (listed == cs || (listed.getSystemName() != null && listed.getSystemName().equalsIgnoreCase(cs.getSystemName())))
			{
				return;
			}
		}
		systems.add(cs);
	}

	/** From the data of the source to the data of the destination; null when they coincide. */
	public static Mat4d getTransitionMatrix(@Nullable IRvProject source, @Nullable IRvProject destination)
	{
		if (source == destination)
		{
			return null;
		}
		Mat4d matDataToCommon = source != null ? source.getMatDataToCommon(false) : null;
		Mat4d matCommonToData = destination != null ? destination.getMatCommonToData(false) : null;
		if (matDataToCommon == null && matCommonToData == null)
		{
			return null;
		}
		return RvMatrixTransformation.prod(matCommonToData, matDataToCommon);
	}

	/** As getTransitionMatrix, read from the table that the last compile of a project filled. */
	public Mat4d getTransitionMatrixFast(@Nullable IRvProject source, @Nullable IRvProject destination)
	{
		Map<IRvProject, Mat4d> row = m_transitionTable.get(source);
		if (row == null || !row.containsKey(destination))
		{
			return getTransitionMatrix(source, destination);
		}
		return row.get(destination);
	}

	/** Fills the table of the transitions between every two projects. */
	public void calcTransitionTable()
	{
		m_transitionTable.clear();
		for (IRvProject source : m_projects)
		{
			Map<IRvProject, Mat4d> row = new HashMap<>();
			for (IRvProject destination : m_projects)
			{
				row.put(destination, getTransitionMatrix(source, destination));
			}
			m_transitionTable.put(source, row);
		}
	}

	/** Keeps, for each project, the common to data matrix in floats. */
	public void calcCommonToFloat()
	{
		m_mapCommonToFloat.clear();
		for (IRvProject project : m_projects)
		{
			Mat4d mat = project.getMatCommonToData(false);
			m_mapCommonToFloat.put(project, mat != null ? new Mat4f(mat) : RvMatrixTransformation.getIdentity4f());
		}
	}

	public static Point3d getPoint(Point3d p, @Nullable IRvProject source, @Nullable IRvProject destination)
	{
		Point3d result = new Point3d(p);
		Mat4d mat = getTransitionMatrix(source, destination);
		if (mat != null)
		{
			mat.transform(result);
		}
		return result;
	}

	public static Point3f getPoint(Point3f p, @Nullable IRvProject source, @Nullable IRvProject destination)
	{
		Point3f result = new Point3f(p);
		Mat4d mat = getTransitionMatrix(source, destination);
		if (mat != null)
		{
			mat.transform(result);
		}
		return result;
	}

	public static List<Point3d> getPoints(List<Point3d> points, @Nullable IRvProject source, @Nullable IRvProject destination)
	{
		List<Point3d> result = new ArrayList<>(points.size());
		for (Point3d p : points)
		{
			result.add(getPoint(p, source, destination));
		}
		return result;
	}

	public static Vector3d getVector(Vector3d v, @Nullable IRvProject source, @Nullable IRvProject destination)
	{
		Vector3d result = new Vector3d(v);
		Mat4d mat = getTransitionMatrix(source, destination);
		if (mat != null)
		{
			mat.transform(result);
		}
		return result;
	}

	public static Vector3f getVector(Vector3f v, @Nullable IRvProject source, @Nullable IRvProject destination)
	{
		Vector3f result = new Vector3f(v);
		Mat4d mat = getTransitionMatrix(source, destination);
		if (mat != null)
		{
			mat.transform(result);
		}
		return result;
	}

	/** The distance between two points of two projects, in the common system. */
	public static double distance(Point3d p1, @Nullable IRvProject project1, Point3d p2, @Nullable IRvProject project2)
	{
		return getPoint(p1, project1, null).distance(getPoint(p2, project2, null));
	}

// ----------------------------------------------------------------------------------------------------
// app.xml
// ----------------------------------------------------------------------------------------------------

	/** Writes the ID and the DE folder of each project; false without a main project. */
	public boolean writeIDDEToXML(Element parentElem)
	{
		if (m_mainProject == null)
		{
			return false;
		}
		for (IRvProject project : m_projects)
		{
			Element el = RvXmlHelper.appendChildWithNodeName(parentElem, "projectDE");
			el.setAttribute("id", Objects.toString(project.getProjectID(), ""));
			el.setAttribute("name", Objects.toString(project.getName(), ""));
			el.setAttribute("DEDirectory", Objects.toString(project.getDEDirectory(), ""));
		}
		return true;
	}

	/** Writes the display settings of each project in a "project" element named after it. */
	public void writeXML_APP(Element parentElem)
	{
		for (RvProject project : getProjects(RvProject.class))
		{
			Element el = RvXmlHelper.appendChildWithNodeName(parentElem, "project");
			el.setAttribute("name", project.getName());
			project.writeXML_APP(el);
		}
	}

	/** Reads back what writeXML_APP wrote, for the projects that are open. */
	public void readXML(Element docEle)
	{
		NodeList nodes = docEle.getElementsByTagName("project");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element el = (Element) nodes.item(i);
			for (RvProject project : getProjects(RvProject.class))
			{
				if (project.getName().equals(el.getAttribute("name")))
				{
					project.readAppXml(el);
				}
			}
		}
	}
}
