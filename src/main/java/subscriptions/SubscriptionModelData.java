/*
 * Presents a list of SubscriptionObject records as a Swing table, one row per record. The nested
 * enum defines the columns, and each constant's ordinal is its column index. Cell reads pick a
 * column through the enum and pull the matching value from the record. Only the selection checkbox
 * can be edited. A toggle is turned into a SUBSCRIBE or IGNORE action, passed to the current
 * subscription manager, and that row is then repainted. Any exception during a read or write is
 * logged at debug level and swallowed.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.de.RvTransientData;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import preferences.Translation;

import util.logging.Rvlog;

class SubscriptionModelData extends AbstractTableModel
{
    private static final long serialVersionUID = -1849750454719642016L;

    /**
     * Held by reference, so row count and cells always reflect the caller's list; after changing
     * it the caller must call refresh() so the view picks up the change.
     */
    private final List<SubscriptionObject> m_data;

    public SubscriptionModelData(List<SubscriptionObject> data)
    {
        m_data = data;
    }

    public void refresh()
    {
        // Notifies listeners that every row may have changed, so the table re-reads the row count
        // and all cells.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        return this.m_data.size();
    }

    /**
     * Column order follows declaration order, so inserting a constant shifts every later column
     * index; defaultColumn must stay last because getColumnCount drops exactly one constant.
     */
    public enum SubscriptionColumn
    {
        idColumn("Id", long.class),
        selectionColumn("", Boolean.class),
        chargeColumn(Translation.getString("SubscriptionsManager.ttc.load"), Boolean.class),
        stateColumn(Translation.getString("SubscriptionsManager.ttc.state"), ShareState.class),
        fileNameColumn(Translation.getString("SubscriptionsManager.ttc.fileName"), Path.class),
        nameColumn(Translation.getString("SubscriptionsManager.ttc.name"), String.class),
        originColumn(Translation.getString("SubscriptionsManager.ttc.origine"), String.class),
        dateColumn(Translation.getString("SubscriptionsManager.ttc.date"), Date.class),
        projectNameColumn(Translation.getString("SubscriptionsManager.ttc.projectName"), String.class),
        projectIdColumn(Translation.getString("SubscriptionsManager.ttc.projectId"), String.class),
        originUserColumn(Translation.getString("SubscriptionsManager.ttc.originUser"), String.class),
        importedIdColumn(Translation.getString("SubscriptionsManager.ttc.importedId"), long.class),
        filteredColumn(Translation.getString("SubscriptionsManager.ttc.filtered"), boolean.class),
        ignoredColumn(Translation.getString("SubscriptionsManager.ttc.ignored"), boolean.class),
        subscriptionState(Translation.getString("SubscriptionsManager.ttc.validationState"), String.class),
        /**
         * Fallback for unknown indices, with a null class; getIndex returns -1 so it can never
         * equal a real column index.
         */
        defaultColumn(Translation.getString("SubscriptionsManager.ttc.existence"), null) {
            public int getIndex() { return -1; }
        }
        ;

        private String name = "";
        public String getName() { return name; }

        private Class<?> classType = null;

        SubscriptionColumn(String name, Class<?> classType) {
            this.name = name;
           this.classType = classType;
         }

        public int getIndex() { return ordinal(); }
        /**
         * An index past the end yields defaultColumn. With 16 constants, get(20) returns
         * defaultColumn, and get(15) also returns it through its ordinal.
         */
        public static SubscriptionColumn get(int index) { if (values().length>index)return values()[index]; else return defaultColumn; } 

        public Class<?> getClassType()
        {
           return classType;
         }
    }
    
    @Override
    public int getColumnCount()
    {
        // defaultColumn is not displayed
        return SubscriptionColumn.values().length-1;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return SubscriptionColumn.get(columnIndex).getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return SubscriptionColumn.get(columnIndex).getClassType();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        try
        {
            String s;
            // A row index no longer in the list throws here; the catch below turns that into a
            // null cell.
            SubscriptionObject theObject = this.m_data.get(rowIndex);
            switch (SubscriptionColumn.get(columnIndex))
            {
                case idColumn:
                    return theObject.getOriginGroupId();
                case selectionColumn:
                    // The checkbox shows the inverse of the ignored flag, so a checked box means
                    // subscribed.
                    return !theObject.isIgnored();
                case fileNameColumn:
                    return theObject.getPath();
                case nameColumn:
                    return theObject.getGroupname();
                case originColumn:
                    return theObject.getSharedAsUser();
                case chargeColumn:
                    return theObject.isLoaded(false);
                case dateColumn:
                    return theObject.getDateModifiedGroup(false);
                case projectNameColumn:
                    return theObject.getProjectname();
                case projectIdColumn:
                    return theObject.getProjectid();
                case originUserColumn:
                    return theObject.getOriginUser();
                case stateColumn:
                    // Ignored records show IGNORE whatever their pull state is.
                    if (theObject.isIgnored())
                    {
                        return SubscribeAction.IGNORE;
                    }
                    return theObject.getStatePull();
                case importedIdColumn:
                    return theObject.getImportedGroupID();
                case filteredColumn:
                    return theObject.isFiltered();
                case ignoredColumn:
                    return theObject.isIgnored();
                case subscriptionState:
                	{
                		// A record with no validation state shows an empty string.
                		s = theObject.getValidationState()==null?"":theObject.getValidationState().getName();
                	}
                	return s;
                default:
                    return null;
            }
        }
        catch (Exception e)
        {
        	// A failure is logged and the cell renders as empty.
        	Rvlog.logger.debug(Rvlog.toString(e));
            return null;
        }
    }

    public SubscriptionObject getRecord(int rowIndex)
    {
        return m_data.get(rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Only the selection column, index 1, can be edited; every other column is read-only.
        if (columnIndex == SubscriptionColumn.selectionColumn.getIndex())
        {
            SubscriptionObject theObject = this.m_data.get(rowIndex);
            RvTransientData data = theObject.getTransientData();
            // A record without transient data stays editable with no further check.
            if (data == null)
            {
                return true;
            }
            // Checks the action the toggle would perform: an ignored record would be subscribed,
            // any other would be ignored.
            SubscribeAction actionType = theObject.isIgnored() ? SubscribeAction.SUBSCRIBE : SubscribeAction.IGNORE;
            return SubscriptionsManager.canProcess(theObject, actionType);
        }
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        try
        {
            SubscriptionObject sub = this.m_data.get(rowIndex);
            boolean update = true;
            switch (SubscriptionColumn.get(columnIndex))
            {
                case selectionColumn:
                    // aValue must be a Boolean. A checked box (true) gives bIgnore false and so
                    // SUBSCRIBE. A value of another type throws and is caught below.
                    boolean bIgnore = !((Boolean) aValue).booleanValue();
                    SubscribeAction actionType = bIgnore ? SubscribeAction.IGNORE : SubscribeAction.SUBSCRIBE;
                    RvAppState.getCurrent().getSubscriptionMan().processAction(sub, actionType);
                    break;
                default:
                    update = false;
            }
            if (update)
            {
                // Only the edited row is repainted; other rows that processAction may have changed
                // get no notification here.
                this.fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
        catch (Exception e)
        {
        	// An exception skips the row update, so the table keeps showing the old value.
        	Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
}
