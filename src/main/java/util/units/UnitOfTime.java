package util.units;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * Scales are in milliseconds, the pivot, so a nanosecond is stored as 0.000001.
 */
public enum UnitOfTime implements IRvUnit{
	//Id and impact on default unit
   NANOSECONDS("ns",0.000001),//10-6 ms
   MICROSECONDS("µs",0.001),//=0.001  ms
   MILLISECONDS("ms",1.0),//ms
   SECONDS("s",1000.0),//ms
   MINUTES("min",1000.0*60.0),//
   HOURS("h",1000.0*3600.0),
   DAY("jours",1000.0*3600.0*24.0){
		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			return super.prettyPrint(value, displayedDecimals);
		}
   };
    
   @NotNull final String m_shortName;
	public final double m_scaleToDefault;
	/**Pivot (default) unit for this dimension*/
	public static final UnitOfTime PIVOT;
	
	static {
		// This is assigned only after every constant is built, so the constructor cannot read it.
		PIVOT = MILLISECONDS;
	}
	
	
	
    @Override
    public String nameId() {
        return m_shortName;
    }
    
    UnitOfTime(String id, double valueInMilliSeconds)
    {
    	m_shortName=id;
    	m_scaleToDefault=valueInMilliSeconds;
    }

	//Current time unit, as selected in Measurable.TIME_GENERIC
	public static UnitOfTime current() {
		return (UnitOfTime) Measurable.TIME_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.TIME_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.TIME;
	}

	@Override
	public double convertTo(Number num, IRvUnit to) {
		if(to instanceof UnitOfTime) {
			// This scales by this unit over the target: HOURS.convertTo(2, MINUTES) gives 2 *
			// 3600000 / 60000 = 120.
			return Convert(num, (UnitOfTime) to ,this);	
		} else {
			// Any other kind of unit is logged, and the value is converted with this unit against
			// milliseconds instead.
			Rvlog.logger.warn(to.toString() +" is not a duration unit! defaulting to " + PIVOT.toString());
			return ConvertToDefault(num, this);
		}
	}
	
	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if(from instanceof UnitOfTime) {
			return Convert(num, this, (UnitOfTime) from);
		} else {
			Rvlog.logger.warn(from.toString() +" is not a duration unit! defaulting to " + PIVOT.toString());
			return ConvertFromDefault(num, this);
		}
	}

	
	/**Converts a duration from the default unit to the given unit*/
	public static double ConvertFromDefault(Number value, UnitOfTime to) {
		return Convert(value, to, PIVOT);
	}
	
	/**Converts a duration from the given unit to the default unit*/
	public static double ConvertToDefault(Number value,UnitOfTime from) {
		// Seconds to the pivot: 2 s gives 2 * 1000 / 1 = 2000 ms.
		return Convert(value, PIVOT, from);
	}
	
	/**Converts a duration from the given unit to the current unit*/
	public static double ConvertFrom(Number dist,UnitOfTime fromUnit) {
		return Convert(dist,current(), fromUnit);
	}
	
	/**Converts a duration from the current unit to the default unit*/
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}
	
	//Scales the value by the ratio of the two units' sizes relative to the default unit
	public static double Convert(Number value, UnitOfTime to , UnitOfTime from ) {
		double rate = from.relativeToDefault()/to.relativeToDefault();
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
	public RvMeasurement<UnitOfTime> measure(Number quantity) {
		return new RvMeasurement<UnitOfTime>(this, quantity);
	}
	
	
}
