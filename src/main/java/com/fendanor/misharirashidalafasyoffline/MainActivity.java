/*
 * Start screen answering the DashboardActivity hooks: the action bar stays shown and a content ad
 * is requested.
 */
package com.fendanor.misharirashidalafasyoffline;

/**
 * The app's start screen.
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected boolean hidesActionBar() {
		return false;
	}

	@Override
	protected boolean showsContentAd() {
		return true;
	}
}
