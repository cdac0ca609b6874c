/*
 * Dialog button listener that starts the held intent from the held activity; prepare uses it to
 * open the Wi-Fi IP settings screen.
 */
package com.qualeno.app.onboarding;

import android.content.DialogInterface;
import android.content.Intent;

class OnboardingActivity$1
		implements android.content.DialogInterface.OnClickListener {
	final OnboardingActivity activity;
	final Intent intent;

	OnboardingActivity$1(OnboardingActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void onClick(DialogInterface d, int which) {
		activity.startActivity(intent);
	}
}
