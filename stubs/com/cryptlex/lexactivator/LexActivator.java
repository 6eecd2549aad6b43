/*
 * Stand-in for the client library of a licence server (no registry serves it). No licence server is
 * reachable from it, so it always refuses: activation fails with an exception, IsLicenseGenuine
 * answers "not activated" (1), and every licence datum is missing. Only the local settings (product,
 * key, listener) are kept.
 */
package com.cryptlex.lexactivator;

import java.io.UnsupportedEncodingException;

/**
 * Settings go into static fields shared by every caller, and only the licence key is ever read
 * back: GetLicenseKey throws NO_LICENSE until SetLicenseKey is called, and again after Reset
 * clears the key.
 */
public final class LexActivator {
	/** Status: the licence is not activated. */
	public static final int NOT_ACTIVATED = 1;

	private static String s_productData;
	private static String s_productId;
	private static String s_licenseKey;
	private static LicenseCallbackEvent s_listener;

	private LexActivator() {
	}

	public static void SetProductData(String productData) throws LexActivatorException {
		s_productData = productData;
	}

	public static void SetProductId(String productId, int flags) throws LexActivatorException {
		s_productId = productId;
	}

	public static void SetLicenseKey(String licenseKey) throws LexActivatorException {
		s_licenseKey = licenseKey;
	}

	public static void SetLicenseCallbackListener(LicenseCallbackEvent listener) throws LexActivatorException {
		// The listener is stored but never called in this stub, whereas LexActivator calls it
		// after syncing the licence with its server.
		s_listener = listener;
	}

	public static void Reset() throws LexActivatorException {
		s_licenseKey = null;
	}

	public static String GetLicenseKey() throws LexActivatorException, UnsupportedEncodingException {
		if (s_licenseKey == null) throw new LexActivatorException(LexActivatorException.NO_LICENSE);
		return s_licenseKey;
	}

	public static int ActivateLicense() throws LexActivatorException {
		throw refused();
	}

	public static int ActivateLicenseOffline(String filePath) throws LexActivatorException {
		throw refused();
	}

	public static int DeactivateLicense() throws LexActivatorException {
		throw refused();
	}

	public static void GenerateOfflineActivationRequest(String filePath) throws LexActivatorException {
		throw refused();
	}

	public static void GenerateOfflineDeactivationRequest(String filePath) throws LexActivatorException {
		throw refused();
	}

	public static int IsLicenseGenuine() throws LexActivatorException {
		return NOT_ACTIVATED;
	}

	public static String GetLicenseType() throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetLicenseUserName() throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetLicenseUserEmail() throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetLicenseUserCompany() throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetProductVersionDisplayName() throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static ProductVersionFeatureFlag GetProductVersionFeatureFlag(String name)
			throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static int GetLicenseExpiryDate() throws LexActivatorException {
		throw noLicense();
	}

	public static int GetLicenseAllowedActivations() throws LexActivatorException {
		throw noLicense();
	}

	public static int GetLicenseTotalActivations() throws LexActivatorException {
		throw noLicense();
	}

	public static String GetActivationMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetLicenseMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetProductMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static String GetLicenseUserMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static int GetActivationMeterAttributeUses(String name) throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static void IncrementActivationMeterAttributeUses(String name, int increment)
			throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static void DecrementActivationMeterAttributeUses(String name, int decrement)
			throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static LicenseMeterAttribute GetLicenseMeterAttribute(String name)
			throws LexActivatorException, UnsupportedEncodingException {
		throw noLicense();
	}

	private static LexActivatorException refused() {
		return new LexActivatorException(LexActivatorException.SERVER_UNREACHABLE);
	}

	private static LexActivatorException noLicense() {
		return new LexActivatorException(LexActivatorException.NO_LICENSE);
	}
}
