/*
 * Handles a tap on the disable button: when any light is selected, it returns those lights to
 * their recorded states through restoreLights and confirms with a dialog. With nothing selected,
 * hasNoLights shows a toast and nothing else runs.
 */
package com.qualeno.app.edit;

import android.app.AlertDialog;
import android.view.View;

import com.qualeno.lifx.beta.R;

final class VacationActivity$$ViewInjector$2
    implements android.view.View.OnClickListener {
  VacationActivity$$ViewInjector$2(VacationActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    if (!activity.hasNoLights()) {
      activity.restoreLights(activity.lightSelection.selectedLights);
      new AlertDialog.Builder(activity).setMessage(R.string.vacation_mode_disabled_text)
          .setTitle(R.string.vacation_disabled).setPositiveButton(R.string.ok, null).show();
    }
  }

  private final VacationActivity activity;
}
