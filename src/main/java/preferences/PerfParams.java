package preferences;

/**
 * Implements a performance parameter set, similar to the presets,
 * but that can be set directly.
 *
 */
public final class PerfParams implements I3DPerfParams {
    private int m_iBudget;
    private int m_iSizeEnhance;
    private boolean m_bDoDegrade;

    /**
     * Constructor with default parameters.
     */
    public PerfParams() {
        // The defaults (4, 0, true) match no preset, since SMALL is (4, 50, false), so
        // reduceToPreset returns this object.
        this(4, 0, true);
    }

    /**
     * Constructor.
     *
     * @param iBudget perf budget
     * @param iSizeEnhance dynamic point size change
     * @param bDoDegrade whether to degrade
     */
    public PerfParams(int iBudget, int iSizeEnhance, boolean bDoDegrade) {
        setBudget(iBudget);
        setSizeEnhance(iSizeEnhance);
        setDoDegrade(bDoDegrade);
    }

    /**
     * Constructor.
     *
     * @param paramsPerf parameters to clone
     */
    public PerfParams(I3DPerfParams paramsPerf)
    {
        // Copying a preset gives an editable instance, because preset setters ignore changes.
        setBudget(paramsPerf.getBudget());
        setSizeEnhance(paramsPerf.getSizeEnhance());
        setDoDegrade(paramsPerf.isDoDegrade());
    }

    @Override
    public int getBudget()
    {
        return m_iBudget;
    }

    @Override
    public void setBudget(int iBudget)
    {
        m_iBudget = iBudget;
    }

    @Override
    public int getSizeEnhance()
    {
        return m_iSizeEnhance;
    }

    @Override
    public void setSizeEnhance(int iSizeEnhance)
    {
        m_iSizeEnhance = iSizeEnhance;
    }

    @Override
    public boolean isDoDegrade()
    {
        return m_bDoDegrade;
    }

    /**
     * Sets whether to degrade.
     */
    @Override
    public void setDoDegrade(boolean bDoDegrade)
    {
        m_bDoDegrade = bDoDegrade;
    }

    @Override
    public String toString()
    {
        // Returns "CUSTOM" even when the values equal a preset. Call reduceToPreset to get the
        // preset itself.
        return "CUSTOM";
    }

    @Override
    public I3DPerfParams reduceToPreset()
    {
        // Returns the first preset whose budget, size and degrade flag all match. For example,
        // (10, 0, false) gives MEDIUM. With no match, this object is returned.
        for (I3DPerfParams preset : PerfPresets.values()) {
            final boolean sameBudget = preset.getBudget() == this.getBudget();
            final boolean sameSize = preset.getSizeEnhance() == this.getSizeEnhance();
            final boolean sameDeg = preset.isDoDegrade() == this.isDoDegrade();
            if (sameBudget && sameSize && sameDeg) {
                return preset;
            }
        }

        return this;
    }

}
