/*
 * Implemented by whatever registers with PreferenceManager for a preference name.
 */
package com.velvedex.wave.applets.ael.preferences;

public interface PreferenceChangeListener {

    public void preferenceChangePerformed(PreferenceChangeEvent event);
}
