/*
 * Shows one effect's settings in a dialog. newInstance stores the effect as a Parcelable argument,
 * and onCreate reads it back, so effect is set before onCreateView uses it for the title.
 * onViewCreated injects the views, hides the reset footer when there are no settings, adds an
 * optional description header and installs the setting adapter. onDestroyView clears the injected
 * views.
 */
package com.qualeno.app.effects;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.lifx.beta.R;

public class EffectSettingsFragment extends DialogFragment {
  private static final String effectArgKey = EffectSettingsFragment.class.getName() + ".effect";

  BaseEffect effect;
  EffectSettingAdapter adapter;
  @InjectView(R.id.reset_footer)
  View resetFooter;

  @InjectView(android.R.id.list)
  ListView listView;

  public static EffectSettingsFragment newInstance(BaseEffect effect) {
    Bundle args = new Bundle();
    args.putParcelable(effectArgKey, effect);
    EffectSettingsFragment fragment = new EffectSettingsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.effect = getArguments().getParcelable(effectArgKey);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final Dialog dialog = getDialog();
    if (dialog != null) {
      // A settingsTitleRes of 0 falls back to the effect's name.
      dialog.setTitle(effect.settingsTitleRes == 0 ? effect.nameRes : effect.settingsTitleRes);
    }
    return inflater.inflate(R.layout.fragment_effect_dialog, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.inject(this, view);
    // With no settings there is nothing to reset, so the footer is hidden.
    resetFooter.setVisibility(effect.settings.size() == 0 ? View.GONE : View.VISIBLE);
    int descriptionRes = effect.descriptionRes;
    // A descriptionRes of 0 means no header is added.
    if (descriptionRes != 0) {
      final LayoutInflater inflater = LayoutInflater.from(listView.getContext());
      View headerView = inflater.inflate(R.layout.view_effect_description, listView, false);
      TextView description = ButterKnife.findById(headerView, android.R.id.text2);
      if (description != null) {
        description.setText(descriptionRes);
      }
      // The header is added before setAdapter, which older Android releases require for list
      // headers.
      listView.addHeaderView(headerView);
    }
    adapter = new EffectSettingAdapter(listView.getContext(), effect.settings);
    listView.setAdapter(adapter);
  }

  @Override
  public void onDestroyView() {
    // Clears the injected view fields once the view is gone; the fragment itself can outlive its
    // view.
    ButterKnife.reset(this);
    super.onDestroyView();
  }
}
