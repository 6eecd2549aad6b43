/*
 * Stand-in for the client library of a licence server (no registry serves it). It always refuses:
 * see LexActivator.
 */
package com.cryptlex.lexactivator;

public class LexActivatorException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Status code: no licence server can be reached from this stand-in. */
	public static final int SERVER_UNREACHABLE = 1000;
	/** Status code: no licence is activated, so the asked data does not exist. */
	public static final int NO_LICENSE = 1001;

	private final int m_code;

	public LexActivatorException(int code) {
		super(getErrorMessage(code));
		m_code = code;
	}

	public int getCode() {
		return m_code;
	}

	public static String getErrorMessage(int code) {
		switch (code) {
			case SERVER_UNREACHABLE:
				return "The licence server cannot be reached";
			case NO_LICENSE:
				return "No licence is activated";
			default:
				return "Licence error " + code;
		}
	}
}
