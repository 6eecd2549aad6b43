/*
 * Holds a named usage counter with its used and allowed counts, fixed at construction.
 */
package license;

public class LicenseMetric
{
	private String m_nameMetric;
	private int m_nbUses;
	private int m_allowedUses;
	
	public LicenseMetric(String name, int nbAlreadyUses, int maxAllowedUses)
	{
		m_nameMetric = name;
		m_nbUses = nbAlreadyUses;
		m_allowedUses = maxAllowedUses;
	}
	
	public String getName() {
		return m_nameMetric;
	}
	
	public int getNbAlreadyUses() {
		return m_nbUses;
	}

	public int getMaxUsesAllowed() {
		return m_allowedUses;
	}
	
	/**
	 * Not clamped: 7 used of 5 allowed gives -2.
	 */
	public int getUseRemaining() {
		return m_allowedUses - m_nbUses;
	}
	
}
