/*
 * Reads the screen size class and pixel width from a context's resources.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public class DisplayUtils {

	public static boolean isLargeScreen(Context context) {
		// Masking keeps only the size bits; xlarge ranks above large, so it counts too.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
