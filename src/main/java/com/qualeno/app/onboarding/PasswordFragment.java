/*
 * Password step of onboarding: it takes the email passed in through newInstance and the typed
 * password, then starts an authentication or password-reset task through ProgressDialog, and
 * implements the listener callbacks for both. The continue button, the next menu action and the
 * keyboard's action key all lead to login. On success it swaps a bulb-choosing page into the
 * activity's pager unless the activity skips that step. On failure it treats errors without a
 * throwable as a wrong password and all others as connection failures.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.tasks.AuthenticateTask;
import com.qualeno.app.onboarding.tasks.AuthenticateTask$AuthenticationListener;
import com.qualeno.app.onboarding.tasks.ResetPasswordTask;
import com.qualeno.app.onboarding.tasks.ResetPasswordTask.PasswordResetListener;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

public final class PasswordFragment extends MaterialScrollFragment implements View.OnFocusChangeListener, TextView.OnEditorActionListener, OnboardingActivityListener, AuthenticateTask$AuthenticationListener, PasswordResetListener {

    /**
     * Argument key prefixed with the class name; every read of the email goes through
     * getArguments(), so the fragment must be built with newInstance or those reads hit a null
     * Bundle.
     */
    private static final String emailKey = PasswordFragment.class.getName() + ".email";

    @InjectView(R.id.password) TextView password;
    @InjectView(R.id.forgot_password) View forgotPassword;

    /**
     * Keeping the email in the arguments Bundle lets it survive the fragment being recreated by
     * the system.
     */
    public static PasswordFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(emailKey, email);
        PasswordFragment fragment = new PasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PasswordFragment() {
        super(false, R.drawable.onboard_login, R.color.bg_onboard_login, R.string.onboard_login_password, R.string.onboard_login_password_sub);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the next action routed to login.
        setHasOptionsMenu(true);
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_onboard_login_password, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        password.setOnFocusChangeListener(this);
        password.setOnEditorActionListener(this);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.onboard_confirm, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                login();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.btn_continue)
    public final void login() {
        // Hides the soft keyboard before validation, so it is also hidden when the empty-password
        // toast appears.
        onPageHidden();
        String text = null;
        if (password != null) {
            CharSequence value = password.getText();
            if (value != null) {
                // Trimmed, so a password made only of spaces counts as empty and is never sent.
                text = value.toString().trim();
            }
        }
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(getActivity(), R.string.onboard_login_password_empty, Toast.LENGTH_SHORT).show();
        } else {
            // Hands the stored email and the trimmed password to AuthenticateTask, run under a
            // progress dialog.
            ProgressDialog.show(PasswordFragment.this, AuthenticateTask.class, AuthenticateTask.createArgs(getArguments().getString(emailKey), text), true);
        }
    }

    @OnClick(R.id.forgot_password)
    public final void sendPassword() {
        Activity activity = getActivity();
        // Outside OnboardingActivity nothing happens, including when this is reached from the
        // incorrect-password dialog.
        if (activity instanceof OnboardingActivity) {
            // Disabled so repeated taps cannot start a second reset; onPasswordReset enables it
            // again.
            forgotPassword.setEnabled(false);
            ProgressDialog.show(PasswordFragment.this, ResetPasswordTask.class, ResetPasswordTask.createArguments(getArguments().getString(emailKey)), false);
        }
    }

    @Override
    public final void onPasswordReset(CloudError error) {
        // The view is null if the reset finishes after reset cleared it; then no toast is shown
        // and the link is not re-enabled.
        if (forgotPassword != null) {
            Context context = forgotPassword.getContext();
            if (error == null) {
                Toast.makeText(context, context.getString(R.string.onboard_login_password_sent_email, getArguments().getString(emailKey)), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.onboard_login_password_error_network, Toast.LENGTH_LONG).show();
            }
            forgotPassword.setEnabled(true);
        }
    }

    @Override
    public final boolean handlesBackPress() {
        return false;
    }

    @Override
    public final void onFocusChange(final View v, boolean hasFocus) {
        if (hasFocus) {
            // After 350 ms the scroll view is scrolled down by getMaxScrollAmount; if
            // getScrollView throws IllegalStateException, the error is logged and the scroll is
            // skipped.
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ScrollView scrollView = null;
                    try {
                        scrollView = getScrollView();
                    } catch (IllegalStateException e) {
                        Log.e(e, "Error Retrieving Scroll View");
                    }
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, scrollView.getMaxScrollAmount());
                    }
                }

            }, 350);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event comes from the soft keyboard's action key; for a hardware Enter only the
        // key-down submits, so one press does not log in twice. Returning true consumes the action
        // in every case.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            login();
        }
        return true;
    }

    @Override
    public void onAuthenticated() {
        // Analytics and the page change both need the onboarding activity; if the fragment is
        // detached or hosted elsewhere, the success is ignored.
        final Activity activity = getActivity();
        if (activity instanceof OnboardingActivity) {
            Analytics analytics = LifxApplication.getAnalytics(activity);
            TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(activity.getApplication());
            // Identifies the analytics user by the stored credentials' UUID when one exists, then
            // records the login either way.
            if (credentials != null) {
                String uuid = credentials.getUUID();
                if (uuid != null) {
                    analytics.identify(uuid);
                }
            }
            analytics.trackEntity("Onboarding Logged In", null, "from", "password");
            OnboardingActivity onboardingActivity = (OnboardingActivity)activity;
            ChooseBulbFragment chooseFragment = ChooseBulbFragment.newInstance();
            // When skipBulbStep returns false, the pager is rebuilt: it jumps to the previous page
            // without animation, pages from the current index on are replaced by the chooser, the
            // adapter is reattached, and the current index is scheduled again. For example, from
            // page 2 it shows page 1, page 2 becomes the chooser, and page 2 is scheduled.
            if (!onboardingActivity.skipBulbStep(chooseFragment)) {
                int currentPage = onboardingActivity.pager.getCurrentItem();
                onboardingActivity.pager.setCurrentItem(currentPage - 1, false);
                onboardingActivity.fragmentAdapter.replaceFragmentsFrom(currentPage, chooseFragment);
                onboardingActivity.pager.setAdapter(onboardingActivity.fragmentAdapter);
                onboardingActivity.scheduleSetPage(currentPage);
            }
        }
    }

    @Override
    public void onAuthenticationFailed(CloudError error) {
        final Activity activity = getActivity();
        if (activity != null) {
            // error is read without a null check, so callers must pass one; the wrong-password
            // dialog's neutral button calls sendPassword.
            if (error.throwable == null) {
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.onboard_incorrect_password_title)
                    .setMessage(getString(R.string.onboard_incorrect_password_message, getArguments().getString(emailKey)))
                    .setNegativeButton(R.string.onboard_incorrect_password_try_again, null)
                    .setNeutralButton(R.string.onboard_incorrect_password_forgot, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendPassword();
                        }

                    })
                    .show();
            } else {
                Toast.makeText(activity, R.string.onboard_cloud_connection_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClientChanged(Client client) {
        
    }
    
    @Override
    public void onPageHidden() {
        // password is null once the views are reset, so there is then no window to hide the
        // keyboard from.
        if (password != null) {
            InputMethodManager mgr = (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(OnboardingActivity activity) {
        // Clearing focus means a later focus gain fires onFocusChange and its scroll again.
        if (password != null) {
            password.clearFocus();
        }
    }

}
