/*
 * Connects the optional delete-scene button of an EditSceneActivity to its deleteScene method when
 * views are injected, and reset leaves the activity unchanged.
 */
package com.qualeno.app.scenes;

import android.view.View;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class EditSceneActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EditSceneActivity activity, Object source) {
    View view;
    // findOptionalView returns null when no view with this id is found, and in that case no
    // listener is set.
    view = finder.findOptionalView(source, R.id.btn_delete_scene);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public final void onClick(
            View p0
          ) {
            activity.deleteScene();
          }
        });
    }
  }

  public static void reset(EditSceneActivity target) {
  }
}
