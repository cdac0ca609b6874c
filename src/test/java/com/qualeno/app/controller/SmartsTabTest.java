/*
 * Exercises the smarts tab of the home location: scene and schedule tiles, a theme preset, a theme
 * built from a gallery photo, and the two outside links. smarts launches the app, waits through
 * EffectsTabTest.control for the location's control screen, switches tab and waits for the
 * add-scene tile; tile finds any tile in the scroll view by its exact text. set changes a light
 * through the app and then polls the bulb until has sees matching hue, saturation, brightness and
 * power level, so each step starts from a known bulb state. PlatformMedia replaces MediaStore's
 * bitmap read, and only the photo test turns it on through its Config.
 */
package com.qualeno.app.controller;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.app.edit.NestActivity;
import com.qualeno.app.scenes.ThemePresets;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.app.schedules.EditScheduleActivity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent;
import com.qualeno.standin.Bulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** The smarts tab of the user's location, with the stand-in bulbs Kitchen and Desk at home. */
@RunWith(RobolectricTestRunner.class)
public class SmartsTabTest {

    /**
     * Hue 0 with saturation and brightness at 1 and 3500 kelvin, in HSBK order.
     */
    private static final HSBKColor RED = new HSBKColor(0, 1, 1, 3500);
    /** A blue that Palette keeps as it is (it works in 5 bits a channel): 0x0000f8. */
    private static final HSBKColor BLUE = new HSBKColor(240, 1, 0xf8 / 255f, 3500);

    /** Launched from the launcher to the location's control, on its smarts tab with its tiles. */
    public static MainActivity smarts(Launcher launcher, UserHome home) throws InterruptedException {
        MainActivity main = (MainActivity) launcher.launch();
        // The returned fragment is not used; the call only waits until the control screen has its
        // effect service before the tab button is pressed.
        EffectsTabTest.control(main, home);
        main.findViewById(R.id.btn_smarts).performClick();
        // The add-scene tile is there once the tab has laid out its tiles, so its presence marks
        // the tab as ready.
        waitFor("the tiles", () -> tile(main, main.getString(R.string.add_scene)) != null);
        return main;
    }

    public static TextView tile(Activity main, String text) {
        // Matching is on the whole text, so a schedule's tile is found by its label, a newline and
        // its days or its disabled text.
        return Screens.withText(main.findViewById(R.id.smarts_scroll), text);
    }

    private static boolean has(Bulb bulb, HSBKColor color, PowerState power) {
        // Kelvin is not compared; hue, saturation and brightness must equal the colour's HSBK
        // values exactly, and the power level must be the one the PowerState maps to.
        return bulb.getColor().getHue() == color.getHsbk().getHue()
                && bulb.getColor().getSaturation() == color.getHsbk().getSaturation()
                && bulb.getColor().getBrightness() == color.getHsbk().getBrightness()
                && bulb.getPowerLevel() == power.toLevel();
    }

    private static void set(UserHome home, Light light, HSBKColor color, PowerState power) throws InterruptedException {
        light.updateColor(color);
        light.updatePowerState(power);
        // The bulb with the light's name is polled, so the wait ends only when the change has
        // reached the bulb itself.
        waitFor(light.getName() + " to change", () -> has(home.bulb(light.getName()), color, power));
    }

    @Test
    public void sceneAndScheduleTilesApplyOpenAndSwitchOff() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            Light kitchen = home.light("Kitchen");
            set(home, kitchen, RED, PowerState.ON);
            SceneManager scenes = new SceneManager(home.app);
            // The scene keeps Kitchen as it is now, red and on, under the home location's ID; the
            // manager is closed once it is saved.
            scenes.saveScene(Long.MIN_VALUE, "Evening", home.home.getID(), Collections.singletonList(kitchen), false, 0, 300000L, false);
            scenes.close();
            // The schedule powers the home location on at 07:30 on Mondays and Fridays, which its
            // tile shows as "Wake\nMON, FRI".
            Schedule wake = new Schedule();
            wake.setLabel("Wake");
            wake.setTarget(home.home);
            wake.setDays(EnumSet.of(Schedule.WeekDay.MONDAY, Schedule.WeekDay.FRIDAY));
            wake.setOperation(Schedule.Operation.POWER_ON);
            wake.setDuration(60);
            wake.setTime("07:30");
            home.client.saveSchedule(wake);
            // The saved schedule is polled for in the client's list before the test goes on.
            waitFor("the schedule made", () -> home.client.getSchedules().size() == 1);
            set(home, kitchen, BLUE, PowerState.OFF);

            // Kitchen was turned blue and off before the screen opens, so a red, on Kitchen after
            // the tap can only come from the scene.
            MainActivity main = smarts(launcher, home);
            waitFor("the schedule's tile", () -> tile(main, "Wake\nMON, FRI") != null);

            // The scene's tile, tapped, puts Kitchen back as the scene has it.
            tile(main, "Evening").performClick();
            waitFor("the scene on Kitchen", () -> has(home.bulb("Kitchen"), RED, PowerState.ON));

            // The schedule's tile opens its editor; "+" opens one for a new schedule of the location.
            LUID id = home.client.getSchedules().iterator().next().getId();
            tile(main, "Wake\nMON, FRI").performClick();
            // follow returns the activity the click started; its intent must carry the schedule's
            // ID under the editor's schedule key.
            Activity editor = launcher.follow();
            assertEquals(id.toString(), editor.getIntent().getStringExtra(EditScheduleActivity.SCHEDULE_ID_KEY));
            waitFor("the schedule in its editor", () -> "Wake".equals(((EditText) editor.findViewById(R.id.schedule_label)).getText().toString()));
            // back must return to the same main activity, so the next tile is tapped on the screen
            // already held.
            assertEquals(main, launcher.back());
            tile(main, main.getString(R.string.add_schedule)).performClick();
            // The new-schedule editor gets the home location's ID under the target key.
            assertEquals(home.home.getID().toString(), launcher.follow().getIntent().getStringExtra(EditScheduleActivity.SCHEDULE_TARGET_KEY));
            assertEquals(main, launcher.back());

            // A long press switches it off; the cloud keeps that.
            List<ScheduleEvent> events = Collections.synchronizedList(new ArrayList<>());
            // Only schedule events are kept and entity updates are ignored; the list is
            // synchronized because the waits read it while the listener adds to it.
            EntityUpdateReceiver.OnEntityUpdatedListener listener = new EntityUpdateReceiver.OnEntityUpdatedListener() {
                @Override
                public void onEntitiesUpdated(Collection<LUID> ids) {
                }

                @Override
                public void onScheduleEvent(ScheduleEvent event) {
                    events.add(event);
                }
            };
            EntityUpdateReceiver receiver = new EntityUpdateReceiver(listener);
            receiver.register(home.app);
            // The tile is looked up afresh after the editors have come and gone.
            waitFor("the schedule's tile", () -> tile(main, "Wake\nMON, FRI") != null);
            tile(main, "Wake\nMON, FRI").performLongClick();
            // The tile's second line reads as disabled at once, before any save is confirmed.
            assertNotNull(tile(main, "Wake\n" + main.getString(R.string.schedule_disabled)));
            // EDIT_SUCCESS confirms the save; the schedules are then reloaded and UPDATED awaited,
            // so isEnabled is read from the cloud's copy rather than the local change.
            waitFor("the change saved", () -> events.contains(ScheduleEvent.EDIT_SUCCESS));
            home.client.loadSchedules();
            waitFor("the schedules from the cloud", () -> events.contains(ScheduleEvent.UPDATED));
            assertFalse(home.client.getSchedule(id).isEnabled());
            // Unregistering stops the listener receiving events once this test's checks are done.
            receiver.unregister(home.app);
        }
    }

    /**
     * A gallery's picture read as the platform reads it: Robolectric's own MediaStore gives a blank
     * bitmap for any picture.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformMedia {
        /**
         * Robolectric calls this in place of MediaStore.Images.Media.getBitmap while the shadow is
         * configured, decoding the real bytes behind the URI; the stream is closed after decoding,
         * and BitmapFactory gives null for bytes it cannot decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Native graphics, so that the photo is decoded to its pixels (no updater is reached here). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PlatformMedia.class)
    public void aPresetAndAThemeFromAPhotoColourTheLights() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = smarts(launcher, home);
            // The third preset's colours; a bulb passes once it shows any one of them, so which
            // colour lands on which bulb is not checked.
            List<HSBKColor> ocean = new ArrayList<>(ThemePresets.presets.get(2));
            main.findViewById(R.id.preset2).performClick();
            for (Bulb bulb : home.bulbs.getBulbs()) {
                waitFor("the preset on " + bulb.getLabel(), () -> ocean.stream().anyMatch(c -> has(bulb, c, PowerState.ON)));
            }

            // A photo from the gallery: a blue picture makes a blue theme.
            main.findViewById(R.id.presetCustom).performClick();
            // Idling shows the custom-preset dialog; its item 1 starts a chooser for a result, the
            // gallery's route.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
            // The chooser wraps the real request in EXTRA_INTENT, which must ask for content of
            // any image type.
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            Bitmap blue = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // 32 by 24 pixels, all the opaque 0x0000f8 that BLUE stands for, so the photo has a
            // single colour to find.
            blue.eraseColor(0xff0000f8);
            // PNG is lossless, so the pixels stay 0x0000f8 on disk; a file in the cache directory
            // gives a file URI to hand back.
            File picture = new File(main.getCacheDir(), "blue.png");
            try (OutputStream out = new FileOutputStream(picture)) {
                blue.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The result is delivered to the chooser's request as though the user had picked this
            // file.
            shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            for (Bulb bulb : home.bulbs.getBulbs()) {
                // Every bulb must end up exactly BLUE and on.
                waitFor("the photo's blue on " + bulb.getLabel(), () -> has(bulb, BLUE, PowerState.ON));
            }
        }
    }

    @Test
    public void theNestAndAutomationLinks() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = smarts(launcher, home);
            // The automation button leaves the app: follow settles the click, and the last intent
            // the launcher recorded as going outside must view the configured link.
            main.findViewById(R.id.ifttt).performClick();
            launcher.follow();
            Intent link = launcher.outside.get(launcher.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(Uri.parse(main.getString(R.string.ifttt_location)), link.getData());

            main.findViewById(R.id.nest).performClick();
            // The other button opens NestActivity inside the app, with the home location's ID as
            // its location extra.
            Activity nest = launcher.follow();
            assertEquals(NestActivity.class, nest.getClass());
            assertEquals(home.home.getID().toString(), nest.getIntent().getStringExtra(NestActivity.EXTRA_LOCATION));
        }
    }
}
