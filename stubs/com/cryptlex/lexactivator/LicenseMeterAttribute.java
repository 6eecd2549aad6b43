/*
 * Stand-in for the client library of a licence server (no registry serves it): a metered attribute
 * of a licence.
 */
package com.cryptlex.lexactivator;

public class LicenseMeterAttribute {
	public final String name;
	public final int allowedUses;
	public final int totalUses;
	public final int grossUses;

	public LicenseMeterAttribute(String name, int allowedUses, int totalUses, int grossUses) {
		this.name = name;
		this.allowedUses = allowedUses;
		this.totalUses = totalUses;
		this.grossUses = grossUses;
	}
}
