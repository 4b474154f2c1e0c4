package com.velvedex.wave.abstractmap;

import java.applet.AppletContext;

/**
 * What a clicked item asks of the applet to open its event view.
 */

public interface LiveMapInterface
{
    public String expandURL(String url);

    public String getTableURL(String ent, String datasource);

    public String getAELURL(String ent, String datasource);

    public String getLWELURL(String ent, String datasource);

    public AppletContext getAppletContext();
}
