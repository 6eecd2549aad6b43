package util.components.dialogs;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

/**
 * Modal OK/Cancel dialog asking for the shape of a cone built on a circle: its half-angle at the
 * apex, entered in degrees, and its height.
 */
public class RvConeCreationDialog extends RvSimpleFieldsDialogBase {

	private static final long serialVersionUID = 1L;

	private static final float DEFAULT_HALF_ANGLE_DEGREES = 30f;
	private static final float DEFAULT_HEIGHT = 1f;

	private JTextField m_fieldHalfAngle;
	private JTextField m_fieldHeight;

	public RvConeCreationDialog(Frame owner, RvTranslation title) {
		super(owner, title);
	}

	@Override
	protected void buildPanel(Component parentComponent, JPanel panel) {
		panel.setLayout(new MigLayout("", "[][150px,grow]", "[][]"));
		panel.add(new JLabel(new RvTranslation("RvConeCreationDialog.halfAngle").toString()), "cell 0 0");
		m_fieldHalfAngle = new JTextField(String.valueOf(DEFAULT_HALF_ANGLE_DEGREES), 10);
		panel.add(m_fieldHalfAngle, "cell 1 0,growx");
		panel.add(new JLabel(new RvTranslation("RvConeCreationDialog.height").toString()), "cell 0 1");
		m_fieldHeight = new JTextField(String.valueOf(DEFAULT_HEIGHT), 10);
		panel.add(m_fieldHeight, "cell 1 1,growx");
	}

	/** @return true if both fields hold a number */
	@Override
	public boolean isValueAdmissible() {
		return RvFloatFieldDialog.parse(m_fieldHalfAngle) != null && RvFloatFieldDialog.parse(m_fieldHeight) != null;
	}

	/** @return the half-angle entered, in radians */
	public float getValueHalfAngle() {
		Number value = RvFloatFieldDialog.parse(m_fieldHalfAngle);
		return (float) Math.toRadians(value != null ? value.doubleValue() : DEFAULT_HALF_ANGLE_DEGREES);
	}

	public float getValueHeight() {
		Number value = RvFloatFieldDialog.parse(m_fieldHeight);
		return value != null ? value.floatValue() : DEFAULT_HEIGHT;
	}
}
