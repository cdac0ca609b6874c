package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.os.Bundle;

import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.LifxService;

/**
 * Asks the cloud to send a password reset email. Returns a CloudError, or null when the request
 * went through, and then notifies the progress dialog's target fragment.
 */
public class ResetPasswordTask extends ProgressDialog.ProgressTask<CloudError> {
    private static final String EXTRA_EMAIL = ResetPasswordTask.class.getName() + ".email";

    /**
     * Implemented by the progress dialog's target fragment. A null error means the email is on its
     * way.
     */
    public interface PasswordResetListener {
        void onPasswordReset(CloudError error);
    }

    @Override
    public final CloudError runTask(Bundle args) {
        publishResource(R.string.onboard_login_password_sending);
        Client client = LifxService.fetchClient(this.context).await().client;
        if (client == null) {
            // A missing client becomes an error result instead of an exception.
            return new CloudError(1001);
        }
        return client.getAuthenticationManager().resetPassword(args.getString(EXTRA_EMAIL)).await().getError();
    }

    @Override
    protected void onPostExecute(CloudError error) {
        super.onPostExecute(error);

        // When no dialog comes back, no listener is called.
        final ProgressDialog dialog = waitForDialog(300L);
        if (dialog != null) {
            dialog.dismiss();
            Fragment target = dialog.getTargetFragment();
            if (target instanceof PasswordResetListener) {
                ((PasswordResetListener) target).onPasswordReset(error);
            }
        }
    }

    public static Bundle createArguments(String email) {
        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);
        return args;
    }
}
