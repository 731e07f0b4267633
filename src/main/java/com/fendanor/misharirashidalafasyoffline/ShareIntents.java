/*
 * Builds a chooser around a plain-text send. The subject is the app name, and the text is that
 * name followed by a store listing address built from the package name.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that shares the app.
 */
public class ShareIntents {

	public static Intent createShareIntent(Context context) {
		String appName = context.getString(R.string.app_name);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, appName);
		send.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id="
				+ context.getPackageName());
		return Intent.createChooser(send, context.getString(R.string.options_menu_share));
	}
}
