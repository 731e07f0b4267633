/*
 * Base for dashboard screens whose subclasses decide whether the action bar is hidden and whether
 * a content ad is shown. When the bar is shown, the screen finds its ad slot by matching its class
 * name against the app's activity class names. It also adds a share action next to the inflated
 * options menu, and it sends other menu picks to OptionsMenuHandler before the default handling.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	/**
	 * Stays -1 when the action bar is hidden or no activity class name matches.
	 */
	int adSlotIndex = -1;
	private ImageView backgroundImage;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		if (hidesActionBar()) {
			ActionBar ab = getSupportActionBar();
			if (ab != null)
				ab.hide();
		} else {
			if (adSlotIndex == -1) {
				String[] activityClassNames = getActivityClassNames();
				String className = getClass().getName();
				// An entry N in the class name list matches when the package name, a dot and N
				// together equal this class's full name.
				String packagePrefix = getPackageName() + ".";
				// position of this activity among the app's activity class names, or -1
				for (int n = 0; n < activityClassNames.length; n++) {
					if (className.equals(packagePrefix + activityClassNames[n])) {
						adSlotIndex = n;
						break;
					}
				}
			}

		}

		if (showsContentAd())
			AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
		// Called on every create, whether or not a content ad was shown.
		AdManager.onScreenCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		if (mi != null)
			mi.inflate(R.menu.dashboard_options_menu, menu);
		// Added in code after the menu is inflated, and always shown as an action-bar icon.
		MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (backgroundImage != null) {
			// Drops the image and background drawables so they are not held after the activity is
			// gone.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			startActivity(ShareIntents.createShareIntent(this));
			return true;
		} else
			return OptionsMenuHandler.handle(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected abstract boolean hidesActionBar();

	protected abstract boolean showsContentAd();

}
