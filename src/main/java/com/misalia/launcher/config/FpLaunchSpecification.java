/*
 * Parses the launch specification text with Util.toKeyValues into a map from each key to its list
 * of values, then reads settings from it. Most getters take only the first value of a key and fall
 * back to a default when the key is absent or its list is empty. Jar names are the one
 * multi-valued setting and come back as the whole list.
 */
package com.misalia.launcher.config;

import com.misalia.launcher.util.Util;

import java.util.List;
import java.util.Map;

public final class FpLaunchSpecification {

	private Map<String, List<String>> fpls;

	public FpLaunchSpecification(String fpls) {
		this.fpls = Util.toKeyValues(fpls);
	}

	/**
	 * The two-argument getSingleValue defaults to "", so a missing main class or editable URL flag
	 * reads as "", while the other settings read as null.
	 */
	public String getMainClassName() {
		return getSingleValue(fpls, "main-class");
	}

	public List<String> getJarNames() {
		// The map's own list is returned, or null when there is no "jar" key.
		return fpls.get("jar");
	}

	public String getRequestServerUrlEditable() {
		return getSingleValue(fpls, "request_server_url_editable");
	}

	public String getRequiredLauncherVersion() {
		return getSingleValue(fpls, "required-launcher-version", "0.0.0");
	}

	public String getPreferIPv4Stack() {
		return getSingleValue(fpls, "prefer-ipv4-stack", null);
	}

	public String getInitialHeapSize() {
		return getSingleValue(fpls, "initial-heap-size", null);
	}

	public String getMaxHeapSize() {
		return getSingleValue(fpls, "max-heap-size", null);
	}

	public String getLanguage() {
		return getSingleValue(fpls, "language", null);
	}

	public String getRequestServerUrl() {
		return getSingleValue(fpls, "request-server-url", null);
	}

	public String getDownloadServerUrl() {
		return getSingleValue(fpls, "download-server-url", null);
	}

	public int getOauthLocalServerPort() {
		final String port = getSingleValue(fpls, "oauth-local-server-port", null);
		// Only all-digit text is parsed: "8080" gives 8080, while a missing value, "-1" or "80a"
		// give 0; a digit string beyond the int range makes parseInt throw.
		return (port != null && port.matches("\\d+")) ? Integer.parseInt(port) : 0;
	}

	private String getSingleValue(Map<String, List<String>> values, String key) {
		return getSingleValue(values, key, "");
	}

	private static String getSingleValue(Map<String, List<String>> values, String key, String defaultValue) {
		final List<String> l = values.get(key);
		if (l == null) {
			return defaultValue;
		}
		if (l.size() == 0) {
			return defaultValue;
		}
		return l.get(0);
	}

}
