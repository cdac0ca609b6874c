/*
 * Runs LifxService against two bulbs of BulbStandIn and checks what the screens and the rest of
 * the app depend on. setUp starts the bulbs, sets Wi-Fi, registers the update receiver, then
 * creates and binds the service, and tearDown undoes these in reverse. The tests cover discovery
 * with the update broadcasts and a cloud sign-up, a logout that clears the stored session and
 * replaces the client, and clearAppData wiping preferences and the cache.
 */
package com.qualeno.lifx.service;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualeno.app.LifxApplication;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LifxServiceTest {

    private BulbStandIn bulbs;
    private Application app;
    private ServiceController<LifxService> service;
    private LifxService bound;
    /**
     * Collects every ID that any update broadcast names; it is only added to, so a test checks for
     * membership rather than for the number of updates.
     */
    private final Set<LUID> updated = new HashSet<>();
    /** Held here: the receiver holds its listener weakly, as a screen that listens holds itself. */
    private final EntityUpdateReceiver.OnEntityUpdatedListener listener = new EntityUpdateReceiver.OnEntityUpdatedListener() {
        @Override
        public void onEntitiesUpdated(Collection<LUID> ids) {
            updated.addAll(ids);
        }

        @Override
        public void onScheduleEvent(ScheduleEvent event) {
        }
    };
    /** Registered before the service runs, so it hears the first updates too. */
    private final EntityUpdateReceiver receiver = new EntityUpdateReceiver(listener);

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        app = AppHost.onWifi();
        receiver.register(app);
        service = AppHost.startLifxService(app);
        bound = AppHost.bind(app);
    }

    @After
    public void tearDown() {
        receiver.unregister(app);
        service.destroy();
        bulbs.close();
    }

    @Test
    public void theBoundServiceDiscoversTheBulbsAndTellsTheScreens() throws Exception {
        // The application Robolectric provides is the app's own class, which the cloud and
        // clearAppData checks below depend on.
        assertTrue(app instanceof LifxApplication);
        waitFor("both bulbs", () -> bound.client.getAllLights().size() == 2);
        for (Light light : bound.client.getAllLights()) {
            // Each discovered light must also have been named in at least one update broadcast.
            waitFor("an update for " + light.getName(), () -> updated.contains(light.getID()));
        }

        // The client reaches the cloud at the manifest's endpoint setting.
        CloudStandIn cloud = CloudStandIn.start(CloudStandIn.DEFAULT_PORT, BulbStandIn.DEFAULT_PORT);
        try {
            // A null error from the awaited sign-up counts as success, and the stored email is
            // then expected to match the address used.
            assertNull(bound.client.getAuthenticationManager().signUp("new@home.example").await().getError());
            assertEquals("new@home.example", bound.client.getAccountEmailAddress());
        } finally {
            // Closing in finally frees the cloud's port even when an assertion fails.
            cloud.close();
        }
    }

    @Test
    public void logoutClearsTheSessionAndMakesAFreshClient() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Client before = bound.client;
        // Writes credentials straight into the preference the cloud configuration reads, and the
        // next line expects the existing client to report that email without being rebuilt.
        preferences.edit().putString("com.qualeno.lifx.service.AndroidCloudConfiguration.credentials",
                "{\"uuid\":\"0123456789abcdef0123456789abcdef\",\"email\":\"a@b.example\",\"lifx_access_token\":\"t\"}").commit();
        assertEquals("a@b.example", before.getAccountEmailAddress());

        // Delivers the logout extra as a start command, which is the path the service takes when
        // started with it.
        service.withIntent(new Intent(app, LifxService.class)
                .putExtra("com.qualeno.lifx.service.LifxService.logout", true)).startCommand(0, 1);
        waitFor("the session to clear", () -> !preferences.contains("com.qualeno.lifx.service.AndroidCloudConfiguration.credentials"));
        // A logout must replace the client object, not reset the old one.
        assertNotSame(before, bound.client);
        assertNull(bound.client.getAccountEmailAddress());
        // The new client has to find the bulbs again by itself.
        waitFor("the fresh client to find the bulbs", () -> bound.client.getAllLights().size() == 2);
    }

    @Test
    public void clearAppDataWipesTheUsersLocalData() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The keys written cover a service setting and a plain one, so the check below shows that
        // clearing is not limited to one prefix.
        preferences.edit().putString("com.qualeno.lifx.service.AndroidCloudConfiguration.user_schedules", "[]")
                .putString("wifi_password_home", "secret").commit();
        File cached = new File(app.getCacheDir(), "gravatar");
        assertTrue(cached.createNewFile());
        // The assertions follow at once without waiting, so the wipe is expected to be finished
        // when this call returns.
        LifxApplication.clearAppData(app);
        // Every preference must be gone, not just the two keys written above.
        assertTrue(preferences.getAll().isEmpty());
        assertFalse(cached.exists());
    }
}
