/*
 * Shows the job structure held by a CynoNixState as a tree table and keeps the table and the
 * structure in step in both directions. When the user selects a job row, valueChanged stores that
 * node in the state and sends a selection event to every listener registered on the job structure.
 * When a node is reported modified, nodeModified rebuilds the whole table from the structure and
 * reselects the row for that node. An action-initiator flag is raised around the outgoing
 * notification so that, if this browser is among the listeners, it ignores the events it sent
 * itself.
 */
package cynonix;

import calibration.RvCalibrationJobStructureEvent;
import calibration.RvCalibrationJobStructureListener;
import calibration.RvCalibrationJobStructureNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * CynoNixJobBrowser is a RvTreeTable built upon CynoNixState.jobStructure.
 * It has for main role to display the list of jobs that have been imported.
 */
public class CynoNixJobBrowser extends RvTreeTable implements RvCalibrationJobStructureListener, ActionListener {

	/**
	 * Shared application state; both handlers read its job structure, and valueChanged writes the
	 * selected node into it.
	 */
	private CynoNixState m_state = null;
	public CynoNixState state() { return m_state;}

	/**
	 * Model, renderer and row height go to the RvTreeTable superclass; only the state is kept
	 * here.
	 */
	public CynoNixJobBrowser(CynoNixState state, RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight) {
		super(aModel, cellRenderer, tableRowHeight);
		m_state = state;
	}

	@Override
	public void nodeSelectionModified(RvCalibrationJobStructureEvent e) {
		//to prevent the "Action Initiator" to avoid re-processing his own event
		if(isActionInitiator())
			return;

		System.out.println("MySurveyCalibrationJobBrowser::nodeSelectionModified");

		//Check not empty node
		Object node = e.node();
		// instanceof is false for null as well, so an event without a job node ends here.
		if(node instanceof RvCalibrationJobStructureNode == false)
			return;

		RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableUserObjectStructure userObjectStructure = model.structure();
		// Finds the table structure entry wrapping the job node; null means the node is not shown
		// in this table.
		RvTreeTableUserObjectStructure nodeInTheStructure = userObjectStructure.getByUserData(e.node());

		if(nodeInTheStructure == null) {
			return;
		}

	}

	@Override
	public void nodeModified(RvCalibrationJobStructureEvent e) {
		if(isActionInitiator())
			return;

		//update the whole jobBrowser
		RvCalibrationJobStructureNode node = (RvCalibrationJobStructureNode) e.node();
		// The table is rebuilt from the full structure rather than patched, so any change under
		// the node is picked up.
		update(m_state.jobStructure.toTreeTableUserObjectStructure(), true, true);

		RvTreeTableModel model = (RvTreeTableModel) getTreeTableModel();
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		// The old selection is cleared first so that only the modified node ends up selected.
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
		
		//select the corresponding treetablenode 
		RvTreeTableNode newChild = model.getTreeTableComponentNode(node, null);
		if(newChild != null){
			// TreePath needs the full chain from root to node to identify the row.
			TreeTableNode[] pathToRoot = model.getPathToRoot(newChild);
			TreePath path = new TreePath(pathToRoot);
			selectionModel.addSelectionPath(path);
		}		

	}

	@Override
	/**
	 * sets the selected job structure node in the state and notifies the listeners
	 */
	public void valueChanged(TreeSelectionEvent e) {

		// Rows whose component is not a job structure node are ignored.
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
		if(data instanceof RvCalibrationJobStructureNode == true) {

			// Lowered again at the end, so the flag covers exactly the notification loop below.
			setActionInitiator(true);

			RvCalibrationJobStructureNode node = (RvCalibrationJobStructureNode) data;
			m_state.setSelectedCalibrationJobStructureNode(node, true);

			//notify the listeners that the selection has changed
			RvCalibrationJobStructureEvent event = null;
			// The event is created once, on the first listener, and shared by all; with no
			// listeners none is built.
			for (RvCalibrationJobStructureListener listener : m_state.jobStructure.getListeners()) { 
				if (event == null) 
					event = new RvCalibrationJobStructureEvent(data, null); 
				listener.nodeSelectionModified(event); 
			}
			
			setActionInitiator(false);
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();

		switch (keyCode) {       
		}
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		return getTTUOS_FromModel();
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}


}
