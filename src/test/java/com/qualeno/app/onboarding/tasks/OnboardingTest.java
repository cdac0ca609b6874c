/*
 * Runs bulb set-up end to end: a fresh bulb offering its set-up network, a cloud, and a phone
 * whose Wi-Fi host has Home and Cafe in range. Each test first finds the bulb in the phone's scan
 * results and connects with ConnectDeviceTask, then runs OnboardDeviceTask with a chosen network
 * and password. Both tasks are started through ProgressDialog on a headless Page fragment. The
 * fragment records every callback in order, so a test reads the first report that follows the
 * count it saw before starting.
 */
package com.qualeno.app.onboarding.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.Result;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.DeviceAdapter;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.onboarding.WifiHost;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new bulb set up through OnboardingService and the tasks, as the onboarding pages run them: the
 * phone on its home network, a fresh stand-in bulb offering its set-up network.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** Where the tasks report, as the choose-bulb and connect-Wi-Fi pages do. */
    public static class Page extends Fragment implements ConnectDeviceTask$OnDeviceConnectedListener,
            OnboardDeviceTask$OnDeviceOnboardedListener {
        /**
         * Callbacks in arrival order; run reads them by index, so entries are never removed.
         */
        final List<Object> reports = new ArrayList<>();

        @Override
        public void onDeviceConnected(FreshDevice device) {
            reports.add("not connected");
        }

        @Override
        public void onAccessPointsFound(FreshDevice device, List<AccessPoint> accessPoints) {
            reports.add(accessPoints);
        }

        @Override
        public void onDeviceOnboarded(Light light) {
            reports.add(light);
        }

        @Override
        public void onDeviceOnboardingFailed() {
            reports.add("failed");
        }
    }

    private BulbStandIn bulbs;
    private Bulb bulb;
    private CloudStandIn cloud;
    private Application app;
    private WifiHost wifi;
    private ServiceController<LifxService> lifxService;
    private ServiceController<OnboardingService> onboardingService;
    private Page page;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "New bulb");
        bulb = bulbs.getBulb("New bulb");
        bulb.startFresh("LIFX Bulb");
        bulb.sees("Home", Wifi.Security.WPA2_AES_PSK, "secret");
        bulb.sees("Cafe", Wifi.Security.OPEN, null);
        // The cloud is given the bulbs' port; 56780 is the same port that the cloud client later
        // reaches on 127.0.0.1.
        cloud = CloudStandIn.start(56780, bulbs.getPort());
        app = AppHost.onWifi();
        wifi = new WifiHost(app);
        wifi.inRange("Home", "secret");
        wifi.inRange("Cafe", null);
        // The phone joins Home before either service is created, so both services start with the
        // phone already on the home network.
        wifi.join("Home");
        lifxService = AppHost.startLifxService(app);
        onboardingService = Robolectric.buildService(OnboardingService.class).create();
        wifi.serve(lifxService);
        wifi.serve(onboardingService);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page();
        // The page is added without a container and committed at once, so it is attached to an
        // activity before any task is shown on it.
        activity.getFragmentManager().beginTransaction().add(page, "page").commitNow();
    }

    @After
    public void tearDown() {
        onboardingService.destroy();
        lifxService.destroy();
        cloud.close();
        bulbs.close();
    }

    /**
     * Collects the callback's result into a list, waits until one has arrived, and returns the
     * first.
     */
    private <R extends Result> R result(PendingResult<R> pending) throws InterruptedException {
        List<R> results = new ArrayList<>();
        pending.setResultCallback(results::add);
        wifi.waitFor("a result", () -> !results.isEmpty());
        return results.get(0);
    }

    /** Runs a task as the pages do, and gives what it reported. */
    private Object run(Class<? extends ProgressDialog.ProgressTask<?>> task, Bundle args) throws InterruptedException {
        // Remembering the count first lets run pick out this task's report, even when earlier runs
        // have left theirs in the list.
        int reported = page.reports.size();
        ProgressDialog.show(page, task, args, false);
        wifi.waitFor(task.getSimpleName(), () -> page.reports.size() > reported);
        return page.reports.get(reported);
    }

    /** The new light's set-up network, found in the phone's scan results; the networks the bulb sees. */
    private FreshDevice connectToTheNewBulb() throws InterruptedException {
        // The adapter's own scan receiver is registered by hand and removed once the bulb appears,
        // so later scans cannot change which item sits at index 0.
        DeviceAdapter adapter = new DeviceAdapter(page.getActivity());
        app.registerReceiver(adapter.wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The set-up network comes into range only after the receiver is listening, so the scan
        // that reports it reaches the adapter.
        wifi.inRange("LIFX Bulb", "lifx1234");
        wifi.waitFor("the new bulb", () -> adapter.getCount() == 1);
        app.unregisterReceiver(adapter.wifiScanReceiver);
        FreshDevice device = adapter.getItem(0);

        // The first report expected from the connect task is the list of networks the bulb sees,
        // printed as Cafe then Home.
        assertEquals("[Cafe, Home]", String.valueOf(run(ConnectDeviceTask.class, ConnectDeviceTask.createArgs(device))));
        assertEquals("LIFX Bulb", wifi.getSsid());
        return device;
    }

    @Test
    public void aNewBulbJoinsTheHomeNetworkAndBecomesTheUsers() throws Exception {
        // The user signs up before set-up, so the light can later become theirs; a null error
        // means the sign-up succeeded.
        assertNull(result(lifxService.get().client.getAuthenticationManager().signUp("ada@example.com")).getError());
        FreshDevice device = connectToTheNewBulb();

        Light light = (Light) run(OnboardDeviceTask.class,
                OnboardDeviceTask.createArguments(device, new AccessPoint("Home", Wifi.Security.WPA2_AES_PSK), "secret"));
        assertNotNull(light);
        // After onboarding, the light is reachable over the local network, the bulb has joined
        // Home and the phone is back on Home.
        assertTrue(light.getReachability().isReachableViaLAN());
        assertEquals("Home", bulb.getNetwork());
        assertEquals("Home", wifi.getSsid());

        // As the customise page registers it: a name, in a new group and location.
        assertEquals(Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED,
                result(light.register(null, "Flat", null, "Living room", "Reading lamp")).getResultType());
        wifi.waitFor("the light to be the user's", light::isOwnedByUser);
        assertEquals("Reading lamp", bulb.getLabel());
        // A thread-safe list, because waitFor polls it while the cloud callback fills it.
        List<String> listed = new CopyOnWriteArrayList<>();
        new CloudDeviceService(new AndroidCloudConfiguration(app, "http://127.0.0.1:56780")).getDevices(
                AndroidCloudConfiguration.loadCredentials(app).getToken(), (devices, error) -> {
                    for (CloudDeviceService.CloudDeviceInfo info : devices) {
                        listed.add(info.getSerialNumber());
                    }
                    // The marker is added after every serial, so once it appears the whole list
                    // has arrived; the exact match also shows that no other device was listed.
                    listed.add("end");
                });
        wifi.waitFor("the cloud's device list", () -> listed.contains("end"));
        assertEquals(List.of(bulb.getSerial(), "end"), listed);
    }

    @Test
    public void anOpenNetworkNeedsNoPassword() throws Exception {
        FreshDevice device = connectToTheNewBulb();
        Light light = (Light) run(OnboardDeviceTask.class,
                OnboardDeviceTask.createArguments(device, new AccessPoint("Cafe", Wifi.Security.OPEN), ""));
        assertNotNull(light);
        assertEquals("Cafe", bulb.getNetwork());
        assertEquals("Cafe", wifi.getSsid());
    }

    @Test
    public void aWrongPasswordFailsAndThePhoneGoesBackToTheBulb() throws Exception {
        FreshDevice device = connectToTheNewBulb();
        // A wrong Home password yields the failure report instead of a light.
        assertEquals("failed", run(OnboardDeviceTask.class,
                OnboardDeviceTask.createArguments(device, new AccessPoint("Home", Wifi.Security.WPA2_AES_PSK), "guess")));
        // The bulb keeps its set-up network, and the phone's return to it is waited for rather
        // than asserted at once.
        assertEquals("LIFX Bulb", bulb.getSetupNetwork());
        wifi.waitFor("the phone back on the bulb's network", () -> "LIFX Bulb".equals(wifi.getSsid()));
    }
}
