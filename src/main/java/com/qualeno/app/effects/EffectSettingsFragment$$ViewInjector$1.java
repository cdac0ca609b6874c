/*
 * On a tap of the reset button, removes every one of the effect's setting keys from default
 * SharedPreferences, then notifies the adapter so all rows rebind and read their values again.
 */
package com.qualeno.app.effects;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

final class EffectSettingsFragment$$ViewInjector$1
    implements android.view.View.OnClickListener {
  EffectSettingsFragment$$ViewInjector$1(EffectSettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    Activity activity = fragment.getActivity();
    for (BaseEffect.Setting setting : fragment.effect.settings) {
      PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(setting.key).apply();
    }
    fragment.adapter.notifyDataSetChanged();
  }

  private final EffectSettingsFragment fragment;
}
