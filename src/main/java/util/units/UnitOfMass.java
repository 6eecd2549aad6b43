package util.units;

import rv3D.NotNull;

import util.logging.Rvlog;

public enum UnitOfMass implements IRvUnit {

	/**
	 * Each scale is grams per unit, with GRAM at 1.0 as the pivot.
	 */
	NANOGRAM("ng", 1e-09), //
	MICROGRAM("\u00B5g", 1e-06), //
	MILLIGRAM("mg", 0.001), //
	GRAM("g", 1.0), //
	KILOGRAM("Kg", 1000.0), //
	MEGAGRAM("Mg", 1E06), //
	GIGAGRAM("Gg", 1E09), //
	OUNCE("oz", 28.3495), //
	POUND("lb", 453.592), //
	;

	public static final UnitOfMass PIVOT = UnitOfMass.GRAM;

	@NotNull
	final String m_shortName;
	public final double m_scaleToDefault; // relative to pivot (grams)

	@Override
	@NotNull
	public String nameId() {
		return m_shortName;
	}

	/**
	 * The second argument is stored as grams per one of this unit.
	 */
	UnitOfMass(String m_shortName, double valueInMilliSeconds) {
		this.m_shortName = m_shortName;
		this.m_scaleToDefault = valueInMilliSeconds;
	}

	@NotNull
	public static UnitOfMass current() {
		return (UnitOfMass) Measurable.MASS_GENERIC.getCurrent();
	}

	/** @return a Measureable if you want to do same things that needs an
	 *    Measureable, eg creating a pretty print but not caring about units */
	@Override
	@NotNull
	public Measurable getGenericMeasurable() {
		return Measurable.MASS_GENERIC;
	}

	@Override
	@NotNull
	public DimensionUniverse getDimension() {
		return DimensionUniverse.MASS;
	}

	/**
	 * @param num value in THIS unit
	 * @param to is unit we want to convert TO
	 * @return a NEW value converted to THAT next unit.
	 */
	@Override
	public double convertTo(Number num, IRvUnit to) {
		// A non-mass target logs a warning and returns the value in grams.
		if (to instanceof UnitOfMass)
			return Convert(num, (UnitOfMass) to, this);
		else {
			Rvlog.logger.warn(to.toString() + " is not a mass unit!"//
					+ " defaulting to " + PIVOT.toString());
			return ConvertToDefault(num, this);
		}
	}

	/**
	 * Takes the quantity from another unit converted to THIS unit enum
	 * @param num in UNKONWN unit
	 * @return a NEW value
	 */
	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if (from instanceof UnitOfMass)
			return Convert(num, this, (UnitOfMass) from);
		else {
			Rvlog.logger.warn(from.toString() + " is not a mass unit! defaulting to " + PIVOT.toString());
			return ConvertFromDefault(num, this);
		}
	}

	/** @return quantity in the default unit (grams) converted to the given unit */
	public static double ConvertFromDefault(Number value, UnitOfMass to) {
		return Convert(value, to, PIVOT);
	}

	/** @return quantity in the given unit converted to the default unit (grams) */
	public static double ConvertToDefault(Number value, UnitOfMass from) {
		return Convert(value, PIVOT, from);
	}

	/** @return quantity in user default unit converted from passed unit */
	public static double ConvertFrom(Number dist, UnitOfMass fromUnit) {
		return Convert(dist, current(), fromUnit);
	}

	/** @return value converted FROM current unit TO pivot */
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}

	public static double Convert(Number value, UnitOfMass to, UnitOfMass from) {
		// For 2 POUND to KILOGRAM, 2 * 453.592 / 1000 gives 0.907184.
		double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public IRvUnit getPivot() {
		return PIVOT;
	}

	@Override
	public double relativeToDefault() {
		return m_scaleToDefault;
	}

	@Override
	public RvMeasurement<UnitOfMass> measure(Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}

}
