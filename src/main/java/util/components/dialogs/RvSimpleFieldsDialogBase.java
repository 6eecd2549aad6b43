/*
 * An abstract base for modal dialogs whose fields are supplied by subclasses and wrapped in a
 * JOptionPane with translated OK and Cancel buttons. The required order is constructor, then
 * create(), which calls buildPanel and wires the listeners, then show, then read statusIsOk once
 * the dialog is hidden. While shown, the dialog registers itself in the application state as a
 * key-event consumer and claims every key event, and it removes itself on hide or close. The
 * property-provider methods report no properties.
 */
package util.components.dialogs;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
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
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import properties.IProperty;
import properties.IRvPropertyProvider;

import util.RvTranslation;

import view.gen.IEventConsumer;

abstract public class RvSimpleFieldsDialogBase extends JDialog
		implements ActionListener, PropertyChangeListener, IEventConsumer, IRvPropertyProvider {
	protected JOptionPane m_optionPane;

	public JOptionPane optionPane() {
		return m_optionPane;
	}

	/**
	 * Set to true only when OK is chosen and never reset, so a reused instance keeps an earlier
	 * OK.
	 */
	protected boolean m_bStatusIsOk = false;

	public boolean statusIsOk() {
		return m_bStatusIsOk;
	}

	abstract public boolean isValueAdmissible();

	protected static final String s_OKTranslationKey = "Base.OK";
	/**
	 * The buttons are translation objects, and propertyChange recognises OK by its key instead of
	 * its displayed text, so the check works in any language.
	 */
	protected static final RvTranslation[] BUTTONS = new RvTranslation[] { new RvTranslation(s_OKTranslationKey),
			new RvTranslation("Base.CANCEL") };

	public RvSimpleFieldsDialogBase(Frame owner, RvTranslation title) {
		super(owner, true);
		// APPLICATION_EXCLUDE keeps this dialog usable while other application-modal dialogs are
		// open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setResizable(false);
		setTitle(title.toString());
	}

	/**
	 * This must run before the dialog is shown, because m_optionPane stays null until then and
	 * optionPane() and propertyChange depend on it.
	 */
	public void create(Component parentComponent) {
		JPanel panel = new JPanel();
		buildPanel(parentComponent, panel);

		// On force la présence d'une icône vide
		Image image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

		// The 1x1 transparent image replaces the warning icon that WARNING_MESSAGE would otherwise
		// show.
		m_optionPane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
				new ImageIcon(image), BUTTONS, BUTTONS[0]);
		setContentPane(m_optionPane);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			// The close button sets CLOSED_OPTION, an Integer, as the value, so propertyChange
			// hides the dialog without setting OK.
			public void windowClosing(WindowEvent we) {
				RvAppState.getCurrent().removeConsumer(RvSimpleFieldsDialogBase.this);
				m_optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				RvAppState.getCurrent().pushConsumer(RvSimpleFieldsDialogBase.this);
			}
		});
		m_optionPane.addPropertyChangeListener(this);
		if (getOwner() != null) {
			setLocationRelativeTo(getOwner());
		}
	}

	/**
	 * Subclasses add their fields to the given panel, which becomes the option pane's message.
	 */
	abstract protected void buildPanel(Component parentComponent, JPanel panel);

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	 public void propertyChange (PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		// The isVisible guard ignores value changes while the dialog is hidden; any button or
		// close then deregisters and hides, but only the OK translation sets the status.
		if (isVisible()
				&& (e.getSource() == m_optionPane)
				&& (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY
						.equals(prop))) {
			Object value = m_optionPane.getValue();
			if (value instanceof RvTranslation) {
				RvTranslation trans = (RvTranslation) value;
				if (s_OKTranslationKey.equals(trans.getKey())) {
					m_bStatusIsOk = true;
				}
			}
			RvAppState.getCurrent().removeConsumer(this);
			setVisible(false);
		}
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Claims every key event while shown and none while hidden.
		return isVisible();
	}

	/**
	 * Keeps the consumer registration in step with visibility whatever the reason for showing or
	 * hiding.
	 */
	public void setVisible(boolean value) {
		if (value) {
			RvAppState.getCurrent().pushConsumer(this);
		} else {
			RvAppState.getCurrent().removeConsumer(this);
		}
		super.setVisible(value);
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of();
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		return IProperty.EditableState.UNKNOWN;
	}

	@Override
	public String contextDependentType() {
		return "Simple Fields Dialog";
	}

}
