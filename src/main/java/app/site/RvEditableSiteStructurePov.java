/*
 * Edits a point-of-view node through an editable locator, keeping an optional source node to
 * compare against, save into and restore from. Property writes go to the locator, the POV item,
 * the base class or local handling, depending on the property kind. setDirty compares this node
 * with the source, and isDirty also reports the locator's unsaved state. save copies this node
 * into the source, creating one if needed, then saves the locator, while discardChanges copies the
 * source back. convertPOV turns an incomplete or external locator into a raw one and persists it,
 * and a context-menu entry runs it on a new thread with a progress notification.
 */
package app.site;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import converter.pano.PanoConverter;

import demolition.RvDemoManager;

import java.util.List;

import notifications.IRvNotifProgress;

import object.misc.RvPovItem;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Specialized Site Structure POV Node for editing existing POV items.
 * This node requires an editable locator and may correspond to some source POV node.
 * Saving propagates the changes back to the source node, discarding restores them from it.
 */
public class RvEditableSiteStructurePov extends RvSiteStructurePov
{
    /**
     * Snapshot that save writes into and discardChanges restores from; it stays null after the
     * locator constructor until the first save creates it.
     */
    protected @Nullable RvSiteStructurePov m_povSource;
    /**
     * Only the setDirty overloads change this; isDirty also reports true when the locator itself
     * has unsaved changes.
     */
    protected boolean m_bDirty = false;

    //--- ctors ---//

    public RvEditableSiteStructurePov(@Nullable RvSiteStructureNode nodeParent, @NotNull RvLocator loc)
    {
        // The check is needed because save, discardChanges and locator() all cast m_locator to
        // RvEditableLocator.
        if(loc instanceof RvEditableLocator == false)
            throw new IllegalArgumentException("Editable POV node requires an editable locator.");
        m_locator = loc;
        m_locator.setSiteStructurePov(this);
        m_povSource = null;
        m_parent = nodeParent;
        // The project comes only from the parent, so with a null parent m_project is not assigned
        // here before the POV item is built from it.
        if(m_parent != null)
            m_project = m_parent.getRelatedProject();
        m_povItem = new RvPovItem(RvAppState.getCurrent(), m_project, loc);
    }

    public RvEditableSiteStructurePov(@NotNull RvSiteStructurePov povSource)
    {
        // State is copied from the source first, so the editable-locator check runs on the locator
        // that overwriteFrom installed.
        overwriteFrom(povSource);
        if(m_locator instanceof RvEditableLocator == false)
            throw new IllegalArgumentException("Editable POV node requires an editable locator.");
        m_locator.setSiteStructurePov(this);
        m_povSource = povSource;
    }

    //--- methods ---//

    @Override
    public boolean setName(String sNameNew, boolean bInformWorld)
    {
        // An unchanged name returns false without touching the site structure.
        String sOld = getName();
        if(sNameNew.equals(sOld))
            return false;

        RvSiteStructure ss = getRelatedSiteStructure();
        // The rename goes through the site structure; on failure an error is logged and false is
        // returned.
        if(ss.renameNodePovSimple(this, sNameNew, bInformWorld))
            return true;

        Rvlog.logger.error("Can't set name of locator to: " + sNameNew);
        return false;
    }

    @Override
    public boolean setNameDirect(String sNameNew, boolean bInformWorld)
    { return m_locator.setValue(RvDEBase.BaseProperty.NAME, sNameNew, bInformWorld); }

    @Override
    public boolean setValueDirect(@NotNull IProperty prop, Object newValue, boolean bInformWorld)
    {
        // Each result is tested against null below, and the kinds are tried in order: locator
        // properties, item properties, anything that isn't a POV property, then the POV properties
        // handled here.
        RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
        PovProperty propPov = prop.as(PovProperty.class);

        boolean bHandled = false;

        if(propLoc!= null)
            return m_locator.setValue(prop, newValue, bInformWorld);
        else if(propItem != null)
        {
            // Have to change both the locator and the POV it self!!
            bHandled |= m_locator.setValue(propItem, newValue, bInformWorld);
            if(getPovItem() != null)
                bHandled |= getPovItem().setValue(prop, newValue, bInformWorld);
            return bHandled;
        }
        else if(propPov == null)
            return super.setValueDirect(prop, newValue, bInformWorld);


        // Handle it manually
        Object oldValue = getValue(prop);

        switch(propPov)
        {
            // LEVEL is the only POV property handled here; moveToLevel's result decides whether
            // the change event fires.
            case LEVEL:
                bHandled = moveToLevel(newValue);
                break;
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                break;
        }

        if(bHandled)
        {
            dispatchPropertyChange(prop, oldValue);
            return true;
        }
        return false;
    }

    @Override
    public boolean setCreatorName(String sName)
    {
        return m_locator.setProducerName(sName);
    }

    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent)
    {
        // The metadata lives on the locator's metadata store; this method dispatches no event
        // whatever bFireEvent is.
        locator().getMetadata().addMetadata(key, val);
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent)
    {
        locator().getMetadata().removeMetadata(key);
    }

    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx)
    {
        throw new RvUtilExceptions.NotImplementedException();
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
    {
        throw new RvUtilExceptions.NotImplementedException();
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
    {
        throw new RvUtilExceptions.NotImplementedException();
    }

    @Override
    public boolean removeFromDE()
    {
        throw new RvUtilExceptions.NotImplementedException();
    }


    @Override
    public IProperty.EditableState getEditable()
    {
        // Editable if editable project
        return RvUtil.defaultIfNull(getRelatedProject().getEditable(), IProperty.EditableState.ENABLED);
    }

    @Override
    public boolean setDirty()
    {
        // Without a source every edit counts as dirty; with one, the node is dirty only while it
        // differs from the source.
        m_bDirty = (m_povSource == null) ? true : !equivalentTo(m_povSource);
        return m_bDirty;
    }

    @Override
    public boolean setDirty(boolean bDirty)
    {
        m_bDirty = bDirty;
        return m_bDirty;
    }

    @Override
    public boolean isDirty()
    { return m_bDirty  || m_locator.isDirty(); }

    @Override
    public boolean save()
    {
        // The first save builds a new source node from this one; later saves overwrite the
        // existing source in place. The locator is then saved and the flag cleared, and true is
        // returned in every case.
        if(m_povSource == null)
            m_povSource = new RvSiteStructurePov(this);
        else
            m_povSource.overwriteFrom(this);
        ((RvEditableLocator) m_locator).save();
        setDirty(false);
        return true;
    }

    public boolean discardChanges()
    {
        // Without a source only an error is logged, yet the locator's changes are still discarded
        // and true is returned.
        if(m_povSource == null)
            Rvlog.logger.error("Cannot discard changes for: " + name());
        else
        {
            overwriteFrom(m_povSource);
            setDirty(false);
        }
        ((RvEditableLocator) m_locator).discardChanges();
        return true;
    }

    @Override
    public RvEditableLocator locator()
    { return (RvEditableLocator) super.locator(); }

    public boolean convertPOV(@NotNull RvTask task)
    {
        RvEditableLocator loc = locator();

        boolean bReady = true;
        if(loc == null)
            bReady = false;
        else
        {
            // User-defined or published POVs count as already converted and return true without
            // any work.
            if(isUserDefined() || isPublished())
                return true;
            if(!loc.isConvertable())
                bReady = false;
        }

        if(!bReady)
        {
            task.getNotif().fail("Locator " + loc + " must be incomplete/external to convert to raw.");
            return false;
        }

        // Set the POV as published raw
        if(loc.isIncomplete())
        {
            // Incomplete locators need a panorama conversion
            if(!PanoConverter.convertPANORAMICImage(this, task))
                return false;
        } else if(loc.isExternal())
        {
            // External locators only need their status set to raw
            if(!setStatus(RvSiteStructurePov.PublicationStatus.LOC_RAW, true, true, task.getNotif()))
            {
                task.getNotif().fail("External locator import failed.");
                return false;
            }

        } else {
            task.getNotif().fail("Locator is not incomplete nor external?");
            return false;
        }

        // Persist in memory first
        if(!save())
            return false;

        // Persist into the site structure file
        RvProjectManager pm = RvProjectManager.getCurrent();
        return pm.saveSiteStructureFile(getRelatedProject(), true, task.getNotif());
    }

    private void createConvertPovEntry(List<IRvMenuItem> contextualMenuItems)
    {
        // Only offer the conversion for convertable locators in editor mode
        RvLocator loc = locator();
        // The entry is offered only for a non-null, convertable locator while the application is
        // in editor mode.
        if(loc == null || !isConvertable() || !RvAppState.getCurrent().getEditorMode())
            return;

        RvTranslation tText = new RvTranslation( "ContextualMenuManager.ttc.handlerConvertPOV");
        String itemIcon = "icons/properties/link_green.png";
        // Each menu activation starts a new Thread running this, so the conversion does not run on
        // the caller's thread.
        Runnable r = () ->
        {
            RvTask task = new RvTask();
            IRvNotifProgress notif = RvDemoManager.getInstance().createDemoProgressNotif(
                    RvTranslation.getString("RvLocatorDemolitionInfo.newStation", loc.getName()));
            task.setNotif(notif);
            // A single-step multi progress whose callback forwards percent and description text to
            // the notification; a null description stays null.
            RvProgressMulti progMain = new RvProgressMulti(null, 1);
            progMain.setCallback((fProg,trDesc) -> {
                notif.accept(fProg, trDesc == null ? null : trDesc.toString());
            });
            task.setProg(progMain);
            notif.accept(1.0f, null);

            // Ensure converted & saved
            convertPOV(task);
            notif.accept(100f, "Completed");

            // Ensure the contextual menu has updated
            RvSelectionManager.getCurrent().refreshPM();
        };
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tText, itemIcon, (new Thread(r))::start)
                .setProvider(getPovItem());
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(this.getSeparator());
    }

    @Override
    public void addPOVEntries(List<IRvMenuItem> contextualMenuItems, boolean bTree)
    {
        super.addPOVEntries(contextualMenuItems, bTree);
        // The conversion entry and its separator are appended after the base class entries.
        createConvertPovEntry(contextualMenuItems);
    }

    public void setLocator(RvEditableLocator loc)
    {
        m_locator = loc;
        m_locator.setSiteStructurePov(this);
        // The status is recomputed and a new POV item is built for the new locator; m_povSource is
        // left as it was.
        m_eStatus = checkStatus();
        RvProject relatedProject = getRelatedProject();
        m_povItem = new RvPovItem(RvAppState.getCurrent(), relatedProject, m_locator);
        m_povItem.setDrawnAll(true, false);
    }
}
