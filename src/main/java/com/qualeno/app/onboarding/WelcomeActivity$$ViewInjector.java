/*
 * Binds the welcome screen's video surface, loading placeholder and error view, and routes the
 * add-bulb, buy and virtual-bulb buttons to startOnboarding, viewStore and startVirtualBulb. Each
 * lookup is required, so a layout missing any of these ids fails at inject time.
 */
package com.qualeno.app.onboarding;

import android.view.TextureView;
import android.view.View;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

public class WelcomeActivity$$ViewInjector {
  public static void inject(Finder finder, final WelcomeActivity target, Object source) {

    target.textureView = (TextureView) finder.findRequiredView(source, R.id.video_view, "field 'textureView'");
    target.loadingPlaceholder = finder.findRequiredView(source, R.id.loading, "field 'loadingPlaceholder'");
    target.errorView = finder.findRequiredView(source, R.id.error, "field 'errorView'");
    // view is reused for each button because only its listener is needed, not a field.
    View view;
    view = finder.findRequiredView(source, R.id.btn_add_bulb, "method 'startOnboarding'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        target.startOnboarding();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_buy, "method 'viewStore'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        target.viewStore();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_virtual_bulb, "method 'startVirtualBulb'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        target.startVirtualBulb();
      }
    });
  }

  /**
   * Only the three fields are cleared; the click listeners set in inject are not removed here.
   */
  public static void reset(WelcomeActivity target) {

    target.textureView = null;
    target.loadingPlaceholder = null;
    target.errorView = null;
  }
}
