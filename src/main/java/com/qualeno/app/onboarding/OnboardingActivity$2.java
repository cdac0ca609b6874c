/*
 * Delayed task from scheduleSetPage that smoothly selects the held page, doing nothing if the
 * activity's pager is null.
 */
package com.qualeno.app.onboarding;

class OnboardingActivity$2
		implements Runnable {
	final OnboardingActivity activity;
	final int position;

	OnboardingActivity$2(OnboardingActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	public void run() {
		if (activity.pager != null) {
			activity.pager.setCurrentItem(position, true);
		}
	}
}
