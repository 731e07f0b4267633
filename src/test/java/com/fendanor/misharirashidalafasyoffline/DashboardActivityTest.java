package com.fendanor.misharirashidalafasyoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/** Starts the manifest's launcher activity, as the README's start command does. */
	@Test
	public void launcherOpens() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends AppCompatActivity> cls = Class.forName(info.activityInfo.name).asSubclass(AppCompatActivity.class);
		AppCompatActivity activity = Robolectric.buildActivity(cls, main).setup().get();

		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("Offline Audio", activity.getSupportActionBar().getTitle().toString());
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
		assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerView);
		assertTrue(rv.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertNotNull(activity);
		System.out.println("Started " + cls.getName() + ": " + activity.getTitle());
	}
}
