/*
 * Checks that VirtualBulbService turns a bulb behind RelayStandIn, or a Watch that reports itself
 * reachable, into a Light of the client bound from a running LifxService. setUp puts the app on
 * Wi-Fi, starts LifxService and binds to it for its client. Each test then creates the virtual
 * bulb service, waits for its light through reachable, changes colour and power through that
 * Light, and checks that the far side received them. Destroying the virtual service must remove
 * the light again, and tearDown stops LifxService and closes the relay only when a test started
 * one.
 */
package com.qualeno.app.virtual;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.wearable.DataMap;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.RelayStandIn;
import com.qualeno.standin.Watch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Virtual bulbs, through the relay stand-in or shown on a watch, as lights of the app's client. */
@RunWith(RobolectricTestRunner.class)
public class VirtualBulbServiceTest {

    /**
     * Hue in degrees, full saturation, half brightness and 3500 kelvin; the watch test reads these
     * four values back from the colour data item.
     */
    private static final HSBKColor BLUE = new HSBKColor(240, 1, .5f, 3500);
    /**
     * Path of the data item the phone writes colours to for the watch, read back through
     * getPhoneDataMap.
     */
    private static final String COLOR = "/com.qualeno.lifx/color";

    private Application app;
    private ServiceController<LifxService> lifxService;
    private Client client;
    private RelayStandIn relay;

    @Before
    public void setUp() throws Exception {
        app = AppHost.onWifi();
        lifxService = AppHost.startLifxService(app);
        client = AppHost.bind(app).client;
    }

    @After
    public void tearDown() {
        lifxService.destroy();
        if (relay != null) {
            relay.close();
        }
    }

    /**
     * Waits for both presence and reachability, then fetches the light again, since the instance
     * checked inside the lambda is not kept.
     */
    private Light reachable(LUID id) throws InterruptedException {
        waitFor("the virtual bulb", () -> client.getLight(id) != null && client.getLight(id).getReachability().isReachable());
        return client.getLight(id);
    }

    @Test
    public void theRelaysBulbIsALightOfItsOwnTransportUntilTheServiceStops() throws Exception {
        relay = RelayStandIn.start(RelayStandIn.DEFAULT_PORT, "Virtual LIFX Bulb");
        Bulb bulb = relay.getBulb();
        // Only create is run, with no start command, and that alone must bring the relay's bulb
        // into the client.
        ServiceController<VirtualBulbService> service = Robolectric.buildService(VirtualBulbService.class).create();

        Light light = reachable(LUID.createDeviceLUIDWithDefaultSiteID(bulb.getSerial()));
        assertTrue(VirtualBulbService.isVirtualBulb(light));
        // The light is reachable yet neither over the LAN nor through the cloud, so it arrives
        // through a transport of its own.
        assertFalse(light.getReachability().isReachableViaLAN() || light.getReachability().isReachableViaCloud());

        light.updateColor(BLUE);
        light.updatePowerState(PowerState.OFF);
        // Hue and brightness are compared in the bulb's own units, taken from getHsbk, rather than
        // in degrees and fractions.
        waitFor("the colour and power on the relay's bulb", () -> bulb.getPowerLevel() == 0
                && bulb.getColor().getHue() == BLUE.getHsbk().getHue()
                && bulb.getColor().getBrightness() == BLUE.getHsbk().getBrightness());

        service.destroy();
        // The relay's connection count must also fall to zero, so destroying the service has to
        // close its link as well as drop the light.
        waitFor("the bulb gone", () -> client.getLight(light.getID()) == null && relay.getConnectionCount() == 0);
    }

    @Test
    public void aWatchShowingABulbIsALightWhoseColourAndPowerGoBackToTheWatch() throws Exception {
        Watch watch = new Watch(app, "watch", "Watch");
        watch.connect();
        // Publishes a reachable flag stamped with the current time before the service is created,
        // so the service finds the watch already reachable.
        DataMap reachable = new DataMap();
        reachable.putBoolean("com.qualeno.lifx.reachable", true);
        reachable.putLong("com.qualeno.lifx.timestamp", System.currentTimeMillis());
        watch.putDataItem("/com.qualeno.lifx/reachable", reachable);
        ServiceController<VirtualBulbService> service = Robolectric.buildService(VirtualBulbService.class).create();

        Light light = reachable(VirtualBulbService.VIRTUAL_BULB_LUID);
        assertTrue(VirtualBulbService.isVirtualBulb(light));
        // Exactly one message, on the start path, has reached the watch once the light is up.
        assertEquals(Arrays.asList("/com.qualeno.lifx/start"), watch.getMessagePaths());

        AtomicBoolean written = new AtomicBoolean();
        // The callback marks the write as finished, and the wait needs that before the data item
        // is read.
        light.updateColor(BLUE, result -> written.set(true));
        waitFor("the colour written to the watch", written::get);
        DataMap color = watch.getPhoneDataMap(COLOR);
        // Here hue is a float in degrees, 240, unlike the raw bulb units compared in the relay
        // test.
        assertEquals(240f, color.getFloat("com.qualeno.lifx.hue"), .01f);
        assertEquals(1f, color.getFloat("com.qualeno.lifx.saturation"), .001f);
        assertEquals(.5f, color.getFloat("com.qualeno.lifx.brightness"), .001f);
        assertEquals(3500, color.getInt("com.qualeno.lifx.kelvin"));

        // Off is the same colour at no brightness.
        light.updatePowerState(PowerState.OFF);
        // Only brightness drops to zero while hue stays at 240, as the next assertion checks.
        waitFor("the watch's bulb off", () -> watch.getPhoneDataMap(COLOR).getFloat("com.qualeno.lifx.brightness") == 0f);
        assertEquals(240f, watch.getPhoneDataMap(COLOR).getFloat("com.qualeno.lifx.hue"), .01f);

        service.destroy();
        // Destroying the service must both send the end message to the watch and remove the light
        // from the client.
        waitFor("the end message", () -> watch.getMessagePaths().contains("/com.qualeno.lifx/end"));
        waitFor("the bulb gone", () -> client.getLight(light.getID()) == null);
    }
}
