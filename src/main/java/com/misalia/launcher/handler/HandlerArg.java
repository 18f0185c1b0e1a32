/*
 * Parses a launch argument in one of two ways. An argument ending in ".fplp" is read from disk as
 * a key-value file; any other argument is parsed as a URI, with its scheme, host and query
 * parameters split out. For .fplp files the scheme is fixed to "fplp", the host stays null, and
 * only url and client are kept, with client also stored under "scope".
 */
package com.misalia.launcher.handler;

import com.misalia.launcher.caption.Captions;
import com.misalia.launcher.util.UriUtil;
import com.misalia.launcher.util.Util;

import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HandlerArg {
    private final String origin;
    private final String scheme;
    private final String host;
    private final Map<String, String> parameters;

    public HandlerArg(String argument) {
        origin = argument;
        // Only the ending decides the branch, so any argument ending in ".fplp" is opened as a
        // file path, even a URI.
        if(!argument.endsWith(".fplp")) {
            scheme = UriUtil.scheme(argument);
            host = UriUtil.host(argument);
            parameters = UriUtil.parseQuery(argument);
        } else {
            scheme = "fplp";
            host = null;

            final Map<String, List<String>> keyValues;
            try {
                // Any failure in opening, reading or parsing the file becomes one RuntimeException
                // with a message, and the cause is not kept.
                keyValues = Util.toKeyValues(Util.read(new FileReader(new File(argument))));
            } catch(Exception e) {
                throw new RuntimeException(Captions.getMessage("msg.failed.reading.fplp", argument));
            }
            String url = getSingleValue(keyValues, "url");
            String client = getSingleValue(keyValues, "client");
            if(url == null || client == null) {
                // When both values are missing, the message names only "url".
                throw new RuntimeException(Captions.getMessage("msg.invalid.fplp", url == null ? "url" : "client", argument));
            }

            // Map.of builds an immutable map and rejects null values, so the null check above must
            // run first.
            parameters = Map.of("url", url, "client", client, "scope", client);
        }
    }

    public String getOrigin() {
        return origin;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public String getUrlDecodedParameter(String key) {
        String param = getParameter(key);
        if(param == null) return null;
        return URLDecoder.decode(param, StandardCharsets.UTF_8);
    }

    /**
     * Returns the first value for the key, or null when the key is missing or has no values; any
     * repeated values are ignored.
     */
    private static String getSingleValue(Map<String, List<String>> values, String key) {
        List<String> l = values.get(key);
        if(l == null) return null;
        if(l.size() == 0) return null;
        return l.get(0);
    }
}
