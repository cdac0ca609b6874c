/*
 * Finds the fragment's reset footer and list from the inflated view, throwing through
 * findRequiredView if either id is absent, and attaches the reset click handler. reset clears only
 * the two fields.
 */
package com.qualeno.app.effects;

import android.widget.ListView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

public class EffectSettingsFragment$$ViewInjector {
  public static final void inject(
      ButterKnife.Finder finder, EffectSettingsFragment target, Object source) {
    target.resetFooter = finder.findRequiredView(
        source, R.id.reset_footer, "field \'resetFooter\'");
    target.listView = (ListView)finder.findRequiredView(
        source, android.R.id.list, "field \'listView\'");
    // The reset button is not stored in any field; only its click handler is kept, through the
    // view.
    finder.findRequiredView(source, R.id.btn_reset, "method \'reset\'")
        .setOnClickListener(
            new EffectSettingsFragment$$ViewInjector$1(
                target));
  }

  public static final void reset(EffectSettingsFragment target) {
    target.resetFooter = null;
    target.listView = null;
  }
}
