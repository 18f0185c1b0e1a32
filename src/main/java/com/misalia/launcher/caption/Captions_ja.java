/*
 * Supplies the Japanese column of the caption table when the default locale's language is
 * Japanese.
 */
package com.misalia.launcher.caption;

import java.util.ListResourceBundle;

public final class Captions_ja extends ListResourceBundle {

	public Object [][] getContents(){
		return contentsJa;
	}

	private static final Object[][] contentsJa = Captions.prepareLocalizedContents(Captions.JAPANESE);
}
