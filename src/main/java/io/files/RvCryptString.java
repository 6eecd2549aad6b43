package io.files;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import util.logging.Rvlog;

/**
 * Encryption of short texts kept inside project files (the launch file's linked data): the
 * {@link RvCrypt} format, Base64 encoded. Without a key the application's own key is used.
 */
public class RvCryptString {

	/** key used when the caller gives none */
	private static final String s_applicationKey = RvCryptString.class.getName();

	private static String key(String key, String salt) {
		String k = key != null ? key : s_applicationKey;
		return salt != null ? k + salt : k;
	}

	/** @param salt appended to the key when given */
	public static String encrypt(String key, String salt, String clearText) throws RvCryptoException {
		return Base64.getEncoder().encodeToString(RvCrypt.encryptBytes(key(key, salt), clearText.getBytes(StandardCharsets.UTF_8)));
	}

	/** the clear text, or "" when the text can't be decrypted */
	public static String decrypt(String key, String salt, String cryptedText) {
		if (cryptedText == null || cryptedText.isEmpty()) return "";
		try {
			return RvCrypt.utf8(RvCrypt.decryptBytes(key(key, salt), Base64.getDecoder().decode(cryptedText.trim())));
		} catch (RvCryptoException | IllegalArgumentException e) {
			Rvlog.logger.error("Can't decrypt text: " + e.getMessage());
			return "";
		}
	}
}
