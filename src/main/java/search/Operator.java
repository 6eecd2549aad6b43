package search;

import java.util.Locale;

/**
 * How a search criterion compares an element's value with the searched value. Comparisons ignore
 * case and surrounding spaces; NONE (no operator chosen) matches nothing.
 */
public enum Operator {
	NONE,
	CONTAINS,
	EQUALS,
	NOTEQUALS;

	/**
	 * @param sValue the element's value, null counting as empty
	 * @param sSearched the searched value
	 * @return true if the value passes the criterion
	 */
	public boolean compare(String sValue, String sSearched) {
		String value = normalize(sValue);
		String searched = normalize(sSearched);
		return switch (this) {
			case CONTAINS -> value.contains(searched);
			case EQUALS -> value.equals(searched);
			case NOTEQUALS -> !value.equals(searched);
			default -> false;
		};
	}

	private static String normalize(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}
}
