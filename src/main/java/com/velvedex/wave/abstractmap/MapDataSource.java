package com.velvedex.wave.abstractmap;

import java.awt.Color;
import java.awt.Image;

/**
 * What a map and its items ask of the applet that shows them.
 */

public interface MapDataSource
{
    public void prepareImage(String image_name, String map_name);

    public Image getImage(String image_name, String map_name);

    public Color getColor(int n, String dataSourceName);

    public Color getFlashOnColor(int n, String dataSourceName);

    public String getSeverityConversion(int severity, String dataSourceName);

    public String getEntityLabel(String labelId);

    public String getEntityMetricLabel(String entity);

    public String getUserPreference(String name);
}
