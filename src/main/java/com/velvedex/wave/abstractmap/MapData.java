/*
 * Parses a line into the table, skipping its first word; getIntAttrib reads a number with a
 * fallback.
 */
package com.velvedex.wave.abstractmap;

import com.velvedex.wave.applets.maplet.ConfigTable;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The attributes of one map line, "kind name=value ...", each value URL-decoded.
 */

public class MapData extends Hashtable
{
    public MapData(String line)
    {
        StringTokenizer st = new StringTokenizer(line, " ");
        st.nextToken();		// the kind
        while (st.hasMoreTokens())
        {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            // Tokens without '=', or starting with it, are skipped; a repeated name keeps its last
            // value.
            if (eq > 0)
                put(pair.substring(0, eq), ConfigTable.decode(pair.substring(eq + 1)));
        }
    }

    public int getIntAttrib(String name, int def)
    {
        try
        {
            // A missing name or a non-number gives def.
            return Integer.parseInt((String)get(name));
        }
        catch (NumberFormatException nfe)
        {
            return def;
        }
    }
}
