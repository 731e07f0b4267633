package com.fendanor.misharirashidalafasyoffline;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows a plain "Ad" placeholder and does no
 * ad work.
 */
public class AdManager {

	public static void showContentAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			TextView placeholder = new TextView(activity);
			placeholder.setText("Ad");
			layout.addView(placeholder);
		}
	}

	public static void onScreenCreated() {
	}
}
