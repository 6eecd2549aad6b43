package util.units;

import util.logging.Rvlog;

/**
 * Enum of all user-readable distance standards.
 */
public enum UnitOfLength implements IRvUnit {


	/**
	 * Each scale is meters per unit, with METRE at 1.0 as the pivot.
	 */
	MILLIMETER("mm", 0.001, UnitSystem.METRIC), 
	CENTIMETER("cm", 0.01, UnitSystem.METRIC),
	DECIMETER("dm", 0.1, UnitSystem.METRIC),
	METRE("m", 1.0, UnitSystem.METRIC), 
	KILOMETER("km", 1000.0, UnitSystem.METRIC),

	INCH("in", 0.0254, UnitSystem.IMPERIAL), FOOT("ft", 0.3048, UnitSystem.IMPERIAL){
		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			return super.prettyPrint(value, displayedDecimals);
		};

	};

	/** Suffix in names, and for conversion. eg. "m" is default in ("mm",
	 * 0.001). 1:1 with translations, no need for translations. */
	protected final String m_shortName;
	public final double m_scaleToDefault;
	public final UnitSystem m_unitSystem;

	@Override
	public String nameId() {
		return m_shortName;
	}

	/** Creates Length Unit
	 * @param m_shortName short name of the unit
	 * @param scaleToMeters how much it is compared to pivot (meters, the only default type)
	 * @param unitSystem is system it belongs to
	 */
	UnitOfLength(String m_shortName, double scaleToMeters, UnitSystem unitSystem) {
		this.m_shortName = m_shortName;
		this.m_scaleToDefault = scaleToMeters;
		this.m_unitSystem = unitSystem;
	}

	@Override
	public UnitSystem getSystem() {
		return m_unitSystem;
	}

	/**
	 * This reads the unit chosen for LENGTH_GENERIC, so the static helpers below follow the user's
	 * pick.
	 */
	public static UnitOfLength current() {
		return (UnitOfLength) Measurable.LENGTH_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.LENGTH_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.LENGTH;
	}

	/**
	 * returns the quantity in THIS unit converted to the given unit
	 * (FOOT.convertTo(3, METRE) returns 0.9144)
	 */
	@Override
	public double convertTo(Number num, IRvUnit to) {
		// A non-length target logs a warning and returns the value in meters.
		if (to instanceof UnitOfLength) {
			return Convert(num, (UnitOfLength) to, this);
		} else {
			Rvlog.logger.warn(to.toString() + " is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertToDefault(num, this);
		}
	}

	/**
	 * takes the quantity from another unit converted to THIS unit enum
	 * (FOOT.convertFrom(3, METRE) returns 9.84251968503937)
	 */
	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if (from instanceof UnitOfLength) {
			return Convert(num, this, (UnitOfLength) from);
		} else {
			Rvlog.logger.warn(from.toString() + " is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertFromDefault(num, this);
		}
	}

	/**
	 * we know not what unit will be used but parse it out of string
	 * @param string containing number and unit name
	 * @return in default (meters), or null if not recognized
	 */
	public static Double InterpretString(String string) {
		// Parsing uses the length dimension; the result is converted to meters, or null when
		// nothing matched.
		RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(string, Measurable.LENGTH_GENERIC);
		if (m != null)
			return m.convertTo(PIVOT).doubleValue();
		return null;
	}

	@Override
	public double relativeToDefault() {
		return m_scaleToDefault;
	}

	/**
	 * converts a quantity in the default unit (meters) to the given unit
	 */
	public static double ConvertFromDefault(Number value, UnitOfLength to) {
		return Convert(value, to, PIVOT);
	}

	/**
	 * converts a quantity in the given unit to the default unit (meters)
	 */
	public static double ConvertToDefault(Number value, UnitOfLength from) {
		return Convert(value, PIVOT, from);
	}

	/**
	 * returns the quantity in user default unit converted from passed unit
	 */
	public static double ConvertFrom(Number dist, UnitOfLength fromUnit) {
		return Convert(dist, current(), fromUnit);
	}

	/**
	 * converts a quantity in the current unit to the default unit (meters)
	 */
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}


	/**
	 * Convert w/o any current() calls
	 */
	public static double Convert(Number value, UnitOfLength to, UnitOfLength from) {
		// For 3 FOOT to METRE, 3 * 0.3048 / 1.0 gives 0.9144. For the reverse, 3 * 1.0 / 0.3048
		// gives 9.8425.
		double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	/**
	 * METRE is the pivot because its scale is exactly 1.0.
	 */
	public static final UnitOfLength PIVOT = METRE;

	/**
	 * @param value number without unit, from current unit.
	 * @return string with the number only
	 */
	public static String PrettyPrintNumberOnly(Number value) {
		return current().prettyPrintNumberOnly(value);
	}

	/**
	 * @param value in current unitOfLength
	 * @return string in UnitOfLength measurement
	 */
	public static String PrettyPrint(Number value) {
		return current().prettyPrint(value);
	}

	/**
	 * @param value
	 *            in current unitOfLength
	 * @return string in UnitOfLength measurement
	 */
	public static String PrettyPrint(Number value, int nbDecimals) {
		return current().prettyPrint(value, nbDecimals);
	}

	@Override
	public IRvUnit getPivot() {
		return PIVOT;
	}

	@Override
	public RvMeasurement<UnitOfLength> measure(Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
