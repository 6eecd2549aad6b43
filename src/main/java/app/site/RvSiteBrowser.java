package app.site;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableNode;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;
import view.sitelevel.RvSiteNodeContainer;

/**
 * The tree table of the site structures of the loaded projects: their levels and stations.
 */
public class RvSiteBrowser extends RvTreeTable implements RvStructureFilterListener, RvSiteStructureListener
{
	public RvSiteBrowser(RvTreeTableModel aModel, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager, ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager)
	{
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		RvProjectManager.getCurrent().addSiteStructureListener(this);
		setExpandsSelectedPaths(false);
	}

	/** a level or station selected in the tree becomes the application's selection (a level shows in the site level view) */
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		List<RvTreeTableNode> selectedNodes = getSelectedNodes();
		IRvTreeTableComponent data = (selectedNodes.size() == 1) ? getTreeTableComponent(selectedNodes.get(0)) : null;
		if (data == null)
			return;
		setActionInitiator(true);
		RvSelectionManager.getCurrent().onSingleComponentSelected(data);
		setActionInitiator(false);
	}

	/** A double click runs the default entry of the row's menu: a station opens in the station view. */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		IRvMenuProvider provider = SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 ? getSelectionMenuProvider(getSelectedNodes()) : null;
		if (provider != null)
			RvPopupMenu.executeDefaultItem(new RvContextMenuEvent(provider, e));
	}

	/** the container of the site levels that the browser drives */
	public RvSiteNodeContainer siteNodeContainer()
	{
		return RvAppState.getCurrent().siteNodeContainer();
	}

	/** Collapses the node and, first, its descendants. */
	public void collapse(RvSiteStructureNode node)
	{
		if (node == null)
			return;
		node.forAllChildrenRecursive(child -> { collapseRow(child); return true; });
		collapseRow(node);
		scrollCellToVisible(getSelectedRow(), 0);
	}

	private void collapseRow(RvSiteStructureNode node)
	{
		final RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableNode ttnode = model.getTreeTableComponentNode(node, null);
		if (ttnode == null)
			return;
		TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
		collapsePath(new TreePath(pathToRoot));
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		return RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);
	}

	@Override
	protected Runnable whenTableUpdateDone()
	{
		return this::expandAndScrollToCurrentSingleSelection;
	}

	/** The levels and stations of a changed structure (a level added, removed...) show in the tree. */
	@Override
	public void structureModified(RvSiteStructureEvent e)
	{
		synchronizeHard();
	}

	/** The selected station, else the selected level. */
	@Override
	protected IRvTreeTableComponent getCurrentlySingleSelectedDataConcerningMe()
	{
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		if (selectionManager.selectedSiteStructurePov() != null)
			return selectionManager.selectedSiteStructurePov();
		return selectionManager.selectedSiteStructureNode();
	}
}
