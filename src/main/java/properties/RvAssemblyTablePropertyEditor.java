package properties;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.config.RvCustomProperty;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

/**
 * This TableEditor shows the components of an assembly group in a table.
 */
public class RvAssemblyTablePropertyEditor extends RvTablePropertyEditor {

    protected RvAssemblyTablePropertyEditor(PM_TableFieldDescriptor desc) {
        super(desc);
        // Only PROVIDER_LIST descriptors are accepted, because the rows are built from a list of
        // providers.
        if (desc.getType() != TypeField.PROVIDER_LIST) {
            throw new IllegalArgumentException("Assembly list editors can only "
                    + "edit a list of providers.");
        }
    }

    /**
     * creates and returns a special JTable that informs the provider of
     * selection changes and shows popup menus.
     *
     * @return a JTable which informs the provider when its selection changes,
     * by sending a PM_Helper.ListAction SELECT_INDEX. This table
     * cannot be used independent of this class.
     */
    @Override
    protected JTable createTable() {
        JTable table = new ProviderTable(this);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    mouseReleased(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                ProviderTable table = (ProviderTable) e.getSource();
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());

                // display the menu only if it's on a selected cell!!!
                if (!table.isRowSelected(row)) {
                    table.changeSelection(row, column, false, false);
                }
                // The popup trigger is tested on press and on release, so the menu appears on
                // platforms that report the trigger at either time.
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }
        });
        return table;
    }

    private static void showPopupMenu(MouseEvent e) {
        ProviderTable table = (ProviderTable) e.getSource();
        int row = table.getSelectedRow();
        Object item = table.getProviderAtRow(row);
        // getProviderAtRow returns null for anything that is not a node, and instanceof filters
        // that null out.
        if (item instanceof IRvMenuProvider) {
            IRvMenuProvider menuObject = (IRvMenuProvider) item;
            menuObject.showPopupMenu(e);
        }
    }

    /**
     * Take a list of items passed from the model, and display it in the table.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void informGUI(PM_Helper.ListAction lstActValFromProvider) {
        try {
            IRvPropertyProvider prov = getProvider();
            if (!(prov instanceof RvDEItemGroup)) {
                // For a provider that is not a group, or a group that is not an assembly, the
                // table is left unchanged.
                return;//skip, don't fail assembly display in random case
            }
            RvDEItemGroup group = (RvDEItemGroup) prov;
            if (!group.isAssembly()) {
                return;
            }
            // If the action value is not a List, the table is emptied and nothing is selected.
            List<RvDEItem> vItems = new ArrayList<>();//assume empty list
            int iIndex = -1;
            final PM_Helper.ListAction action = lstActValFromProvider;
            if (action.value() instanceof List) {
                vItems = (List<RvDEItem>) action.value();
                iIndex = action.getIndex();
            }

            populateTable(vItems, iIndex);
        } catch (Exception e) {
            // Any exception is only logged, so the table may be left partly updated.
            Rvlog.logger.error("Error in AssemblyTable.informGUI : " + Rvlog.toString(e));
        }
    }

    private void populateTable(List<RvDEItem> vItems, int iIndex) {
        DefaultTableModel tablemodel = (DefaultTableModel) m_table.getModel();
        // Surplus rows are removed from the end so the remaining indices stay valid. For example,
        // with 5 rows and 3 items, rows 4 and 3 are removed.
        for (int i = tablemodel.getRowCount() - 1; i >= vItems.size(); i--) {
            tablemodel.removeRow(i);
        }
        // Rows that already exist are overwritten in place. When i equals the row count, the
        // appended row lands exactly at index i.
        for (int i = 0; i < vItems.size(); i++) {
            addRow(i, vItems.get(i), tablemodel);
        }
        selectAndScroll(iIndex, tablemodel);
    }

    private void selectAndScroll(int iIndex, DefaultTableModel tablemodel) {
        // An index of -1 or one out of range leaves the selection unchanged. A valid index fires
        // the selection listener, which sends SELECT_INDEX back to the provider.
        if (iIndex >= 0 && iIndex < tablemodel.getRowCount()) {
            m_table.setRowSelectionInterval(iIndex, iIndex);
            m_table.scrollRectToVisible(
                    new Rectangle(m_table.getCellRect(iIndex, 0, true)));
        }
    }

    private void addRow(int i, RvDEItem item, DefaultTableModel tablemodel) {
        String[] aRowData = getRowData(item);
        addRow(i, aRowData, tablemodel);
    }

    /**
     * Overwrites row i if it exists, otherwise appends a new row.
     */
    private void addRow(int i, Object[] aRowData, DefaultTableModel tablemodel) {

        if (tablemodel.getRowCount() > i) {
            for (int j = 0; j < aRowData.length; j++) {
                tablemodel.setValueAt(aRowData[j], i, j);
            }
        } else {
            tablemodel.addRow(aRowData);
        }
    }

    private String[] getRowData(RvDEItem item) {
        final List<IProperty> vProps = getDescriptor().getColProps();
        String[] vValues = new String[vProps.size()];
        Object oValue;
        for (int i = 0; i < vProps.size(); i++) {
            IProperty prop = vProps.get(i);
            oValue = null;
            // Custom properties compute their value from the item, while all others are read
            // directly from the item.
            if (prop instanceof RvCustomProperty) {
                RvCustomProperty propCustom = (RvCustomProperty) prop;
                oValue = propCustom.getValue(item);
            } else {
                oValue = item.getValue(prop);
            }
            // A null value is shown as an empty cell.
            vValues[i] = oValue == null ? "" : oValue.toString();
        }
        return vValues;
    }

    @Override
    protected PM_Helper.ListAction getTypedValueFromProvider() {
        if (!(getProvider() instanceof RvDEItemGroup)) {
            return null;
        }
        RvDEItemGroup group = (RvDEItemGroup) getProvider();

        if (!group.isAssembly()) {
            return null;
        }

        // The cast assumes LIST_ASSEMBLY holds a ListAction. The method returns null for providers
        // that are not assembly groups.
        return (PM_Helper.ListAction) group.getValue(RvDEItemGroup.GroupProperty.LIST_ASSEMBLY);
    }

}//eof class
