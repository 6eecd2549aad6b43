/*
 * Shows a deviation structure as a tree table and keeps it in step with the structure and with the
 * application's selection. The column whose field name is getTaskProgress, if any, gets a progress
 * cell renderer. Structure changes that add, remove or rebuild nodes trigger a full resync, while
 * value changes only repaint. Selecting a row selects its item in the selection manager, with an
 * initiator flag set during the call so that modification events raised meanwhile do not repaint
 * this browser.
 */
package deviation;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvElementDeviationBrowser
extends RvTreeTable
implements RvElementDeviationStructureListener, RvStructureFilterListener, ActionListener, RvSelectionListener
{
	private RvElementDeviationStructure 	m_deviationStructure = null;
	private boolean                    		m_isActionInitiator = false;
	/**
	 * Stays -1 when no column is bound to the task-progress field.
	 */
	private int 							m_taskProgressColumnId = -1;
	private static final String 			taskProgressMethodName = "getTaskProgress";
	
	@Override
	public void setActionInitiator(boolean val)
	{
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator()
	{
		return m_isActionInitiator;
	}
	
	public int taskProgressColumnIndex()
	{
		return m_taskProgressColumnId;
	}
	
	public RvElementDeviationBrowser(RvElementDeviationStructure structure, 
									 RvTreeTableModel aModel, 
									 RvConfigurationManager resourceManager, 
									 boolean bSortable, 
									 int tableRowHeight, 
									 RvConfigurationManager columnRendererLinkManager, 
									 RvConfigurationManager columnWidthManager,
									 List<RvConfigurationManager> tableTitleRenderer,
									 RvConfigurationManager rendererManager)
	{
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		String[] fieldNames = aModel.getFieldNames();
		if (fieldNames != null)
		{
			// If several columns match, the last one wins.
			for (int i = 0; i < fieldNames.length; i++)
			{
				if (fieldNames[i].equals(taskProgressMethodName))
				{
					m_taskProgressColumnId = i;
				}
			}
		}
		
		m_deviationStructure = structure;
		
		int taskProgressColInd = taskProgressColumnIndex();
		if (taskProgressColInd != -1)
		{
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
			try 
			{
				// Failure is logged at debug level and the column keeps its default renderer.
				this.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} 
			catch(Exception e) 
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}		
		}	
	}

	@Override
	public void structureModified(RvElementDeviationStructureEvent e)
	{
		// Changes to the tree's shape need a full resync, not just a repaint.
		synchronizeHard();
	}

	@Override
	public void structureModifiedLight(RvElementDeviationStructureEvent e)
	{
		// While this browser is driving a selection change it skips repainting for light updates.
		if (isActionInitiator())
		{
			return;
		}

		repaint();
	}

	@Override
	public void elementDeviationAdded(RvElementDeviationStructureEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void elementDeviationRemoved(RvElementDeviationStructureEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void elementDeviationModified(RvElementDeviationStructureEvent e)
	{		
		if (isActionInitiator())
		{
			return;
		}

		repaint();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// A single selected deviation node selects its item; anything else, including no
		// selection, clears the global selection.
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();		
		if (data instanceof RvElementDeviationStructureNode)
		{
			RvDEItem item = ((RvElementDeviationStructureNode)data).item();
			
			// The flag is cleared again right after the call, so only events delivered during it
			// are ignored.
			setActionInitiator(true);
			RvSelectionManager.getCurrent().selectElement(item);
			setActionInitiator(false);
		}
		else
		{
			setActionInitiator(true);
			RvSelectionManager.getCurrent().deselectAllElements();
			setActionInitiator(false);
		}		
	}

	@Override
	public void keyPressed(KeyEvent e)
	{

	}

	@Override
	public void keyReleased(KeyEvent e)
	{

	}

	@Override
	public void keyTyped(KeyEvent e)
	{

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{

	}

	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
		RvSelectionEvent.SelectionEventType type = event.type();
		switch (type) 
		{
   	 		case SELECTION_CHANGED:
   	 			// Mirroring the global selection into this table is delegated to the group browser
   	 			// helper.
   	 			RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);			
		        break;

			default:
				break;
		}
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		// The table rows are rebuilt from the structure held since construction.
		return m_deviationStructure.toTreeTableUserObjectStructure();
	}

}
