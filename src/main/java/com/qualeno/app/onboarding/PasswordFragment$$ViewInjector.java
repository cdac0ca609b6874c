/*
 * Binds the password screen's views after the scroll-fragment base injector binds its own. The
 * password field and forgot-password link are required views, and clicks on the forgot link and
 * the continue button go to sendPassword and login. reset clears the same fields after the base
 * reset, so the fragment holds no view references.
 */
package com.qualeno.app.onboarding;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.app.util.MaterialScrollFragment$$ViewInjector;
import com.qualeno.lifx.beta.R;

public class PasswordFragment$$ViewInjector {
  public static void inject(Finder finder, final PasswordFragment target, Object source) {
    // Runs first so the base-class fields are set before this class's bindings.
    MaterialScrollFragment$$ViewInjector.inject(finder, target, source);

    target.password = (TextView) finder.findRequiredView(source, R.id.password, "field 'password'");
    View view;
    view = finder.findRequiredView(source, R.id.forgot_password, "field 'forgotPassword' and method 'sendPassword'");
    target.forgotPassword = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        target.sendPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_continue, "method 'login'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        target.login();
      }
    });
  }

  public static void reset(PasswordFragment target) {
    MaterialScrollFragment$$ViewInjector.reset(target);

    target.password = null;
    target.forgotPassword = null;
  }
}
