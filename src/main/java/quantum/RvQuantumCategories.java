package quantum;

import java.util.regex.Pattern;

/**
 * The categories under which recognised tags are grouped, from the form of their tag number.
 */
public enum RvQuantumCategories
{
	/** A complete functional mark: unit, system trigram, number and equipment type, e.g. 1RCP001PO */
	COMPLETE("Repère fonctionnel complet", Pattern.compile("\\d*[A-Z]{3}\\d{3}[A-Z]{2}")),
	/** A system trigram and a number without the equipment type, e.g. RCP001 */
	PARTIAL("Repère fonctionnel partiel", Pattern.compile("\\d*[A-Z]{3}\\d{2,4}[A-Z]?")),
	/** Any other text */
	OTHER("Autres repères", null);

	/** Shown beside the name of the category's group */
	public final String description;
	private final Pattern m_pattern;

	RvQuantumCategories(String description, Pattern pattern)
	{
		this.description = description;
		m_pattern = pattern;
	}

	/** The first category whose form the tag number (spaces and dashes left out) matches */
	public static RvQuantumCategories find(RvTagRecord tag)
	{
		String number = tag.getTagNumber() == null ? "" : tag.getTagNumber().replaceAll("[\\s-]", "").toUpperCase();
		for (RvQuantumCategories cat : values())
		{
			if (cat.m_pattern == null || cat.m_pattern.matcher(number).matches())
				return cat;
		}
		return OTHER;
	}
}
