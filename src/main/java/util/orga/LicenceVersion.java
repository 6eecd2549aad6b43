package util.orga;

import java.util.EnumSet;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/**
 * The licence versions, each with the features that it grants on top of the features that are
 * allowed by default (see {@link RvFunctionManager#set_versiontype(LicenceVersion)}). Nothing
 * tells which features each version unlocks: every licensed version grants only what viewing a
 * project needs (the EDF ones also their EDF formats); the other features come from the licence's
 * own custom fields (CryptLexLicense.checkCustomFeatures, ProductLicense.checkCustomFeatures).
 */
public enum LicenceVersion
{
	UNDEFINED("UNDEFINED", EnumSet.noneOf(Feature.class)),
	DISCOVERPLUS("DISCOVERPLUS", Base.FEATURES),
	STANDARD("STANDARD", Base.FEATURES),
	EXPERT("EXPERT", Base.FEATURES),
	EDFSTANDARD("EDFSTANDARD", Base.with(Feature.EXPORT_EDF_DIPDE, Feature.IMPORT_DATAL)),
	EDFAVANCEE("EDFAVANCEE", Base.with(Feature.EXPORT_EDF_DIPDE, Feature.IMPORT_DATAL)),
	/** a distributor: no usage metrics, and the planning module's menu (MySurvey_Core) */
	DISTRIB("DISTRIB", Base.FEATURES),
	SWITCH("SWITCH", Base.FEATURES);

	/** The features that every licensed version grants: those that viewing a project needs */
	private static class Base
	{
		static final Set<Feature> FEATURES = EnumSet.of(Feature.view3D, Feature.POINT_CLOUD, Feature.UHDMode,
				Feature.Import, Feature.ImportFormat_E57, Feature.ImportPanoramicImages);

		static Set<Feature> with(Feature... more)
		{
			Set<Feature> set = EnumSet.copyOf(FEATURES);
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
