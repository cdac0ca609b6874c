/*
 * Click listener that calls the held fragment's login() on each click of its view.
 */
package com.qualeno.app.onboarding;

import android.view.View;

final class LoginFragment$$ViewInjector$1
		implements android.view.View.OnClickListener {
	final LoginFragment fragment;

	LoginFragment$$ViewInjector$1(LoginFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View view) {
		fragment.login();
	}
}
