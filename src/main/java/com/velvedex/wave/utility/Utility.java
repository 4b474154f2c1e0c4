package com.velvedex.wave.utility;

/**
 * Settings shared by the applets of a page.
 */

public class Utility {

    private static int appletDebug = 0;

    public static void setAppletDebug(int level) {
        appletDebug = level;
    }

    public static int getAppletDebug() {
        return appletDebug;
    }
}
