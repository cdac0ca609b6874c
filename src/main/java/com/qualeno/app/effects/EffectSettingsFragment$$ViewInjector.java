package com.qualeno.app.effects;

import android.widget.ListView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

public class EffectSettingsFragment$$ViewInjector {
  public static final void inject(
      ButterKnife.Finder finder, EffectSettingsFragment effectsettingsfragment, Object obj) {
    effectsettingsfragment.resetFooter = finder.findRequiredView(
        obj, R.id.reset_footer, "field \'resetFooter\'");
    // resetFooter, listView and btn_reset must all be in the view, or injection throws.
    effectsettingsfragment.listView = (ListView)finder.findRequiredView(
        obj, android.R.id.list, "field \'listView\'");
    // The reset button is only wired to a listener; no field keeps a reference to it.
    finder.findRequiredView(obj, R.id.btn_reset, "method \'reset\'")
        .setOnClickListener(
            new EffectSettingsFragment$$ViewInjector$1(
                effectsettingsfragment));
  }

  public static final void reset(EffectSettingsFragment effectsettingsfragment) {
    effectsettingsfragment.resetFooter = null;
    effectsettingsfragment.listView = null;
  }
}
