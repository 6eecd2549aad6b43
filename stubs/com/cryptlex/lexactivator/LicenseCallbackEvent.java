/*
 * Stand-in for the client library of a licence server (no registry serves it): the listener of the
 * licence's status changes.
 */
package com.cryptlex.lexactivator;

public interface LicenseCallbackEvent {
	void LicenseCallback(int status);
}
