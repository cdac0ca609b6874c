package com.qualeno.app.onboarding.customise;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;

/**
 * Implemented by the host activity of CustomiseFragment (OnboardingActivity).
 */
public interface CustomiseFragment$Callbacks {
    /**
     * Ends onboarding and shows the lights of this location (the default one when null).
     */
    void finishOnboarding(LUID locationId);

    /**
     * The bound client, or null while the service is not bound.
     */
    Client getClient();
}
