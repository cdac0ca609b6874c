/*
 * Runs the core Client against BulbStandIn on plain JUnit, with no Android runtime, to check LAN
 * discovery and control of two bulbs named Kitchen and Desk. Each test starts the bulbs and a
 * client with LAN enabled, waits for the lights it needs through discovered, acts on them, and
 * reads the result back from the matching Bulb objects. Awaiting a client call's result blocks
 * until the bulbs have answered, so bulb state can be asserted at once, while the client's own
 * copy of a light changes later and needs waitFor. tearDown disconnects the client before closing
 * the bulbs.
 */
package com.qualeno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Location;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.MultiDeviceTransactionResult$AggregateResult;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.function.BooleanSupplier;

/** The client finds and controls two stand-in bulbs on the LAN (broadcasts go to 127.0.0.1). */
public class ClientLanTest {

    private BulbStandIn bulbs;
    private Client client;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        // No cloud account: the endpoint is this machine's, and nothing answers there.
        client = new Client(new DefaultConfigurationStore("http://127.0.0.1:9"));
        client.setLANEnabled(true);
    }

    @After
    public void tearDown() {
        client.disconnect();
        bulbs.close();
    }

    /**
     * Package-private and static so CloudAccountTest can import it. The condition is polled every
     * 50 ms and checked before the deadline, so a condition that holds is accepted even after 20
     * s; a timeout throws an AssertionError naming what was awaited.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Returns the first light with exactly that name, or null; a light whose name is still null
     * never matches, because the call is name.equals.
     */
    private Light light(String name) {
        for (Light light : client.getAllLights()) {
            if (name.equals(light.getName())) {
                return light;
            }
        }
        return null;
    }

    /**
     * Returns null when no location of that name holds a group of that name.
     */
    private Group group(String locationName, String groupName) {
        for (Location location : client.getLocations()) {
            for (Group group : location.getGroups()) {
                if (locationName.equals(location.getName()) && groupName.equals(group.getName())) {
                    return group;
                }
            }
        }
        return null;
    }

    private Light discovered(String name) throws InterruptedException {
        // A light can be listed before its state arrives, so the wait also requires a colour,
        // which the state assertions go on to read.
        waitFor(name, () -> light(name) != null && light(name).getColor() != null);
        return light(name);
    }

    @Test
    public void discoversBothBulbsWithTheirState() throws Exception {
        for (String name : new String[]{"Kitchen", "Desk"}) {
            Light light = discovered(name);
            assertEquals(PowerState.ON, light.getPowerState());
            // Brightness is a fraction from 0 to 1 here; each bulb starts on, at full brightness
            // and 3500 kelvin.
            assertEquals(1f, light.getColor().getBrightness(), 0.001f);
            assertEquals(3500, light.getColor().getKelvin());
            // The light's id carries the bulb's serial number, which ties the client's light to
            // the Bulb object.
            assertEquals(bulbs.getBulb(name).getSerial(), light.getID().getSerialNumber());
        }
    }

    @Test
    public void powerOfOneLightAndOfAGroupReachesTheBulbs() throws Exception {
        Light kitchen = discovered("Kitchen");
        Light desk = discovered("Desk");
        Bulb kitchenBulb = bulbs.getBulb("Kitchen");
        Bulb deskBulb = bulbs.getBulb("Desk");

        // await blocks until the bulb has answered, so its power level can be checked straight
        // after.
        kitchen.updatePowerState(PowerState.OFF, null).await();
        assertEquals(0, kitchenBulb.getPowerLevel());
        desk.updatePowerState(PowerState.ON, null).await();
        // 65535 is the bulb's raw level for on, the top of its 16-bit range.
        assertEquals(65535, deskBulb.getPowerLevel());
        kitchen.updatePowerState(PowerState.ON, null).await();

        // Bulbs that no account owns are filed together in the current network.
        Group group = group(CurrentNetwork.CURRENT_NETWORK_NAME, CurrentNetwork.COMBINED_GROUP_NAME);
        // Group membership fills in after discovery, so the test waits for both lights before
        // powering the group.
        waitFor("both in the group", () -> group.getLights().size() == 2);
        assertEquals(MultiDeviceTransactionResult$AggregateResult.SUCCESS_ALL_DEVICES_UPDATED,
                group.getLightTarget().updatePowerState(PowerState.OFF, null).await().getOverallResult());
        assertEquals(0, kitchenBulb.getPowerLevel());
        assertEquals(0, deskBulb.getPowerLevel());
    }

    @Test
    public void colourOfOneLightReachesItsBulb() throws Exception {
        Light kitchen = discovered("Kitchen");
        discovered("Desk");
        // Hue 120 degrees, saturation 0.5, brightness 0.25 and 4000 kelvin.
        kitchen.updateColor(new HSBKColor(120f, 0.5f, 0.25f, 4000), null).await();
        Bulb bulb = bulbs.getBulb("Kitchen");
        // The bulb reports hue as a fraction of the full circle, so 120 degrees becomes 120 / 360,
        // about 0.333.
        assertEquals(120f / 360f, bulb.getColor().getScaledHue(), 0.001f);
        assertEquals(0.5f, bulb.getColor().getScaledSaturation(), 0.001f);
        assertEquals(0.25f, bulb.getColor().getScaledBrightness(), 0.001f);
        assertEquals(4000, bulb.getColor().getKelvin());
        // Desk keeps raw brightness 65535, showing that the change went to Kitchen only.
        assertEquals(65535, bulbs.getBulb("Desk").getColor().getBrightness());
    }

    @Test
    public void renameAndMoveToANewGroupAndLocation() throws Exception {
        Light desk = discovered("Desk");
        Bulb bulb = bulbs.getBulb("Desk");
        desk.updateName("Reading lamp", null).await();
        assertEquals("Reading lamp", bulb.getLabel());

        // A single call creates the group Study inside the new location Home and moves the light
        // into it.
        desk.addToNewGroupInNewLocation("Study", "Home", null).await();
        assertEquals("Study", bulb.getGroupLabel());
        assertEquals("Home", bulb.getLocationLabel());

        // A state the bulb sent before the rename may still come in after it: the name settles.
        waitFor("the client's light shows it", () -> "Study".equals(desk.getGroupName())
                && "Home".equals(desk.getLocationName()) && "Reading lamp".equals(desk.getName()));
    }

    @Test
    public void aBulbThatStoppedAnsweringGivesAFailure() throws Exception {
        Light kitchen = discovered("Kitchen");
        // The bulb no longer replies, so the power update must end without any answer.
        bulbs.getBulb("Kitchen").setAnswering(false);
        assertEquals(MultiDeviceTransactionResult$AggregateResult.FAILURE_NO_DEVICES_RESPONDED,
                kitchen.updatePowerState(PowerState.OFF, null).await().getOverallResult());
        // The power level stays above zero because the off never reached the bulb.
        assertTrue(bulbs.getBulb("Kitchen").getPowerLevel() > 0);
    }
}
