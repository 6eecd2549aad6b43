package components;

import app.appstate.RvAppState;

import components.spinner.IncrementSpinner;

import java.awt.Point;

import javax.swing.JRadioButton;
import javax.swing.JWindow;

import ui.edition.RvEditMode;

import util.RvTranslation;

/**
 * A small window floating under a toolbar button, holding the spinner that translates or rotates
 * the selected element step by step.
 */
public class FloatingCoordinateSpinner extends JWindow {

	private static final long serialVersionUID = 1L;

	private final IncrementSpinner m_spinner;

	public FloatingCoordinateSpinner(RvAppState appState, RvEditMode.ActionType actionType) {
		super(appState.getApplicationFrame());
		String title = RvTranslation.getString(actionType == RvEditMode.ActionType.ROTATE
				? "toolbar.button.rotation" : "toolbar.button.translation");
		m_spinner = new IncrementSpinner(appState, title, 0, 0, actionType);
		getContentPane().add(m_spinner);
		pack();
	}

	public IncrementSpinner getSpinner() {
		return m_spinner;
	}

	/** Places the window just under the given button, left edges aligned. */
	public void computeandSetRelativePositiontoButton(JRadioButton button) {
		if (button == null || !button.isShowing())
			return;
		Point origin = button.getLocationOnScreen();
		setLocation(origin.x, origin.y + button.getHeight());
	}
}
