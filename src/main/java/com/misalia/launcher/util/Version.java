package com.misalia.launcher.util;

import java.util.regex.Pattern;

/**
 * Utilities for Versions
 */
public final class Version
{

    // --------------------------------------------------------------------------------------------

    /**
     * Return true if requiredVersion is greater than usedVersion
     *
     * @param requiredVersion the required Version (as "1.2" or similar)
     * @param usedVersion     the actually installed Version (as "1.0.34" or similar)
     * @return true if requiredVersion > usedVersion
     */
    public static boolean isGreaterThan(String requiredVersion, String usedVersion)
    {
        // Pattern.quote is needed because split takes a regex and a bare "." would match every
        // character.
        return isGreaterThan(requiredVersion.split(Pattern.quote(".")), usedVersion.split(Pattern.quote(".")));
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Return true if requiredParts is greater than actualParts
     *
     * @param requiredParts the required Version (as "1.2" or similar)
     * @param actualParts   the actually installed Version (as "1.0.34" or similar)
     * @return true if requiredParts > actualParts, or if requiredParts has more parts than actualParts
     */
    private static boolean isGreaterThan(String[] requiredParts, String[] actualParts)
    {
        for (int i = 0; i < requiredParts.length; i++)
        {
            // A longer required version wins even when its extra parts are zero: "1.2.0" counts as
            // greater than "1.2".
            if (i >= actualParts.length)
                return true;

            // Parts must be numeric; "1.2-beta" or an empty part such as "1..2" throws
            // NumberFormatException.
            int vReq = Integer.parseInt(requiredParts[i].trim());
            int vAct = Integer.parseInt(actualParts[i].trim());

            // Subtraction can overflow for parts far apart in int range, e.g. 2147483647 - (-1)
            // wraps negative; parts are normally small non-negative numbers.
            int delta = vReq - vAct;
            if (delta != 0)
                return delta > 0;
        }
        // Equal versions, or a shorter required version with an equal prefix, are not greater.
        return false;
    }

    // --------------------------------------------------------------------------------------------
}
