/*
 * Runs sign-in behind a progress dialog, or sign-up when no password is given. createArgs builds
 * the bundle, and runTask calls authenticate, which returns null on success or a CloudError. After
 * sign-in it also waits for the user's devices and briefly for lights, and on success it
 * identifies the account to analytics. onPostExecute waits briefly for the dialog, dismisses it
 * and reports the result to the dialog's target fragment.
 */
package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.os.Bundle;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.Gravatar;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.auth.CloudAuthenticationManager;
import com.qualeno.core.auth.CloudAuthenticationService;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.ClientResult;
import com.qualeno.lifx.service.LifxService;

public class AuthenticateTask extends ProgressDialog.ProgressTask {
    private static final String CLASS_NAME = AuthenticateTask.class.getName();
    private static final String EXTRA_EMAIL = CLASS_NAME + ".email";
    private static final String EXTRA_PASSWORD = CLASS_NAME + ".password";

    @Override
    public final Object runTask(Bundle args) {
        return this.authenticate(args);
    }

    @Override
    protected void onPostExecute(Object result) {
        CloudError error = (CloudError) result;
        super.onPostExecute(error);

        // The task waits up to 300 ms for the dialog; if waitForDialog returns null, no listener
        // is told the result.
        final ProgressDialog waitDialog = waitForDialog(300L);
        if(waitDialog != null) {
            waitDialog.dismiss();
            Fragment target = waitDialog.getTargetFragment();
            if(target instanceof AuthenticateTask$AuthenticationListener) {
                if(error == null) {
                    ((AuthenticateTask$AuthenticationListener)target).onAuthenticated();
                } else {
                    ((AuthenticateTask$AuthenticationListener)target).onAuthenticationFailed(error);
                }
            }
        }

    }

    public static Bundle createArgs(String email) {
        // Without a password, authenticate takes the sign-up path.
        return AuthenticateTask.createArgs(email, null);
    }

    public static Bundle createArgs(String email, String password) {
        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);
        // The password key is left out when null, because authenticate picks sign-in or sign-up by
        // whether the key is present.
        if(password != null) {
            args.putString(EXTRA_PASSWORD, password);
        }

        return args;
    }

    private CloudError authenticate(Bundle args) {
        this.publishResource(R.string.onboard_login_verifying);
        // This blocks until the client fetch completes.
        Client client = ((ClientResult) LifxService.fetchClient(this.context).await()).client;
        if(client == null) {
            // Without a client, a fixed-code CloudError is returned and nothing else runs.
            return new CloudError(1001);
        } else {
            CloudAuthenticationManager authManager = client.getAuthenticationManager();
            CloudError error;
            Gravatar.loadAvatar(this.context, args.getString(EXTRA_EMAIL), true);

            if(args.containsKey(EXTRA_PASSWORD)) {
                error = ((CloudAuthenticationService.CredentialsResult) authManager.authenticate(
                        args.getString(EXTRA_EMAIL), args.getString(EXTRA_PASSWORD)).await()).getError();
                // After sign-in the task waits up to 10 s for the user's devices. It then polls
                // the light list every 200 ms for at most 3 s, which is at most 15 sleeps before
                // timeout reaches 0.
                if(AndroidCloudConfiguration.waitForUserDevices(this.context, 10000L)) {
                    long timeout = 3000L;

                    // give the light list a short time to fill
                    try {
                        while(client.getAllLights().isEmpty() && timeout > 0L) {
                            Thread.sleep(200L);
                            timeout -= 200L;
                        }
                    } catch (InterruptedException ignored) {
                        ;
                    }
                }
            } else {
                error = ((CloudAuthenticationService.CredentialsResult) authManager.signUp(
                        args.getString(EXTRA_EMAIL)).await()).getError();
            }

            // The account is identified to analytics only on success, and only when an account id
            // exists.
            if(error == null) {
                LUID accountID = client.getAccountID();
                if(accountID != null) {
                    LifxApplication.getAnalytics(this.context).identify(accountID.toString());
                }
            }

            return error;
        }
    }
}
