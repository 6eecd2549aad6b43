/*
 * Tree table that lists the elements of one structure. Its rows are rebuilt from the structure
 * through getTTUOS, and a column whose model field is getTaskProgress gets a progress renderer. A
 * row selection is pushed to the application's selection manager while the action-initiator flag
 * is set, so elementModified calls that arrive during that push are ignored. Selection events from
 * the manager are handed to the group browser's acknowledge routine together with this table.
 */
package orys.view.platines;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.group.RvGroupBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import orys.object.RvElementGCItem;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Tree table of the elements of a structure of the element frame. Its row selection drives the
 * application selection, and the application selection is mirrored in its rows.
 */
public class RvElementGCBrowser extends RvTreeTable implements ActionListener, RvSelectionListener
{
	/**
	 * The model field name that marks the progress column.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	private final RvElementGCStructure m_structure;
	/** True only while this table pushes a selection to the selection manager */
	private boolean m_isActionInitiator = false;
	/**
	 * Stays -1 when no field matches; if several fields match, the last one wins.
	 */
	private int m_taskProgressColumnId = -1;

	@Override
	public void setActionInitiator(boolean val)	{ m_isActionInitiator = val; }

	@Override
	public boolean isActionInitiator()	{ return m_isActionInitiator; }

	public int taskProgressColumnIndex()	{ return m_taskProgressColumnId; }

	public RvElementGCBrowser(RvElementGCStructure structure, RvTreeTableModel aModel, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager)
	{
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		m_structure = structure;
		String[] fieldNames = aModel.getFieldNames();
		// A model without field names leaves the progress column unset.
		if (fieldNames != null)
			for (int i = 0; i < fieldNames.length; i++)
				if (fieldNames[i].equals(taskProgressMethodName))
					m_taskProgressColumnId = i;
		if (m_taskProgressColumnId != -1)
		{
			try
			{
				// A failure to set the renderer is only logged at debug level, and the table is
				// built anyway.
				getColumnModel().getColumn(m_taskProgressColumnId).setCellRenderer(new RvProgressCellRenderer(this));
			}
			catch (Exception e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	}

	/** An element of the structure changed: the rows are repainted, the selection kept */
	public void elementModified(RvElementGCItem item)
	{
		// Skipped while this table is itself pushing a selection to the manager.
		if (isActionInitiator())
			return;
		repaint();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// A node that carries an element selects it; anything else, such as the root node whose
		// item is null, deselects all elements.
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
		setActionInitiator(true);
		if (data instanceof RvElementGCStructureNode node && node.item() != null)
			RvSelectionManager.getCurrent().selectElement(node.item());
		else
			RvSelectionManager.getCurrent().deselectAllElements();
		setActionInitiator(false);
	}

	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
		if (event.type() == RvSelectionEvent.SelectionEventType.SELECTION_CHANGED)
			RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
	}

	/**
	 * Key and action events are deliberately ignored by this table.
	 */
	@Override
	public void keyPressed(KeyEvent e)	{}

	@Override
	public void keyReleased(KeyEvent e)	{}

	@Override
	public void keyTyped(KeyEvent e)	{}

	@Override
	public void actionPerformed(ActionEvent e)	{}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		// Built fresh from the structure's current list on each call.
		return m_structure.toTreeTableUserObjectStructure();
	}
}
