package search;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;

import properties.IProperty;

import util.config.RvCustomProperty;
import util.gen.RvUtil;

/**
 * Read-only table of search results. The first two columns are Path and Project until resetColumns
 * replaces the column list.
 */
public class SearchTableModel extends AbstractTableModel {

	private List<IProperty> m_columnNames;
	private final List<RvDEElement> m_resultList;
	private final String PATH_KEY = "Path";
	private final String PROJECT_KEY = "Project";
	public List<RvDEElement> getResultList() {
		return m_resultList;
	}

	public SearchTableModel(List<RvDEElement> resultrows, Stream<IProperty> columnNames) {
		m_resultList = new ArrayList<>();
		// The toString override makes getColumnName show the key as the header.
		RvCustomProperty propPath = new RvCustomProperty(PATH_KEY) {
			@Override public String toString() {
				return getKey();
			}
		}; RvCustomProperty propProject = new RvCustomProperty(PROJECT_KEY) {
			@Override public String toString() {
				return getKey();
			}
		};
		// Copied into an ArrayList because Stream.toList is unmodifiable, and
		// addColumns/removeColumns change this list.
		this.m_columnNames = new ArrayList<>(Stream.concat(List.of(propPath, propProject).stream(), columnNames).toList()); 
		
		// A null or empty result list gives an empty model; the caller's list itself is never
		// stored.
		if (!RvUtil.isNullOrEmpty(resultrows))
			m_resultList.addAll(resultrows);
	}
	
	public RvDEElement getSearchResultItemAt(int rowIndex) {
		// An index at or past the end gives null; a negative index still throws.
		if (m_resultList.size() <= rowIndex) {
			return null;
		}
		return m_resultList.get(rowIndex);
	}

	/**
	 * Returns the number of rows in the model. A
	 * <code>JTable</code> uses this method to determine how many rows it should
	 * display. This method should be quick, as it is called frequently during
	 * rendering.
	 *
	 * @return the number of rows in the model
	 * @see #getColumnCount
	 */
	@Override
	public int getRowCount() {
		return m_resultList.size();
	}

	/**
	 * Returns the number of columns in the model. A
	 * <code>JTable</code> uses this method to determine how many columns it should
	 * create and display by default.
	 *
	 * @return the number of columns in the model
	 * @see #getRowCount
	 */
	@Override
	public int getColumnCount() {
		return m_columnNames.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return m_columnNames.get(columnIndex).toString();
	}

	/**
	 * Returns the value for the cell at <code>columnIndex</code> and
	 * <code>rowIndex</code>.
	 *
	 * @param rowIndex    the row whose value is to be queried
	 * @param columnIndex the column whose value is to be queried
	 * @return the value Object at the specified cell
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (m_resultList.isEmpty())
			return null;
		IProperty property = m_columnNames.get(columnIndex);
		RvDEElement element = m_resultList.get(rowIndex);
		// The fixed columns are found by key, not by position, so they still work after columns
		// are added or removed.
		if (property.equalsKey(PATH_KEY)) {
			String path = "";
			// An item without a group shows an empty path, as do element types other than items
			// and groups.
			if (element instanceof RvDEItem item) {
				if(item.getGroup() != null)
					path = item.getPath(true);
			}
			else if(element instanceof RvDEItemGroup group) {
				path = group.path();
			}
			return path;
		}
		else if (property.equalsKey(PROJECT_KEY)) {
			return element.getRelatedProject().name();
		}
		return element.getValueAsString(property);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		throw new UnsupportedOperationException("This method is not supported and should not be used.");
	}

	public void addRows(List<RvDEElement> rows) {
		int firstRow = m_resultList.size();
		// firstRow is the old size: with 5 rows, adding 3 fires an insert for rows 5 to 7.
		if (rows.size()>0 && m_resultList.addAll(rows)) {
			this.fireTableRowsInserted(firstRow, m_resultList.size()-1);
		}
	}
	public void addColumns(List<IProperty> cols) {
		if(cols.size()>0 && m_columnNames.addAll(cols)) {
			this.fireTableStructureChanged();
		}
	}
	public void removeColumns(List<IProperty> cols) {
		if (cols.size() > 0) {
			// The structure event fires even when none of the columns were present.
			m_columnNames.removeAll(cols);
			this.fireTableStructureChanged();
		}
	}
	public void addRow(RvDEElement row) {
		int firstRow = m_resultList.size();
		if (m_resultList.add(row)) {
			this.fireTableRowsInserted(firstRow, m_resultList.size()-1);
		}
	}
	public void removeRow(int rowIndex) {
		// The row is removed before the event, so listeners see the new row count.
		m_resultList.remove(rowIndex); this.fireTableRowsDeleted(rowIndex, rowIndex);
	}

	/**
	 * 
	 * @param rowIndex
	 * @param colType
	 * @return an object. For the path column, the path of the {@link RvDEItem}
	 *         or {@link RvDEItemGroup}; for the project column, the name of the
	 *         related project; otherwise the element's value as a string.
	 */
	public Object getValueAt(int rowIndex, IProperty colType) {
		RvDEElement element = m_resultList.get(rowIndex);
		if (colType.equalsKey(PATH_KEY)) {
			
			String path = "";
			if (element instanceof RvDEItem item) {
				path = (item).getPath(true);
			} else if (element instanceof RvDEItemGroup group) {
				path = group.path();
			}
			return path;
		} else if (colType.equalsKey(PROJECT_KEY)) {
			return element.getRelatedProject().name();
		} else
			return (m_resultList.isEmpty()) ? null : element.getValueAsString(colType);
	}

	public void clearData() {
		if(m_resultList.size()>0)
			m_resultList.clear();
		// This fires even when the list was already empty.
		this.fireTableDataChanged();
	}

	public void resetColumns(List<IProperty> newColumnNames) {
		// The list is copied, so later add/remove calls leave the caller's list unchanged.
		m_columnNames = new ArrayList<IProperty>(newColumnNames);
		this.fireTableStructureChanged();
	}

}
