package tag.orga;

import java.util.ArrayList;
import java.util.List;

import tag.object.RvRFItem;

import util.browser.RvTabbedPane;
import util.orga.RvConfigurationManager;

/**
 * Settings of the tag (functional marks, RF) module, read from CONFIG_TAG.xml: the RF table of the
 * browser, the workflow statuses and the thresholds of the 3D localisation of the RF items.
 */
public class RvTag
{
	/** the settings read from CONFIG_TAG.xml */
	public static RvConfigurationManager paramManager = null;
	/** the RF browser published by the RF frame: STRUCTURE, BROWSER, VIEWER, TITLE and TIP */
	public static RvConfigurationManager RFStructureManager = null;

	/** from that number of tag elements found on, the localisation of an RF item is not searched among their subsets and is LOW */
	public static int s_nbMaxTagElementAllowedForLocalisation = 6;
	/** part of the tag elements that a coherent subset must hold to be kept */
	public static double s_allowedSubsetSizeRatio = 0.5;

	private static RvConfigurationManager s_browserTableManager = null;
	private static double s_distanceQualityHigh = 0.10;
	private static double s_distanceQualityMed = 0.50;
	private static double s_distFromStationEye = 2.0;

	/**
	 * Takes the settings of the module. "STATUS" lists the workflow statuses separated by ';'.
	 */
	public static void set(RvConfigurationManager mgr)
	{
		paramManager = mgr;
		if (mgr == null)
			return;
		s_browserTableManager = RvTabbedPane.setBrowserTableManager(mgr, null, null);
		String status = mgr.get("STATUS", String.class);
		if (status != null)
			RvRFItem.statusTable = status.split(";");
		s_distanceQualityHigh = mgr.getDouble("DISTANCE_QUALITY_HIGH", s_distanceQualityHigh);
		s_distanceQualityMed = mgr.getDouble("DISTANCE_QUALITY_MED", s_distanceQualityMed);
		s_distFromStationEye = mgr.getDouble("DIST_FROM_STATION_EYE", s_distFromStationEye);
		s_nbMaxTagElementAllowedForLocalisation = mgr.getInt("NB_MAX_TAG_ELEMENT_FOR_LOCALISATION", s_nbMaxTagElementAllowedForLocalisation);
		s_allowedSubsetSizeRatio = mgr.getDouble("ALLOWED_SUBSET_SIZE_RATIO", s_allowedSubsetSizeRatio);
	}

	/** @return the distance (m) between the positions of an RF under which its localisation is high */
	public static double getDistanceQualityHigh()	{ return s_distanceQualityHigh; }

	/** @return the distance (m) between the positions of an RF under which its localisation is medium */
	public static double getDistanceQualityMed()	{ return s_distanceQualityMed; }

	/** @return the distance (m) from the station at which an RF is put when no point is found */
	public static double getDistFromStationEye()	{ return s_distFromStationEye; }

	public static String[] browserTableStructure()
	{
		return RvTabbedPane.browserTableStructure(s_browserTableManager, null);
	}

	public static boolean browserTableIsSortable()
	{
		return RvTabbedPane.browserTableIsSortable(s_browserTableManager, null);
	}

	public static int browserTableRowHeight()
	{
		return RvTabbedPane.browserTableRowHeight(s_browserTableManager, null);
	}

	public static String browserTableTypeFieldName()
	{
		return RvTabbedPane.browserTableTypeFieldName(s_browserTableManager, null);
	}

	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer()
	{
		List<RvConfigurationManager> list = RvTabbedPane.browserTableTitleRenderer(s_browserTableManager, null);
		return list != null ? new ArrayList<>(list) : null;
	}

	public static RvConfigurationManager browserTableRendererManager()
	{
		return RvTabbedPane.browserTableRendererManager(s_browserTableManager, null);
	}

	public static String browserTableFilterConditions()
	{
		return paramManager != null ? RvTabbedPane.browserTableFilterConditions(paramManager, null) : null;
	}
}
