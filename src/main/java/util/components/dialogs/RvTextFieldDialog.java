/*
 * A modal dialog asks for one labeled line of text inside a JOptionPane with "Ok" and "Annuler"
 * buttons, sized 300x150 and placed near the parent. While shown, it registers in the application
 * state as a key-event consumer, and it deregisters on hide or close. Callers read statusIsOk and
 * getValue after it hides.
 */
package util.components.dialogs;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import view.gen.IEventConsumer;

public class RvTextFieldDialog extends JDialog implements ActionListener, PropertyChangeListener, IEventConsumer {

	private static final String btnOkStr = "Ok";
	private static final String btnCancelStr = "Annuler";

	private JOptionPane optionPane;

	public JOptionPane optionPane() {
		return optionPane;
	}

	private boolean bStatusIsOk = false;

	public boolean statusIsOk() {
		return bStatusIsOk;
	}

	private Object[] options = { btnOkStr, btnCancelStr };

	public String getValue() {
		return textField.getText();
	}

	private JTextField textField;
	private JLabel lblNewLabel;

	public RvTextFieldDialog(Window parent, Component parentComponent, String initialValue, String title,
			String label) {
		super(parent, ModalityType.APPLICATION_MODAL);
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setResizable(false);
		setTitle(title);

		// A null component counts as 0x0, so parentSize is never null and setLocationRelativeTo
		// always runs; with a null component that centers the dialog on screen.
		Dimension parentSize = parentComponent != null ? parentComponent.getSize() : new Dimension(0, 0);
		if (parentSize != null) {
			setLocationRelativeTo(parentComponent);
		}
		// Sets the size to 300x150 at half the parent component's width and height, for example
		// (400,300) for an 800x600 component; when a parent window is given, the end of the
		// constructor moves the dialog relative to it.
		setBounds(parentSize.width / 2, parentSize.height / 2, 300, 150);

		JPanel panel = new JPanel();
		// One 398px column and three rows, where row 0 stays empty, the label is on row 1 and the
		// field sits on a fixed 30px row 2.
		panel.setLayout(new MigLayout("", "[398px]", "[][][30px:n:30px]"));

		lblNewLabel = new JLabel(label);
		panel.add(lblNewLabel, "cell 0 1");

		textField = new JTextField(15);
		// String.valueOf turns a null initial value into the text "null".
		textField.setText(String.valueOf(initialValue));
		textField.selectAll();
		panel.add(textField, "cell 0 2,grow");

		// On force la présence d'une icône vide
		Image image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

		optionPane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
				new ImageIcon(image), options, options[0]);

		setContentPane(optionPane);
		// On close, the listener deregisters the consumer first, then sets CLOSED_OPTION, which
		// leaves the status false.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				RvAppState.getCurrent().removeConsumer(RvTextFieldDialog.this);
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				RvAppState.getCurrent().pushConsumer(RvTextFieldDialog.this);
				// Selecting all on every show lets typing replace the initial text straight away.
				textField.selectAll();
			}
		});
		optionPane.addPropertyChangeListener(this);
		if (parent != null) {
			setLocationRelativeTo(parent);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		if (isVisible() && (e.getSource() == optionPane)
				&& (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
			Object value = optionPane.getValue();

			// Only the "Ok" string sets the status; "Annuler" and CLOSED_OPTION do not.
			if (value instanceof String && btnOkStr.equals((String) value)) {
				bStatusIsOk = true;
			}
			RvAppState.getCurrent().removeConsumer(this);
			setVisible(false);
		}

	}

	@Override
	public void setVisible(boolean value) {
		if (value) {
			RvAppState.getCurrent().pushConsumer(this);
		} else {
			RvAppState.getCurrent().removeConsumer(this);
		}
		super.setVisible(value);
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Claims every key event whether or not the dialog is shown, since it is registered as a
		// consumer only while visible.
		return true;
	}

}
