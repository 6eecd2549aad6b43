package license;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import license.format.LicenseFormat;
import license.format.cryptlex.CryptLexLicense;
import license.format.cryptlex.CryptLexLicenseMetric;

import system.MySurveyConfiguration;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Licence of the running program: a hosted Cryptlex licence (key given or stored), or an on
 * premise one (licence server). Every answer comes from the licence client; nothing here grants
 * a licence by itself.
 */
public class LicenseManager
{
	/** name of the file holding the licence key given by hand */
	public static final String LICENCE_FILE_NAME = "activation.lic";

	private final MySurveyConfiguration m_config;
	private final ProductLicense.Product m_product;
	private final CryptLexLicense m_license;
	private LicenseFormat m_format = LicenseFormat.NONE;
	private LicenceVersion m_edfVersionSelected;
	private boolean m_bAvailableFeaturesOnCheck = false;

	/** an on premise licence served by the given licence server */
	public LicenseManager(MySurveyConfiguration config, String serverUrl)
	{
		m_config = config;
		m_product = ProductLicense.Product.MYSURVEYAPPLICATION;
		m_license = CryptLexLicense.ON_PREMISE;
		m_license.initialize(serverUrl.trim(), false);
		m_format = LicenseFormat.CRYPTLEX;
		m_license.takeToken();
	}

	/** a hosted licence, read by {@link #loadExistingLicense} */
	public LicenseManager(MySurveyConfiguration config, ProductLicense.Product product)
	{
		m_config = config;
		m_product = product;
		m_license = CryptLexLicense.HOSTED;
	}

	/** a hosted licence with the given key, activated at once */
	public LicenseManager(MySurveyConfiguration config, ProductLicense.Product product, String key, boolean isInMemory)
	{
		this(config, product);
		m_license.initialize(key == null ? "" : key.trim(), isInMemory);
		m_format = LicenseFormat.CRYPTLEX;
		m_license.activateLicense(false);
	}

	/** true when the computer's domain may use the licence: any domain, unless the licence is tied to one (Feature.TieToDomain) */
	public static boolean domainIsAllowed(String domain)
	{
		String licensed = RvFunctionManager.get_LicencedDomainName();
		return RvUtil.isNullOrEmpty(licensed) || licensed.trim().equalsIgnoreCase(domain);
	}

	/** reads the licence stored on this machine; false when there is none */
	public boolean loadExistingLicense(boolean displayErrorMsg)
	{
		m_format = LicenseFormat.CRYPTLEX;
		boolean bFound = m_license.firstCheckExistingLicense();
		if (!bFound && displayErrorMsg)
		{
			Rvlog.logger.warn("No existing licence: " + m_license.getLicenseActivationStatus());
		}
		return bFound;
	}

	public LicenseFormat getCurrentFormat() { return m_format; }

	public boolean hasLicense() { return m_format != LicenseFormat.NONE && !RvUtil.isNullOrEmpty(m_license.getKey()); }

	public boolean isLicenseActivated() { return m_format != LicenseFormat.NONE && m_license.isLicenseActivated(); }

	/** activated and genuine */
	public boolean isLicenseAllowed() { return isLicenseActivated() && m_license.isGenuine(); }

	public boolean isLicenseValidated() { return m_license.isLicenseValidated(); }

	public boolean isLicenseActivationNotRequired() { return false; }

	public boolean isLicenseActivationServerConnectionError() { return !isLicenseActivated() && m_license.getLicenseActivationStatus().contains("network"); }

	public boolean isDeactivationCompleted() { return !isLicenseActivated(); }

	public boolean licenseExpired()
	{
		Date expire = m_license.getExpireDate();
		return expire != null && expire.before(new Date());
	}

	public boolean licenseNeedUpdate() { return licenseExpired(); }

	public void activateLicense(boolean displayErrorMsg) { m_license.activateLicense(displayErrorMsg); }

	public void deactivateLicense() { m_license.deactivateLicense(); }

	/** uses a new key and activates it; false when the key is refused */
	public boolean submitNewLicenseKey(String key)
	{
		m_format = LicenseFormat.CRYPTLEX;
		m_license.manageNewKey(key == null ? "" : key.trim());
		return isLicenseActivated();
	}

	/** activates from a response file of a manual activation */
	public void loadFile(File file) { m_license.manualActivate(file.toPath()); }

	public void releaseToken() { m_license.releaseToken(); }

	public boolean isFloatLicense() { return m_license.isFloatLicense(); }

	public String getStatus() { return m_license.getLicenseActivationStatus(); }

	public String getLicenseActivationStatus() { return m_license.getLicenseActivationStatus(); }

	public String getLicenseValidationStatus() { return m_license.getLicenseValidationStatus(); }

	public String getLicenseID() { return m_license.getLicenseID(); }

	public String getLicenseDescription() { return m_license.getLicenseDescription(); }

	public LicenceVersion getLicenseVersion() { return isLicenseActivated() ? m_license.getLicenseVersion() : LicenceVersion.UNDEFINED; }

	/** the version chosen for an EDF licence, else the licence's */
	public LicenceVersion currentLicenceVersion() { return (m_edfVersionSelected != null) ? m_edfVersionSelected : getLicenseVersion(); }

	public String getLicenseVersionName() { return isLicenseActivated() ? m_license.getLicenseVersionName() : LicenceVersion.UNDEFINED.getName(); }

	public boolean isCurrentLicenseIsEdf() { return LicenceVersion.isEDFLicenceVersion(getLicenseVersion()); }

	public void setEdfLicenseSelected(LicenceVersion version) { m_edfVersionSelected = version; }

	public String getUserField(LicenceInformation.LicenseUserField field) { return m_license.getUserField(field); }

	public String getFormattedExpireDate()
	{
		Date expire = m_license.getExpireDate();
		return expire == null ? "" : DateFormat.getDateInstance().format(expire);
	}

	/** whole days before the licence expires, 0 when expired or unknown */
	public long getLicenseActivationDaysRemaining(Date from)
	{
		Date expire = m_license.getExpireDate();
		if (expire == null)
		{
			return 0;
		}
		long ms = expire.getTime() - (from == null ? new Date() : from).getTime();
		return Math.max(0, TimeUnit.MILLISECONDS.toDays(ms));
	}

	public CryptLexLicenseMetric getLicenseMetric(String name) { return m_license.getMetricProperty(name); }

	public boolean incrementPropertiesValue(String name, int value) { return m_license.incrementAttributeValue(name, value); }

	public void setAvailableFeaturesOnCheck(boolean b) { m_bAvailableFeaturesOnCheck = b; }

	public boolean isAvailableFeaturesOnCheck() { return m_bAvailableFeaturesOnCheck; }

	/** whether the licence may be activated by hand: a hosted licence, not a floating one */
	public boolean enableManualActivation() { return m_format == LicenseFormat.CRYPTLEX && !m_license.isFloatLicense(); }

	/** whether the licence may be deactivated by hand, as it may be activated */
	public boolean enableManualDeactivation() { return enableManualActivation(); }

	public boolean needFileForManualDeactivation() { return enableManualDeactivation() && isLicenseActivated(); }

	public String getManualRequestString(boolean activate)
	{
		return activate ? m_license.getManualActivationRequestString() : m_license.getManualDeactivationRequestString();
	}

	/** the page of the manual (de)activation, null if its address is malformed */
	public URL getUrlForManualRequest(boolean activate)
	{
		try
		{
			return m_license.getUrlManualAction(activate);
		}
		catch (MalformedURLException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	/** the folder of the licence files */
	private Path licenceFolder() { return m_config.get_APPLICATION_DATAPATH(); }

	public boolean isLicenceFolderIswritable() { return licenceFolder().toFile().canWrite(); }

	public String getLicenceFileName() { return licenceFolder().resolve(LICENCE_FILE_NAME).toString(); }

	/** the licence information of the product, read from the licence folder */
	public LicenceInformation getLicenceInfos() { return new LicenceInformation(m_product); }

	/** the text file of the licence; the key file when bKey */
	public File getTextFileOnDisk(boolean bKey) { return licenceFolder().resolve(m_product.getLicFilePrefix() + (bKey ? LicenceInformation.LICSUFFIX_KEY : LicenceInformation.LICSUFFIX_TEXT)).toFile(); }
}
