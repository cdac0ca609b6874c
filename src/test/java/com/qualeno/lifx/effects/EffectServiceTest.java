/*
 * Starts each effect through EffectService on the combined group of the two bulbs of BulbStandIn,
 * waits until both bulbs show its mark, stops it, and checks what is left on the bulbs. setUp runs
 * in a fixed order: bulbs first, then Wi-Fi, LifxService, EffectService, then it waits for the
 * client and for a group of two, and last it registers the receiver. Stops happen either through
 * setEffect with null or through the stop broadcast, which the receiver counts. Afterwards most
 * tests expect the Kitchen bulb at full brightness and zero saturation.
 */
package com.qualeno.lifx.effects;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualeno.app.effects.BaseEffect;
import com.qualeno.app.effects.CandleEffect;
import com.qualeno.app.effects.MusicVisualizerEffect;
import com.qualeno.app.effects.RandomEffect;
import com.qualeno.app.effects.StrobeEffect;
import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Location;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Effects run through EffectService on the group of two stand-in bulbs, and stop. */
@RunWith(RobolectricTestRunner.class)
public class EffectServiceTest {

    private BulbStandIn bulbs;
    private Application app;
    private ServiceController<LifxService> lifxService;
    private ServiceController<EffectService> effectService;
    private EffectService service;
    private Group group;
    /**
     * A new test instance starts this at 0, and stopByBroadcast waits for exactly 1, so each test
     * may send at most one stop broadcast.
     */
    private final AtomicInteger stopped = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        app = AppHost.onWifi();
        lifxService = AppHost.startLifxService(app);
        effectService = Robolectric.buildService(EffectService.class).create();
        service = effectService.get();
        // The service's client is set outside this thread, so the test polls for it instead of
        // reading it at once.
        waitFor("the client", () -> service.client != null);
        List<Location> locations = service.client.getLocations();
        // The last location is cast to CurrentNetwork, so setUp fails with a ClassCastException if
        // another kind of location comes last.
        group = ((CurrentNetwork) locations.get(locations.size() - 1)).getCombinedGroup();
        // Without this wait the effect could start with only one bulb in the group, and the
        // per-bulb waits below would time out.
        waitFor("both bulbs in the group", () -> group.getLights().size() == 2);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped.incrementAndGet();
            }
        }, new IntentFilter("com.qualeno.EffectService.stopped"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse order of setUp, and the bulbs close last.
        effectService.destroy();
        lifxService.destroy();
        bulbs.close();
    }

    /** As the effect list does: the effect attached to the screen, the service runs a copy. */
    private BaseEffect start(BaseEffect effect) {
        effect.attach(app);
        BaseEffect running = (BaseEffect) effect.copy();
        // The service receives the copy, not the attached effect, and assertSame checks that it
        // keeps that exact instance rather than making another.
        service.setEffect(group.getLightTarget(), running, true);
        assertSame(running, service.getEffect(group.getLightTarget()));
        return running;
    }

    private void stopByBroadcast() throws InterruptedException {
        EffectService.sendStopBroadcast(app, null, null);
        waitFor("the stopped broadcast", () -> stopped.get() == 1);
        // After the broadcast the service must hold no effect for the group target.
        assertNull(service.getEffect(group.getLightTarget()));
    }

    private static int brightness(Bulb bulb) {
        return bulb.getColor().getBrightness();
    }

    private void assertUnchangedAfterStop() throws InterruptedException {
        Bulb kitchen = bulbs.getBulb("Kitchen");
        // First waits for the colour to return, then sleeps so that a late frame from the effect
        // would overwrite it, then checks again.
        waitFor("the colour put back", () -> brightness(kitchen) == 65535 && kitchen.getColor().getSaturation() == 0);
        Thread.sleep(700);
        assertEquals(65535, brightness(kitchen));
        assertEquals(0, kitchen.getColor().getSaturation());
    }

    @Test
    public void candleFlickersBothBulbsUntilStopped() throws Exception {
        start(new CandleEffect());
        for (Bulb bulb : bulbs.getBulbs()) {
            // Any brightness under 65535 counts as a flicker.
            waitFor("a flicker on " + bulb.getLabel(), () -> brightness(bulb) < 65535);
        }
        // Stops the candle through the service directly instead of the broadcast, so no broadcast
        // is counted in this test.
        service.setEffect(group.getLightTarget(), null, true);
        assertNull(service.getEffect(group.getLightTarget()));
        assertUnchangedAfterStop();
    }

    @Test
    public void randomColoursBothBulbsUntilTheStopBroadcast() throws Exception {
        start(new RandomEffect());
        for (Bulb bulb : bulbs.getBulbs()) {
            waitFor("a colour on " + bulb.getLabel(), () -> bulb.getColor().getSaturation() == 65535);
        }
        stopByBroadcast();
        assertUnchangedAfterStop();
    }

    @Test
    public void strobePulsesBothBulbsUntilTheStopBroadcast() throws Exception {
        start(new StrobeEffect());
        for (Bulb bulb : bulbs.getBulbs()) {
            waitFor("a strobe on " + bulb.getLabel(), () -> bulb.getWaveform() == LightDevice.Waveform.PULSE);
        }
        stopByBroadcast();
        for (Bulb bulb : bulbs.getBulbs()) {
            // The strobe's end is judged by the waveform being cleared, not by the colour.
            waitFor("the strobe ended on " + bulb.getLabel(), () -> bulb.getWaveform() == null);
        }
    }

    @Test
    public void musicVisualizerFollowsTheSilenceUntilTheStopBroadcast() throws Exception {
        start(new MusicVisualizerEffect());
        for (Bulb bulb : bulbs.getBulbs()) {
            // With no sound the visualizer is expected to drive both bulbs to brightness 0 at full
            // saturation.
            waitFor("silence on " + bulb.getLabel(), () -> brightness(bulb) == 0 && bulb.getColor().getSaturation() == 65535);
        }
        stopByBroadcast();
        assertUnchangedAfterStop();
    }
}
