/*
 * Binds the dialog's views for ButterKnife. inject looks up the four required views by ID into the
 * dialog's fields and wires the delete_light view's click to deleteLight. reset nulls those
 * fields. The text passed to findRequiredView names the binding in the error raised when its ID is
 * absent from the layout.
 */
package com.qualeno.app.edit;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.beta.R;

public class EditLightDialog$$ViewInjector {
  public static void inject(final Finder finder, final EditLightDialog target, Object source) {
    View view;
    target.name = (TextView) finder.findRequiredView(source, R.id.name, "field 'name'");
    target.description = (TextView) finder.findRequiredView(source, R.id.description, "field 'description'");
    target.group = (Spinner) finder.findRequiredView(source, R.id.group, "field 'group'");
    target.addGroupName = (TextView) finder.findRequiredView(source, R.id.new_group, "field 'addGroupName'");
    view = finder.findRequiredView(source, R.id.delete_light, "method 'deleteLight'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          target.deleteLight();
        }
      });
  }

  /**
   * Clears only the fields; the click listener lives on the discarded view and goes with it.
   */
  public static void reset(EditLightDialog target) {
    target.name = null;
    target.description = null;
    target.group = null;
    target.addGroupName = null;
  }
}
