package com.velvedex.wave.applets.utils;

/**
 * Names and settings shared by the applets.
 */

public class AppletConstants {

    /** The system property that names the applet parameter holding the portal prefix. */
    public static final String PORTAL_PREFIX_PARAMETER = "portal.prefix.parameter";

    public static String get(String key, String def) {
        return System.getProperty(key, def);
    }
}
