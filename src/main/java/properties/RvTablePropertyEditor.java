package properties;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows a list property as a table; the rows and their selection go between the table and the
 * provider as {@link PM_Helper.ListAction}s.
 */
public abstract class RvTablePropertyEditor extends RvPropertyEditor<PM_Helper.ListAction> {
	protected JTable m_table;

	protected RvTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);
	}

	@Override
	protected PM_TableFieldDescriptor getDescriptor() {
		return (PM_TableFieldDescriptor) super.getDescriptor();
	}

	/**
	 * @return the table, created once, which the subclass fills.
	 */
	protected abstract JTable createTable();

	@Override
	protected JComponent createComponent() {
		if (m_table == null)
			m_table = createTable();
		JScrollPane pane = new JScrollPane(m_table);
		pane.setPreferredSize(new Dimension(100, 150));
		// a few rows stay readable however tight the panel
		pane.setMinimumSize(new Dimension(100, 80));
		listenToMouseEventsFrom(m_table);
		return pane;
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		accept(get());
	}

	/**
	 * @return the selection of the table.
	 */
	@Override
	public PM_Helper.ListAction getValueFromGUI() {
		return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.SELECT_INDEX, null, m_table.getSelectedRow());
	}
}
