package pov;

/**
 * The kind of a station: a laser scan, an ultra high definition panorama, or both.
 */
public enum StationType {
	UNDEFINED,
	SCAN,
	UHD,
	SCANUHD;

	/** the name written in the locator files */
	public String getDefaultString() { return name(); }

	/** the type of a locator file's name, UNDEFINED when unknown */
	public static StationType getTypeFromString(String s) {
		for (StationType t : values())
			if (t.name().equalsIgnoreCase(s == null ? "" : s.trim())) return t;
		return UNDEFINED;
	}
}
