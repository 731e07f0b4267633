/*
 * Grid layout manager that, on large screens, replaces the requested column count with the one
 * whose column width, taken from the list's own width, comes closest to the screen width split
 * into the requested count. The count is recomputed when the manager is attached; if the list has
 * no width yet, a one-shot global layout listener repeats the calculation after layout.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak so the manager does not keep a detached RecyclerView alive; it is empty before attach
	 * and after detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef
			= new WeakReference<RecyclerView>(null);

	/**
	 * Mirrors the span count last passed to setSpanCount, which is the starting point for each
	 * recalculation.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context c, int spanCount) {
		super(c, spanCount);
	}

	/**
	 * Example: screen width 1200 and spanCount 3 give an ideal width of 400; with a list width of
	 * 1000, 3 columns give 333 (off by 67) and 4 give 250 (off by 150), which is worse and grows,
	 * so the loop stops and 3 is kept.
	 */
	protected final int columnCountFor(int spanCount) {
		RecyclerView rv = recyclerRef.get();
		int result = spanCount;
		if (rv == null) {
			// too early
		} else if (rv.getWidth() == 0)
			// too early
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(rv));
		else {
			Context context = rv.getContext();
			if (DisplayUtils.isLargeScreen(context)) {
				int rvWidth = rv.getWidth();
				int availableWidth = DisplayUtils.getScreenWidth(context);
				int idealWidth = availableWidth / spanCount;

				int bestSpanDiff = Integer.MAX_VALUE;
				result = spanCount;

				// try up to 8 extra columns, stopping once the column width moves away from the ideal
				int prevSpanDiff = Integer.MAX_VALUE;
				// Tries s from spanCount to spanCount + 8, nine candidates at most.
				for (int s = spanCount, i = 0, absSpanDiff = 0; i <= 8; i++, prevSpanDiff = absSpanDiff, s++) {
					int spanWidth = rvWidth / s,
							spanDiff = spanWidth - idealWidth;
					if ((absSpanDiff = Math.abs(spanDiff)) < bestSpanDiff) {
						bestSpanDiff = absSpanDiff;
						result = s;
					} else if (absSpanDiff > prevSpanDiff)
						break;
				}
			}
		}
		return result;
	}


	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(columnCountFor(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Removes itself before acting, so it fires once; the deprecated removal call serves API
	 * levels below Jelly Bean.
	 */
	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public GlobalLayoutSpanUpdater(RecyclerView rv) {
			this.recyclerView = rv;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(columnCountFor(spanCount));
		}
	}

}
