/*
 * Tree-table browser for the inconsistencies. Its constructor accepts only an
 * RvMy4DInconsistencyStructure and passes it to RvMy4DBrowser, along with every other argument,
 * unchanged and in the same order.
 */
package planning.my4DElement.inconsistency;

import java.util.List;

import planning.my4DElement.RvMy4DBrowser;

import util.components.treeTable.RvTreeTableModel;
import util.orga.RvConfigurationManager;

/**
 * Browser of the inconsistencies of the 4D module.
 */
public class RvMy4DInconsistencyBrowser extends RvMy4DBrowser
{
	private static final long serialVersionUID = 1L;

	/**
	 * Narrowing the structure parameter is the only difference from the parent constructor, so
	 * this browser cannot be built on another 4D structure.
	 */
	public RvMy4DInconsistencyBrowser(RvMy4DInconsistencyStructure structure, RvTreeTableModel model, String[] tableStructure, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(structure, model, tableStructure, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
	}
}
