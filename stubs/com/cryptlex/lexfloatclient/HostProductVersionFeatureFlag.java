/*
 * Stand-in for the floating-licence client of a licence server (no registry serves it): a feature
 * flag of the server's product version.
 */
package com.cryptlex.lexfloatclient;

public class HostProductVersionFeatureFlag {
	public final String name;
	public final boolean enabled;
	public final String data;

	public HostProductVersionFeatureFlag(String name, boolean enabled, String data) {
		this.name = name;
		this.enabled = enabled;
		this.data = data;
	}
}
