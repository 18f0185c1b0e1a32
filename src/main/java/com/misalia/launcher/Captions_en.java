/*
 * English bundle whose rows come from the English column of the shared Captions table, the same
 * data the base bundle serves.
 */
package com.misalia.launcher;

import java.util.ListResourceBundle;

public final class Captions_en extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    private static final Object[][] contents = Captions.prepareLocalizedContents(Captions.ENGLISH);
}
