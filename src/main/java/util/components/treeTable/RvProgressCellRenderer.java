package util.components.treeTable;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a task progress column (a value in percent) of a {@link RvTreeTable} as a progress bar.
 * A row without a value shows an empty cell.
 */
public class RvProgressCellRenderer extends JProgressBar implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final RvTreeTable m_table;

	public RvProgressCellRenderer(RvTreeTable table)
	{
		super(0, 100);
		m_table = table;
		setStringPainted(true);
		setBorderPainted(false);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JTable owner = table != null ? table : m_table;
		setBackground(isSelected ? owner.getSelectionBackground() : owner.getBackground());
		if (!(value instanceof Number progress))
		{
			setValue(0);
			setString("");
			return this;
		}
		int val = Math.max(0, Math.min(100, progress.intValue()));
		setValue(val);
		setString(val + " %");
		return this;
	}
}
