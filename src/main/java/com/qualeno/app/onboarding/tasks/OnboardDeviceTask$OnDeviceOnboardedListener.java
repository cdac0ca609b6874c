package com.qualeno.app.onboarding.tasks;

import com.qualeno.core.entity.Light;

/**
 * Implemented by the progress dialog's target fragment. Exactly one method is called, and only
 * when the dialog was found; the light is null if the client does not know it.
 */
public interface OnboardDeviceTask$OnDeviceOnboardedListener {
    void onDeviceOnboarded(Light light);

    void onDeviceOnboardingFailed();
}
