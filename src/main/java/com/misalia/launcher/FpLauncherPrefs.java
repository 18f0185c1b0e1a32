/*
 * Typed accessors over the shared Prefs store. Each getter reads a key through get, which trims
 * the stored value or the default. Boolean getters count only a case-insensitive "true" as true.
 * Setters write through put, and Prefs then persists the change to its file.
 */
package com.misalia.launcher;

import java.util.Map;

final class FpLauncherPrefs {

  private static final Prefs prefs = Prefs.getInstance();

  boolean getLauncherVersionCheckDisabled() {
    return get("launcher_version_check_disabled", "false").equalsIgnoreCase("true");
  }

  boolean getPreferIPv4StackForLauncher() {
    return get("prefer_ipv4_stack", "true").equalsIgnoreCase("true");
  }
  
  String getProxyAddrStr() {
    return get("proxy_addr", null);
  }
  
  boolean getSocks() {
    return get("socks", "false").equalsIgnoreCase("true");
  }
  
  String getProxyUser() {
    return get("proxy_user", null);
  }
  
  void setProxyUser(String proxyUser) {
    put("proxy_user", proxyUser);
  }
  
  void setProxyPassword(char[] proxyPassword) {
    // A null password reaches Prefs.put as null, which removes the key rather than storing an
    // empty string.
    put("proxy_pass", proxyPassword == null ? null : new String(proxyPassword));
  }
  
  char[] getProxyPassword() {
    // When no password is stored, the empty default yields an empty array, so this never returns
    // null.
    return get("proxy_pass", "").toCharArray();
  }
  
  String getInitialHeapSize() {
    return get("initial-heap-size", null);
  }

  String getMaxHeapSize() {
    return get("max-heap-size", null);
  }

  boolean getDebugNetworking() {
    return get("debug_networking", "false").equalsIgnoreCase("true");
  }

  boolean getUseWindowsKeyStore() {
    return get("use_windows_key_store", "false").equalsIgnoreCase("true");
  }

  String getTLSProtocols() {
    return get("tls_protocols", null);
  }

  Map<String, String> getSystemProperties() {
    // Returns entries whose keys start with "system_property." with that prefix stripped, so
    // "system_property.foo=bar" becomes foo -> bar; these values bypass trim.
    return prefs.get("system_property.");
  }

  private String get(String key, String def) {
    return trim(prefs.get(key, def));
  }

  private void put(String key, String value) {
    prefs.put(key, value);
  }
  
  private static String trim(String s) {
    if (s == null) return null;
    return s.trim();
  }

  public boolean getDebugClient() {
    return get("debug_client", "false").equalsIgnoreCase("true");
  }

  public String getDebugClientAddress() {
    return get("debug_client_address", "0.0.0.0");
  }

  public String getDebugClientPort() {
    return get("debug_client_port", "8100");
  }
}
