package com.misalia.launcher.caption;

import java.util.ListResourceBundle;

public final class Captions_en extends ListResourceBundle {

	/**
	 * Gives the English column of the caption table.
	 */
	public Object [][] getContents(){
		return contents;
	}

	/**
	 * Column 1 equals Captions.ENGLISH.
	 */
	private static final Object[][] contents = Captions.prepareLocalizedContents(1);
}
