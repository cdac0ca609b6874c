/*
 * Handles a tap on the enable button: when any light is selected, it starts the long randomized
 * waveform through applyPreview with preview false and confirms with a dialog. With nothing
 * selected, hasNoLights shows a toast and nothing else runs.
 */
package com.qualeno.app.edit;

import android.app.AlertDialog;
import android.view.View;

import com.qualeno.lifx.beta.R;

final class VacationActivity$$ViewInjector$1
    implements android.view.View.OnClickListener {
  VacationActivity$$ViewInjector$1(VacationActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    if (!activity.hasNoLights()) {
      activity.applyPreview(activity.lightSelection.selectedLights, false);
      new AlertDialog.Builder(activity).setMessage(R.string.vacation_mode_enabled_text)
          .setTitle(R.string.vacation_enabled).setPositiveButton(R.string.ok, null).show();
    }
  }

  private final VacationActivity activity;
}
