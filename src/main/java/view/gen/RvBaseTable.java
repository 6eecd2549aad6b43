package view.gen;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * A read-only table over a DefaultTableModel whose columns are named by a header; a column may be
 * hidden (kept in the model, shown with no width).
 */
public class RvBaseTable extends JTable {
	private static final long serialVersionUID = 1L;

	public RvBaseTable() {
		super(new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
	}

	/** Sets the columns of the table to the header, with no row. */
	public void createTable(String[] header) {
		DefaultTableModel model = getModel();
		model.setRowCount(0);
		model.setColumnIdentifiers(header);
	}

	@Override
	public DefaultTableModel getModel() {
		return (DefaultTableModel) super.getModel();
	}

	/** Hides the columns of the indices (their width is 0; they stay in the model). */
	public void setColumInvisible(int[] columnIndices) {
		for (int index : columnIndices) {
			if (index < 0 || index >= getColumnModel().getColumnCount()) continue;
			TableColumn col = getColumnModel().getColumn(index);
			col.setMinWidth(0);
			col.setMaxWidth(0);
			col.setPreferredWidth(0);
			col.setResizable(false);
		}
	}
}
