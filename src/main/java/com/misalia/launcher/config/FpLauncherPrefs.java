/*
 * Gives typed access to launcher settings kept in the shared Prefs store, through one lazily
 * created instance. Each read trims the stored text and falls back to a default. Booleans are true
 * only when the text equals "true" in any case, so any other text reads as false. The proxy user
 * and password are written back through put. System properties are every key that starts with
 * "system_property.", with that prefix removed.
 */
package com.misalia.launcher.config;

import java.net.InetSocketAddress;
import java.util.Map;

public final class FpLauncherPrefs {

	/**
	 * Initializing this class calls Prefs.getInstance, which loads the property file the first
	 * time it runs.
	 */
	private static final Prefs prefs = Prefs.getInstance();

	private static FpLauncherPrefs instance;

	public static FpLauncherPrefs getInstance() {
		if (instance == null) {
			instance = new FpLauncherPrefs();
		}
		return instance;
	}

	private FpLauncherPrefs() {
	}

	public boolean getLauncherVersionCheckDisabled() {
		return get("launcher_version_check_disabled", "false").equalsIgnoreCase("true");
	}

	public boolean getPreferIPv4StackForLauncher() {
		return get("prefer_ipv4_stack", "true").equalsIgnoreCase("true");
	}

	public String getProxyAddrStr() {
		return get("proxy_addr", null);
	}

	public InetSocketAddress getProxyAddress() {
		final String proxyAddressStr = getProxyAddrStr();
		if (proxyAddressStr == null) {
			return null;
		}
		// Splits at the first colon: "proxy.local:8080" gives host "proxy.local" and port 8080;
		// text without a colon throws, and a non-numeric port makes parseInt throw.
		final int sepPos = proxyAddressStr.indexOf(':');
		if (sepPos < 0) {
			throw new RuntimeException("Invalid proxy_addr. " + proxyAddressStr);
		}
		final String host = proxyAddressStr.substring(0, sepPos);
		final int port = Integer.parseInt(proxyAddressStr.substring(sepPos + 1));
		return new InetSocketAddress(host, port);
	}

	public boolean getSocks() {
		return get("socks", "false").equalsIgnoreCase("true");
	}

	public boolean isProxySocks() {
		return getSocks();
	}

	public String getProxyUser() {
		return get("proxy_user", null);
	}

	public void setProxyUser(String proxyUser) {
		put("proxy_user", proxyUser);
	}

	public void setProxyPassword(char[] proxyPassword) {
		// A null password removes the key, because Prefs.put deletes a key on null.
		put("proxy_pass", proxyPassword == null ? null : new String(proxyPassword));
	}

	public char[] getProxyPassword() {
		// A missing password gives an empty array, not null.
		return get("proxy_pass", "").toCharArray();
	}

	public String getInitialHeapSize() {
		return get("initial-heap-size", null);
	}

	public String getMaxHeapSize() {
		return get("max-heap-size", null);
	}

	public boolean getDebugNetworking() {
		return get("debug_networking", "false").equalsIgnoreCase("true");
	}

	public boolean getUseWindowsKeyStore() {
		return get("use_windows_key_store", "false").equalsIgnoreCase("true");
	}

	public String getTLSProtocols() {
		return get("tls_protocols", null);
	}

	public Map<String, String> getSystemProperties() {
		// These values are not trimmed: "system_property.a.b= x" maps "a.b" to " x".
		return prefs.get("system_property.");
	}

	private String get(String key, String def) {
		return trim(prefs.get(key, def));
	}

	private void put(String key, String value) {
		prefs.put(key, value);
	}

	/**
	 * Defaults can be null, so null has to pass through untouched.
	 */
	private static String trim(String s) {
		if (s == null) {
			return null;
		}
		return s.trim();
	}
	
	public boolean getDebugClient() {
		return get("debug_client", "false").equalsIgnoreCase("true");
	}
	
	public String getDebugClientAddress() {
		return  get("debug_client_address", "0.0.0.0");
	}

	public String getDebugClientPort() {
		return  get("debug_client_port", "8100");
	}

}
