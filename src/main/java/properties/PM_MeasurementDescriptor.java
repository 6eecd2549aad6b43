package properties;

import util.RvTranslation;

/**
 * Describes a property shown as a measurement, in the current unit of its type.
 */
public class PM_MeasurementDescriptor extends PM_FieldDescriptor {
	public PM_MeasurementDescriptor(RvTranslation caption, IProperty prop, IRvPropertyProvider provider, RvConstraints constraints) {
		super(caption, prop, provider, constraints);
	}

	@Override
	public RvPropertyEditor<?> getEditor() {
		return new RvMeasurementPropertyEditor(this);
	}
}
