/*
 * Collects the user's email during onboarding and starts authentication. btn_continue, the
 * action_next menu item and editor actions all call login(), which hides the keyboard, validates
 * the trimmed text and runs AuthenticateTask behind a progress dialog. Results arrive through
 * onAuthenticated, which moves the hosting OnboardingActivity on to the bulb choice page, or
 * onAuthenticationFailed, which shows a message or the password page. email and termsLink must be
 * bound before onViewCreated uses them.
 */
package com.qualeno.app.onboarding;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.tasks.AuthenticateTask;
import com.qualeno.app.onboarding.tasks.AuthenticateTask$AuthenticationListener;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.util.regex.Pattern;

public final class LoginFragment extends MaterialScrollFragment
	implements View.OnFocusChangeListener, TextView.OnEditorActionListener, OnboardingActivityListener,
		AuthenticateTask$AuthenticationListener {

	public LoginFragment() {
		super(
			false,
			R.drawable.onboard_login,
			R.color.bg_onboard_login,
			R.string.onboard_login,
			R.string.onboard_login_sub
		);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called, so action_next would not reach login().
		setHasOptionsMenu(true);
	}

	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_onboard_login, container, false);

		TextView descriptionView = (TextView)view.findViewById(R.id.onboard_description);
		if (descriptionView != null) {
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		termsLink.setMovementMethod(LinkMovementMethod.getInstance());

		// Prefill only on a fresh creation, so text the field restores from saved state is kept.
		if (savedInstanceState == null) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(email.getContext()).getAccountsByType("com.google");
			// The first Google account whose name matches the email pattern wins; with no match
			// the field stays empty.
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					email.setText(possibleEmail);
					break;
				}
			}
		}

		email.setOnFocusChangeListener(this);
		email.setOnEditorActionListener(this);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.onboard_confirm, menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.action_next:
				login();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@InjectView(R.id.email)
	TextView email;

	@InjectView(R.id.terms)
	TextView termsLink;

	@OnClick(R.id.btn_continue)
	public final void login() {
		onPageHidden();

		//noinspection ConstantConditions
		String entered = email.getText().toString().trim();

		if (entered.length() == 0) {
			Toast.makeText(getActivity(), R.string.onboard_login_no_email, Toast.LENGTH_SHORT).show();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(entered).matches()) {
			Toast.makeText(getActivity(), R.string.onboard_login_invalid_email, Toast.LENGTH_SHORT).show();
		} else {
			// The dialog runs AuthenticateTask with args built from the trimmed address; the
			// outcome comes back through onAuthenticated or onAuthenticationFailed.
			ProgressDialog.show(this, AuthenticateTask.class, AuthenticateTask.createArgs(entered), true);
		}
	}

	// *** AuthenticationListener implementation

	@Override
	public final void onAuthenticated() {
		Activity activity = getActivity();
		// Results arriving while detached or under another activity are dropped, since getActivity
		// is then null or not an OnboardingActivity.
		if (activity instanceof OnboardingActivity) {
			Analytics analytics = LifxApplication.getAnalytics(activity);
			TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(activity.getApplication());
			// The analytics identity is set only when stored credentials carry a UUID; the event
			// is tracked either way.
			if (credentials != null) {
				String uuid = credentials.getUUID();
				if (uuid != null) {
					analytics.identify(uuid);
				}
			}
			// showFragment may skip the bulb page and finish onboarding when the bound client
			// already has lights.
			analytics.track("Onboarding Logged In", null, "from", "login");
			((OnboardingActivity)activity).showFragment(ChooseBulbFragment.newInstance());
		}
	}

	@Override
	public final void onAuthenticationFailed(CloudError error) {
		Activity activity = getActivity();
		String message;
		if (activity instanceof OnboardingActivity) {
			// Error code 1003 moves on to the password page with the current email instead of
			// showing a toast.
			if (error.code == 1003) {
				String entered = email.getText().toString().trim();
				((OnboardingActivity)activity).showFragment(PasswordFragment.newInstance(entered));
				return;
			} else if (error.throwable == null) {
				message = error.description;
				if (message == null || message.length() == 0) {
					message = getString(R.string.onboard_cloud_failed);
				}
			} else {
				message = getString(R.string.onboard_cloud_connection_failed);
			}

			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
	}

	// *** OnboardingActivityListener implementation

	@Override
	public final void onPageHidden() {
		// email is null before binding or after reset, when there is no window to hide the
		// keyboard from.
		if (email != null) {
			InputMethodManager imm =
				(InputMethodManager)email.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		}
	}

	@Override
	public final void onAttach(OnboardingActivity activity) {
		if (email != null) {
			email.clearFocus();
		}
	}

	@Override
	public final boolean handlesBackPress() {
		// false lets the activity's back handling move the pager one page back.
		return false;
	}

	@Override
	public final void onClientChanged(Client client) {
		// not used
	}

	// *** View.OnFocusChangeListener implementation

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		// Each time email gains focus, the scroll to the bottom runs 350 ms later; losing focus
		// does nothing.
		if (hasFocus) {
			view.postDelayed(new LoginFragment$1(this), 350L);
		}
	}

	// *** TextView.OnEditorActionListener implementation

	@Override
	public final boolean onEditorAction(TextView view, int action, KeyEvent event) {
		// Any editor action submits, whatever the action id; a hardware key submits on its down
		// event only. Returning true consumes it.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			login();
		}
		return true;
	}
}
