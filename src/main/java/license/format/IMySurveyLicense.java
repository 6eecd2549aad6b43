/*
 * Declares what the program asks of a licence, whatever its format: activation, validity checks
 * and status texts, user, custom and metric fields, floating-licence tokens and manual activation.
 * Custom fields are looked up by key and by an IMetadataOrigin, a marker that each format
 * implements with its own places, as the Cryptlex MetadataOrigin enum does.
 */
package license.format;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Date;

import license.LicenceInformation;
import license.LicenseMetric;

import util.orga.LicenceVersion;

/**
 * A licence of the program, whatever its format: activation, tokens of a floating licence,
 * custom fields and manual activation.
 */
public interface IMySurveyLicense
{
	/** where a custom field is read from */
	public interface IMetadataOrigin
	{
	}

	void activateLicense();

	void activateLicense(boolean displayErrorMsg);

	void deactivateLicense();

	void manageNewKey(String key);

	boolean isGenuine();

	boolean isLicenseActivated();

	boolean isLicenseValidated();

	String getLicenseVersionName();

	String getUserField(LicenceInformation.LicenseUserField field);

	Date getExpireDate();

	LicenceVersion getLicenseVersion();

	String getKey();

	String getLicenseID();

	String getLicenseActivationStatus();

	String getLicenseValidationStatus();

	boolean isFloatLicense();

	void takeToken();

	void releaseToken();

	String getLicenseDescription();

	String getManualActivationRequestString();

	String getManualDeactivationRequestString();

	void manualActivate(Path activationFilePath);

	String getCustomLicenseField(String key, IMetadataOrigin origin);

	boolean hasCustomField(String key, IMetadataOrigin origin);

	LicenseMetric getMetricProperty(String propertyName);

	/**
	 * Declared to throw MalformedURLException, so a caller must handle a URL that cannot be
	 * formed.
	 */
	URL getUrlManualAction(boolean activateLicense) throws MalformedURLException;
}
