package license.format;

/**
 * Format of the licence in use.
 */
public enum LicenseFormat
{
	/** no licence found */
	NONE,
	/** a licence of the Cryptlex clients */
	CRYPTLEX
}
