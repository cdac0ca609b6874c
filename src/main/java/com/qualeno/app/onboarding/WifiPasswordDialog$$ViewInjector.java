/*
 * Fills the dialog's four view fields from an inflated layout with Butter Knife, and reset nulls
 * them all again once the view is gone.
 */
package com.qualeno.app.onboarding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

// Generated code from Butter Knife. Do not modify!
public class WifiPasswordDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.qualeno.app.onboarding.WifiPasswordDialog target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.password, "field 'password'");
    target.password = (EditText) view;
    view = finder.findRequiredView(source, R.id.show_password, "field 'showPassword'");
    target.showPassword = (CheckBox) view;
    // An absent optional view leaves the field null, which is how the other-network layout is told
    // apart from the known-network one.
    view = finder.findOptionalView(source, R.id.ssid);
    target.customSsid = (TextView) view;
    view = finder.findOptionalView(source, R.id.security);
    target.security = (Spinner) view;
  }

  public static void reset(com.qualeno.app.onboarding.WifiPasswordDialog target) {
    target.password = null;
    target.showPassword = null;
    target.customSsid = null;
    target.security = null;
  }
}
