/*
 * Each constant builds all of its server URLs from one root string in the constructor, so the API,
 * legacy and sign-up URLs always share that root.
 */
package com.lanvedex.androidapp;

/**
 * Server environments. The root of STANDIN is read from the Java system property "backend.url"
 * (default http://127.0.0.1:8089); the V2 API lives under root + "/api/v2/", legacy paths and the
 * sign-up page directly under the root.
 */
public enum EnvironmentEnum {

	/**
	 * The system property is read once, when the enum class is initialised, so later changes to it
	 * have no effect.
	 */
	STANDIN("Stand-in", System.getProperty("backend.url", "http://127.0.0.1:8089"), true);

	final String label;
	/**
	 * Root of the V2 API; ends with "/" because the APIRequests paths are relative.
	 */
	final String baseApi;
	/**
	 * Roots of the legacy calls; no trailing "/" because the legacy paths start with one.
	 */
	final String baseDomain;
	final String secureBaseDomain;
	final String urlSignup;
	final boolean isDebugable;

	EnvironmentEnum(String label, String root, boolean isDebugable) {
		// A trailing "/" on the property is dropped so the roots join cleanly with the paths.
		while (root.endsWith("/")) {
			// For example, a property ending in two slashes loses both, so baseApi has a single
			// slash before "api".
			root = root.substring(0, root.length() - 1);
		}
		this.label = label;
		this.baseApi = root + "/api/v2/";
		this.baseDomain = root;
		// Both legacy roots get the same value.
		this.secureBaseDomain = root;
		this.urlSignup = root + "/signup";
		this.isDebugable = isDebugable;
	}

	@Override
	public String toString() {
		return label + " (" + baseDomain + ")";
	}
}
