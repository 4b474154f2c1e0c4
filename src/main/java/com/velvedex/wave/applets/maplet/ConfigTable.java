/*
 * Turns comma-separated "entity,label" or "entity,label,source" strings into hashtable entries,
 * URL-decoding each label as UTF-8 before storing it. When a source is given, it is appended to
 * the entity to form the key.
 */
package com.velvedex.wave.applets.maplet;

import com.velvedex.ncw.applet.utility.ClientLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A hashtable to hold configured labels, keyed by entity (with the data
 * source name appended when one is given).
 */

public class ConfigTable extends Hashtable {

    public ConfigTable() {
    }

    public ConfigTable(int size) {
        super(size);
    }

    /**
     * A string with fewer than two tokens makes nextToken throw, and the empty catch then stores
     * nothing; tokens after the third are ignored.
     */
    public void add(String descrip) {
        if (descrip == null || descrip.length() == 0 )
            return;

        StringTokenizer st = new StringTokenizer(descrip.trim(), ",");
        try {
            String entity = st.nextToken();
            String label = st.nextToken();
	    label=decode(label);
	    if( st.hasMoreTokens()){
	      String dataSourceName = st.nextToken();
	      // The key has no separator, so "a,b,src" stores "b" under "asrc".
	      put(entity+dataSourceName, label);
	    } else {
	      put(entity, label);
	    }
        } catch (Exception e) {
        }
    }

    /**
     * Turns '+' into a space and %XX escapes into UTF-8 characters; if UTF-8 is unsupported, the
     * input is logged and returned unchanged.
     */
    public static String decode(String encodedStr)
    {
        String decodedStr;
        try {
            decodedStr = URLDecoder.decode(encodedStr,"UTF-8");
        } catch (UnsupportedEncodingException uee) {
            ClientLogger.logException(uee);
            decodedStr = encodedStr;
        }
        return decodedStr;
    }

}
