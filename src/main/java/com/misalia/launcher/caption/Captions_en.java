/*
 * Supplies the English column of the caption table for English and fallback locales.
 */
package com.misalia.launcher.caption;

import java.util.ListResourceBundle;

public final class Captions_en extends ListResourceBundle {

	public Object [][] getContents(){
		return contents;
	}

	private static final Object[][] contents = Captions.prepareLocalizedContents(Captions.ENGLISH);
}
