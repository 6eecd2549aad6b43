package util.components.dialogs;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * OK/Cancel dialog showing a message and one check box for each option; {@link #show} gives the
 * state of the boxes when OK is pressed.
 */
public class RvMultiCheckBoxDialog {

	private final String m_title;
	private final boolean m_bModal;
	private final String m_message;
	private final Component m_parent;

	public RvMultiCheckBoxDialog(String title, boolean bModal, String message, Component parent) {
		m_title = title;
		m_bModal = bModal;
		m_message = message;
		m_parent = parent;
	}

	/**
	 * Shows the options, checked as given.
	 * @return the checks, in the order of the options, or null when cancelled
	 */
	public Boolean[] show(String[] options, Boolean[] checks) {
		JPanel panel = new JPanel(new MigLayout("wrap 1", "[grow]", ""));
		if (m_message != null && !m_message.isBlank())
			panel.add(new JLabel("<html>" + m_message.replace("\n", "<br>") + "</html>"));
		JCheckBox[] boxes = new JCheckBox[options.length];
		for (int i = 0; i < options.length; i++) {
			boxes[i] = new JCheckBox(options[i], i < checks.length && Boolean.TRUE.equals(checks[i]));
			panel.add(boxes[i]);
		}

		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(m_parent, m_title);
		dialog.setModal(true);
		dialog.setVisible(true);
		dialog.dispose();
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
			return null;

		Boolean[] result = new Boolean[options.length];
		for (int i = 0; i < options.length; i++)
			result[i] = boxes[i].isSelected();
		return result;
	}
}
