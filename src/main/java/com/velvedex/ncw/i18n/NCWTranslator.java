package com.velvedex.ncw.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of one resource bundle; a key the bundle lacks stands for itself.
 */

public class NCWTranslator {

    private ResourceBundle bundle;

    public NCWTranslator(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException mre) {
            return key;
        }
    }
}
