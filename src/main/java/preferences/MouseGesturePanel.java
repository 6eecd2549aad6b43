package preferences;

import input.MouseGesture;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Edits one mouse gesture: a mouse button and the modifier keys held with it.
 */
public class MouseGesturePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Mouse buttons offered; index 0 is no button. */
	private static final int NUM_BUTTONS = 5;

	@NotNull
	private final MouseGesture m_gesture;
	@Nullable
	private final Runnable m_onChanged;

	private final JComboBox<String> m_comboButton = new JComboBox<>();
	private final JCheckBox m_cbCtrl = new JCheckBox(MouseGesture.NAME_CTRL);
	private final JCheckBox m_cbShift = new JCheckBox(MouseGesture.NAME_SHIFT);
	private final JCheckBox m_cbAlt = new JCheckBox(MouseGesture.NAME_ALT);
	private final JCheckBox m_cbMeta = new JCheckBox(MouseGesture.NAME_META);

	/** Set while the widgets are filled from the gesture, so they report no change. */
	private boolean m_bSelfUpdate = false;

	public MouseGesturePanel(@NotNull MouseGesture gesture, @NotNull String sCaption, @Nullable Runnable onChanged) {
		super(new MigLayout("ins 2", "[120px][][][][][]", "[]"));
		m_gesture = gesture;
		m_onChanged = onChanged;
		m_comboButton.addItem("-");
		for (int i = 1; i <= NUM_BUTTONS; ++i)
			m_comboButton.addItem("Button" + i);

		add(new JLabel(sCaption));
		add(m_comboButton);
		add(m_cbCtrl);
		add(m_cbShift);
		add(m_cbAlt);
		add(m_cbMeta);

		m_comboButton.addActionListener(e -> changed());
		for (JCheckBox cb : new JCheckBox[] { m_cbCtrl, m_cbShift, m_cbAlt, m_cbMeta })
			cb.addActionListener(e -> changed());
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}

	private void changed() {
		if (!m_bSelfUpdate && m_onChanged != null)
			m_onChanged.run();
	}

	/** Shows the gesture in the widgets. */
	public boolean d2g() {
		m_bSelfUpdate = true;
		int iButton = m_gesture.isAnyMouseButtonDown() ? m_gesture.getFirstMouseButton() : 0;
		m_comboButton.setSelectedIndex(iButton >= 0 && iButton <= NUM_BUTTONS ? iButton : 0);
		m_cbCtrl.setSelected(m_gesture.isControlDown());
		m_cbShift.setSelected(m_gesture.isShiftDown());
		m_cbAlt.setSelected(m_gesture.isAltDown());
		m_cbMeta.setSelected(m_gesture.isMetaDown());
		m_bSelfUpdate = false;
		return true;
	}

	/** Writes the widgets into the gesture; false when they hold neither button nor key. */
	public boolean g2d() {
		if (!readGesture().isAnyDown())
			return false;
		writeGesture(m_gesture);
		return true;
	}

	/** @return a gesture holding the state of the widgets. */
	private MouseGesture readGesture() {
		MouseGesture g = new MouseGesture();
		writeGesture(g);
		return g;
	}

	private void writeGesture(MouseGesture g) {
		g.resetStates();
		int iButton = m_comboButton.getSelectedIndex();
		if (iButton > 0)
			g.setMouseButtonDown(iButton, true, true);
		g.setCtrlButtonDown(m_cbCtrl.isSelected());
		g.setShiftButtonDown(m_cbShift.isSelected());
		g.setAltButtonDown(m_cbAlt.isSelected());
		g.setMetaButtonDown(m_cbMeta.isSelected());
	}

	/** @return true when both panels show the same gesture. */
	public boolean isEquivalent(MouseGesturePanel other) {
		return other != null && readGesture().isEquivalent(other.readGesture());
	}

	/** Marks this panel as the duplicate of another one. */
	public void flagDuplicate(boolean bDuplicate) {
		setBorder(bDuplicate ? BorderFactory.createLineBorder(Color.RED) : BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}
}
