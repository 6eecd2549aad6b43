package util.units;

import util.logging.Rvlog;

/**
 * Each constant stores its size in square metres, the pivot unit, so a conversion is one ratio of
 * two scales.
 */
public enum UnitOfSurface implements IRvUnit{
	//Id and impact on default unit
   METRE2("METRE2",1.0),//m^2
   KM2("KM2",1E06),//km^2 = 10^6 m^2
   CM2("CM2",0.0001),//cm^2 =0.01^2 m^2
   MM2("MM2",1e-06),//mm^2 =0.001^2 m^2
   /**
    * This factor is approximate, so conversions through square feet carry a small relative error.
    */
   FOOT2("FT2",0.092903),// 1 ft^2 ~ 0.092903 m^2
   INCH2("IN2",0.00064516);// 1 in^2 = 0.0254^2 m^2
   
    
    @Override
    public String nameId() {
        return m_shortName;
    }
   
    final String m_shortName;
	public final double m_scaleToDefault;
	/**Pivot (default) unit for this dimension*/
	public static final UnitOfSurface PIVOT;
	
	static {
		// This is assigned only after every constant is built, so the constructor cannot read it.
		PIVOT = METRE2;
	}
	
    UnitOfSurface(String id, double valueInM2)
    {
    	m_shortName=id;
    	m_scaleToDefault=valueInM2;
    }
    //Current surface unit, as selected in Measurable.SURFACE_GENERIC
	public static UnitOfSurface current() {
		return (UnitOfSurface) Measurable.SURFACE_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.SURFACE_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.SURFACE;
	}

	@Override
	public double convertTo(Number num, IRvUnit to) {
		// Any other kind of unit is logged, and the value is converted with this unit against
		// square metres instead.
		if(to instanceof UnitOfSurface) {
			// This scales by this unit over the target: KM2.convertTo(2, METRE2) gives 2 * 1e6 / 1
			// = 2e6.
			return Convert(num, (UnitOfSurface) to, this);	
		} else {
			Rvlog.logger.warn(to.toString() +" is not a length unit! defaulting to " + PIVOT.toString());
			return ConvertToDefault(num, this);
		}
	}
	
	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if(from instanceof UnitOfSurface) {
			// This scales by the source unit over this one: METRE2.convertFrom(3, CM2) gives 3 *
			// 0.0001 / 1 = 0.0003.
			return Convert(num, this, (UnitOfSurface) from);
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
	
	/**Converts a surface between the default unit and the given unit*/
	public static double ConvertFromDefault(Number value, UnitOfSurface to) {
		return Convert(value, to, PIVOT);
	}
	
	/**Converts a surface between the given unit and the default unit*/
	public static double ConvertToDefault(Number value,UnitOfSurface from) {
		return Convert(value, PIVOT, from);
	}
	
	/**Converts a surface between the given unit and the current unit*/
	public static double ConvertFrom(Number dist,UnitOfSurface fromUnit) {
		return Convert(dist,current(), fromUnit);
	}
	
	/**Converts a surface between the default unit and the current unit*/
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}
	
	//Scales the value by the ratio of the two units' sizes relative to the default unit
	public static double Convert(Number value, UnitOfSurface to ,UnitOfSurface from ) {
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
	public RvMeasurement<UnitOfSurface> measure(Number quantity) {
		return new RvMeasurement<UnitOfSurface>(this, quantity);
	}
					
}
