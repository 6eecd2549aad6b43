/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its licence activation. It always
 * refuses, so the program's licence check stays in force.
 */
package cadex;

public final class LicenseManager {
	private LicenseManager() {
	}

	public static boolean Activate(String theKey) {
		return false;
	}
}
