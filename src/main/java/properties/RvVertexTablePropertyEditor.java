package properties;

import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.jogamp.vecmath.Tuple3d;

import tuples.Points.Point3d;

import util.gen.RvUtil;
import util.units.RvUtilUnits;

/**
 * Shows a list of vertices as a table of their coordinates; selecting a row selects the vertex on
 * the provider.
 */
public class RvVertexTablePropertyEditor extends RvTablePropertyEditor {

	public RvVertexTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);
	}

	@Override
	protected JTable createTable() {
		DefaultTableModel model = new DefaultTableModel(new Object[] { "#", "X", "Y", "Z" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				informProvider(getValueFromGUI());
		});
		return table;
	}

	@Override
	protected void informGUI(PM_Helper.ListAction action) {
		if (action == null || !(action.value() instanceof List<?> list))
			return;
		DefaultTableModel model = (DefaultTableModel) m_table.getModel();
		model.setRowCount(0);
		for (int i = 0; i < list.size(); i++) {
			Tuple3d pt = RvUtil.getTuple3d(list.get(i));
			// a vertex of the project's data, shown in the user's frame and unit
			Point3d p = (pt == null) ? null : IRvProject.fromProjectDataToDestReal(new Point3d(pt), RvProjectManager.getRelatedProject(getProvider()), null);
			model.addRow(new Object[] { i, p != null ? RvUtilUnits.metersToUser(p.x) : null, p != null ? RvUtilUnits.metersToUser(p.y) : null,
					p != null ? RvUtilUnits.metersToUser(p.z) : null });
		}
		int iSel = action.getIndex();
		if (iSel >= 0 && iSel < list.size())
			m_table.setRowSelectionInterval(iSel, iSel);
	}

	/**
	 * A plain list from the provider is shown whole, with its selection when it is a
	 * {@link PM_Helper.PropertyList}.
	 */
	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider() {
		Object value = getValueDirectFromProvider();
		if (value instanceof PM_Helper.ListAction action)
			return action;
		if (value instanceof PM_Helper.PropertyList<?> list)
			return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, list, list.getSelectedIndex());
		if (value instanceof List<?> list)
			return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, list);
		return null;
	}
}
