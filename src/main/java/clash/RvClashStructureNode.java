package clash;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rv3D.Reflect;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * Une entrée d'un résultat de structure.
 *
 */
@Reflect
public class RvClashStructureNode implements IRvMenuProvider, IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent {

    /** the parent */
    private RvClashStructure m_structure;

    /** the element */
    private ClashDEElement m_elem;

    /**
     * Creates a new instance of the node.
     * @param structure the parent structure
     * @param elem the element
     */
    public RvClashStructureNode(RvClashStructure structure, ClashDEElement elem) {
        // The node keeps the element it is given, null included; every accessor below checks for a
        // null element before using it.
        m_structure = structure;
        m_elem = elem;
    }

    /** 
     * @return the element.
     */
    public ClashDEElement elem() {
        return m_elem;
    }

    /**
     * A structure node never has children in the tree table.
     */
    public boolean isLeafNode() {
        return true;
    }

    /**
     * Null when the node has no element.
     */
    public RvDEElement getSourceElement() {
        return m_elem != null ? m_elem.getElement() : null;
    }

    /**
     * Reflectively calls the named method on the wrapped element. Null when there is no element.
     */
    @Reflect
    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        if (m_elem == null) {
            return null;
        }
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_elem);
    }

    /**
     * Null attribute values become "", so the result is always a String even though the declared
     * type is Object.
     */
    public Object getAttributeString(String methodNameWithPossibleStringArgument) {
        Object obj = getAttribute(methodNameWithPossibleStringArgument);
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    /**
     * With no element or no source element this returns null, while getStringMetadata returns "".
     */
    public Object getMetadata(String key) {
        if (m_elem == null || m_elem.getElement() == null) {
            return null;
        }
        return m_elem.getElement().getMetadata(key);
    }

    public String getStringMetadata(String key) {
        if (m_elem == null || m_elem.getElement() == null) {
            return "";
        }
        return m_elem.getElement().getStringMetadata(key);
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        // The list is mutable and is returned empty when there is no element, so even the toggle
        // and trajectory entries are left out.
        var contextualMenuItems = new ArrayList<IRvMenuItem>();
        if (m_elem == null) {
            return contextualMenuItems;
        }


        // Menu pour activer / désactiver la ligne.
        createToogleStatusMenuEntry(contextualMenuItems);

        // Menu pour afficher / éditer la trajectoire
        createTrajectoryBrowser(contextualMenuItems, e);

        // On ajoute une partie du menu contextuel de l'élément.
        List<IRvMenuItem> contextualMenu = getContextualMenu(e);

        // The element's own menu is filtered by translated title, so an entry is kept only if its
        // title matches one of these strings in the current language.
        List<String> s = new ArrayList<>();
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.localizeElement"));
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.hideElement"));
        s.add(RvTranslation.getString("ContextualMenuManager.isolate"));
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.showElement"));
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.removeClashElement"));

        List<IRvMenuItem> contextualMenuToAdd = new ArrayList<>();
        for (int i = 0; i < contextualMenu.size(); i++) {
            IRvMenuItem menu = contextualMenu.get(i);
            
            if (menu != null) {
                String titleTranslated = menu.getTitleTranslated();
                if (s.contains(titleTranslated)) {
                    // Kept entries are marked non-advanced. Their order follows the element's
                    // menu, and they come after the toggle and trajectory entries.
                    contextualMenuToAdd.add(menu.setAdvanced(false));
                }
            } else {                
                // A null entry is logged with its index and skipped instead of failing the whole
                // menu.
                Rvlog.logger.warn("[ContextualMenu] The menu at index {} is null", i);
            }
        }
        contextualMenuItems.addAll(contextualMenuToAdd);
        return contextualMenuItems;
    }

    /**
     * Retrieves the contextual menu item for the given event. The actual menu depends
     * on the contained {@link RvDEItemGroup} or {@link RvDEItem} object and some
     * weird method chaining.
     *
     * @param e the contextual event the menu is for
     * @return the contextual menu items
     */
    protected List<IRvMenuItem> getContextualMenu(RvContextMenuEvent e) {
        // Only called after the null check on the wrapped element.
        RvDEElement element = m_elem.getElement();
        if (element == null) {
            return Collections.emptyList();
        }
        // Groups are tested first, so an element that is both a group and an item gets the group
        // menu.
        if (element instanceof RvDEItemGroup group) {
            return group.getContextualMenuItems(e.with(group));
        }
        if (element instanceof RvDEItem item){
            return item.getContextualMenuItems(e.with(item));
        }

        // Any other element type contributes no entries.
        Rvlog.logger.error("The given object is not an Item nor a group, its a {}", element.getClass());
        return Collections.emptyList();
    }

    /**
     * <p>
     * Creates a menu entry to toggle the element's status. The entries' data is created in
     * a way that depends on the status of the element
     * </p>
     * 
     * @param contextualMenuItems the contextual menu items to append the entry to
     */
    protected void createToogleStatusMenuEntry(List<IRvMenuItem> contextualMenuItems) {
        // Only the CLASH status offers "deactivate". Every other status offers "activate".
        boolean isClash = m_elem.getStatus() == RvClashManager.CLASH_STATUS.CLASH;
        String itemText = isClash ? "ContextualMenuManager.ttc.deactivate" : "ContextualMenuManager.ttc.activate";
        String icon = isClash ? "APPICONS/erase.png" : "APPICONS/ok.png";
        // The status is switched when the entry is clicked, not when the menu is built.
        Runnable r = () -> m_elem.switchStatus();
        RvTranslation translation = new RvTranslation(itemText);
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, icon, r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * <p>
     * Creates a menu entry to open the trajectory browser of the item and puts it
     * into the contextual menu items.
     * </p>
     *
     * @param contextualMenuItems the items to append the entry to
     * @param e the event
     */
    protected void createTrajectoryBrowser(List<IRvMenuItem> contextualMenuItems, RvContextMenuEvent e) {
        String icon = "icons/dialogues/couleur/pen.png";
        Runnable r = () -> {
            // The source element is read at click time and may be null.
            RvAppState.getCurrent().initializeTrajectoryBrowser(getSourceElement());
        };
        RvTranslation translation = new RvTranslation("MySurvey_Core.ttc.moduleTrajectory.trajectoryEdition");
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, icon, r);
        contextualMenuItems.add(menuItem);
    }

    @Override
    public Object invoke(String functionName, String... params) {
        // With no element this returns "", whereas getAttribute returns null.
        if (m_elem == null) {
            return "";
        }
        return m_elem.invoke(functionName, params);
    }

    @Override
    public boolean equals(Object obj) {
        // A node equals the exact ClashDEElement instance it wraps, compared by identity. Anything
        // else, including another node around the same element, falls back to Object.equals.
        if (obj instanceof ClashDEElement) {
            ClashDEElement elem = (ClashDEElement)obj;
            if (m_elem == elem) {
                return true;
            } else {
                return false;
            }
        }
        return super.equals(obj);
    }
}
