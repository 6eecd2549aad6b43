/*
 * Shows a list of providers as a read-only table, one row per list entry, and reports row
 * selection and mouse hover for it. Column names and the row-to-provider mapping both come from
 * the owning editor: headers from its descriptor's column properties, providers from the
 * ListAction it returns, matched by row index. A settled selection change sends a SELECT_INDEX
 * ListAction back to the editor. Mouse motion shows a popup for the hovered row when the row
 * changes, and leaving the table hides it. Both mouse listeners share the last hovered row.
 */
package properties;

import app.de.RvDENode;
import app.deitem.RvDEItem;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import rv3D.NotNull;

import util.components.listeners.RvListSelectionListener;
import util.logging.Rvlog;

import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;

/**
 *
 * Special JTable to got mouse and rollover events to open pov windows
 * it assumes the editor.getValueDirectFromProvider() type to be PM_Helper.ListAction
 * and the ListAction value to be a List of IRvPropertyProvider
 */
class ProviderTable extends JTable {

    private static final long serialVersionUID = 214361953553552250L;
    private RvTablePropertyEditor m_editor;
    /**
     * Last row a popup was shown for, or -1 after the mouse leaves the table; created when the
     * mouse listeners are set up.
     */
    private AtomicInteger m_iRowLast;

    /**
     * Construct a stylized Table for the RvTablePropertyEditor
     */
    public ProviderTable(RvTablePropertyEditor editor) {
        super();
        // Must be set before create(), because the header names are read from this editor's
        // descriptor.
        m_editor = editor;
        create();
    }

    /**
     * Instantiation of the ProviderTable
     */
    private void create() {
        // The model starts with no rows; the editor fills it later.
        setModel(new DefaultTableModel(
                new Object[][]{
                },
                getHeaderNames()) {
            private static final long serialVersionUID = 1L;
            // Both columns are typed String, so the left-aligned default renderer below applies to
            // them.
            Class<?>[] columnTypes = new Class<?>[]{
                String.class, String.class
            };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells are read-only, so rows change only through the model's own calls.
                return false;
            }
        }
        );
        // Setup Renderers
        DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
        leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        setDefaultRenderer(String.class, leftRenderer);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Guards against a descriptor with no column properties, which gives a table with no
        // columns.
        if (getColumnModel().getColumnCount() > 0) {
            getColumnModel().getColumn(0).setPreferredWidth(160);
        }
        // Every column after the first is narrow and centred; with three columns, column 0 gets
        // 160 and columns 1 and 2 get 50 each.
        for (int i = 1; i < getColumnModel().getColumnCount(); i++) {
            getColumnModel().getColumn(i).setPreferredWidth(50);
            getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        createSelectionListener();
        createMouseListeners();
    }

    /**
     * @return the table columns names
     */
    protected String[] getHeaderNames() {
        List<IProperty> vHeaders = m_editor.getDescriptor().getColProps();
        String[] aNames = new String[vHeaders.size()];
        // One header per column property, in order, taken from the property's translation text.
        for (int i = 0; i < aNames.length; i++) {
            aNames[i] = vHeaders.get(i).getTranslation().toString();
        }
        return aNames;
    }

    /**
     * Construct the Selection Listener
     */
    private void createSelectionListener() {
        ListSelectionModel rowSM = getSelectionModel();
        rowSM.addListSelectionListener(new RvListSelectionListener(null, "table", this) {
            @Override
            public void valueChanged(ListSelectionEvent ev) {
                // skip intermediate events while the selection is still
                // adjusting, so the action is done only once.
                if (ev.getValueIsAdjusting()) {
                    return;
                }

                JTable table = (JTable) m_source;
                // Swing returns -1 when no row is selected, so clearing the selection also sends
                // SELECT_INDEX with -1.
                int selectedRowIndex = table.getSelectedRow();
                final PM_Helper.ListAction theAction = new PM_Helper.ListAction(
                        PM_Helper.ListAction.TYPE.SELECT_INDEX,
                        null,
                        selectedRowIndex);
                m_editor.informProvider(theAction);
            }
        });
    }

    /**
     * @return a List of all (Editor Hovered) Items within table
     */
    @NotNull
    public List<RvDEItem> getHoveredItems(int index) {
        // The list holds at most one item and is empty when the row's provider is null or not an
        // RvDEItem.
        List<RvDEItem> items = new ArrayList<>();
        Object provSub = getProviderAtRow(index);
        if (provSub instanceof RvDEItem) {
            items.add((RvDEItem) provSub);
        } else {
            Rvlog.logger.debug("getProviderAtRow returned non-item!");
        }
        return items;
    }

    /**
     * @return The item at the current Row, assumes this.valueFromProvider() to
     * be a ListAction with a List<IRvPropertyProvider> as value
     */
    public RvDENode getProviderAtRow(int rowIndex) {
        Object value = m_editor.getValueDirectFromProvider();
        // Returns null when the editor's value is not a ListAction or its value is not a List.
        if (!(value instanceof PM_Helper.ListAction)) {
            return null;
        }
        PM_Helper.ListAction action = ((PM_Helper.ListAction) value);
        if (!(action.m_value instanceof List)) {
            return null;
        }

        List<?> list = (List<?>) action.m_value;
        // The row index is used directly as a list index, so table rows must stay in the same
        // order as the provider list.
        IRvPropertyProvider provSub = (IRvPropertyProvider) list.get(rowIndex);
        if (provSub instanceof RvDENode) {
            return (RvDENode) provSub;
        }
        return null;
    }

    /**
     * Construct the two MouseListeners
     */
    protected void createMouseListeners() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                hideMenu(e);
                super.mouseExited(e);
            }
        });
        // Starts at -1, so the first move onto any row counts as a change.
        m_iRowLast = new AtomicInteger(-1);
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int iRowNew = rowAtPoint(e.getPoint());
                // Reacts only when the hovered row changes, so moving within one row does not
                // reopen the popup.
                if (m_iRowLast.get() != iRowNew) {
                    m_iRowLast.set(iRowNew);
                    showMenu(m_iRowLast.get(), e);
                }
                super.mouseMoved(e);
            }
        });
    }

    /**
     * Show the popup for the items at the given row
     */
    public void showMenu(int index, MouseEvent e) {
        // Moves the event's point 80 pixels down; this changes the event itself, and the popup is
        // placed at the shifted position.
        e.translatePoint(0, 80);
        List<RvDEItem> items = getHoveredItems(index);
        RvPanelActionHelper.handlePopup(e.getX(), e.getY(), e.getComponent(),
                RvPanel.currentContent(), items, true);
    }

    /**
     * Hide the tip popup
     */
    private boolean hideMenu(MouseEvent e) {
        if (!RvPanelActionHelper.canReplaceTipPopUp()) {
            // When the popup cannot be replaced, the last row is kept, so moving back onto the
            // same row shows nothing new.
            return false;
        }
        // Resetting lets the next move onto any row, even the previous one, show the popup again.
        m_iRowLast.set(-1);
        Point point = e.getLocationOnScreen();
        return RvPanel.hideTipPopUp(point.x, point.y);
    }

}//eof class
