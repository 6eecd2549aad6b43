package util.gen;

/**
 * A version number major.minor[.patch.build], as written "v1.2" or "1.4.2.0".
 */
public record VersionNumber(int major, int minor, int patch, int build) implements Comparable<VersionNumber> {

	public VersionNumber(int major, int minor) {
		this(major, minor, 0, 0);
	}

	/** @return the version of a text "v1.2" (or "V1.2", "1.2", "1.4.2.0"), null when it holds none */
	public static VersionNumber parse(String text) {
		if (text == null) return null;
		String[] parts = text.trim().replaceFirst("^[vV]", "").split("\\.");
		if (parts.length > 4) return null;
		int[] values = new int[4];
		try {
			for (int i = 0; i < parts.length; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new VersionNumber(values[0], values[1], values[2], values[3]);
	}

	/** @return true when a is later than b; a null version is the oldest */
	public static boolean isStrictlyNewer(VersionNumber a, VersionNumber b) {
		if (a == null) return false;
		if (b == null) return true;
		return a.compareTo(b) > 0;
	}

	@Override
	public int compareTo(VersionNumber other) {
		if (major != other.major) return Integer.compare(major, other.major);
		if (minor != other.minor) return Integer.compare(minor, other.minor);
		if (patch != other.patch) return Integer.compare(patch, other.patch);
		return Integer.compare(build, other.build);
	}

	@Override
	public String toString() {
		return "v" + major + "." + minor + (patch != 0 || build != 0 ? "." + patch + "." + build : "");
	}
}
