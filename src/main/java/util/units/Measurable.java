package util.units;

import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/** Holds the current unit of a dimension together with its display metadata (number of decimals, title).
 */
public enum Measurable {
    
    /** Generic length.*/
    LENGTH_GENERIC(UnitOfLength.PIVOT, new RvTranslation("RvUnit.generic")),

    /** Measure for small lengths. */
    LENGTH_SMALL(UnitOfLength.MILLIMETER, new RvTranslation("RvUnit.LENGTH.small")),
    PIPE_DIAM(UnitOfLength.METRE,  new RvTranslation("RvUnit.LENGTH.pipeDiam")),
    SURFACE_GENERIC (UnitOfSurface.PIVOT, new RvTranslation("RvUnit.generic")),
    VOLUME_GENERIC (UnitOfVolume.PIVOT, new RvTranslation("RvUnit.generic")),
    ANGLE_GENERIC (UnitOfAngle.PIVOT, new RvTranslation("RvUnit.generic")),
    TIME_GENERIC (UnitOfTime.PIVOT, new RvTranslation("RvUnit.generic")),
    /**
     * The mass measurable starts in KILOGRAM explicitly rather than in the PIVOT constant used by
     * the other generic measurables.
     */
    MASS_GENERIC (UnitOfMass.KILOGRAM, new RvTranslation("RvUnit.generic")),
    
    INT_GENERIC (Unitless.INTEGER, new RvTranslation("RvUnit.intGeneric")),
    SCALAR_GENERIC (Unitless.SCALAR, new RvTranslation("RvUnit.scalarGeneric")),
    SCALAR_FRACTION (Unitless.PERCENTAGE, new RvTranslation("RvUnit.NONE.fraction")),
    ;

    /** The current unit associated with the measureable.
     */
    @NotNull private IRvUnit m_unit;

    /** Number of decimals to be displayed.
     */
    protected int m_iNumDecimals = 2;

    /** The title for this measureable.*/
    @NotNull
    private final RvTranslation m_tTitle;

    Measurable(@NotNull IRvUnit unit, @NotNull RvTranslation tTitle) {
        // Each constant needs a unit and a title. A null throws NullPointerException while the
        // enum initialises, so m_unit is never null.
        m_unit = Objects.requireNonNull(unit);
        m_tTitle = Objects.requireNonNull(tTitle);
    }

    /**
     * @return The unit being measure.
     */
    public IRvUnit getCurrent() { return m_unit; }

    /**
     * Assign the number of decimals to be used.
     * @param iNumDecimals The new numebr of decimal places.
     */
    protected void setNumDecimals(int iNumDecimals) { m_iNumDecimals = iNumDecimals; }

    /**
     * @return The number of decimals currently requested.
     */
    public  int getNumDecimals() {
        // Every constant starts at 2 decimals. Constants are singletons, so a change applies
        // everywhere the measurable is used.
        return m_iNumDecimals;
    }

    /** @return the translated title for this measureable. */
    public String title() { return m_tTitle.toString(); }

    /** Getter.
     *  @return The dimension of this measureable.
     */
    public DimensionUniverse getDimension() { return m_unit.getDimension(); }
    
    /** Change the unit of choice for this measureable. Setting null or a unit of another dimension has no effect.
     * @param unit The new unit for this measureable.
     * @param bInformWorld Set to true if all listeners should be informed that the unit changed.
     * @return true if the unit is set, otherwise false.
     */
    public boolean setUnit( @Nullable IRvUnit unit, boolean bInformWorld) {
        // Only units of the measurable's own dimension are accepted, so getDimension never changes
        // for a constant.
        if ((unit == null) || !m_unit.getDimension().equals(unit.getDimension())) return false;
        m_unit = unit;
        // The broadcast happens after the assignment, so listeners reading getCurrent see the new
        // unit.
        if (bInformWorld) { RvUtilUnits.broadcastUnitChanged(this); }
        return true;
    }

    /** Given a string, interpret the presents of each (enum) unit for this dimension.
     * @param string The string to be interpreted.
     * @return The first unit of this dimension whose '{@link util.units.IRvUnit#shortTranslatedName()}' is contained in the string, otherwise the current unit.
     * Note: as '.contains' logic is used, units whose symbols overlap may be confused.
     */
    @NotNull IRvUnit findUnitByShortName( @Nullable String string) { 
        IRvUnit res = null;
        if (string != null) {
            res = getDimension().findUnitByShortName(string);
        }
        // A null string or no match falls back to the current unit, so the result is never null.
        return res == null ? getCurrent() : res;
    }

    /**
     * Convenience method for printing.
     * @param value The value (using the internal conversion to 'pivot' as base).
     * @param bShowUnits true of the units should be shown. Useful if grid del may already have the units in 'title' and is constricted on space.
     * @return pretty printed value, with units if requested.
     */
    public String prettyPrint(Number value, boolean bShowUnits) {
        // This uses the measurable's own decimals, not the global default used by
        // IRvUnit.prettyPrint(Number).
        if (bShowUnits) return getCurrent().prettyPrint(value, getNumDecimals(), 1);
        else return IRvUnit.prettyPrintNumberOnly(value, getNumDecimals(), 1);
    }

}
