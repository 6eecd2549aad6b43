/*
 * Units for plain numbers with no physical dimension. Converting between them returns the value
 * unchanged. PERCENTAGE multiplies by 100 before printing, and interpretString turns trimmed text
 * into an INTEGER or SCALAR measurement, or null when the text is not a number.
 */
package util.units;

import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;

public enum Unitless implements IRvUnit {
    SCALAR,
    INTEGER {
		@Override
		public int numDecimalsDefault() {
			return 0;
		}
    },
    PERCENTAGE("percent");   

    @Override
	public String nameId() {
		return m_shortName;
	}
	
	@Override
	public String prettyPrint(Number value, int displayedDecimals, int nOrder) {
		Number v = value;
		// PERCENTAGE holds fractions, so 0.25 goes to the interface's default printing as 25; the
		// other constants print only the number.
		if(this == PERCENTAGE) {
			v = v.doubleValue() * 100.;
			return IRvUnit.super.prettyPrint(v, displayedDecimals, nOrder);
		} else {
			return prettyPrintNumberOnly(value, displayedDecimals);
		}
		
	}
	final String m_shortName;

    Unitless(String shortName) {
		m_shortName =shortName; 
	}
    /**
     * SCALAR and INTEGER get an empty short name through this constructor.
     */
    Unitless(){
    	this("");
    }

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.NONE;
	}

	@Override
	public String fullTranslatedName() {
		return "no_unit";
	}

	@Override
	public <T extends IRvUnit> double convertTo(Number num, T to) {
		return num.doubleValue();
	}

	@Override
	public <T extends IRvUnit> double convertFrom(Number num, T from) {
		return num.doubleValue();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return null;
	}

	@Override
	public RvMeasurement<IRvUnit> interpretString(String string, boolean lenient) {
		
		Number n;
		String st = string.trim();
		// NaN is the failure marker, so a string that fails to parse yields null.
		n = RvUtilParsing.string2Number(st, Double.valueOf(Double.NaN));
		if(Double.isNaN(n.doubleValue())) {
			n = RvUtilParsing.string2Number(st, Double.valueOf(Double.NaN));
		}
		if(Double.isNaN(n.doubleValue())) {
			return null;
		} else {
			//TODO : prevoir une version avec "tracage" pour indiquer que la valeur n'a pas été trouvé
			if(RvUtilFrom.isIntValue(n)) {
				return new RvMeasurement<IRvUnit>(INTEGER, n.intValue());	
			} else {
				return new RvMeasurement<IRvUnit>(SCALAR, n.doubleValue());	
			}
		}
	}

	@Override
	public IRvUnit getPivot() {
		return SCALAR;
	}
	
	@Override
	public RvMeasurement<Unitless> measure(Number quantity) {
		return new RvMeasurement<Unitless> (this, quantity);
	}
}
