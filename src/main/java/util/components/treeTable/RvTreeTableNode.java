package util.components.treeTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

import rv3D.NotNull;

import util.logging.Rvlog;

public class RvTreeTableNode extends AbstractMutableTreeTableNode {
	private String[] m_fieldNames;  // en este array se almacenan qué campos de este nodo se usan, y a qué columna se deben asociar

	// Creates a node.
	public RvTreeTableNode(final RvTreeTableUserObject ttuo, final String[] fieldNames) {
		super(ttuo);
		// The array is copied so that later changes by the caller don't alter the columns. A null
		// array gives a node with no columns.
		m_fieldNames=fieldNames!=null?fieldNames.clone():new String[]{};	// asigna una copia de la lista de campos a mostrar por esta tabla
	}

	// Returns the number of available columns.
	@Override
	public int getColumnCount() {
		return m_fieldNames.length;
	}


	// Returns the value to be displayed for column 'columnIndex'.
	@Override
	public Object getValueAt(final int columnIndex) {
		final RvTreeTableUserObject userObj=getTreeTableUserObject();

		Object val=null;
		try {
			// Any failure returns null after being logged. This covers an index beyond the field
			// names, a missing user object or an error from the component.
			val = userObj.getFieldValue(m_fieldNames[columnIndex]);
		} catch (final Exception e) {
			Rvlog.logger.error(e);
		}
		return val;
	}

	/**
	 * Devuelve una lista de hijos que puede modificarse mientras se recorre.
	 */
	@Override
	protected List<MutableTreeTableNode> createChildrenList() {
		// Iterators work on a snapshot, so children can be added or removed during a traversal
		// without ConcurrentModificationException. Each change copies the whole list.
		return new CopyOnWriteArrayList<MutableTreeTableNode>();
	}

	/**
	 * Devuelve el objeto de usuario de este nodo como {@link RvTreeTableUserObject}.
	 */
	public RvTreeTableUserObject getTreeTableUserObject() {
		// A user object of another type makes this throw ClassCastException.
		return (RvTreeTableUserObject) getUserObject();
	}

	/**
	 * Determina si este nodo está dentro o es hijo (directo o indirecto) de alguno de los nodos seleccionados.
	 *
	 * @param selectedNodes es la lista de nodos seleccionados que se estudia.
	 */
	public boolean isInsideOrChildOf(final @NotNull List<RvTreeTableNode> selectedNodes) {
		// Walks up through RvTreeTableNode parents and returns false at the root or at a parent of
		// another type.
		if (selectedNodes.contains(this))
			return true;

		final TreeTableNode parent=this.getParent();
		if (parent instanceof RvTreeTableNode) {
			final RvTreeTableNode node=(RvTreeTableNode) parent;
			return ((RvTreeTableNode) parent).isInsideOrChildOf(selectedNodes);
		} else
			return false;
	}
}
