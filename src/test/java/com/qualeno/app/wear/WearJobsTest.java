/*
 * Exercises the phone-side services a watch relies on. SceneSyncService publishes each location's
 * scenes as a data item, and when started with offerAction it offers the watch app.
 * KeepAliveService holds an extra service binding and a wake lock while requests keep coming. The
 * services are created and started through Robolectric controllers, and the tests wait for them to
 * stop themselves before reading what the Watch received.
 */
package com.qualeno.app.wear;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.DataMap;
import com.qualeno.app.UserHome;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Collections;

/** What the phone does for the watch: the scenes it shows, the offer of its app, keeping awake. */
@RunWith(RobolectricTestRunner.class)
public class WearJobsTest {

    @Test
    public void theScenesOfTheUsersLocationsArePublishedAndTheWatchAppOffered() throws Exception {
        try (UserHome home = new UserHome()) {
            SceneManager scenes = new SceneManager(home.app);
            long id = scenes.saveScene(Long.MIN_VALUE, "Evening", home.home.getID(),
                    Collections.singletonList(home.light("Kitchen")), false, 0, 300000L, false);
            scenes.close();
            Watch watch = new Watch(home.app, "watch", "Watch");
            watch.connect();

            // As the watch's sync message starts it.
            ServiceController<SceneSyncService> sync = Robolectric.buildService(SceneSyncService.class, new Intent())
                    .create().startCommand(0, 1);
            // The service stops itself once its work is done, so waiting for that means the scenes
            // data item has been written.
            waitFor("the sync", () -> shadowOf(sync.get()).isStoppedBySelf());
            sync.destroy();
            DataMap published = watch.getPhoneDataMap("/com.qualeno.lifx/scenes");
            DataMap homeMap = null;
            // The published list may hold several locations; the one with the home's id is picked,
            // and the last match wins.
            for (DataMap location : published.getDataMapArrayList("com.qualeno.lifx.locations")) {
                if (home.home.getID().toString().equals(location.getString("com.qualeno.lifx.id"))) {
                    homeMap = location;
                }
            }
            assertNotNull(homeMap);
            assertEquals("Home", homeMap.getString("com.qualeno.lifx.label"));
            // Exactly one scene id and one label are expected, matching the single scene saved
            // above.
            assertArrayEquals(new long[]{id}, homeMap.getLongArray("com.qualeno.lifx.ids"));
            assertEquals(Collections.singletonList("Evening"), homeMap.getStringArrayList("com.qualeno.lifx.labels"));

            ServiceController<SceneSyncService> offer = Robolectric.buildService(SceneSyncService.class,
                    new Intent().setAction(SceneSyncService.offerAction)).create().startCommand(0, 1);
            waitFor("the offer", () -> watch.getMessagePaths().contains("/com.qualeno.lifx/offer"));
            assertTrue(shadowOf(offer.get()).isStoppedBySelf());
            offer.destroy();
        }
    }

    @Test
    public void keepAliveHoldsTheServiceBoundForAMinuteAfterTheLastRequest() throws Exception {
        Application app = AppHost.onWifi();
        ServiceController<LifxService> lifxService = AppHost.startLifxService(app);
        // Counted before the keep-alive starts, so the assertions compare against whatever was
        // already bound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create()
                .startCommand(0, 1);
        // Starting keep-alive must add exactly one bound connection and leave a wake lock held.
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Main-looper timeline: the start at 0 s, a second request at 50 s, still running at 100 s
        // (50 s after it), stopped at 110 s (60 s after it). Had the second request not restarted
        // the minute, the service would have stopped at 60 s, inside the second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        keepAlive.startCommand(0, 2);  // the watch asks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertFalse(shadowOf(keepAlive.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(keepAlive.get()).isStoppedBySelf());

        keepAlive.destroy();
        // Destroying the service releases its binding, so the count is back to the value from
        // before it started.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        lifxService.destroy();
    }
}
