/*
 * Shows the project group structure as a tree table of groups and items, and keeps that view in
 * step with the application. Group-structure events come in through onEventGroup, which sends each
 * one to a handler that either repaints or calls synchronizeHard to rebuild. Drag and drop goes
 * through testEnableDrag, drop, applyDrop and then dropData. Mouse, key and tree-selection
 * callbacks pass the user's choice to the selection manager. The m_isActionInitiator flag is the
 * only state these paths share: the browser raises it around changes it starts itself, so its own
 * group handlers ignore the events those changes fire back.
 */
package app.group;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;
import event.RvProjectEvent;

import io.project.IRvProject;

import java.awt.AWTEvent;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import object.misc.RvDEMultiElements;

import org.jdesktop.swingx.treetable.TreeTableNode;

import rv3D.NotNull;

import util.components.RvComponentTextField;
import util.components.RvIconHelper;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableCustomRenderer;
import util.components.treeTable.RvTreeTableGroupCustomRenderer;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

public class RvGroupBrowser extends RvTreeTable implements RvGroupStructureListener, RvStructureFilterListener, ActionListener, RvProjectListener, RvSelectionListener, AWTEventListener
{
	// treetable parameters
	/**GroupBroser*/public static final String[] defaultGroupBrowserTableStructure = {
			"header: Nom, \t\t\tfield: getAttribute#name, \t\t\t\t\t\t\t\t\t\t\t\t\t\t\twidth: 150, \trenderer: customGroup",
			"header: Type, \t\t\tfield: type,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twidth: 50",
			"header: Modifi\u00e9 le, \tfield: getAttribute#dateLastModifiedString#dd.MM.yyyy HH:mm, \twidth: 50",
			"header: Cr\u00e9\u00e9 le, \t\tfield: getAttribute#dateCreationString#dd.MM.yyyy HH:mm, \t\t\twidth: 50"
	};
	/**GroupBroser*/public static final String defaultGroupBrowserTableParameters =	
			"rowHeight: 20, " +										
					"sortable: true, " +			   	 	   							    	
					"typeFieldName: type";
	/**GroupBroser*/public static final String defaultGroupTableTitleRendererDescription = 		
			"iconField: type, " +
					"iconManager: " + 

					"Snapshot" 
					+ "=" + "Snapshot" + "#" +

					"3D structure"
					+ "=" + "3D structure" + "#" +

					"Horizontal segment"
					+ "=" + "Horizontal segment" + "#" +

					"Polyline"
					+ "=" + "Polyline" + "#" +

					"Segment"
					+ "=" + "Segment" + "#" +

					"Vertical segment"
					+ "=" + "Vertical segment" + "#" +

					"Annotation 3D"
					+ "=" + "Annotation 3D" + "#" +    					 

					"Point"
					+ "=" + "Point" + "#" +

					"Photo"
					+ "=" + "Photo" + "#" +

					"Horizontal rectangle"
					+ "=" + "Horizontal rectangle" + "#" +

					"Polygon"
					+ "=" + "Polygon" + "#" +

					"Rectangle"
					+ "=" + "Rectangle" + "#" +

					"Vertical rectangle"
					+ "=" + "Vertical rectangle" + "#" +

					"Cylinder"
					+ "=" + "Cylinder" + "#" +	

					"Point cloud"
					+ "=" + "Point cloud" + "#" +	

					"Sphere"
					+ "=" + "Sphere" + "#" +	

					"Circular torus"
					+ "=" + "Circular torus" + "#" +	

					"Ligne"
					+ "=" + "Polyline" + "#" +

					"Cube"
					+ "=" + "Cube" + "#" +

					"Cone"
					+ "=" + "Cone" + "#" +
					"Dish"
					+ "=" + "Dish" + "#" +
					"Portion sphere"
					+ "=" + "Portion sphere" + "#" +	   
					"Mesh"
					+ "=" + "Mesh" + "#" +
					
					"Pyramid"
					+ "=" + "Pyramid" + "#" +	
					"Extruded polygon"
					+ "=" + "Extruded polygon" + "#" +		
					"Trihedron"
					+ "=" + "Trihedron" + "#" +
					"Rectangular torus"
					+ "=" + "Rectangular torus" + ""
					;

	/**GroupBroser*/public static final String[] defaultGroupBrowserFilterConditions = 
		{
			"header: Nom, \t\t\t\t\t" +
					"field: name,\t\t\t\t" +
					"operator: CONTAINS, \t\t" +
					"valueType: STRING",
			"header: id, \t\t\t\t\t" +
					"field: id,\t\t\t\t\t" +
					"operator: EQUALS, \t\t\t" +
					"valueType: NUMBER", 
			"header: Commentaires, \t\t\t" +
					"field: comments,\t\t\t" +
					"operator: CONTAINS, \t\t" +
					"valueType: STRING",
			"header: Type, \t\t\t\t\t" +
					"field: type,\t\t\t\t" +
					"operator: CONTAINS, \t\t" +
					"valueType: STRING"		
		};
	/**GroupBroser*/public static final String[] defaultSelectedFilters = {"name", "comments"};
	
	/**
	 * Raised around calls through which this browser itself fires group or selection events; while
	 * it is true, every handleX method returns at once.
	 */
	public void setActionInitiator(boolean val) {m_isActionInitiator = val;}
	public boolean isActionInitiator() {return m_isActionInitiator;}
	private RvAppState m_appState = null;
	/**
	 * A plain boolean rather than a counter, so the first setActionInitiator(false) lowers it even
	 * if an enclosing caller had also raised it.
	 */
	private boolean m_isActionInitiator = false;
	

	public RvGroupBrowser(RvAppState appState, RvTreeTableModel aModel, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,	ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager) 
	{	
		// The configuration managers set up sorting, row height, column renderers, widths and
		// titles in the base tree table; appState is kept for the deletion workflow.
		super(aModel, resourceManager, bSortable, tableRowHeight , columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		
		m_appState = appState;
		// Selecting a row does not expand its path by itself; expanding is left to
		// whenTableUpdateDone and to the arrow keys.
		setExpandsSelectedPaths(false);
	}
	
	@Override
	public boolean testEnableDrag()
	{
		// Dragging needs the base checks to pass, a non-empty selection, no locked item, and no
		// selected group that is the default group or refuses OPERATION_MOVE_ME. Selected
		// components of any other kind do not block it. For example, an unlocked item selected
		// together with the default group returns false.
		if(!super.testEnableDrag())
			return false;
		
		List<RvTreeTableNode> selectedNodes = getSelectedNodes();
		if(RvUtil.isNullOrEmpty(selectedNodes))
			return false;
		
		for(RvTreeTableNode node : selectedNodes)
		{
			IRvTreeTableComponent data = getTreeTableComponent(node);
			if(data instanceof RvDEItem)
			{
				final RvDEItem castItem = (RvDEItem)data;
				if(castItem.isLocked())
					return false;
			}
			else if(data instanceof RvGroupStructureNode)
			{
				final RvGroupStructureNode groupNode = (RvGroupStructureNode)data;
				final RvDEItemGroup grp = groupNode.getItemGroup();
				if(grp.isDefaultGroup() || !grp.allowsOperation(RvDEItemGroup.OPERATION_MOVE_ME))
					return false;
			}
		}
		return true;
	}
	
	@Override
	public void drop(DropTargetDropEvent e)
	{
		try
		{
			// File lists dragged in from outside become an import request, and every other data
			// flavor goes to the base tree drop; any exception rejects the drop and is logged.
			Transferable transferable = e.getTransferable();
			
			List<File> droppedFiles = new ArrayList<File>();
			if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// The drop is accepted before its transfer data is read. COPY fits here because
				// the files are imported and not removed from where they came from.
				e.acceptDrop(DnDConstants.ACTION_COPY);
				
				List<?> dataList = (List<?>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				for(Object object : dataList)
				{
					// Entries in the list that are not File objects are skipped.
					if(object instanceof File file)
						droppedFiles.add(file);
				}
				
				if(!RvUtil.isNullOrEmpty(droppedFiles))
					fileDropedHandle(droppedFiles);
				
				// Returning here keeps a file-list drop away from super.drop, even when the list
				// held no usable files.
				return;
			}
			
			super.drop(e);
		}
		catch(Exception ex)
		{
			e.rejectDrop();
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}
	
	private void fileDropedHandle(List<File> files)
	{
		// Passes the files to the current application state's import prompt rather than to the
		// m_appState field.
		final RvAppState appState = RvAppState.getCurrent();
		appState.askToImport(files);
	}
	
	@Override
	protected boolean applyDrop(DropTargetDropEvent e, @NotNull TreePath destinationPath, @NotNull List<RvTreeTableNode> concernedNodes)
	{
		// Refuses a drop with nothing dragged or onto one of the dragged nodes. Only
		// group-structure rows can be targets, so dropping on an item row returns false.
		if(concernedNodes.size() == 0 || concernedNodes.contains(destinationPath.getLastPathComponent()))
			return false;
		
		IRvTreeTableComponent comp = getTreeTableComponent(destinationPath);
		if(comp instanceof RvGroupStructureNode)
		{
			final RvGroupStructureNode destGsNode = (RvGroupStructureNode)comp;
			return dropData(getTreeTableComponents(concernedNodes), destGsNode);
		}

		return false;
	}
	
	protected boolean dropData(@NotNull List<IRvTreeTableComponent> selectedDatalist, @NotNull RvGroupStructureNode destGsNode)
	{
		// Runs in two passes so that nothing moves unless every element is allowed. The first pass
		// needs OPERATION_INSERT_ITEM on the target for items, and OPERATION_INSERT_CHILD for
		// groups from the same project; groups from another project are copied without a
		// permission check. Example: two items and one same-project group, dropped on a group that
		// allows item insertion but not child insertion, stop at the group and return false.
		boolean bPossible = true;
		for(IRvTreeTableComponent selectedData : selectedDatalist)
		{
			if(selectedData instanceof RvDEItem)
			{
				if(!destGsNode.getItemGroup().allowsOperation(RvDEItemGroup.OPERATION_INSERT_ITEM))
				{
					bPossible = false;
					break;
				}					
			}
			else if(selectedData instanceof RvGroupStructureNode)
			{
				final RvGroupStructureNode gsnode = (RvGroupStructureNode)selectedData;						
				// Projects are compared by reference, which decides between a move here and a copy
				// in the second pass.
				if(gsnode.getRelatedProject() == destGsNode.getRelatedProject()) // move
				{
					if(!destGsNode.getItemGroup().allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD))
					{
						bPossible = false;
						break;
					}
				}
			}
		}

		if(!bPossible)
			return false;

		// The flag stays raised while items and groups are moved or copied, so the group events
		// those calls fire are ignored by handleX instead of resynchronizing mid-loop; the table is
		// rebuilt once after the loop.
		setActionInitiator(true);
		for(IRvTreeTableComponent selectedData : selectedDatalist)
		{
			if(selectedData instanceof RvDEItem)
			{
				final RvDEItem castItem = (RvDEItem)selectedData;
				// The same condition the first pass checked, so it holds for every item that
				// reaches this point.
				if(destGsNode.getItemGroup().allowsOperation(RvDEItemGroup.OPERATION_INSERT_ITEM))
					RvDE.moveItem(castItem, destGsNode);
			}
			else if(selectedData instanceof RvGroupStructureNode)
			{
				final RvGroupStructureNode gsnode = (RvGroupStructureNode)selectedData;
				if(gsnode.getRelatedProject() != destGsNode.getRelatedProject()) // copy
					RvDE.copyGroup(gsnode, destGsNode, true, null, true, null);
				else
					destGsNode.structure().moveGroupNode(gsnode, destGsNode, false);
			}
		}
		setActionInitiator(false);
		// A single rebuild after the flag is lowered puts all the moved and copied rows in the
		// table at once.
		synchronizeHard();
		return true;
	}
	
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		try
		{
			// Event types fall into three groups: value-only changes repaint, structural changes
			// rebuild, and removals, additions and group changes have their own checks. Unlisted
			// types are ignored. Exceptions are logged here so they do not travel back to the code
			// that fired the event.
			switch(e.type())
			{
			case ITEM_ADDED:
			case ITEM_MOVED:
			case ITEM_REMOVED:
				handleItemStateChange(e); break;
			case ITEM_MODIFIED:
			case METADATA_SET_MODIFIED:
			case GROUP_MODIFIED_LIGHT:
				handleDataModification(); break;
			case GROUP_REMOVED:
			case GROUP_ACTIVE_MODIFIED:
			case STRUCTURE_MODIFIED:
			case STRUCTURE_RESET:
				handleStructure(e); break;
			case GROUP_ADDED:
				handleGroupAdded(e); break;				
			case GROUP_MODIFIED:
				handleGroupModified(e); break;
			case GROUP_COLOR_MODIFIED:
				handleGroupColorModified(); break;
			case GROUPS_REMOVED:
				handleGroupsRemoved(e); break;
			default: break;			
			}
		}
		catch(Exception e1)
		{
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}
	
	protected void handleGroupColorModified()
	{
		// A colour change leaves the rows as they are, so a repaint is enough and the tree is not
		// rebuilt.
		if(isActionInitiator())
			return;
		
		revalidate();
		repaint();
	}
	
	protected void handleStructure(RvGroupStructureEvent e)
	{
		if(isActionInitiator())
			return;
		
		// Removal, activation and structure events rebuild only when they carry a group-structure
		// node; events without one are ignored.
		RvGroupStructureNode gsnode = e.getGroupStructureNode();
		if ( gsnode == null )
			return;

		synchronizeHard();
	}
	
	protected void handleGroupModified(RvGroupStructureEvent e)
	{
		if(isActionInitiator())
			return;
		
		RvGroupStructureNode gsnode = e.getGroupStructureNode();
		if ( gsnode == null )
			return;
		
		// A light operation changes only how rows look and repaints later on the event thread; any
		// other change rebuilds the whole tree.
		if ( e.isLightOperation() )
			SwingUtilities.invokeLater(this::repaint);
		else
			synchronizeHard();
	}
	
	protected void handleGroupsRemoved(RvGroupStructureEvent e)
	{
		if(isActionInitiator())
			return;
		
		List<RvDEItemGroup> groups = e.getConcernedGroups();
		List<RvDEItem> items = e.getConcernedItems();
		// Rebuilds only when the event names at least one removed group or item.
		if(RvUtil.isNullOrEmpty(groups) && RvUtil.isNullOrEmpty(items))
			return;
			
		synchronizeHard();
	}
	
	protected void handleGroupAdded(RvGroupStructureEvent e)
	{
		if(isActionInitiator())
			return;
		
		RvGroupStructureNode gsnode = e.getGroupStructureNode();
		if(gsnode == null)
			return;

		try
		{
			// A failing rebuild after an addition is logged only at debug level, so onEventGroup
			// never sees it.
			synchronizeHard();
		}
		catch (Exception e1)
		{
			Rvlog.logger.debug(Rvlog.toString(e1));
		}
	}

	protected void handleDataModification()
	{
		if(isActionInitiator())
			return;
		
		// Row values changed but the tree shape did not, so a repaint is queued on the event
		// thread.
		SwingUtilities.invokeLater(this::repaint);
	}
	
	protected void handleItemStateChange(RvGroupStructureEvent e)
	{
		if(isActionInitiator())
			return;
		
		// An item that was added, moved or removed rebuilds the tree; events without an item are
		// ignored.
		RvDEItem item = e.item();
		if ( item == null ) 
			return;
			
		synchronizeHard();
	}
	
	///////////////////////
	// #region collapse()
	public void collapse(RvGroupStructureNode node)
	{
		// Collapses every descendant of the node first, even when the node has no row of its own,
		// then collapses the node and scrolls both it and the selected row into view.
		final RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableNode ttnode = model.getTreeTableComponentNode(node, null);
	
		// Collapsing the descendants first means that re-expanding this node later shows them
		// closed, instead of bringing back their earlier expanded state.
		collapseChildren(node);		
		if(ttnode == null)
			return;
		
 		TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
 		TreePath path = new TreePath(pathToRoot);
 		collapsePath(path);
 		
 		scrollPathToVisible(path);
 		scrollCellToVisible(getSelectedRow(), 0);
	}

	public void collapseChildren(RvGroupStructureNode gsnode)
	{
		// Works depth first, so the deepest groups are collapsed before their parents. A child
		// without a table node is skipped, but its own descendants have already been visited.
		if (gsnode.children() == null )
	       	return;

		for( RvGroupStructureNode child : gsnode.children() )
		{
			collapseChildren(child);
			
			final RvTreeTableModel model = getRvTreeTableModel();
			RvTreeTableNode ttnode = model.getTreeTableComponentNode(child, null);
						
			if(ttnode == null)
				continue;
 				
 			TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
 			TreePath path = new TreePath(pathToRoot);
 			collapsePath(path);
 			
 			scrollPathToVisible(path);
 			scrollCellToVisible(getSelectedRow(), 0);
		}
	}
	// #endregion
	///////////////////////
	
	/////////////////
	// #region event
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// Passes the tree selection on to the selection manager: several nodes go as a list, and
		// one node goes as its component. An empty selection does nothing here, because
		// mouseReleased handles clearing.
		List<RvTreeTableNode> selectedNodes = getSelectedNodes();
		if(selectedNodes.size() > 1)
			RvSelectionManager.getCurrent().onMultipleComponentsSelected(selectedNodes);
		else if(selectedNodes.size() == 1)
		{
			IRvTreeTableComponent data = getTreeTableComponent(selectedNodes.get(0));
			if(data == null)
				return;
			
			// The flag is raised while the selection manager reacts, so any group events it fires
			// do not make this browser rebuild in the middle of a selection.
			setActionInitiator(true);
			RvSelectionManager.getCurrent().onSingleComponentSelected(data);
			setActionInitiator(false);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		
		// Creating a group takes two steps. This command opens a text field that proposes the name
		// Groupe N+1, where N is the active data set's last group id; with a last id of 7 the
		// proposal is Groupe 8. The second branch handles the command named when the field is
		// built, with the field as the event source.
		if("NEW_GROUP_COMMAND".equals(actionCommand))
		{
      	   	IRvProject activeProject = RvSelectionManager.getActiveProject();
    	   	RvDE activeDE = activeProject.getDE();
    	   	final int currMaxId = activeDE.getDBGroupLastId_forUserPurpose();
  
    	   	RvComponentTextField textField = new RvComponentTextField(this, null, "processNewGroupCreation", 100, 0, "Groupe " + String.valueOf(currMaxId + 1) , 20, 300, 20, true);
    	   	
    	   	textField.setVisible(true);
		}
		else if("processNewGroupCreation".equals(actionCommand) && e.getSource() instanceof RvComponentTextField textField)
		{
			// The typed name becomes a new group under the active one.
			final RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup(true);
			activeGroup.getRelatedGroupStructure().createGroupStructureNode(textField.getText(), 0, activeGroup.id(), null);
		}
	}
		
	/**
	 * RvGroupBrowser::processSelectedElementDeletion()
	 */
	public void processSelectedElementDeletion()
	{
		// Nothing is deleted while the application is in create mode. Only the single selected
		// component is handled, and the method returns when there is none.
		if(m_appState.createMode())
			return;
		
		boolean bConfirm = false;
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
		if(data == null)
			return;
		
		// For an item, the method decides whether to delete just the selected vertex or the whole
		// item. It picks VERTEX when a vertex index is set, the vertex count is not one, and the
		// item is not point-like. Example: a four-vertex polyline with vertex 2 selected deletes
		// that vertex, while a single point deletes the item.
		if(data instanceof RvDEItem)
		{
			List<RvDEItem>	selectedItems = new ArrayList<>();
			selectedItems.add((RvDEItem)data);			

			String mode = "";
			if(selectedItems.size() == 1)
			{
				final RvDEItem item = selectedItems.get(0);
				if(item.selectedVertexIndex() != -1)
				{
					if( item.nbVertices()!= 1 && !item.isPointLike())
						mode = "VERTEX";
					else 
						mode = "ITEM";
				}
				else
					mode = "ITEM";
			}
			else
				mode = "ITEM";
			
			// Every deletion has two steps: the BEFORE_ operation returns a Boolean confirmation,
			// and the real operation runs only when that confirmation is true.
			if(mode.equals("VERTEX"))
			{
				bConfirm = (boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_VERTEX, selectedItems.get(0));
				if(bConfirm)
					m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_VERTEX, selectedItems.get(0));
			}
			else
			{
				bConfirm = (boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEMS, selectedItems);
				if(bConfirm)
					m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, selectedItems);
			}
		}
		else if(data instanceof RvGroupStructureNode)
		{
        	Rvlog.logger.debug("RvGroupStructure::processSelectedElementDeletion => group node");
			
		   	if(!(data instanceof RvGroupStructureNode))
				return;
		   	
			final RvGroupStructureNode grpNode = (RvGroupStructureNode)data;
			// Group deletion passes its arguments in a configuration manager, with the group node
			// under GROUP NODE and FORCE DELETION set to false, and the same object goes to both
			// the confirmation call and the deletion call.
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("GROUP NODE", grpNode);
			mgr.setConfigurationItem("FORCE DELETION", false);
			bConfirm = (boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEM_GROUP, mgr);
			if(bConfirm)
				m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
		}
	}
	// #endregion
	/////////////////
	
	
	
	////////////////
	// #REF TREETABLE interface
	// #region treeTable extends
	@Override
	protected RvTreeTableCustomRenderer getCustomRenderer(RvConfigurationManager iconManagerMtx, RvConfigurationManager resourceManager, String customType, String concernedFldName, List<String> iconOrders) 
	{
		RvTreeTableCustomRenderer treeTableCellRenderer;
		
		// The customGroup type, matched without regard to case, gets the group renderer, whose
		// icon is looked up in the resource manager under the key Point at 16 pixels. Without a
		// resource manager that icon is null. Every other type gets the plain custom renderer.
		if("customGroup".equalsIgnoreCase(customType))
		{
			ImageIcon groupIcon = null;
			if(resourceManager != null)
				groupIcon = RvIconHelper.setImageIcon("", resourceManager.getString("Point", "icons/treetable/point"), 16);
			
			treeTableCellRenderer = new RvTreeTableGroupCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, groupIcon, 500);
		}
		else
			treeTableCellRenderer = new RvTreeTableCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, 500);
		
		return treeTableCellRenderer;
	}
	
	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() 
	{
		// Supplies the group-structure layout from the project manager, or null when there is no
		// current project manager.
		RvProjectManager projectManager = RvProjectManager.getCurrent();		
		if(projectManager == null)
			return null;
		return projectManager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
	};

	@Override
	protected Runnable whenTableUpdateDone()
	{
		// Once the table has been rebuilt, the current single selection is expanded and scrolled
		// into view. The flag is raised meanwhile, and the finally block lowers it even if
		// scrolling throws. Nothing happens when there is no tree selection model.
		return () ->
		{
			final TreeSelectionModel selectionModel = getTreeSelectionModel();
			if(selectionModel == null)
				return;
			
			setActionInitiator(true);
			try
			{
				expandAndScrollToCurrentSingleSelection();
			}
			finally
			{
				setActionInitiator(false);
			}
		};
	}
	
	@Override
	protected IRvTreeTableComponent getCurrentlySingleSelectedDataConcerningMe()
	{
		// Maps the application selection to a row in this table. It starts with the selected
		// group's structure node; a selected item replaces that with its first visible node, which
		// is either that group's structure node or the item itself. If that node is neither, the
		// group result, which may be null, is kept.
		IRvTreeTableComponent selectedDataThatConcernsMe = null;
		
		final RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
		final RvDEItemGroup selectedItemGroup = RvSelectionManager.getSelectedGroup();
		
		if(selectedItemGroup != null)
			selectedDataThatConcernsMe = selectedItemGroup.getGroupStructureNode();
		
    	if(selectedItem == null )
    		return selectedDataThatConcernsMe;

    	// the first visible node of the item is either its group or the item itself
    	final RvDENode node = selectedItem.getFirstVisibleNode();
		if(node instanceof RvDEItemGroup)
		{
			final RvDEItemGroup group = (RvDEItemGroup)node;
			selectedDataThatConcernsMe = group.getGroupStructureNode();
		}
		else if(node instanceof RvDEItem)
		{
			final RvDEItem item = (RvDEItem)node;
			selectedDataThatConcernsMe = item;
		}
		
		return selectedDataThatConcernsMe; 
	}
	// #endregion
	////////////////
	
	
	
	////////////
	// #EVENTS
	// #region other event captures
	@Override
	public void projectAdded(RvEvent event) {}
	
	@Override
	public void projectRemoved(RvEvent event) {}
	
	@Override
	public void projectUpdated(RvGenericEvent event) {}
	
	@Override
	public void projectUnloaded(RvProjectEvent event)
	{
        // Unloading a project removes its groups from the tree, which needs a full rebuild.
        synchronizeHard();
    }
	
	@Override
	public void projectIsActiveModified(RvGenericEvent event)
	{
		// Changing the active project does not change the rows, so the table is only redrawn.
		revalidate();
		repaint();
	}
	
	@Override
	public void projectsLoaded(RvGenericEvent event){
		// Newly loaded projects add their groups to the tree, which needs a full rebuild.
		synchronizeHard();
	}
	
	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
        // Every selection event type returns without doing anything; selection reaches the table
        // through the static acknowledgeSelectionModification instead.
        RvSelectionEvent.SelectionEventType type = event.type();
       	switch(type)
        {
        default:
        	return;
        }
	}
	
	/**
	 * RvGroupBrowser::acknowledgeSelectionModification
	 * @param event
	 * @param treeTableWithItems
	 * @param restrictedToTheseClassIds
	 * @param fieldName
	 */
	public static void acknowledgeSelectionModification(RvSelectionEvent event, 
			RvTreeTable treeTableWithItems, List<Integer> restrictedToTheseClassIds, String fieldName)
	{
		// Builds the list of selected groups' structure nodes first and then the selected items,
		// and passes it with fieldName to the given tree table. Items are filtered by class id
		// only when the restriction list is non-empty, and groups are never filtered. Example: a
		// restriction of [3] with items of class 3 and 5 keeps only the first item. The list stays
		// null when nothing is selected.
		if(treeTableWithItems == null || event == null)
			return;
		
		final Collection<RvDEItem> currentlySelectedItems = event.getCurrentItems();
		final Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentGroups();
		List<IRvTreeTableComponent> elemsCurrentlySelected = null;
		
		if(!RvUtil.isNullOrEmpty(currentlySelectedGroups))
		{
			if(elemsCurrentlySelected == null)
				elemsCurrentlySelected = new ArrayList<IRvTreeTableComponent>();

			for(RvDEItemGroup group : currentlySelectedGroups)
				elemsCurrentlySelected.add(group.getGroupStructureNode());
		}

		if(!RvUtil.isNullOrEmpty(currentlySelectedItems))
		{
			if(elemsCurrentlySelected == null)
				elemsCurrentlySelected = new ArrayList<IRvTreeTableComponent>();
			
			if(!RvUtil.isNullOrEmpty(restrictedToTheseClassIds))
			{
				for(RvDEItem item : currentlySelectedItems)
				{
					if(restrictedToTheseClassIds.contains(item.classId()))
						elemsCurrentlySelected.add(item);
				}
			}
			else
			{
				elemsCurrentlySelected.addAll(currentlySelectedItems);
			}
		}

		treeTableWithItems.acknowledgeSelectionModification(elemsCurrentlySelected, fieldName);
	}
	
	@Override
	public void mouseReleased(MouseEvent event)
	{
		Point mousePosition = event.getPoint();
		
		if(mousePosition != null)
		{
			// A plain left click on a row, without Ctrl or Shift, switches back to single
			// selection, undoing the multiple-interval mode that keyPressed turns on. Changing the
			// selection mode of a JTable clears its selection, so the clicked row's path is
			// selected again afterwards.
			if(event.getButton() == MouseEvent.BUTTON1 && !event.isControlDown() && !event.isShiftDown())
			{
		        if(getSelectedNodeForLocation(mousePosition) != null)
		        {
		        	if(getSelectionMode() != ListSelectionModel.SINGLE_SELECTION)
		        	{
		        		int selectedRow = rowAtPoint(mousePosition);

		        		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		        		getTreeSelectionModel().setSelectionPath(getPathForRow(selectedRow));
		        	}
		        }
			}
		}
		
        // This runs for every mouse button: when no rows are left selected, the selection manager
        // is told that nothing is selected.
        final int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 0 )
    		RvSelectionManager.getCurrent().selectElement(null);
	}
	
	@Override
	public void keyPressed(KeyEvent event)
	{
		// Holding Ctrl or Shift switches to multiple-interval selection. The current row is
		// selected again afterwards, because changing the mode clears the JTable selection.
		if(event.isControlDown() || event.isShiftDown())
		{
			if(getSelectionMode() != ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
			{
				int selectedRow = getSelectedRow();
				setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				
				if(selectedRow > -1)
					setRowSelectionInterval(selectedRow, selectedRow);
			}
		}
		else
		{
			final IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
			if(data == null)
				return;

			int keyCode = event.getKeyCode();
			// With a single selected component, the left arrow collapses the selected row's path
			// and the right arrow expands it; other keys do nothing here.
			switch(keyCode)
			{
			case KeyEvent.VK_LEFT:
				collapsePath(getPathForRow(getSelectedRow()));
				break;
			case KeyEvent.VK_RIGHT:
				expandPath(getPathForRow(getSelectedRow()));
				break;
			}
		}
	}
	
	@Override
	protected IRvMenuProvider getSelectionMenuProvider(List<RvTreeTableNode> selectedNodes)
	{
		// An empty selection gives no menu, and a single node uses the base provider. With several
		// nodes, DE elements are used directly, group nodes are replaced by their item groups, and
		// any other component is left out.
		if(RvUtil.isNullOrEmpty(selectedNodes))
			return null;
		
		if(selectedNodes.size() == 1)
			return super.getSelectionMenuProvider(selectedNodes);
			
		// multi selection
		final List<RvDEElement> elements = new ArrayList<RvDEElement>();
		for(RvTreeTableNode node : selectedNodes)
		{
			IRvTreeTableComponent comp = getTreeTableComponent(node);
			if(comp instanceof RvDEElement)
			{
				RvDEElement elem = (RvDEElement)comp;
				elements.add(elem);
			}
			else if(comp instanceof RvGroupStructureNode)
			{
				final RvGroupStructureNode groupSN = (RvGroupStructureNode)comp;
				elements.add(groupSN.getItemGroup());
			}
		}
		
		return new MultiElementsMenuProvider(elements);
	}
	
	/**
	 * Wraps several elements so one contextual menu can act on all of them; the menu has no items
	 * when either the application state or its menu manager is missing.
	 */
	private static class MultiElementsMenuProvider extends RvDEMultiElements implements IRvMenuProvider
	{
		public MultiElementsMenuProvider(List<RvDEElement> elements)
		{
			super(elements);
		}
		
		@Override
		public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e)
		{
			final RvAppState appState = RvAppState.getCurrent();
			final RvContextualMenuManager contextualMenuManager = appState != null ? appState.contextualMenuManager() : null;
			return contextualMenuManager != null ? contextualMenuManager.getContextualMenuItems_multiDEElements(e) : null;
		}
	}
	
	/**
	 * Global AWT listener. The pointer's screen position is converted to the parent component, because
	 * the event's own point is relative to whatever component raised it.
	 */
	@Override
	public void eventDispatched(AWTEvent event)
	{
		// Only mouse presses are checked. A press whose pointer, converted into the parent's
		// coordinates, falls outside the parent's bounds clears this table's selection, while
		// presses inside the parent keep it.
		AWTEvent awtEvent = event;
		
		// clear the selection when the mouse is pressed outside of the parent component
		if(awtEvent instanceof MouseEvent)
		{
			final MouseEvent mouseEvent = (MouseEvent)awtEvent;
			if(mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
			{
				Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
				SwingUtilities.convertPointFromScreen(mouseLocation, getParent());
				if(!getParent().contains(mouseLocation))
					clearSelection();
			}
		}
	}
	
	// #endregion
	////////////
}
