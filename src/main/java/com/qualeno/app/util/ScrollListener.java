/*
 * Mirrors the list's scroll state into the swipe touch listener, so that swipe tracking stays off
 * while the user drags the list to scroll it.
 */
package com.qualeno.app.util;

import android.widget.AbsListView;

public class ScrollListener implements AbsListView.OnScrollListener {
	final SwipeExpandableListTouchListener touchListener;

	public ScrollListener(SwipeExpandableListTouchListener mTouchListener) {
		touchListener = mTouchListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// True only while the finger is scrolling the list; flinging and idle states clear the
		// flag.
		touchListener.scrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
}
