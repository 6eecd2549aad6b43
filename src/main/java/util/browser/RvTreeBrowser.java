/*
 * A tree-table view that mirrors an IRvStructure, either rebuilding its rows or only repainting
 * when the structure signals a change, and also receiving filter events. createBrowserPanel wires
 * it up: it registers the tree with the structure, sets icons, sorting and scrolling, does a first
 * repaint, then places a filter box above a scroll pane holding the tree. While the
 * action-initiator flag is set, synchronize and needsRepaint return at once, so changes the
 * browser itself starts are not reflected back into it.
 */
package util.browser;

import app.RvEvent;
import app.RvGenericEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import properties.RvConstraints;

import util.components.filterbox.RvFilterBox;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import lorranix.RvVolListManager;

public class RvTreeBrowser extends RvTreeTable implements IRvStructureListener
                                                         ,RvStructureFilterListener
                                                         ,ActionListener
{
    private static final String TASK_PROGRESS_METHOD_NAME = "getTaskProgress";
    private boolean m_isActionInitiator = false;
    @Override
    public void setActionInitiator(boolean val) {
        m_isActionInitiator = val;
    }
    @Override
    public boolean isActionInitiator() {
        return m_isActionInitiator;
    }

    /**
     * A value of -1 means the table has no task-progress column.
     */
    private int m_taskProgressColumnId = -1;
    public int taskProgressColumnIndex() { return m_taskProgressColumnId; }
    public RvTreeBrowser(IRvStructure           struct
                        ,RvConfigurationManager browserTableMaps
                        ,RvConfigurationManager resourceManager
                        ,String                 keyParse)
    {
        super(struct, browserTableMaps, resourceManager, keyParse);
        
        int taskProgressColInd = taskProgressColumnIndex();
        // The progress renderer is installed only when a column index is set; if the column lookup
        // fails, the error is logged and the default renderer stays.
        if (taskProgressColInd != -1) {
            RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
            try {
                getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
            }
            catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }
    
    protected void synchronize()
    {
        // Skipped while this browser is the action initiator, so it doesn't rebuild from its own
        // change.
        if (isActionInitiator()) return;
        // Rebuilds the rows from the structure. The callback clears the selection once the update
        // has run, then runs what follows each rebuild of the table.
        Runnable done = whenTableUpdateDone();
        update(m_structure.toTreeTableUserObjectStructure(true), true, true, () -> {
            TreeSelectionModel selectionModel = getTreeSelectionModel();
            TreePath[] selectedPaths = selectionModel.getSelectionPaths();
            selectionModel.removeSelectionPaths(selectedPaths);
            if (done != null)
                done.run();
        });
    }

    @Override
    public void entryModified(RvGenericEvent e)
    {
        // Delegates to needsRepaint so the operation carried by the event decides between a
        // rebuild and a repaint.
        needsRepaint(e);
    }

    /**
     * Any structure change causes a full rebuild, unless the initiator flag is set.
     */
    @Override
    public void structureModified(RvEvent e)
    {
        // TODO Trap update data to know which item has been modified.
        synchronize();
    }
    
    @Override
    public void needsRepaint(RvGenericEvent e)
    {
        // A null event or one without an OP, or with MODIFY, only repaints; any other OP rebuilds
        // the rows through synchronize.
        if (isActionInitiator()) return;
        if (e != null) {
            RvVolListManager.CONTAINER_OP op = (RvVolListManager.CONTAINER_OP)e.getEventData("OP");
            if ((op != null) && (op != RvVolListManager.CONTAINER_OP.MODIFY)) {
                synchronize();
                return;
            }
        }
        repaint();
    }



    /**
     * Key and action events are accepted but ignored.
     */
    @Override public void keyPressed(KeyEvent e) {}
    @Override public void keyReleased(KeyEvent e) {}
    @Override public void keyTyped(KeyEvent e) {}
    @Override public void actionPerformed(ActionEvent e) {}


    
    //-----------------------------------------------------------------------
    //------------------------------------------------ Builds browserTree panel
    //------------------------------------------------ With filter panel
    public static JPanel createBrowserPanel(IRvStructure struct, RvConfigurationManager resourceManager, RvTreeBrowser browserTree, RvConstraints.Mig mig, String[] filterConditions)
    {
        String sType = struct.getBrowserType();

        // Must be registered before the panel is shown so later structure changes reach the tree.
        struct.addListener(browserTree);

        browserTree.initWithStandardIcons(struct.appState().configurationManager());
        browserTree.setAutoCreateRowSorter(true);
        browserTree.setHorizontalScrollEnabled(true);


        // A null event takes the repaint-only path in needsRepaint, so no rebuild happens here.
        browserTree.needsRepaint(null);
        String browserTableFilterConditions = RvTabbedPane.browserTableFilterConditions(resourceManager, sType);
        if (browserTableFilterConditions != null)
        {
            // Conditions configured for this browser type replace the passed-in defaults.
            filterConditions = browserTableFilterConditions.split(";");
        }

        RvFilterBox panelFilter = new RvFilterBox(struct.appState(), filterConditions);
        panelFilter.addListener(browserTree);
        JPanel panel = new JPanel(mig.construct());
        panel.add(panelFilter, "North");
        
        // Create the scroll panel
        JScrollPane comp = new JScrollPane(browserTree);
        comp.setVisible(true);
        panel.add(comp, "Center");
        return panel;
    }

    /**
     * The user-object structure is read back from the table model, not from m_structure.
     */
    @Override
    protected RvTreeTableUserObjectStructure getTTUOS()
    {
        return getTTUOS_FromModel();
    }
}
