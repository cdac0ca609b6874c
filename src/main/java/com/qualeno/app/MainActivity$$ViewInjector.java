/*
 * Binds MainActivity's three view fields. inject looks up the content root, the drawer layout and
 * the lights drawer through the Finder, casting the last two, and reset sets the same three fields
 * back to null.
 */
package com.qualeno.app;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

public class MainActivity$$ViewInjector {
  public static void inject(Finder finder, final MainActivity target, Object source) {
    View view;
    // The text argument names the field the Finder reports on when the required view is absent.
    view = finder.findRequiredView(source, android.R.id.content, "field 'content'");
    target.content = view;
    view = finder.findRequiredView(source, R.id.draw_layout, "field 'drawerLayout'");
    target.drawerLayout = (DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.lights_draw, "field 'lightsDraw'");
    target.lightsDraw = (ViewGroup) view;
  }

  public static void reset(MainActivity target) {
    target.content = null;
    target.drawerLayout = null;
    target.lightsDraw = null;
  }
}
