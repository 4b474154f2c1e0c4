/*
 * Keeps an item's bounds, entity and datasource from its map line, with x, y, w and h defaulting
 * to 0, 0, 32 and 32. setStatus fills the counts, severities and flashing flag that draw and
 * boxColor turn into colours through the map's source; mouseIn and flashNow are set from outside,
 * and clickAction maps the action attribute to a URL.
 */
package com.velvedex.wave.abstractmap;

import com.velvedex.ncw.applet.utility.ClientLogger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An item of a map: a box in the colour of its entity's highest severity, its image over it.
 */

public class MVisual
{
    WaveMap map;
    MapData data;
    Rectangle bounds;
    String entity;
    String dataSource;
    String metric = "";
    /**
     * Event counts indexed by severity; highest and lowest stay -1 while no count is above zero.
     */
    int[] counts = new int[0];
    int highest = -1;
    int lowest = -1;
    boolean flashing = false;
    boolean flashNow = false;
    boolean mouseIn = false;

    public MVisual(WaveMap map, MapData data)
    {
        this.map = map;
        this.data = data;
        bounds = new Rectangle(data.getIntAttrib("x", 0), data.getIntAttrib("y", 0),
                               data.getIntAttrib("w", 32), data.getIntAttrib("h", 32));
        entity = (String)data.get("entity");
        // A missing datasource becomes "", so status keys and label ids are built from the entity
        // alone.
        dataSource = (data.get("datasource") == null) ? "" : (String)data.get("datasource");
        if (data.get("image") != null)
            map.source.prepareImage((String)data.get("image"), map.getName());
    }

    /**
     * Takes the status "metric,count0,count1,..." of the entity, null for no events. The item
     * flashes when its highest severity rose.
     */
    void setStatus(String line)
    {
        int previous = highest;
        metric = "";
        counts = new int[0];
        highest = -1;
        lowest = -1;
        if (line != null)
        {
            // Example: "2.5,0,0,3,0,1,0" gives metric "2.5", six counts, lowest 2 and highest 4.
            String[] fields = line.split(",", -1);
            metric = fields[0];
            counts = new int[fields.length - 1];
            for (int sev = 0; sev < counts.length; sev++)
            {
                counts[sev] = Integer.parseInt(fields[sev + 1].trim());
                if (counts[sev] > 0)
                {
                    // lowest is set at the first nonzero count only, while highest moves to every
                    // later one.
                    if (lowest < 0)
                        lowest = sev;
                    highest = sev;
                }
            }
        }
        // Flashes only on a rise: -1 to 4 flashes, while a repeat of 4 or a fall does not.
        flashing = highest > previous;
    }

    public void conditionalDraw(Graphics g, Rectangle clip)
    {
        // A null clip draws every item.
        if (clip == null || bounds.intersects(clip))
            draw(g);
    }

    protected void draw(Graphics g)
    {
        g.setColor(boxColor());
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        if (data.get("image") != null)
        {
            Image image = map.source.getImage((String)data.get("image"), map.getName());
            if (image != null)
                g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
        }
        drawOutline(g);
    }

    Color boxColor()
    {
        if (flashNow)
            return map.source.getFlashOnColor(highest, dataSource);
        return map.source.getColor(highest, dataSource);
    }

    void drawOutline(Graphics g)
    {
        if (mouseIn)
        {
            g.setColor(Color.black);
            // Two nested rectangles give a 2-pixel border inside the bounds.
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
        }
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public void notIsInHandler()
    {
        mouseIn = false;
    }

    public String getLabel()
    {
        String label = (String)data.get("label");
        if (label == null && entity != null)
        {
            // The label id joins entity and datasource, so R1 with NCOMS looks up R1NCOMS.
            label = map.source.getEntityLabel(entity + dataSource);
            if (label == null)
                label = entity;
        }
        return (label == null) ? "" : label;
    }

    /**
     * The decoded attribute; "flash" as a Boolean.
     */
    public Object getProperty(String name)
    {
        // A missing flash attribute gives false.
        if ("flash".equals(name))
            return Boolean.valueOf((String)data.get(name));
        return data.get(name);
    }

    public void clickAction(LiveMapInterface live)
    {
        String action = (String)data.get("action");
        // Read raw, so an item without a datasource passes null to the URL builders, unlike the
        // dataSource field.
        String ds = (String)data.get("datasource");
        String url = null;
        // Only the URL actions work without an entity; an unknown action leaves url null and
        // nothing opens.
        if ("go".equals(action) || "Open URL".equals(action))
            url = (String)data.get("url");
        else if (entity == null)
            return;
        else if ("table".equals(action) || "Event Table (TableView)".equals(action))
            url = live.getTableURL(entity, ds);
        else if ("ael".equals(action) || "Active Event List (AEL)".equals(action))
            url = live.getAELURL(entity, ds);
        else if ("lel".equals(action) || "Lightweight Event List (LEL)".equals(action)
                 || "Light Weight Event List (LWEL)".equals(action))
            url = live.getLWELURL(entity, ds);
        if (url == null || url.length() == 0)
            return;
        try
        {
            // expandURL runs before parsing, so placeholders such as $(SERVER) are replaced; the
            // page opens in a new window.
            live.getAppletContext().showDocument(new URL(live.expandURL(url)), "_blank");
        }
        catch (MalformedURLException mue)
        {
            // A bad URL is only logged, at level 1.
            ClientLogger.logException(mue);
        }
    }

    public boolean isFlashing()
    {
        return flashing;
    }

    public boolean getFlashNow()
    {
        return flashNow;
    }

    public void setFlashNow(boolean flashNow)
    {
        this.flashNow = flashNow;
    }
}
