/*
 * Result callback: either success, or failure with the cloud error.
 */
package com.qualeno.app.onboarding.tasks;

import com.qualeno.core.cloud.CloudError;

public interface AuthenticateTask$AuthenticationListener {
    void onAuthenticationFailed(CloudError error);

    void onAuthenticated();
}
