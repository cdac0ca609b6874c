package com.qualeno.app.wear;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableListenerService;
import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.UserHome;
import com.qualeno.app.scenes.SceneActivationService;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.Watch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

/**
 * What a watch asks of the phone through the wearable stand-in, which binds the app's
 * ListenerService as Play Services does: to open the app, to sync its scenes, to activate a scene
 * or switch a location, and to keep the app alive. The user is at home, signed in, with the
 * stand-in bulbs Kitchen and Desk.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

    private static final HSBKColor RED = new HSBKColor(0, 1, 1, 3500);
    private static final HSBKColor BLUE = new HSBKColor(240, 1, .5f, 3500);

    private UserHome home;
    private Launcher launcher;
    private ServiceController<ListenerService> listener;
    private Watch watch;

    @Before
    public void setUp() throws Exception {
        home = new UserHome();
        launcher = new Launcher(home.app);
        listener = Robolectric.buildService(ListenerService.class).create();
        Intent bind = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                .setClassName(home.app.getPackageName(), ListenerService.class.getName());
        shadowOf(home.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(home.app, ListenerService.class), listener.get().onBind(bind));
        watch = new Watch(home.app, "watch", "Watch");
        watch.connect();
    }

    @After
    public void tearDown() {
        watch.disconnect();
        listener.destroy();
        launcher.close();
        home.close();
    }

    /** The watch sends the message; the start of that service the app asks the platform for. */
    private Intent ask(String path, byte[] data, Class<? extends Service> service) throws InterruptedException {
        while (shadowOf(home.app).getNextStartedService() != null) {
            // Starts from before the message.
        }
        assertTrue(watch.sendMessage(path, data));
        Intent[] started = new Intent[1];
        waitFor(path + " starting " + service.getSimpleName(), () -> {
            for (Intent intent; (intent = shadowOf(home.app).getNextStartedService()) != null; ) {
                if (service.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The platform runs the started service until it stops itself. */
    private static <T extends Service> void run(Class<T> type, Intent intent) throws InterruptedException {
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        waitFor(type.getSimpleName() + " to finish", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private static boolean has(Bulb bulb, HSBKColor color, PowerState power) {
        return bulb.getColor().getHue() == color.getHsbk().getHue()
                && bulb.getColor().getBrightness() == color.getHsbk().getBrightness()
                && bulb.getPowerLevel() == power.toLevel();
    }

    /** The watch's activate message, with this data, and the activation the platform runs. */
    private void activate(DataMap data) throws InterruptedException {
        run(SceneActivationService.class, ask("/com.qualeno.lifx/activate", data.toByteArray(), SceneActivationService.class));
    }

    @Test
    public void theWatchOpensTheAppSyncsItsScenesAndKeepsItAlive() throws Exception {
        SceneManager scenes = new SceneManager(home.app);
        long id = scenes.saveScene(Long.MIN_VALUE, "Evening", home.home.getID(),
                Collections.singletonList(home.light("Kitchen")), false, 0, 300000L, false);
        scenes.close();

        assertTrue(watch.sendMessage("/com.qualeno.lifx/open", new byte[0]));
        // The platform opens the activity the app starts: the main screen, asked for its scenes.
        waitFor("the app opened", () -> launcher.follow() instanceof MainActivity);
        assertTrue(launcher.top().getIntent().getBooleanExtra(MainActivity.EXTRA_SCENES, false));

        run(SceneSyncService.class, ask("/com.qualeno.lifx/sync", new byte[0], SceneSyncService.class));
        DataMap published = null;
        for (DataMap location : watch.getPhoneDataMap("/com.qualeno.lifx/scenes").getDataMapArrayList("com.qualeno.lifx.locations")) {
            if (home.home.getID().toString().equals(location.getString("com.qualeno.lifx.id"))) {
                published = location;
            }
        }
        assertArrayEquals(new long[]{id}, published.getLongArray("com.qualeno.lifx.ids"));
        assertEquals(Collections.singletonList("Evening"), published.getStringArrayList("com.qualeno.lifx.labels"));

        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class,
                ask("/com.qualeno.lifx/keep_alive", new byte[0], KeepAliveService.class)).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        keepAlive.destroy();
    }

    @Test
    public void theWatchActivatesASceneAndSwitchesTheLocation() throws Exception {
        Light kitchen = home.light("Kitchen");
        kitchen.updateColor(RED);
        kitchen.updatePowerState(PowerState.ON);
        waitFor("Kitchen red", () -> has(home.bulb("Kitchen"), RED, PowerState.ON));
        SceneManager scenes = new SceneManager(home.app);
        long id = scenes.saveScene(Long.MIN_VALUE, "Evening", home.home.getID(),
                Collections.singletonList(kitchen), false, 0, 300000L, false);
        scenes.close();
        kitchen.updateColor(BLUE);
        kitchen.updatePowerState(PowerState.OFF);
        waitFor("Kitchen blue and off", () -> has(home.bulb("Kitchen"), BLUE, PowerState.OFF));

        DataMap scene = new DataMap();
        scene.putLong("com.qualeno.lifx.scene_id", id);
        activate(scene);
        waitFor("the scene on Kitchen", () -> has(home.bulb("Kitchen"), RED, PowerState.ON));

        DataMap homeOff = new DataMap();
        homeOff.putString("com.qualeno.lifx.id", home.home.getID().toString());
        homeOff.putBoolean("com.qualeno.lifx.set_all", false);
        activate(homeOff);
        waitFor("Home off", () -> home.bulb("Kitchen").getPowerLevel() == 0 && home.bulb("Desk").getPowerLevel() == 0);
        DataMap homeOn = new DataMap();
        homeOn.putString("com.qualeno.lifx.id", home.home.getID().toString());
        homeOn.putBoolean("com.qualeno.lifx.set_all", true);
        activate(homeOn);
        waitFor("Home on", () -> home.bulb("Kitchen").getPowerLevel() == 65535 && home.bulb("Desk").getPowerLevel() == 65535);
    }
}
