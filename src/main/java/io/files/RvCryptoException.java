package io.files;

import java.io.IOException;

/**
 * Raised when a crypted project file can't be encrypted or decrypted (wrong key, corrupt data):
 * a failure to read or write the file.
 */
public class RvCryptoException extends IOException {

	private static final long serialVersionUID = 1L;

	public RvCryptoException(String message) {
		super(message);
	}

	public RvCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
