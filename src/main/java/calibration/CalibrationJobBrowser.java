/*
 * Shows calibration jobs in a tree table and keeps its selection in step with the job structure
 * held by the shared calibration state. When the user selects a job structure node, valueChanged
 * stores it in the state and notifies every structure listener while this browser is flagged as
 * the action initiator. The incoming handlers return at once while that flag is set, so a change
 * this browser started does not come back to it. Other structure changes select the matching row
 * or repaint the table.
 */
package calibration;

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

public class CalibrationJobBrowser extends RvTreeTable implements
		RvCalibrationJobStructureListener, ActionListener
{
	/**
	 * Shared calibration state given to the constructor; valueChanged writes the selected node
	 * into it and reads its listener list.
	 */
	private CalibrationState m_state = null;

	public CalibrationState state()
	{
		return m_state;
	}

	public CalibrationJobBrowser(CalibrationState state, RvTreeTableModel aModel,
			TreeCellRenderer cellRenderer, int tableRowHeight)
	{
		super(aModel, cellRenderer, tableRowHeight);
		m_state = state;
	}

	/**
	 * Selection synchronization with the calibration job structure.
	 */
	public void nodeSelectionModified(RvCalibrationJobStructureEvent e)
	{
		// Returns early when the event comes from this browser's own valueChanged, so the
		// selection is not applied twice.
		if (isActionInitiator())
			return;
		System.out	.println("MySurveyCalibrationJobBrowser::nodeSelectionModified");
		Object node = e.node();
		if (!(node instanceof RvCalibrationJobStructureNode))
			return;
		RvCalibrationJobStructureNode jobNode = (RvCalibrationJobStructureNode) node;
		RvCalibrationJob relatedJob = jobNode.getJob();
		if (relatedJob == null)
		{
			return;
		}
		RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableUserObjectStructure userObjectStructure = model.structure();
		// Looks up the event's node, the same object as jobNode, in this table's structure; a node
		// the table does not show ends the method.
		RvTreeTableUserObjectStructure nodeInTheStructure = userObjectStructure
				.getByUserData(e.node());
		if (nodeInTheStructure == null)
		{
			return;
		}
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		selectionModel.getSelectionPaths();
		// Finds the table node for the job and selects its root-to-node path with
		// addSelectionPath, which keeps any rows already selected.
		RvTreeTableNode newChild = model
				.getTreeTableComponentNode(jobNode, null);
		if (newChild != null)
		{
			TreeTableNode pathToRoot[] = model.getPathToRoot(newChild);
			TreePath path = new TreePath(pathToRoot);
			selectionModel.addSelectionPath(path);
		}
		repaint();
	}

	/**
	 * Synchronized with the calibration job structure
	 */
	public void nodeModified(RvCalibrationJobStructureEvent e)
	{
		// Same initiator guard as in nodeSelectionModified.
		if (isActionInitiator())
			return;
		revalidate();
		repaint();
	}

	/**
	 * Forwards the selection of a job structure node to the other listeners,
	 * while this browser is marked as the action initiator.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// Only a single selected component that is a job structure node is passed on; any other
		// selection does nothing.
		IRvTreeTableComponent data = this.getSingleSelectionTreeTableComponent();

		if (data instanceof RvCalibrationJobStructureNode)
		{
			// Set before the listeners run so that this browser, if it is among them, ignores the
			// event, and cleared once they have all run.
			this.setActionInitiator(true);
			RvCalibrationJobStructureNode node = (RvCalibrationJobStructureNode) data;
			m_state.setSelectedCalibrationJobStructureNode(node, true);
			RvCalibrationJobStructureEvent event = null;
			for (RvCalibrationJobStructureListener listener : m_state.jobStructure
					.getListeners())
			{
				// One event is built the first time through the loop and shared by all listeners;
				// with no listeners none is built.
				if (event == null)
				{
					event = new RvCalibrationJobStructureEvent(data, null);
				}
				listener.nodeSelectionModified(event);
			}
			this.setActionInitiator(false);
		}
		else
		{
			return;
		}
	}

	/**
	 * ====================================================================================
	 * User interactions with the tree
	 * ====================================================================================
	 */
	public void keyPressed(KeyEvent e)
	{
		final int keyPressed = e.getKeyCode();
		switch (keyPressed)
		{
			default:
				break;
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	/**
	 * Returns the same model structure that nodeSelectionModified looks up nodes in.
	 */
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		RvTreeTableModel model = this.getRvTreeTableModel();
		return model.structure();
	}
}
