/*
 * Describes one change to an item: the item and its kind of change are fixed at construction,
 * while the stage, the light-operation flag and a user-data object can be set afterwards. setStage
 * and setLightOperation return the same event, so they can be chained after the constructor;
 * setUserData returns nothing. The stage type comes from the group structure events. No argument
 * is checked, so item, type and stage may all be null.
 */
package app.deitem;

import app.group.RvGroupStructureEvent;

/**
 * Events for feeding the undo stack or the scripting frame.
 */
public class RvDEItemEvent {

    private RvDEItem m_item;
    public static enum Type {

        DRAWN_ON_TOP_VIEW_MODIFIED,
        DRAWN_ON_POV_MODIFIED,
        IS_PICKING_CONTRIBUTOR_MODIFIED,
        SRC_LOCATOR_NAME_MODIFIED,
        SITE_STRUCTURE_NODE_PATH_MODIFIED,
        SRC_LOCATOR_ACQUISITION_KEY_MODIFIED,
        CREATOR_ID_MODIFIED,
        DATE_LAST_MODIFIED,
        NAME_MODIFIED,                // also for group name
        ITEM_GROUP_MODIFIED,          // task group
        COMMENTS_MODIFIED,
        HYPERLINK_MODIFIED,
        SELECTED_VERTEX_INDEX_MODIFIED,
        CONSTITUANT_MODIFIED,
        STRUCTURE_MODIFIED,
        PICKING_CONTRIBUTOR_MODIFIED,

        APPEARANCE_MODIFIED,        // Including Name PositionOffsetX and Y, and Edit Vectors
        TRANSPARENCY_MODIFIED,
        ITEM_DELETED,
        VERTEX_INSERTED,
        VERTEX_REMOVED,
        CREATE_MODE_TERMINATED,
        ATTACHED_FILE_MODIFIED,
        DRAWN_ON_3D_MODIFIED,
        DISPLAY_DISTANCE_THRESHOLD_MODIFIED,
        DISPLAY_OVERLAY_NAME_MODIFIED,
        DISPLAY_OVERLAY_COMMENTS_MODIFIED,
        MATRIX_MODIFIED,
        METADATA_SET_MODIFIED,
        RECALCULATE_SHAPE,
        RECALCULATE_OVERLAY_SHAPE,
        SPECIFIC_DATA_MODIFIED,

        ITEM_ADDED,
        ITEM_REMOVED,
        ITEM_MOVED,
        ITEM_MODIFIED,

        GROUP_ADDED,
        GROUP_REMOVED,
        GROUP_MODIFIED,
        GROUP_SELECTION_MODIFIED,
        GROUP_ACTIVE_MODIFIED,
        GROUP_COLOR_MODIFIED,
        GROUP_DRAWN_MODIFIED,     // added or removed
                GROUP_MODIFIED_LIGHT,

        GROUPS_REMOVED,
        STRUCTURE_RESET,

        /**
         * UNDEFINED is an ordinary constant; no constructor here falls back to it when a null type
         * is given.
         */
        UNDEFINED
    }

    /**
     * Stays null unless setUserData is called; the event never reads it itself.
     */
    private Object m_userData = null;

    // true if the event stems from a light operation
    private boolean m_bLight = false;
    private Type m_type;
    /**
     * Null until setStage is called, because neither constructor sets it.
     */
    private RvGroupStructureEvent.EventStage m_stage;

    public RvGroupStructureEvent.EventStage getStage () { return m_stage; }
    public RvDEItemEvent setStage (RvGroupStructureEvent.EventStage stage) {
        m_stage = stage;
        return this;
    }

    public RvDEItemEvent (RvDEItem item, Type type) {
        m_item = item;
        m_type = type;
    }

    /**
     * Runs the two-argument constructor first, so item and type are set before the light flag
     * replaces its default of false.
     */
    public RvDEItemEvent (RvDEItem item, Type type, boolean bLightOperation) {
        this(item, type);
        m_bLight = bLightOperation;
    }

    public RvDEItem item() { return m_item; }

    public RvDEItemEvent setLightOperation(boolean bLight) {
        m_bLight = bLight;
        return this;
    }
    public boolean isLightOperation() { return m_bLight; }

    public Object userData() { return m_userData; }

    public void setUserData (Object data) { m_userData = data; }

    public Type type() { return m_type; }
}
