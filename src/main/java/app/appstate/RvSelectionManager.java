/*
 * Holds the application's selection state as a lazily created singleton: one selected item and one
 * selected group, the hovered item, the assembly groups derived from them, one non-element
 * selection (site node, station, octree, transient data, campaign node or project) and an optional
 * multi-selection. Tree-table clicks, model events and pick callbacks reach applyChangeOnSelection
 * or a setSelected method, which update the fields under the instance monitor, call
 * RvSelectionListener instances and schedule the property panel on the Swing thread. It also keeps
 * one mutable current coordinate-system container, relays pick records to separate hover and click
 * Observable dispatchers, and feeds selected objects to an optional sequential selector until its
 * sequence ends.
 */
package app.appstate;

import app.RvEvent;
import app.RvGenericEvent;
import app.RvNode;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvCampaignLevelNode;
import app.project.RvMultiCampaign;
import app.project.RvMultiCampaignLevelNode;
import app.project.RvMultiCampaignNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import event.RvProjectEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import notifications.RvNotificationsManager;

import object.misc.RvDEMultiElements;
import object.misc.RvPovItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.RvLocator;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.view.RvRFStructure;

import tuples.Matrices;

import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;
import util.sequential.RvAngleSelector;
import util.sequential.RvGroupCenterSelector;
import util.sequential.RvSequentialSelector;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteLevelMessage;

/**
 * Implements the item, group, site-structure, project and panel listener interfaces; many of those
 * callbacks have empty bodies, so only item events, group events, site-structure property events
 * and project unloading act on the selection or the panel.
 */
public class RvSelectionManager
    implements RvDEItemListener, RvGroupStructureListener, RvSiteStructureListener, RvProjectListener, RvPanelListener
{
    /**
     * Panel that displays the finest selection; stays null until setPropertyComponent runs, and
     * most event handlers below skip their panel update while it is null.
     */
    private RvPropertyComponent m_propertyComponent;

    /**
     * A copy-on-write list lets the fire methods iterate a snapshot, so a listener may add or
     * remove listeners during a callback without a ConcurrentModificationException.
     */
    @NotNull
    private final List<RvSelectionListener> m_listeners = new CopyOnWriteArrayList<>();

    private RvDEItem m_selectedItem;
    /**
     * Written under the monitor in hoverItem but read without it by getMyHoveredItem and
     * isMyElementHovered; volatile makes the latest write visible to those unlocked readers.
     */
    private volatile RvDEItem m_hoveredItem;
    /**
     * Assembly root of the hovered item when that root is a group, otherwise null; recomputed in
     * hoverItem and updateAssemblySelections whenever hover or selection changes.
     */
    private RvDEItemGroup m_hoveredAssembly;

    private RvDEItemGroup m_selectedGroup;

    /**
     * Rebuilt from scratch by updateAssemblySelections after every selection change; when it is
     * not empty, getFinestSelection shows one of its groups ahead of the selected item or group.
     */
    @NotNull
    private final Set<RvDEItemGroup> m_selectedAssemblyGroups;

    /**
     * Non-null only between startSequence and either finalizeSeqSel seeing the sequence end or
     * abortSequence; informSeqSel is a no-op while it is null.
     */
    private RvSequentialSelector m_sequentialSelector = null;

    /**
     * These non-element selection fields are cleared together by deselectAll_ExceptDEElements, so
     * each public setSelected method leaves at most one of them set.
     */
    private RvSiteStructureNode m_selectedSiteStructureNode;
    private RvSiteStructurePov m_selectedSiteStructurePov;

    private RvProject m_selectedProject;
    private RvMultiCampaign m_selectedMultiCampaign;
    private RvMultiCampaignNode m_selectedMultiCampaignNode;
    private RvCampaignLevelNode m_selectedMultiCampaignLevelCampNode;

    private RvPointCloudOctree m_selectedPointCloudOctree;
    private RvOctreeContext m_selectedOctreeContext;
    private RvTransientData m_selectedTransientData;
    private RvTransientDataManager m_selectedTransientDataManager;

    /**
     * Non-null means a tree-table multi-selection is active; hasMultipleElementsSelected and
     * belongsToMultiSelection read only this field.
     */
    private RvDEMultiElements m_multiSelectPropertyProvider;

    /**
     * Local system of the selected item; getAllCoordinateSystems lists it only while its user data
     * is non-null.
     */
    private final RvCoordinateSystem m_selectedItemLocalCoordinateSystemContainer = new RvCoordinateSystem(null, IRvCoordinateSystem.CoordinateSystemType.LOCAL);

    /**
     * Created once and mutated through set rather than replaced, so coordinate-system observers
     * registered on it stay attached across every change of the current system.
     */
    @NotNull
    private final RvCoordinateSystem m_currentCoordinateSystemContainer = new RvCoordinateSystem(null, IRvCoordinateSystem.CoordinateSystemType.LOCAL);

    /**
     * Initialised to the current container itself; field initialisers run in declaration order, so
     * the container above already exists here, and memorizeActiveCS later swaps in a separately
     * built RvCoordinateSystem.
     */
    @NotNull
    private IRvCoordinateSystem m_csMemorized = getCopyCurrentCoordinateSystem();

    /**
     * Updated only by the pick methods below, which take no monitor; the click record is null
     * until the first click and after any click without a pick point.
     */
    @Nullable private RvPickPointInfo m_lastClickedRecord = null;
    @Nullable private RvPickPointInfo m_lastHoveredRecord = null;

    private RvProject m_activeProject;

    /**
     * Positions in pickingDispatchers: hover observers live at 0, click observers at 1.
     */
    private static final int INDEX_HOVER = 0;
    private static final int INDEX_CLICK = 1;

    /**
     * One Observable per pick kind; observers receive the RvPickPointInfo, or null when a record
     * is cleared, as the notifyObservers argument.
     */
    private final ObservableExtension[] pickingDispatchers = { new ObservableExtension(), new ObservableExtension() };

    /**
     * Only code inside this class can reach the private holder type, so the holder is the one
     * place that constructs the manager; the parameter is not read.
     */
    private RvSelectionManager(RvSelectionManagerHolder privateLock)
    {
        m_selectedItem = null;
        m_hoveredItem = null;
        m_selectedGroup = null;
        m_activeProject = null;

        m_selectedAssemblyGroups = new HashSet<>();
        m_hoveredAssembly = null;
    }

    /**
     * Initialisation-on-demand holder: the JVM creates the instance once, thread-safely, when
     * getCurrent first touches this class.
     */
    private static class RvSelectionManagerHolder
    {
        @NotNull
        private final static RvSelectionManager instance = new RvSelectionManager(new RvSelectionManagerHolder());
    }

    /**
     * Returns the same instance for the life of the JVM; it is never null once the holder class
     * has initialised.
     */
    @NotNull
    public static RvSelectionManager getCurrent() { return RvSelectionManagerHolder.instance; }

    public void setPropertyComponent(RvPropertyComponent comp) { m_propertyComponent = comp; }

    public RvSequentialSelector getSequentialSelector() { return m_sequentialSelector; }

    public synchronized RvSiteStructurePov selectedSiteStructurePov() { return m_selectedSiteStructurePov; }
    public synchronized RvSiteStructureNode selectedSiteStructureNode() { return m_selectedSiteStructureNode; }

    /**
     * The contains check makes a repeated registration a no-op, so each listener gets one call per
     * event.
     */
    public void addSelectionListener(RvSelectionListener listener)
    {
        if(!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeSelectionListener(RvSelectionListener listener)
    {
        if(!m_listeners.contains(listener))
            return;

        m_listeners.remove(listener);
    }

    /**
     * m_propertyComponent is dereferenced without a check, so setPropertyComponent must have run
     * before any setSelected… method. Returns whether the provider shown is non-null.
     * The panel is built later on the Swing thread, outside this manager's monitor: the 3D view's
     * renderer waits for that monitor while it holds the AWT lock to draw the overlay.
     */
    private boolean setProvider(@Nullable IRvPropertyProvider prov)
    {
        // Scheduling setProvider before updateFields makes the panel refresh its fields for the
        // newly installed provider, not the previous one.
        SwingUtilities.invokeLater(() -> { m_propertyComponent.setProvider(prov); m_propertyComponent.updateFields(); });

        if(prov != null)
            return true;

        return false;
    }

    /**
     * Each setSelected method for a non-element object clears every other non-element selection
     * and the multi-selection, but leaves the selected item and group untouched, then shows the
     * new object directly in the panel.
     */
    public synchronized void setSelectedSiteStructureNode(RvSiteStructureNode ssNode)
    {
        deselectAll_ExceptDEElements();
        m_selectedSiteStructureNode = ssNode;
        setProvider(m_selectedSiteStructureNode);
    }

    public synchronized void setSelectedPointCloudOctree(RvPointCloudOctree octree)
    {
        deselectAll_ExceptDEElements();
        m_selectedPointCloudOctree = octree;
        setProvider(m_selectedPointCloudOctree);
    }

    public synchronized void setSelectedOctreeContext(RvOctreeContext octreeContext)
    {
        deselectAll_ExceptDEElements();
        m_selectedOctreeContext = octreeContext;
        setProvider(m_selectedOctreeContext);
    }

    /**
     * Resets the multi-selection field without firing a multi-selection event, unlike
     * terminateMultiSelectionIfAny; the item and group slots are left to applyChangeOnSelection.
     */
    private void deselectAll_ExceptDEElements()
    {
        m_selectedPointCloudOctree = null;
        m_selectedOctreeContext = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedTransientData = null;
        m_selectedTransientDataManager = null;
        m_selectedProject = null;
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignNode = null;
        m_selectedMultiCampaignLevelCampNode = null;

        m_multiSelectPropertyProvider = null;
    }

    public synchronized void setSelectedTransientData(RvTransientData transientData)
    {
        deselectAll_ExceptDEElements();
        m_selectedTransientData = transientData;
        setProvider(m_selectedTransientData);
    }

    public synchronized void setSelectedTransientDataManager(RvTransientDataManager transientDataMgr)
    {
        deselectAll_ExceptDEElements();
        m_selectedTransientDataManager = transientDataMgr;
        setProvider(m_selectedTransientDataManager);
    }

    public synchronized void setSelectedMultiCampaign(RvMultiCampaign multicampaign)
    {
        deselectAll_ExceptDEElements();
        m_selectedMultiCampaign = multicampaign;
        setProvider(m_selectedMultiCampaign);
    }

    public synchronized void setSelectedMultiCampaignNode(RvMultiCampaignNode multicampaignNode)
    {
        deselectAll_ExceptDEElements();
        m_selectedMultiCampaignNode = multicampaignNode;
        setProvider(m_selectedMultiCampaignNode);
    }

    public synchronized void setSelectedMultiCampaignLevelCampNode(RvCampaignLevelNode multicampaignLevelCampNode)
    {
        deselectAll_ExceptDEElements();
        m_selectedMultiCampaignLevelCampNode = multicampaignLevelCampNode;
        setProvider(m_selectedMultiCampaignLevelCampNode);
    }

    public synchronized void setSelectedProject(RvProject project)
    {
        deselectAll_ExceptDEElements();
        m_selectedProject = project;
        setProvider(m_selectedProject);
    }

    public synchronized void setSelectedMultiElementsNode(RvDEMultiElements multiSelectedNodes)
    {
        deselectAll_ExceptDEElements();
        m_multiSelectPropertyProvider = multiSelectedNodes;
        setProvider(m_multiSelectPropertyProvider);
    }

    /**
     * Order matters: the station is stored and offered to the sequential selector before its POV
     * item goes through selectElement, and the panel is set last so it shows the station. Passing
     * null skips selectElement, which stops selectElement(null) from recursing back here. Always
     * returns true.
     */
    public synchronized boolean setSelectedSiteStructurePov(@Nullable RvSiteStructurePov ssPov)
    {
        deselectAll_ExceptDEElements();
        m_selectedSiteStructurePov = ssPov;
        informSeqSel(m_selectedSiteStructurePov);
        // If the POV item is an RvPovItem, applyChangeOnSelection keeps the current item slot and
        // only clears the selected group.
        if (m_selectedSiteStructurePov != null)
            selectElement(m_selectedSiteStructurePov.getPovItem());
        setProvider(m_selectedSiteStructurePov);
        return true;
    }

    /**
     * Returns false when no sequence runs or addSelectedItem refuses the object; on acceptance
     * finalizeSeqSel drops the selector once it reports its end. Any exception from the selector
     * is logged and reported as false.
     */
    public boolean informSeqSel(ISelectable selectable)
    {
        if(getSequentialSelector() == null)
            return false;

        try
        {
            boolean bRes = getSequentialSelector().addSelectedItem(selectable);
            if(bRes)
                finalizeSeqSel();

            return bRes;
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Objects.equals makes this null-tolerant; it clears the station only when the argument
     * matches the current one, and otherwise returns false without side effects.
     */
    public synchronized boolean deselectSiteStructurePov(RvSiteStructurePov ssPov)
    {
        if(!Objects.equals(m_selectedSiteStructurePov, ssPov))
            return false;

        return setSelectedSiteStructurePov(null);
    }

    /**
     * Returns the field itself, so changes a caller makes to the result change this manager's
     * state.
     */
    private RvCoordinateSystem getCopySelectedItemCoordinateSystem() { return m_selectedItemLocalCoordinateSystemContainer; }

    /**
     * Also returns the live container rather than a snapshot, so a caller that holds it sees every
     * later switch of the current system.
     */
    @NotNull
    public RvCoordinateSystem getCopyCurrentCoordinateSystem() { return m_currentCoordinateSystemContainer; }

    /**
     * Builds a new RvCoordinateSystem from the container, so later set calls on the container
     * leave the memorised value alone; restoreMemorizedCS feeds it back through
     * setCurrentCoordinateSystem.
     */
    @NotNull
    public void memorizeActiveCS() { m_csMemorized = new RvCoordinateSystem(m_currentCoordinateSystemContainer); }
    public void restoreMemorizedCS() { setCurrentCoordinateSystem(m_csMemorized); }

    /**
     * Observers go on the container itself, which is why setCurrentCoordinateSystem mutates it
     * instead of assigning a new object.
     */
    public void addCoordinatSystemObserver(Observer o) { m_currentCoordinateSystemContainer.addObserver(o); }
    public void deleteCoordinatSystemObserver(Observer o) { m_currentCoordinateSystemContainer.deleteObserver(o); }

    /**
     * A null argument falls back to the main project's native-to-common system; if that is null as
     * well the method returns with nothing changed. After the container is set, the selected item
     * is recomputed, its shape marked obsolete and APPEARANCE_MODIFIED fired so it is redrawn in
     * the new system, and finally the app state is told the system changed.
     */
    public void setCurrentCoordinateSystem(@Nullable IRvCoordinateSystem csActive)
    {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        IRvCoordinateSystem csToConsider = csActive;
        if(csToConsider == null)
            csToConsider = projectManager.getMainProject().getNativeToCommonCS();

        if(csToConsider == null)
            return;

        m_currentCoordinateSystemContainer.set(csToConsider);

        RvDEItem selectedItem = getMySelectedItem();
        if(selectedItem != null)
        {
            if(selectedItem != csActive)
                selectedItem.calculateInnerFields();

            selectedItem.makeShapeObsolete();
            selectedItem.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
        }
        RvAppState.getCurrent().onCurrentCoordinateSystemChanged();
    }

    /**
     * Builds a Cartesian system from the transform between the current coordinate system and the
     * data of the given project, as returned by IRvProject.getMatSystemToData.
     */
    public static RvCartesianSystem getCartesianFromCurrentSystemToData(IRvProject projectTheseDataBelongTo)
    {
        IRvCoordinateSystem currCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        Matrices.Mat4d matCurrCSToData = IRvProject.getMatSystemToData(currCS, projectTheseDataBelongTo, false);
        return new RvCartesianSystem(matCurrCSToData);
    }

    /**
     * A null project leaves the active project unchanged silently; any other non-RvProject type
     * also leaves it unchanged but logs a warning.
     */
    public void setActiveProject(IRvProject project)
    {
        if(project instanceof RvProject)
            m_activeProject = (RvProject)project;
        else if(project != null)
            Rvlog.logger.warn("MODE SITE : active project needs to be a RvProject for now, but we got a " + project.getClass().getSimpleName());
    }

    /**
     * These static accessors go through the singleton's active project and return null whenever no
     * project is active; getActiveRFStructure gets the same result from instanceof, which is false
     * for null.
     */
    public static RvProject getActiveProject() { return RvSelectionManager.getCurrent().m_activeProject; }
    public static RvSiteStructure getActiveSiteStructure() { return RvSelectionManager.getActiveProject() != null ? RvSelectionManager.getActiveProject().getSiteStructure() : null; }
    public static RvGroupStructure getActiveGroupStructure() { return RvSelectionManager.getActiveProject() != null ? RvSelectionManager.getActiveProject().getGroupStructure() : null; }
    public static RvRFStructure getActiveRFStructure() { return RvSelectionManager.getActiveProject() instanceof RvProject ? RvSelectionManager.getActiveProject().getRFStructure() : null; }

    public static RvDE getActiveDE() { return RvSelectionManager.getActiveProject() != null ? RvSelectionManager.getActiveProject().getDE() : null; }

    public static RvDEItemGroup getActiveGroup() { return getActiveDE() != null ? getActiveDE().getActiveGroup(false) : null; }

    public static RvDEItemGroup getDefaultGroup() { return getActiveDE() != null ? getActiveDE().getDefaultGroup() : null; }

    /**
     * Returns the live set, not a copy; the monitor guards only this call, not the caller's later
     * use of the set.
     */
    public synchronized RvDEItemGroup getMyHoveredAssembly() { return m_hoveredAssembly; }
    public synchronized Set<RvDEItemGroup> getSelectedAssemblyGroups() { return m_selectedAssemblyGroups; }
    public synchronized boolean hasSelectedAssemblyGroups() { return !m_selectedAssemblyGroups.isEmpty(); }
    /**
     * Uses HashSet.contains, so the lookup relies on the group's equals and hashCode.
     */
    private boolean hasSelectedAssemblyGroup(RvDEItemGroup grp) { return getSelectedAssemblyGroups().contains(grp); }

    public static RvDEItem getHoveredItem() { return RvSelectionManager.getCurrent().getMyHoveredItem(); }

    public static RvDEItemGroup getSelectedGroup() { return RvSelectionManager.getCurrent().getMySelectedGroup(); }

    /**
     * Example: with no active group and true, the DE's default group is returned; with false the
     * result is null.
     */
    public static RvDEItemGroup getActiveGroup(boolean bReturnDefaultGroupIfNothingActive)
    {
        RvDEItemGroup grp = RvSelectionManager.getActiveGroup();
        if(grp != null)
            return grp;

        if(bReturnDefaultGroupIfNothingActive)
            return RvSelectionManager.getDefaultGroup();

        return null;
    }

    /**
     * Compares the current container with every listed system by equals; if none match, for
     * instance because the current system was removed, it falls back to the default system by
     * passing null.
     */
    public void onCoordinateSystemListUpdated()
    {
        boolean bFound = false;
        IRvCoordinateSystem[] list = RvSelectionManager.getAllCoordinateSystems(true);

        for(IRvCoordinateSystem cs : list)
        {
            if(m_currentCoordinateSystemContainer.equals(cs))
            {
                bFound = true;
                break;
            }
        }

        if(!bFound)
            setCurrentCoordinateSystem(null);
    }

    /**
     * Result layout: index 0 is the common system, index 1 the selected item's local container
     * when its user data is non-null, then the project systems. Example: 3 project systems plus a
     * local container give an array of 5 with the projects at indices 2 to 4; without the
     * container the array has 4 and they start at 1.
     */
    public static IRvCoordinateSystem[] getAllCoordinateSystems(boolean bAvoidDuplicates)
    {
        List<IRvCoordinateSystem> list = RvProjectManager.getCurrent().getAllProjectCoordinateSystems(bAvoidDuplicates);

        int size = list.size();

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();

        RvCoordinateSystem tmpSys = selectionManager.getCopySelectedItemCoordinateSystem();
        boolean bHasTempSystem = tmpSys.getUserData() != null;

        final int nbToAdd = 1 + (bHasTempSystem ? 1 : 0);

        IRvCoordinateSystem[] listData = new IRvCoordinateSystem[size + nbToAdd];
        listData[0] = RvProjectManager.getCurrent().getCommonSystem();
        if(bHasTempSystem)
            listData[1] = RvSelectionManager.getCurrent().getCopySelectedItemCoordinateSystem();
        for(int i = 0 ; i < list.size(); i++)
            listData[i + nbToAdd] = list.get(i);

        return listData;
    }

    /**
     * Synchronized so the read sees the value written by applyChangeOnSelection, which also holds
     * the monitor.
     */
    public synchronized RvDEItem getMySelectedItem() { return m_selectedItem; }

    public static RvDEItem getSelectedItem() { return RvSelectionManager.getCurrent().getMySelectedItem(); }

    /**
     * The selected item takes precedence; the group is returned only when no item is selected.
     */
    public static RvDEElement getSelectedElement()
    {
        RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
        if(selectedItem != null)
            return selectedItem;

        return RvSelectionManager.getSelectedGroup();
    }

    public static void hideSelectedItem()
    {
        RvDEItem selected = RvSelectionManager.getSelectedItem();
        if(selected != null)
            selected.setDrawnAll(false, true);
    }

    /**
     * Compares by identity against the slot matching the element's runtime type; a null element or
     * any other type yields false.
     */
    private boolean isMyElementSelected(RvDEElement elem)
    {
        if(elem instanceof RvDEItem)
        {
            if(m_selectedItem != null && m_selectedItem == elem)
                return true;

            else return false;
        }

        else if(elem instanceof RvDEItemGroup)
        {
            if(m_selectedGroup != null && m_selectedGroup == elem)
                return true;

            else return false;
        }

        return false;
    }

    public static boolean isElementSelected(RvDEElement elem)
    {
        RvSelectionManager selMan = RvSelectionManager.getCurrent();

        return ( selMan != null ? selMan.isMyElementSelected(elem) : false );
    }

    /**
     * A group counts as hovered when it is the hovered item's assembly root, not when a group
     * itself is under the pointer.
     */
    private boolean isMyElementHovered(RvDEElement elem)
    {
        if(elem instanceof RvDEItem)
        {
            if(m_hoveredItem == elem)
                return true;

            else return false;
        }

        else if(elem instanceof RvDEItemGroup)
        {
            if(m_hoveredAssembly == elem)
                return true;

            else return false;
        }

        return false;
    }

    public static boolean isElementHovered(RvDEElement elem)
    {
        RvSelectionManager selMan = RvSelectionManager.getCurrent();

        return ( selMan != null ? selMan.isMyElementHovered(elem) : false );
    }

    /**
     * Reads the volatile field once into a local, so the null check and the returned value refer
     * to the same item even if hover changes meanwhile.
     */
    public RvDEItem getMyHoveredItem()
    {
        RvDEItem current = m_hoveredItem;
        if(current == null)
            return null;

        RvDEItem hoveredItem = null;

        synchronized (current)
        {
            hoveredItem = current;
        }

        return hoveredItem;
    }

    /**
     * The click record may be null; the hover record is wrapped in an Optional that is empty when
     * nothing is hovered or a click just cleared it.
     */
    public RvPickPointInfo getRecordUnderLastClick() { return m_lastClickedRecord; }
    public Optional<RvPickPointInfo> getHoveredRecord() { return Optional.ofNullable(m_lastHoveredRecord); }

    /**
     * A null pick point produces a null record, which clears the stored hover or click and
     * notifies observers with null. Non-null points are copied with the pick type and source
     * panel; pixel-select user data is carried over only for ortho panels. Types other than hover
     * and click fall through the switch with no effect.
     */
    @Deprecated
    public void pickedCloudRecord(RvPanel from, RvPickPointInfo ptCommon, RvPickPointInfo.PickTypes type )
    {
        RvPickPointInfo newInfo = null;

        if (ptCommon != null)
        {
            newInfo = new RvPickPointInfo(ptCommon, type);
            newInfo.source = from;
            if (from instanceof RvPanelOrtho && ptCommon.getUserDataType() == RvPickPointInfo.UserDataType.PIXEL_SELECT)
                newInfo.setUserData( ptCommon.getUserData(), ptCommon.getUserDataType());
        }

        switch (type)
        {
            case MOUSE_HOVER:
                m_lastHoveredRecord = newInfo;
                pickingDispatchers[INDEX_HOVER].change(m_lastHoveredRecord);
                break;

            case MOUSE_CLICK:
                pickedPoint(newInfo);
                break;
        }
    }

    /**
     * Click observers are notified before hover observers receive null, so an observer on both
     * kinds sees the click first and then the cleared hover.
     */
    private void pickedPoint(RvPickPointInfo newInfo)
    {
        m_lastClickedRecord = newInfo;
        pickingDispatchers[INDEX_CLICK].change(m_lastClickedRecord);

        // Also reset the hovered data and notify its observers
        m_lastHoveredRecord = null;
        pickingDispatchers[INDEX_HOVER].change(null);
    }

    /**
     * MOUSE_ANY answers true when either dispatcher has at least one observer.
     */
    public boolean hasListeners(RvPickPointInfo.PickTypes type)
    {
        switch(type)
        {
            case MOUSE_HOVER: return pickingDispatchers[INDEX_HOVER].hasObservers();
            case MOUSE_CLICK: return pickingDispatchers[INDEX_CLICK].hasObservers();
            case MOUSE_ANY:   return pickingDispatchers[INDEX_CLICK].hasObservers() || pickingDispatchers[INDEX_HOVER].hasObservers();
        }

        return false;
    }

    /**
     * MOUSE_ANY registers the observer on both dispatchers, so it then gets hover and click
     * notifications and must tell them apart from the argument; Observable.addObserver ignores a
     * second add of the same observer on one dispatcher.
     */
    public void observePicking(RvPickPointInfo.PickTypes type, Observer obs)
    {
        switch(type)
        {
            case MOUSE_HOVER:
            case MOUSE_CLICK:
                int index = type == RvPickPointInfo.PickTypes.MOUSE_HOVER ? INDEX_HOVER : INDEX_CLICK;
                pickingDispatchers[index].addObserver(obs);
                return; // finish early

            case MOUSE_ANY:
                pickingDispatchers[INDEX_HOVER].addObserver(obs);
                pickingDispatchers[INDEX_CLICK].addObserver(obs);
        }
    }

    /**
     * Removing an observer that is not registered leaves the dispatcher unchanged.
     */
    public void stopObservingPicking(RvPickPointInfo.PickTypes type, Observer obs)
    {
        switch(type)
        {
            case MOUSE_HOVER : pickingDispatchers[INDEX_HOVER].deleteObserver(obs); break;
            case MOUSE_CLICK : pickingDispatchers[INDEX_CLICK].deleteObserver(obs); break;

            case MOUSE_ANY:
                pickingDispatchers[INDEX_HOVER].deleteObserver(obs);
                pickingDispatchers[INDEX_CLICK].deleteObserver(obs);
                break;
        }
    }

    public synchronized RvDEItemGroup getMySelectedGroup() { return m_selectedGroup; }

    /**
     * The selected item contributes its first visible node and the selected group its assembly
     * root, each only when it is an RvDEItemGroup; the set drops a duplicate when both yield the
     * same group. The hovered assembly is refreshed here too.
     */
    private synchronized void updateAssemblySelections()
    {
        getSelectedAssemblyGroups().clear();
        if(m_selectedItem != null)
        {
            RvDENode assembly = m_selectedItem.getFirstVisibleNode();
            if(assembly instanceof RvDEItemGroup group)
                getSelectedAssemblyGroups().add(group);
        }

        if(m_selectedGroup != null)
        {
            RvDENode assembly = m_selectedGroup.getAssemblyRoot();
            if(assembly instanceof RvDEItemGroup g)
                getSelectedAssemblyGroups().add(g);
        }

        RvDENode assembly = m_hoveredItem != null ? m_hoveredItem.getAssemblyRoot() : null;
        m_hoveredAssembly = assembly instanceof RvDEItemGroup g ? g : null;
    }

    /**
     * Clears the hover without a hover event; if the removed item was selected, selection is
     * cleared with bFireEvent false, so onUnselected runs and assembly groups are rebuilt but no
     * listener is called.
     */
    public synchronized void acknowledgeItemRemoved(RvDEItem item)
    {
        if(item == null)
            return;

        if(m_hoveredItem == item)
            m_hoveredItem = null;

        if(m_selectedItem == item)
            applyChangeOnSelection(null, m_selectedGroup, false);
    }

    /**
     * When the modified system equals the current one, copying it into the container again makes
     * the container reflect the change for its observers.
     */
    public synchronized void acknowledgeCoordinateSystemModified(IRvCoordinateSystem system)
    {
        if(m_currentCoordinateSystemContainer.equals(system))
            m_currentCoordinateSystemContainer.set(system);
    }

    public synchronized void selectElements(RvDEItem itemToSelect, RvDEItemGroup groupToSelect, boolean bFireEvent)
    {
        applyChangeOnSelection(itemToSelect, groupToSelect, bFireEvent);
    }

    /**
     * Any active multi-selection ends first and fires its removal event. An element that is
     * neither an item nor a group, null included, clears the station and both slots; the following
     * selectElements call then finds nothing changed and returns early.
     */
    public synchronized void selectElement(RvDEElement elem)
    {
        terminateMultiSelectionIfAny();

        RvDEItem itemToSelect = elem instanceof RvDEItem ? (RvDEItem)elem : null;
        RvDEItemGroup groupToSelect = elem instanceof RvDEItemGroup ? (RvDEItemGroup)elem : null;

        if(itemToSelect == null && groupToSelect == null)
        {
            setSelectedSiteStructurePov(null);
            selectElements(null, null, true);
        }

        selectElements(itemToSelect, groupToSelect, true);
    }

    /**
     * Objects that are neither items nor groups, and null, are ignored.
     */
    public synchronized void deselectElement(Object elem)
    {
        RvDEItem itemToUnSelect = elem instanceof RvDEItem ? (RvDEItem)elem : null;
        RvDEItemGroup groupToUnSelect = elem instanceof RvDEItemGroup ? (RvDEItemGroup)elem : null;

        if(itemToUnSelect == null && groupToUnSelect == null)
            return;

        deselectElements(itemToUnSelect, groupToUnSelect, true);
    }

    /**
     * A slot is cleared only when it holds exactly the given object; a null argument matches only
     * an already empty slot. Example: with item A and group G selected, deselectElements(A, null,
     * true) leaves G selected.
     */
    public synchronized void deselectElements(RvDEItem itemToUnSelect, RvDEItemGroup groupToUnSelect, boolean bFireEvent)
    {
        boolean bUnselectItem = m_selectedItem == itemToUnSelect;
        boolean bUnselectGroup = m_selectedGroup == groupToUnSelect;
        applyChangeOnSelection(bUnselectItem ? null : m_selectedItem, bUnselectGroup ? null : m_selectedGroup, bFireEvent);
    }

    /**
     * Either list may be null or empty; a slot is cleared when its current value appears anywhere
     * in the matching list, otherwise it is kept.
     */
    public synchronized void ensureElementsUnselected(List<RvDEItem> itemsToUnSelect, List<RvDEItemGroup> groupsToUnSelect, boolean bFireEvent)
    {
        boolean bUnselectItem = false;
        boolean bUnselectGroup = false;

        if(!RvUtil.isNullOrEmpty(itemsToUnSelect))
            for(RvDEItem itemToUnSelect : itemsToUnSelect)
                if(m_selectedItem == itemToUnSelect)
                    bUnselectItem = true;

        if(!RvUtil.isNullOrEmpty(groupsToUnSelect))
            for(RvDEItemGroup groupToUnSelect : groupsToUnSelect)
                if(m_selectedGroup == groupToUnSelect)
                    bUnselectGroup = true;

        applyChangeOnSelection(bUnselectItem ? null : m_selectedItem, bUnselectGroup ? null : m_selectedGroup, bFireEvent);
    }

    public synchronized void deselectAllElements()
    {
        deselectAllElements(null);
    }

    /**
     * A null project clears both element slots; otherwise only slots whose element belongs to that
     * project. m_selectedProject is cleared only when it is the given project, so the no-argument
     * form leaves a selected project in place.
     */
    public synchronized void deselectAllElements(RvProject project)
    {
        RvDEItem itemToUnselect = null;
        if(m_selectedItem != null && (project == null || m_selectedItem.getRelatedProject() == project))
            itemToUnselect = m_selectedItem;
        RvDEItemGroup groupToUnselect = null;
        if(m_selectedGroup != null && (project == null || m_selectedGroup.getRelatedProject() == project))
            groupToUnselect = m_selectedGroup;
        if(m_selectedProject == project)
            m_selectedProject = null;
        deselectElements(itemToUnselect, groupToUnselect, true);
    }

    /**
     * Core of element selection, run under the monitor: an RvPovItem never enters the item slot,
     * the previous item gets onUnselected before the new one gets onSelected, and nothing further
     * happens when neither slot changes. Assembly groups are rebuilt even when bFireEvent is
     * false.
     */
    private synchronized void applyChangeOnSelection(RvDEItem newItemToSelect, RvDEItemGroup newGroupToSelect, boolean bFireEvent)
    {
        List<RvDEItem> itemsUnselected = new ArrayList<>();
        List<RvDEItem> itemsSelected = new ArrayList<>();

        List<RvDEItemGroup> groupsUnselected = new ArrayList<>();
        List<RvDEItemGroup> groupsSelected = new ArrayList<>();

        boolean bSomethingChanged = false;

        if(!(newItemToSelect instanceof RvPovItem))
        {
            if (m_selectedItem != newItemToSelect)
            {
                if (m_selectedItem != null)
                {
                    m_selectedItem.onUnselected();
                    itemsUnselected.add(m_selectedItem);
                }

                m_selectedItem = newItemToSelect;

                if (m_selectedItem != null)
                {
                    m_selectedItem.onSelected();
                    itemsSelected.add(m_selectedItem);
                }

                bSomethingChanged = true;
            }
        }

        if(m_selectedGroup != newGroupToSelect)
        {
            if(m_selectedGroup != null)
                groupsUnselected.add(m_selectedGroup);

            m_selectedGroup = newGroupToSelect;

            if(m_selectedGroup != null)
                groupsSelected.add(m_selectedGroup);

            bSomethingChanged = true;
        }

        if(!bSomethingChanged)
            return;

        updateAssemblySelections();

        if(bFireEvent)
        {
            // Null, not an empty set, tells listeners that no item is currently selected; the
            // group set below follows the same convention.
            Set<RvDEItem> currentlySelectedItems = null;
            if(m_selectedItem != null)
            {
                if(currentlySelectedItems == null)
                    currentlySelectedItems = new HashSet<>();

                currentlySelectedItems.add(m_selectedItem);
            }

            Set<RvDEItemGroup> currentlySelectedGroups = null;
            if(m_selectedGroup != null)
            {
                if(currentlySelectedGroups == null)
                    currentlySelectedGroups = new HashSet<>();

                currentlySelectedGroups.add(m_selectedGroup);
            }

            // Assembly groups are merged into the current groups, so listeners see them as
            // selected even though only the item or a child group was picked.
            if(hasSelectedAssemblyGroups())
            {
                if(currentlySelectedGroups == null)
                    currentlySelectedGroups = new HashSet<>();

                for(RvDEItemGroup assemblyGroup : m_selectedAssemblyGroups)
                    if(!currentlySelectedGroups.contains(assemblyGroup))
                        currentlySelectedGroups.add(assemblyGroup);
            }

            // Listeners run synchronously on the calling thread while this manager's monitor is
            // held.
            fireEventSelectionModified(itemsUnselected, itemsSelected, currentlySelectedItems, groupsUnselected, groupsSelected, currentlySelectedGroups);

            RvDEItem selectedItem = getMySelectedItem();

            if (selectedItem != null)
                informSeqSel(selectedItem);

            // setProvider itself schedules another invokeLater, so the panel updates two
            // event-queue turns later; getFinestSelection runs on the Swing thread and reflects
            // the selection at that moment, not at fire time.
            if (m_propertyComponent != null)
                SwingUtilities.invokeLater(() -> setProvider( getFinestSelection() ));

            RvAppState as = RvAppState.getCurrent();

            if (as != null)
                as.processChangeInApplication(RvAppState.OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
        }
    }

    /**
     * Returns early when hover is unchanged, so repeated mouse moves over one item fire nothing.
     * The hovered assembly is recomputed before listeners run, so isElementHovered already answers
     * for the new item inside their callbacks.
     */
    private synchronized void hoverItem(@Nullable RvDEItem hoveredItem, boolean bFireEvent)
    {
        if(m_hoveredItem == hoveredItem)
            return; // we were already hovering that element

        if(RvPanel.mousedebug)
        {
            Rvlog.logger.debug("HOVERED ITEM IN ARGUMENT");

            if (hoveredItem != null)
            {
                if(hoveredItem instanceof RvPovItem pov)
                    Rvlog.logger.debug("hoverItem = POV " + pov.locator().name());

                else Rvlog.logger.debug("hoverItem = " + hoveredItem.name());
            }

            else Rvlog.logger.debug("hoverItem : no item here");
        }

        RvDEItem previousHoveredItem = m_hoveredItem;
        m_hoveredItem = hoveredItem; // switch to new hovered item, can be null if nothing

        RvDENode assembly = m_hoveredItem != null ? m_hoveredItem.getAssemblyRoot() : null;
        m_hoveredAssembly = assembly instanceof RvDEItemGroup g ? g : null;

        // Notify listeners if requested
        if(bFireEvent)
            fireEventHoveredModified(previousHoveredItem, m_hoveredItem);

        if(RvPanel.mousedebug)
        {
            Rvlog.logger.debug("HOVERED ITEM CONSIDERED");
            if(m_hoveredItem != null)
            {
                if( m_hoveredItem instanceof RvPovItem pov)
                    Rvlog.logger.debug("    POV " + pov.locator().name());

                else Rvlog.logger.debug("        " + m_hoveredItem.name());
            }

            else Rvlog.logger.debug("             no item here");
        }
    }

    /**
     * Non-item objects are ignored and leave the hover as it was; null clears the hover.
     */
    public synchronized void hoverElement(Object element)
    {
        if(element != null && !(element instanceof RvDEItem))
            return;

        hoverItem((RvDEItem)element, true);
    }

    /**
     * The sets are copied into fresh lists, so the event does not share the caller's collections.
     */
    private void fireEventMultiSelection(Set<RvDEItem> itemsToAdd, Set<RvDEItem> itemsToRemove)
    {
        if(m_listeners.isEmpty())
            return;

        RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.MULTI_SELECTION);

        event.setItemsToAdd(new ArrayList<>(itemsToAdd));
        event.setItemsToRemove(new ArrayList<>(itemsToRemove));

        for(RvSelectionListener listener : m_listeners)
            listener.onEventSelection(event);
    }

    /**
     * Does nothing when no listener is registered; otherwise one SELECTION_CHANGED event carries
     * the removed and added items plus the current items and groups.
     */
    private void fireEventSelectionModified(List<RvDEItem> itemsUnselected, List<RvDEItem> itemsSelected,
                                            Set<RvDEItem> currentlySelectedItems, List<RvDEItemGroup> groupsUnselected,
                                            List<RvDEItemGroup> groupsSelected, Set<RvDEItemGroup> currentlySelectedGroups)
    {
        if(m_listeners.isEmpty())
            return;

        RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.SELECTION_CHANGED);

        event.setItemsToRemove(itemsUnselected);
        event.setItemsToAdd(itemsSelected);

        event.setCurrentItems(currentlySelectedItems);

        event.setCurrentGroups(currentlySelectedGroups);

        for(RvSelectionListener listener : m_listeners)
            listener.onEventSelection(event);
    }

    /**
     * The hover event carries one previous and one new item, either of which may be null.
     */
    private void fireEventHoveredModified(RvDEItem previousHoveredItem, RvDEItem newHoveredItem)
    {
        if(m_listeners.isEmpty())
            return;

        RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.HOVER_CHANGED);

        event.setItemToRemove(previousHoveredItem);
        event.setItemToAdd(newHoveredItem);

        for(RvSelectionListener listener : m_listeners)
            listener.onEventSelection(event);
    }

    @Override
    public void onEventItem(RvDEItemEvent e)
    {
        // Property-only changes just refresh the panel fields for the item; they never change what
        // is selected.
        switch (e.type())
        {
            case DRAWN_ON_TOP_VIEW_MODIFIED:
            case DRAWN_ON_POV_MODIFIED:
            case SRC_LOCATOR_NAME_MODIFIED:
            case SITE_STRUCTURE_NODE_PATH_MODIFIED:
            case DATE_LAST_MODIFIED:
            case NAME_MODIFIED:
            case ITEM_GROUP_MODIFIED:
            case COMMENTS_MODIFIED:
            case HYPERLINK_MODIFIED:
            case STRUCTURE_MODIFIED:
            case TRANSPARENCY_MODIFIED:
            case VERTEX_INSERTED:
            case VERTEX_REMOVED:
            case ATTACHED_FILE_MODIFIED:
            case DRAWN_ON_3D_MODIFIED:
            case DISPLAY_DISTANCE_THRESHOLD_MODIFIED:
            case DISPLAY_OVERLAY_NAME_MODIFIED:
            case DISPLAY_OVERLAY_COMMENTS_MODIFIED:
            case MATRIX_MODIFIED:
            case METADATA_SET_MODIFIED:
            case SPECIFIC_DATA_MODIFIED:
            {
                if(m_propertyComponent != null)
                    m_propertyComponent.updateFieldsItem(e);

                break;
            }

            case SELECTED_VERTEX_INDEX_MODIFIED:

                // a vertex or pivot picked in the 3D view comes on the panels' mouse thread
                refreshPM();

                break;

            case ITEM_DELETED:
                deselectElement(e.item());
                break;

            case CREATE_MODE_TERMINATED:

                // The user data must be a Boolean: true means creation was aborted and the item is
                // deselected, false selects the newly created item.
                Boolean bAbortCreation = (Boolean)e.userData();
                if(!bAbortCreation)
                    selectElement(e.item());
                else deselectElement(e.item());

                break;
        }
    }

    /**
     * Any exception raised while handling a group event is logged instead of propagating to the
     * event source.
     */
    @Override
    public void onEventGroup(RvGroupStructureEvent e)
    {
        try
        {
            switch (e.type())
            {
                case STRUCTURE_MODIFIED:
                case GROUP_ADDED:
                case GROUP_MODIFIED:
                case GROUP_ACTIVE_MODIFIED:
                case GROUP_COLOR_MODIFIED:
                case GROUP_DRAWN_MODIFIED:
                case GROUP_MODIFIED_LIGHT:
                    if (m_propertyComponent != null)
                        m_propertyComponent.updateFieldsItemGroup(e);
                    break;

                case GROUP_REMOVED:
                {
                    // A removal without a structure node passes null, which deselectElement
                    // ignores.
                    RvDEItemGroup deadProvider = e.getGroupStructureNode() != null ? e.getGroupStructureNode().getItemGroup() : null;
                    deselectElement(deadProvider);
                    break;
                }

                case GROUPS_REMOVED:
                    // Batch removal clears the item or group slot if any of the removed items or
                    // groups is selected.
                    ensureElementsUnselected(e.getConcernedItems(), e.getConcernedGroups(), true);
                    break;
            }
        }

        catch (Exception ex)
        {
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(ex));
        }
    }

    /**
     * Queued on the Swing thread because the vertex event can arrive on another thread; nothing
     * happens while no panel is set.
     */
    public void refreshPM()
    {
        if(m_propertyComponent != null)
            SwingUtilities.invokeLater(() -> { m_propertyComponent.refresh(); });
    }

    public void flagForRecreate() { if(m_propertyComponent != null) m_propertyComponent.flagForRecreate(); }

    @Override
    public void projectAdded(RvEvent e) {}

    @Override
    public void projectRemoved(RvEvent e) {}

    @Override
    public void projectUpdated(RvGenericEvent e) {}

    /**
     * Order: elements of the unloaded project are deselected with an event, the active project
     * falls back to the main project, and if the selected site node or station belonged to the
     * unloaded project the main project's root node is selected instead.
     */
    @Override
    public void projectUnloaded(RvProjectEvent event)
    {
        if(!(event.getProject() instanceof RvProject))
            return;

        RvProject project = (RvProject)event.getProject();
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        RvProject mainProject = projectManager.getMainProject(RvProject.class);

        deselectAllElements(project);

        if(m_activeProject == project)
            m_activeProject = mainProject;

        // Each side checks for null first so only a real selection is compared with the unloaded
        // project.
        if((m_selectedSiteStructureNode != null && RvProjectManager.getRelatedProject(m_selectedSiteStructureNode) == project) ||
           (m_selectedSiteStructurePov != null && RvProjectManager.getRelatedProject(m_selectedSiteStructurePov) == project))

            trySelectRootSiteStructureNode(mainProject);
    }

    /**
     * Sets the site node directly, without deselectAll_ExceptDEElements or setProvider; the site
     * view is moved to that node and a selection event is fired only when the move succeeds.
     */
    private void trySelectRootSiteStructureNode(RvProject mainProject)
    {
        m_selectedSiteStructureNode = mainProject.getSiteStructure().getRoot();
        m_selectedSiteStructurePov = null;

        RvAppState appState = RvAppState.getCurrent();
        // Navigation runs only when a site view exists and the root is null or belongs to the main
        // project.
        if(appState.siteNodeContainer() != null && (m_selectedSiteStructureNode == null || RvProjectManager.belongToTheSameProject(mainProject, m_selectedSiteStructureNode)))
        {
            // reload level to site
            boolean bSuccess = appState.siteNodeContainer().goToSiteLevel(m_selectedSiteStructureNode, null, null, true);
            if (bSuccess)
                mainProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(m_selectedSiteStructureNode);
        }
    }

    @Override
    public void projectIsActiveModified(RvGenericEvent e) {}

    @Override
    public void projectsLoaded(RvGenericEvent e) {}

    /**
     * Priority: an assembly group, the multi-selection, a non-POV item, the group, then the
     * non-element selections in the order below, ending with the project, which may be null.
     * Example: when the selected item's first visible node is a group R, the panel shows R, not
     * the item. With several assembly groups the pick follows HashSet iteration order.
     */
    public synchronized IRvPropertyProvider getFinestSelection()
    {
        if(hasSelectedAssemblyGroups())
            return getSelectedAssemblyGroups().iterator().next();

        RvDEItem selectedItem = getMySelectedItem();

        if(m_multiSelectPropertyProvider != null)
            return m_multiSelectPropertyProvider;

        if(selectedItem != null && !(selectedItem instanceof RvPovItem))
            return selectedItem;

        RvDEItemGroup selectedGroup = getMySelectedGroup(); if(selectedGroup != null)
            return selectedGroup;

        if(m_selectedSiteStructureNode != null)
            return m_selectedSiteStructureNode;

        if(m_selectedSiteStructurePov != null)
            return m_selectedSiteStructurePov;

        if(m_selectedPointCloudOctree != null)
            return m_selectedPointCloudOctree;

        if(m_selectedOctreeContext != null)
            return m_selectedOctreeContext;

        if(m_selectedTransientData != null)
            return m_selectedTransientData;

        if(m_selectedTransientDataManager != null)
            return m_selectedTransientDataManager;

        if(m_selectedMultiCampaignLevelCampNode != null)
            return m_selectedMultiCampaignLevelCampNode;

        if(m_selectedMultiCampaignNode != null)
            return m_selectedMultiCampaignNode;

        if(m_selectedMultiCampaign != null)
            return m_selectedMultiCampaign;

        return m_selectedProject;
    }

    /**
     * These site-structure callbacks do not affect the selection or the panel.
     */
    @Override public void DEItemAdded(RvSiteStructureEvent e) { }
    @Override public void DEItemRemoved(RvSiteStructureEvent e) { }
    @Override public void DEItemModified(RvSiteStructureEvent e) {}
    @Override public void DEItemGroupModified(RvSiteStructureEvent e) {}
    @Override public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {}

    @Override public void siteStructureNodeAdded(RvSiteStructureEvent e) {}
    @Override public void siteStructureNodeRemoved(RvSiteStructureEvent e) {}

    @Override public void metadataSetModified(RvSiteStructureEvent e) {}

    /**
     * This and the following site-structure callbacks refresh panel fields only when the event
     * node is itself a property provider.
     */
    @Override
    public void siteStructureNodeSelectionModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override
    public void siteStructureNodeModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override
    public void siteStructurePovModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override
    public void siteStructureNodeUserNameModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override public void siteStructureNodePovAdded(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override public void siteStructureNodePovRemoved(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    @Override public void structureModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }

    /**
     * These selection events carry the object in userData instead of node, so userData is
     * type-checked before the cast.
     */
    @Override public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());
    }

    @Override public void octreeContextSelectionModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());
    }

    @Override public void transientDataManagerSelectionModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());
    }

    @Override public void transientDataSelectionModified(RvSiteStructureEvent e)
    {
        if(m_propertyComponent != null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());
    }

    /**
     * An active sequence is aborted before the new one is stored. The selector is stored before
     * start runs, so selections made during start reach it through informSeqSel; if start throws,
     * the error is logged, the new sequence is aborted and false is returned.
     */
    public boolean startSequence(@NotNull  RvSequentialSelector seqSel,
                                 @NotNull  Object itemFirst,
                                 @Nullable Function<Object, RvSequentialSelector.SequenceResult> callback)
    {
        if(getSequentialSelector() != null && getSequentialSelector().isActive())
        {
            Rvlog.logger.warn("Previous sequence hasn't completed yet and will be aborted: " + getSequentialSelector().getClass().getSimpleName());

            if(!abortSequence(true))
                return false;
        }

        m_sequentialSelector = seqSel;

        try { getSequentialSelector().start(itemFirst, callback); return true; }
        catch (Exception e)
        {
            Rvlog.logger.error(e.toString());
            abortSequence(true);
            return false;
        }
    }

    public void startSequence(RvSequentialSelector seqSel, ISelectable itemFirst) { startSequence(seqSel, itemFirst, null); }

    /**
     * Drops the selector only after it reports its end; an unfinished sequence stays current.
     */
    protected void finalizeSeqSel()
    {
        if(getSequentialSelector() != null && getSequentialSelector().isEnd())
            m_sequentialSelector = null;
    }

    /**
     * When abort returns false, meaning the result is still being compiled, a verbose call
     * notifies the user; the reference is dropped either way, so a later sequence can start.
     * Always returns true.
     */
    public boolean abortSequence(boolean bVerbose)
    {
        if(getSequentialSelector() != null)
        {
            if(!getSequentialSelector().abort(bVerbose) && bVerbose)
                RvNotificationsManager.createNotif("The current sequential selection is still compiling the result and will continue to run in the background.", "Interrupt sequence", null);

            getSequentialSelector().setNotifyUser(bVerbose);
            m_sequentialSelector = null;
        }

        return true;
    }

    @Override public void panelEventHappened(RvPanelEvent e) {}

    /**
     * Needs the UHD feature and editor mode, otherwise the user is notified and false returned.
     * The first POV panel whose locator is UHD starts an angle sequence whose callback sets that
     * locator's north angle, mapping the result to SUCCESS or FAILED.
     */
    public boolean startAngleSelect()
    {
        RvAppState as = RvAppState.getCurrent();
        if(!Feature.UHDMode.isAvailable() || !as.getEditorMode())
        {
            RvNotificationsManager.createNotif("Open the station in a view to perform pixel picking.", "Station NOT open in 360 view", null);
            return false;
        }

        List<RvPanel> vPanelPOVs = as.getPanelsForType(RvAppState.FrameType.POV);
        for(RvPanel panelPov : vPanelPOVs) if(panelPov != null)
        {
            RvLocator loc = panelPov.locator();
            if(loc != null && loc.isUHD())
            {
                startSequence(new RvAngleSelector(), null, (pickInfo) -> loc.setNorthAngle(pickInfo) ? RvSequentialSelector.SequenceResult.SUCCESS : RvSequentialSelector.SequenceResult.FAILED);
                return true;
            }
        }

        RvNotificationsManager.createNotif("North picking requires viewing UHD version", "Warning", null);
        return false;
    }

    /**
     * Only group-structure nodes, contributing their item group, and DE items are kept; other tree
     * data is dropped. Each node's user object must be an RvTreeTableUserObject or the cast
     * throws.
     */
    public void onMultipleComponentsSelected(List<RvTreeTableNode> selectedNs)
    {
        List <RvDEElement> elements = new ArrayList<>();
        for(RvTreeTableNode rvTreeTableNode : selectedNs)
        {
            RvTreeTableUserObject treeTableUserObject = ((RvTreeTableUserObject)(rvTreeTableNode.getUserObject()));
            Object data = treeTableUserObject.getTreeTableComponent();

            if(data instanceof RvGroupStructureNode groupSN)
                elements.add(groupSN.getItemGroup());
            else if( data instanceof RvDEItem deItem)
                elements.add(deItem);
        }

        // Clearing element selection first fires a normal selection event, but it does not touch
        // the old multi-selection, whose items are still read below.
        deselectAllElements();

        RvDEMultiElements multiSelectedProv = new RvDEMultiElements(elements);
        Set<RvDEItem> oldImpactedItems = new HashSet<>();
        if(m_multiSelectPropertyProvider!= null)
        {
            oldImpactedItems = new HashSet<>(m_multiSelectPropertyProvider.getImpactedItems());
        }
        setSelectedMultiElementsNode(multiSelectedProv);

        final Set<RvDEItem> oldImpactedItemsFinal = oldImpactedItems;
        final Set<RvDEItem> newImpactedItems = m_multiSelectPropertyProvider.getImpactedItems();
        // Diff of impacted items between the old and new multi-selection. Example: old {A, B} and
        // new {B, C} give to-add {C} and to-remove {A}.
        final Set<RvDEItem> finalImpactedItemsToAdd = new HashSet<>(newImpactedItems.stream().filter(e -> !oldImpactedItemsFinal.contains(e)).toList());
        final Set<RvDEItem> finalImpactedItemsToRemove = new HashSet<>(oldImpactedItemsFinal.stream().filter(e -> !newImpactedItems.contains(e)).toList());
        fireEventMultiSelection(finalImpactedItemsToAdd, finalImpactedItemsToRemove);
    }

    /**
     * Reports every previously impacted item as removed, with an empty add set, after clearing the
     * field.
     */
    private void terminateMultiSelectionIfAny()
    {
        if(m_multiSelectPropertyProvider != null)
        {
            Set<RvDEItem> impactedItemsToAdd = new HashSet<>();
            Set<RvDEItem> impactedItemsToRemove = new HashSet<>(m_multiSelectPropertyProvider.getImpactedItems());
            m_multiSelectPropertyProvider = null;
            fireEventMultiSelection(impactedItemsToAdd, impactedItemsToRemove);
        }

    }

    /**
     * Dispatches a single tree-table selection by the type of the unwrapped data (an RvNode's user
     * data). Most branches set the selection and then fire the matching site-structure event; any
     * unrecognised type deselects all elements.
     */
    public void onSingleComponentSelected(@NotNull IRvTreeTableComponent data)
    {
        terminateMultiSelectionIfAny();

        RvAppState ap = RvAppState.getCurrent();

        Object relatedComponent = data instanceof RvNode ? ((RvNode) data).getUserData() : data;

        if(relatedComponent instanceof RvDEItem)
            selectElement((RvDEItem)relatedComponent);

        else if(relatedComponent instanceof RvGroupStructureNode grpNode)
        {
            RvDEItemGroup grp = grpNode.getItemGroup();
            if (grp != null)
            {
                // A group already in the selected assembly set is not reselected, so clicking the
                // assembly root keeps the current item selection.
                if(!hasSelectedAssemblyGroup(grp))
                    selectElement(grpNode.getItemGroup());
            }

            else setSelectedProject(grpNode.getRelatedProject());
        }

        else if(relatedComponent instanceof RvSiteStructureNode)
            displayNodeInOrthoView((RvSiteStructureNode)relatedComponent, true, false);

        else if(relatedComponent instanceof RvSiteStructurePov sspov)
        {
            setSelectedSiteStructurePov(sspov);
            sspov.structure().fireEventSiteStructureNodeSelectionModified(sspov);
        }

        else if(relatedComponent instanceof RvPointCloudOctree octree)
        {
            setSelectedPointCloudOctree(octree);
            RvSiteStructure siteStructure = octree.getProject().getSiteStructure();
            siteStructure.fireEventPointCloudOctreeSelectionModified(octree);
        }

        else if(relatedComponent instanceof RvOctreeContext octreeContext)
        {
            setSelectedOctreeContext(octreeContext);
            RvSiteStructure siteStructure = octreeContext.getProject().getSiteStructure();
            siteStructure.fireEventOctreeContextSelectionModified(octreeContext);
        }

        else if(relatedComponent instanceof RvTransientDataManager transientDataMgr)
        {
            setSelectedTransientDataManager(transientDataMgr);
            RvSiteStructure siteStructure = transientDataMgr.getProject().getSiteStructure();
            siteStructure.fireEventTransientDataManagerSelectionModified(transientDataMgr);
        }

        else if(relatedComponent instanceof RvTransientData transientData)
        {
            setSelectedTransientData(transientData);
            RvSiteStructure siteStructure = transientData.getProject() != null ? transientData.getProject().getSiteStructure() : null;
            if (siteStructure != null)
                siteStructure.fireEventTransientDataSelectionModified(transientData);
        }

        else if(relatedComponent instanceof RvMultiCampaign multiCampaign)
        {   setSelectedMultiCampaign(multiCampaign);
            if(ap != null && ap.siteNodeContainer() != null)
            {
                RvSiteLevelMessage mess = new RvSiteLevelMessage(ap.siteNodeContainer(), null, null, false, null, null);
                mess.pathExternalHTML = multiCampaign.getPathHTML();
                ap.processChangeInApplication(RvAppState.OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess);
            }
        }

        else if(relatedComponent instanceof RvMultiCampaignNode mCNode)
        {
            setSelectedMultiCampaignNode(mCNode);
            // Only a campaign level node leads to the ortho view, on its first site node, without
            // selecting that node and with foreign stations forced visible.
            if(mCNode instanceof RvMultiCampaignLevelNode cLNode)
            {
                RvSiteStructureNode ssNodePreferred = cLNode.getFirstSiteStructureNode();
                displayNodeInOrthoView(ssNodePreferred, false, true);
            }
        }

        else if(relatedComponent instanceof RvCampaignLevelNode)
        {
            RvSiteStructureNode ssNode = ((RvCampaignLevelNode) relatedComponent).getSiteStructureNode();
            displayNodeInOrthoView(ssNode, true, false);
        }

        else if(relatedComponent instanceof RvGroupStructure)
            setSelectedProject(((RvGroupStructure)relatedComponent).getRelatedProject());

        else if(relatedComponent instanceof RvProject)
            setSelectedProject((RvProject)relatedComponent);

        else deselectAllElements();
    }

    /**
     * Sets the foreign-station flag to the requested value and leaves it there; the previous value
     * serves only to decide whether the ortho panel must resynchronize its stations. The
     * node-selection event fires only when the site view moved, selection was requested and the
     * node is non-null.
     */
    private void displayNodeInOrthoView(RvSiteStructureNode ssNode, boolean bAlsoSelectNode, boolean bForceForeignStationsDisplayed)
    {
        RvAppState ap = RvAppState.getCurrent();
        if(bAlsoSelectNode)
            setSelectedSiteStructureNode(ssNode);

        if(ap != null && ap.siteNodeContainer() != null)
        {
            boolean oldStatus = ap.forceForeignStationsDisplay();
            ap.setForceForeignStationsDisplay(bForceForeignStationsDisplayed, false);
            boolean bSuccess = ap.siteNodeContainer().goToSiteLevel(ssNode, null, null, false);
            if (bSuccess && bAlsoSelectNode && ssNode != null)
                ssNode.structure().fireEventSiteStructureNodeSelectionModified(ssNode);

            if(oldStatus != bForceForeignStationsDisplayed && ap.siteNodeContainer().panelOrtho() != null)
                ap.siteNodeContainer().panelOrtho().synchronizeStations();
        }
    }

    /**
     * Starts a group-centre sequence whose first object is the currently selected group, which may
     * be null.
     */
    public void startTranslateGroup()
    {
        RvGroupCenterSelector seq = new RvGroupCenterSelector();
        startSequence(seq, RvSelectionManager.getSelectedGroup());
    }

    /**
     * Always false while no multi-selection is active.
     */
    public boolean belongsToMultiSelection(@NotNull RvDEElement element)
    {
        if(m_multiSelectPropertyProvider != null)
            return m_multiSelectPropertyProvider.isImpactedElement(element);

        return false;
    }

    public boolean hasMultipleElementsSelected()
    {
        if(m_multiSelectPropertyProvider != null)
            return true;

        return false;
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, and setChanged is
     * protected, so this subclass exposes one call that does both; notifyObservers clears the flag
     * again.
     */
    private final class ObservableExtension extends Observable
    {
        void change(RvPickPointInfo value)
        {
            setChanged();
            notifyObservers(value);
        }

        /**
         * Exposes a yes-or-no view of countObservers for hasListeners.
         */
        public boolean hasObservers() { return super.countObservers() > 0; }
    }

}
