package util.components.dialogs;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * OK/Cancel dialog showing a message and one slider for each value, each within its range;
 * {@link #show} gives the values when OK is pressed.
 */
public class RvMultiSliderDialog {

	private final String m_title;
	private final boolean m_bModal;
	private final String m_message;
	private final Component m_parent;

	public RvMultiSliderDialog(String title, boolean bModal, String message, Component parent) {
		m_title = title;
		m_bModal = bModal;
		m_message = message;
		m_parent = parent;
	}

	/**
	 * Shows one slider for each title, from its start value, between its min and max values.
	 * @return the values, in the order of the titles, or null when cancelled
	 */
	public Integer[] show(String[] titles, Integer[] startValues, Integer[] minValues, Integer[] maxValues) {
		JPanel panel = new JPanel(new MigLayout("wrap 1", "[grow]", ""));
		if (m_message != null && !m_message.isBlank())
			panel.add(new JLabel(m_message));
		RvSingleSliderPanel[] sliders = new RvSingleSliderPanel[titles.length];
		for (int i = 0; i < titles.length; i++) {
			sliders[i] = new RvSingleSliderPanel(titles[i], minValues[i], maxValues[i], startValues[i]);
			panel.add(sliders[i], "growx");
		}

		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(m_parent, m_title);
		dialog.setModal(true);
		dialog.setVisible(true);
		dialog.dispose();
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
			return null;

		Integer[] result = new Integer[titles.length];
		for (int i = 0; i < titles.length; i++)
			result[i] = sliders[i].getValue();
		return result;
	}
}
