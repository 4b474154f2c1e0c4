package com.velvedex.wave.applets.maplet;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * A hashtable to hold the configured colors.  This allows unlimited colors
 * to be added to the maplet.
 */

public class ColorTable extends ConfigTable {

    public ColorTable(int size) {
        super(size);
    }

    public void add(String descrip) {
        StringTokenizer st = new StringTokenizer(descrip.trim(), ",");
        try {
            // Format key,red,green,blue[,source]; a missing, non-numeric or out-of-range (0-255)
            // token is swallowed and stores nothing.
            Integer key = new Integer(st.nextToken());

            Color c = new Color(Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()));

	    if(st.hasMoreTokens()){
	      String dataSourceName = st.nextToken();
	      // Key 5 with source "src" stores only the String key "5src", as ConfigTable.add does.
	      put(key+dataSourceName, c);
	    }else{
	      put(key, c);
	    }
        } catch (Exception e) {
        }
    }
}
