/*
 * Drives the main screen's effects tab through Robolectric for a home with two bulbs, checking the
 * effect rows, an effect's notification, its settings dialog and the strobe footer that runs only
 * while held. control polls the fragment manager until the home location's ControlFragment has its
 * effect service bound, and SmartsTabTest reuses it to reach the same screen. The single test then
 * uses all to check every bulb and touch to send raw touches whose posted work the main looper
 * runs at once. Its steps depend on order: Random is started, stopped from its notification and
 * then has its settings opened, all before the strobe is held.
 */
package com.qualeno.app.controller;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.app.effects.RandomEffect;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.standin.Bulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.function.Predicate;

/** The effects tab of the user's location, with the stand-in bulbs Kitchen and Desk at home. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTabTest {

    /** The main screen's control of the location, once it has the effect service. */
    static ControlFragment control(MainActivity main, UserHome home) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the fragment it found, since a
        // lambda may only capture effectively final locals.
        ControlFragment[] control = new ControlFragment[1];
        waitFor("the location's control with its effect service", () -> {
            control[0] = (ControlFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
            // A fragment is accepted only once it targets the home location and has its effect
            // service; one for another target, or one still waiting for the service, keeps the
            // wait going.
            return control[0] != null && control[0].targetId.equals(home.home.getID())
                    && control[0].effectService != null;
        });
        return control[0];
    }

    /**
     * allMatch is true for an empty stream, so this proves something only because the home has
     * bulbs; here every wait checks both of them.
     */
    private static boolean all(UserHome home, Predicate<Bulb> state) {
        return home.bulbs.getBulbs().stream().allMatch(state);
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now, and the touch lands at (1, 1) with no meta state.
        // Idling the main looper afterwards runs whatever the touch posted, so the caller sees its
        // result straight away.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEffectRunsWithItsNotificationStopsFromItOpensItsSettingsAndStrobeIsHeld() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = (MainActivity) launcher.launch();
            ControlFragment control = control(main, home);
            EffectService service = launcher.effectService.get();
            LightTarget target = home.home.getLightTarget();
            main.findViewById(R.id.btn_effects).performClick();
            ListView list = control.effects;
            // Row 2 (Random) can only be clicked once more than two rows have views.
            waitFor("the effects listed", () -> list.getChildCount() > 2);
            String settingsButton = home.app.getString(R.string.effect_settings_open);
            // Each row's settings button has the same text, so it is filtered out to leave just
            // the effect names in order; index 2 is Random.
            assertEquals(List.of("Music visualizer", "Candle", "Random", "Pastels", "Color cycle", "Strobe"),
                    Screens.texts(list).stream().filter(text -> !text.equals(settingsButton)).toList());

            // Random: a tap on its row switches it on, and both bulbs take random colours.
            list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
            assertTrue(list.isItemChecked(2));
            // Saturation 65535, the top of the 16-bit range, on every bulb is the sign of random
            // colours; the bulbs start unsaturated, as the check after stopping shows.
            waitFor("random colours", () -> all(home, b -> b.getColor().getSaturation() == 65535));
            assertEquals(RandomEffect.class, service.getEffect(target).getClass());

            ShadowNotificationManager notifications = shadowOf((NotificationManager) home.app.getSystemService(Context.NOTIFICATION_SERVICE));
            // The running effect posts exactly one notification, titled with the app's
            // notification title and described as Random.
            assertEquals(1, notifications.size());
            Notification notification = notifications.getAllNotifications().get(0);
            assertEquals(home.app.getString(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(home.app.getString(R.string.notification_description_random), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // Its Stop action, tapped: the effect ends, the notification goes, the lights are as before.
            assertEquals("Stop", notification.actions[0].title.toString());
            // Sending the action's PendingIntent does what a tap on Stop in the notification
            // would.
            notification.actions[0].actionIntent.send();
            waitFor("the effect stopped", () -> service.getEffect(target) == null && notifications.size() == 0);
            waitFor("the row switched off", () -> !list.isItemChecked(2));
            // Saturation 0 at brightness 65535 is how the bulbs were before Random, so stopping
            // must put that state back.
            waitFor("the lights as before", () -> all(home, b -> b.getColor().getSaturation() == 0 && b.getColor().getBrightness() == 65535));

            // Its settings.
            list.getChildAt(2).findViewById(R.id.btn_settings).performClick();
            // The click posts the dialog's showing to the main looper; idling runs it so
            // getLatestDialog returns the settings dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog settings = ShadowDialog.getLatestDialog();
            assertEquals(home.app.getString(R.string.effect_settings_random_title), shadowOf(settings).getTitle().toString());
            ListView rows = (ListView) settings.findViewById(android.R.id.list);
            // Speed and brightness must be among the rows; other rows are allowed.
            assertTrue(Screens.texts(rows).containsAll(List.of(home.app.getString(R.string.effect_random_speed_title),
                    home.app.getString(R.string.effect_random_brightness_title))));
            settings.dismiss();

            // Strobe, the footer, runs only while it is held; the first touch in a run of the app
            // only warns.
            View strobe = control.effectsAdapter.checkedRow;
            // Strobe is the adapter's checkedRow, a footer view rather than a list item, so it is
            // pressed with raw touches instead of item clicks.
            touch(strobe, MotionEvent.ACTION_DOWN);
            Dialog warning = ShadowDialog.getLatestDialog();
            // If the warning is up, accepting it does not start the strobe: the touch is let go
            // and pressed again. If it is not showing, the first press already runs the strobe.
            if (warning.isShowing()) {
                assertEquals(home.app.getString(R.string.effect_strobe_warning), shadowOf((AlertDialog) warning).getMessage().toString());
                ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                touch(strobe, MotionEvent.ACTION_UP);
                touch(strobe, MotionEvent.ACTION_DOWN);
            }
            // A PULSE waveform on every bulb shows the strobe running while the touch is down.
            waitFor("the strobe", () -> all(home, b -> b.getWaveform() == LightDevice.Waveform.PULSE));
            touch(strobe, MotionEvent.ACTION_UP);
            // Letting go must both clear every bulb's waveform and leave no effect on the target.
            waitFor("the strobe let go", () -> all(home, b -> b.getWaveform() == null) && service.getEffect(target) == null);
            // The row's switch ends up off once the touch is released.
            assertFalse(((Switch) strobe.findViewById(R.id.toggle_effect)).isChecked());
        }
    }
}
