/*
 * Keeps a Swing tree-table model in step with a hierarchical structure of user objects, and
 * filters that structure by a boolean condition tree off the event thread. filter starts a
 * FilterTask that builds a pruned copy of the reference structure on a pool thread. onFilterResult
 * checks the task's generation number against a shared counter and queues a rebuild on the event
 * thread. There setStructure swaps the root and applies an expansion strategy, and endUpdateTask
 * restores widths, renderers and cursor. Each new task and each accepted result bumps the counter
 * m_lastFilterTask, so every later step can tell when newer work has superseded it.
 */
package util.components.treeTable;

import decision.RvBooleNode;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Holds two structures: m_structure copies what is shown, and m_referenceStructure is the
 * unfiltered source that every filter pass reads. Two lists of expanded components survive root
 * replacement because they are matched to new nodes by equals on the component, not by node
 * identity.
 */
public class RvTreeTableModel extends DefaultTreeTableModel {
	
	/**
	 * Column widths captured by setStructure before the root is replaced; endUpdateTask reads them
	 * once and then clears the field.
	 */
	private int[] m_widths;
	/**
	 * Constant true, so this flag never skips the deferred update in onFilterResult.
	 */
	private static final boolean DO_EXPAND_STRAT = true;
	/**
	 * Fallback for applyWidths when no widths were captured: the first visible column gets 250 and
	 * the rest get 75.
	 */
	private static final int[] DEFAULT_WIDTHS = new int[] {250};
	
	
	/**
	 * Chooses which rows setStructure opens after rebuilding the root; EXPAND_ALL falls back to
	 * APPLY_CURRENT above LIMIT_NODES_TO_EXPAND nodes.
	 */
	public enum ExpandStrategy{
		EXPAND_ALL,
		COLLAPSE_ALL,
		APPLY_REFERENCE,
		APPLY_CURRENT,
	}
	

	
	/**
	 * Generation counter shared by the pool threads and the event thread; a step whose remembered
	 * value differs from the current one stops.
	 */
	private AtomicInteger m_lastFilterTask = new AtomicInteger(0);
	/**
	 * Set when filter is requested with a non-null condition, before the result is shown.
	 */
	private boolean m_bIsFiltered = false;
	private String[] m_headings;
	private String[] m_fieldNames;
	
	public String[] getHeadings()                            { return m_headings; }
	public String[] getFieldNames()                          { return m_fieldNames; }

	private RvTreeTableUserObjectStructure m_structure;
	private RvTreeTableUserObjectStructure m_referenceStructure;

	/**
	 * Copy-on-write lists, so setStructure can iterate them on the event thread while other code
	 * adds or removes entries.
	 */
	private List<IRvTreeTableComponent> m_currentExpandedObjects = new CopyOnWriteArrayList<IRvTreeTableComponent>();  
	private List<IRvTreeTableComponent> m_referenceExpandedObjects = new CopyOnWriteArrayList<IRvTreeTableComponent>();
	
	/**
	 * Condition of the latest filter request, null when unfiltered; onFilterResult also uses it to
	 * pick a default strategy.
	 */
	private RvBooleNode m_conditionTree = null;
	public RvBooleNode conditionTree() { return m_conditionTree; }

	public boolean isFiltered()                              { return m_bIsFiltered; }
	
	/**
	 * True only while the future chained for the latest request is unfinished; onFilterResult
	 * nulls the field just before rebuilding, so this reads false from then on.
	 */
	public boolean isFiltering() {
		if(m_currentFilterTask != null  &&  !m_currentFilterTask.isDone())
			return true;
		return false;
	}
	
	public RvTreeTableUserObjectStructure structure() { return m_structure; }
	
	public List<IRvTreeTableComponent> getCurrentExpandedObjects() { return m_currentExpandedObjects; }
	private RvTreeTableUserObjectStructure getReferenceStructure() { return m_referenceStructure; }
	 
	/**
	 * The displayed root is built from dataTree itself, while the two stored structures are
	 * clone() results, separate objects from dataTree.
	 */
	public RvTreeTableModel(RvTreeTableUserObjectStructure dataTree, String[] tableStructure) {
		super ( dataTree.toTreeTableNode(RvTreeTableHelper.getFieldNamesArray(tableStructure)), RvTreeTableHelper.getHeadings(tableStructure) );
		m_fieldNames = RvTreeTableHelper.getFieldNamesArray(tableStructure);
		m_headings = RvTreeTableHelper.getHeadingsArray(tableStructure);
		m_structure = dataTree.clone();
		m_referenceStructure = dataTree.clone();
	}

	public RvTreeTableModel(RvTreeTableUserObjectStructure dataTree, List<String> headings, List<String> fieldNames) {
		super ( makeStringArray(dataTree, fieldNames), headings);
		m_fieldNames = fieldNames.toArray(new String[fieldNames.size()]);
		m_headings = headings.toArray(new String[fieldNames.size()]);
		m_structure = dataTree.clone();
		m_referenceStructure = dataTree.clone();	}
	
	/**
	 * Unlike the other constructors, stores both structures exactly as given, without cloning.
	 */
	public RvTreeTableModel(RvTreeTableUserObjectStructure dataTreeReference, RvTreeTableUserObjectStructure dataTree, List<String> headings, List<String> fieldNames) {
		super ( makeStringArray(dataTree, fieldNames), headings);
		m_fieldNames = fieldNames.toArray(new String[fieldNames.size()]);
		m_headings = headings.toArray(new String[fieldNames.size()]);
		m_structure = dataTree;
		m_referenceStructure = dataTreeReference;	}

	/**
	 * Static so that it can run inside the super(...) call, before any field is set.
	 */
	private static RvTreeTableNode makeStringArray(RvTreeTableUserObjectStructure dataTree, List<String> fieldNames) {
		return dataTree.toTreeTableNode(fieldNames.toArray(new String[fieldNames.size()]));
	}


	/**
	 * Duplicates by equals are ignored; these remembered components drive APPLY_CURRENT in
	 * setStructure.
	 */
	public void addExpandedObject(IRvTreeTableComponent obj) {
		if ( !m_currentExpandedObjects.contains(obj) ) {
			m_currentExpandedObjects.add(obj);
		}
	}

	public void removeExpandedObject(IRvTreeTableComponent obj) {
		if ( m_currentExpandedObjects.contains(obj) ) {
			m_currentExpandedObjects.remove(obj);
		}
	}
	
	/**
	 * Same as the current list, but consulted by APPLY_REFERENCE, the strategy removeFilter uses.
	 */
	public void addReferenceExpandedObject(IRvTreeTableComponent obj) {
		if ( !m_referenceExpandedObjects.contains(obj) ) {
			m_referenceExpandedObjects.add(obj);
		}
	}

	public void removeReferenceExpandedObject(IRvTreeTableComponent obj) {
		if ( m_referenceExpandedObjects.contains(obj) ) {
			m_referenceExpandedObjects.remove(obj);
		}
	}
	
	/**
	 * Refills the existing reference object in place instead of replacing the field, so its
	 * identity is kept. Passing the same instance skips the copy but still prunes and recounts.
	 */
	public void setReferenceStructure(RvTreeTableUserObjectStructure ref) {
		if(ref != m_referenceStructure) {
			m_referenceStructure.removeAllObjects();
			m_referenceStructure.removeAllSubTrees();
			if(ref.getObjects() != null )
				for(RvTreeTableUserObject obj : ref.getObjects() )
					m_referenceStructure.addObject(obj);
			if(ref.getSubTrees() != null )
				for(RvTreeTableUserObjectStructure subTree : ref.getSubTrees())
					m_referenceStructure.addSubTree(subTree);
		}
		// Drops remembered reference expansions whose component ref no longer contains; removals
		// are collected first and applied after the loop.
		if(!m_referenceExpandedObjects.isEmpty()) {
			ArrayList<Object> expandedObjectsToRemove = new ArrayList<Object>();
			for (Object obj : m_referenceExpandedObjects) {
				RvTreeTableUserObjectStructure ttuo = ref.getByUserData(obj);
				if(ttuo == null)
					expandedObjectsToRemove.add(obj);
			}
			for(Object obj : expandedObjectsToRemove)
				m_referenceExpandedObjects.remove(obj);
		}
		
		// Refreshes the cached node count that setStructure compares with LIMIT_NODES_TO_EXPAND.
		m_referenceStructure.calculateSize();

	}
	
	
	/**
	 * Depth-first pre-order search from startingThere, or from the root when it is null, comparing
	 * each node's component with equals. The first match wins, null data matches the first node
	 * with no component, and null means no match. setStructure runs this once per remembered
	 * expansion, so cost grows with tree size times list length.
	 */
	public RvTreeTableNode getTreeTableComponentNode(IRvTreeTableComponent data, RvTreeTableNode startingThere) {
		RvTreeTableNode startingNode = null;
		
		if ( startingThere == null ) startingNode = (RvTreeTableNode)this.getRoot();
		else                         startingNode = startingThere;

		RvTreeTableUserObject currObj = startingNode.getTreeTableUserObject();
		IRvTreeTableComponent currObjData = currObj.getTreeTableComponent();
		
		if ( data == null ) {
			if ( currObjData == null ) {
				return startingNode;
			}
		}
		else {
			if ( currObjData != null && currObjData.equals(data) ) {
				return startingNode;
			}
		}
		
		
		RvTreeTableNode foundNodeStartingAtChild = null;
		for ( Enumeration e = startingNode.children() ; e.hasMoreElements() ;) {
			RvTreeTableNode child = (RvTreeTableNode) e.nextElement();
			foundNodeStartingAtChild = getTreeTableComponentNode(data,  child);
			if ( foundNodeStartingAtChild != null ) {
				return foundNodeStartingAtChild;
			}
		}
		
		return null;
		
	}

	/**
	 * The component must exist under startingThere; the result is null when the match is the root.
	 */
	public RvTreeTableNode getTreeTableComponentParentNode(IRvTreeTableComponent data, RvTreeTableNode startingThere) {
		RvTreeTableNode node = getTreeTableComponentNode(   data,  startingThere);
		return (RvTreeTableNode) node.getParent();
	}

	/**
	 * Same pre-order search, keyed on a named field; an error reading the field is logged and
	 * counts as a mismatch. A null field value never matches, even when fieldValue is null.
	 */
	public RvTreeTableNode getNodeByUserObjectFieldValue(String fieldName, Object fieldValue, RvTreeTableNode startingThere) {
		RvTreeTableNode root = null;
		
		if ( startingThere == null ) root = (RvTreeTableNode)this.getRoot();
		else                         root = startingThere;

		RvTreeTableUserObject currObj = root.getTreeTableUserObject();
		if(currObj != null) {
			Object val = null;
			try {
				val = currObj.getFieldValue(fieldName);
			} catch (Exception e1) {
				Rvlog.logger.error(e1);
			}
			if (val != null) {
				if ( val.equals(fieldValue) || (val == fieldValue ) ) {
					return root;
				}
			}
		}

		RvTreeTableNode foundNodeStartingAtChild = null;
		for ( Enumeration e = root.children() ; e.hasMoreElements() ;) {
			RvTreeTableNode child = (RvTreeTableNode) e.nextElement();
			foundNodeStartingAtChild = getNodeByUserObjectFieldValue(fieldName, fieldValue,  child);
			if ( foundNodeStartingAtChild != null ) {
				return foundNodeStartingAtChild;
			}
		}
		
		return null;
		
	}

	/**
	 * Inserts tree's own object at atThisLocation under there, then its objects, then its
	 * sub-trees recursively, numbered in that order. For example, two objects and one sub-tree
	 * land at indexes 0, 1 and 2. Each step goes through insertNodeInto, so the table is notified.
	 */
	public void insertTree(RvTreeTableUserObjectStructure tree, RvTreeTableNode there, int atThisLocation) {
		RvTreeTableUserObject newTTUO = tree.getMe();
		
		List<RvTreeTableUserObject> objects = tree.getObjects();
		List<RvTreeTableUserObjectStructure> subTrees = tree.getSubTrees();
		
		RvTreeTableNode newNode = new RvTreeTableNode(newTTUO, getFieldNames());
		this.insertNodeInto(newNode, there, atThisLocation);
		
		int index = 0;
		if ( objects != null ) {
			for ( RvTreeTableUserObject obj : objects ) {
				RvTreeTableNode objNode = new RvTreeTableNode(obj, getFieldNames());
				
				this.insertNodeInto(objNode, newNode, index);
				++index;
			}
		}
		if ( subTrees != null ) {
			for ( RvTreeTableUserObjectStructure subTree: subTrees ) {
				insertTree(subTree, newNode, index);
				++index;
			}
		}
		
	}
	
	/**
	 * Replaces the node of thisPart's component with a freshly built subtree. The rebuilt node
	 * goes in at index 0 of the old parent, not at its former position. The component must be
	 * present and must not be the root.
	 */
	public void recalculate(RvTreeTableUserObjectStructure thisPart) {
		Rvlog.logger.debug("recalculate");
		
		RvTreeTableNode relatedNode = getTreeTableComponentNode(thisPart.getMe().getTreeTableComponent(), null);
		RvTreeTableNode parent = (RvTreeTableNode) relatedNode.getParent();
	
		this.removeNodeFromParent(relatedNode);
		
		RvTreeTableNode newChild = thisPart.toTreeTableNode(this.getFieldNames());
		insertNodeInto(newChild, parent, 0);
		
	}


	
// -----------------------


	public synchronized void setStructure(RvTreeTableUserObjectStructure struct, ExpandStrategy expStrat, RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel) {
		// Rebuilds the displayed tree from struct, then opens rows according to expStrat. It stops
		// early whenever the generation counter moves.
		long timeStart = System.currentTimeMillis ();
		List<String> timeNames = new LinkedList<String>();
		List<Long> times = new LinkedList<Long>();
				
		RvTreeTableNode thisRoot = (RvTreeTableNode) this.getRoot();
		// A different counter value later means a newer filter started, so the remaining expansion
		// work is abandoned.
		int start = m_lastFilterTask.get();

		
		if ( struct == null )
			return;
		
		// Widths are read from the live columns, so widths set by the user survive the rebuild.
		int[] widths = new int[parentTable.getColumns().size()];
		List<TableColumn> cols = parentTable.getColumns();
		int i=0;
		for (TableColumn col : cols)
			widths[i++] = col.getPreferredWidth();
		
		if(widths[0] < 160) widths[0]=160;  // first column at least 160 wide
		m_widths = widths;

		RvTreeTableNode newRoot = struct.toTreeTableNode(m_fieldNames);
		// The new root keeps the old root's user object, so the root row's content stays the same
		// across rebuilds.
		newRoot.setUserObject(thisRoot.getUserObject());
		
		this.setRoot( newRoot );
		applyRenderers(parentTable);
		
		m_structure = struct.clone();
		m_structure.calculateSize();
		
		boolean skipExpansion = false;
		
		ArrayList<RvTreeTableNode> nodesToBeKeptExpanded = null;
		
		switch (expStrat) {
		case EXPAND_ALL:
			// Tests the unfiltered count first: a small full tree gets expandAll. Otherwise rows
			// are expanded one by one. Expanding row 0 turns its children into rows 1 and up, so
			// stepping through as many row indexes as there are nodes also reaches rows that
			// earlier expansions revealed.
			if(m_referenceStructure != null  &&  m_referenceStructure.getCachedTotalNodes() < LIMIT_NODES_TO_EXPAND) {
				parentTable.expandAll();
				skipExpansion = true;
				break;
			}
			if(m_structure.getCachedTotalNodes() < LIMIT_NODES_TO_EXPAND) {
				int max = m_structure.getCachedTotalNodes();
				for (int row = 0; row < max ; row++) {
					parentTable.expandRow(row);
				}
				break;
			}
			// too many nodes: fall through and apply the current expansions
		case APPLY_CURRENT:
			// Maps remembered components to nodes of the new tree; components the filter removed
			// are simply skipped.
			for ( IRvTreeTableComponent obj : m_currentExpandedObjects ) {
				RvTreeTableNode node = getTreeTableComponentNode(obj, null);
				if ( node != null ) {
					if ( nodesToBeKeptExpanded == null ) {
						nodesToBeKeptExpanded = new ArrayList<RvTreeTableNode>();
					}
					
					nodesToBeKeptExpanded.add(node);
				}
			}
			break;
		case APPLY_REFERENCE:
			for ( IRvTreeTableComponent obj : m_referenceExpandedObjects ) {
				RvTreeTableNode node = getTreeTableComponentNode(obj, null);
				if ( node != null ) {
					if ( nodesToBeKeptExpanded == null ) {
						nodesToBeKeptExpanded = new ArrayList<RvTreeTableNode>();
					}
					
					nodesToBeKeptExpanded.add(node);
				}
			}
			break;
		case COLLAPSE_ALL:
			parentTable.collapseAll();
			skipExpansion = true;
			break;
		}

		// Superseded by a newer filter while the strategy ran; leave the table as it is.
		if( start != m_lastFilterTask.get() )
			return;
		
		if( !skipExpansion ) {
			// Apply expansions from the expand strategy
			if( start != m_lastFilterTask.get() )
				return;
			// Collapses everything first so that only the remembered paths end up open. When no
			// remembered component was found, current expansions stay as they are.
			if ( nodesToBeKeptExpanded != null ) {
				parentTable.collapseAll();
				try {
					expandNodes(nodesToBeKeptExpanded, parentTable);
				} catch (Exception ex) {
					Rvlog.logger.error("RvTreeTable expandNodes, null atrribute?");
				}
			}
			
			// Runs after the remembered expansions, so top-level children end up open whatever the
			// strategy.
			if(bAlwaysExpandAtRootLevel) {
				if( !expandAtRootLevel(parentTable, start) )
					return;
			}
		}
	
		if(!timeNames.isEmpty()) {
			long timeBefore = timeStart;
			for(i=0; i<timeNames.size(); i++) {
				String name = timeNames.get(i);
				long time = times.get(i);
				Rvlog.logger.debug(">>> " +  name +" : "+ (time-timeBefore) );
				Rvlog.logger.debug(" (total : "+ (time-timeStart) +")" );
				timeBefore = time;
			}
			Rvlog.logger.debug(" ===================");
		}
	}
	
	
	/**
	 * Expands each direct child of the root and checks the counter after each one. Returning false
	 * tells setStructure that a newer filter took over.
	 */
	private boolean expandAtRootLevel(RvTreeTable parentTable, int start) {
		
		RvTreeTableNode rootNode = (RvTreeTableNode)getRoot();
		if(rootNode != null) {
			Enumeration children = rootNode.children();
			if(children!=null) {
				while (children.hasMoreElements()) {
					RvTreeTableNode child = (RvTreeTableNode) children.nextElement();
		
					TreeTableNode[] pathToRoot = getPathToRoot(child);
					TreePath path = new TreePath(pathToRoot);
					try {
						parentTable.expandPath(path);
					}
					catch (Exception ex) {
						Rvlog.logger.error("RvTreeTable expandPath, null atrribute?");
					}
					
					if( start != m_lastFilterTask.get() )
						return false;
				}
			}
		}
		
		return true;
	}

	
	/**
     * 'end Update Task', Specific task asserted at the end of the gui update
     * @param parentTable table whose widths, renderers and cursor are restored
     */
	private void endUpdateTask(RvTreeTable parentTable) {
		// The widths are copied to a local and the field is cleared before queuing, because the
		// lambda runs later. The queued tasks run on the event thread in order: widths, renderers,
		// the caller's callback, then the cursor, so the callback sees the final layout.
		int[] widths = m_widths;
		m_widths = null;
		SwingUtilities.invokeLater(() -> { applyWidths(parentTable, widths); });
		SwingUtilities.invokeLater(() -> { applyRenderers(parentTable); });
		if(m_runWhenFinished != null)
			SwingUtilities.invokeLater(m_runWhenFinished);
		SwingUtilities.invokeLater(() -> { parentTable.setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); });
	}
	
	
	/**
	 * Walks all columns, hidden ones included, and the index counts hidden ones too. Visible
	 * column i gets widths[i], or 75 past the array's end; with DEFAULT_WIDTHS and three visible
	 * columns that gives 250, 75 and 75.
	 */
	private static void applyWidths(RvTreeTable parentTable, int[] widths) {
		if(widths == null)
			widths = DEFAULT_WIDTHS;

		if ( widths != null ) {
			TableColumnModelExt columnModel = (TableColumnModelExt)parentTable.getColumnModel(); 
			List<TableColumn> allColumnsList = columnModel.getColumns(true);
			for(int i=0; i<allColumnsList.size(); i++) {
				TableColumn c = allColumnsList.get(i);
				TableColumnExt colext = (TableColumnExt)c;
				if(colext!=null)
					if(colext.isVisible()) {
		 				int width = i < widths.length ? widths[i] : 75;  //column width
		 				colext.setPreferredWidth(width);
					}
			}
			parentTable.setColumnModel(columnModel);
		}
	}


	/**
	 * Configuration entries map a column index to a renderer, and indexes beyond the column count
	 * are skipped. setStructure calls this right after setRoot, and endUpdateTask queues it again.
	 */
	private static void applyRenderers(RvTreeTable parentTable) {
		TableColumnModelExt columnModel = (TableColumnModelExt)parentTable.getColumnModel();

		RvConfigurationManager tableCellRendererManager = parentTable.getTableCellRendererManager(); 
		Set<Map.Entry<Object, Object>> set = tableCellRendererManager.getiterableSet();
		for(Map.Entry<Object, Object> entry : set) {
			int columnIndex = (Integer) entry.getKey();
			DefaultTableCellRenderer cellRenderer = (DefaultTableCellRenderer) entry.getValue();
			if(cellRenderer != null && columnIndex < columnModel.getColumnCount() ) {
				try {
					TableColumn tableCol = columnModel.getColumn(columnIndex);
					if(tableCol != null)
						tableCol.setCellRenderer(cellRenderer);
				}
				catch(Exception e) {
					 Rvlog.logger.error("RvTreeTable: unable to set renderer to column "
							 + (String)tableCellRendererManager.getConfigurationItemArguments(columnIndex) 
							 +"\n"+ Rvlog.toString(e));
				}
				
			}
		}
	
	}

	/**
	 * Expands each kept node's path, then walks every node below the root and collapses any node
	 * not in the list. contains compares by equals linearly, so cost grows with kept count times
	 * node count.
	 */
	private void expandNodes(ArrayList<RvTreeTableNode> nodesToBeKeptExpanded, RvTreeTable parentTable) {
		for ( RvTreeTableNode node : nodesToBeKeptExpanded ) {
			if ( node != null ) {
				TreeTableNode[] pathToRoot = getPathToRoot(node);
				TreePath path = new TreePath(pathToRoot);
				parentTable.expandPath(path);
			}
		}
		
		RvTreeTableNode thisRoot = (RvTreeTableNode) this.getRoot();
		for ( Enumeration e = thisRoot.children() ; e.hasMoreElements() ;) {
			RvTreeTableNode child = (RvTreeTableNode) e.nextElement();
			propagateCollapse(child, nodesToBeKeptExpanded, parentTable);
		}
		
	}
	
	
	/**
	 * Pre-order recursion; the root itself is never collapsed because expandNodes starts at its
	 * children.
	 */
	private void propagateCollapse(RvTreeTableNode startingHere, ArrayList<RvTreeTableNode> nodesToBeKeptExpanded, RvTreeTable parentTable) {
		if ( ! nodesToBeKeptExpanded.contains(startingHere) ) {
			TreeTableNode[] pathToRoot = getPathToRoot(startingHere);
			TreePath path = new TreePath(pathToRoot);
			parentTable.collapsePath(path);
		}
		for ( Enumeration e = startingHere.children() ; e.hasMoreElements() ;) {
			RvTreeTableNode child = (RvTreeTableNode) e.nextElement();
			propagateCollapse(child, nodesToBeKeptExpanded, parentTable);
		}

	}
 
// -----------------------
	
	@Deprecated
	public void filter(RvBooleNode conditionTree, RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant) {
		// Same as the overload below but with no completion callback.
		filter(conditionTree, parentTable, null, bAlwaysExpandAtRootLevel, bKeepAllChildrenIfCompliant, null);
	}


	public void filter(RvBooleNode conditionTree, RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant, Runnable runWhenFinished) {
		filter(conditionTree, parentTable, null, bAlwaysExpandAtRootLevel, bKeepAllChildrenIfCompliant, runWhenFinished);
	}

	private void filter(RvBooleNode conditionTree, RvTreeTable parentTable, ExpandStrategy strat, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant, Runnable runWhenFinished) {
		// A null condition restores reference expansions, while a real condition expands
		// everything (subject to the node limit).
		if(strat == null)
			strat = (conditionTree == null) ? ExpandStrategy.APPLY_REFERENCE : ExpandStrategy.EXPAND_ALL;

		m_conditionTree = conditionTree;
		m_runWhenFinished = runWhenFinished;
		// Wait cursor, reset by the last task endUpdateTask queues.
		parentTable.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		m_bIsFiltered = conditionTree != null;
		
		// Cancelling the previous chained stage makes isFiltering false but does not interrupt its
		// background work; a late result is still rejected by the id check.
		if ( m_currentFilterTask != null  &&  ! m_currentFilterTask.isDone() )
			m_currentFilterTask.cancel(true);
		// exceptionally turns a failed FilterTask into a null result. thenAcceptAsync runs
		// onFilterResult on the default async pool, not on the event thread.
		m_currentFilterTask = new FilterTask(m_referenceStructure, conditionTree, strat, parentTable, bKeepAllChildrenIfCompliant, bAlwaysExpandAtRootLevel)
							  				.exceptionally(t -> null)
							  				.thenAcceptAsync(this::onFilterResult);
	}

	public synchronized void onFilterResult(FilterResult result) {
		// Example: filters A and B start, giving ids 1 and 2. A's result has id 1 while the
		// counter is 2, so it is dropped. B's is accepted, the counter goes to 3, and the queued
		// update runs only if it is still 3.
		int idStart = m_lastFilterTask.get();
		if(result != null  &&  result.getTaskId() != idStart) {
			return;
		}
		
		// This second increment voids any earlier deferred update still queued. The callback below
		// runs only while newId is still current, on the event thread, where the tree reads the model.
		final int newId = m_lastFilterTask.incrementAndGet();
		SwingUtilities.invokeLater(() -> {
			int idNow = m_lastFilterTask.get();
        	if(newId != idNow  ||  result == null) {
        		return;
        	}
			// Only a FilterTask built with no strategy would leave it null here; then a null
			// condition keeps current expansions.
			if(DO_EXPAND_STRAT  &&  result != null) {
				ExpandStrategy strat = result.getExpandStrategy();
				if(strat == null)
					strat = (m_conditionTree == null) ? ExpandStrategy.APPLY_CURRENT : ExpandStrategy.EXPAND_ALL;
				
				// Cleared before rebuilding so isFiltering reports false during and after the
				// update.
				m_currentFilterTask = null;
				// When a result carries no data, the reference structure is shown.
				setStructure(result.m_data == null ? getReferenceStructure() : result.m_data, strat, result.parentTable(), result.alwaysExpandAtRootLevel());
		
				if( newId == idNow  &&  result != null ) {
					endUpdateTask(result.parentTable());
				}
			}
        });
	}
	
	public void removeFilter(RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel) {
		// Clears the condition, shows the unfiltered reference tree with reference expansions, and
		// keeps whole subtrees of matching nodes.
		filter(null, parentTable, ExpandStrategy.APPLY_REFERENCE, bAlwaysExpandAtRootLevel, true, null);
	}

// -----------------------
	private CompletableFuture<Void> m_currentFilterTask;
	private Runnable m_runWhenFinished;
	
	/**
	 * Above this many nodes EXPAND_ALL does not expand row by row.
	 */
	private static final int LIMIT_NODES_TO_EXPAND = 20000;
	
	/**
	 * A future completed with the pruned structure. The constructor takes the next generation id
	 * and starts the filtering on the default async pool at once.
	 */
	class FilterTask extends CompletableFuture<FilterResult> implements Consumer<RvTreeTableUserObjectStructure> {
		public final boolean m_alwaysExpandAtRootLevel;
		public final RvTreeTable m_parentTable;
		public final int m_id;
		
		private ExpandStrategy m_strategy;
		
		FilterTask(RvTreeTableUserObjectStructure reStructure, RvBooleNode conditionTree, ExpandStrategy strat, RvTreeTable parentTable, boolean bKeepAllChildrenIfCompliant, boolean bAlwaysExpandAtRootLevel) {
			m_id = m_lastFilterTask.incrementAndGet();
			m_parentTable = parentTable;
			m_strategy = strat;
			m_alwaysExpandAtRootLevel = bAlwaysExpandAtRootLevel;
			// The field m_referenceStructure is read when the work runs, not when the task is
			// built.
			CompletableFuture.supplyAsync(() -> {return cloneFilteredSubTree(m_referenceStructure, conditionTree, parentTable.getTreeSelectionModel(), bKeepAllChildrenIfCompliant);})
					.thenAccept(this);
		}
		
		@Override
		public void accept(RvTreeTableUserObjectStructure data) {
			// A null pruned tree becomes an empty structure, so onFilterResult shows an empty
			// table instead of falling back to the reference.
			if(data == null)
				data = new RvTreeTableUserObjectStructure();
			this.complete(new FilterResult(this, data));
		}
	}
	
	/**
	 * Pairs the pruned data with its task, which supplies id, strategy, table and root-expansion
	 * flag.
	 */
	class FilterResult {
		private final FilterTask m_task;
		public final RvTreeTableUserObjectStructure m_data;
		
		public RvTreeTable parentTable() { return m_task.m_parentTable; }
		public boolean alwaysExpandAtRootLevel() { return m_task.m_alwaysExpandAtRootLevel; }
		
		FilterResult(FilterTask from, RvTreeTableUserObjectStructure data) {
			m_task = from;
			m_data = data;
		}
		public int getTaskId() { return m_task.m_id; }
		public ExpandStrategy getExpandStrategy() { return m_task.m_strategy; }
	}
	
// -----------------------	
	
	/**
	 * Determine if node is a valid TreeTableNode for use with the current tree model.
	 */
	private boolean isValidTreeTableNode(Object node) {
		// Walks up the parent chain and is true only if it reaches the current root by identity,
		// so nodes from a replaced tree give false.
		boolean result = false;
		
		if (node instanceof TreeTableNode) {
			TreeTableNode ttn = (TreeTableNode) node;
			
			while (!result && (ttn != null)) {
				result = (ttn == root);
				ttn = ttn.getParent();
			}
		}
		return result;
	}


	// ----------------	

	@Override
	public Object getValueAt(Object node, int column) {
		// Nodes of a replaced tree, still rendered during a rebuild, yield null instead of
		// reaching the superclass.
		if( ! isValidTreeTableNode(node) )
			return null;
		else {
			try { return super.getValueAt(node, column); }
			catch ( IllegalArgumentException e ) {
				Rvlog.logger.error(e);
				return null; 
			}
		}
	}
	
// -----------------------	
	
	public void addTreeTableUserObjects(ArrayList<RvTreeTableUserObject> objs, RvTreeTableNode currentParentNode) {
		// Adds straight to the parent node rather than through insertNodeInto, so the model fires
		// no insertion events for them.
		if ( objs != null ) {
			for ( RvTreeTableUserObject obj : objs ) {
				RvTreeTableNode node = new RvTreeTableNode(obj, m_fieldNames);
				currentParentNode.add(node);
			}
		}
	}
	
	/**
	 * Builds a pruned copy that shares the user objects. For example, group G with objects a
	 * (matches) and b (does not) becomes G holding only a. A group with no matching content
	 * survives only if its own object matches; it is then copied whole when
	 * bKeepAllChildrenIfCompliant is set, or kept empty otherwise.
	 */
	public RvTreeTableUserObjectStructure cloneFilteredSubTree(RvTreeTableUserObjectStructure subTree, RvBooleNode conditionTree, TreeSelectionModel currentSelectionModel, boolean bKeepAllChildrenIfCompliant) {
		RvTreeTableUserObject uo = subTree.getMe();
		boolean bAtLeastOneChildIsOk = false;
		RvTreeTableUserObjectStructure clone = new RvTreeTableUserObjectStructure();
		clone.setMe(uo);
		if ( subTree.getObjects() != null ) {
			for ( RvTreeTableUserObject obj : subTree.getObjects() ) {
					if ( obj.verifyFilterConditions(conditionTree) ) {
						bAtLeastOneChildIsOk = true;
						clone.addObject(obj);
					}
			}
		}
		if ( subTree.getSubTrees() != null ) {
			for ( RvTreeTableUserObjectStructure child : subTree.getSubTrees() ) {
				RvTreeTableUserObjectStructure childClone = cloneFilteredSubTree(child, conditionTree, currentSelectionModel, bKeepAllChildrenIfCompliant);
				if ( childClone != null ) {
					bAtLeastOneChildIsOk = true;
					clone.addSubTree(childClone);
				}
			}
		}
		// Once any descendant matches, this node's own condition and the keep-all flag are not
		// consulted, so non-matching siblings are dropped.
		if ( bAtLeastOneChildIsOk ) {
			return clone;
		}
		else {
			boolean bMyUOisOK = uo.verifyFilterConditions(conditionTree);
			if ( bMyUOisOK ) {
				if ( bKeepAllChildrenIfCompliant ) {
					clone = cloneSubTree(subTree);
				}
				return clone;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Full structural copy, with every object and sub-tree at every depth, sharing the same user
	 * objects.
	 */
	public RvTreeTableUserObjectStructure cloneSubTree(RvTreeTableUserObjectStructure subTree) {
		RvTreeTableUserObject uo = subTree.getMe();
		RvTreeTableUserObjectStructure clone = new RvTreeTableUserObjectStructure();
		clone.setMe(uo);
		if ( subTree.getObjects() != null ) {
			for ( RvTreeTableUserObject obj : subTree.getObjects() ) {
					clone.addObject(obj);
			}
		}
		if ( subTree.getSubTrees() != null ) {
			for ( RvTreeTableUserObjectStructure child : subTree.getSubTrees() ) {
				RvTreeTableUserObjectStructure childClone = cloneSubTree(child);
				if ( childClone != null ) {
					clone.addSubTree(childClone);
				}
			}
			return clone;
		}
		else {
			return clone;
		}
	}
	
// -----------------------	
	
	public String getMyDescription(boolean bWithObjects) {
		// Lines come from appendDescription starting at indent 0 and are joined with newlines.
		if ( m_structure == null ) return "NOT INITIALIZED";
		else {
			List<String> lines = new ArrayList<String>();
			int indent = 0;
			m_structure.appendDescription(lines, bWithObjects, indent);

			return String.join("\n", lines);
		}
	}

	
	
}
