/*
 * Fills the fragment's linkViews list with its instructions and help text views, and clears the
 * list on reset. findRequiredView fails with the given description when either view is missing.
 */
package com.qualeno.app.virtual;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

// Generated code from Butter Knife. Do not modify!
public class VirtualWaitFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, VirtualWaitFragment target, Object source) {
    target.linkViews = ButterKnife.Finder.listOf(
        (TextView) finder.findRequiredView(source, R.id.instructions, "hasLinks"), 
        (TextView) finder.findRequiredView(source, R.id.help, "hasLinks"));
  }

  public static void reset(VirtualWaitFragment target) {
    target.linkViews = null;
  }
}
