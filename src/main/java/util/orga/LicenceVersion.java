package util.orga;

import java.util.EnumSet;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/**
 * The licence versions, each with the features that it grants on top of the features that are
 * allowed by default (see {@link RvFunctionManager#set_versiontype(LicenceVersion)}).
 */
public enum LicenceVersion
{
	UNDEFINED("UNDEFINED", EnumSet.noneOf(Feature.class)),
	DISCOVERPLUS("DISCOVERPLUS", Tiers.DISCOVER),
	STANDARD("STANDARD", Tiers.STANDARD),
	EXPERT("EXPERT", Tiers.EXPERT),
	EDFSTANDARD("EDFSTANDARD", Tiers.with(Tiers.STANDARD, Feature.EXPORT_EDF_DIPDE, Feature.IMPORT_DATAL)),
	EDFAVANCEE("EDFAVANCEE", Tiers.with(Tiers.EXPERT, Feature.EXPORT_EDF_DIPDE, Feature.IMPORT_DATAL)),
	/** a distributor: no usage metrics, and the planning module's menu (MySurvey_Core) */
	DISTRIB("DISTRIB", Tiers.EXPERT),
	SWITCH("SWITCH", Tiers.DISCOVER);

	/** The feature sets of the tiers, each holding the one before */
	private static class Tiers
	{
		static final Set<Feature> DISCOVER = EnumSet.of(Feature.view3D, Feature.POINT_CLOUD, Feature.UHDMode,
				Feature.Import, Feature.ImportFormat_E57, Feature.ImportPanoramicImages);
		static final Set<Feature> STANDARD = with(DISCOVER, Feature.Export, Feature.Sharing, Feature.Subscription,
				Feature.Model3DLibrary, Feature.PROP_MAN, Feature.ImportAutoload, Feature.ImportPointList, Feature.ImportBoxList,
				Feature.ProjectEditing, Feature.ProjectCreation, Feature.ImportFormat_RVM, Feature.ImportFormat_OBJ,
				Feature.ExportFormat_OBJ, Feature.ExportFormat_CSV, Feature.ExportFormat_XML, Feature.Viewport,
				Feature.VIDEORECORDING, Feature.ENHANCED_SCREENSHOT);
		static final Set<Feature> EXPERT = with(STANDARD, Feature.ALL_FORMATS_IO, Feature.ExportFormat_RVM,
				Feature.DEMOL_VIEW, Feature.COLLISION, Feature.Piping, Feature.AutoDetection, Feature.CloudSegmentation,
				Feature.ObjectConstruction, Feature.CUSTOM_RULES, Feature.attribute_rules_assemblies, Feature.ProjectCrypting,
				Feature.ProjectUnCrypting, Feature.ProtectedProjectReading, Feature.SVGIconDisplay, Feature.MYG_MYJ,
				Feature.CADDEVIATION, Feature.RFTAG, Feature.PLANNING);

		static Set<Feature> with(Set<Feature> base, Feature... more)
		{
			Set<Feature> set = EnumSet.copyOf(base);
			for (Feature f : more) set.add(f);
			return set;
		}
	}

	@NotNull private final String m_name;
	@NotNull private final Set<Feature> m_features;

	LicenceVersion(String name, Set<Feature> features)
	{
		m_name = name;
		m_features = features;
	}

	public String getName()									{ return m_name; }
	/** The name in the user's language, the name itself when it has no translation */
	public String gettranslatedName()
	{
		String key = "LicenceVersion." + name();
		return RvTranslation.hasString(key) ? RvTranslation.getString(key) : m_name;
	}
	public int getIndex()									{ return ordinal(); }
	/** true if this version grants the feature (features allowed by default aside) */
	public boolean grants(Feature feature)					{ return m_features.contains(feature); }

	public static boolean isEDFLicenceVersion(@Nullable LicenceVersion version)
	{
		return version == EDFSTANDARD || version == EDFAVANCEE;
	}

	/** The version of the given name (or constant name), UNDEFINED when none matches */
	@NotNull public static LicenceVersion fromString(@Nullable String name, boolean bIgnoreCase)
	{
		if (name == null) return UNDEFINED;
		String s = name.trim();
		for (LicenceVersion v : values())
		{
			if (bIgnoreCase ? (v.m_name.equalsIgnoreCase(s) || v.name().equalsIgnoreCase(s)) : (v.m_name.equals(s) || v.name().equals(s)))
				return v;
		}
		return UNDEFINED;
	}

	/**
	 * The version named in a licence file's header "**NAME**", UNDEFINED when the text has no
	 * header or names no known version.
	 */
	@NotNull public static LicenceVersion getFromHeaderString(@Nullable String text)
	{
		if (text == null || !text.startsWith("**")) return UNDEFINED;
		int end = text.indexOf("**", 2);
		if (end < 0) return UNDEFINED;
		return fromString(text.substring(2, end), true);
	}

	@Override public String toString()						{ return m_name; }
}
