/*
 * Japanese bundle built from the Japanese column of the shared Captions table, chosen by
 * ResourceBundle's _ja naming for Japanese locales.
 */
package com.misalia.launcher;

import java.util.ListResourceBundle;

public final class Captions_ja extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contentsJa;
    }

    private static final Object[][] contentsJa = Captions.prepareLocalizedContents(Captions.JAPANESE);
}
