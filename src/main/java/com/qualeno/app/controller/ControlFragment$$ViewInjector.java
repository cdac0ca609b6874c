/*
 * Binds the ControlFragment's view fields to views in its layout and attaches click listeners that
 * forward to the fragment; ButterKnife runs this code for the fragment's @InjectView and @OnClick
 * fields and methods. inject looks up each view in the source, casts it to the field's type and
 * stores it, and each listener is an anonymous class holding the fragment. Two listeners carry
 * their own logic instead of calling a fragment method: the power button toggles the light, and
 * the custom theme button builds a dialog. reset undoes the field binding when the fragment's view
 * is destroyed.
 */
package com.qualeno.app.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.beta.R;

public class ControlFragment$$ViewInjector
{
  /**
   * Called through ButterKnife.inject from onViewCreated, with the fragment's root view as source.
   * Each findRequiredView throws if the ID is missing, and the quoted string only names the
   * binding in that error, so a layout lacking any of these IDs fails here rather than later. The
   * power listener reads target.trackball when clicked, not when created, so it works although
   * trackball is assigned further down.
   */
  public static void inject(ButterKnife.Finder finder, final ControlFragment target, Object source) {
    target.viewFlipper = (ViewFlipper)finder.findRequiredView(source, R.id.view_flipper, "field 'viewFlipper'");

    target.effects = (ListView)finder.findRequiredView(source, R.id.effects_list, "field 'effects'");

    target.smartsScroll = (ScrollView)finder.findRequiredView(source, R.id.smarts_scroll, "field 'smartsScroll'");

    View view = finder.findRequiredView(source, R.id.btn_power, "field 'powerButton' and method 'togglePower'");
    target.powerButton = ((ImageView)view);

    view.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        // A click before the fragment has resolved its light does nothing, not even toggling the
        // button's activated state.
        if (target.lightTarget != null) {
          // The button's activated state decides the new power value: an activated (on) button
          // turns the light off, and vice versa. Effects are stopped before the power command is
          // sent.
          boolean turnOn = !p0.isActivated();
          p0.setActivated(turnOn);
          target.stopEffects(false);
          target.lightTarget.updatePowerState(PowerState.fromBoolean(turnOn));
          if (turnOn) {
            // Turning on restores the shade to the trackball's current fraction; turning off
            // passes 0, which setIntensityShade maps to a fully opaque shade. The analytics "from"
            // value is whitewheel only when lastWheelTab is the whites tab and colorwheel
            // otherwise, including when no wheel tab was ever chosen.
            target.setIntensityShade(target.trackball.getScrollFraction(), true);

            LifxApplication.getAnalytics(p0.getContext()).trackEntity("Turned Lighting Target On", target.lightEntity, new Object[] { "from", target.lastWheelTab == R.id.btn_whites ? "whitewheel" : "colorwheel" });
          } else {
            target.setIntensityShade(0.0F, true);

            LifxApplication.getAnalytics(p0.getContext()).trackEntity("Turned Lighting Target Off", target.lightEntity, new Object[] { "from", target.lastWheelTab == R.id.btn_whites ? "whitewheel" : "colorwheel" });
          }
        }
      } } );
    target.trackball = ((TrackBallScrollView)finder.findRequiredView(source, R.id.trackball, "field 'trackball'"));

    target.trackballShade = finder.findRequiredView(source, R.id.trackball_shade, "field 'trackballShade'");

    // Both integration buttons share onServiceClicked, which tells them apart by view ID.
    View view2 = finder.findRequiredView(source, R.id.nest, "field 'nestButton' and method 'onServiceClicked'");
    target.nestButton = ((Button)view2);

    view2.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onServiceClicked((Button)p0);
      }
    });
    View view3 = finder.findRequiredView(source, R.id.ifttt, "field 'iftttButton' and method 'onServiceClicked'");
    target.iftttButton = ((Button)view3);

    view3.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onServiceClicked((Button)p0);
      }
    });
    target.colorWheel = ((RingSelectionView)finder.findRequiredView(source, R.id.wheel_color, "field 'colorWheel'"));

    target.whiteWheel = ((RingSelectionView)finder.findRequiredView(source, R.id.wheel_white, "field 'whiteWheel'"));

    target.intensity = ((TextView)finder.findRequiredView(source, R.id.intensity, "field 'intensity'"));

    target.intensityShade = finder.findRequiredView(source, R.id.intensity_shade, "field 'intensityShade'");

    target.tabBar = finder.findRequiredView(source, R.id.tab_bar, "field 'tabBar'");

    target.unreachableHelp = ((TextView)finder.findRequiredView(source, R.id.unreachable_help, "field 'unreachableHelp'"));

    target.loadingIndicator = finder.findRequiredView(source, R.id.loading, "field 'loadingIndicator'");

    // The custom theme button has no field; it only opens a list dialog offering the camera or the
    // gallery as the image source for a palette.
    finder.findRequiredView(source, R.id.presetCustom, "method 'clickedCustomTheme'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        AlertDialog.Builder builder;
        CharSequence colors[] = new CharSequence[] { target.getResources().getString(R.string.smarts_custom_theme_camera), target.getResources().getString(R.string.smarts_custom_theme_gallery) };

        builder = new AlertDialog.Builder(target.getActivity());
        builder.setIcon(android.R.drawable.ic_menu_camera);
        builder.setTitle(target.getResources().getString(R.string.smarts_custom_theme_header));
        builder.setItems(colors, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Intent intent;

            switch (which) {
              // Request codes must match onActivityResult: 2 for a camera capture, whose bitmap
              // comes back in the result extras, and 1 for a gallery pick, whose image URI comes
              // back as the result data.
              case 0:
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                target.startActivityForResult(intent, 2);
                break;
              case 1:
                // Any image type is accepted, and the system chooser lets the user pick the app
                // that supplies it.
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction("android.intent.action.GET_CONTENT");
                target.startActivityForResult(Intent.createChooser(intent, target.getResources().getString(R.string.smarts_custom_theme_gallery)), 1);
              default:
              }
          }

        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
      } } );
    // All eleven preset buttons route to onPresetClicked, which reads the button's tag to choose a
    // theme.
    finder.findRequiredView(source, R.id.preset1, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset2, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset3, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset4, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset5, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset6, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset7, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset8, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset9, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset10, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    finder.findRequiredView(source, R.id.preset11, "method 'clickedPreset'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onPresetClicked((Button)p0);
      }
    });
    // The four tab buttons all go through onTabClicked, which passes the clicked view's ID to
    // setTab.
    finder.findRequiredView(source, R.id.btn_colors, "method 'setTab'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    finder.findRequiredView(source, R.id.btn_whites, "method 'setTab'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    finder.findRequiredView(source, R.id.btn_effects, "method 'setTab'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    finder.findRequiredView(source, R.id.btn_smarts, "method 'setTab'").setOnClickListener(new View.OnClickListener() {
      public final void onClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    // The same four views are looked up again to build tabButtons in colors, whites, effects,
    // smarts order; setTab walks this list to keep only the selected tab checked.
    target.tabButtons = ButterKnife.Finder.listOf(((ToggleButton)finder.findRequiredView(source, R.id.btn_colors, "tabButtons")), ((ToggleButton)finder.findRequiredView(source, R.id.btn_whites, "tabButtons")), ((ToggleButton)finder.findRequiredView(source, R.id.btn_effects, "tabButtons")), ((ToggleButton)finder.findRequiredView(source, R.id.btn_smarts, "tabButtons")));
  }

  /**
   * Called through ButterKnife.reset from onDestroyView. Only fields are cleared; listeners stay
   * on the old views. Afterwards, null checks such as those in refreshSchedules and handleMessage
   * skip view work for messages that arrive once the view is gone.
   */
  public static void reset(ControlFragment target)
  {
    target.viewFlipper = null;
    target.effects = null;
    target.smartsScroll = null;
    target.powerButton = null;
    target.trackball = null;
    target.trackballShade = null;
    target.nestButton = null;
    target.iftttButton = null;
    target.colorWheel = null;
    target.whiteWheel = null;
    target.intensity = null;
    target.intensityShade = null;
    target.tabBar = null;
    target.unreachableHelp = null;
    target.loadingIndicator = null;
    target.tabButtons = null;
  }
}
