package util.units;

import util.logging.Rvlog;

/**
 * Each constant stores its size in cubic metres, the pivot unit, so a conversion is one ratio of
 * two scales.
 */
public enum UnitOfVolume implements IRvUnit{
	//Id and impact on default unit
   METRE3("METRE3",1.0),//m^3
   KM3("KM3",1E09),//km^3 = 10^9 m^3
   CM3("CM3",1e-06),//cm^3 =0.01^3 m^3
   MM3("MM3",1e-09),//mm^3 =0.001^3 m^3
   /**
    * These factors are rounded, so conversions through feet or inches are approximate.
    */
   FOOT3("FT3",0.0283168),// 1 ft^3 ~ 0.0283168 m^3
   INCH3("IN3",1.63871e-05);// 1 in^3 ~ 1.63871e-05 m^3
   
    final String m_shortName;
	public final double m_scaleToDefault;
	/**Pivot (default) unit for this dimension*/
	public static final UnitOfVolume PIVOT;
	
	static {
		// This is assigned only after every constant is built, so the constructor cannot read it.
		PIVOT = METRE3;
	}
	
	@Override
    public String nameId() {
        return m_shortName;
    }
	
    UnitOfVolume(String id, double valueInM3)
    {
    	m_shortName=id;
    	m_scaleToDefault=valueInM3;
    }
    //Current volume unit, as selected in Measurable.VOLUME_GENERIC
	public static UnitOfVolume current() {
		return (UnitOfVolume) Measurable.VOLUME_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.VOLUME_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.VOLUME;
	}

	@Override
	public double convertTo(Number num, IRvUnit to) {
		if(to instanceof UnitOfVolume) {
			// This scales by this unit over the target: KM3.convertTo(2, METRE3) gives 2 * 1e9 / 1
			// = 2e9.
			return Convert(num, (UnitOfVolume) to, this);	
		} else {
			// Any other kind of unit is logged, and the value is converted with this unit against
			// cubic metres instead.
			Rvlog.logger.warn(to.toString() +" is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertToDefault(num, this);
		}
	}
	
	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if(from instanceof UnitOfVolume) {
			// This scales by the source unit over this one: METRE3.convertFrom(5, CM3) gives 5 *
			// 1e-6 / 1 = 5e-6.
			return Convert(num, this, (UnitOfVolume) from);
		} else {
			Rvlog.logger.warn(from.toString() +" is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertFromDefault(num, this);
		}
	}

	public static String PrettyPrint(Number value) {
		return current().prettyPrint(value);
	}
	
	public static String PrettyPrint(Number value,int nbDecimals) {
		return current().prettyPrint(value, nbDecimals);
	}
	
	/**Converts a volume between the default unit and the given unit*/
	public static double ConvertFromDefault(Number value, UnitOfVolume to) {
		return Convert(value, to, PIVOT);
	}
	
	/**Converts a volume between the given unit and the default unit*/
	public static double ConvertToDefault(Number value,UnitOfVolume from) {
		return Convert(value, PIVOT, from);
	}
	
	/**Converts a volume between the given unit and the current unit*/
	public static double ConvertFrom(Number dist,UnitOfVolume fromUnit) {
		return Convert(dist,current(), fromUnit);
	}
	
	/**Converts a volume between the default unit and the current unit*/
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}
	
	//Scales the value by the ratio of the two units' sizes relative to the default unit
	public static double Convert(Number value, UnitOfVolume to ,UnitOfVolume from ) {
		double rate = from.relativeToDefault()/to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public double relativeToDefault() {
		return m_scaleToDefault;
	}

	@Override
	public IRvUnit getPivot() {
		return PIVOT;
	}

	@Override
	public RvMeasurement<UnitOfVolume> measure(Number quantity) {
		return new RvMeasurement<UnitOfVolume>(this, quantity);
	}
									
}
