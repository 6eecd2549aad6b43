package license;

/**
 * Fields shown for a metric of the licence.
 */
public enum MetricFieldType
{
	MAX_ALLOWED,
	NB_USES,
	TOTAL_USES,
	REMANING_USES
}
