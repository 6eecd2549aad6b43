/*
 * Holds the module's settings as static fields, starts them at the defaults in their initializers,
 * and overwrites them in set from a configuration manager. That manager is kept in paramManager,
 * so the table, tolerance and criteria lookups read their per-type keys from it lazily and fall
 * back to the fields when it is null. Until set runs with a manager, those lookups give only the
 * defaults. The second part groups the items of elementGCStructures by their "metaElementId"
 * metadata into a cached map. setMapCouplesElemsIsDirty drops that map and the next lookup
 * rebuilds it. getCoupledElement answers from that map.
 */
package orys.orga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orys.object.RvElementGCItem;
import orys.view.platines.RvElementGCStructure;

import tuples.Points;

import util.browser.RvTabbedPane;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Settings of the anchor plates module (DAC), read from CONFIG_DAC.xml: detection parameters,
 * compliance tolerances, browser and export tables. Each setting keeps its default when the file
 * does not give it. Also the registry of the element structures, through which the coupled and
 * linked elements are found.
 */
public class RvDUS
{
	/**
	 * Kept by set so later lookups can read keys with a type, position, family or browser suffix
	 * that no field holds. While it is null, those lookups return the field fallbacks, and the
	 * browser table lookups get no manager.
	 */
	public static RvConfigurationManager paramManager = null;
	/** the structures of the element frames: the items that the module works on */
	public static final List<RvElementGCStructure> elementGCStructures = new ArrayList<>();

	// ---- detection
	public static boolean bHighQuality = false;
	public static double precisionTextureWhenHighQuality = 0.002;
	public static boolean saveIntermediaryResults = false;
	/**
	 * Leaves one processor free but never goes below one: 8 processors give 7, a single processor
	 * gives max(1, 0) = 1.
	 */
	public static int nbMaxThreadsAllowed = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	public static int nbMaxAttachedLocatorsAllowed = 3;
	public static boolean useSiteAreasInVisibilityCheck = false;
	public static boolean displayTheoric = true;
	public static boolean isDetectionUsingImageByDefault = true;
	public static boolean bAdjustIntensitiesWhenHighQuality = true;
	public static int maxTextureSizeAllowed = 4096;
	public static boolean isgenerateGradient_POC = false;
	public static double generateGradient_POC_MIN = 0.0;
	public static double generateGradient_POC_MAX = 1.0;
	public static double searchAreaThickness = 0.1;
	public static int localNormalCalculationNbPointsMin = 10;
	public static int colorDeviationNeighborhoodRangeInGrid = 2;
	public static int colorDeltaAllowed = 30;
	public static int colorDeviationAllowed = 20;
	public static double intensityAdjustPercentThreshold = 0.05;
	public static double boundingRectangleMinSize = 0.05;
	public static double structureComplianceDeltaMaxAllowed = 0.1;

	// ---- visibility of an element from a station: distances (m) and cosines of the view angle
	public static double shortDist = 5.0;
	public static double maxDist = 20.0;
	public static double cosAcceptableShortDistance = 0.26;
	public static double cosMax = 0.5;
	public static double cosVeryGood = 0.87;
	public static double cosAcceptableAngularDeviation = 0.98;

	// ---- search areas, as ratios of the theoretical sizes
	public static double embeddingAreaRatioU_platine = 1.5;
	public static double embeddingAreaRatioV_platine = 1.5;
	public static double innerAreaRatioU_platine = 0.8;
	public static double innerAreaRatioV_platine = 0.8;
	public static double embeddingAreaRatioU_rail = 1.2;
	public static double embeddingAreaRatioV_rail = 2.0;
	public static double innerAreaRatioU_rail = 0.9;
	public static double innerAreaRatioV_rail = 0.6;
	/**
	 * The four _fourreau ratios are the ones the sleeve item puts into its rectangle detection
	 * helper.
	 */
	public static double embeddingAreaRatioU_fourreau = 1.5;
	public static double embeddingAreaRatioV_fourreau = 1.5;
	public static double innerAreaRatioU_fourreau = 0.8;
	public static double innerAreaRatioV_fourreau = 0.8;
	public static double embeddingAreaRatioU_tremie = 1.3;
	public static double embeddingAreaRatioV_tremie = 1.3;
	public static double innerAreaRatioU_tremie = 0.8;
	public static double innerAreaRatioV_tremie = 0.8;

	// ---- image smudging, by element kind
	public static boolean smudge_default = false;
	public static int smudgeRange_default = 2;
	public static double smudgeHoleRatio_default = 0.5;
	public static int smudgeHoleRangeInflator_default = 1;
	public static boolean smudge_platines = true;
	public static int smudgeRange_platines = 2;
	public static double smudgeHoleRatio_platines = 0.5;
	public static int smudgeHoleRangeInflator_platines = 1;
	public static boolean smudge_rails = true;
	public static int smudgeRange_rails = 3;
	public static double smudgeHoleRatio_rails = 0.5;
	public static int smudgeHoleRangeInflator_rails = 2;

	// ---- fitting to the point cloud (m)
	public static double fitToPointCloudBorderSize_platine = 0.01;
	public static double fitToPointCloudBorderSize_rail = 0.01;
	public static double fitToPointCloudBandeExterne_rail = 0.05;
	public static double fitToPointCloudEcartZAccepte = 0.02;

	// ---- compliance tolerances (m, degrees)
	public static double tremieToleranceUV = 0.05;
	public static double tremieToleranceN = 0.05;
	public static double fourreauToleranceUV = 0.02;
	public static double fourreauToleranceN = 0.02;
	public static double offsetSpacingCoupleRailAllowed = 0.005;
	public static double offsetPlaneityCoupleRailAllowed = 0.005;
	public static double offsetAngleNormalAllowed = 1.0;
	public static double offsetAnglePlaneAllowed = 1.0;
	public static double offsetSlopeAsPlanned = 1.0;
	public static double offsetSlopeAsBuilt = 1.0;
	public static double angleParallelismCoupleRailAllowed = 1.0;
	/** the misalignment allowed, as a part of the theoretical length */
	private static double s_misalignmentRatio = 0.01;
	/**
	 * Fallback of getOffsetPositionPlaneAllowed when no manager, no type or no
	 * "offsetPositionPlaneAllowed_TYPE" key is found. set reads it from the key
	 * "offsetPositionPlaneAllowed".
	 */
	private static double s_offsetPositionPlaneAllowed = 0.02;
	/**
	 * Half width of the symmetric fallback range of getOffsetPositionNormalAllowed: 0.01 gives
	 * (-0.01, 0.01).
	 */
	private static double s_offsetPositionNormalAllowed = 0.01;

	// ---- tables
	public static String[] exportTableStructure = null;
	/**
	 * Null when the key is absent or empty, otherwise the ';' separated column entries, untrimmed.
	 */
	public static String[] sleeveExportTableStructure = null;

	/**
	 * One table manager per browser type, built from paramManager on first request. set clears it
	 * so that a new manager never serves tables built from the old one.
	 */
	private static final Map<String, RvConfigurationManager> s_browserTableManagers = new HashMap<>();
	/**
	 * Null means the grouping must be rebuilt. It is built only by linkedElements and only reset
	 * by setMapCouplesElemsIsDirty.
	 */
	private static Map<String, List<RvElementGCItem>> s_linkedElements = null;

	/**
	 * Takes the settings of the module. A setting is given under its own name; the workflow
	 * statuses under "STATUS" and their visibility update flags under "STATUS_UPDATE_VISIBILITY"
	 * (';' separated), the tolerances per structural type or position under
	 * "offsetPositionPlaneAllowed_TYPE" and "offsetPositionNormalAllowed_POSITION" ("min;max"),
	 * the criteria of a family under "criteria_FAMILY".
	 */
	public static void set(RvConfigurationManager mgr)
	{
		// Assigned before the null check, so set(null) detaches the manager and the lookups fall
		// back. The fields, however, keep whatever values they already had rather than returning
		// to their initial defaults.
		paramManager = mgr;
		s_browserTableManagers.clear();
		if (mgr == null)
			return;
		// The status tables are replaced only when "STATUS" is given; otherwise the tables already
		// in RvElementGCItem stay as they are.
		String status = mgr.get("STATUS", String.class);
		if (status != null)
		{
			RvElementGCItem.statusTable = status.split(";");
			String flags = mgr.get("STATUS_UPDATE_VISIBILITY", String.class);
			// The flags array takes the length of the status table and is prefilled with "YES".
			// Extra flags are therefore ignored and missing ones stay "YES". For example, statuses
			// "A;B;C" with flags "no; yes" give ["NO", "YES", "YES"].
			String[] flagTable = new String[RvElementGCItem.statusTable.length];
			Arrays.fill(flagTable, "YES");
			if (flags != null)
				System.arraycopy(flags.split(";"), 0, flagTable, 0, Math.min(flagTable.length, flags.split(";").length));
			// The flags are normalised after the copy, so case and surrounding blanks in the file
			// do not matter. Equal flags end up as one interned String instance.
			for (int i = 0; i < flagTable.length; i++)
				flagTable[i] = flagTable[i].trim().toUpperCase().intern();
			RvElementGCItem.statusTableUpdateVisibilityFlag = flagTable;
		}
		// Each getter is given the field's current value as its default. A second call with a
		// sparser manager therefore keeps the values of the earlier call for the keys it lacks.
		bHighQuality = mgr.getBoolean("bHighQuality", bHighQuality);
		precisionTextureWhenHighQuality = mgr.getDouble("precisionTextureWhenHighQuality", precisionTextureWhenHighQuality);
		nbMaxThreadsAllowed = mgr.getInt("nbMaxThreadsAllowed", nbMaxThreadsAllowed);
		nbMaxAttachedLocatorsAllowed = mgr.getInt("nbMaxAttachedLocatorsAllowed", nbMaxAttachedLocatorsAllowed);
		useSiteAreasInVisibilityCheck = mgr.getBoolean("useSiteAreasInVisibilityCheck", useSiteAreasInVisibilityCheck);
		displayTheoric = mgr.getBoolean("displayTheoric", displayTheoric);
		isDetectionUsingImageByDefault = mgr.getBoolean("isDetectionUsingImageByDefault", isDetectionUsingImageByDefault);
		bAdjustIntensitiesWhenHighQuality = mgr.getBoolean("bAdjustIntensitiesWhenHighQuality", bAdjustIntensitiesWhenHighQuality);
		maxTextureSizeAllowed = mgr.getInt("maxTextureSizeAllowed", maxTextureSizeAllowed);
		isgenerateGradient_POC = mgr.getBoolean("isgenerateGradient_POC", isgenerateGradient_POC);
		generateGradient_POC_MIN = mgr.getDouble("generateGradient_POC_MIN", generateGradient_POC_MIN);
		generateGradient_POC_MAX = mgr.getDouble("generateGradient_POC_MAX", generateGradient_POC_MAX);
		searchAreaThickness = mgr.getDouble("searchAreaThickness", searchAreaThickness);
		localNormalCalculationNbPointsMin = mgr.getInt("localNormalCalculationNbPointsMin", localNormalCalculationNbPointsMin);
		colorDeviationNeighborhoodRangeInGrid = mgr.getInt("colorDeviationNeighborhoodRangeInGrid", colorDeviationNeighborhoodRangeInGrid);
		colorDeltaAllowed = mgr.getInt("colorDeltaAllowed", colorDeltaAllowed);
		colorDeviationAllowed = mgr.getInt("colorDeviationAllowed", colorDeviationAllowed);
		intensityAdjustPercentThreshold = mgr.getDouble("intensityAdjustPercentThreshold", intensityAdjustPercentThreshold);
		boundingRectangleMinSize = mgr.getDouble("boundingRectangleMinSize", boundingRectangleMinSize);
		structureComplianceDeltaMaxAllowed = mgr.getDouble("structureComplianceDeltaMaxAllowed", structureComplianceDeltaMaxAllowed);
		shortDist = mgr.getDouble("shortDist", shortDist);
		maxDist = mgr.getDouble("maxDist", maxDist);
		cosAcceptableShortDistance = mgr.getDouble("cosAcceptableShortDistance", cosAcceptableShortDistance);
		cosMax = mgr.getDouble("cosMax", cosMax);
		cosVeryGood = mgr.getDouble("cosVeryGood", cosVeryGood);
		cosAcceptableAngularDeviation = mgr.getDouble("cosAcceptableAngularDeviation", cosAcceptableAngularDeviation);
		embeddingAreaRatioU_platine = mgr.getDouble("embeddingAreaRatioU_platine", embeddingAreaRatioU_platine);
		embeddingAreaRatioV_platine = mgr.getDouble("embeddingAreaRatioV_platine", embeddingAreaRatioV_platine);
		innerAreaRatioU_platine = mgr.getDouble("innerAreaRatioU_platine", innerAreaRatioU_platine);
		innerAreaRatioV_platine = mgr.getDouble("innerAreaRatioV_platine", innerAreaRatioV_platine);
		embeddingAreaRatioU_rail = mgr.getDouble("embeddingAreaRatioU_rail", embeddingAreaRatioU_rail);
		embeddingAreaRatioV_rail = mgr.getDouble("embeddingAreaRatioV_rail", embeddingAreaRatioV_rail);
		innerAreaRatioU_rail = mgr.getDouble("innerAreaRatioU_rail", innerAreaRatioU_rail);
		innerAreaRatioV_rail = mgr.getDouble("innerAreaRatioV_rail", innerAreaRatioV_rail);
		embeddingAreaRatioU_fourreau = mgr.getDouble("embeddingAreaRatioU_fourreau", embeddingAreaRatioU_fourreau);
		embeddingAreaRatioV_fourreau = mgr.getDouble("embeddingAreaRatioV_fourreau", embeddingAreaRatioV_fourreau);
		innerAreaRatioU_fourreau = mgr.getDouble("innerAreaRatioU_fourreau", innerAreaRatioU_fourreau);
		innerAreaRatioV_fourreau = mgr.getDouble("innerAreaRatioV_fourreau", innerAreaRatioV_fourreau);
		embeddingAreaRatioU_tremie = mgr.getDouble("embeddingAreaRatioU_tremie", embeddingAreaRatioU_tremie);
		embeddingAreaRatioV_tremie = mgr.getDouble("embeddingAreaRatioV_tremie", embeddingAreaRatioV_tremie);
		innerAreaRatioU_tremie = mgr.getDouble("innerAreaRatioU_tremie", innerAreaRatioU_tremie);
		innerAreaRatioV_tremie = mgr.getDouble("innerAreaRatioV_tremie", innerAreaRatioV_tremie);
		smudge_default = mgr.getBoolean("smudge_default", smudge_default);
		smudgeRange_default = mgr.getInt("smudgeRange_default", smudgeRange_default);
		smudgeHoleRatio_default = mgr.getDouble("smudgeHoleRatio_default", smudgeHoleRatio_default);
		smudgeHoleRangeInflator_default = mgr.getInt("smudgeHoleRangeInflator_default", smudgeHoleRangeInflator_default);
		smudge_platines = mgr.getBoolean("smudge_platines", smudge_platines);
		smudgeRange_platines = mgr.getInt("smudgeRange_platines", smudgeRange_platines);
		smudgeHoleRatio_platines = mgr.getDouble("smudgeHoleRatio_platines", smudgeHoleRatio_platines);
		smudgeHoleRangeInflator_platines = mgr.getInt("smudgeHoleRangeInflator_platines", smudgeHoleRangeInflator_platines);
		smudge_rails = mgr.getBoolean("smudge_rails", smudge_rails);
		smudgeRange_rails = mgr.getInt("smudgeRange_rails", smudgeRange_rails);
		smudgeHoleRatio_rails = mgr.getDouble("smudgeHoleRatio_rails", smudgeHoleRatio_rails);
		smudgeHoleRangeInflator_rails = mgr.getInt("smudgeHoleRangeInflator_rails", smudgeHoleRangeInflator_rails);
		fitToPointCloudBorderSize_platine = mgr.getDouble("fitToPointCloudBorderSize_platine", fitToPointCloudBorderSize_platine);
		fitToPointCloudBorderSize_rail = mgr.getDouble("fitToPointCloudBorderSize_rail", fitToPointCloudBorderSize_rail);
		fitToPointCloudBandeExterne_rail = mgr.getDouble("fitToPointCloudBandeExterne_rail", fitToPointCloudBandeExterne_rail);
		fitToPointCloudEcartZAccepte = mgr.getDouble("fitToPointCloudEcartZAccepte", fitToPointCloudEcartZAccepte);
		tremieToleranceUV = mgr.getDouble("tremieToleranceUV", tremieToleranceUV);
		tremieToleranceN = mgr.getDouble("tremieToleranceN", tremieToleranceN);
		fourreauToleranceUV = mgr.getDouble("fourreauToleranceUV", fourreauToleranceUV);
		fourreauToleranceN = mgr.getDouble("fourreauToleranceN", fourreauToleranceN);
		offsetSpacingCoupleRailAllowed = mgr.getDouble("offsetSpacingCoupleRailAllowed", offsetSpacingCoupleRailAllowed);
		offsetPlaneityCoupleRailAllowed = mgr.getDouble("offsetPlaneityCoupleRailAllowed", offsetPlaneityCoupleRailAllowed);
		offsetAngleNormalAllowed = mgr.getDouble("offsetAngleNormalAllowed", offsetAngleNormalAllowed);
		offsetAnglePlaneAllowed = mgr.getDouble("offsetAnglePlaneAllowed", offsetAnglePlaneAllowed);
		offsetSlopeAsPlanned = mgr.getDouble("offsetSlopeAsPlanned", offsetSlopeAsPlanned);
		offsetSlopeAsBuilt = mgr.getDouble("offsetSlopeAsBuilt", offsetSlopeAsBuilt);
		angleParallelismCoupleRailAllowed = mgr.getDouble("angleParallelismCoupleRailAllowed", angleParallelismCoupleRailAllowed);
		// These three are read under the field names without the s_ prefix.
		s_misalignmentRatio = mgr.getDouble("misalignmentRatio", s_misalignmentRatio);
		s_offsetPositionPlaneAllowed = mgr.getDouble("offsetPositionPlaneAllowed", s_offsetPositionPlaneAllowed);
		s_offsetPositionNormalAllowed = mgr.getDouble("offsetPositionNormalAllowed", s_offsetPositionNormalAllowed);
		// Both tables become null when their key is missing or empty, so a manager without them
		// removes any table given by an earlier call.
		exportTableStructure = split(mgr.get("exportTableStructure", String.class));
		sleeveExportTableStructure = split(mgr.get("sleeveExportTableStructure", String.class));
	}

	private static String[] split(String str)
	{
		// The parts are not trimmed; "A; B" yields "A" and " B".
		return RvUtil.isNullOrEmpty(str) ? null : str.split(";");
	}

	// =================================================================
	//									TABLES
	// =================================================================

	private static RvConfigurationManager browserTableManager(String browserType)
	{
		// Without a manager nothing is cached, so a later set with a manager still builds the
		// tables.
		if (paramManager == null)
			return null;
		// String.valueOf turns a null browser type into the key "null". If the builder returns
		// null, computeIfAbsent stores nothing, so the build is tried again on the next request.
		return s_browserTableManagers.computeIfAbsent(String.valueOf(browserType),
				t -> RvTabbedPane.setBrowserTableManager(paramManager, null, browserType));
	}

	public static String[] browserTableStructure(String browserType)
	{
		// Like the four getters that follow, this passes the cached manager, which may be null,
		// together with the type to RvTabbedPane.
		return RvTabbedPane.browserTableStructure(browserTableManager(browserType), browserType);
	}

	public static boolean browserTableIsSortable(String browserType)
	{
		return RvTabbedPane.browserTableIsSortable(browserTableManager(browserType), browserType);
	}

	public static int browserTableRowHeight(String browserType)
	{
		return RvTabbedPane.browserTableRowHeight(browserTableManager(browserType), browserType);
	}

	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer(String browserType)
	{
		List<RvConfigurationManager> list = RvTabbedPane.browserTableTitleRenderer(browserTableManager(browserType), browserType);
		// Copied so that callers get an ArrayList whatever list type RvTabbedPane returns; null
		// passes through.
		return list != null ? new ArrayList<>(list) : null;
	}

	public static RvConfigurationManager browserTableRendererManager(String browserType)
	{
		return RvTabbedPane.browserTableRendererManager(browserTableManager(browserType), browserType);
	}

	public static String browserTableFilterConditions(String browserType)
	{
		// Unlike the other table getters, this reads from paramManager directly and does not go
		// through the per-type cache.
		return paramManager != null ? RvTabbedPane.browserTableFilterConditions(paramManager, browserType) : null;
	}

	// =================================================================
	//									TOLERANCES
	// =================================================================

	/** @return the in-plane position tolerance (m) of the structural type */
	public static double getOffsetPositionPlaneAllowed(String structuralType)
	{
		// The per-type key wins; for example, type "WALL" looks up
		// "offsetPositionPlaneAllowed_WALL" and otherwise falls back.
		if (paramManager == null || structuralType == null)
			return s_offsetPositionPlaneAllowed;
		return paramManager.getDouble("offsetPositionPlaneAllowed_" + structuralType, s_offsetPositionPlaneAllowed);
	}

	/** @return the range (m) of the position along the normal allowed at the structural position */
	public static Points.Point2d getOffsetPositionNormalAllowed(String structuralPosition)
	{
		// The key holds "min;max" in metres.
		String range = (paramManager != null && structuralPosition != null)
				? paramManager.get("offsetPositionNormalAllowed_" + structuralPosition, String.class) : null;
		if (range != null)
		{
			String[] bounds = range.split(";");
			try
			{
				// Only the first and last parts are used. "-0.01;0.03" gives (-0.01, 0.03), a
				// single "0.02" gives (0.02, 0.02), and middle parts are ignored. An empty value
				// fails to parse, is logged and falls through to the fallback.
				return new Points.Point2d(Double.parseDouble(bounds[0].trim()), Double.parseDouble(bounds[bounds.length - 1].trim()));
			}
			catch (NumberFormatException e)
			{
				Rvlog.logger.error("bad range offsetPositionNormalAllowed_" + structuralPosition + " : " + range);
			}
		}
		// The fallback is symmetric around zero.
		return new Points.Point2d(-s_offsetPositionNormalAllowed, s_offsetPositionNormalAllowed);
	}

	/** @return the misalignment range (m) allowed for an element of the given theoretical length */
	public static Points.Point2d getMisalignmentThresholdRange(double theoricLengthU)
	{
		// abs keeps the range ordered even for a negative length. For example, 2.5 m with the
		// ratio 0.01 gives (-0.025, 0.025).
		double threshold = Math.abs(theoricLengthU * s_misalignmentRatio);
		return new Points.Point2d(-threshold, threshold);
	}

	/** @return the range as text in millimetres, e.g. "[-10 mm ; 10 mm]"; "" for none */
	public static String metricRangeAllowedStr(Points.Point2d range)
	{
		if (range == null)
			return "";
		// Metres are rounded to whole millimetres: (-0.025, 0.025) becomes "[-25 mm ; 25 mm]".
		return "[" + Math.round(range.x * 1000) + " mm ; " + Math.round(range.y * 1000) + " mm]";
	}

	// =================================================================
	//									CRITERIA AND ASKED KEYS
	// =================================================================

	/** @return the criteria that apply to the family ("criteria_FAMILY"), null when not given */
	public static List<String> getConcernedCriteria(String family)
	{
		// Parsed again on each call, with nothing cached.
		String criteria = paramManager != null && family != null ? paramManager.get("criteria_" + family, String.class) : null;
		// An empty value counts as not given, so the family is then treated as concerned by every
		// criterion.
		if (RvUtil.isNullOrEmpty(criteria))
			return null;
		// Blank entries are dropped and the rest are trimmed: " A ;;B" gives [A, B].
		List<String> list = new ArrayList<>();
		for (String c : criteria.split(";"))
			if (!c.trim().isEmpty())
				list.add(c.trim());
		return list;
	}

	/** @return true when the criterion applies to the element; every criterion applies to a family that lists none */
	public static boolean criteriaConcernsElement(String fieldKey, RvElementGCItem element)
	{
		// The match is exact and case-sensitive against the trimmed list entries.
		List<String> criteria = getConcernedCriteria(element.getEnhancedDetailedFamily());
		return criteria == null || criteria.contains(fieldKey);
	}

	public static boolean askedKeyIsAngle(String key)
	{
		// The only key test here that ignores case; the others below are case-sensitive substring
		// tests.
		return key != null && key.toUpperCase().contains("ANGLE");
	}

	public static boolean askedKeyIsFront(String key)
	{
		return key != null && key.contains("_FRONT");
	}

	public static boolean askedKeyIsBack(String key)
	{
		return key != null && key.contains("_BACK");
	}

	public static boolean askedKeyIsMilli(String key)
	{
		// For example, "ASK_D_U_MILLI" passes this test.
		return key != null && key.contains("_MILLI");
	}

	public static boolean askedKeyIsCriteriaCompliance(String key)
	{
		// "_IF_ALL_COMPLIANT" does not contain "_IF_COMPLIANT", so a global key such as
		// "ASK_IF_ALL_COMPLIANT_SHORTSTRING" passes only the next test, not this one.
		return key != null && key.contains("_IF_COMPLIANT");
	}

	public static boolean askedKeyIsGlobalCompliance(String key)
	{
		return key != null && key.contains("_IF_ALL_COMPLIANT");
	}

	public static boolean askedKeyIsLocalization(String key)
	{
		return key != null && key.contains("_IF_LOCALIZED");
	}

	// =================================================================
	//									LINKED AND COUPLED ELEMENTS
	// =================================================================

	/** The elements have changed: the links are found again on the next request */
	public static synchronized void setMapCouplesElemsIsDirty()
	{
		// Synchronized like linkedElements, so a reset cannot land in the middle of a rebuild.
		// Items added to or changed in the structures are not seen until this is called.
		s_linkedElements = null;
	}

	// elements of the structures grouped by their "metaElementId" metadata
	private static synchronized Map<String, List<RvElementGCItem>> linkedElements()
	{
		// Every structure is walked only when the cache is empty; a meta element id of null causes
		// no build at all.
		if (s_linkedElements == null)
		{
			// The grouping is built in a local map and published only when complete.
			Map<String, List<RvElementGCItem>> map = new HashMap<>();
			for (RvElementGCStructure struct : elementGCStructures)
				struct.forAllItems(item -> {
					Object id = item.getMetadata("metaElementId");
					// The contains check keeps an item reached twice from being listed twice. Ids
					// are keyed by toString, so an Integer 7 and a String "7" fall in the same
					// group.
					if (id != null && !map.computeIfAbsent(id.toString(), k -> new ArrayList<>()).contains(item))
						map.get(id.toString()).add(item);
				});
			s_linkedElements = map;
		}
		// Returns the shared cached map itself, not a copy.
		return s_linkedElements;
	}

	/** @return the elements sharing the meta element id, null when none has it */
	public static List<RvElementGCItem> getLinkedElements(String metaElementId)
	{
		// A null id returns null without triggering a build.
		return metaElementId != null ? linkedElements().get(metaElementId) : null;
	}

	/** @return the other element of the couple (the two elements sharing a meta element id), null if none */
	public static RvElementGCItem getCoupledElement(RvElementGCItem element)
	{
		Object id = element != null ? element.getMetadata("metaElementId") : null;
		List<RvElementGCItem> linked = id != null ? getLinkedElements(id.toString()) : null;
		// A couple exists only when exactly two elements share the id; one, or three or more, give
		// null. The contains check also gives null for an element whose id changed after the map
		// was built.
		if (linked == null || linked.size() != 2 || !linked.contains(element))
			return null;
		// The comparison is by identity, matching the identity under which items were grouped.
		return linked.get(0) == element ? linked.get(1) : linked.get(0);
	}
}
