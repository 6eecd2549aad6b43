package util.config;

import java.awt.Color;

import preferences.I3DPerfParams;
import preferences.PerfParams;

/**
 * A special PerfParam class that also holds color parameters.
 *
 */
public class CloudVisParams implements I3DPerfParams
{
	/**
	 * Performance settings are delegated to this held object, and only the background colour lives
	 * here. The defaults are a fresh PerfParams and black.
	 */
	protected PerfParams m_paramsPerf = new PerfParams();
	protected Color m_colorBG = Color.BLACK;

	/* (non-Javadoc)
	 * @see preferences.I3DPerfParams#getBudget()
	 */
	@Override
	public int getBudget()
	{
		return m_paramsPerf.getBudget();
	}

	/* (non-Javadoc)
	 * @see preferences.I3DPerfParams#getSizeEnhance()
	 */
	@Override
	public int getSizeEnhance()
	{
		return m_paramsPerf.getSizeEnhance();
	}

	/* (non-Javadoc)
	 * @see preferences.I3DPerfParams#isDoDegrade()
	 */
	@Override
	public boolean isDoDegrade()
	{
		return m_paramsPerf.isDoDegrade();
	}

	/* (non-Javadoc)
	 * @see preferences.I3DPerfParams#setBudget(int)
	 */
	@Override
	public void setBudget(int iMillions)
	{
		if (m_paramsPerf.getClass().isEnum())
			m_paramsPerf = new PerfParams(m_paramsPerf);
		m_paramsPerf.setBudget(iMillions);
	}

	/* (non-Javadoc)
	 * @see preferences.I3DPerfParams#setSizeEnhance(int)
	 */
	@Override
	public void setSizeEnhance(int iSizeEnhanced)
	{
		if (m_paramsPerf.getClass().isEnum())
			m_paramsPerf = new PerfParams(m_paramsPerf);
		m_paramsPerf.setSizeEnhance(iSizeEnhanced);
	}

	/* (non-Javadoc)
	 * @see preferences.I3DPerfParams#setDoDegrade(boolean)
	 */
	@Override
	public void setDoDegrade(boolean bDoDegrade)
	{
		if (m_paramsPerf.getClass().isEnum())
			m_paramsPerf = new PerfParams(m_paramsPerf);

		m_paramsPerf.setDoDegrade(bDoDegrade);
	}

	public void setColorBG(Color clr)
	{
		m_colorBG = clr;
	}

	public Color getColorBG()
	{
		return m_colorBG;
	}

	/**
	 * setPerfParams set all but the color parameters
	 * @param paramsPerf the PerfParams interface object that has the params that we should set from
	 */
	public void setPerfParams(I3DPerfParams paramsPerf)
	{
		// Stores a new PerfParams built from paramsPerf rather than the caller's object. The
		// background colour is left as it is.
		m_paramsPerf = new PerfParams(paramsPerf);
	}
}
