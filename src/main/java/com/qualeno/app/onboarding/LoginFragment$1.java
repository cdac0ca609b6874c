/*
 * Scrolls the fragment's scroll view smoothly to its maximum scroll amount, doing nothing when
 * getScrollView returns null.
 */
package com.qualeno.app.onboarding;

import android.widget.ScrollView;

class LoginFragment$1
		implements Runnable {
	final LoginFragment fragment;

	LoginFragment$1(LoginFragment fragment) {
		this.fragment = fragment;
	}

	public void run() {
		ScrollView scrollview = fragment.getScrollView();
		if (scrollview != null) {
			scrollview.smoothScrollTo(0, scrollview.getMaxScrollAmount());
		}
	}
}
