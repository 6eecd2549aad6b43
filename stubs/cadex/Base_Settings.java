/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the SDK's default settings, kept as
 * values by id.
 */
package cadex;

import java.util.EnumMap;
import java.util.Map;

public class Base_Settings {
	public enum Id {
		UseExceptions
	}

	private static final Base_Settings s_default = new Base_Settings();

	private final Map<Id, Boolean> m_values = new EnumMap<>(Id.class);

	public static Base_Settings Default() {
		return s_default;
	}

	public void SetValue(Id theId, boolean theValue) {
		m_values.put(theId, theValue);
	}
}
