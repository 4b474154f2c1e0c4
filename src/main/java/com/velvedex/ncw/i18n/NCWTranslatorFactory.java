package com.velvedex.ncw.i18n;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Makes the translators for the default locale: the bundle comes from the applet's own
 * classes, else from its code base.
 */

public class NCWTranslatorFactory {

    private static NCWTranslatorFactory instance = new NCWTranslatorFactory();

    public static NCWTranslatorFactory getInstance() {
        return instance;
    }

    public NCWTranslator getTranslator(URL codebase, String bundleName) {
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException mre) {
            bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(),
                                              new URLClassLoader(new URL[] { codebase }));
        }
        return new NCWTranslator(bundle);
    }
}
