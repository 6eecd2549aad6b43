package properties;

/**
 * The property panel of a station that the user edits: the fields of a station, which the station
 * lets edit.
 */
public class PM_RvEditableSiteStructurePov extends PM_RvSiteStructurePov {
}
