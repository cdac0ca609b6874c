/*
 * Fills OnboardingActivity's pager from the given source and clears it on reset;
 * OnboardingActivity$2 skips its page change while pager is null.
 */
package com.qualeno.app.onboarding;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

public class OnboardingActivity$$ViewInjector {

	public static void inject(ButterKnife.Finder finder, OnboardingActivity target, Object source) {
		target.pager = (ViewPager)finder.findRequiredView(source, R.id.pager, "field 'pager'");
	}

	public static void reset(OnboardingActivity target) {
		target.pager = null;
	}
}
