/*
 * Parses launch-specification text into a map from each key to its list of values, using
 * Util.toKeyValues, and exposes lookups for the settings the launcher needs. Single-valued getters
 * return the first value and fall back to a default when the key is absent or has no values. The
 * defaults differ by getter: empty string, "0.0.0" for the required launcher version, or null.
 */
package com.misalia.launcher;

import com.misalia.launcher.util.Util;

import java.util.List;
import java.util.Map;

final class FpLaunchSpecification {
    private Map<String, List<String>> fpls;

    FpLaunchSpecification(String fpls) {
        this.fpls = Util.toKeyValues(fpls);
    }

    String getMainClassName() {
        return getSingleValue(fpls, "main-class");
    }

    List<String> getJarNames() {
        // Returns the whole list for the jar key, or null when the specification has no jar entry.
        return fpls.get("jar");
    }

    String getRequestServerUrlEditable() {
        return getSingleValue(fpls, "request_server_url_editable");
    }

    String getRequiredLauncherVersion() {
        return getSingleValue(fpls, "required-launcher-version", "0.0.0");
    }

    String getPreferIPv4Stack() {
        return getSingleValue(fpls, "prefer-ipv4-stack", null);
    }

    String getInitialHeapSize() {
        return getSingleValue(fpls, "initial-heap-size", null);
    }

    String getMaxHeapSize() {
        return getSingleValue(fpls, "max-heap-size", null);
    }

    String getRequestServerUrl() {
        return getSingleValue(fpls, "request-server-url", null);
    }

    private String getSingleValue(Map<String, List<String>> values, String key) {
        return getSingleValue(values, key, "");
    }

    /**
     * Only the first value counts; for example, max-heap-size listed as ["512m", "1g"] yields
     * "512m", and an empty list yields defaultValue, just as a missing key does.
     */
    private static String getSingleValue(Map<String, List<String>> values, String key,
            String defaultValue) {
        List<String> l = values.get(key);
        if (l == null) {
            return defaultValue;
        }
        if (l.size() == 0) {
            return defaultValue;
        }
        return l.get(0);
    }
}
