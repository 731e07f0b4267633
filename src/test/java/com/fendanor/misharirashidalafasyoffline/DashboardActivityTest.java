/*
 * Robolectric tests for the dashboard screens: they start the app's launcher activity,
 * `MainActivity` and a subclass that turns off the bar and ad, then check the action bar, the
 * share and exit menu items, the ad placeholder and the grid's column count. The column tests
 * change the simulated screen through `RuntimeEnvironment` qualifiers before each activity is
 * built, so the screen size class decides whether `ColumnGridLayoutManager` keeps or recomputes
 * its spans.
 */
package com.fendanor.misharirashidalafasyoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/** Starts the manifest's launcher activity, as the README's start command does. */
	@Test
	public void launcherOpensWithBarShareAdAndGrid() throws Exception {
		// Limiting the launcher query to this package makes `resolveActivity` return the app's own
		// entry activity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// `asSubclass` throws if the launcher activity is not a `DashboardActivity`, so the test
		// fails before any view checks.
		Class<? extends DashboardActivity> cls = Class.forName(info.activityInfo.name).asSubclass(DashboardActivity.class);
		// `setup()` runs the activity through create, start, resume and visible, so the action bar
		// and views exist before the assertions.
		DashboardActivity activity = Robolectric.buildActivity(cls, main).setup().get();
		System.out.println("Started " + cls.getName() + ": " + activity.getTitle());

		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("Offline Audio", activity.getSupportActionBar().getTitle().toString());
		// The options menu is filled by calling `onCreateOptionsMenu` directly into a `RoboMenu`,
		// so items can be looked up by id.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.share).getIcon());
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
		// `AdManager.showContentAd` adds a `TextView` reading "Ad" as the layout's first child.
		assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerView);
		assertTrue(rv.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(0, activity.adSlotIndex);
	}

	@Test
	public void shareStartsChooserAndExitFinishes() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
		// The chooser intent wraps the real send intent in `EXTRA_INTENT`.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));

		MenuItem exit = menu.findItem(R.id.exit);
		assertTrue(activity.onOptionsItemSelected(exit));
		assertTrue(activity.isFinishing());
	}

	/**
	 * The class is public and static so that Robolectric can create it by reflection; the two
	 * overrides make the base activity skip the bar and the ad.
	 */
	public static class BarlessActivity extends DashboardActivity {
		@Override
		protected boolean hidesActionBar() {
			return true;
		}

		@Override
		protected boolean showsContentAd() {
			return false;
		}
	}

	@Test
	public void hiddenBarShowsNoBarAndNoAd() {
		BarlessActivity activity = Robolectric.setupActivity(BarlessActivity.class);
		assertFalse(activity.getSupportActionBar().isShowing());
		// An index of -1 and an empty ad layout show that no ad was added.
		assertEquals(-1, activity.adSlotIndex);
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	/** Lays out a grid 2000 px wide on a screen 1200 px wide, asking for 3 columns. */
	private int columnsOnScreen(String qualifiers) {
		// The qualifiers apply to activities created after this call: 1200 dp at mdpi is 1200 px,
		// with a large or normal size class.
		RuntimeEnvironment.setQualifiers(qualifiers);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RecyclerView rv = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		rv.setLayoutManager(manager);
		// The grid is given a fixed width of 2000 px, wider than the screen, so the column count
		// depends on this width and not on the screen's.
		activity.setContentView(rv, new ViewGroup.LayoutParams(2000, 100));
		// Idling the main looper runs the pending layout pass, so the manager has measured its
		// width before the span count is read.
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	@Test
	public void largeScreenColumnsFollowWidth() {
		// ideal column 1200 / 3 = 400 px: 2000 px fits 5 of them
		assertEquals(5, columnsOnScreen("w1200dp-h900dp-large-mdpi"));
	}

	@Test
	public void normalScreenKeepsRequestedColumns() {
		// On a normal screen the same 2000 px width leaves the requested 3 columns unchanged.
		assertEquals(3, columnsOnScreen("w1200dp-h900dp-normal-mdpi"));
	}
}
