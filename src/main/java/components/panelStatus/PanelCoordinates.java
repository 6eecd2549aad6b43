/*
 * Shows read-only fields for the X, Y and Z coordinates and for point information, each coordinate
 * preceded by a radio button that switches the edit context's super constraint on that axis. The
 * buttons do nothing until plugToApplicationState adds their listeners. After that, each click
 * writes its button's selection into the current RvEditContextManager, then updateButtonsState
 * reads all three constraints back. The buttons therefore mirror the context rather than their own
 * clicks. Other code fills the fields through the getters.
 */
package components.panelStatus;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

/**
 * Status bar part showing the coordinates under the mouse, and the buttons that constrain an edit
 * to the X, Y or Z axis.
 */
public class PanelCoordinates extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField m_textFieldX = createField(8);
	private final JTextField m_textFieldY = createField(8);
	private final JTextField m_textFieldZ = createField(8);
	private final JTextField m_textFieldPointInfo = createField(16);
	private final JRadioButton m_buttonX = new JRadioButton("X");
	private final JRadioButton m_buttonY = new JRadioButton("Y");
	private final JRadioButton m_buttonZ = new JRadioButton("Z");

	public PanelCoordinates() {
		// Eight columns, one per component added below in order: a button and a field per axis, a
		// spacer label, then the point information field.
		setLayout(new MigLayout("ins 0", "[][][][][][][][]", "[]"));
		m_buttonX.setToolTipText(RvTranslation.getString("PanelCoordinates.ttc.constraintX"));
		m_buttonY.setToolTipText(RvTranslation.getString("PanelCoordinates.ttc.constraintY"));
		m_buttonZ.setToolTipText(RvTranslation.getString("PanelCoordinates.ttc.constraintZ"));
		add(m_buttonX);
		add(m_textFieldX);
		add(m_buttonY);
		add(m_textFieldY);
		add(m_buttonZ);
		add(m_textFieldZ);
		add(new JLabel(" "));
		add(m_textFieldPointInfo);
	}

	/**
	 * The fields only display values, which callers write through the getters.
	 */
	private static JTextField createField(int columns) {
		JTextField field = new JTextField(columns);
		field.setEditable(false);
		return field;
	}

	/**
	 * Binds the axis buttons to the edit context: each one switches the constraint on its axis.
	 */
	public void plugToApplicationState(RvAppState appState) {
		m_buttonX.addActionListener(axisAction(0));
		m_buttonY.addActionListener(axisAction(1));
		m_buttonZ.addActionListener(axisAction(2));
		// Aligns the buttons with the context once at plug time, before any click.
		updateButtonsState();
	}

	private ActionListener axisAction(int axis) {
		return e -> {
			// The context is looked up at click time rather than captured, so each click acts on
			// whichever context is current.
			RvEditContextManager context = RvEditContextManager.getCurrent();
			switch (axis) {
			case 0 -> context.setSuperConstraintOnAxisX(m_buttonX.isSelected());
			case 1 -> context.setSuperConstraintOnAxisY(m_buttonY.isSelected());
			// Any index other than 0 or 1 lands here; only 2 is passed.
			default -> context.setSuperConstraintOnAxisZ(m_buttonZ.isSelected());
			}
			// Re-reading the context makes all three buttons show its constraints and re-evaluates
			// the magnetism check after every click.
			updateButtonsState();
		};
	}

	/**
	 * Shows the constraints of the edit context; magnetism ignores them, so the buttons are
	 * disabled while it is used.
	 */
	public void updateButtonsState() {
		RvEditContextManager context = RvEditContextManager.getCurrent();
		// With no current context, the buttons keep their previous selection and enabled state.
		if (context == null)
			return;
		// With magnetism in use, the buttons still show their constraints but are all disabled.
		boolean bEnabled = !context.isMagnetismUsed();
		m_buttonX.setSelected(context.superConstraintOnAxisX());
		m_buttonY.setSelected(context.superConstraintOnAxisY());
		m_buttonZ.setSelected(context.superConstraintOnAxisZ());
		m_buttonX.setEnabled(bEnabled);
		m_buttonY.setEnabled(bEnabled);
		m_buttonZ.setEnabled(bEnabled);
	}

	public JTextField getTextFieldX() {
		return m_textFieldX;
	}

	public JTextField getTextFieldY() {
		return m_textFieldY;
	}

	public JTextField getTextFieldZ() {
		return m_textFieldZ;
	}

	public JTextField getTextFieldPointInfo() {
		return m_textFieldPointInfo;
	}

	public JRadioButton getButtonX() {
		return m_buttonX;
	}

	public JRadioButton getButtonY() {
		return m_buttonY;
	}

	public JRadioButton getButtonZ() {
		return m_buttonZ;
	}
}
