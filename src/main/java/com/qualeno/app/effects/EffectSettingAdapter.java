/*
 * Shows an effect's settings as rows with a title, description, value label and seek bar. Seek bar
 * progress uses ten steps per setting unit. The adapter is the single listener for all bars, so
 * each bar carries its row position and its label as view tags. Dragging updates the label only;
 * releasing the bar writes the value to default SharedPreferences under the setting's key.
 */
package com.qualeno.app.effects;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

import java.util.List;

public class EffectSettingAdapter
    extends ArrayAdapter<BaseEffect.Setting>
    implements SeekBar.OnSeekBarChangeListener{
  public EffectSettingAdapter(Context context, List<BaseEffect.Setting> settings) {
    super(context, R.layout.list_item_effect_setting, android.R.id.text1, settings);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows get their listener and tags replaced below, so a reused bar points at the new
    // row's setting.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      convertView = inflater.inflate(R.layout.list_item_effect_setting, parent, false);
    }
    Context context = convertView.getContext();
    BaseEffect.Setting setting = getItem(position);

    TextView titleView = ButterKnife.findById(convertView, android.R.id.text1);
    if (titleView != null) {
      titleView.setText(setting.titleRes);
    }

    TextView descriptionView = ButterKnife.findById(convertView, android.R.id.text2);
    if (descriptionView != null) {
      descriptionView.setText(setting.descriptionRes);
    }

    int value = setting.getValue(context);

    TextView valueView = ButterKnife.findById(convertView, R.id.value);
    if (valueView != null) {
      valueView.setText(context.getString(setting.formatRes, value));
    }

    SeekBar seekBar = ButterKnife.findById(convertView, R.id.seek_bar);
    if (seekBar != null) {
      // Ten seek bar steps per unit of the setting
      seekBar.setMax((setting.max - setting.min) * 10);
      seekBar.setOnSeekBarChangeListener(this);
      // Because the listener is already attached, this programmatic change calls
      // onProgressChanged, which ignores it since fromUser is false.
      seekBar.setProgress((value - setting.min) * 10);
      seekBar.setTag(R.id.tag_row, position);
      seekBar.setTag(R.id.tag_display, valueView);
    }

    return convertView;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags update the label; programmatic updates from getView are skipped.
    if (!fromUser) {
      return;
    }
    Object tagRowObject = seekBar.getTag(R.id.tag_row);
    if (!(tagRowObject instanceof Number)) {
      return;
    }
    Context context = seekBar.getContext();
    BaseEffect.Setting setting = getItem(((Number) tagRowObject).intValue());
    // Integer division drops partial steps, so with min 0 a progress of 359 maps to 35.
    int value = setting.min + (progress / 10);

    Object tagDisplayObject = seekBar.getTag(R.id.tag_display);
    if (!(tagDisplayObject instanceof TextView)) {
      return;
    }
    TextView valueView = (TextView) tagDisplayObject;
    valueView.setText(context.getString(setting.formatRes, value));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // No-op
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // The value is persisted only on release, so a drag writes preferences once rather than on
    // every step.
    Object tagRowObject = seekBar.getTag(R.id.tag_row);
    if (!(tagRowObject instanceof Number)) {
      return;
    }
    Context context = seekBar.getContext();
    BaseEffect.Setting setting = getItem(((Number) tagRowObject).intValue());
    int value = setting.min + (seekBar.getProgress() / 10);

    // The write is asynchronous. Getting the value back into rows depends on getView calling
    // Setting.getValue again.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt(setting.key, value)
        .apply();
  }
}
