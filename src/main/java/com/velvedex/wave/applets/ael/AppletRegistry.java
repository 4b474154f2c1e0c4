package com.velvedex.wave.applets.ael;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The applets of the page, in the order they registered.
 */

public class AppletRegistry {

    private static Vector applets = new Vector();

    public static void register(Applet applet) {
        applets.addElement(applet);
    }

    public static void unRegister(Applet applet) {
        applets.removeElement(applet);
    }

    public static Enumeration getApplets() {
        return applets.elements();
    }
}
