/*
 * Runs the app with a connected Watch and sends it the messages a watch would send, checking that
 * opening, syncing, keep-alive and activation each reach the right activity or service.
 * Robolectric only records service starts. So started drains the shadow application's queue of
 * started intents, startedOf waits for an intent for a given class, and run creates and starts
 * SceneActivationService by hand with that intent until the bulbs of the UserHome show the result.
 * try-with-resources closes UserHome and Launcher when the test ends.
 */
package com.qualeno.app.wear;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.wearable.DataMap;
import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.UserHome;
import com.qualeno.app.scenes.SceneActivationService;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.lifx.beta.R;
import com.qualeno.standin.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A watch asks the phone, through the wearable stand-in, while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    /** The services started since last asked. */
    private static List<Intent> started(UserHome home) {
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(home.app).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    private static Intent startedOf(UserHome home, Class<?> service) throws InterruptedException {
        // A one-element array lets the lambda store its match, since a captured local variable
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(service.getSimpleName() + " started", () -> {
            // Intents for other services drained during the wait are dropped, and if the class
            // started more than once, the last match is kept.
            for (Intent intent : started(home)) {
                if (intent.getComponent().getClassName().equals(service.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The platform runs the scene activation the watch asked for, until its bulbs are so. */
    private static void run(Intent activation, String what, BooleanSupplier done) throws InterruptedException {
        // create followed by startCommand with flags 0 and start id 1 does the starting the
        // platform would do; the service is destroyed once the bulbs reach the awaited state.
        ServiceController<SceneActivationService> service =
                Robolectric.buildService(SceneActivationService.class, activation).create().startCommand(0, 1);
        waitFor(what, done);
        service.destroy();
    }

    @Test
    public void theWatchOpensTheAppSyncsActivatesAScenesAndALocationAndKeepsTheAppAlive() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            SceneManager scenes = new SceneManager(home.app);
            // Kitchen and Desk go into the Evening scene of the home location, and its id is kept
            // for the activation message below.
            long evening = scenes.saveScene(Long.MIN_VALUE, "Evening", home.home.getID(),
                    Arrays.asList(home.light("Kitchen"), home.light("Desk")), false, 0, 300000L, false);
            scenes.close();
            Activity main = launcher.launch();
            Watch watch = new Watch(home.app, "watch", "Watch");
            watch.connect();
            // Drains the starts caused by launching and connecting, so startedOf below sees only
            // what the messages cause.
            started(home);

            watch.sendMessage("/com.qualeno.lifx/open", new byte[0]);
            // The wait ends once follow returns an activity other than the one first launched,
            // showing that the open message brought up a new screen.
            waitFor("the app opened", () -> launcher.follow() != main);
            assertTrue(launcher.top() instanceof MainActivity);
            Activity opened = launcher.top();
            assertTrue(opened.getIntent().getBooleanExtra(MainActivity.EXTRA_SCENES, false));
            // The flipper's third child, index 2, must be shown and the smarts toggle checked, as
            // the scenes extra asks.
            waitFor("the scenes shown", () -> {
                ViewFlipper pages = opened.findViewById(R.id.view_flipper);
                return pages != null && pages.getDisplayedChild() == 2
                        && ((ToggleButton) opened.findViewById(R.id.btn_smarts)).isChecked();
            });

            watch.sendMessage("/com.qualeno.lifx/sync", new byte[0]);
            startedOf(home, SceneSyncService.class);
            watch.sendMessage("/com.qualeno.lifx/keep_alive", new byte[0]);
            startedOf(home, KeepAliveService.class);

            // set_all false together with the home location's id must turn every bulb of that home
            // off, as the run below checks.
            DataMap off = new DataMap();
            off.putBoolean("com.qualeno.lifx.set_all", false);
            off.putString("com.qualeno.lifx.id", home.home.getID().toString());
            watch.sendMessage("/com.qualeno.lifx/activate", off.toByteArray());
            run(startedOf(home, SceneActivationService.class), "home off",
                    () -> home.bulb("Kitchen").getPowerLevel() == 0 && home.bulb("Desk").getPowerLevel() == 0);

            DataMap scene = new DataMap();
            scene.putLong("com.qualeno.lifx.scene_id", evening);
            watch.sendMessage("/com.qualeno.lifx/activate", scene.toByteArray());
            // 65535 is the top of the bulbs' 16-bit power range, so both bulbs of the scene must
            // end fully on after being switched off above.
            run(startedOf(home, SceneActivationService.class), "the evening scene on",
                    () -> home.bulb("Kitchen").getPowerLevel() == 65535 && home.bulb("Desk").getPowerLevel() == 65535);
        }
    }
}
