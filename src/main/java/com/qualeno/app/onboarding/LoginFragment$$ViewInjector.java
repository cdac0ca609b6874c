/*
 * Binds LoginFragment's views: the parent class binding runs first, then email and termsLink are
 * filled and btn_continue clicks call login(); reset reverses this.
 */
package com.qualeno.app.onboarding;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.util.MaterialScrollFragment$$ViewInjector;
import com.qualeno.lifx.beta.R;

public class LoginFragment$$ViewInjector {

	public static void inject(ButterKnife.Finder finder, LoginFragment target, Object source) {
		MaterialScrollFragment$$ViewInjector.inject(finder, target, source);
		target.email = (TextView)finder.findRequiredView(source, R.id.email, "field 'email'");
		target.termsLink = (TextView)finder.findRequiredView(source, R.id.terms, "field 'termsLink'");
		finder.findRequiredView(source, R.id.btn_continue, "method 'login'")
				.setOnClickListener(new LoginFragment$$ViewInjector$1(target));
	}

	public static void reset(LoginFragment target) {
		MaterialScrollFragment$$ViewInjector.reset(target);
		// LoginFragment's onPageHidden and onAttach check email for null and do nothing once it is
		// cleared.
		target.email = null;
		target.termsLink = null;
	}
}
