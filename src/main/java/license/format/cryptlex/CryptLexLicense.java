/*
 * Wraps two licensing backends behind one enum: HOSTED drives the static LexActivator API, which
 * covers a stored license key, online and offline activation, metadata and meter attributes, while
 * ON_PREMISE drives LexFloatClient, which leases a floating license from a server whose URL is
 * given at start-up. A constant must be initialized first, which sets product identity and
 * registers the constant itself as the library's callback listener; only then do activation or
 * queries work. Activation, deactivation and token calls end in updateVersionFeaturesActivated,
 * which sets the version type from the "LIC" feature flag and unlocks features found as metadata.
 * Library errors are logged and turned into neutral results such as "", false, null, -1 or
 * UNDEFINED instead of being rethrown.
 */
package license.format.cryptlex;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexactivator.LicenseCallbackEvent;
import com.cryptlex.lexactivator.ProductVersionFeatureFlag;
import com.cryptlex.lexfloatclient.HostProductVersionFeatureFlag;
import com.cryptlex.lexfloatclient.LexFloatClient;
import com.cryptlex.lexfloatclient.LexFloatClientException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

import license.LicenceInformation;
import license.format.IMySurveyLicense;

import rv3D.NotNull;

import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Both constants override every abstract method declared below. Both library callback interfaces
 * declare LicenseCallback(int), so the single override in each constant satisfies both of them.
 * The constants are singletons, so any state kept in one is shared by every caller of that
 * constant.
 */
public enum CryptLexLicense
        implements IMySurveyLicense, LicenseCallbackEvent, com.cryptlex.lexfloatclient.LicenseCallbackEvent {
    /**
     * Uses the key-based LexActivator API. The firstServerSynchDone field starts false and is set
     * only by LicenseCallback; firstCheckExistingLicense polls it to wait for the first server
     * answer.
     */
    HOSTED {
        /** Becomes true after a first synch attempt with server */
        private boolean firstServerSynchDone;

        @Override
        public void activateLicense() {
            // Defaults to no popup, so errors from this overload only reach the log.
            activateLicense(false);
        }

        /**
         * Try to activate the license associated with the specified key.
         *
         * @param displayErrorMsg
         *            If true a Swing popup with the error will be showed!
         */
        @Override
        public void activateLicense(boolean displayErrorMsg) {
            // The key is read here only for the error dialog; ActivateLicense below uses whatever
            // key was last given to SetLicenseKey, in initialize or manageNewKey.
            String licenseKey = getKey();
            // An empty message means success; both the non-zero status branch and the exception
            // branch fill it, and the popup test in finally relies on it.
            String errorMsg = "";

            // to log more clearly
            if (RvUtil.isNullOrEmpty(licenseKey)) licenseKey = "Undefined key";

            try {
                // Status 0 is success; any other code is turned into readable text, for example 20
                // becomes "(20) License has expired".
                final int result = LexActivator.ActivateLicense();
                if (result != 0) {
                    errorMsg = getCryptLexMessage(result);
                    Rvlog.logger.error("ActivateLicense returned error : {}", errorMsg);
                }
            } catch (final LexActivatorException e) {
                errorMsg = e.getMessage();
                Rvlog.logger.error("ActivateLicense throw following exception when we try activate license key : {}",
                        errorMsg);
            }
            finally {
                // In finally so the version type and custom features are recomputed after success,
                // error status or exception alike; after a failure they fall back to what
                // isLicenseActivated allows.
                updateVersionFeaturesActivated();
                // The popup shows only when the caller asked for it and an error was recorded; the
                // key shown may be the "Undefined key" placeholder when none was stored.
                if (displayErrorMsg && !RvUtil.isNullOrEmpty(errorMsg))
                    JOptionPane.showMessageDialog(null,
                            RvTranslation.getString("Licensing.ttc.error.tryActivation.body", licenseKey, errorMsg),
                            RvTranslation.getString("Licensing.ttc.error.tryActivation.title"), JOptionPane.ERROR_MESSAGE);
            }
        }

        @Override
        public void deactivateLicense() {
            // A non-zero status is only logged; the caller gets no result, so it must query
            // isLicenseActivated afterwards to know the outcome.
            try {
                final int result = LexActivator.DeactivateLicense();
                if (result != 0) Rvlog.logger.error("DeactivateLicense returned error : {}",
                        getCryptLexMessage(result));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            } finally {
                // Runs even on failure, so a failed deactivation still refreshes features against
                // the state the library reports.
                updateVersionFeaturesActivated();
            }
        }

        /**
         * Use to set and activate a new license key.
         *
         * @param key
         *            The new license key
         */
        @Override
        public void manageNewKey(String key) {
            try {
                // Releases the current activation before the stored key is replaced, so the old
                // key's activation is not left in place.
                if (isLicenseActivated()) deactivateLicense();
                // Trimming removes surrounding blanks from a pasted key.
                LexActivator.SetLicenseKey(key.trim());
                // Activation errors for the new key go only to the log because displayErrorMsg is
                // false.
                activateLicense(false);
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
        }

        @Override
        protected String getStatus() {
            try {
                // The same IsLicenseGenuine codes are read here as in isGenuine, but turned into a
                // sentence for display.
                final int status = LexActivator.IsLicenseGenuine();
                switch (status) {
                    case 0:
                        return "License is activated";
                    case 20:
                        return "License has expired";
                    case 21:
                        return "License has been suspended";
                    case 22:
                        return "Grace period is over! You need network connect";
                    case 1:
                        return "License is not activated";
                    default:
                        // Codes not listed above get the prefixed text from getCryptLexMessage,
                        // for example "License status : (25) Trial has expired".
                        return RvUtil.fmt("License status : {0}", getCryptLexMessage(status));
                }
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            // Reached only when IsLicenseGenuine throws, since every switch branch returns.
            return "no license activated";
        }

        /**
         * Checks if the license is genuine (not tampered or fake).
         *
         * @return If true...<br>
         *         otherwise... false
         */
        @Override
        public boolean isGenuine() {
            return isGenuine(false);
        }

        /**
         * Checks if the license is genuine (not tampered or fake).
         *
         * @param doCheckActivate
         *            Currently not used
         *
         * @return If true...<br>
         *         otherwise... false
         */
        private boolean isGenuine(boolean doCheckActivate) {
            try {
                // Codes 20, 21 and 22 still count as genuine, so an expired, suspended or
                // unsynchronized license passes this check while isLicenseActivated returns false
                // for it.
                final int isGenuine = LexActivator.IsLicenseGenuine();
                switch (isGenuine) {
                    case 0:
                        return true;
                    case 20:
                    case 21:
                    case 22:
                        Rvlog.logger.info("isGenuine but get following msg : {}", getCryptLexMessage(isGenuine));
                        return true;
                    // Code 1 means not activated; the result is true whenever a key is stored,
                    // even one that was never activated.
                    case 1:
                        // see if we have a key
                        return !getKey().isEmpty();
                    default:
                        // Unlisted codes fall out of the switch to the false at the end after this
                        // log line.
                        Rvlog.logger.info("isGenuine error message returned : {}", getCryptLexMessage(isGenuine));
                }
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return false;
        }

        /**
         * Checks if the license is activated on the computer.
         *
         * @return If true...<br>
         *         otherwise... false
         */
        @Override
        public boolean isLicenseActivated() {
            try {
                // Stricter than isGenuine: only code 0 counts, so expired, suspended or grace-over
                // licenses read as not activated here, and every getter guarded by this returns
                // its fallback for them.
                if (LexActivator.IsLicenseGenuine() == 0) return true;
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return false;
        }

        /**
         * Get license version name.
         *
         * @return
         */
        @Override
        public String getLicenseVersionName() {
            // Without an activated license the library is not asked, and the UNDEFINED version
            // name is returned.
            if (isLicenseActivated())
                try {
                    return LexActivator.GetProductVersionDisplayName();
                } catch (final UnsupportedEncodingException e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                } catch (final LexActivatorException e) {
                    Rvlog.logger.error(e.getMessage());
                }
            return LicenceVersion.UNDEFINED.getName();
        }

        /** Get the user field on licensing */
        @Override
        public String getUserField(LicenceInformation.LicenseUserField field) {
            // Each of the three listed fields returns from inside the switch; any other value, or
            // a library error, ends at the "" below.
            if (isLicenseActivated())
                try {
                    switch (field) {
                        case USER_NAME:
                            return LexActivator.GetLicenseUserName();
                        case USER_MAIL:
                            return LexActivator.GetLicenseUserEmail();
                        case USER_COMPANY:
                            return LexActivator.GetLicenseUserCompany();
                    }
                } catch (final UnsupportedEncodingException e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                } catch (final LexActivatorException e) {
                    Rvlog.logger.error(e.getMessage());
                }
            return "";
        }

        /**
         * Get date when license will expired<br>
         * Null if cannot retrieve it!
         *
         * @return The license expire date
         */
        @Override
        public Date getExpireDate() {
            try {
                if (isLicenseActivated()) {
                    // The library gives the expiry as epoch seconds in an int; the UTC
                    // ZonedDateTime round trip keeps the same instant, so the zone has no effect
                    // on the returned Date.
                    final int expireDate = LexActivator.GetLicenseExpiryDate();
                    final Instant instant = Instant.ofEpochSecond(expireDate);
                    final ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
                    return Date.from(zdt.toInstant());
                }
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return null;
        }

        /**
         * Get license product version.
         *
         * @return
         */
        @Override
        public LicenceVersion getLicenseVersion() {
            if (isLicenseActivated())
                try {
                    // The version comes from the data string of the "LIC" product version feature
                    // flag, which LicenceVersion.fromString parses.
                    final ProductVersionFeatureFlag name =
                            LexActivator.GetProductVersionFeatureFlag("LIC");
                    return LicenceVersion.fromString(name.data, true);
                } catch (final UnsupportedEncodingException e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                } catch (final LexActivatorException e) {
                    Rvlog.logger.error(e.getMessage());
                }
            return LicenceVersion.UNDEFINED;
        }

        /**
         * Get the key saved in cryptlex
         *
         * @return The key or "" provided one
         */
        @Override
        @NotNull
        public String getKey() {
            try {
                // Does not require activation: it returns the key stored by SetLicenseKey, which
                // isGenuine and firstCheckExistingLicense use to tell "no key" from "key not yet
                // activated".
                return LexActivator.GetLicenseKey();
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return "";
        }

        @Override
        public boolean isFloatLicense() {
            try {
                if (!isLicenseActivated()) return false;
                // Only the exact type string "hosted-floating" counts as floating; every other
                // type, and any non-activated state, gives false.
                return "hosted-floating".equals(LexActivator.GetLicenseType());
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return false;
        }

        /**
         * Simple activate... license.. for floating
         */
        @Override
        public void takeToken() {
            // For hosted licenses taking a token is a full activation, errors logged without a
            // popup.
            activateLicense();
        }

        @Override
        public void releaseToken() {
            // The try/finally is the body of the if, so when nothing is activated neither the
            // deactivation nor the feature update in finally runs.
            if (isLicenseActivated()) try {
                final int status = LexActivator.DeactivateLicense();
                if (status != 0)
                    Rvlog.logger.error("Try release token returned following message : {}", getCryptLexMessage(status));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            finally {
                updateVersionFeaturesActivated();
            }
        }

        /**
         * Describes the license.
         *
         * @return A long description specific to the licensing format
         */
        @Override
        public String getLicenseDescription() {
            if (isLicenseActivated()) try {
                // MessageFormat formats the counts with locale grouping, so a type of
                // "node-locked" with 2 of 1000 activations reads "node-locked | total act 2 |
                // allowed 1,000" in an English locale.
                return MessageFormat.format("{0} | total act {1} | allowed {2}", LexActivator.GetLicenseType(),
                        getLicenseTotalActivations(), getNbAllowedActivations());
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return "";
        }

        // Declares the library exception instead of catching it, so getLicenseDescription handles
        // errors for both counters in one place.
        private int getNbAllowedActivations() throws LexActivatorException {
            return LexActivator.GetLicenseAllowedActivations();
        }

        private int getLicenseTotalActivations() throws LexActivatorException {
            return LexActivator.GetLicenseTotalActivations();
        }

        @Override
        public String getManualActivationRequestString() {
            try {
                // Resolves where the running code was loaded from, a jar file or a class
                // directory; going through toURI then getPath decodes escaped characters such as
                // %20 in the path.
                final File jarFile = new File(CryptLexLicense.class.getProtectionDomain().getCodeSource().getLocation()
                        .toURI().getPath());
                // For a jar the request file is written next to it, in its parent directory; for a
                // directory it is written inside it.
                final Path manualAactivationPath = Paths.get(
                        jarFile.isFile() ? jarFile.getParent() : jarFile.toString(), "manualActivation.txt");
                // The library writes the offline activation request to that file, and its contents
                // are then read back and returned as the string to send.
                LexActivator
                        .GenerateOfflineActivationRequest(manualAactivationPath.toAbsolutePath().toString());
                return RvUtilFile.readFileAsString(manualAactivationPath);
            } catch (URISyntaxException | IOException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return "";
        }

        @Override
        public String getManualDeactivationRequestString() {
            try {
                final File jarFile = new File(CryptLexLicense.class.getProtectionDomain().getCodeSource().getLocation()
                        .toURI().getPath());
                // Same location rule as the activation request, with a different file name, so
                // both requests can sit side by side.
                final Path manualDeactivationPath = Paths.get(
                        jarFile.isFile() ? jarFile.getParent() : jarFile.toString(), "manualDeact.txt");
                LexActivator
                        .GenerateOfflineDeactivationRequest(manualDeactivationPath.toAbsolutePath().toString());
                return RvUtilFile.readFileAsString(manualDeactivationPath);
            } catch (URISyntaxException | IOException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return "";
        }

        @Override
        public void manualActivate(Path activationFilePath) {
            // A null path is ignored without any log; otherwise a non-zero status from the offline
            // activation is logged, and features are not recomputed here.
            if (activationFilePath != null) try {
                final int status = LexActivator.ActivateLicenseOffline(activationFilePath.toAbsolutePath().toString());
                if (status != 0)
                    Rvlog.logger.error("Manual ActivateLicense return error msg {}", getCryptLexMessage(status));
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        @Override
        public String getCustomLicenseField(final String key, IMySurveyLicense.IMetadataOrigin origin) {
            // A null or empty key is rejected before any library call and yields "".
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
                return "";
            }

            // The instanceof test also rejects a null origin, since null is never an instance.
            if (!(origin instanceof MetadataOrigin))
            {
                Rvlog.logger.error("origin parameter was null or not an instance of MetadataOrigin!");
                return "";
            }

            try {
                final MetadataOrigin metadataOrigin = (MetadataOrigin) origin;
                // Each MetadataOrigin maps to one LexActivator getter: activation, license,
                // product or license-user metadata.
                switch (metadataOrigin) {
                    case ACTIVATION:
                        return LexActivator.GetActivationMetadata(key);
                    case LICENSE:
                        return LexActivator.GetLicenseMetadata(key);
                    case PRODUCT:
                        return LexActivator.GetProductMetadata(key);
                    case USER:
                        return LexActivator.GetLicenseUserMetadata(key);
                    default:
                        Rvlog.logger.error("Don't manage the following origin {}", metadataOrigin);
                        return "";
                }
            } catch (final LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            return "";
        }

        @Override
        public URL getUrlManualAction(boolean activateLicense) throws MalformedURLException {
            // The address is fixed and does not depend on whether an activation or a deactivation
            // is requested.
            return new URL("https://licenses.example/");
        }

        @Override
        public boolean hasCustomField(String key, IMySurveyLicense.IMetadataOrigin origin) {
            // Both a missing key and an unusable origin produce the same error text and false.
            if (RvUtil.isNullOrEmpty(key) || !(origin instanceof MetadataOrigin)) {
                Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
                return false;
            }

            try {
                final MetadataOrigin metadataOrigin = (MetadataOrigin) origin;
                // Presence is shown only by the getter returning without an exception; the value
                // is discarded, so an entry holding an empty string still counts as present.
                switch (metadataOrigin) {
                    case ACTIVATION:
                        LexActivator.GetActivationMetadata(key);
                        return true;
                    case LICENSE:
                        LexActivator.GetLicenseMetadata(key);
                        return true;
                    case PRODUCT:
                        LexActivator.GetProductMetadata(key);
                        return true;
                    case USER:
                        LexActivator.GetLicenseUserMetadata(key);
                        return true;
                    default:
                        Rvlog.logger.error("Don't manage the following origin {}", metadataOrigin);
                }
            } catch (final LexActivatorException e) {
                // 68: metadata key not found, an expected case
                if (e.getCode() != 68) Rvlog.logger
                .debug(RvUtil.fmt("key {0} | origin {1} | exception msg : {2}", key, origin, e.getMessage()));
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            // Reached after a caught exception or an unmanaged origin; code 68 is skipped in the
            // log because a missing key is the normal negative answer.
            return false;
        }

        @Override
        public boolean firstCheckExistingLicense() {
            // The result is discarded; the check is made once before the wait below begins.
            isGenuine();

            // Busy-waits, re-reading the clock until LicenseCallback sets firstServerSynchDone or
            // 4000 ms pass; a callback arriving after 1200 ms ends the loop and logs about 1200
            // ms, no callback logs 4000 ms.
            long begin = System.currentTimeMillis();
            long current = begin;
            final long end = begin + 4000; // 4s
            // wait for server response
            while (!firstServerSynchDone && (current < end)) {
                // nothing special to do during waiting!
                current = System.currentTimeMillis();
            }

            // just some trace
            if (firstServerSynchDone) Rvlog.logger.debug("time past before first synch : {} ms", current - begin);
            else Rvlog.logger.debug("first synch not done after {} ms", end - begin);

            // With a stored key the license is activated again so metadata-driven features are
            // refreshed; with none, the final answer comes from isGenuine alone, which is then
            // false unless the library reports a genuine state.
            final String key = getKey();
            if (!RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.debug("LexActivator key found");
                activateLicense(); // so we update customMetadata.
            } else Rvlog.logger.debug("LexActivator no key found");

            // ask to cryptLex if we stay genuine!
            return isGenuine();
        }

        /** Is used to receives message of server LEXActivator dll */
        @Override
        public void LicenseCallback(final int status) {
            // Any callback, error statuses included, counts as the first server synchronization
            // that firstCheckExistingLicense waits for.
            firstServerSynchDone = true;
            // Status 59 means the activation was deleted on the server, and LexActivator is then
            // reset; a failure to reset is logged through the same code-to-text mapping.
            if (status == 59) {
                Rvlog.logger.info("LicenseCallback The license activation was deleted on the server.");
                try {
                    LexActivator.Reset();
                } catch (LexActivatorException e) {
                    Rvlog.logger.error("LicenseCallback try reset LexActivator throw exception {}",
                            getCryptLexMessage(e.getCode()));
                }
            }
            else
                Rvlog.logger.info("LicenseCallback {}", getCryptLexMessage(status));
        }

        private String getCryptLexMessage(int code) {
            // Every message is prefixed with the numeric code, for example 1 gives "(1) Operation
            // failed".
            final String msg = new StringBuilder("(").append(code).append(") ").toString();

            switch (code) {
                case 0:
                    return msg.concat("Operation success");
                case 1:
                    return msg.concat("Operation failed");
                case 20:
                    return msg.concat("License has expired");
                case 21:
                    return msg.concat("License has been suspended");
                case 22:
                    return msg.concat("Grace period for server sync is over");
                case 25:
                    return msg.concat("Trial has expired");
                case 26:
                    return msg.concat("Local trial has expired");
                default:
                    // Codes without local text use the library's own message table, still with the
                    // "(code) " prefix.
                    return msg.concat(LexActivatorException.getErrorMessage(code));
            }
        }

        /**
         * Simple wrap around the more complete initialize method.
         * By default, we consider that we have MySurvey
         */
        @Override
        public void initialize(String cryptLexLicenseKey, boolean isInMemory) {
            // Uses the default ProductData value as the product.
            initialize(cryptLexLicenseKey, ProductData.MY_SURVEY, isInMemory);
        }

        @Override
        public void initialize(String cryptLexLicenseKey, ProductData product, boolean isInMemory) {
            // Product data is set before the product ID; the storage flag 4 keeps activation data
            // in memory only, and 1 stores it per user.
            try {
                // init productData before anything!
                LexActivator.SetProductData(product.data());

                // 4: in memory (nothing saved), 1: user
                if (isInMemory)
                    LexActivator.SetProductId(product.productId(), 4);
                else LexActivator.SetProductId(product.productId(), 1);

                // to listen to any message from server
                LexActivator.SetLicenseCallbackListener(this);

                // restored key if we need!
                if (!RvUtil.isNullOrEmpty(cryptLexLicenseKey)) {
                    // A key is set only when one is given and non-empty, so an empty argument
                    // keeps any key the library already stores.
                    LexActivator.SetLicenseKey(cryptLexLicenseKey.trim());
                }
            } catch (final LexActivatorException e) {
                // Any failed step stops the remaining ones; for example, a failed SetProductData
                // leaves the listener unregistered and no key set.
                Rvlog.logger.error(e.getMessage());
            }
        }

        @Override
        public int getAttributeValue(String key) {
            // -1 is returned for a missing key and for any library error alike, so callers cannot
            // tell a failure from an error by the value.
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("key must be defined to get a meter attribute!");
                return -1;
            }

            try {
                // Reads the uses recorded for this activation of the named meter attribute.
                return LexActivator.GetActivationMeterAttributeUses(key);
            } catch (UnsupportedEncodingException | LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
                return -1;
            }
        }

        @Override
        public boolean incrementAttributeValue(String key, int value) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("Can't increment meter attribute : key is undefined!");
                return false;
            }

            try {
                // True means only that the library call did not throw; the new count is not read
                // back.
                LexActivator.IncrementActivationMeterAttributeUses(key, value);
                return true;
            } catch (UnsupportedEncodingException | LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
                return false;
            }
        }

        @Override
        public boolean decrementAttributeValue(String key, int value) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("Can't decrement meter attribute : key is undefined!");
                return false;
            }

            try {
                // Same contract as the increment: true when no exception was raised, false for an
                // empty key or a caught error.
                LexActivator.DecrementActivationMeterAttributeUses(key, value);
                return true;
            } catch (UnsupportedEncodingException | LexActivatorException e) {
                Rvlog.logger.error(e.getMessage());
                return false;
            }
        }

        @Override
        public CryptLexLicenseMetric getMetricProperty(String propertyName) {
            // An empty or null name returns null without a log line, unlike the attribute methods
            // above.
            if (RvUtil.isNullOrEmpty(propertyName)) {
                return null;
            }

            try {
                // Wraps the library's license meter attribute in a CryptLexLicenseMetric; any
                // error gives null, so callers must check for it.
                return new CryptLexLicenseMetric(LexActivator.GetLicenseMeterAttribute(propertyName));
            } catch (UnsupportedEncodingException | LexActivatorException e) {
                Rvlog.logger.error(e.getMessage() + " (property: " + propertyName + ")");
                return null;
            }
        }

    },
    /**
     * Leases a floating license from a license server; there is no key, and the string passed to
     * initialize is the server URL.
     */
    ON_PREMISE {
        /**
         * Simple wrap around the more complete intialize method.
         * By default, we consider that we have MySurvey
         */
        @Override
        public void initialize(String serverUrl, boolean isInMemory) {
            // Uses the default ProductData value; isInMemory is passed on but the fuller overload
            // does not use it.
            initialize(serverUrl, ProductData.MY_SURVEY, isInMemory);
        }

        @Override
        public void initialize(String serverUrl, ProductData product, boolean isInMemory) {
            // Only the product ID is taken from ProductData; the host product ID is set before the
            // host URL, and then this constant is added as the lease callback listener.
            try {
                // init product data before anything!
                LexFloatClient.SetHostProductId(product.productId());

                // once product is set we can set hostUrl
                LexFloatClient.SetHostUrl(serverUrl);

                // to listen to any message from server
                LexFloatClient.AddLicenseCallbackListener(this);
            } catch (final LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
            }
        }

        @Override
        public void activateLicense() {
            activateLicense(false);
        }

        /**
         * Drop the floating license.
         */
        @Override
        public void deactivateLicense() {
            try {
                // Returns the lease to the server; features are recomputed in finally even if the
                // drop fails.
                LexFloatClient.DropFloatingLicense();
            } catch (final LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
            } finally {
                updateVersionFeaturesActivated();
            }
        }

        /**
         * We are not supposed to use any key when we are on premise!
         */
        @Override
        public void manageNewKey(String key) {
            // Keys do not apply to this backend, so nothing changes and the call is only logged.
            Rvlog.logger.error("We don't use any key when we are On-Premise license!");
        }

        @Override
        protected String getStatus() {
            try {
                // Only two states exist here; a library error returns the library's message for
                // its code instead of being logged.
                if (!LexFloatClient.HasFloatingLicense()) return "no license activated";
                return "license activated";
            } catch (final LexFloatClientException e) {
                return LexFloatClientException.getErrorMessage(e.getCode());
            }
        }

        /**
         * Checks if the license is genuine (not tampered or fake)
         * @return true if isLicenseActivated
         */
        @Override
        public boolean isGenuine() {
            // Genuine means exactly that a floating license is currently held.
            return isLicenseActivated();
        }

        /**
         * @return true if the License is Activated
         */
        @Override
        public boolean isLicenseActivated() {
            try {
                // Any exception means false, the same as having no lease.
                return LexFloatClient.HasFloatingLicense();
            } catch (final LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return false;
        }

        /**
         * Get the license version
         *
         * @return
         */
        @Override
        public String getLicenseVersionName() {
            if (isLicenseActivated())
                try {
                    // The display name comes from the host product version and is asked only while
                    // a lease is held.
                    return LexFloatClient.GetHostProductVersionDisplayName();
                } catch (final LexFloatClientException e) {
                    Rvlog.logger.error(e.getMessage());
                } catch (final UnsupportedEncodingException e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            return LicenceVersion.UNDEFINED.getName();
        }

        /**
         * We don't have user field on premise!
         * @param field
         * @return
         */
        @Override
        public String getUserField(LicenceInformation.LicenseUserField field) {
            // Always "", whatever field is asked for.
            Rvlog.logger.info("On-Premise licenses doesn't support user fields !");
            return "";
        }

        /**
         * Get date when license will expired<br>
         * Null if cannot retrieve it!
         *
         * @return The license expire date
         */
        @Override
        public Date getExpireDate() {
            try {
                if (isLicenseActivated()) {
                    // Epoch seconds of the host license expiry, converted the same way as in
                    // HOSTED.
                    final int expireDate = LexFloatClient.GetHostLicenseExpiryDate();
                    final Instant instant = Instant.ofEpochSecond(expireDate);
                    final ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
                    return Date.from(zdt.toInstant());
                }
            } catch (final LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
            }
            return null;
        }

        /**
         * Get license product version
         *
         * @return
         */
        @Override
        public LicenceVersion getLicenseVersion() {
            if (isLicenseActivated())
                try {
                    // Reads the same "LIC" feature flag as HOSTED, but from the host product
                    // version.
                    final HostProductVersionFeatureFlag name =
                            LexFloatClient.GetHostProductVersionFeatureFlag("LIC");
                    return LicenceVersion.fromString(name.data, true);
                } catch (final UnsupportedEncodingException e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                } catch (final LexFloatClientException e) {
                    Rvlog.logger.error(e.getMessage());
                }
            return LicenceVersion.UNDEFINED;
        }

        /**
         * No key on premise!
         *
         * @return ""
         */
        @Override
        @NotNull
        public String getKey() {
            // Always "", so getLicenseID and cryptLexKnowCustomFeature callers see no key for this
            // backend.
            return "";
        }

        /**
         * On premise return true!
         *
         * @return true
         */
        @Override
        public boolean isFloatLicense() {
            // Always true, even when no lease is held.
            return true;
        }

        @Override
        public void takeToken() {
            // Taking a token requests a floating lease through activateLicense.
            activateLicense();
        }

        @Override
        public void releaseToken() {
            // Unlike deactivateLicense and the HOSTED release, this drops the lease without
            // recomputing version type or features afterwards.
            if (isLicenseActivated())
                try {
                    LexFloatClient.DropFloatingLicense();
                } catch (final LexFloatClientException e) {
                    Rvlog.logger.error(e.getMessage());
                }
        }

        /**
         * Describes the license.
         *
         * @return A long description specific to the licensing format
         */
        @Override
        public String getLicenseDescription() {
            // A fixed label while a lease is held, "" otherwise.
            if (isLicenseActivated()) return "License on-premise";
            return "";
        }

        @Override
        public String getManualActivationRequestString() {
            // Offline requests do not apply here; the call logs and returns "".
            Rvlog.logger.error("On-Premise doesn't enable manual activation request!");
            return "";
        }

        @Override
        public String getManualDeactivationRequestString() {
            Rvlog.logger.error("On-Premise doesn't enable manual deactivation request!");
            return "";
        }

        @Override
        public void manualActivate(Path activationFilePath) {
            // The path is ignored, so no offline activation takes place.
            Rvlog.logger.error("On-Premise doesn't enable manual activations!");
        }

        @Override
        public String getCustomLicenseField(String key, IMySurveyLicense.IMetadataOrigin origin) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
                return "";
            }

            try {
                // The origin argument is not used; every lookup reads host license metadata.
                return LexFloatClient.GetHostLicenseMetadata(key);
            } catch (final LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            return "";
        }

        @Override
        public URL getUrlManualAction(boolean activateLicense) throws MalformedURLException {
            // Always null, so callers must handle a missing manual-action address.
            return null;
        }

        // The origin is ignored, which lets cryptLexKnowCustomFeature pass null here.
        @Override
        public boolean hasCustomField(String key, IMySurveyLicense.IMetadataOrigin origin) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
                return false;
            }

            try {
                // Present means the getter returned without an exception; code 51, a missing key,
                // is the expected negative answer and is not logged.
                LexFloatClient.GetHostLicenseMetadata(key);
                return true;
            } catch (final LexFloatClientException e) {
                // 51: metadata key not found, an expected case
                if (e.getCode() != 51) Rvlog.logger
                        .debug(RvUtil.fmt("key {0} | origin {1} | exception msg : {2}", key, origin, e.getMessage()));
            } catch (final UnsupportedEncodingException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            return false;
        }

        @Override
        public void LicenseCallback(int status) {
            // Status 0 is a renewed lease, 47 and 48 are the two expiry causes given in the
            // messages, and any other code is logged with its number. No state is changed here.
            switch (status) {
                case 0:
                    Rvlog.logger.info("The license lease has renewed successfully.");
                    break;
                case 47:
                    Rvlog.logger.error("The license expired before it could be renewed.");
                    break;
                case 48:
                    Rvlog.logger.error("The license expired due to network connection failure.");
                    break;
                default:
                    Rvlog.logger.error("The license renew failed due to other reason. Error code: {}", status);
            }
        }

        @Override
        public boolean firstCheckExistingLicense() {
            // Requests a lease, then reports whether one is now held.
            activateLicense();
            return isLicenseActivated();
        }

        @Override
        public int getAttributeValue(String key) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("key must be defined to get a meter attribute!");
                return -1;
            }

            try {
                // Reads the floating client's uses of the named meter attribute; -1 stands for an
                // empty key or any error.
                return LexFloatClient.GetFloatingClientMeterAttributeUses(key);
            } catch (UnsupportedEncodingException | LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
                return -1;
            }
        }

        @Override
        public boolean incrementAttributeValue(String key, int value) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("Can't increment meter attribute : key is undefined!");
                return false;
            }

            try {
                // True means only that the library call did not throw.
                LexFloatClient.IncrementFloatingClientMeterAttributeUses(key, value);
                return true;
            } catch (UnsupportedEncodingException | LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
                return false;
            }
        }

        @Override
        public boolean decrementAttributeValue(String key, int value) {
            if (RvUtil.isNullOrEmpty(key)) {
                Rvlog.logger.error("Can't decrement meter attribute : key is undefined!");
                return false;
            }

            try {
                LexFloatClient.DecrementFloatingClientMeterAttributeUses(key, value);
                return true;
            } catch (UnsupportedEncodingException | LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
                return false;
            }
        }

        @Override
        public CryptLexLicenseMetric getMetricProperty(String propertyName) {
            try {
                // Unlike HOSTED, the name is not checked first, so an empty or null name goes to
                // the library and a caught error yields null.
                return new CryptLexLicenseMetric(LexFloatClient.GetHostLicenseMeterAttribute(propertyName));
            } catch (UnsupportedEncodingException | LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
                return null;
            }
        }

        @Override
        public void activateLicense(boolean displayErrorMsg) {
            try {
                // displayErrorMsg is ignored: a failed lease request is only logged, and features
                // are recomputed in finally either way.
                LexFloatClient.RequestFloatingLicense();
            } catch (final LexFloatClientException e) {
                Rvlog.logger.error(e.getMessage());
            } finally {
                updateVersionFeaturesActivated();
            }
        }
    };

    /**
     * Backs both getLicenseActivationStatus and getLicenseValidationStatus, which therefore always
     * return the same text.
     */
    protected abstract String getStatus();

    /**
     * Start-up check run against already stored data: HOSTED waits up to 4 seconds for a server
     * callback and reactivates a stored key, ON_PREMISE requests a lease.
     */
    public abstract boolean firstCheckExistingLicense();

    /**
     * Do the first cryptlex intialization based on a given key!
     *
     * @param cryptLexLicenseKey
     * @param isInMemory
     */
    public abstract void initialize(String cryptLexLicenseKey, boolean isInMemory);

    /**
     * Do the first cryptlex intialization based on a given key!
     *
     * @param cryptLexLicenseKey
     * @param isInMemory
     */
    public abstract void initialize(String cryptLexLicenseKey, ProductData p,  boolean isInMemory);

    /**
     * Get value for the desired attribute
     *
     * @param key is the code of the attribute
     */
    public abstract int getAttributeValue(String key);

    /**
     * Decrement the value of the attribute by given value.
     *
     * @param key Attribute code
     * @return
     */
    public abstract boolean decrementAttributeValue(final String key, final int decr);

    /**
     * Increment the value of the attribute by given value.
     *
     * @param key Attribute code
     * @return
     */
    public abstract boolean incrementAttributeValue(final String key, final int incr);

    /**
     * Return a metric from the license in attached value.
     *
     * @param propertyName
     * @return
     */
    @Override
    public abstract CryptLexLicenseMetric getMetricProperty(String propertyName);

    /**
     * Here Validated == genuine !
     *
     * @return isGenuine
     */
    @Override
    public boolean isLicenseValidated() {
        // Validation follows each constant's isGenuine, so HOSTED counts expired or suspended
        // licenses as validated and ON_PREMISE needs a held lease.
        return isGenuine();
    }

    /**
     * @return the key
     */
    @Override
    public String getLicenseID() {
        // The identifier is the stored key, which is always "" for ON_PREMISE.
        return getKey();
    }

    @Override
    public String getLicenseActivationStatus() {
        return getStatus();
    }

    /**
     * Fine granularity not used for cryptLex
     *
     * @return same as activation status
     */
    @Override
    public String getLicenseValidationStatus() {
        return getStatus();
    }

    /**
     * This one is CRITICAL and have to be called each time we manage a new activationCode! To activate the Right
     * versionType, and so the right options in MySurvey
     */
    protected void updateVersionFeaturesActivated() {
        // Set the version type first; checkCustomFeatures then only adds features on top of it.
        // Without activation the version is UNDEFINED.
        final LicenceVersion licenceVersion = getLicenseVersion();
        RvFunctionManager.set_versiontype(licenceVersion);

        // let s see if Doman Tie is required for this license!
        checkCustomFeatures();
    }

    /**
     * Look all RvFunctions and see if we have a value defined for any of them in Cryptlex custom fields. If yes it
     * means we have to unlock the feature.
     */
    public void checkCustomFeatures() {
        // Without an activated license no metadata is probed and no feature is unlocked.
        if (!isLicenseActivated()) return;

        // Only features returned by listFeatures(false) are probed; each needs one or two metadata
        // lookups on HOSTED.
        final Set<Feature> unallowedFeatures = RvFunctionManager.listFeatures(false);
        for (final Feature feature : unallowedFeatures) {
            final boolean knowCustomFeature = cryptLexKnowCustomFeature(feature.getName());
            if (knowCustomFeature) {
                Rvlog.logger.info("Following feature will be enable from metadata : " + feature.getName());
                // The flag is always true here, since this line runs only when the feature was
                // found in metadata.
                feature.setAllowedExt(knowCustomFeature);

                // TieToDomain also needs a value: the LICENSE-origin metadata string is used as
                // the licensed domain name, and ON_PREMISE ignores the origin and reads host
                // metadata.
                if (feature == Feature.TieToDomain) {
                    // Special case!
                    // -- we tell to the user that we should only allow licence at that domain otherwise we stop!
                    final String val = getCustomLicenseField(Feature.TieToDomain.getName(), MetadataOrigin.LICENSE);
                    RvFunctionManager.set_LicencedDomainName(val);
                }
            }
        }
    }

    /**
     * Search if the feature is know in product settings or in metadata
     *
     * @param key
     * @return
     */
    public boolean cryptLexKnowCustomFeature(final String key) {
        // ON_PREMISE ignores the origin, so null is passed to it; for HOSTED a null origin would
        // be rejected.
        if (this == ON_PREMISE) return hasCustomField(key, null);
        // Product metadata is tried first and license metadata only when that fails; a feature
        // present only in license metadata costs one quiet not-found lookup, then returns true.
        if (hasCustomField(key, MetadataOrigin.PRODUCT) || hasCustomField(key, MetadataOrigin.LICENSE)) return true;
        return false;
    }

    /**
     * Try to activate the license.
     *
     * @param displayErrorMsg
     *            If true an error popup may be showed
     */
    public abstract void activateLicense(boolean displayErrorMsg);
}
