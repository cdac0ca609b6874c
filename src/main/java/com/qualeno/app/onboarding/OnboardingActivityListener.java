/*
 * Callbacks OnboardingActivity sends to page fragments about selection, hiding, back presses and
 * the client.
 */
package com.qualeno.app.onboarding;

import com.qualeno.core.Client;

public interface OnboardingActivityListener {
	
	void onAttach(OnboardingActivity activity);
	
	void onClientChanged(Client client);
	
	void onPageHidden();
	
	boolean handlesBackPress();
}
