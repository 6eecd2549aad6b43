/*
 * A modal dialog that asks which of a fixed list of families to export and whether to export into
 * an existing template. The constructor builds one checkbox per family, all ticked at first, and
 * keeps them by family name. showDialog blocks until OK, Cancel or the window's close button hides
 * the dialog, then returns the code stored by close. Closing only hides the dialog, so the same
 * instance keeps its ticks between exports, and the getters read them after showDialog returns.
 */
package orys.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.RvTranslation;

/**
 * Options of the export of the anchor plates results: the families to export and whether they go
 * into an existing template file. The choices are kept from one export to the next.
 */
public class RvDACOptionsDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * The checkboxes appear in this order, because the map below keeps insertion order.
	 */
	private static final String[] s_families = { "PLATINE ANCRAGE", "SLEEVE", "EARTHING TERMINAL" };

	private final Map<String, JCheckBox> m_familyBoxes = new LinkedHashMap<>();
	private final JCheckBox m_templateBox = new JCheckBox(RvTranslation.getString("RvDACOptionsDialog.exportIntoTemplate"));
	/**
	 * Starts as CANCEL so that the window's close button, which only hides the dialog and never
	 * calls close, reads as a cancel.
	 */
	private int m_result = JOptionPane.CANCEL_OPTION;

	public RvDACOptionsDialog(Component owner)
	{
		// The owner is the component itself when it is a window, else the window that contains it.
		super(owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner), RvTranslation.getString("RvElementGCFrame.ttc.export"), ModalityType.APPLICATION_MODAL);
		JPanel families = new JPanel(new GridLayout(0, 1));
		families.setBorder(BorderFactory.createTitledBorder(RvTranslation.getString("RvDACOptionsDialog.families")));
		for (String family : s_families)
		{
			JCheckBox box = new JCheckBox(family, true);
			m_familyBoxes.put(family, box);
			families.add(box);
		}
		JButton ok = new JButton(RvTranslation.getString("System.OK"));
		ok.addActionListener(e -> close(JOptionPane.OK_OPTION));
		JButton cancel = new JButton(RvTranslation.getString("System.Cancel"));
		cancel.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(families, BorderLayout.NORTH);
		getContentPane().add(m_templateBox, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}

	private void close(int result)
	{
		m_result = result;
		setVisible(false);
	}

	/**
	 * Shows the dialog until it is closed.
	 * @return JOptionPane.OK_OPTION, or CANCEL_OPTION when cancelled or closed
	 */
	public int showDialog(Component parent)
	{
		// Reset before each showing so that an OK from an earlier export does not survive a later
		// close by the window button.
		m_result = JOptionPane.CANCEL_OPTION;
		setLocationRelativeTo(parent);
		// Blocks here, since the dialog is application modal, until close or the close button
		// hides it.
		setVisible(true);
		return m_result;
	}

	public boolean isFamilySelected(String family)
	{
		JCheckBox box = m_familyBoxes.get(family);
		// A family name that is not in the list gives false rather than failing.
		return box != null && box.isSelected();
	}

	public boolean isExportIntoExistingTemplate()
	{
		return m_templateBox.isSelected();
	}
}
