package util;

import util.logging.Rvlog;

/**
 * Special subclass of RvTranslation, which contains the translation string already
 * (no key to translate)
 */
public class RvNonTranslation extends RvTranslation
{


	public static final RvNonTranslation EMPTY = new RvNonTranslation("");
	
	public RvNonTranslation(String sKeyAndValue)
	{
		// The key is the displayed text itself, so no bundle lookup happens.
		m_sKey = sKeyAndValue;
	}
	public RvNonTranslation(RvTranslation toCopy)
	{
		m_sKey = toCopy.m_sKey;
	}

	@Override
	public String toString()
	{
		return m_sKey;
	}

	/**
	 * Always true, even for EMPTY, since the text needs no lookup.
	 */
	@Override
	public boolean hasString()
	{
		return true;
	}
	
	
	/** Placeholder class for yet untranslated strings.*/
	@Deprecated
	public static class LazyTempTranslation extends RvNonTranslation
	{ // TODO: replace by some real translation key

		public LazyTempTranslation(String str)
		{
			super(str);
			Rvlog.logger.debug("String " + str + " is still in as a placeholder");
		}
	}
}
