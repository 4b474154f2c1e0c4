package com.velvedex.wave.abstractmap;

import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.applets.maplet.ColorTable;

import java.awt.Color;
import java.awt.Image;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A map read from its map page: the map line's attributes and the items, item 0 on top.
 */

public class WaveMap
{
    public static NCWTranslator translator;

    String name;
    MapDataSource source;
    MapData mapData = new MapData("map");
    boolean valid = false;
    Vector items = new Vector();
    int highest = -1;

    public WaveMap(String name, MapDataSource source)
    {
        this.name = name;
        this.source = source;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Reads the map, item and monitor lines of the text; every other line is passed over.
     */
    public void parseMap(String text)
    {
        StringTokenizer lines = new StringTokenizer(text, "\n");
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken().trim();
            String kind = line + " ";
            kind = kind.substring(0, kind.indexOf(' '));
            if ("map".equals(kind))
            {
                mapData = new MapData(line);
                valid = true;
                String bgimage = (String)mapData.get("bgimage");
                if (bgimage != null)
                    source.prepareImage(bgimage, name);
            }
            else if ("item".equals(kind))
                items.addElement(new MVisual(this, new MapData(line)));
            else if ("monitor".equals(kind))
                items.addElement(new MMonitor(this, new MapData(line)));
        }
    }

    public boolean valid()
    {
        return valid;
    }

    public Color getBackColor()
    {
        // ColorTable reads "r,g,b" after a key as it does for the colour section.
        ColorTable colour = new ColorTable(1);
        colour.add("0," + mapData.get("bgcolor"));
        return (Color)colour.get(new Integer(0));
    }

    public MapData getMapData()
    {
        return mapData;
    }

    public int size()
    {
        return items.size();
    }

    public int getWidth()
    {
        return mapData.getIntAttrib("w", 0);
    }

    public int getHeight()
    {
        return mapData.getIntAttrib("h", 0);
    }

    public Image getBgImage()
    {
        String bgimage = (String)mapData.get("bgimage");
        return (bgimage == null) ? null : source.getImage(bgimage, name);
    }

    public MVisual getItemAt(int i)
    {
        return (MVisual)items.elementAt(i);
    }

    /**
     * The top item under the point, marked as the one the mouse is in; the mark leaves all others.
     */
    public MVisual getItemAtPos(int x, int y)
    {
        MVisual found = null;
        for (int i = 0; i < items.size(); i++)
        {
            MVisual mvis = getItemAt(i);
            if (found == null && mvis.getBounds().contains(x, y))
            {
                found = mvis;
                found.mouseIn = true;
            }
            else
                mvis.notIsInHandler();
        }
        return found;
    }

    public MVisual getItemClickedAtPos(int x, int y)
    {
        for (int i = 0; i < items.size(); i++)
        {
            MVisual mvis = getItemAt(i);
            String action = (String)mvis.getProperty("action");
            if (mvis.getBounds().contains(x, y) && action != null && action.length() > 0)
                return mvis;
        }
        return null;
    }

    /**
     * Gives each item with an entity its line of "entity,datasource,metric,count0,count1,...";
     * true when notify is set and the map's highest severity rose.
     */
    public boolean parseStatus(String status, boolean notify)
    {
        Hashtable lines = new Hashtable();
        StringTokenizer st = new StringTokenizer(status, "\n");
        while (st.hasMoreTokens())
        {
            String line = st.nextToken().trim();
            int n = line.indexOf(',', line.indexOf(',') + 1);
            if (n > 0)
                lines.put(line.substring(0, n), line.substring(n + 1));
        }
        int top = -1;
        for (int i = 0; i < items.size(); i++)
        {
            MVisual mvis = getItemAt(i);
            if (mvis.entity != null)
                mvis.setStatus((String)lines.get(mvis.entity + "," + mvis.dataSource));
            top = Math.max(top, mvis.highest);
        }
        boolean rose = top > highest;
        highest = top;
        return notify && rose;
    }
}
