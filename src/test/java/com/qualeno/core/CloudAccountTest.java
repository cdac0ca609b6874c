/*
 * Runs account jobs of the core Client against CloudStandIn and one bulb named Porch: sign-up,
 * password reset and sign-in, claiming and unclaiming the bulb, control through the cloud alone,
 * and schedules. The cloud is started knowing the bulbs' port, and the configuration store points
 * the client at the cloud's port and keeps its key store under target. result turns each
 * PendingResult into a value within 20 seconds, and claim chains sign-up, LAN discovery and
 * registration for the two tests that need an owned bulb. tearDown disconnects whichever client
 * the field holds, then closes the cloud and the bulbs.
 */
package com.qualeno.core;

import static com.qualeno.core.ClientLanTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualeno.core.auth.CloudAuthenticationManager;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.cloud.CloudDeviceService.CloudDeviceInfo;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Light.LightRegistrationResult;
import com.qualeno.core.entity.Light.LightUnregisterResult;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.Result;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.entity.scheduling.ScheduleManager;
import com.qualeno.core.model.PowerState;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A new user's account jobs through the client, against the cloud stand-in and a stand-in bulb. */
public class CloudAccountTest {

    /**
     * Every test that signs up uses this address; signing up with it a second time must fail.
     */
    private static final String EMAIL = "ada@example.com";

    private CloudStandIn cloud;
    private BulbStandIn bulbs;
    private DefaultConfigurationStore store;
    private Client client;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Porch");
        // The cloud's actual port is read back with getPort for the store's URL rather than being
        // fixed here.
        cloud = CloudStandIn.start(0, bulbs.getPort());
        // The anonymous subclass changes only the key store path, keeping the file in the build's
        // target directory.
        store = new DefaultConfigurationStore("http://127.0.0.1:" + cloud.getPort()) {
            @Override
            public String getKeyStorePath() {
                return "target/key_store";
            }
        };
        client = new Client(store);
    }

    @After
    public void tearDown() {
        client.disconnect();
        cloud.close();
        bulbs.close();
    }

    /** The result, failing after a while rather than waiting for ever. */
    static <R extends Result> R result(PendingResult<R> pending) throws InterruptedException {
        // The callback may run on another thread or even inside setResultCallback; either way the
        // queue holds the result. poll waits up to 20 seconds and returns null on timeout, which
        // assertNotNull reports as "no result".
        BlockingQueue<R> results = new LinkedBlockingQueue<>();
        pending.setResultCallback(results::add);
        R result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    private CloudError signUp(String email) throws InterruptedException {
        // Null means the sign-up succeeded; otherwise the cloud's error comes back.
        return result(client.getAuthenticationManager().signUp(email)).getError();
    }

    /** The account's devices as the cloud lists them now. */
    private List<CloudDeviceInfo> cloudDevices() throws InterruptedException {
        BlockingQueue<List<CloudDeviceInfo>> lists = new LinkedBlockingQueue<>();
        // Uses the token of the credentials now in the store, so it lists the devices of whichever
        // account signed in last.
        new CloudDeviceService(store).getDevices(store.retrieveCredentials().getToken(),
                (devices, error) -> lists.add(devices != null ? devices : new ArrayList<>()));
        // poll returns null after 20 seconds, and a failed call has already been turned into an
        // empty list, so an error looks the same as an account with no devices.
        return lists.poll(20, TimeUnit.SECONDS);
    }

    /** Signs up, finds the bulb on the LAN and claims it for the new account. */
    private Light claim(Bulb bulb) throws InterruptedException {
        assertNull(signUp(EMAIL));
        client.setLANEnabled(true);
        // The id is built from the bulb's serial with the default site id, and the wait shows that
        // the client files the discovered light under that same id.
        LUID id = LUID.createDeviceLUIDWithDefaultSiteID(bulb.getSerial());
        waitFor("the bulb", () -> client.getLight(id) != null);
        Light light = client.getLight(id);
        // The location Home, group Front and label Porch lamp given here are what
        // claimAndUnclaimABulb reads back from the bulb.
        assertEquals(LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED,
                result(light.register(null, "Home", null, "Front", "Porch lamp")).getResultType());
        // Waiting for the bulb's cloud link lets a caller go straight on to the cloud side.
        waitFor("the bulb's cloud link", bulb::isWanActive);
        return light;
    }

    @Test
    public void signUpForgottenPasswordAndSignIn() throws Exception {
        CloudAuthenticationManager auth = client.getAuthenticationManager();
        assertNull(signUp(EMAIL));
        assertEquals(EMAIL, auth.getEmailAddress());
        // A second sign-up with the same address must fail with the error code the cloud gives for
        // it.
        assertEquals(1003, signUp(EMAIL).code);

        assertNull(result(auth.resetPassword(EMAIL)).getError());
        // The reset token is read straight from the cloud and used to set the password that the
        // later sign-in uses.
        assertTrue(cloud.resetPassword(cloud.getPasswordResetToken(EMAIL), "secret"));

        // Clearing both the credentials and the stored device list means the final wait can pass
        // only once the sign-in has stored the list again.
        auth.clearCredentials();
        store.storeUserDevices(null);
        CloudError wrong = result(auth.authenticate(EMAIL, "guess")).getError();
        assertNotNull(wrong);
        // A null throwable shows that the cloud refused the wrong password, as opposed to a
        // failure that came from an exception.
        assertNull(wrong.throwable);
        assertFalse(auth.isAuthenticated());

        assertNull(result(auth.authenticate(EMAIL, "secret")).getError());
        assertEquals(EMAIL, auth.getEmailAddress());
        // No bulb was claimed in this test, so the stored device list becomes an empty JSON array.
        waitFor("the device list", () -> "[]".equals(store.retrieveUserDevices()));
    }

    @Test
    public void claimAndUnclaimABulb() throws Exception {
        Bulb bulb = bulbs.getBulb("Porch");
        Light light = claim(bulb);
        assertEquals("Porch lamp", bulb.getLabel());
        assertEquals("Front", bulb.getGroupLabel());
        assertEquals("Home", bulb.getLocationLabel());
        // Registration gives the bulb the account's id, as bytes, for its owner.
        assertArrayEquals(client.getAccountID().toBytes(), bulb.getOwnerId());
        assertEquals(CloudStandIn.SHARD_HOST, bulb.getWanHost());
        assertNotNull(bulb.getWanKey());

        // The cloud lists the claimed bulb first, with its serial, registration time, owner and
        // label.
        CloudDeviceInfo listed = cloudDevices().get(0);
        assertEquals(bulb.getSerial(), listed.getSerialNumber());
        assertNotNull(listed.getRegisteredAt());
        assertEquals(client.getAccountID(), new LUID(listed.getState().getOwner().getLuid()));
        assertEquals("Porch lamp", listed.getState().getLabel());

        assertEquals(LightUnregisterResult.ResultType.SUCCESS, result(light.unregister()).getResultType());
        assertArrayEquals(new byte[16], bulb.getOwnerId());
        // The empty cloud list is backed up by the owner check above, because cloudDevices turns a
        // failed listing into an empty list too.
        assertTrue(cloudDevices().isEmpty());
    }

    @Test
    public void controlThroughTheCloudWithTheLanOff() throws Exception {
        Bulb bulb = bulbs.getBulb("Porch");
        claim(bulb);
        // The old client is disconnected before the field is replaced, and tearDown then
        // disconnects the new one. The new client reads the same store, so it starts with the
        // credentials that claim left there.
        client.disconnect();

        // The same user away from home, with the LAN off.
        client = new Client(store);
        client.setLANEnabled(false);
        // Exactly one light, reachable through the cloud and not the LAN, shows that the client
        // reached the bulb only through the account.
        waitFor("the bulb through the cloud alone", () -> client.getAllLights().size() == 1
                && client.getAllLights().iterator().next().getReachability().isReachableViaCloud()
                && !client.getAllLights().iterator().next().getReachability().isReachableViaLAN());
        Light light = client.getAllLights().iterator().next();
        // result waits for each update to finish, so the bulb's power level can be checked right
        // after.
        result(light.updatePowerState(PowerState.OFF, null));
        assertEquals(0, bulb.getPowerLevel());
        result(light.updatePowerState(PowerState.ON, null));
        assertEquals(65535, bulb.getPowerLevel());

        // Another account gets no token for it, and its claim fails.
        assertNull(signUp("bob@example.com"));
        assertEquals(LightRegistrationResult.ResultType.FAILURE_CLOUD_TOKEN_GENERATION_FAILED,
                result(light.register(null, "Flat", null, "Hall", "Mine")).getResultType());
    }

    @Test
    public void schedulesAreKeptAndTheListFollows() throws Exception {
        assertNull(signUp(EMAIL));
        // Each listener call adds one word to the queue, so every poll below checks which event
        // came next; a wrong event, or null after 20 seconds, fails the test.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        client.setScheduleUpdateListener(new ScheduleManager.OnScheduleUpdatedListener() {
            public void onSchedulesUpdated() { events.add("loaded"); }
            public void onCreateSuccess() { events.add("created"); }
            public void onCreateFailed() { events.add("create failed"); }
            public void onEditSuccess() { events.add("edited"); }
            public void onEditFailed() { events.add("edit failed"); }
            public void onDeleteSuccess() { events.add("deleted"); }
            public void onDeleteFailed() { events.add("delete failed"); }
        });

        Schedule wake = ScheduleManager.obtainSchedule();
        wake.setLabel("Wake");
        // Targets the client's first location; the selector id this gives is compared again after
        // the reload below.
        wake.setTarget(client.getLocations().get(0));
        wake.setOperation(Schedule.Operation.POWER_ON);
        wake.setDuration(60);
        wake.setTime("07:00");
        wake.setDays(EnumSet.of(Schedule.WeekDay.MONDAY, Schedule.WeekDay.FRIDAY));
        client.saveSchedule(wake);
        assertEquals("created", events.poll(20, TimeUnit.SECONDS));
        // The created schedule is read back from the client rather than taken from the local
        // object, and only that copy is checked for an id.
        Schedule created = client.getSchedules().iterator().next();
        assertNotNull(created.getId());

        created.setEnabled(false);
        created.setTime("06:30");
        created.setDays(EnumSet.of(Schedule.WeekDay.SATURDAY));
        // Saving a schedule that already has an id must produce an edit event, not a create.
        client.saveSchedule(created);
        assertEquals("edited", events.poll(20, TimeUnit.SECONDS));
        // Reloading means the fields checked next come from the fetched list rather than from the
        // edited object.
        client.loadSchedules();
        assertEquals("loaded", events.poll(20, TimeUnit.SECONDS));
        Schedule loaded = client.getSchedule(created.getId());
        assertFalse(loaded.isEnabled());
        assertEquals("06:30", loaded.getTime());
        assertEquals(EnumSet.of(Schedule.WeekDay.SATURDAY), loaded.getDays());
        assertEquals("Wake", loaded.getLabel());
        assertEquals(wake.getSelectorID(), loaded.getSelectorID());

        client.deleteSchedule(loaded);
        assertEquals("deleted", events.poll(20, TimeUnit.SECONDS));
        client.loadSchedules();
        assertEquals("loaded", events.poll(20, TimeUnit.SECONDS));
        // After the delete and a reload, the client holds no schedules at all.
        assertTrue(client.getSchedules().isEmpty());
    }
}
