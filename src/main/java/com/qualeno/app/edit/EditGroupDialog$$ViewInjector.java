/*
 * Binds the name TextView from the source into EditGroupDialog.name through ButterKnife's Finder,
 * and reset clears it.
 */
package com.qualeno.app.edit;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

public class EditGroupDialog$$ViewInjector {
  public static void inject(Finder finder, EditGroupDialog target, Object source) {
    target.name = (TextView) finder.findRequiredView(source, R.id.name, "field 'name'");
  }

  public static void reset(EditGroupDialog target) {
    target.name = null;
  }
}
