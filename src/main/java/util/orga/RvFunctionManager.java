package util.orga;

import java.util.EnumSet;
import java.util.Set;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * Holds the licensed version and the modes set by the launch file, and applies them to the
 * {@link Feature}s. A launch-file mode can only withhold a feature, never grant one the licence
 * doesn't.
 */
public class RvFunctionManager
{
	/** The version of the current licence */
	@NotNull public static LicenceVersion m_LicencedVersion = LicenceVersion.UNDEFINED;
	/** The domain the licence is tied to (Feature.TieToDomain), empty when none */
	private static String s_licencedDomainName = "";

	/** The features that the cadex plugin reads and writes */
	private static final Set<Feature> s_externalFormats = EnumSet.of(
			Feature.ImportFormat_STEP, Feature.ExportFormat_STEP, Feature.ImportFormat_IFC, Feature.ExportFormat_IFC,
			Feature.ImportFormat_STL, Feature.ExportFormat_STL, Feature.ImportFormat_VRML, Feature.ExportFormat_VRML,
			Feature.ImportFormat_COLLADA, Feature.ExportFormat_COLLADA, Feature.ImportFormat_PARASOLID,
			Feature.ExportFormat_PARASOLID, Feature.ImportFormat_SOLIDWORKS, Feature.ImportFormat_FBX,
			Feature.ExportFormat_FBX, Feature.ImportFormat_DXF);

	/** The features allowed before any licence was applied */
	private static final Set<Feature> s_defaults = EnumSet.noneOf(Feature.class);
	static
	{
		for (Feature f : Feature.values()) if (f.isAllowed()) s_defaults.add(f);
	}

	// modes of the launch file: the module ones hold unless the file turns them off
	private static boolean s_bDACMode = true;
	private static boolean s_bTagMode = true;
	private static boolean s_bPlanningMode = true;
	private static boolean s_bDeviationMode = true;
	private static boolean s_bDebugConfig = false;
	// the my4D variants are chosen by the file
	private static boolean s_bMy4DStatic = false;
	private static boolean s_bMy4DSimple = false;
	private static boolean s_bMy4DExtended = false;
	/** Disabled features are shown greyed out rather than hidden */
	private static boolean s_bHideDisabledFeatures = false;

	private RvFunctionManager() { }

	@NotNull public static LicenceVersion get_LicencedVersion()			{ return m_LicencedVersion; }
	public static String get_LicencedDomainName()							{ return s_licencedDomainName; }
	public static void set_LicencedDomainName(String name)				{ s_licencedDomainName = name == null ? "" : name; }

	/**
	 * Makes the given version the licensed one: each feature is allowed if it is allowed by
	 * default or the version grants it, then the launch-file modes are applied again.
	 */
	public static void set_versiontype(LicenceVersion version)
	{
		m_LicencedVersion = version == null ? LicenceVersion.UNDEFINED : version;
		for (Feature f : Feature.values())
			f.setAllowedExt(s_defaults.contains(f) || m_LicencedVersion.grants(f));
		updateFeaturesFromLaunchFileMode();
		Rvlog.logger.debug("licence version set to " + m_LicencedVersion.getName());
	}

	/** The features that are allowed (or not) by the current licence */
	public static Set<Feature> listFeatures(boolean bAllowed)
	{
		Set<Feature> set = EnumSet.noneOf(Feature.class);
		for (Feature f : Feature.values()) if (f.isAllowed() == bAllowed) set.add(f);
		return set;
	}

	/** Allows or withholds every format that the external format plugin handles */
	public static void includeFeatures_ExternalFormatIO(boolean b)
	{
		for (Feature f : s_externalFormats) f.setAllowedExt(b);
	}

	/** Computes again the availability of every feature, after a change of site mode or plugins */
	public static void recheck_features()
	{
		for (Feature f : Feature.values()) f.resetAvailability();
	}

	public static void setDACMode(boolean b)								{ s_bDACMode = b; }
	public static void setTagMode(boolean b)								{ s_bTagMode = b; }
	public static void setPlanningMode(boolean b)							{ s_bPlanningMode = b; }
	public static void setDeviationMode(boolean b)						{ s_bDeviationMode = b; }
	public static void setDebugConfig(boolean b)							{ s_bDebugConfig = b; }
	public static void setMy4DStaticMode(boolean b)						{ s_bMy4DStatic = b; }
	public static void setMy4DSimpleMode(boolean b)						{ s_bMy4DSimple = b; }
	public static void setMy4DExtendedMode(boolean b)						{ s_bMy4DExtended = b; }

	public static boolean isSetMy4DStatic()								{ return s_bMy4DStatic && Feature.MY4D_STATIC.isAvailable(); }
	public static boolean isSetMy4DSimple()								{ return s_bMy4DSimple && Feature.MY4D_SIMPLE.isAvailable(); }
	public static boolean isSetMy4DExtended()								{ return s_bMy4DExtended && Feature.MY4D_EXTENDED.isAvailable(); }
	public static boolean isHideDisabledFeatures()						{ return s_bHideDisabledFeatures; }

	/** Withholds the features of the modules that the launch file turned off */
	public static void updateFeaturesFromLaunchFileMode()
	{
		if (!s_bDACMode)			{ Feature.PLATINE_DETECTION.setAllowedExt(false); Feature.DAC_VIEWER.setAllowedExt(false); }
		if (!s_bTagMode)			Feature.RFTAG.setAllowedExt(false);
		if (!s_bPlanningMode)		Feature.PLANNING.setAllowedExt(false);
		if (!s_bDeviationMode)		Feature.CADDEVIATION.setAllowedExt(false);
		if (!s_bDebugConfig)		Feature.DebugMode.setAllowedExt(false);
	}
}
