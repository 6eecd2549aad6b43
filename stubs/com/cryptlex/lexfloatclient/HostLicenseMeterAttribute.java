/*
 * Stand-in for the floating-licence client of a licence server (no registry serves it): a metered
 * attribute of the server's licence.
 */
package com.cryptlex.lexfloatclient;

public class HostLicenseMeterAttribute {
	public final String name;
	public final int allowedUses;
	public final int totalUses;
	public final int grossUses;

	public HostLicenseMeterAttribute(String name, int allowedUses, int totalUses, int grossUses) {
		this.name = name;
		this.allowedUses = allowedUses;
		this.totalUses = totalUses;
		this.grossUses = grossUses;
	}
}
