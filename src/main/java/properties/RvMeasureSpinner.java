package properties;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import util.units.IRvUnit;
import util.units.RvMeasurement;

/**
 * A spinner of a quantity in one unit, which gives its value as a measurement.
 */
public class RvMeasureSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	private IRvUnit m_unit;

	public RvMeasureSpinner() {
		super(new SpinnerNumberModel(0d, -Double.MAX_VALUE, Double.MAX_VALUE, 1d));
		// as wide as a few digits, not as the model's bounds
		((JSpinner.DefaultEditor) getEditor()).getTextField().setColumns(4);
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
