/*
 * One shared instance keeps a listener list per preference name; setPreference builds one event
 * and calls those listeners in the order they were added, storing no value itself.
 */
package com.velvedex.wave.applets.ael.preferences;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The user preferences of the JVM's applets: a change reaches the listeners of that preference.
 */

public class PreferenceManager {

    private static PreferenceManager instance = new PreferenceManager();

    private Hashtable listeners = new Hashtable();

    public static PreferenceManager getInstance() {
        return instance;
    }

    public synchronized void addPreferenceChangeListener(String name, PreferenceChangeListener listener) {
        Vector v = (Vector)listeners.get(name);
        if (v == null) {
            v = new Vector();
            // The first listener for a name creates its list.
            listeners.put(name, v);
        }
        v.addElement(listener);
    }

    public synchronized void removePreferenceChangeListener(String name, PreferenceChangeListener listener) {
        Vector v = (Vector)listeners.get(name);
        if (v != null)
            v.removeElement(listener);
    }

    public void setPreference(String name, Object value) {
        Vector v = (Vector)listeners.get(name);
        // A name nobody listens to is dropped without effect.
        if (v == null)
            return;
        PreferenceChangeEvent event = new PreferenceChangeEvent(name, value);
        // Calls run on a copy, so a listener added or removed meanwhile does not change this
        // round.
        Object[] targets = v.toArray();
        for (int i = 0; i < targets.length; i++)
            ((PreferenceChangeListener)targets[i]).preferenceChangePerformed(event);
    }
}
