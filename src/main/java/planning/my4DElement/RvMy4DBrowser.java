package planning.my4DElement;

import java.util.List;

import planning.RvMy4DModule;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * Browser of one tab of the 4D module: the tree table of a {@link RvMy4DStructure}, built again
 * each time the structure or the planning changes. The contextual menu of a row is the one of
 * its data.
 */
public class RvMy4DBrowser extends RvTreeTable implements RvMy4DPlanningListener
{
	private static final long serialVersionUID = 1L;
	/** field name of a task progress column, shown as a progress bar */
	private static final String TASK_PROGRESS_FIELD = "getTaskProgress";

	protected final RvMy4DStructure m_my4DStructure;
	private int m_taskProgressColumnId = -1;

	public RvMy4DBrowser(RvMy4DStructure structure, RvTreeTableModel model, String[] tableStructure, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(model, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		m_my4DStructure = structure;
		String[] fieldNames = model.getFieldNames();
		for (int i = 0; fieldNames != null && i < fieldNames.length; i++)
			if (fieldNames[i].equals(TASK_PROGRESS_FIELD))
				m_taskProgressColumnId = i;
	}

	/** The column showing a task progress, -1 without one. */
	public int taskProgressColumnIndex()
	{
		return m_taskProgressColumnId;
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		return m_my4DStructure.toTreeTableUserObjectStructure();
	}

	/**
	 * Shows the tab of this browser in the module and selects the row of the data, when the
	 * browser shows it.
	 */
	public void locateInTab(RvMy4DModule module, String tabName, IRvTreeTableComponent data)
	{
		Integer tabIndex = module.getTabbedPaneIdHashMap().get(tabName);
		if (tabIndex != null)
			module.getTabPane().setSelectedIndex(tabIndex);
		module.setVisible(true);
		module.toFront();
		selectNode(getRvTreeTableModel().getTreeTableComponentNode(data, null));
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) { synchronizeHard(); }

	@Override
	public void planningImported(RvMy4DPlanningEvent e) { synchronizeHard(); }

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) { synchronizeHard(); }
}
