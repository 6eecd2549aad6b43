/*
 * Static licence helpers: an error popup with a clickable mail link, a launcher for the licensing
 * dialog, two feature checks and a standalone entry point. One feature check uses a locally loaded
 * licence; the other uses the shared hosted CryptLex licence. The local check and main each build
 * a new LicenseManager and install it on the configuration. main loads the licence and offers to
 * release a floating token before the program exits.
 */
package license;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import license.format.cryptlex.CryptLexLicense;
import license.format.cryptlex.ProductData;

import preferences.LookAndFeel;
import preferences.Translation;

import rv3D.NotNull;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.MSStringUtils;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * The Class MySurveyLicenceUtility.
 */
public class MySurveyLicenceUtility
{

	/**
	 * Display error message about license.
	 *
	 * @param parentFrame
	 *            the parent frame
	 */
	public static void displayErrorMessageAboutLicense(Component parentFrame)
	{
		// The label is the whole message body. Clicking it asks the desktop to open a mail URI
		// built by formatToMailRequest, and IO or URI failures are only logged.
		JLabel label = new JLabel(Translation.getString("MySurvey_Application.ttc.licenseInvalid"));
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					String uriStr = MSStringUtils.formatToMailRequest("licenses@vendor.example",
							Translation.getString("MySurvey_Application.ttc.licenseMailRequestTittle"),null);
					Desktop.getDesktop().browse(new URI(uriStr));
				}
				catch (IOException | URISyntaxException exception)
				{
					Rvlog.logger.error(Rvlog.toString(exception));
				}
			}
		});

		// The message dialog blocks until it is dismissed.
		JOptionPane.showMessageDialog(parentFrame, label,
				Translation.getString("MySurvey_Application.ttc.licErrorTitle"), JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * Display license dialog.
	 */
	public static void displayLicenseDialog(Window parent, MySurveyConfiguration configuration) {

		// Without a configuration nothing is shown; the call just logs and returns.
		if (configuration == null) {
			Rvlog.logger.error("MySurveyConfiguration parameter is null, can't initialize LicensingDialog without !");
			return;
		}
		
		// A missing parent is replaced by a new JFrame, so the licensing dialog always gets an
		// owner window carrying the icon.
		if (parent == null) {
			parent = new JFrame();
		}
		
		BufferedImage buf = RvIconHelper.getBufIconResourceInAPP("icons/Mysurvey_licensing64.png");
		if (buf != null)
			parent.setIconImage(buf);
		// The owner frame is centered, shown and raised, then hidden again once
		// licensingDialog.setVisible returns.
		parent.setLocationRelativeTo(null);
		parent.setVisible(true);
		parent.toFront();
		Rvlog.logger.info("Display licensing dialog.");
		LicensingDialog licensingDialog = new LicensingDialog(parent, configuration);
		licensingDialog.setVisible(true);
		parent.setVisible(false);
	}

	/**
	 * Check if a given feature is allowed based on the currently loaded license and organization subscription.
	 *
	 * @param config the config
	 * @param feature the feature
	 * @return true, if featureAllowed
	 */
	public static boolean featureAllowedbyLicense(@NotNull MySurveyConfiguration config, @NotNull Feature feature)
	{
		Rvlog.logger.info("--> Checking if feature is allowed: " +feature );
		if (config == null || feature == null) {
			Rvlog.logger.error("Cannot check if feature is allowed! Config or feature is undefined!");
			return false;
		}
		
		// Every call replaces the configuration's LicenseManager with a fresh one, so any state
		// held by the earlier manager is dropped.
		LicenseManager licenseManager = new LicenseManager(config, ProductLicense.Product.MYSURVEYAPPLICATION);
		config.setLicenseManager(licenseManager);
		
		licenseManager.setAvailableFeaturesOnCheck(false);
		// The checks short-circuit in order: a licence must load, then be allowed, and only then
		// is the feature's own availability consulted. A failure at any step returns false.
		boolean licenceValid = licenseManager.loadExistingLicense(false);
		if (licenceValid)
			licenceValid = licenseManager.isLicenseAllowed();
		if (licenceValid)
			licenceValid = feature.isAvailable();

		return licenceValid;
	}
	
	/**
	 * Check if a given feature is allowed based on the hosted license.
	 *
	 * @param feature the feature
	 * @param productData the product data
	 * @return true, if featureAllowed
	 */
	public static boolean featureAllowedbyLicense(@NotNull Feature feature, ProductData productData)
	{
		Rvlog.logger.info("--> Checking if feature '{}' is allowed on HOSTED license", feature );
		if ( feature == null) {
			Rvlog.logger.error("Cannot check if feature is undefined!");
			return false;
		}
		
		// HOSTED is a single shared instance that is re-initialized with the given productData and
		// re-activated on every call, so concurrent or interleaved callers see each other's state.
		CryptLexLicense license = CryptLexLicense.HOSTED;
		license.initialize(null, productData, false);
		
		license.activateLicense();

		// True only when activation succeeded and the feature reports itself available.
		if (license.isLicenseActivated()) {
			if (feature.isAvailable())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Application entry point
	 * <p>
	 * Loads the existing license and, for an activated floating license, offers to release the reserved token.
	 *
	 * @param args command line
	 */
	public static void main(String[] args)
	{
		// All work runs on the event dispatch thread, because it shows Swing dialogs.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				String osLoginUserName;
		        String hostUserHomeDir;
		        String hostMachineName;
		        String defaultMSUsername;
		        
				try
				{
					// The log folder is built with a Windows separator under the working
					// directory.
					Path currentFolder=  Paths.get(System.getProperty("user.dir") + "\\logs");
					Rvlog.initialize(currentFolder);
					Translation.init();
					LookAndFeel.setLookAndFeel_byName(LookAndFeel.getLookAndFeelName());

					// initialize the base app path for configuration
					MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();
					
					osLoginUserName  = mySurveyConfig.get_HOSTUSER_NAME();
					Rvlog.logger.info("Host user name: " + osLoginUserName);
					hostUserHomeDir = mySurveyConfig.get_USER_BASEPATH(null);
					Rvlog.logger.info("User Home Dir : " + hostUserHomeDir);
					hostMachineName = mySurveyConfig.get_HOSTCOMPUTER_NAME();
					Rvlog.logger.info("Hostname of local machine: " + hostMachineName);
					Rvlog.logger.info("USERDOMAIN: " + System.getenv("USERDOMAIN"));
					Rvlog.logger.info("COMPUTER : " + mySurveyConfig.get_HOSTCOMPUTER_NAME());
					
					defaultMSUsername = mySurveyConfig.get_USER_NAME();				
					Path defaultUserPathNoProject = mySurveyConfig.get_COMPUTED_USER_PATH(null, false);
					Rvlog.logger.info("Default MySurvey User Path : " + defaultUserPathNoProject.toString());
					
					// set the current user
					new MySurveyUser(defaultMSUsername, osLoginUserName);
					
					LicenseManager licenceManager = new LicenseManager(mySurveyConfig, ProductLicense.Product.MYSURVEYAPPLICATION);
					mySurveyConfig.setLicenseManager(licenceManager);

					// If the licence is floating and activated, the user is asked whether to
					// release its token. Either way the program exits with 0, and any exception in
					// the setup exits with 1.
					licenceManager.loadExistingLicense(true);
					if (licenceManager.isFloatLicense() && licenceManager.isLicenseActivated()) {
						int opt = JOptionPane.showConfirmDialog(null, "You have a reserved token, do you want release it ? (It will be release automatically after one hour)", "Release token lease ?", JOptionPane.YES_NO_OPTION);
					    if (opt == JOptionPane.YES_OPTION) {
					    	licenceManager.releaseToken();
					    }  
					}
					System.exit(0);

				}
				catch (Exception e)
				{
					Rvlog.logger.error(Rvlog.toString(e));
					System.exit(1);
				}

			}
		});
	}
}
