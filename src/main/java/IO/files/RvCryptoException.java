package io.files;

/**
 * Raised when a crypted project file can't be encrypted or decrypted (wrong key, corrupt data).
 */
public class RvCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public RvCryptoException(String message) {
		super(message);
	}

	public RvCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
