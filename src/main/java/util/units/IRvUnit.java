package util.units;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;

/** Interface for units that can be grouped into dimensions.
 * Dimensions are supported by a (static) collection of Measurables that store the current Unit and its associated meta data.
 */
 public interface IRvUnit extends Serializable {

    /** The Unit Systems supported at the moment. */
    public static enum UnitSystem { 

        /** The SI system, (decimals and powers of 10). */ 
        METRIC, 
        
        /** The Imperial system. */ 
        IMPERIAL, 
        
        /** Not applicable. */
        NA }

    /** Ref to the dimension for this unit.
     * @return the dimension for this unit.
     */
    DimensionUniverse getDimension();

    /**
     * @return  The scale relative to the default unit.
     */
    default double relativeToDefault() { 
        // Units that do not override this count as the same scale as the default. A scale of 1
        // satisfies SMALL and MEDIUM in getClosestUnit but not LARGE.
        return 1; 
    }

    /**
     * @param value The value to be printed.
     * @return Nicely formatted string for this unit and the number.
     */
    default String prettyPrint(Number value) { 
        // The number of decimals comes from the global default, not from any measurable.
        return prettyPrint(value, numDecimalsDefault()); 
    }

    /**
     * @return Default number of decimals utilized for screen printing.
     * @deprecated method not to be actively used, the properties should determine this.
     */
    @Deprecated
    default int numDecimalsDefault(){ 
        return RvUtilUnits.s_defaultDecimalPlaces;
    }

    /**
     * Returns the Unitsystem (default value is NA - not applicable).
     * @return the UnitSystem this unit belongs to.
     */
    public default UnitSystem getSystem() { 
        // NA units match every system in DimensionUniverse.getClosestUnit.
        return UnitSystem.NA;
    }
    
    /**
     * @param displayedDecimals the requested number of displayed decimals.
     * @param nOrderMin Minimum number of integer digits to be displayed.
     * @param locale The locale used for formatting.
     * @return generator for creating dispay string (PrintFormat).
     */
    static NumberFormat getPrettyFormat(int displayedDecimals, int nOrderMin, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        // Equal minimum and maximum fraction digits give a fixed number of decimals: 1.5 with 2
        // decimals prints as 1.50 (separator depends on locale).
        format.setMinimumFractionDigits(displayedDecimals);
        format.setMaximumFractionDigits(displayedDecimals);
        // With a minimum of 1, 0.5 prints with a leading zero rather than as a bare fraction.
        format.setMinimumIntegerDigits(nOrderMin);
        return format;
    }

    /**
     * Nicely prettyPrints the numeric value (default).
     * @param value The value to be prettyPrinted.
     * @return Nicely displayed numeric value
     */
    default String prettyPrintNumberOnly(Number value) { 
        return prettyPrintNumberOnly(value, numDecimalsDefault());
    }
    
    /**
     * Nicely prettyPrints the units.
     * @param value The value to be prettyPrinted.
     * @param displayedDecimals Number of decimals to be displayed.
     * @return Nicely displayed numeric value with unit
     */
    default String prettyPrint(Number value, int displayedDecimals) { 
        return prettyPrint(value, displayedDecimals, 1 /* at least one interger order to be displayed*/);
    }

    /**
     * Nicely prettyPrints the units.
     * @param value The value to be prettyPrinted.
     * @param displayedDecimals Number of decimals to be displayed.
     * @param nOrderMin Minimum order to be printed.
     * @return Nicely displayed numeric value with unit
     */
    default String prettyPrint(Number value, int displayedDecimals, int nOrderMin) { 
        // The result is the number, one space, then the translated short name. A unit without a
        // name id ends in a trailing space.
        return prettyPrintNumberOnly(value,displayedDecimals, nOrderMin) + " " + shortTranslatedName();
    }
        
    /**
     *
     * @param value The numeric value to be formatted.
     * @param displayedDecimals The number of decimals after the point to be display.
     * @return The numeric value formatted for display.
     */
    default String prettyPrintNumberOnly(Number value, int displayedDecimals) {
        return prettyPrintNumberOnly(value, displayedDecimals, 1);
    }

    /**
     * Formats the value with the default number of decimals and without grouping.
     * @param value Numeric only value to be formatted.
     * @return Formatted numeric value only.
     */
    default String printNumberOnly(Number value) {
        NumberFormat format = getPrettyFormat(numDecimalsDefault(), 1, RvUtilUnits.getLocaleUnits());
        // Grouping is switched off so the output has no thousands separators, unlike the
        // prettyPrint variants.
        format.setGroupingUsed(false);
        int nMinIntegerDigits = 1;
        return prettyPrintNumberOnly(value, format, numDecimalsDefault(), nMinIntegerDigits);
    }

    /**
     *
     * @param value Numeric only value to be formatted.
     * @param displayedDecimals Nimber of decimals to be displayed.
     * @param nOrderMin Minimum number of integer orders to be displayed.
     * @return Pretty formatted numeric value only.
     */
    static String prettyPrintNumberOnly(Number value, int displayedDecimals, int nOrderMin) {
        Locale locale = RvUtilUnits.getLocaleUnits();
        return prettyPrintNumberOnly(value, displayedDecimals, nOrderMin, locale);
    }

    /**
     *
     * @param value Numeric only value to be formatted.
     * @param displayedDecimals Nimber of decimals to be displayed.
     * @param nOrderMin Minimum number of integer orders to be displayed.
     * @param locale The locale used for formatting.
     * @return Pretty formatted numeric value only.
     */
    static String prettyPrintNumberOnly(Number value, int displayedDecimals, int nOrderMin, Locale locale) {
        NumberFormat format = getPrettyFormat(displayedDecimals, nOrderMin, locale);
        return prettyPrintNumberOnly(value, format, displayedDecimals, nOrderMin);
    }

    /**
     * @param displayedDecimals Number of decimals to be displayed.
     * @return The factor 10^displayedDecimals used for rounding.
     */
    static double getDisplayPrecision(int displayedDecimals) {
        double precision;
        // These are powers of ten, with the first six listed directly. For example, 3 gives 1000
        // and 7 falls through to Math.pow, giving 10000000.
        precision = ((displayedDecimals == 0) ? 1 : ((displayedDecimals == 1) ? 10 : ((displayedDecimals == 2) ? 100 :((displayedDecimals == 3) ? 1000 : ((displayedDecimals == 4) ? 10000 :((displayedDecimals == 5) ? 100000 : (long) Math.pow(10, displayedDecimals)))))));
        return precision;
    }
    /**
     *
     * @param value Numeric only value to be formatted. The value is rounded before formatting.
     * @param displayedDecimals Nimber of decimals to be displayed.
     * @param nOrderMin Minimum number of integer orders to be displayed.
     * @return Pretty formatted numeric value only.
     */
    static String prettyPrintNumberOnly(Number value, NumberFormat format, int displayedDecimals, int nOrderMin) {
        Number round;
        if (displayedDecimals > 0) {
            double precision = getDisplayPrecision(displayedDecimals);
            // The value is rounded before NumberFormat sees it. With 2 decimals, 3.14159 becomes
            // round(314.159) = 314, which divided by 100 is 3.14.
            round = Math.round(value.doubleValue()*precision)/precision;
        } else {
            // With zero decimals, Math.round yields a long, so the value is formatted as a whole
            // number.
            round = Math.round(value.doubleValue());
        }
        return format.format(round);
    }

    /**
     * @return The full translated name for this unit as used in the language for the GUI.
     */
    default String fullTranslatedName() {
        DimensionUniverse type = this.getDimension();
        // The translation key has the form RvUnit.<dimension name>.<nameId>. The short name uses
        // the same key with ".short" appended.
        String key = "RvUnit"+"."+type.name()+"."+nameId();
        return RvTranslation.getString(key);
    }        

    /** @return the name of the enumeration constant, ie as defined in code. */
    String name();

    /**
     * @return The translated short name used in the ui, or an empty string if the unit has no name id.
     */
    default String shortTranslatedName() {
        DimensionUniverse type = this.getDimension();
        String sNameID = nameId();
        // When there is no name id, an empty string is returned without any translation lookup.
        if (RvUtil.isNullOrEmpty(sNameID)) { return ""; }
        String key = "RvUnit"+"."+type.name()+"."+nameId()+ ".short";
        return RvTranslation.getString(key);
    }

    /**
     * @return Language independent ID for this unit.
     */
    String nameId();

    /** Ref to my measurable.
     * @return the specific measurable for this unit as it used to differentiated between the 'generic' units and those selected for IMPERIAL, etc.
     */
    Measurable getGenericMeasurable();

    /** Extract the current unit's name.
     * @param eMable The measurable to be queried.
     * @return the name. If the unit is null, the name of {@link Unitless#SCALAR} is returned.
     */
    static @NotNull String getCurrentName(@Nullable Measurable eMable) {
        IRvUnit current = (eMable == null) ? null : eMable.getCurrent();
        // A null current unit is reported by the name of Unitless.SCALAR rather than returned as
        // null.
        if (current == null) { return Unitless.SCALAR.name(); }
        return current.name(); 
    }

    /**
     * Wrapper for converting values for measurable units into another IRvUnit of the same dimension.
     * (another enum value for the same dimension).
     * This is a low-level conversion.  No further effort or properties are considered.
     * @param value The value to be converted.
     * @param toUnit The unit to convert to.
     * @return The converted value.
     */
    <T extends IRvUnit> double convertTo(Number value, T toUnit);

    /**
     * Wrapper for converting values for measurable units into another IRvUnit of the same dimension.
     * Low-level conversion of the value, ie without considering its property.
     * @param value The value to be converted.
     * @param fromUnit The reference unit.
     * @return the converted value.
     */
    <T extends IRvUnit> double convertFrom(Number value, T fromUnit);

    /** A measurement is the unit with a value for that measure.
     * @param value The value to be measured.
     * @return Measure for this unit with the given value.
     */
    @NotNull <T extends IRvUnit> RvMeasurement<T> measure(Number value);

    /**
     * Process a (string) input value.
     * @param sNumAndSuffix The string to be parsed to a raw value for this unit, ie non SI.
     * @param bNoSuffix true if the string need not end with the short name of this unit.
     * @return a (raw) value expressed in this unit based on the numerical content of the string.
     */
    default @Nullable RvMeasurement<IRvUnit> interpretString( String sNumAndSuffix, boolean bNoSuffix) {
        String sNum = sNumAndSuffix.trim();
        String sNameRef = shortTranslatedName();
        // In strict mode the trimmed text must end with this unit's short name, otherwise it
        // belongs to another unit.
        if (!bNoSuffix && ! sNum.endsWith(sNameRef)) { return null; } // not for this unit
        // Only the first occurrence of the short name is removed before the remaining text is
        // parsed as a number.
        sNum = sNum.replaceFirst(sNameRef, "").trim();
        // The number pattern is only checked in strict mode. Lenient mode leaves the decision to
        // the parser.
        if (!bNoSuffix && !RvUtilUnits.NUMBER_MATCHER.matcher(sNum).matches()) { return null; } // for this type but no number entered
        return interpretString(sNum);
    }

    /** goal is to have the number in the string.
     *
     * @param sNumeric The input string to be processed.
     * @return a (raw) value expressed in this unit based on the numerical content of the string, ie no symbol required but not SI!
     */
    default @Nullable RvMeasurement<IRvUnit> interpretString( String sNumeric) {
        Number number = RvUtilParsing.string2Number(sNumeric, Double.NaN);
        // NaN is the parser's fallback, so NaN here means unparseable input and null is returned.
        // The value is stored in this unit, not converted to the pivot.
        if (Double.isNaN(number.doubleValue())) return null;
        return new RvMeasurement<>( this, number.doubleValue());
    }

    /** Every unit must have a unit as the reference (starting) value. Pivot is the unit in this class that serves as the representative for the enclosing dimension.
     * @return the pivot (the primary base unit or reference unit) of this dimension (used to define a Quantity of measurement).
     */
    IRvUnit getPivot();

}
