package app.annotation;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;

import rv3D.Nullable;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;

/** The tree table of the annotations of the annotation structure: it follows the changes of
 * their names and icons and can be filtered by name. */
public class RvAnnotationBrowser extends RvTreeTable implements RvAnnotationStructureListener
{
	/** the conditions offered by the filter box of the annotation browser */
	public static final String[] defaultAnnotationBrowserFilterConditions = {
		"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
	};

	public RvAnnotationBrowser (RvTreeTableModel model, TreeCellRenderer cellRenderer, int tableRowHeight)
	{
		super(model, cellRenderer, tableRowHeight);
	}

	/** @return the annotation of the first selected row, or null */
	public @Nullable RvAnnotationStructureNode getSelectedAnnotation ()
	{
		List<RvTreeTableNode> nodes = getSelectedNodes();
		if (nodes == null || nodes.isEmpty()) return null;
		IRvTreeTableComponent comp = getTreeTableComponent(nodes.get(0));
		return comp instanceof RvAnnotationStructureNode node ? node : null;
	}

	@Override
	public void annotationStructureNodeNameModified (RvAnnotationStructureEvent e) { SwingUtilities.invokeLater(this::repaint); }

	@Override
	public void annotationStructureNodeIconModified (RvAnnotationStructureEvent e) { SwingUtilities.invokeLater(this::repaint); }
}
