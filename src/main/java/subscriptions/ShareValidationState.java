package subscriptions;

import util.RvTranslation;

/**
 * State of a share submitted to validation: waiting, validated, refused, or in error (its file is
 * not readable).
 */
public enum ShareValidationState
{
	PENDING("icons/dialogues/pending.png"),
	VALIDATED("icons/dialogues/validated.png"),
	REFUSED("icons/dialogues/refused.png"),
	ERROR("icons/dialogues/error.png");

	private final String m_iconName;

	ShareValidationState(String iconName)
	{
		m_iconName = iconName;
	}

	/** @return the state of the validation status written in a shared file ("Pending"...), null for none */
	public static ShareValidationState fromStatus(String status)
	{
		if (status == null || status.isBlank())
			return null;
		for (ShareValidationState s : values())
			if (s.name().equalsIgnoreCase(status.trim()))
				return s;
		return ERROR;
	}

	public String getName()
	{
		return RvTranslation.getString("ShareValidationState." + name());
	}

	public String getDesciption()
	{
		return RvTranslation.getString("ShareValidationState." + name() + ".tooltip");
	}

	public String geticonName()
	{
		return m_iconName;
	}
}
