/*
 * Unchecked OpenCL failure carrying an ErrorCodes value and an optional cause. Every message is
 * prefixed with a warning that OpenCL usually needs an application restart afterwards.
 */
package pov;

import pov.panoramic.ErrorCodes;

import rv3D.Nullable;

public class RvOCLException extends RuntimeException {

	private final ErrorCodes m_errorCode;
	
	public RvOCLException(final String sMessage, final ErrorCodes errorCode) {
		this(sMessage, errorCode, null);
	}
	
	public RvOCLException(final String sMessage, final ErrorCodes errorCode, @Nullable final Throwable cause) {
		super(sMessage, cause);
		m_errorCode = errorCode;
	}
	
	
	public ErrorCodes getErrorCode() {
		return m_errorCode;
	}
	
	@Override
	public String getMessage() {
		return "IMPORTANT: OpenCL is usually unrecoverable after this type of error and requires restarting the app.\n" + super.getMessage();
	}
}
