package com.velvedex.ncw.applet.utility;

import com.velvedex.wave.utility.Utility;

/**
 * Writes the applets' log lines to System.err, those up to the applet debug level only.
 */

public class ClientLogger {

    public static void log(int level, String msg) {
        if (level <= Utility.getAppletDebug())
            System.err.println(msg);
    }

    public static void log(int level, String cls, String method, String msg) {
        log(level, cls + ", " + method + ", " + msg);
    }

    public static void logException(Exception e) {
        log(1, e.toString());
    }
}
