package subscriptions;

import util.RvTranslation;

/**
 * State of a shared file against the copy of it that this user has: not known yet, new, up to
 * date, outdated (the file is newer), deleted (the file is gone) or in error.
 */
public enum ShareState
{
	UNDEFINED("icons/dialogues/undefined.png"),
	NEW("icons/dialogues/new.png"),
	UP_TO_DATE("icons/dialogues/uptodate.png"),
	OUTDATED("icons/dialogues/outdated.png"),
	DELETED("icons/dialogues/deleted.png"),
	ERROR("icons/dialogues/error.png");

	private final String m_iconName;

	ShareState(String iconName)
	{
		m_iconName = iconName;
	}

	/** @return the index of the state, from 0 to values().length - 1 */
	public int getIndex()
	{
		return ordinal();
	}

	public String getName()
	{
		return RvTranslation.getString("ShareState." + name());
	}

	public String getDescription()
	{
		return RvTranslation.getString("ShareState." + name() + ".tooltip");
	}

	public String geticonName()
	{
		return m_iconName;
	}
}
