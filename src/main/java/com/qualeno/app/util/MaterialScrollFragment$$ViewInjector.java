package com.qualeno.app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

/**
 * Binds the header views, and the scroll view or the list, whichever the layout has. The
 * injectors of the subclasses call this first.
 */
public class MaterialScrollFragment$$ViewInjector {
  public static void inject(Finder finder, final MaterialScrollFragment target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.scroll);
    target.scrollView = (ScrollView) view;
    view = finder.findOptionalView(source, android.R.id.list);
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.material_header_image, "field 'headerImage'");
    target.headerImage = view;
    view = finder.findRequiredView(source, R.id.material_header_title, "field 'headerTitle'");
    target.headerTitle = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.material_header_text_1, "field 'headerText1'");
    target.headerText1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.material_header_text_2, "field 'headerText2'");
    target.headerText2 = (TextView) view;
    view = finder.findRequiredView(source, R.id.material_bg_action_bar, "field 'bgActionBar'");
    target.bgActionBar = view;
  }

  public static void reset(MaterialScrollFragment target) {
    target.scrollView = null;
    target.listView = null;
    target.headerImage = null;
    target.headerTitle = null;
    target.headerText1 = null;
    target.headerText2 = null;
    target.bgActionBar = null;
  }
}
