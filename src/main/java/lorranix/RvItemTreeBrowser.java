package lorranix;

import demolition.RvDemoManager;
import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

/**
 * Tree browser of the regions (items) of a volume list manager: their name. Its table
 * description is the first part of the browsers that add columns to it.
 */
public class RvItemTreeBrowser extends RvTreeBrowser
{
	/** first column, the only one before the columns that the browsers add (column 0), ended by ';' */
	public static final String s_tableStructure0 =
			"header: Projet, \tfield: name,\twidth: 150;";
	public static final String s_tableParameters = "rowHeight: 20, sortable: true, typeFieldName: getType";
	/** no title icons */
	public static final String s_browserTableTitleRenderer = "";
	/** the state columns: the icon of the region's status in the campaign (its name is the cell's value), none for NONE */
	public static final String s_browserTableRenderers = "name: stateRenderer, type: ICON, iconManager: "
			+ RvDemoManager.DEMO_STATUS.SIMULATED.getName() + "=icons/treetable/demo_simulated.png#"
			+ RvDemoManager.DEMO_STATUS.PLANNED.getName() + "=icons/treetable/demo_planned.png#"
			+ RvDemoManager.DEMO_STATUS.AS_IS.getName() + "=icons/treetable/demo_as_is.png";

	protected static RvConfigurationManager s_browserTableMaps = RvTreeTableHelper.createTableParams(
			s_tableStructure0, s_tableParameters, s_browserTableTitleRenderer, s_browserTableRenderers);

	public RvItemTreeBrowser(IRvStructure struct, RvConfigurationManager resourceManager)
	{
		super(struct, s_browserTableMaps, resourceManager, struct.getBrowserType());
	}
}
