package util.units;

import java.util.Locale;
import java.util.Objects;

import properties.TypeField;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

/** A number associated to a measurable unit by an instance of this IRvUnit interface. */
public class RvMeasurement<T extends IRvUnit> extends Number implements Comparable<RvMeasurement<T>> {

  private final T m_unit;
  public final Number m_quantity;
  
  /** Gives the unit this measurement is associated with. */
  public T getUnit() {
    return m_unit;
  }
  public DimensionUniverse getDimension() {
    return m_unit.getDimension();
  }
  
  
  /** Constructor */
  public RvMeasurement(@NotNull T unit, double quantity) {
    // Each primitive constructor boxes to its own wrapper type, so the quantity keeps its kind (an
    // int stays an Integer) and the Number accessors delegate to that wrapper.
    this(unit,Double.valueOf(quantity));
  }

  /** Constructor */
  public RvMeasurement(@NotNull T unit, float quantity) {
    this(unit,Float.valueOf(quantity));
  }
  
  /** Constructor */
  public RvMeasurement(@NotNull T unit, int quantity) {
    this(unit,Integer.valueOf(quantity));
  }
  
  /** Constructor */
  public RvMeasurement(@NotNull T unit, long quantity) {
    this(unit,Long.valueOf(quantity));
  }

  /** Constructor */
  public RvMeasurement(@NotNull T unit, Number quantity) {
    // Only the unit is checked here. The quantity is stored exactly as given, with no conversion.
    if( unit==null ) throw new IllegalArgumentException("Measurement construction requires unit");
    m_unit = unit;
    m_quantity = quantity;
  }
  
  /** Copy constructor with conversion. */
  public RvMeasurement(@NotNull RvMeasurement<T> source, @NotNull T conversion) {
    // The source number is re-expressed in the target unit, so the copy holds the same amount in
    // different units.
    this(conversion, conversion.convertFrom(source.m_quantity,source.m_unit));
  }

  /** Copy constructor without conversion. */
  public RvMeasurement(@NotNull RvMeasurement<T> source) {
    this(source.m_unit, source.m_quantity);
  }
  
  
  /** Pretty print. */
  @Override
  public String toString() {
    return m_unit.prettyPrint(m_quantity);
  }
  
  public String prettyPrint( int nbDecimals) {
    return m_unit.prettyPrint(m_quantity,nbDecimals);
  }
  
  public String prettyPrint( int nbDecimals, int minOrder) {
    return m_unit.prettyPrint(m_quantity,nbDecimals,minOrder);
  }
  
  /** Pretty print. */
  public String prettyPrint() {
    return m_unit.prettyPrint(m_quantity);
  }

  /** Pretty print and number only. */
  public String prettyPrintNumberOnly(int nbDecimals) {
    return m_unit.prettyPrintNumberOnly(m_quantity,nbDecimals);
  }
  
  /** Pretty print and number only.
   * @param nbDecimals number of decimals
   * @param minOrder minimum order to keep */
  public String prettyPrintNumberOnly(int nbDecimals, int minOrder) {
    return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals , minOrder);
  }
  
  /** Pretty print and number only.
   * @param nbDecimals number of decimals
   * @param minOrder minimum order to keep */
  public String prettyPrintNumberOnly(int nbDecimals, int minOrder, Locale locale) {
    return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals , minOrder, locale);
  }

  public String prettyPrintNumberOnly(int nbDecimals, Locale locale) {
    return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals , 1, locale);
  }
  /** Pretty print and number only. */
  public String prettyPrintNumberOnly() {
    return m_unit.prettyPrintNumberOnly(m_quantity);
  }

  
  
  /**
   * Converts to another kind of unit of the same dimension. Returns null if type is incompatible.
   */
  public @Nullable <M extends IRvUnit> RvMeasurement<M> convertTo(M to) {
    // Conversion happens only within one dimension. Any other dimension gives null instead of an
    // exception.
    if (is(to.getDimension())) {
      return new RvMeasurement<M>(to,m_unit.convertTo(m_quantity,to));
    }
    return null;
  }


  /** Converts object to general measurement generally without indicating a unit. 
   * Returns null if measurability could not be assessed. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static @Nullable RvMeasurement<IRvUnit> toMeasurement(@Nullable Object o) {
    if( o instanceof RvMeasurement ) {
      // The raw cast keeps the stored unit, so the result may be in any unit of any dimension.
      return (RvMeasurement)o;
    }
    if( o instanceof String s ) {
      return toMeasurement(s);
    }
    if( o instanceof Number num ) {
      return toMeasurement(num);
    }
    return null;
  }
  
  public static RvMeasurement<IRvUnit> toMeasurement( @Nullable Number num ) {
    Unitless unit;
    // Integer wrappers become Unitless.INTEGER and everything else becomes SCALAR. For example,
    // Integer 3 is INTEGER and Double 3.0 is SCALAR.
    if( RvUtilFrom.isIntegerType(num) )
      unit = Unitless.INTEGER;  // default for number is raw
    else
      unit = Unitless.SCALAR;
    return new RvMeasurement<IRvUnit>(unit,num);
  }

  public static @Nullable RvMeasurement<IRvUnit> toMeasurement(@NotNull Number num, TypeField type) {
    final DimensionUniverse dim = type.getDimension();
    // Only the INTEGER, SCALE and PERCENTAGE dimensionless types map to a Unitless unit, and they
    // store doubleValue. Every other type takes the current unit of its measurable and keeps num
    // unchanged.
    if( dim == DimensionUniverse.NONE ) {
      switch( type ) {
        case INTEGER:
          return new RvMeasurement<IRvUnit>(Unitless.INTEGER,num.doubleValue());
        case SCALE:
          return new RvMeasurement<IRvUnit>(Unitless.SCALAR,num.doubleValue());
        case PERCENTAGE:
          return new RvMeasurement<IRvUnit>(Unitless.PERCENTAGE,num.doubleValue());
        default:
          break;
      }
    }
    return new RvMeasurement<IRvUnit>(type.getMeasurable().getCurrent(),num);
  }

  /** Coerce measurement into specific or compatible unit.
   * @param unit if measurement matches this unit exactly or is of
   *   the same dimension, its value is translated in the specified unit.
   *   If measurement is unitless, it is coerced
   *   in specified unit without translation.
   * @return measurement with provided unit and coerced value, or null. */
  @SuppressWarnings("unchecked")
  public static @Nullable <T extends IRvUnit> RvMeasurement<T> toMeasurement(@Nullable Object o, @Nullable T unit) {
    RvMeasurement<IRvUnit> m = toMeasurement(o);
    if( m != null && unit != null ) {
      // The checks run in order: an exact unit match returns the same instance, and the same
      // dimension is converted. A unitless value keeps its number in the new unit, so 5 unitless
      // becomes 5 of the given unit. Any other dimension gives null.
      if( Objects.equals(m.getUnit(), unit) ) // same exact unit
        return (RvMeasurement<T>)m;
      if( m.getDimension() == unit.getDimension() ) // compatible units
        return m.convertTo(unit);
      if( m.getDimension() == DimensionUniverse.NONE ) // unitless
        return new RvMeasurement<>(unit,m.getQuantity());
    }
    return null;
  }

  /** Gets a Measurement from the text String using the given measurable.
   * 
   * @param string text form of the measurement
   * @param eMable Measurable to use
   * @return null or something like xyz meter, xyz msquare, xyz litre
   * or xyz celsius (no more than one blank)
   */
  public static RvMeasurement<IRvUnit> toMeasurement(@Nullable String string, @NotNull Measurable eMable) {
    if(RvUtil.isNullOrEmpty(string)) return null;
    // The found unit is dereferenced directly, so the measurable must recognise the short name.
    final IRvUnit unit = eMable.findUnitByShortName(string);
    return unit.interpretString(string,true);
  }

  /** Gets a Measurement from the text String trying an association with each of
   * the dimensions.
   * 
   * @param string text form of the measurement
   * @return null or something like xyz meter, xyz msquare, xyz litre
   * or xyz celsius (no more than one blank)
   */
  public static @Nullable RvMeasurement<IRvUnit> toMeasurement(@Nullable String string) {
    if(RvUtil.isNullOrEmpty(string)) return null;
    // Declaration order of DimensionUniverse decides the result when the text matches units in
    // several dimensions. The first non-null match wins.
    for( final DimensionUniverse dim : DimensionUniverse.values() ) {
      RvMeasurement<IRvUnit> m = toMeasurement(string, dim);
      if( m!=null ) return m;
    }
    return null;
  }


  /** Gets a Measurement from the text String trying an association with
   * a particular dimension.
   * 
   * @param string text form of the measurement
   * @param dim DimensionUniverse for measurable to use
   * @return null or something like xyz meter, xyz msquare, xyz litre
   * or xyz celsius (no more than one blank)
   */
  public static @NotNull RvMeasurement<IRvUnit> toMeasurement(@Nullable String string, @NotNull DimensionUniverse dim) {
    // This returns null for empty text, a null dimension, or a short name no unit of that
    // dimension recognises.
    if(RvUtil.isNullOrEmpty(string) || dim==null) return null;
    final IRvUnit unit = dim.findUnitByShortName(string);
    return unit!=null? unit.interpretString(string,true) : null;
  }

  /** standard Object hash. */
  @Override
  public int hashCode() {
    // Equal measurements may differ in unit and number type, so only the dimension is hashed.
    return getDimension().hashCode();
  }


  
  /** Value comparison with some tolerance. */
  public boolean equals(RvMeasurement<?> other, double epsilon) {
    if( other!=null ) { // measurable with specialized units
      // A null or different-dimension argument is never equal. When the unit is the same instance,
      // the numbers are compared as they are. Otherwise the other value is first converted into
      // this unit.
      if( other.is(getDimension()) ) {
        if( other.m_unit == m_unit )
          ;
        else
          other = other.convertTo(m_unit);
        if( Math.abs(m_quantity.doubleValue()-other.doubleValue()) <= epsilon ) {
          return true;
        }
      }
    }
    return false;
  }

  /** Value comparison without tolerance. */
  @Override
  public boolean equals(@Nullable Object obj) {
    if( obj instanceof RvMeasurement<?> other ) {
      // An epsilon of 0 demands identical doubles after conversion, so rounding in a conversion
      // can make equal amounts compare unequal.
      return equals(other,0);
    }
    return false;
  }


  /** Compares value after converting to same unit. */
  @Override
  public int compareTo(@NotNull RvMeasurement<T> o) {
    // Incompatible measurements are logged and reported as equal, so sorting a mixed list leaves
    // them in no defined order.
    if( ! isCompatible(o) ) {
      Rvlog.logger.debug( "!!! trying to compare two incompatible measurements : "
                  + o.m_unit + " and " + m_unit);
      return 0;
    }
    // Double.compare orders NaN above everything and -0.0 below 0.0.
    RvMeasurement<T> inter = o.convertTo(m_unit);
    return Double.compare(doubleValue(),inter.doubleValue());
  }

  /** Can this measurement be compared to another? */
  public <R extends IRvUnit> boolean isCompatible(@NotNull RvMeasurement<R> other) {
    return other.is(m_unit.getDimension());
  }

  /** Simple test for DimensionUniverse. */
  public boolean is(DimensionUniverse type) {
    return type.isCompatibleType(m_unit);
  }
  
  
  /** Converts to the current unit of the generic measurable. */
  @SuppressWarnings("unchecked")
  public RvMeasurement<?> toCurrent() {
    // The target is whatever unit the generic measurable currently has selected, so the result
    // depends on that global setting.
    return convertTo(m_unit.getGenericMeasurable().getCurrent());
  }
  
  // -----------------------------------------------------------------------
  // Measurement implements Number
  // -----------------------------------------------------------------------
  @Override public int intValue() {
    return m_quantity.intValue();
  }
  
  @Override public long longValue() {
    return m_quantity.longValue();
  }
  
  @Override public float floatValue() {
    return m_quantity.floatValue();
  }
  
  @Override public double doubleValue() {
    return m_quantity.doubleValue();
  }

  public Number getQuantity() {
    return m_quantity;
  }

  public static Double toDouble(Object value, IRvUnit unit) {
    Double dResult = null;
    // A measurement of another dimension gives null. A plain Number is taken as already in the
    // given unit. Any other type also gives null.
    if( value instanceof RvMeasurement ) {
      RvMeasurement<?> measurement = (RvMeasurement<?>)value;
      if( measurement.is(unit.getDimension()) ) {
        dResult = measurement.convertTo(unit).doubleValue();
      }
    }
    else if( value instanceof Number ) {
      dResult = ((Number)value).doubleValue();
    }
    return dResult;
  }
  
  
  /** Prints a measurement given in metres as a number in the current length unit, or "N/A". */ 
  @SuppressWarnings("unchecked")
  public static String getMeasurementAsString(Object o) {
    if( o instanceof RvMeasurement ) {
      final IRvUnit unit = Measurable.LENGTH_GENERIC.getCurrent();
      final UnitOfLength meter = UnitOfLength.METRE;
      RvMeasurement<UnitOfLength> m = (RvMeasurement<UnitOfLength>)o;
      // The measurement's own unit is not read; its number is always treated as metres.
      return unit.printNumberOnly(unit.convertFrom(m,meter));
    }
    return "N/A";
  }
  
  
  @NoDiscard @NotNull
  public RvMeasurement<T> scale(double ratio) {
    // A ratio of exactly 1 returns this same instance. Any other ratio returns a new Double
    // quantity in the same unit, so 3 scaled by 2 becomes 6.0.
    return ratio==1? this : 
      new RvMeasurement<>(getUnit(),ratio*m_quantity.doubleValue());
}

}
