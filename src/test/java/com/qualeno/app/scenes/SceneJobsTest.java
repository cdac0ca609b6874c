/*
 * Works the scene store directly against the bulbs: saving a Kitchen-only scene, drawing its
 * preview, applying, renaming and deleting it, sending it as an alarm and firing it by geofence.
 * Each test starts with Kitchen red and on. set changes a light and waits for the bulb to report
 * the change, and has compares a bulb's hue, brightness and power level. A scene keeps Kitchen's
 * state from the moment it is saved, so setting Kitchen blue and off afterwards lets a test see
 * the saved red-and-on state come back.
 */
package com.qualeno.app.scenes;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.qualeno.app.UserHome;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.app.scenes.geofence.GeofenceService;
import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.beta.R;
import com.qualeno.standin.Bulb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;

/** Scenes of the user's location, saved as EditSceneActivity saves them, applied to the bulbs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneJobsTest {

    private static final HSBKColor RED = new HSBKColor(0, 1, 1, 3500);
    private static final HSBKColor BLUE = new HSBKColor(240, 1, .5f, 3500);

    private UserHome home;
    private SceneManager scenes;
    private Light kitchen;

    @Before
    public void setUp() throws Exception {
        home = new UserHome();
        scenes = new SceneManager(home.app);
        kitchen = home.light("Kitchen");
        set(kitchen, RED, PowerState.ON);
    }

    @After
    public void tearDown() {
        scenes.close();
        home.close();
    }

    private void set(Light light, HSBKColor color, PowerState power) throws InterruptedException {
        light.updateColor(color);
        light.updatePowerState(power);
        Bulb bulb = home.bulb(light.getName());
        // Waiting on the bulb means every later step starts from a state the bulb has actually
        // reached.
        waitFor(light.getName() + " to change", () -> has(bulb, color, power));
    }

    private static boolean has(Bulb bulb, HSBKColor color, PowerState power) {
        // Only hue, brightness and power level are compared, so colours that differ only in other
        // components count as equal.
        return bulb.getColor().getHue() == color.getHsbk().getHue()
                && bulb.getColor().getBrightness() == color.getHsbk().getBrightness()
                && bulb.getPowerLevel() == power.toLevel();
    }

    /** The scene of the chosen light (Kitchen, not Desk) as the editor's Done saves it. */
    private long saveKitchenScene(String name, boolean alarm, long alarmStart, boolean geofence) {
        // Long.MIN_VALUE is passed as the id of a new scene, and the returned id is what later
        // calls use; 300000 ms comes back as the alarm's duration.
        return scenes.saveScene(Long.MIN_VALUE, name, home.home.getID(), Collections.singletonList(kitchen),
                alarm, alarmStart, 300000L, geofence);
    }

    @Test
    public void aSceneIsStoredShownAppliedRenamedAndDeleted() throws Exception {
        long id = saveKitchenScene("Evening", false, 0, false);
        List<Scene> stored = scenes.getScenes(home.home.getID());
        assertEquals(1, stored.size());
        assertEquals("Evening", stored.get(0).name);

        // Its tile, as the smarts tab draws it: the preview of the saved colour over the shadow.
        Bitmap preview = ScenePreviewGenerator.loadScenePreview(home.app, stored.get(0));
        // The pixel at (75, 10) must show the saved red in its display form.
        assertEquals(ColorUtil.getDisplayColor(RED, .4f, 1), preview.getPixel(75, 10));
        assertNotNull(ScenePreviewGenerator.createLayeredDrawable(home.app.getResources(),
                (BitmapDrawable) home.app.getResources().getDrawable(R.drawable.preset_shadow),
                new BitmapDrawable(home.app.getResources(), preview)));

        Bulb desk = home.bulb("Desk");
        // Desk's hue is recorded so the test can show the scene leaves lights outside it
        // untouched.
        int deskHue = desk.getColor().getHue();
        set(kitchen, BLUE, PowerState.OFF);
        // The asserted 1 matches the single light saved in the scene; Kitchen then returns to red
        // and on.
        assertEquals(1, scenes.applyLightStates(home.client, id));
        waitFor("the scene on the kitchen bulb", () -> has(home.bulb("Kitchen"), RED, PowerState.ON));
        assertEquals(deskHue, desk.getColor().getHue());

        // Renaming keeps the lights, and the tile still shows their colour.
        scenes.saveScene(id, "Night", false, 0, 300000L, false);
        stored = scenes.getScenes(home.home.getID());
        assertEquals("Night", stored.get(0).name);
        assertEquals(ColorUtil.getDisplayColor(RED, .4f, 1),
                ScenePreviewGenerator.loadScenePreview(home.app, stored.get(0)).getPixel(75, 10));

        assertTrue(scenes.deleteScene(home.client, id));
        assertTrue(scenes.getScenes(home.home.getID()).isEmpty());
    }

    @Test
    public void anAlarmSceneSchedulesTheFadeInOnTheBulb() throws Exception {
        // The alarm starts one hour from now, 3600000 ms ahead.
        long start = System.currentTimeMillis() + 3600000L;
        long id = saveKitchenScene("Wake", true, start, false);
        // The editor sends the scene's messages when the alarm is switched on.
        assertTrue(scenes.sendSceneMessages(home.client, id));
        Bulb bulb = home.bulb("Kitchen");
        waitFor("the alarm on the bulb", () -> bulb.getScheduledEvent(0) != null);
        LightDevice.SetSimpleEvent event = bulb.getScheduledEvent(0);
        // The bulb holds the time in nanoseconds, milliseconds times 1000000: 1000 ms becomes
        // 1000000000.
        assertEquals(start * 1000000L, event.getTime());
        // 65535, the largest unsigned 16-bit value, is the power expected for the event.
        assertEquals(65535, event.getPower());
        assertEquals(300000L, event.getDuration());
        assertEquals(RED.getHsbk().getHue(), event.getWaveform().getColor().getHue());
        // The expected waveform period is twice the 300000 ms fade duration.
        assertEquals(600000L, event.getWaveform().getPeriod());
    }

    /**
     * A GPS fix with 10 m accuracy, with both its wall-clock and elapsed-realtime timestamps taken
     * from the clocks now.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void arrivingInsideTheGeofenceActivatesTheScene() throws Exception {
        // Permission, an enabled GPS provider and a simulated fix all come before the scene is
        // saved, so the service has a location to put the fence around.
        shadowOf(home.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) home.app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.simulateLocation(fix(51.5007, -0.1246));
        long id = saveKitchenScene("Home again", false, 0, true);
        set(kitchen, BLUE, PowerState.OFF);

        // As the editor starts it after saving a geofence scene: the fence goes round the fix.
        ServiceController<GeofenceService> fences = Robolectric.buildService(GeofenceService.class,
                new Intent().setAction("com.qualeno.app.scenes.geofence.GeofenceService.activate")).create().startCommand(0, 1);
        // The service counts as done once it has stopped itself.
        waitFor("the fence", () -> shadowOf(fences.get()).isStoppedBySelf());

        location.simulateLocation(fix(51.5107, -0.1246));  // 1.1 km north: away
        location.simulateLocation(fix(51.5008, -0.1246));  // back home
        // Idling delivers whatever the location changes triggered; the loop then drains every
        // recorded service start and keeps the last one for SceneActivationService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent activation = null;
        for (Intent started; (started = shadowOf(home.app).getNextStartedService()) != null; ) {
            if (SceneActivationService.class.getName().equals(started.getComponent().getClassName())) {
                activation = started;
            }
        }
        assertNotNull(activation);
        assertEquals(id, activation.getLongExtra(SceneActivationService.EXTRA_SCENE, 0));
        // Robolectric only records started services, so the recorded intent is used here to build
        // and start the activation service.
        ServiceController<SceneActivationService> activator =
                Robolectric.buildService(SceneActivationService.class, activation).create().startCommand(0, 1);
        waitFor("the scene on arrival", () -> has(home.bulb("Kitchen"), RED, PowerState.ON));
        activator.destroy();
        fences.destroy();

        // Location switched off: the fences are gone, and the receiver clears the scene's.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idle so the provider change is handled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scenes.hasGeofenceScenes());
    }
}
