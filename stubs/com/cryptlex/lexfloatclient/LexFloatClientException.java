/*
 * Stand-in for the floating-licence client of a licence server (no registry serves it). It always
 * refuses: see LexFloatClient.
 */
package com.cryptlex.lexfloatclient;

public class LexFloatClientException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Status code: no licence server can be reached from this stand-in. */
	public static final int SERVER_UNREACHABLE = 1000;
	/** Status code: no floating licence is leased, so the asked data does not exist. */
	public static final int NO_LICENSE = 1001;

	private final int m_code;

	public LexFloatClientException(int code) {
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
				return "No floating licence is leased";
			default:
				return "Floating licence error " + code;
		}
	}
}
