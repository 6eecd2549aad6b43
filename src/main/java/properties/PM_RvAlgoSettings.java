/*
 * Builds the body of the detection-algorithm settings panel. It makes fields for fourteen
 * RvAlgoSettings properties through PM_Helper.createFields, then appends the fields that the
 * NotElement base supplies.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import settings.RvAlgoSettings;

/**
 * The property panel of the settings of the detection algorithms.
 */
public class PM_RvAlgoSettings extends PM_Base.NotElement {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The createFields result is copied into a new ArrayList, so the addAll below works on a
		// list this method owns, whatever kind of list createFields returns. Each
		// radius-constraint toggle is passed just before its own min and max.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvAlgoSettings.ttc.", provider,
			RvAlgoSettings.AlgoSettingProperty.ACCEPT_FIT_DIST,
			RvAlgoSettings.AlgoSettingProperty.SEARCH_VOL_SIZE,
			RvAlgoSettings.AlgoSettingProperty.RATIO_TOLERANCE_DELTA_RADIUS,
			RvAlgoSettings.AlgoSettingProperty.RATIO_TOLERANCE_AXIS,
			RvAlgoSettings.AlgoSettingProperty.CYL_ENABLE_RADIUS_CONSTRAINT,
			RvAlgoSettings.AlgoSettingProperty.CYL_RADIUS_ALLOWED_MIN,
			RvAlgoSettings.AlgoSettingProperty.CYL_RADIUS_ALLOWED_MAX,
			RvAlgoSettings.AlgoSettingProperty.SPHERE_ENABLE_RADIUS_CONSTRAINT,
			RvAlgoSettings.AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MIN,
			RvAlgoSettings.AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MAX,
			RvAlgoSettings.AlgoSettingProperty.SEARCH_HALF_THICK_DEFAULT,
			RvAlgoSettings.AlgoSettingProperty.PRECISION_LOW_QUALITY,
			RvAlgoSettings.AlgoSettingProperty.PRECISION_HIGH_QUALITY,
			RvAlgoSettings.AlgoSettingProperty.PLANE_WITH_TEXTURE_HQ));
		// The inherited fields are appended after the settings fields, so they come last in the
		// returned list.
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
