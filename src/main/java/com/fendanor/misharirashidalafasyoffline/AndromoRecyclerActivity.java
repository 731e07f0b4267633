package com.fendanor.misharirashidalafasyoffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * A screen showing a grid of items above the content ad area.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	protected RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.recycler_activity);
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
	}

	/**
	 * The app's activity class names, relative to the package.
	 */
	protected String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_class_names);
	}
}
