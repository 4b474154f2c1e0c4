package com.velvedex.wave.applets.ael;

import java.applet.Applet;

/**
 * The Active Event List applet; here only its presence on the page: it registers while it lives.
 */

public class AEL extends Applet {

    public void init() {
        AppletRegistry.register(this);
    }

    public void destroy() {
        AppletRegistry.unRegister(this);
    }
}
