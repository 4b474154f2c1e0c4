/*
 * The constructor copies the monitor preferences it finds into its own settings table, and layout
 * derives the box height from the lines those settings turn on; x, y and width stay as the map
 * line gave them. setMonitorBoxProperty changes one setting and lays out again, and draw shows the
 * counts and severities set by the inherited setStatus.
 */
package com.velvedex.wave.abstractmap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * A monitor box: the label and, as the ael_user_properties_monitor_* preferences say, the event
 * count, highest and lowest severity, metric and distribution of the entity's events.
 */

public class MMonitor extends MVisual
{
    static final String PREFIX = "ael_user_properties_monitor_";
    static final String[] PROPERTIES = { "show_number", "show_highest", "show_highest_color",
        "show_lowest_color", "show_lowest", "show_metric", "distribution_meter", "font_name", "font_size" };
    static final String[] LINES = { "show_number", "show_highest", "show_lowest", "show_metric" };
    static final int METER = 10;

    /**
     * Built from the bare word "monitor", so it starts empty.
     */
    MapData settings = new MapData("monitor");

    public MMonitor(WaveMap map, MapData data)
    {
        super(map, data);
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            String value = map.source.getUserPreference(PREFIX + PROPERTIES[i]);
            if (value != null)
                settings.put(PREFIX + PROPERTIES[i], value);
        }
        // Replaces any height from the map line.
        layout();
    }

    public void setMonitorBoxProperty(String prefName, Object value)
    {
        // Stored as text, so a Boolean true reads back through shows as true.
        settings.put(prefName, String.valueOf(value));
        layout();
    }

    boolean shows(String property)
    {
        // True only for "true" in any case; an unset preference reads as false.
        return Boolean.valueOf((String)settings.get(PREFIX + property)).booleanValue();
    }

    int fontSize()
    {
        return settings.getIntAttrib(PREFIX + "font_size", 12);
    }

    Font font()
    {
        String name = (String)settings.get(PREFIX + "font_name");
        return new Font((name == null) ? "Dialog" : name, Font.PLAIN, fontSize());
    }

    int lineHeight()
    {
        return fontSize() + 4;
    }

    /**
     * The height follows the lines shown: the label, then one for each of LINES shown.
     */
    void layout()
    {
        int lines = 1;
        for (int i = 0; i < LINES.length; i++)
            if (shows(LINES[i]))
                lines++;
        // Example: with show_number and show_highest on and the default 12-point font, lines is 3,
        // so 3 * 16 + 6 = 54.
        bounds.height = lines * lineHeight() + 6 + (shows("distribution_meter") ? METER : 0);
    }

    public int getHeight()
    {
        return bounds.height;
    }

    public void setY(int y)
    {
        bounds.y = y;
    }

    String severityName(int severity)
    {
        // -1 means no events and shows as a dash.
        return (severity < 0) ? "-" : map.source.getSeverityConversion(severity, dataSource);
    }

    int drawLine(Graphics g, String text, int y)
    {
        // Advancing first and drawing 4 pixels above the new y makes the return value the top of
        // the next line.
        y += lineHeight();
        g.drawString(text, bounds.x + 4, y - 4);
        return y;
    }

    protected void draw(Graphics g)
    {
        int x = bounds.x, w = bounds.width, h = bounds.height, line = lineHeight();
        g.setColor(shows("show_highest_color") ? boxColor() : Color.white);
        g.fillRect(x, bounds.y, w, h);
        if (shows("show_lowest_color"))
        {
            g.setColor(map.source.getColor(lowest, dataSource));
            g.fillRect(x + w - line - 1, bounds.y + 4, line - 4, line - 4);
        }
        g.setColor(Color.black);
        g.drawRect(x, bounds.y, w - 1, h - 1);
        g.setFont(font());
        int total = 0;
        for (int sev = 0; sev < counts.length; sev++)
            total += counts[sev];
        int y = drawLine(g, getLabel(), bounds.y + 3);
        if (shows("show_number"))
            y = drawLine(g, WaveMap.translator.getString("monitor.number") + " " + total, y);
        if (shows("show_highest"))
            y = drawLine(g, WaveMap.translator.getString("monitor.highest") + " " + severityName(highest), y);
        if (shows("show_lowest"))
            y = drawLine(g, WaveMap.translator.getString("monitor.lowest") + " " + severityName(lowest), y);
        if (shows("show_metric"))
            y = drawLine(g, map.source.getEntityMetricLabel(entity) + " " + metric, y);
        if (shows("distribution_meter"))
        {
            g.drawRect(x + 4, y + 1, w - 9, METER - 3);
            int left = x + 5;
            // The total > 0 test leaves the meter empty when there are no events, so the division
            // never sees zero.
            for (int sev = 0, sum = 0; sev < counts.length && total > 0; sev++)
            {
                sum += counts[sev];
                // Using the running sum makes the last segment end at the right edge despite
                // integer division; with w 90 and counts 0,0,3,0,1, severity 2 ends 60 pixels in
                // and severity 4 at 80.
                int right = x + 5 + (w - 10) * sum / total;
                g.setColor(map.source.getColor(sev, dataSource));
                g.fillRect(left, y + 2, right - left, METER - 4);
                left = right;
            }
        }
        drawOutline(g);
    }
}
