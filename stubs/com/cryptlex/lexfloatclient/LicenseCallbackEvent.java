/*
 * Stand-in for the floating-licence client of a licence server (no registry serves it): the listener
 * of the lease's status changes.
 */
package com.cryptlex.lexfloatclient;

public interface LicenseCallbackEvent {
	void LicenseCallback(int status);
}
