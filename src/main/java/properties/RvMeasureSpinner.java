package properties;

import app.appstate.RvAppState;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import util.units.IRvUnit;
import util.units.RvMeasurement;

import view.gen.IEventConsumer;

/**
 * A spinner of a quantity in one unit, which gives its value as a measurement.
 */
public class RvMeasureSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	private IRvUnit m_unit;

	private boolean m_hasFocus;

	private final IEventConsumer m_ec = new IEventConsumer() {
		@Override
		public boolean consumeKeyEvent(KeyEvent e) { return m_hasFocus; }

		@Override
		public boolean allowStealFocus() { return false; }
	};

	public RvMeasureSpinner() {
		super(new SpinnerNumberModel(0d, -Double.MAX_VALUE, Double.MAX_VALUE, 1d));
		// as wide as a few digits, not as the model's bounds
		final JFormattedTextField field = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		field.setColumns(4);
		// as the string editor does: the keys typed go to the field, not to the application's
		// shortcuts (Delete, Backspace, digits ...), while it has the focus
		field.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				m_hasFocus = true;
				RvAppState.maybeCurrent().ifPresent(as -> as.pushConsumer(m_ec));
			}

			@Override
			public void focusLost(FocusEvent e) {
				m_hasFocus = false;
				RvAppState.maybeCurrent().ifPresent(as -> as.removeConsumer(m_ec));
			}
		});
	}

	/**
	 * Shows the measurement in its unit, which becomes the unit of the spinner.
	 */
	public void setMeasurement(RvMeasurement<?> measurement) {
		if (measurement == null)
			return;
		m_unit = measurement.getUnit();
		setValue(measurement.doubleValue());
	}

	/**
	 * @return the quantity shown, in the unit of the spinner, or null before any measurement was
	 *         shown.
	 */
	public RvMeasurement<?> getMeasurement() {
		if (m_unit == null)
			return null;
		return new RvMeasurement<>(m_unit, ((Number) getValue()).doubleValue());
	}
}
