package preferences;

/**
 * Quality levels of the station images, from the lightest to the best. The order is the quality
 * order, and the slider index of the performance panel.
 */
public enum Quality {
	VERY_LOW,
	LOW,
	MEDIUM;

	public boolean isBetterThan(Quality other) {
		return ordinal() > other.ordinal();
	}

	public boolean isEqualOrBetterThan(Quality other) {
		return ordinal() >= other.ordinal();
	}

	/** @return the level of the given index, brought into the range of the levels */
	public static Quality clamp(int iIndex) {
		Quality[] values = values();
		return values[Math.max(0, Math.min(values.length - 1, iIndex))];
	}
}
