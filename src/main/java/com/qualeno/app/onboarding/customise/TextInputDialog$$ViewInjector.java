package com.qualeno.app.onboarding.customise;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

/**
 * Binds the required text field of the prompt. reset clears it when the view is destroyed.
 */
public class TextInputDialog$$ViewInjector {
  public static void inject(Finder finder, final TextInputDialog target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.text1, "field 'textView'");
    target.textView = (TextView) view;
  }

  public static void reset(TextInputDialog target) {
    target.textView = null;
  }
}
