package lorranix;

import algo.IRvRegion;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.EventListenerList;

import octree.RvPointCloudOctree;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDepthLevelRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * Manager of a list of volumes (region containers) applied to the point clouds: clippings,
 * demolitions, clashes. It follows the DE items the volumes are made of, tells its listeners of
 * the volume operations and updates the views that show their effect.
 */
public abstract class RvVolListManager implements RvDEItemListener, RvGroupStructureListener
{
	/** operation on the containers, sent to the listeners under "OP" */
	public enum CONTAINER_OP
	{
		NONE, ADD, REMOVE, DELETE, MODIFY
	}

	public enum STATUS
	{
		UNACTIVATED, READY, FAILED
	}

	protected List<RegionContainer> m_contList = new CopyOnWriteArrayList<>();
	protected STATUS m_status = STATUS.UNACTIVATED;
	@Nullable
	protected RvRegionStructure m_structure = null;
	@Nullable
	protected RvAppState m_appState = null;

	private final EventListenerList m_listeners = new EventListenerList();
	/** when set, only this point of view is updated by updateAllViews */
	@Nullable
	private RvPanelPointOfView m_restrictedPov = null;
	/** set between startToggleInListAction and finishToggleInListAction */
	private boolean m_bToggleBatch = false;

	/** granularity range (m) of the octree nodes the volumes work on, by default and per project */
	private float m_fGranularityMin = 0.01f;
	private float m_fGranularityMax = Float.MAX_VALUE;
	private final Map<RvProject, float[]> m_granularityPerProject = new HashMap<>();

	// =================================================================
	//									ACTIVATION
	// =================================================================

	/**
	 * Registers the manager on the item and group events and creates its structure. Runs once.
	 * @return true when the manager is usable
	 */
	public synchronized boolean activate()
	{
		if (m_status != STATUS.UNACTIVATED)
			return m_status == STATUS.READY;
		listenToItems();
		RvProjectManager.getCurrent().addGroupStructureListener(this);
		m_status = STATUS.READY;
		m_structure = createStructure();
		return true;
	}

	/**
	 * Registers on the item events of the application state, once it exists: a manager made before
	 * it (a static one) registers when its first volume comes.
	 */
	private void listenToItems()
	{
		if (m_appState != null)
			return;
		m_appState = RvAppState.getCurrent();
		if (m_appState != null)
			m_appState.addDEItemListener(this);
	}

	public STATUS getStatus()
	{
		return m_status;
	}

	public void failMessage(String sMessage)
	{
		Rvlog.logger.error(getBrowserType() + " : " + sMessage);
	}

	// =================================================================
	//									ADAPTER
	// =================================================================

	/** @return the structure shown in the browser, null for none */
	public abstract RvRegionStructure createStructure();

	@Nullable
	public RvRegionStructure getStructure()
	{
		return m_structure;
	}

	/** @return the metadata key under which an item keeps its container */
	public abstract String getMetaKey();

	public abstract String getBrowserType();

	public abstract String getBrowserName();

	public abstract String getBrowserTip();

	/** Adds a container for an item that the DE holds with this manager's metadata */
	public abstract boolean addFromDE(RvDEItem item);

	/** Reacts on a change of the items of the given containers */
	protected abstract void onUpdateItems(@NotNull List<? extends RegionContainer> items, RvDEItemEvent.Type type);

	/** Updates a point of view panel after a change of the volumes */
	protected abstract boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight);

	/** Updates the 3D canvasses after a change of the volumes: their point clouds are displayed again, as the volumes now clip them */
	protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses, List<RegionContainer> items)
	{
		boolean bDone = false;
		for (RvCanvas3D canvas : canvasses)
			bDone |= canvas.updatePointCloudDisplayed();
		return bDone;
	}

	/** Hook called when a long task of the manager has completed */
	public void onTaskCompleted()
	{
		Rvlog.logger.debug(getBrowserType() + " task completed");
	}

	/** @return the distance under which a locator is touched by a volume */
	public float getTouchRadius()
	{
		return 0f;
	}

	// =================================================================
	//									LISTENERS
	// =================================================================

	public <T extends EventListener> void addListener(Class<T> cls, T listener)
	{
		for (T l : m_listeners.getListeners(cls))
			if (l == listener)
				return;
		m_listeners.add(cls, listener);
	}

	public <T extends EventListener> void removeListener(Class<T> cls, T listener)
	{
		m_listeners.remove(cls, listener);
	}

	public <T extends EventListener> T[] getListeners(Class<T> cls)
	{
		return m_listeners.getListeners(cls);
	}

	/**
	 * Tells the volume listeners of an operation on the containers: ADD as added, REMOVE and DELETE as
	 * removed, MODIFY as modified.
	 */
	public void fireEventVolumesOp(List<? extends RegionContainer> list, CONTAINER_OP iOperation)
	{
		if (RvUtil.isNullOrEmpty(list) || iOperation == CONTAINER_OP.NONE)
			return;
		RvGenericEvent event = new RvGenericEvent("LIST", list);
		event.setEventData("OP", iOperation);
		for (IRvLorraNixListener listener : getListeners(IRvLorraNixListener.class))
		{
			switch (iOperation)
			{
				case ADD:
					listener.volumesAdded(event);
					break;
				case REMOVE:
				case DELETE:
					listener.volumesRemoved(event);
					break;
				default:
					listener.volumesModified(event);
					break;
			}
		}
	}

	// =================================================================
	//									LIST
	// =================================================================

	/** @return the containers that are not orphans */
	public List<RegionContainer> getContList()
	{
		return getContList(false);
	}

	/** @param bWithOrphans include the containers whose source element is gone */
	public List<RegionContainer> getContList(boolean bWithOrphans)
	{
		if (bWithOrphans)
			return m_contList;
		List<RegionContainer> list = new ArrayList<>(m_contList.size());
		for (RegionContainer cont : m_contList)
			if (!cont.isOrphan())
				list.add(cont);
		return list;
	}

	/** @return a copy of all the containers */
	public List<RegionContainer> getFullList()
	{
		return new ArrayList<>(m_contList);
	}

	/** Uses the given list as the list of containers (it is kept, not copied) */
	public boolean setContList(List<RegionContainer> list)
	{
		m_contList = list != null ? list : new CopyOnWriteArrayList<>();
		return true;
	}

	/** Replaces the containers by the given ones */
	public void setContainers(List<RegionContainer> list)
	{
		List<RegionContainer> old = new ArrayList<>(m_contList);
		m_contList.clear();
		fireEventVolumesOp(old, CONTAINER_OP.DELETE);
		if (list != null)
			m_contList.addAll(list);
		fireEventVolumesOp(m_contList, CONTAINER_OP.ADD);
		updateAllViews(getContList());
	}

	/** @return the distinct regions of the containers, in list order */
	public List<IRvRegion> getRegionList()
	{
		return itemListUnique();
	}

	/** @return the distinct regions of the containers of this list, in list order */
	public List<IRvRegion> itemListUnique()
	{
		Set<IRvRegion> regions = new LinkedHashSet<>();
		for (RegionContainer cont : getContList())
			regions.add(cont.getRegion());
		return new ArrayList<>(regions);
	}

	public boolean isInList(RegionContainer cont)
	{
		return cont != null && m_contList.contains(cont);
	}

	public boolean isInList(IRvRegion region)
	{
		return getFirstContainer(region) != null;
	}

	/** @return the first container of the region (or item), null if none */
	@Nullable
	public RegionContainer getFirstContainer(IRvRegion region)
	{
		if (region == null)
			return null;
		for (RegionContainer cont : m_contList)
			if (cont.getRegion() == region || cont.getRegion().equals(region))
				return cont;
		return null;
	}

	private List<RegionContainer> getContainers(IRvRegion region)
	{
		List<RegionContainer> list = new ArrayList<>();
		for (RegionContainer cont : m_contList)
			if (cont.getRegion() == region || cont.getRegion().equals(region))
				list.add(cont);
		return list;
	}

	/** @return true when the item holds a container of this manager in its metadata */
	public boolean isInDatabase(RvDEItem item)
	{
		return item != null && item.getMetadata(getMetaKey()) != null;
	}

	/** @return true when a container of the item takes part in the manager's work */
	public boolean isParticipating(RvDEItem item)
	{
		RegionContainer cont = getFirstContainer(item);
		return cont != null && cont.isParticipating();
	}

	/** @return the parameters that the item keeps under the key, none yet for an item without them */
	public static RvConfigurationManager getDEParams(RvDEItem item, String sKey)
	{
		String params = item != null ? item.getStringMetadata(sKey) : null;
		if (RvUtil.isNullOrEmpty(params))
			return new RvConfigurationManager();
		return RvDEItemHelper.parseItemParameters(params);
	}

	/** Adds the container, stores it in its item and updates the views */
	public boolean add(RegionContainer cont)
	{
		if (cont == null || isInList(cont))
			return false;
		listenToItems();
		m_contList.add(cont);
		// the volumes and matrices uploaded to the GPU follow the list
		setVolsDirtyOCL();
		setMatrixDirtyOCL();
		cont.setInDatabase(true, false);
		setVolsDirtyOCL();
		fireEventVolumesOp(List.of(cont), CONTAINER_OP.ADD);
		itemUpdated(cont, getContList());
		return true;
	}

	/** Removes the container from the list and from its item, and updates the views */
	public boolean remove(RegionContainer cont)
	{
		if (cont == null || !m_contList.remove(cont))
			return false;
		cont.setInDatabase(false, false);
		fireEventVolumesOp(List.of(cont), CONTAINER_OP.REMOVE);
		setVolsDirtyOCL();
		updateAllViews(getContList());
		return true;
	}

	/** Removes every container of the region */
	public boolean remove(IRvRegion region)
	{
		boolean bRemoved = false;
		for (RegionContainer cont : getContainers(region))
			bRemoved |= remove(cont);
		return bRemoved;
	}

	public boolean removeAllRegions(List<? extends IRvRegion> vRegions)
	{
		boolean bRemoved = false;
		if (vRegions != null)
			for (IRvRegion region : vRegions)
				bRemoved |= remove(region);
		return bRemoved;
	}

	/** Removes every container */
	public void removeAll()
	{
		List<RegionContainer> old = new ArrayList<>(m_contList);
		for (RegionContainer cont : old)
			cont.setInDatabase(false, false);
		clearList();
		fireEventVolumesOp(old, CONTAINER_OP.DELETE);
		updateAllViews(getContList());
	}

	/** Empties the list, without touching the items */
	public void clearList()
	{
		m_contList.clear();
		setVolsDirtyOCL();
		setMatrixDirtyOCL();
	}

	public void reset()
	{
		clearList();
	}

	/**
	 * Adds the container when its region has none, removes the region's containers otherwise.
	 * @param bFromDE the container comes from the DE, which holds it already
	 */
	public boolean toggleInList(RegionContainer cont, boolean bFromDE)
	{
		if (cont == null)
			return false;
		if (isInList(cont.getRegion()))
			return remove(cont.getRegion());
		listenToItems();
		m_contList.add(cont);
		setVolsDirtyOCL();
		setMatrixDirtyOCL();
		if (!bFromDE)
			cont.setInDatabase(true, false);
		fireEventVolumesOp(List.of(cont), CONTAINER_OP.ADD);
		if (!m_bToggleBatch)
			itemUpdated(cont, getContList());
		return true;
	}

	/** Applies to the list an operation made on a container outside of it */
	public void updateList(RegionContainer cont, CONTAINER_OP action)
	{
		if (cont == null)
			return;
		switch (action)
		{
			case ADD:
				if (!m_contList.contains(cont))
					m_contList.add(cont);
				setVolsDirtyOCL();
				fireEventVolumesOp(List.of(cont), CONTAINER_OP.ADD);
				itemUpdated(cont, getContList());
				break;
			case MODIFY:
				fireEventVolumesOp(List.of(cont), CONTAINER_OP.MODIFY);
				itemUpdated(cont, getContList());
				break;
			case REMOVE:
			case DELETE:
				remove(cont);
				break;
			default:
				break;
		}
	}

	/** Starts a batch of toggles: the views are updated once, at its end */
	public void startToggleInListAction()
	{
		m_bToggleBatch = true;
	}

	public void finishToggleInListAction()
	{
		m_bToggleBatch = false;
		updateAllViews();
	}

	/** Adds the containers made from the element */
	public void addSourceElementContainers(RvDEElement element, List<RegionContainer> conts)
	{
		for (RegionContainer cont : conts)
		{
			cont.setElementSource(element);
			add(cont);
		}
	}

	/** Removes the containers made from the element */
	public void removeRelatedContainers(RvDEElement element)
	{
		for (RegionContainer cont : new ArrayList<>(m_contList))
			if (cont.getElementSource() == element)
				remove(cont);
	}

	// =================================================================
	//									UPDATES
	// =================================================================

	/** Marks the volumes changed, for the managers that upload them to the GPU */
	public void setVolsDirtyOCL()
	{
	}

	/** Marks the matrices of the volumes changed, for the managers that upload them to the GPU */
	public void setMatrixDirtyOCL()
	{
	}

	public void flagAllVolsDirty(boolean bDirty)
	{
		for (RegionContainer cont : m_contList)
			cont.setDirty(bDirty);
	}

	/** The container changed: it is made dirty and the views updated */
	public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate)
	{
		cont.setDirty(true);
		setVolsDirtyOCL();
		return updateAllViews(listToUpdate);
	}

	/** Updates at once the views for the given containers */
	public boolean updateItemsNow(List<RegionContainer> conts)
	{
		return updateAllViews(conts);
	}

	public boolean updateAllItemsNow()
	{
		return updateItemsNow(getContList());
	}

	public boolean updateAllViews()
	{
		return updateAllViews(getContList());
	}

	/**
	 * Updates the point of view panels showing a station (only the one restricted to, if any) and the 3D canvasses.
	 * @return true when a view was updated
	 */
	public boolean updateAllViews(List<RegionContainer> listToUpdate)
	{
		RvAppState appState = m_appState != null ? m_appState : RvAppState.getCurrent();
		if (appState == null)
			return false;
		boolean bUpdated = false;
		List<RvCanvas3D> canvasses = new ArrayList<>();
		for (RvPanel panel : appState.panels())
		{
			if (panel instanceof RvPanelPointOfView pov)
			{
				// a point of view panel that shows no station has nothing to update
				if (pov.locator() != null && (m_restrictedPov == null || m_restrictedPov == pov))
					bUpdated |= onUpdatePanel(pov, false);
			}
			else if (panel.canvas() != null)
				canvasses.add(panel.canvas());
		}
		if (m_restrictedPov == null && !canvasses.isEmpty())
			bUpdated |= onUpdateCanvasses(canvasses, listToUpdate);
		return bUpdated;
	}

	/** Restricts the view updates to the given point of view, null for all the views */
	public void restrictTo(@Nullable RvPanelPointOfView pov)
	{
		m_restrictedPov = pov;
	}

	// =================================================================
	//									LOCATORS
	// =================================================================

	/** @return the locators within the touch radius of the containers */
	public Set<RvLocator> getLocatorsTouching(List<RegionContainer> conts)
	{
		return getLocatorsTouching(conts, getTouchRadius());
	}

	/**
	 * @param conts the containers, null for those of the list
	 * @return the locators closer than fDist to one of the containers
	 */
	public Set<RvLocator> getLocatorsTouching(@Nullable List<RegionContainer> conts, float fDist)
	{
		if (conts == null)
			conts = getContList();
		Set<RvLocator> locs = new LinkedHashSet<>();
		if (conts.isEmpty())
			return locs;
		for (RvLocator loc : RvProjectManager.getCurrent().getAllLocatorsFlatList(false))
		{
			for (RegionContainer cont : conts)
			{
				double d = cont.getRegion().distanceTo(loc.getCenter(),
						RvProjectManager.getTransitionMatrix(loc.getRelatedProject(), cont.getRelatedProject()));
				if (d < fDist)
				{
					locs.add(loc);
					break;
				}
			}
		}
		return locs;
	}

	// =================================================================
	//									GRANULARITY
	// =================================================================

	/** Sets the default range (m) of the size of the octree nodes the volumes work on; a null bound is kept */
	public void setGranularity(Float fGranularityMin, Float fGranularityMax, boolean bUpdate)
	{
		if (fGranularityMin != null)
			m_fGranularityMin = fGranularityMin;
		if (fGranularityMax != null)
			m_fGranularityMax = fGranularityMax;
		if (bUpdate)
		{
			flagAllVolsDirty(true);
			updateAllItemsNow();
		}
	}

	/** Sets the range for one project; a null bound keeps the default one */
	public void setGranularity(RvProject forThisProject, Float fGranularityMin, Float fGranularityMax, boolean bUpdate)
	{
		m_granularityPerProject.put(forThisProject, new float[] {
				fGranularityMin != null ? fGranularityMin : m_fGranularityMin,
				fGranularityMax != null ? fGranularityMax : m_fGranularityMax });
		if (bUpdate)
		{
			flagAllVolsDirty(true);
			updateAllItemsNow();
		}
	}

	/**
	 * @return the depths of the project's octree whose nodes have a size within the granularity
	 *         range: the finest depth is the first whose nodes are no larger than the minimum
	 */
	public RvDepthLevelRange getGranularity(RvProject project)
	{
		float[] range = m_granularityPerProject.getOrDefault(project, new float[] { m_fGranularityMin, m_fGranularityMax });
		RvPointCloudOctree octree = project != null ? project.getMainCampaignOctree() : null;
		if (octree == null || octree.getRoot() == null)
			return new RvDepthLevelRange(0, 0);
		RvBoundingBox bb = octree.getRoot().getBoundingBox();
		double rootSize = bb != null ? bb.lengthMax() : 0;
		return new RvDepthLevelRange(depthOfSize(rootSize, range[1]), depthOfSize(rootSize, range[0]));
	}

	// the first depth whose nodes (halved at each depth) are no larger than the size
	private static int depthOfSize(double rootSize, double size)
	{
		if (rootSize <= 0 || size <= 0 || size >= rootSize)
			return 0;
		return (int) Math.ceil(Math.log(rootSize / size) / Math.log(2));
	}

	// =================================================================
	//									DE EVENTS
	// =================================================================

	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		RvDEItem item = e.item();
		if (item == null)
			return;
		switch (e.type())
		{
			case ITEM_DELETED:
			case ITEM_REMOVED:
				if (isInList(item))
					remove(item);
				break;
			case ITEM_ADDED:
				if (isInDatabase(item) && !isInList(item))
					addFromDE(item);
				break;
			default:
				List<RegionContainer> conts = getContainers(item);
				if (conts.isEmpty())
					return;
				if (e.type() == RvDEItemEvent.Type.MATRIX_MODIFIED)
					for (RegionContainer cont : conts)
						cont.onItemMatrixModified();
				onUpdateItems(conts, e.type());
				break;
		}
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		switch (e.type())
		{
			case GROUPS_REMOVED:
				if (e.getConcernedItems() != null)
					for (RvDEItem item : e.getConcernedItems())
						remove(item);
				break;
			case MATRIX_MODIFIED:
				RvGroupStructureNode gsnode = e.getGroupStructureNode();
				if (gsnode == null || gsnode.getItemGroup() == null)
					return;
				List<RegionContainer> conts = new ArrayList<>();
				gsnode.forAllItemsRecursive(item -> conts.addAll(getContainers(item)));
				for (RegionContainer cont : conts)
					cont.onItemMatrixModified();
				if (!conts.isEmpty())
					onUpdateItems(conts, RvDEItemEvent.Type.MATRIX_MODIFIED);
				break;
			default:
				break;
		}
	}
}
