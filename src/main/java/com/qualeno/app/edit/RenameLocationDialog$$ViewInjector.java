/*
 * Binds the dialog's name field: inject looks up the view with id name in source through
 * findRequiredView and casts it to TextView, and reset sets the field back to null.
 */
package com.qualeno.app.edit;

import android.view.View;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

// ButterKnife view injector for RenameLocationDialog
public class RenameLocationDialog$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final com.qualeno.app.edit.RenameLocationDialog target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.name, "field \'name\'");
        target.name = (android.widget.TextView) view;
    }

    public static void reset(com.qualeno.app.edit.RenameLocationDialog target) {
        target.name = null;
    }
}
