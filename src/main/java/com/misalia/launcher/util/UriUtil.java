package com.misalia.launcher.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a link such as "fusionplace://boot?url=http://127.0.0.1:8765&scope=demo" into its scheme,
 * host and query parameters. Values are kept as they stand in the link, still URL-encoded.
 */
public final class UriUtil
{
    private static final String SCHEME_END = "://";

    /**
     * The part before "://", or "" when there is none.
     */
    public static String scheme(String uri)
    {
        int end = uri.indexOf(SCHEME_END);
        return end < 0 ? "" : uri.substring(0, end);
    }

    /**
     * The part after "://" up to the first '/' or '?', or "" when there is no "://".
     */
    public static String host(String uri)
    {
        int start = uri.indexOf(SCHEME_END);
        if (start < 0)
        {
            return "";
        }
        String rest = uri.substring(start + SCHEME_END.length());
        return rest.split("[/?]", 2)[0];
    }

    /**
     * The parameters after the first '?', split at '&' and then at the first '='; a parameter
     * without '=' gets "".
     */
    public static Map<String, String> parseQuery(String uri)
    {
        Map<String, String> parameters = new HashMap<>();
        int start = uri.indexOf('?');
        if (start < 0)
        {
            return parameters;
        }
        for (String pair : uri.substring(start + 1).split("&"))
        {
            // Limit 2 keeps any further '=' in the value: "url=a=b" gives "a=b".
            String[] keyValue = pair.split("=", 2);
            // Empty keys, as from "&&" or a trailing '&', are dropped. A repeated key keeps its
            // last value.
            if (!keyValue[0].isEmpty())
            {
                parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return parameters;
    }
}
