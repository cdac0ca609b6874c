package com.qualeno.ota;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.qualeno.app.util.LatestFirmwareBuild;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.ota.v1.LifxAndroidOTAv1;
import com.qualeno.ota.v2.LifxAndroidOTAv2;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A firmware update of a stand-in bulb with old firmware, started as the firmware dialog starts
 * it, through the native updater stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LifxAndroidOTAServiceTest {

    /** The first host build LatestFirmwareBuild lists: older than its latest. */
    private static final long OLD_BUILD = 1418703900000000000L;

    private BulbStandIn bulbs;
    private Bulb bulb;
    private Application app;
    private ServiceController<LifxService> lifxService;
    private ServiceController<LifxAndroidOTAService> otaService;
    private Client client;
    private final List<LifxAndroidOTAUpdater$Status> statuses = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final LifxAndroidOTABroadcastReceiver.OnOTABroadcastListener listener = statuses::add;
    private final LifxAndroidOTABroadcastReceiver statusReceiver = new LifxAndroidOTABroadcastReceiver(listener);

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Porch");
        bulb = bulbs.getBulb("Porch");
        app = AppHost.onWifi();
        statusReceiver.register(app);
        IntentFilter filter = new IntentFilter(LifxAndroidOTAService.LIFX_OTA_START);
        filter.addAction(LifxAndroidOTAService.LIFX_OTA_LIGHT_UPGRADE);
        filter.addAction(LifxAndroidOTAService.LIFX_OTA_FINISH);
        // As the app's OTABroadcastReceiver, registered for the same actions.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        if (otaService != null) {
            otaService.destroy();
        }
        statusReceiver.unregister(app);
        lifxService.destroy();
        bulbs.close();
    }

    /** Discovers the bulb and starts the update service as the firmware dialog's OK does. */
    private LifxAndroidOTAService startAsTheDialog() throws Exception {
        lifxService = AppHost.startLifxService(app);
        LifxService.bind(app, new LifxService.OnBindListener() {
            @Override
            public void onServiceBound(LifxService service) {
                client = service.client;
            }

            @Override
            public void onServiceUnbound() {
            }
        });
        waitFor("the bulb's firmware", () -> client != null && client.getAllLights().size() == 1
                && client.getAllLights().iterator().next().getWifiFirmwareVersion() != null);
        boolean otaV1Needed = false;
        for (Light light : client.getAllLights()) {
            if (light.getReachability().isReachable()) {
                otaV1Needed |= light.supportsOTAv1();
            }
        }
        ArrayList<String> targets = new ArrayList<>();
        for (Light light : client.getAllLights()) {
            if (light.getReachability().isReachableViaLAN()
                    && (otaV1Needed ? light.supportsOTAv1() : LatestFirmwareBuild.isUpToDate(light))) {
                targets.add(light.getID().toString());
            }
        }
        assertEquals(1, targets.size());
        Intent intent = new Intent(app, LifxAndroidOTAService.class)
                .putExtra("com.qualeno.ota.UPDATE_MODE", LifxAndroidOTAService.UpdateMode.FINALIZE)
                .putExtra("com.qualeno.ota.OTA_UPDATER",
                        otaV1Needed ? LifxAndroidOTAService.OTAUpdater.V1 : LifxAndroidOTAService.OTAUpdater.V2)
                .putStringArrayListExtra("com.qualeno.ota.TARGETS", targets);
        otaService = Robolectric.buildService(LifxAndroidOTAService.class, intent).create().startCommand(0, 1);
        return otaService.get();
    }

    private LifxAndroidOTAUpdater$Status$Stage lastStage() {
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1).getStage();
    }

    private List<LifxAndroidOTAUpdater$Status$Stage> stages() {
        List<LifxAndroidOTAUpdater$Status$Stage> stages = new ArrayList<>();
        for (LifxAndroidOTAUpdater$Status status : statuses) {
            if (stages.isEmpty() || stages.get(stages.size() - 1) != status.getStage()) {
                stages.add(status.getStage());
            }
        }
        return stages;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs an update to its end and checks what the screens and the receiver are told. */
    private void assertUpdated(String from, String to) throws Exception {
        waitFor("the update's end", () -> lastStage() == LifxAndroidOTAUpdater$Status$Stage.UPDATED);
        assertEquals(Arrays.asList(LifxAndroidOTAUpdater$Status$Stage.DISCOVERING, LifxAndroidOTAUpdater$Status$Stage.UPLOADING,
                LifxAndroidOTAUpdater$Status$Stage.FINALIZING, LifxAndroidOTAUpdater$Status$Stage.REBOOTING,
                LifxAndroidOTAUpdater$Status$Stage.UPDATED), stages());
        float progress = 0;
        int steps = 0;
        for (LifxAndroidOTAUpdater$Status status : statuses) {
            if (status.getStage() == LifxAndroidOTAUpdater$Status$Stage.UPLOADING) {
                assertTrue(status.getProgress() >= progress);
                steps += status.getProgress() > progress ? 1 : 0;
                progress = status.getProgress();
            }
            assertEquals(Arrays.asList(client.getAllLights().iterator().next().getID().toString()), status.getTargets());
        }
        assertTrue("progress in steps: " + steps, steps > 5);
        assertEquals(1.0f, progress, 0.001f);
        assertEquals(1.0f, statuses.get(statuses.size() - 1).getProgress(), 0.001f);

        waitFor("the finish broadcast", () -> broadcasts.size() == 3);
        assertEquals(Arrays.asList(LifxAndroidOTAService.LIFX_OTA_START, LifxAndroidOTAService.LIFX_OTA_LIGHT_UPGRADE,
                LifxAndroidOTAService.LIFX_OTA_FINISH), actions());
        Intent upgrade = broadcasts.get(1);
        assertEquals(from, upgrade.getStringExtra("fromWifiFirmware"));
        assertEquals(to, upgrade.getStringExtra("toWifiFirmware"));
        assertEquals(from, upgrade.getStringExtra("fromMeshFirmware"));
        assertEquals(to, upgrade.getStringExtra("toMeshFirmware"));
        assertEquals("1", upgrade.getStringExtra("toMeshVendorId"));
        assertTrue(shadowOf(otaService.get()).isStoppedBySelf());
    }

    @Test
    public void anOldBulbIsUpdatedThroughTheV2Updater() throws Exception {
        bulb.setFirmware(2, 0, OLD_BUILD);
        LifxAndroidOTAService service = startAsTheDialog();
        waitFor("the updater", () -> service._updater != null);
        assertTrue(service._updater instanceof LifxAndroidOTAv2);
        assertUpdated("2.0", "2.1");
    }

    @Test
    public void anOldFirstBulbIsUpdatedThroughTheV1Updater() throws Exception {
        bulb.setProduct(1);
        bulb.setFirmware(1, 5, OLD_BUILD);
        LifxAndroidOTAService service = startAsTheDialog();
        Light light = client.getAllLights().iterator().next();
        assertTrue(LifxAndroidOTAv1.isCompatibleHardware(light));
        waitFor("the updater", () -> service._updater != null);
        assertTrue(service._updater instanceof LifxAndroidOTAv1);
        assertUpdated("1.5", "1.9");
    }

    @Test
    public void cancelFromTheNotificationStopsTheUpdate() throws Exception {
        bulb.setFirmware(2, 0, OLD_BUILD);
        LifxAndroidOTAService service = startAsTheDialog();
        waitFor("the upload", () -> lastStage() == LifxAndroidOTAUpdater$Status$Stage.UPLOADING
                && statuses.get(statuses.size() - 1).getProgress() > 0);
        // The notification's cancel action, as OTANotificationCreator builds it.
        otaService.withIntent(new Intent(app, LifxAndroidOTAService.class)
                .setAction("com.qualeno.ota.CANCEL_ACTION")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        otaService.destroy();
        otaService = null;
        waitFor("the stopped status", () -> lastStage() == LifxAndroidOTAUpdater$Status$Stage.INACTIVE);
        int told = statuses.size();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(told, statuses.size());
        assertEquals(Arrays.asList(LifxAndroidOTAService.LIFX_OTA_START), actions());
    }
}
