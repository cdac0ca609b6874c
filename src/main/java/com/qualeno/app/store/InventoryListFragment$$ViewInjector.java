package com.qualeno.app.store;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

/**
 * Binds the header texts and the fake action bar. The header is added to the list before
 * injection, so its title and subtitle are found through the fragment's view.
 */
public class InventoryListFragment$$ViewInjector {
  public static void inject(Finder finder, final InventoryListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitle'");
    target.subtitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.action_bar, "field 'fakeActionBar'");
    target.fakeActionBar = view;
  }

  public static void reset(InventoryListFragment target) {
    target.title = null;
    target.subtitle = null;
    target.fakeActionBar = null;
  }
}
