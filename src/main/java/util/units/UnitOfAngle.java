package util.units;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Enum of all user-readable angle units.
 */
public enum UnitOfAngle implements IRvUnit {
	/** german Gon, pi / 200 */
	GRADE("grad", 0.015707963267948967), DEGREE("deg", 0.017453292519943295),
	/** This is the primary unit, the only one that works within formulas, we can always pick another one for pretty print.  */
	RADIAN("rad", 1.0) {
		// These are the denominators tried when writing an angle as a fraction of pi.
		int[] divisors = { 1, 2, 3, 4, 6, 10, 12, 16, 18, 20, 30, 36 };

		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			// 10^decimals. With zero or negative decimals it stays 1, so rounding is to whole
			// numbers.
			double precision = 1.0;
			double bestPrecision = 1.0;
			int best = 1;
			int bestDiv = 0;
			if (displayedDecimals > 0) {
				precision = (long) Math.pow(10.0, displayedDecimals);
			}
			// Each divisor is tried. When value/pi times the divisor rounds to an integer at the
			// displayed precision, it gives best/div of pi. The error is divided by div so
			// divisors compare fairly, and a tie keeps the earlier one.
			double valOverPi = value.doubleValue() / Math.PI;
			for (int div : divisors) {
				double val = valOverPi * div;
				Number round = Math.round(val * precision) / precision;
				if (round.doubleValue() == round.intValue()) {
					// perfect division is here! 1/1, 1/2, 1/3 ...
					double prec = Math.abs(val - round.doubleValue()) / div;
					if (prec < 0.0)
						prec = -prec;
					if (prec < bestPrecision) {
						best = round.intValue();
						bestDiv = div;
						bestPrecision = prec;
					}
				}
			}
			// Example: 1.5707963 with 2 decimals. Div 1 gives 0.5, not whole; div 2 gives 1, so
			// this prints pi/2. With no match over 1, plain number and unit are printed.
			if (bestDiv > 1) {
				if (best == 0)
					return "0" + RvTranslation.getString("RvUnit.ANGLE.pi"); // 0
				else if (best == bestDiv)
					return RvTranslation.getString("RvUnit.ANGLE.pi"); // straight
				else if (best == -bestDiv)
					return "-" + RvTranslation.getString("RvUnit.ANGLE.pi"); // - straight
				else if (best == 1)
					// pi / div
					return RvTranslation.getString("RvUnit.ANGLE.pi") + "/" + String.valueOf(bestDiv);
				else if (best == -1)
					// -pi / div
					return "-" + RvTranslation.getString("RvUnit.ANGLE.pi") + "/" + String.valueOf(bestDiv);
				else
					return String.valueOf(best) + RvTranslation.getString("RvUnit.ANGLE.pi") + "/" + String.valueOf(bestDiv);

			} else
				return prettyPrintNumberOnly(value, displayedDecimals) + " " + nameId();
		};
	},

	/** 2 * pi */
	REV("rev", 6.283185307179586)
	;

	/** Suffix in names, and for conversion. */
	protected final String m_shortName; // not used for translations since number labels are language-independent
	public final double m_scaleToDefault;

	@Override
	public String nameId() {
		return m_shortName;
	}

	/**
	 * The second argument is radians per one of this unit.
	 */
	UnitOfAngle(String m_shortName, double valueInDefault) {
		this.m_shortName = m_shortName;
		this.m_scaleToDefault = valueInDefault;
	}

	public static UnitOfAngle current() {
		return (UnitOfAngle) Measurable.ANGLE_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.ANGLE_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.ANGLE;
	}

	/**
	 * returns the quantity in THIS unit converted to the given unit
	 * (DEGREE.convertTo(180, RADIAN) returns pi)
	 */
	@Override
	public double convertTo(Number num, IRvUnit to) {
		// A non-angle target logs a warning and returns the value in radians.
		if (to instanceof UnitOfAngle) {
			return Convert(num, (UnitOfAngle) to, this);
		} else {
			Rvlog.logger.warn(to.toString() + " is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertToDefault(num, this);
		}
	}

	/**
	 * takes the quantity from another unit converted to THIS unit enum
	 * (DEGREE.convertFrom(pi, RADIAN) returns 180)
	 */
	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if (from instanceof UnitOfAngle) {
			return Convert(num, this, (UnitOfAngle) from);
		} else {
			Rvlog.logger.warn(from.toString() + " is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertFromDefault(num, this);
		}
	}

	@Override
	public double relativeToDefault() {
		return m_scaleToDefault;
	}

	/**
	 * converts a quantity in the default unit (radians) to the given unit
	 */
	public static double ConvertFromDefault(Number value, UnitOfAngle to) {
		return Convert(value, to, PIVOT);
	}

	/**
	 * converts a quantity in the given unit to the default unit (radians)
	 */
	public static double ConvertToDefault(Number value, UnitOfAngle from) {
		return Convert(value, PIVOT, from);
	}

	/**
	 * returns the quantity in user default unit converted from passed unit
	 */
	public static double ConvertFrom(Number dist, UnitOfAngle fromUnit) {
		return Convert(dist, current(), fromUnit);
	}

	/**
	 * converts a quantity in the current unit to the default unit (radians)
	 */
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}

	/**
	 * Convert w/o any getDim calls
	 */
	public static double Convert(Number value, UnitOfAngle to, UnitOfAngle from) {
		// The rate is from-scale over to-scale. For 180 DEGREE to RADIAN, 180 * 0.0174533 / 1.0
		// gives pi.
		double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	/**
	 * RADIAN is the pivot because its scale is exactly 1.0.
	 */
	public static final UnitOfAngle PIVOT = RADIAN;

	/**
	 * @param value in current unit of angle
	 * @return string in UnitOfAngle measurement
	 */
	public static String PrettyPrint(Number value) {
		return current().prettyPrint(value);
	}

	/**
	 * @param value in current unit of angle
	 * @return string in UnitOfAngle measurement
	 */
	public static String PrettyPrint(Number value, int nbDecimals) {
		return current().prettyPrint(value, nbDecimals);
	}


	@Override
	public IRvUnit getPivot() {
		return PIVOT;
	}

	@Override
	public RvMeasurement<UnitOfAngle> measure(Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}


}
