/*
 * Binds the two views of the upgrade action into an UpgradeActionProvider. inject looks up the
 * loading and finalize views in the source through ButterKnife's Finder and stores them in the
 * target's fields. It gives each view a click listener that calls onUpgradeClicked, so tapping
 * either view runs the same handler. reset nulls both fields again.
 */
package com.qualeno.app.controller;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

public class UpgradeActionProvider$$ViewInjector {
  public static void inject(Finder finder, final UpgradeActionProvider target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView' and method 'onClick'");
    target.loadingView = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View p0
        ) {
          target.onUpgradeClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.finalize, "field 'finalizeIndicator' and method 'onClick'");
    // The cast requires the finalize view to be an ImageButton; any other view type fails here
    // with a ClassCastException.
    target.finalizeIndicator = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View p0
        ) {
          target.onUpgradeClicked();
        }
      });
  }

  public static void reset(UpgradeActionProvider target) {
    target.loadingView = null;
    target.finalizeIndicator = null;
  }
}
