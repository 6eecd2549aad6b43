package util.gen;

/**
 * A version major.minor, as written "v1.2".
 */
public record VersionNumber(int major, int minor) implements Comparable<VersionNumber> {

	/** @return the version of a text "v1.2" (or "V1.2", "1.2"), null when it holds none */
	public static VersionNumber parse(String text) {
		if (text == null) return null;
		String[] parts = text.trim().replaceFirst("^[vV]", "").split("\\.");
		try {
			int major = Integer.parseInt(parts[0].trim());
			int minor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			return new VersionNumber(major, minor);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return true when a is later than b; a null version is the oldest */
	public static boolean isStrictlyNewer(VersionNumber a, VersionNumber b) {
		if (a == null) return false;
		if (b == null) return true;
		return a.compareTo(b) > 0;
	}

	@Override
	public int compareTo(VersionNumber other) {
		return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
	}

	@Override
	public String toString() {
		return "v" + major + "." + minor;
	}
}
