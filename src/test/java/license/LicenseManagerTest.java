/*
 * Checks the licence manager with no licence present: a standalone manager loads and grants
 * nothing, a manager given a server address counts as floating but leases no token, and no feature
 * is granted.
 */
package license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import license.format.cryptlex.ProductData;
import util.orga.Feature;
import util.orga.LicenceVersion;

class LicenseManagerTest {

	@Test
	void withoutLicenceTheStartIsRefused() {
		LicenseManager manager = new LicenseManager(null, ProductLicense.Product.MYSURVEYAPPLICATION);
		assertFalse(manager.loadExistingLicense(false));
		assertFalse(manager.isLicenseActivated());
		assertFalse(manager.isLicenseAllowed());
		assertEquals(LicenceVersion.UNDEFINED, manager.getLicenseVersion());
		assertFalse(manager.licenseExpired());
	}

	@Test
	void licenceServerLeasesNoToken() {
		// The address is passed with spaces around it and still makes a floating licence.
		LicenseManager manager = new LicenseManager(null, " http://localhost:8090 ");
		assertTrue(manager.isFloatLicense());
		assertFalse(manager.isLicenseAllowed());
		assertFalse(manager.enableManualActivation());
		assertEquals("no license activated", manager.getStatus());
	}

	@Test
	void noFeatureIsGrantedByTheHostedLicence() {
		// Export is refused both by the licence check for the product data and by the feature
		// itself.
		assertFalse(MySurveyLicenceUtility.featureAllowedbyLicense(Feature.Export, ProductData.MY_SURVEY));
		assertFalse(Feature.Export.isAvailable());
	}
}
