package license;

import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.util.Map;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;

/**
 * A licence text or key of a product, validated by license4j against the product's public
 * key. The products' public keys are not part of these sources, so no licence validates.
 */
public class ProductLicense
{
	/** products that have a licence */
	public enum Product
	{
		MYSURVEYAPPLICATION,
		MYSURVEYPROJECT,
		MYSURVEYADMIN;

		/** the product's public key: not part of these sources, and no setting may supply one */
		public String publicKey() { return ""; }

		/** the start of the names of the licence files of the product */
		public String getLicFilePrefix() { return name(); }
	}

	/** custom features of a project licence */
	public enum ProjectFeature
	{
		PROJECTID,
		LICCODE,
		LICDNS,
		LICHWID,
		KEYSTRING
	}

	/** custom feature naming the licence version */
	public static final String VERSION_FEATURE = "VERSION";
	/** internal string of the hardware id check of a licence key */
	public static String hardwareIDMethod = "HARDWAREID";

	private final String m_licenseString;
	private final Product m_product;
	private final String m_internalString;

	/** a licence text */
	public ProductLicense(String licenseText, Product product)
	{
		this(licenseText, 0, product.name(), product);
	}

	/** a licence key, checked with the given internal string */
	public ProductLicense(String licenseKey, int keyMethod, String internalString, Product product)
	{
		m_licenseString = licenseKey;
		m_product = product;
		m_internalString = internalString;
	}

	public License validateLicense() { return validateLicense(true); }

	/** the validated licence, or null when it can't be read; logs the status when bLog */
	public License validateLicense(boolean bLog)
	{
		if (RvUtil.isNullOrEmpty(m_licenseString) || RvUtil.isNullOrEmpty(m_product.publicKey()))
		{
			return null;
		}
		try
		{
			License license = LicenseValidator.validate(m_licenseString, m_product.publicKey(), m_internalString, null, null, null, null);
			if (bLog && license != null)
			{
				Rvlog.logger.info("licence " + m_product + ": " + license.getValidationStatus());
			}
			return license;
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	/** a signed custom feature of the licence, or null */
	public static String getCustomFeatureString(License license, String name)
	{
		if (license == null || license.getLicenseText() == null || license.getValidationStatus() != ValidationStatus.LICENSE_VALID)
		{
			return null;
		}
		Map<String, String> features = license.getLicenseText().getCustomSignedFeatures();
		return features == null ? null : features.get(name);
	}

	/** the version named by the licence's custom feature, or null */
	public static LicenceVersion CheckLicenceFromCustomFeature(License license)
	{
		String version = getCustomFeatureString(license, VERSION_FEATURE);
		return version == null ? null : LicenceVersion.fromString(version, true);
	}

	/** makes available the features that a valid licence lists as "true" */
	public static void checkCustomFeatures(License license, boolean bListAvailable)
	{
		if (license == null || license.getLicenseText() == null || license.getValidationStatus() != ValidationStatus.LICENSE_VALID)
		{
			return;
		}
		Map<String, String> features = license.getLicenseText().getCustomSignedFeatures();
		if (features == null)
		{
			return;
		}
		for (Feature feature : Feature.values())
		{
			if (Boolean.parseBoolean(features.get(feature.name())))
			{
				feature.setAllowedExt(true);
				if (bListAvailable)
				{
					Rvlog.logger.info("licence feature available: " + feature.name());
				}
			}
		}
	}
}
