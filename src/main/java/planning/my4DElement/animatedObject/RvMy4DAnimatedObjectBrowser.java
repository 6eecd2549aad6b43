/*
 * Shows the animated object rows and finds an item or a group in the animated object tab of the
 * module.
 */
package planning.my4DElement.animatedObject;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.List;

import planning.RvMy4DModule;
import planning.my4DElement.RvMy4DBrowser;

import util.components.treeTable.RvTreeTableModel;
import util.orga.RvConfigurationManager;

/**
 * Browser of the animated objects of the 4D module.
 */
public class RvMy4DAnimatedObjectBrowser extends RvMy4DBrowser
{
	private static final long serialVersionUID = 1L;

	public RvMy4DAnimatedObjectBrowser(RvMy4DAnimatedObjectStructure structure, RvTreeTableModel model, String[] tableStructure, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(structure, model, tableStructure, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
	}

	/** Shows the animated object in the animated object tab. */
	public void locateAnimatedObjectInAnimatedObjectTab(RvMy4DModule module, RvDEItem item)
	{
		// The tab name is looked up in the module's tab map; if it is not found, the tab is not
		// switched, but the module is still shown and the row is still selected.
		locateInTab(module, "Objets Animés", item);
	}

	/**
	 * Same as the item variant, for a group of items.
	 */
	public void locateAnimatedObjectInAnimatedObjectTab(RvMy4DModule module, RvDEItemGroup group)
	{
		locateInTab(module, "Objets Animés", group);
	}
}
