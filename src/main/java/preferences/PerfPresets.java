/*
 * Defines three fixed performance presets, each made of a budget, a point size enhancement and a
 * degrade flag. The setters do nothing, so a preset's values never change. PerfParams copies them
 * when editable values are needed, and its reduceToPreset maps matching values back to one of
 * these presets.
 */
package preferences;

/**
 * Constant presets settings for performance.
 *
 */
public enum PerfPresets implements I3DPerfParams {
    POWERFUL(30, -50, true),
    MEDIUM(10, 0, false),
    SMALL(4, 50, false);

    private int m_iBudget;
    private int m_sizeEnhance;
    private boolean m_doDegrade;

    private PerfPresets(int budget, int iSizeEnhanced, boolean bDoDegrade)
    {
        m_iBudget = budget;
        m_sizeEnhance = iSizeEnhanced;

        m_doDegrade = bDoDegrade;
    }

    @Override
    public boolean isDoDegrade()
    {
        return m_doDegrade;
    }

    @Override
    public int getBudget()
    {
        return m_iBudget;
    }

    @Override
    public int getSizeEnhance()
    {
        return m_sizeEnhance;
    }

    @Override
    public void setBudget(int iMillions)
    {
        //immutable
    }

    @Override
    public void setSizeEnhance(int iSizeEnhanced)
    {
        // not allowed

    }

    @Override
    public void setDoDegrade(boolean bDoDegrade)
    {
        // not allowed
    }

}
