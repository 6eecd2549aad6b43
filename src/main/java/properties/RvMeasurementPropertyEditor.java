package properties;

import java.awt.Font;

import javax.swing.JComponent;

import util.units.IRvUnit;
import util.units.RvMeasurement;

/**
 * The caption beside a spinner of a measurement, shown in the current unit of the type of the
 * property.
 */
public class RvMeasurementPropertyEditor extends RvLabelAndPropertyEditor<RvMeasurement<?>> {
	private RvMeasureSpinner m_spinner;

	public RvMeasurementPropertyEditor(PM_MeasurementDescriptor desc) {
		super(desc);
	}

	@Override
	public JComponent getSubComp() {
		if (m_spinner == null) {
			m_spinner = new RvMeasureSpinner();
			// shows the provider's value from the start, also where only the spinner is used
			accept(get());
			m_spinner.addChangeListener(e -> informProvider());
			listenToMouseEventsFrom(m_spinner);
		}
		return m_spinner;
	}

	public void setFont(Font font) {
		getSubComp().setFont(font);
		m_label.setFont(font);
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		accept(get());
	}

	/**
	 * The unit in which the provider gives plain numbers and in which they are shown.
	 */
	private IRvUnit getUnit() {
		RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(0, getType());
		return (m != null) ? m.getUnit() : null;
	}

	@Override
	protected RvMeasurement<?> getTypedValueFromProvider() {
		Object value = getValueDirectFromProvider();
		if (value instanceof Number num && !(value instanceof RvMeasurement))
			return RvMeasurement.toMeasurement(num, getType());
		return RvMeasurement.toMeasurement(value);
	}

	@Override
	RvMeasurement<?> providerToGUI(RvMeasurement<?> fromProvider) {
		if (fromProvider == null)
			return null;
		RvMeasurement<?> shown = RvMeasurement.toMeasurement(fromProvider, getUnit());
		return (shown != null) ? shown : fromProvider;
	}

	/**
	 * A provider of plain numbers gets a number of the same class back, in the unit it gives them.
	 */
	@Override
	Object GUIToProvider(RvMeasurement<?> fromGUI) {
		Object value = getValueDirectFromProvider();
		if (value instanceof RvMeasurement<?> m)
			return RvMeasurement.toMeasurement(fromGUI, m.getUnit());
		if (value instanceof Number) {
			RvMeasurement<?> m = RvMeasurement.toMeasurement(fromGUI, getUnit());
			if (m == null)
				return fromGUI;
			if (value instanceof Integer)
				return m.intValue();
			if (value instanceof Long)
				return m.longValue();
			if (value instanceof Float)
				return m.floatValue();
			return m.doubleValue();
		}
		return fromGUI;
	}

	@Override
	protected void informGUI(RvMeasurement<?> m) {
		((RvMeasureSpinner) getSubComp()).setMeasurement(m);
	}

	@Override
	public RvMeasurement<?> getValueFromGUI() {
		return ((RvMeasureSpinner) getSubComp()).getMeasurement();
	}
}
