package app.appstate;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * RvSelectionEvent stores the selection changes that happen following an operation like add remove or a change in the selected item.
 * depending on event type, some fields may be undefined like the multi item selection.
 */
public class RvSelectionEvent {
    /**
     * The event type decides which of the fields below are filled in.
     */
    public static enum SelectionEventType {
        SELECTION_CHANGED,
        MULTI_SELECTION,
        HOVER_CHANGED,
        VIEW_CHANGED,
        UNDEFINED };

    @NotNull
    private SelectionEventType m_type = SelectionEventType.UNDEFINED;

    @Nullable
    private List<RvDEItem> m_itemsToRemove;
    @Nullable
    private List<RvDEItem> m_itemsToAdd;
    @Nullable
    private List<RvDEItemGroup> m_groupsModified;
    /**
     * With a Set, which element getFirst returns depends on the Set implementation passed in.
     */
    @Nullable
    private Set<RvDEItem> m_itemsCurrent;
    @Nullable
    private Set<RvDEItemGroup> m_groupsCurrent;

    /**
     * @return the item removed from the selection or null if none are there.
     */
    @Nullable
    public RvDEItem getItemToRemove() {
        return RvUtil.getFirst(m_itemsToRemove);
    }

    /**
     * @return the item added or null if none are there.
     */
    @Nullable
    public RvDEItem getItemToAdd() {
        return RvUtil.getFirst(m_itemsToAdd);
    }

    /**
     * @return the current item (first of those selected) 
     */
    @Nullable
    public RvDEItem getCurrentSelectedItem() {
        return RvUtil.getFirst(m_itemsCurrent);
    }

    /**
     * Sets the groups that have been modified.
     */
    public void setSelectedGroupsModified(@Nullable List<RvDEItemGroup> groups) {
        // The list is stored by reference, so later changes made by the caller show up in this
        // event.
        m_groupsModified = groups;
    }

    /**
     * return any groups that may have been modified.
     */
    @Nullable
    public List<RvDEItemGroup> getGroupsModified() {
        return m_groupsModified;
    }

    public void setItemsToRemove(@Nullable List<RvDEItem> items) {
        m_itemsToRemove = items;
    }

    public void setItemsToAdd(@Nullable List<RvDEItem> items) {
        m_itemsToAdd = items;
    }

    @Nullable
    public List<RvDEItem> getItemsToRemove() {
        return m_itemsToRemove;
    }

    @Nullable
    public List<RvDEItem> getItemsToAdd() {
        return m_itemsToAdd;
    }

    public void setCurrentItems(@Nullable Set<RvDEItem> items) {
        m_itemsCurrent = items;
    }

    public void setCurrentGroups(@Nullable Set<RvDEItemGroup> groups) {
        m_groupsCurrent = groups;
    }

    @Nullable
    public RvDEItem getCurrentItem() {
        // Same result as getCurrentSelectedItem.
        return RvUtil.getFirst(m_itemsCurrent);
    }

    @Nullable
    public Set<RvDEItem> getCurrentItems() {
        return m_itemsCurrent;
    }

    @Nullable
    public Set<RvDEItemGroup> getCurrentGroups() {
        return m_groupsCurrent;
    }

    public boolean hasAtLeastACurrentItem() {
        return ! RvUtil.isNullOrEmpty(m_itemsCurrent);
    }

    public boolean hasAtLeastACurrentGroup() {
        return ! RvUtil.isNullOrEmpty(m_groupsCurrent);
    }

    /*
     * return the event type.
     */
    @NotNull
    public SelectionEventType type() {
        return m_type;
    }

    public RvSelectionEvent(@NotNull SelectionEventType type) {
        m_type = Objects.requireNonNull(type);
    }

    public void setItemToRemove(@NotNull RvDEItem item) {
        // Any previous content is replaced by this single item. The list is cleared in place, so a
        // list given earlier to setItemsToRemove is emptied as well.
        if (m_itemsToRemove == null) m_itemsToRemove = new ArrayList<>();
        else m_itemsToRemove.clear();
        m_itemsToRemove.add(item);
    }

    public void setItemToAdd(@NotNull RvDEItem item) {
        // Same replacement rule as setItemToRemove. A list given to setItemsToAdd is cleared in
        // place.
        if (m_itemsToAdd == null) m_itemsToAdd = new ArrayList<>();
        else m_itemsToAdd.clear();
        m_itemsToAdd.add(item);
    }

    /**
     * @return a list of all the items that have been modified (the removed ones and the added ones).
     */
    @NotNull
    public List<RvDEItem> getItemsModified() {
        // A fresh list each call, with removed items first and then added ones. An item in both
        // lists appears twice.
        List<RvDEItem> itemsModified =new ArrayList<>();
        if (!RvUtil.isNullOrEmpty(m_itemsToRemove)) itemsModified.addAll(m_itemsToRemove);
        if (!RvUtil.isNullOrEmpty(m_itemsToAdd)) itemsModified.addAll(m_itemsToAdd);
        return itemsModified;
    }

}
