package com.qualeno.app.edit;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

public class VacationActivity$$ViewInjector {
  /**
   * Binds the footer buttons and throws if a required id is missing from source. Preview gets no
   * click listener; the activity drives it through onTouch instead.
   */
  public static final void inject(
      ButterKnife.Finder finder, VacationActivity target, Object source) {
    target.enableButton = finder.findRequiredView(
        source, R.id.btn_vacation_enable, "field \'enableButton\' and method \'enableVacation\'");
    target.enableButton.setOnClickListener(new VacationActivity$$ViewInjector$1(
        target));
    target.disableButton = finder.findRequiredView(
        source, R.id.btn_vacation_disable,
        "field \'disableButton\' and method \'disableVacation\'");
    target.disableButton.setOnClickListener(new VacationActivity$$ViewInjector$2(
        target));
    target.previewButton = finder.findRequiredView(
        source, R.id.btn_vacation_preview, "field \'previewButton\'");
  }

  /**
   * Clears only the view fields. Listeners set in inject stay on the views.
   */
  public static final void reset(VacationActivity target) {
    target.enableButton = null;
    target.disableButton = null;
    target.previewButton = null;
  }
}
