package util.components.treeTable;

import decision.RvBooleNode;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import rv3D.NotNull;
import rv3D.Nullable;

import util.browser.IRvStructure;
import util.browser.RvTabbedPane;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.filterbox.RvStructureFilterEvent;
import util.components.filterbox.RvStructureFilterListener;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

import view.pov.IRvMenuProvider;

/**
 * Tree table over a {@link RvTreeTableModel}: its columns, icons and renderers come from the
 * table description of the browsers (see {@link RvTreeTableHelper}). It follows the filter box,
 * keeps track of the expanded rows, drags and drops rows, and shows the contextual menu of the
 * selected rows. Subclasses give the data to show through {@link #getTTUOS()}.
 */
public class RvTreeTable extends JXTreeTable implements TreeSelectionListener, MouseListener, KeyListener, DropTargetListener, RvStructureFilterListener
{
	private static final long serialVersionUID = 1L;
	private static final int ICON_SIZE = 16;

	/** the structure shown, for tables built from one */
	protected IRvStructure m_structure = null;

	private boolean m_isActionInitiator = false;
	private RvConfigurationManager m_resourceManager = null;
	/** column index (Integer) -> its cell renderer, put back by the model after each rebuild */
	private final RvConfigurationManager m_tableCellRendererManager = new RvConfigurationManager();
	private RvFilterBox m_filterBox = null;

	public void setActionInitiator(boolean val)	{ m_isActionInitiator = val; }
	public boolean isActionInitiator()				{ return m_isActionInitiator; }

	public RvConfigurationManager getTableCellRendererManager()	{ return m_tableCellRendererManager; }
	public RvTreeTableModel getRvTreeTableModel()					{ return (RvTreeTableModel) getTreeTableModel(); }
	public void setFilterBox(RvFilterBox filterBox)				{ m_filterBox = filterBox; }


	/**
	 * Table with its renderers: the tree column takes the custom renderer, with the icons of the
	 * title renderer; a column whose renderer is named in rendererManager shows the icons of that
	 * renderer.
	 */
	public RvTreeTable(RvTreeTableModel aModel, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(aModel);
		m_resourceManager = resourceManager;
		init(tableRowHeight);
		setSortable(bSortable);

		String[] fieldNames = aModel.getFieldNames();
		if (fieldNames == null)
			return;
		for (int i = 0; i < fieldNames.length && i < getColumnModel().getColumnCount(); i++)
		{
			TableColumn column = getColumnModel().getColumn(i);
			if (columnWidthManager != null && columnWidthManager.getConfigurationItem(fieldNames[i]) instanceof Integer width)
				column.setPreferredWidth(width);

			String rendererName = columnRendererLinkManager != null ? columnRendererLinkManager.getString(fieldNames[i]) : null;
			if (i == 0)
			{
				// the hierarchical column: its icons come from the title renderer
				if (rendererName == null && tableTitleRenderer == null)
					continue;
				RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
				List<String> iconOrders = new ArrayList<>();
				if (tableTitleRenderer != null)
				{
					for (RvConfigurationManager iconFieldMgr : tableTitleRenderer)
					{
						String iconField = iconFieldMgr.getString("ICON FIELD");
						if (iconField == null)
							continue;
						iconOrders.add(iconField);
						iconManagerMtx.setConfigurationItem(iconField, loadIcons((RvConfigurationManager) iconFieldMgr.getConfigurationItem("ICON MANAGER")));
					}
				}
				setTreeCellRenderer(getCustomRenderer(iconManagerMtx, resourceManager, rendererName, fieldNames[0], iconOrders));
			}
			else if (rendererName != null && rendererManager != null)
			{
				RvConfigurationManager rendererMgr = (RvConfigurationManager) rendererManager.getConfigurationItem(rendererName);
				if (rendererMgr == null)
				{
					Rvlog.logger.warn("RvTreeTable: no renderer named " + rendererName);
					continue;
				}
				RvSingleIconCellRenderer renderer = new RvSingleIconCellRenderer(loadIcons((RvConfigurationManager) rendererMgr.getConfigurationItem("ICON MANAGER")));
				m_tableCellRendererManager.setConfigurationItem(i, renderer, fieldNames[i]);
				column.setCellRenderer(renderer);
			}
		}
	}

	/** Table whose tree column is drawn by the given renderer. */
	public RvTreeTable(RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight)
	{
		super(aModel);
		init(tableRowHeight);
		if (cellRenderer != null)
			setTreeCellRenderer(cellRenderer);
	}

	/**
	 * Table of a structure, described by the browser table maps under the keys of keyParse (the
	 * browser type).
	 */
	public RvTreeTable(IRvStructure struct, RvConfigurationManager browserTableMaps, RvConfigurationManager resourceManager, String keyParse)
	{
		this(new RvTreeTableModel(struct.toTreeTableUserObjectStructure(true), RvTabbedPane.browserTableStructure(browserTableMaps, keyParse)),
				resourceManager,
				RvTabbedPane.browserTableIsSortable(browserTableMaps, keyParse),
				RvTabbedPane.browserTableRowHeight(browserTableMaps, keyParse),
				RvTreeTableHelper.getColumnRendererLinkManager(RvTabbedPane.browserTableStructure(browserTableMaps, keyParse)),
				RvTreeTableHelper.getColumnWidthManager(RvTabbedPane.browserTableStructure(browserTableMaps, keyParse)),
				RvTabbedPane.browserTableTitleRenderer(browserTableMaps, keyParse),
				RvTabbedPane.browserTableRendererManager(browserTableMaps, keyParse));
		m_structure = struct;
	}

	private void init(int tableRowHeight)
	{
		if (tableRowHeight > 0)
			setRowHeight(tableRowHeight);
		setRootVisible(false);
		setShowsRootHandles(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		addTreeSelectionListener(this);
		addMouseListener(this);
		addKeyListener(this);
		addTreeExpansionListener(new ExpansionTracker());

		// rows are dragged as their user object, and dropped through drop(); there is no drag and
		// drop without a display
		if (GraphicsEnvironment.isHeadless())
			return;
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, dge ->
		{
			List<RvTreeTableNode> nodes = getSelectedNodes();
			if (nodes.isEmpty() || !testEnableDrag())
				return;
			dge.startDrag(DragSource.DefaultMoveDrop, nodes.get(0).getTreeTableUserObject());
		});
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	/** Each icon name of the manager (value -> icon name) made an icon, found through the resource manager. */
	private RvConfigurationManager loadIcons(@Nullable RvConfigurationManager iconNames)
	{
		RvConfigurationManager icons = new RvConfigurationManager();
		if (iconNames == null)
			return icons;
		for (Object key : iconNames.getKeys())
		{
			String name = iconNames.getString(key);
			String path = m_resourceManager != null ? m_resourceManager.getString(name, name) : name;
			ImageIcon icon = path != null ? RvIconHelper.setImageIcon("", path, ICON_SIZE) : null;
			if (icon != null)
				icons.setConfigurationItem(key, icon);
		}
		return icons;
	}

	/** The expanded and collapsed icons named "EXPANDED" and "COLLAPSED" in the configuration. */
	public void initWithStandardIcons(RvConfigurationManager configurationManager)
	{
		if (configurationManager == null)
			return;
		Object expanded = configurationManager.getConfigurationItem("EXPANDED");
		if (expanded instanceof String path)
			setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource(path), 20));
		Object collapsed = configurationManager.getConfigurationItem("COLLAPSED");
		if (collapsed instanceof String path)
			setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource(path), 20));
	}

	/** The renderer of the tree column; customType is the renderer named for that column. */
	protected RvTreeTableCustomRenderer getCustomRenderer(RvConfigurationManager iconManagerMtx, RvConfigurationManager resourceManager, String customType, String concernedFldName, List<String> iconOrders)
	{
		return new RvTreeTableCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, 500);
	}

	// ---------------------------------------------------------------- data and updates

	/** The data that this table shows; synchronizeHard rebuilds the table from it. */
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		return getTTUOS_FromModel();
	}

	protected RvTreeTableUserObjectStructure getTTUOS_FromModel()
	{
		return getRvTreeTableModel().structure();
	}

	/** What runs after each rebuild of the table; null for nothing. */
	protected Runnable whenTableUpdateDone()
	{
		return null;
	}

	/** The data of this table that stands selected; by default the one selected in the table. */
	protected IRvTreeTableComponent getCurrentlySingleSelectedDataConcerningMe()
	{
		return getSingleSelectionTreeTableComponent();
	}

	public void update(RvTreeTableUserObjectStructure struct, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant)
	{
		update(struct, bAlwaysExpandAtRootLevel, bKeepAllChildrenIfCompliant, null);
	}

	/**
	 * Shows struct as the new data, with the current filter applied again; whenDone runs once the
	 * table is rebuilt. The filter box stays read-only meanwhile.
	 */
	public void update(RvTreeTableUserObjectStructure struct, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant, @Nullable Runnable whenDone)
	{
		if (struct == null)
			return;
		RvTreeTableModel model = getRvTreeTableModel();
		model.setReferenceStructure(struct);
		if (m_filterBox != null)
			m_filterBox.disableFiltering();
		model.filter(model.conditionTree(), this, bAlwaysExpandAtRootLevel, bKeepAllChildrenIfCompliant, () ->
		{
			if (m_filterBox != null)
				m_filterBox.enableFiltering();
			if (whenDone != null)
				whenDone.run();
		});
	}

	/** Rebuilds the table from its data. */
	public void synchronizeHard()
	{
		update(getTTUOS(), true, true, whenTableUpdateDone());
	}

	/** Rebuilds the table from its data, then selects toSelect, if given. */
	public void heavyUpdate(@Nullable IRvTreeTableComponent toSelect)
	{
		Runnable done = whenTableUpdateDone();
		update(getTTUOS(), true, true, () ->
		{
			if (toSelect != null)
				selectNode(getRvTreeTableModel().getTreeTableComponentNode(toSelect, null));
			if (done != null)
				done.run();
		});
	}

	@Override
	public void structureFilterModified(RvStructureFilterEvent event)
	{
		RvConfigurationManager mgr = event.getManager();
		RvBooleNode conditionTree = mgr != null ? (RvBooleNode) mgr.getConfigurationItem("CONDITION TREE") : null;
		getRvTreeTableModel().filter(conditionTree, this, true, true, whenTableUpdateDone());
	}

	@Override
	public void structureFilterRemoved(RvStructureFilterEvent event)
	{
		// the reference structure again, with what follows each rebuild of the table
		getRvTreeTableModel().filter(null, this, true, true, whenTableUpdateDone());
	}

	// ---------------------------------------------------------------- selection

	public List<RvTreeTableNode> getSelectedNodes()
	{
		List<RvTreeTableNode> nodes = new ArrayList<>();
		TreePath[] paths = getTreeSelectionModel().getSelectionPaths();
		if (paths != null)
			for (TreePath path : paths)
				if (path.getLastPathComponent() instanceof RvTreeTableNode node)
					nodes.add(node);
		return nodes;
	}

	@Nullable
	public IRvTreeTableComponent getTreeTableComponent(@Nullable RvTreeTableNode node)
	{
		if (node == null || node.getTreeTableUserObject() == null)
			return null;
		return node.getTreeTableUserObject().getTreeTableComponent();
	}

	@Nullable
	public IRvTreeTableComponent getTreeTableComponent(@Nullable TreePath path)
	{
		if (path == null || !(path.getLastPathComponent() instanceof RvTreeTableNode node))
			return null;
		return getTreeTableComponent(node);
	}

	public List<IRvTreeTableComponent> getTreeTableComponents(List<RvTreeTableNode> nodes)
	{
		List<IRvTreeTableComponent> comps = new ArrayList<>();
		for (RvTreeTableNode node : nodes)
		{
			IRvTreeTableComponent comp = getTreeTableComponent(node);
			if (comp != null)
				comps.add(comp);
		}
		return comps;
	}

	/** The component of the selected row when exactly one row is selected, else null. */
	@Nullable
	public IRvTreeTableComponent getSingleSelectionTreeTableComponent()
	{
		List<RvTreeTableNode> nodes = getSelectedNodes();
		return nodes.size() == 1 ? getTreeTableComponent(nodes.get(0)) : null;
	}

	@Nullable
	public RvTreeTableNode getSelectedNodeForLocation(Point location)
	{
		TreePath path = getPathForLocation(location.x, location.y);
		return path != null && path.getLastPathComponent() instanceof RvTreeTableNode node ? node : null;
	}

	/** Selects the node and scrolls to it. */
	public void selectNode(@Nullable RvTreeTableNode node)
	{
		if (node == null)
			return;
		TreePath path = new TreePath(getRvTreeTableModel().getPathToRoot(node));
		getTreeSelectionModel().setSelectionPath(path);
		scrollPathToVisible(path);
	}

	/** Selects, opens the way to and scrolls to the data that stands selected. */
	public void expandAndScrollToCurrentSingleSelection()
	{
		IRvTreeTableComponent data = getCurrentlySingleSelectedDataConcerningMe();
		if (data == null)
			return;
		RvTreeTableNode node = getRvTreeTableModel().getTreeTableComponentNode(data, null);
		if (node == null)
			return;
		TreePath path = new TreePath(getRvTreeTableModel().getPathToRoot(node));
		if (path.getParentPath() != null)
			expandPath(path.getParentPath());
		getTreeSelectionModel().setSelectionPath(path);
		scrollPathToVisible(path);
	}

	/**
	 * Shows the selection made elsewhere: the rows of the given components, or with fieldName the
	 * rows whose field has the same value as the component's. Selection listening is off
	 * meanwhile, so the selection is not sent back.
	 */
	public void acknowledgeSelectionModification(@Nullable List<IRvTreeTableComponent> elems, @Nullable String fieldName)
	{
		if (isActionInitiator())
			return;
		RvTreeTableModel model = getRvTreeTableModel();
		List<TreePath> paths = new ArrayList<>();
		if (elems != null)
		{
			for (IRvTreeTableComponent comp : elems)
			{
				RvTreeTableNode node = null;
				if (fieldName == null)
					node = model.getTreeTableComponentNode(comp, null);
				else
				{
					Object val = null;
					try
					{
						val = new RvTreeTableUserObject(comp).getFieldValue(fieldName);
					}
					catch (Exception e)
					{
						Rvlog.logger.debug(Rvlog.toString(e));
					}
					if (val != null)
						node = model.getNodeByUserObjectFieldValue(fieldName, val, null);
				}
				if (node != null)
					paths.add(new TreePath(model.getPathToRoot(node)));
			}
		}

		removeTreeSelectionListener(this);
		try
		{
			if (paths.size() > 1 && getSelectionMode() == ListSelectionModel.SINGLE_SELECTION)
				setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			getTreeSelectionModel().setSelectionPaths(paths.toArray(new TreePath[0]));
			if (!paths.isEmpty())
				scrollPathToVisible(paths.get(0));
		}
		finally
		{
			addTreeSelectionListener(this);
		}
		repaint();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		repaint();
	}

	// ---------------------------------------------------------------- contextual menu

	/** The provider of the menu of the selected rows: the single selected component, if it has one. */
	@Nullable
	protected IRvMenuProvider getSelectionMenuProvider(List<RvTreeTableNode> selectedNodes)
	{
		if (selectedNodes == null || selectedNodes.size() != 1)
			return null;
		return getTreeTableComponent(selectedNodes.get(0)) instanceof IRvMenuProvider provider ? provider : null;
	}

	private void showContextualMenu(MouseEvent e)
	{
		int row = rowAtPoint(e.getPoint());
		if (row < 0)
			return;
		if (!isRowSelected(row))
			getTreeSelectionModel().setSelectionPath(getPathForRow(row));
		IRvMenuProvider provider = getSelectionMenuProvider(getSelectedNodes());
		if (provider != null)
			provider.showPopupMenu(e);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.isPopupTrigger())
			showContextualMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
			showContextualMenu(e);
	}

	@Override public void mouseClicked(MouseEvent e) {}
	@Override public void mouseEntered(MouseEvent e) {}
	@Override public void mouseExited(MouseEvent e) {}

	/** Key handling of the subclasses; the table's own keys stay with JXTreeTable. */
	@Override public void keyPressed(KeyEvent e) {}
	@Override public void keyReleased(KeyEvent e) {}
	@Override public void keyTyped(KeyEvent e) {}

	// ---------------------------------------------------------------- drag and drop

	/** Rows can be dragged when some are selected. */
	public boolean testEnableDrag()
	{
		return !getSelectedNodes().isEmpty();
	}

	@Override
	public void drop(DropTargetDropEvent e)
	{
		Point location = e.getLocation();
		TreePath destinationPath = getPathForLocation(location.x, location.y);
		if (destinationPath == null)
		{
			e.rejectDrop();
			return;
		}
		e.acceptDrop(DnDConstants.ACTION_MOVE);
		e.dropComplete(applyDrop(e, destinationPath, getSelectedNodes()));
	}

	/**
	 * Moves the dragged rows under the destination row, each that may move and that the
	 * destination accepts as a child. Returns whether one moved.
	 */
	protected boolean applyDrop(DropTargetDropEvent e, @NotNull TreePath destinationPath, @NotNull List<RvTreeTableNode> concernedNodes)
	{
		if (!(destinationPath.getLastPathComponent() instanceof RvTreeTableNode destination))
			return false;
		RvTreeTableModel model = getRvTreeTableModel();
		boolean bMoved = false;
		for (RvTreeTableNode node : concernedNodes)
		{
			// a row never goes under itself or under one of its own rows
			if (destination.isInsideOrChildOf(List.of(node)))
				continue;
			RvTreeTableUserObject uo = node.getTreeTableUserObject();
			if (uo != null && uo.allowsMove() && destination.getTreeTableUserObject().allowsAsChild(uo))
			{
				model.removeNodeFromParent(node);
				model.insertNodeInto(node, destination, destination.getChildCount());
				bMoved = true;
			}
		}
		return bMoved;
	}

	@Override public void dragEnter(DropTargetDragEvent e) {}
	@Override public void dragOver(DropTargetDragEvent e) {}
	@Override public void dropActionChanged(DropTargetDragEvent e) {}
	@Override public void dragExit(DropTargetEvent e) {}

	// ---------------------------------------------------------------- expansions

	/** Keeps the model's lists of expanded data, which it opens again after each rebuild. */
	private class ExpansionTracker implements TreeExpansionListener
	{
		@Override
		public void treeExpanded(TreeExpansionEvent event)
		{
			IRvTreeTableComponent comp = getTreeTableComponent(event.getPath());
			if (comp == null)
				return;
			RvTreeTableModel model = getRvTreeTableModel();
			model.addExpandedObject(comp);
			if (!model.isFiltered())
				model.addReferenceExpandedObject(comp);
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent event)
		{
			IRvTreeTableComponent comp = getTreeTableComponent(event.getPath());
			if (comp == null)
				return;
			RvTreeTableModel model = getRvTreeTableModel();
			model.removeExpandedObject(comp);
			if (!model.isFiltered())
				model.removeReferenceExpandedObject(comp);
		}
	}
}
