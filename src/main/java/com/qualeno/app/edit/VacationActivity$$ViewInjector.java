package com.qualeno.app.edit;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

public class VacationActivity$$ViewInjector {
  /**
   * Binds the footer buttons and throws if a required id is missing from obj. Preview gets no
   * click listener; the activity drives it through onTouch instead.
   */
  public static final void inject(
      ButterKnife.Finder finder, VacationActivity vacationactivity, Object obj) {
    vacationactivity.enableButton = finder.findRequiredView(
        obj, R.id.btn_vacation_enable, "field \'enableButton\' and method \'enableVacation\'");
    vacationactivity.enableButton.setOnClickListener(new VacationActivity$$ViewInjector$1(
        vacationactivity));
    vacationactivity.disableButton = finder.findRequiredView(
        obj, R.id.btn_vacation_disable,
        "field \'disableButton\' and method \'disableVacation\'");
    vacationactivity.disableButton.setOnClickListener(new VacationActivity$$ViewInjector$2(
        vacationactivity));
    vacationactivity.previewButton = finder.findRequiredView(
        obj, R.id.btn_vacation_preview, "field \'previewButton\'");
  }

  /**
   * Clears only the view fields. Listeners set in inject stay on the views.
   */
  public static final void reset(VacationActivity vacationactivity) {
    vacationactivity.enableButton = null;
    vacationactivity.disableButton = null;
    vacationactivity.previewButton = null;
  }
}
