package util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The keys of the metadata that the program itself reads and writes on groups and stations.
 */
public final class RvMetadataDefinitions {

	// ----- groups: sharing and publication
	public static final String group_Metadata_SHAREDBY = "SHAREDBY";
	public static final String group_Metadata_SHAREDDATE = "SHAREDDATE";
	public static final String group_Metadata_SHAREDFILE = "SHAREDFILE";
	public static final String group_Metadata_SHAREDCOMMENT = "SHAREDCOMMENT";
	public static final String group_Metadata_SHAREDAPPROPRIATE = "SHAREDAPPROPRIATE";
	public static final String group_Metadata_PUBLICATIONSTATUS = "PUBLICATIONSTATUS";
	public static final String group_Metadata_IMPORTEDPUBLISHEDDATE = "IMPORTEDPUBLISHEDDATE";

	// ----- stations (locators)
	public static final String locator_SurveyDate = "SurveyDate";
	public static final String locator_SurveyTime = "SurveyTime";
	public static final String locator_Georef = "Georef";
	/** the georeferencing state of a station that no source qualifies */
	public static final String locator_Georef_DefaultValue = "NONE";

	/** the formats of the survey date and time of a station */
	public static final DateFormat FORMAT_FILEDATE = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat FORMAT_FILETIME = new SimpleDateFormat("HH:mm:ss");

	private RvMetadataDefinitions() {
	}
}
