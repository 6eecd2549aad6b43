/*
 * Encrypts and decrypts data with a password. Each encryption draws a fresh random salt and IV,
 * derives the AES key from the password and that salt, and puts salt and IV before the cipher
 * text. Decryption reads them back from the front to rebuild the same cipher. Streams go through
 * encrypt and decryptStreamtoStream, byte arrays through encryptBytes and decryptBytes, and all
 * four build their cipher in createCipher.
 */
package io.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the crypted project files (site structure, locators): AES-256 in CBC mode with
 * PKCS5 padding, the key derived from the project's secure string by PBKDF2-HMAC-SHA256.
 * File layout: 16 bytes of salt, 16 bytes of IV, then the cipher text.
 */
public class RvCrypt {

	static final int SALT_LENGTH = 16;
	static final int IV_LENGTH = 16;
	static final int KEY_BITS = 256;
	/**
	 * Nothing in the layout records these values, so data written with other lengths, iterations
	 * or key size can't be decrypted with these.
	 */
	static final int ITERATIONS = 65536;
	static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * One generator shared by every call; each call still takes its own salt and IV from it.
	 */
	private static final SecureRandom s_random = new SecureRandom();

	static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		s_random.nextBytes(bytes);
		return bytes;
	}

	/** the AES key of the password with this salt */
	static SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * The null key is rejected before key derivation, and security errors are wrapped as
	 * RvCryptoException, an IOException, so callers handle one exception type.
	 */
	static Cipher createCipher(int mode, String password, byte[] salt, byte[] iv) throws RvCryptoException {
		if (password == null) throw new RvCryptoException("No key given");
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, deriveKey(password, salt), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new RvCryptoException("Can't initialise the cipher", e);
		}
	}

	/** encrypts the whole input into the output, which is left open */
	public static void encrypt(String key, InputStream input, OutputStream output) throws RvCryptoException, IOException {
		byte[] salt = randomBytes(SALT_LENGTH);
		byte[] iv = randomBytes(IV_LENGTH);
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, salt, iv);
		// Salt and IV, 32 bytes together, go first so that decryptStreamtoStream can read them
		// before any cipher text.
		output.write(salt);
		output.write(iv);
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = input.read(buffer)) > 0) {
				byte[] block = cipher.update(buffer, 0, n);
				// update returns null while less than one 16-byte block is buffered.
				if (block != null) output.write(block);
			}
			// doFinal pads and writes the last block: 20 clear bytes give 32 bytes of cipher text,
			// and 16 give 32 as well.
			output.write(cipher.doFinal());
		} catch (GeneralSecurityException e) {
			throw new RvCryptoException("Encryption failed", e);
		}
		output.flush();
	}

	/** a stream of the clear bytes of a crypted stream */
	public static InputStream decryptStreamtoStream(String key, InputStream stream) throws RvCryptoException {
		try {
			byte[] salt = stream.readNBytes(SALT_LENGTH);
			byte[] iv = stream.readNBytes(IV_LENGTH);
			// readNBytes returns fewer bytes at the end of the stream, so input shorter than 32
			// bytes is caught here.
			if (salt.length != SALT_LENGTH || iv.length != IV_LENGTH) throw new RvCryptoException("Crypted data is truncated");
			// The returned stream wraps the given one, decrypts as it is read, and closing it
			// closes the given stream.
			return new CipherInputStream(stream, createCipher(Cipher.DECRYPT_MODE, key, salt, iv));
		} catch (IOException e) {
			throw new RvCryptoException("Can't read the crypted data", e);
		}
	}

	/** encrypts bytes: salt, IV and cipher text */
	static byte[] encryptBytes(String key, byte[] clear) throws RvCryptoException {
		byte[] salt = randomBytes(SALT_LENGTH);
		byte[] iv = randomBytes(IV_LENGTH);
		try {
			byte[] crypted = createCipher(Cipher.ENCRYPT_MODE, key, salt, iv).doFinal(clear);
			// For 5 clear bytes, the 16 bytes of cipher text give an array of 48.
			byte[] out = new byte[SALT_LENGTH + IV_LENGTH + crypted.length];
			System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(crypted, 0, out, SALT_LENGTH + IV_LENGTH, crypted.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new RvCryptoException("Encryption failed", e);
		}
	}

	/** decrypts what encryptBytes wrote */
	static byte[] decryptBytes(String key, byte[] data) throws RvCryptoException {
		if (data.length < SALT_LENGTH + IV_LENGTH) throw new RvCryptoException("Crypted data is truncated");
		byte[] salt = java.util.Arrays.copyOfRange(data, 0, SALT_LENGTH);
		byte[] iv = java.util.Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
		try {
			// The cipher text starts at byte 32 and runs to the end of the array.
			return createCipher(Cipher.DECRYPT_MODE, key, salt, iv).doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new RvCryptoException("Decryption failed: wrong key or corrupt data", e);
		}
	}

	static String utf8(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }
}
