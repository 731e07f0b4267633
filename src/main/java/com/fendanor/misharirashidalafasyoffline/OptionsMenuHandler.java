package com.fendanor.misharirashidalafasyoffline;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the items of the options menu.
 */
public class OptionsMenuHandler {

	/**
	 * Returns true when the item was handled.
	 */
	public static boolean handle(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.exit) {
			activity.finish();
			return true;
		}
		return false;
	}
}
