/*
 * Stand-in for the client library of a licence server (no registry serves it): a feature flag of the
 * licensed product version.
 */
package com.cryptlex.lexactivator;

public class ProductVersionFeatureFlag {
	public final String name;
	public final boolean enabled;
	public final String data;

	public ProductVersionFeatureFlag(String name, boolean enabled, String data) {
		this.name = name;
		this.enabled = enabled;
		this.data = data;
	}
}
