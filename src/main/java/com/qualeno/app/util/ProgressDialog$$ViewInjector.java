/*
 * Binds the status TextView of a ProgressDialog from a view source and clears it again. inject
 * uses findRequiredView, which fails when no R.id.status view is found. reset nulls the field.
 */
package com.qualeno.app.util;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

public class ProgressDialog$$ViewInjector {
  public static void inject(Finder finder, final ProgressDialog target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.status, "field 'status'");
    target.status = (TextView) view;
  }

  public static void reset(ProgressDialog target) {
    target.status = null;
  }
}
