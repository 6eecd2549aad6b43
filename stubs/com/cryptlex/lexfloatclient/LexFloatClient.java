/*
 * Stand-in for the floating-licence client of a licence server (no registry serves it). No licence
 * server is reachable from it, so it always refuses: no floating licence is ever leased, a lease
 * request fails with an exception, and every datum of the server's licence is missing. Only the local
 * settings (product, server address, listener) are kept.
 */
package com.cryptlex.lexfloatclient;

import java.io.UnsupportedEncodingException;

public final class LexFloatClient {
	private static String s_productId;
	private static String s_hostUrl;
	private static LicenseCallbackEvent s_listener;

	private LexFloatClient() {
	}

	public static void SetHostProductId(String productId) throws LexFloatClientException {
		s_productId = productId;
	}

	public static void SetHostUrl(String hostUrl) throws LexFloatClientException {
		s_hostUrl = hostUrl;
	}

	public static void AddLicenseCallbackListener(LicenseCallbackEvent listener) throws LexFloatClientException {
		s_listener = listener;
	}

	public static boolean HasFloatingLicense() throws LexFloatClientException {
		return false;
	}

	public static void RequestFloatingLicense() throws LexFloatClientException {
		throw refused();
	}

	public static void DropFloatingLicense() throws LexFloatClientException {
		throw noLicense();
	}

	public static String GetHostProductVersionDisplayName() throws LexFloatClientException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static HostProductVersionFeatureFlag GetHostProductVersionFeatureFlag(String name)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static int GetHostLicenseExpiryDate() throws LexFloatClientException {
		throw noLicense();
	}

	public static String GetHostLicenseMetadata(String key) throws LexFloatClientException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static HostLicenseMeterAttribute GetHostLicenseMeterAttribute(String name)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static int GetFloatingClientMeterAttributeUses(String name)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw noLicense();
	}

	public static void IncrementFloatingClientMeterAttributeUses(String name, int increment)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	public static void DecrementFloatingClientMeterAttributeUses(String name, int decrement)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	private static LexFloatClientException refused() {
		return new LexFloatClientException(LexFloatClientException.SERVER_UNREACHABLE);
	}

	private static LexFloatClientException noLicense() {
		return new LexFloatClientException(LexFloatClientException.NO_LICENSE);
	}
}
