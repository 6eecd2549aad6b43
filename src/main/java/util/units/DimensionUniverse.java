package util.units;

import java.util.LinkedHashSet;
import java.util.Set;

import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Enumeration of all 'types' of units.
 */
public enum DimensionUniverse {

    /** Units for dimension Length .*/
    LENGTH (UnitOfLength.class, Measurable.LENGTH_GENERIC, Measurable.PIPE_DIAM, Measurable.LENGTH_SMALL) {
        // Every constant must override the abstract getDefault in its own body; a new dimension
        // without one will not compile.
        @Override
        public UnitOfLength getDefault() {
            return UnitOfLength.PIVOT;
        }
    },

    /** Units for dimension Surface .*/
    SURFACE (UnitOfSurface.class, Measurable.SURFACE_GENERIC) {
        @Override
        public UnitOfSurface getDefault() {
            return UnitOfSurface.PIVOT;
        }
    },

    /** Units for dimension Volume .*/
    VOLUME (UnitOfVolume.class, Measurable.VOLUME_GENERIC) {
        @Override
        public UnitOfVolume getDefault() {
            return UnitOfVolume.PIVOT;
        }
    },

    /** Units for dimension Angle .*/
    ANGLE (UnitOfAngle.class, Measurable.ANGLE_GENERIC) {
        @Override
        public UnitOfAngle getDefault() {
            return UnitOfAngle.PIVOT;
        }
    },

    /** Units for dimension Time .*/
    TIME (UnitOfTime.class, Measurable.TIME_GENERIC) {
        @Override
        public UnitOfTime getDefault() {
            return UnitOfTime.PIVOT;
        }
    },

    /** Units for dimension Mass.*/
    MASS (UnitOfMass.class, Measurable.MASS_GENERIC) {
        @Override
        public UnitOfMass getDefault() {
            return UnitOfMass.PIVOT;
        }
    },

    /** Units for dimensionless types.*/
    NONE (Unitless.class, Measurable.SCALAR_GENERIC, Measurable.SCALAR_FRACTION, Measurable.INT_GENERIC) {
        @Override
        public Unitless getDefault() {
            // The dimensionless default is SCALAR. It is also the name getCurrentName reports when
            // a measurable has no current unit.
            return Unitless.SCALAR;
        }
    };

    /** Collection of measurables for this dimension, the generic one first. */
    @NotNull private final Set<Measurable> m_vMeasurables;
    
    /** a reference to the units for this dimension .*/
    final Class< ? extends IRvUnit> m_clsUnit;

    /** Convenience for pretty screen printing of a unit. */
    public enum MagnitudeOrder {

        /** A unit that can be used to measure with very high precision, eg a jewel on a watch.*/
        SMALL(0.001),
        
        /** A unit that can be used for normal precision activities. */
        MEDIUM(1),
        
        /** A unit that can be used for large n rough distances. */
        LARGE(1000);

        /** The magnitude used for screen printing. */
        protected double m_fMagnitude;

        /**
         * @return The magnitude.
         */
        public double getMagnitude() {return m_fMagnitude;}

        /** Constructor.
         * @param fMagnitude The magnitude to be used for finding the actual best unit.
         */
        MagnitudeOrder(double fMagnitude) { m_fMagnitude = fMagnitude; }
    }

    /** Constructor for a dimension with a link to the associated units.
     * @param clsUnit The units class that should have an enum value for each unit.
     * @param measureables The measurables that represent this dimension, the generic one first.
     */
    DimensionUniverse(Class< ? extends IRvUnit> clsUnit, Measurable... measureables) {
        // The unit class is stored before validation, so a rejected argument fails enum
        // initialisation.
        m_clsUnit = clsUnit;
        // insertion order is kept so that the first measurable stays the generic one
        m_vMeasurables = new LinkedHashSet<>();
        // At least one measurable is required because getGenericMeasurable reads the first element
        // without checking for an empty set.
        if (measureables.length == 0) { throw new IllegalArgumentException("DimensionUniverse must have at least 1 (generic) measureable!"); }
        for (Measurable m: measureables) {
            // A null measurable is rejected here. Duplicates are dropped silently by the set, so
            // the first occurrence keeps its position.
            if (m == null) { throw new IllegalArgumentException("DimensionUniverse cannot add null measureable!"); }
            m_vMeasurables.add(m);
        }
    }    
    
    /** @return an array of the possible units. */
    public @Nullable IRvUnit[] getUnits() {
        // Constants come back in enum declaration order. interpretString, getClosestUnit and
        // findUnitByShortName all depend on that order.
        return m_clsUnit.getEnumConstants();
    }

    /**
     * @return The default unit for this dimension. (should be the SI-conform pivot/reference unit).
     */
    public abstract IRvUnit getDefault();

    /**
     * @return The nested class used for the units.
     */
    public Class< ? extends IRvUnit> getUnitClass() { return m_clsUnit; }

    /** Check if unit is compatible with this dimension
     * @param unit The parameter to be tested.
     * @return true if the type equals this dimension, otherwise false.
     */
    public boolean isCompatibleType( IRvUnit unit) { 
        // Dimensions are enum constants, so an identity comparison is enough.
        if (unit.getDimension() == this) { return true; }
        return false;
    }
    
    /** @return the generic measurable for this dimension, ie the first one registered. */
    @NotNull
    public Measurable getGenericMeasurable() { return getMeasurables().iterator().next(); }
    
    /**
     * Convenience. Returns <tt>getGenericMeasurable().getCurrent()</tt>.
     * @return the current unit of the generic measurable of this dimension.
     * @see #getDefault()
     */ 
    public IRvUnit getCurrentGeneric() { return getGenericMeasurable().getCurrent(); }

    /** @return the measurables of this dimension. */
    @NotNull
    public Set<Measurable> getMeasurables() { return m_vMeasurables; }

    /** Alter the number of decimals to be displayed.
     * @param m The measurable to be updated. If null the global default is updated.
     * @param iNumDecimals The new number of decimals. If null the default number of decimal places is used.
     */
    protected void setNumDecimals(Measurable m, Integer iNumDecimals) {
        // The default is substituted first, so a call with two nulls resets the global default to
        // RvUtilUnits.s_defaultDecimalPlaces.
        if (iNumDecimals == null) {iNumDecimals = RvUtilUnits.s_defaultDecimalPlaces;}
        // A null measurable means the global default is changed and no individual measurable is
        // touched.
        if (m == null) {
            RvUtilUnits.setNumDecimalDefault(iNumDecimals);
            return;
        }
        m.setNumDecimals(iNumDecimals);
    }
    
    /** Process a (string) input value. The current unit of the generic measurable is first tried, then all others for this dimension in order of enumeration.
     * @param string The string to be parsed to a raw value for any  nested unit.
     * @param bLenient true specifies that producing a result has precedence over verifying the correct unit is mentioned in the string. By default false, (strict mode). 
     * @return a (raw) value expressed in this unit based on the numerical content of the string.
     */
    public RvMeasurement<IRvUnit> interpretString( String string, boolean bLenient) {
        // The generic measurable's current unit is tried first, so it wins when several units
        // would accept the same text.
        RvMeasurement<IRvUnit> m = getGenericMeasurable().getCurrent().interpretString(string, bLenient);
        if (m != null) return m;
        // The remaining units are tried in declaration order, which can include the current unit
        // again.
        for (IRvUnit unit: getUnits()) {
            m = unit.interpretString(string, bLenient);
            if (m != null) return m;
        }
        // A strict pass that fails is retried once in lenient mode. The lenient pass returns null
        // instead of recursing, so there are at most two passes.
        return bLenient ? null : interpretString(string, true);
    }

    /** Change the current unit for the associated Measurable.
     * @param mable The measurable to be updated.
     * @param unit The new unit.
     * @return The old unit, or null if the unit is not compatible with the enclosing dimension, or the new unit could not be set.
     */
    protected @Nullable IRvUnit setCurrent( @NotNull Measurable mable, @Nullable IRvUnit unit) {
        IRvUnit unitOld = mable.getCurrent();
        // Listeners are only notified when the unit object actually differs. Setting the same unit
        // again still returns it as the old unit.
        boolean bChanged = unitOld != unit;
        // Null is returned when setUnit refuses the unit, for example a null unit or one from
        // another dimension.
        if (!mable.setUnit(unit, bChanged)) return null;
        return unitOld;
    }
    
    /**
     * @param magOrder The desired reference scale for the units.
     * @param type The property that contains information on its own type.
     * @return The representation of the unitEnum as chosen to be used for unit interpretation for this field.
     */
    static IRvUnit getActualUnits(DimensionUniverse.MagnitudeOrder magOrder, TypeField type) {
        // The dimension and the measurable both come from the field, so the unit system used is
        // that measurable's current one.
        DimensionUniverse unitType = type.getDimension();
        return unitType.getClosestUnit(magOrder, type.getMeasurable());
    }

    /**
     * @param magOrder The desired reference scale for the units.
     * @param eMable The measurable whose current unit system is used.
     * @return The first unit of the same unit system (or without system) whose scale reaches the given magnitude, otherwise the last unit of this dimension.
     */
    public IRvUnit getClosestUnit( MagnitudeOrder magOrder, Measurable eMable) {
        return getClosestUnit(magOrder, eMable, null);
    }
    
    /**
     * @param magOrder The desired reference scale for the units.
     * @param eMable The measurable whose current unit system is used if no unit system is given.
     * @param unitSystem restricts possible units to one particular system.
     * @return The first unit of the unit system (or without system) whose scale reaches the given magnitude, otherwise the last unit of this dimension.
     */
    public IRvUnit getClosestUnit( MagnitudeOrder magOrder, Measurable eMable, IRvUnit.UnitSystem unitSystem) {
        // Without an explicit system, the system of the measurable's current unit is used.
        if (unitSystem == null) { unitSystem = eMable.getCurrent().getSystem(); }
        IRvUnit[] aUnits = getUnits();
        for (IRvUnit val: getUnits()) {
            // Units with system NA are accepted for any requested system.
            if ((val.getSystem() == unitSystem) || (val.getSystem() == IRvUnit.UnitSystem.NA)) {
                double dScale = val.relativeToDefault();
                // The first unit in declaration order whose scale is at least the magnitude wins.
                // With LARGE (1000), a unit at 1 or 100 is skipped and the first one at 1000 or
                // more is returned. This only picks the closest unit if units are declared from
                // small to large.
                if (dScale >= magOrder.getMagnitude()) return val;
            }
        }
        // If nothing reaches the magnitude, the last declared unit is returned, whatever its
        // system.
        return aUnits[aUnits.length-1];
    }

    /** Given a string, interpret the presents of each (enum) unit for this dimension,
     * @param string The string to be interpreted.
     * @return the first unit whose string representation is mentioned, otherwise returns null.
     */
    public IRvUnit findUnitByShortName(String string) {
        IRvUnit[] vUnits = getUnits();
        for (IRvUnit unit: vUnits) {
            // This is a substring test, so when several short names occur in the string,
            // declaration order decides which unit is returned.
            if (string.contains(unit.shortTranslatedName())) { return unit; }
        }

        return null;
    }
}
