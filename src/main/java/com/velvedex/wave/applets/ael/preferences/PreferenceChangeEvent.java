/*
 * Carries the name and new value that PreferenceManager.setPreference hands to each listener of
 * that name.
 */
package com.velvedex.wave.applets.ael.preferences;

/**
 * One user preference taking a new value.
 */

public class PreferenceChangeEvent {

    private String name;
    private Object newValue;

    public PreferenceChangeEvent(String name, Object newValue) {
        this.name = name;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public Object getNewValue() {
        return newValue;
    }
}
