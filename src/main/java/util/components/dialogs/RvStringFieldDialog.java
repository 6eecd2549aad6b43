/*
 * A modal dialog asks for one string in a text field shown inside a JOptionPane with "Ok" and
 * "Annuler" buttons. The caller builds it, shows it (this blocks), then reads statusIsOk and
 * updatedValue after any button or the close box hides it.
 */
package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RvStringFieldDialog extends JDialog implements ActionListener, PropertyChangeListener {

	private JOptionPane optionPane;

	public JOptionPane optionPane() {
		return optionPane;
	}

	private boolean bStatusIsOk = false;

	public boolean statusIsOk() {
		return bStatusIsOk;
	}

	private String btnOkStr = "Ok";
	/**
	 * The buttons are plain strings, and propertyChange compares the chosen value to btnOkStr.
	 */
	private Object[] options = { btnOkStr, "Annuler" };
	private String value = "";

	/**
	 * Returns the field's current text whether or not OK was chosen, so callers check statusIsOk
	 * first.
	 */
	public String updatedValue() {
		return textField.getText();
	}

	private JTextField textField;

	public RvStringFieldDialog(Frame aFrame, String initialValue, String title) {
		super(aFrame, true);

		setTitle(title);

		JPanel panel = new JPanel();
		BorderLayout layout = new BorderLayout();
		panel.setLayout(layout);

		textField = new JTextField(15);
		textField.setText(initialValue);
		panel.add(textField, "Center");

		// On force la présence d'une icône vide
		Image image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

		optionPane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
				new ImageIcon(image), options, options[0]);

		setContentPane(optionPane);
		// Closing does not dispose the window; the listener below sets CLOSED_OPTION, which
		// propertyChange turns into a hide, so the instance stays reusable.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {

			}
		});
		optionPane.addPropertyChangeListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		// Only value changes from this option pane while the dialog is shown end it.
		if (isVisible() && (e.getSource() == optionPane)
				&& (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
			Object value = optionPane.getValue();

			// "Annuler" or the Integer CLOSED_OPTION leaves the status false.
			if (value instanceof String && btnOkStr.equals((String) value)) {
				bStatusIsOk = true;
			}

			setVisible(false);
		}
	}
}
