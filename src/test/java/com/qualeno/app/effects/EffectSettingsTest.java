/*
 * Runs the first effect that EffectsAdapter lists, a CandleEffect, on the combined group of two
 * bulbs served by BulbStandIn through EffectService. It then lowers the flicker amount from the
 * effect's settings dialog and resets it, checking the stored preference, the shown value and the
 * bulbs' brightness after each change. setUp starts the bulbs, LifxService, EffectService and a
 * plain Activity, and tearDown stops them in reverse order. The effect list is built in the test
 * itself: a new ListView holds the adapter and becomes the activity's content.
 */
package com.qualeno.app.effects;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.EffectService;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A candle runs on two stand-in bulbs while its settings are changed and reset from the effect list. */
@RunWith(RobolectricTestRunner.class)
public class EffectSettingsTest {

    private BulbStandIn bulbs;
    private Application app;
    private ServiceController<LifxService> lifxService;
    private ServiceController<EffectService> effectService;
    private ActivityController<Activity> screen;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        app = AppHost.onWifi();
        lifxService = AppHost.startLifxService(app);
        effectService = Robolectric.buildService(EffectService.class).create();
        screen = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        effectService.destroy();
        lifxService.destroy();
        bulbs.close();
    }

    /**
     * True when every bulb's brightness equals the given value; one differing bulb returns false,
     * so !allAt(65535) holds as soon as any single bulb is below 65535.
     */
    private boolean allAt(int brightness) {
        for (Bulb bulb : bulbs.getBulbs()) {
            if (bulb.getColor().getBrightness() != brightness) {
                return false;
            }
        }
        return true;
    }

    /**
     * Taps at x and half the view's height with a DOWN, then an UP 50 ms later by event time; the
     * test relies on a tap at x 0 moving the SeekBar to its lowest value.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRunningCandleFollowsItsFlickerSettingAndItsReset() throws Exception {
        EffectService service = effectService.get();
        // The last reported location is cast to CurrentNetwork, and the wait for two lights in its
        // combined group makes sure both bulbs are in it before the effect targets it.
        List<Location> locations = AppHost.bind(app).client.getLocations();
        Group group = ((CurrentNetwork) locations.get(locations.size() - 1)).getCombinedGroup();
        waitFor("both bulbs", () -> group.getLights().size() == 2);

        Activity activity = screen.get();
        ListView effects = new ListView(activity);
        EffectsAdapter adapter = new EffectsAdapter(activity, true);
        effects.setAdapter(adapter);
        // The list is put in the window and the looper idled so that getChildAt returns laid-out
        // rows later on.
        activity.setContentView(effects);
        shadowOf(Looper.getMainLooper()).idle();

        // As the effect list does: the service runs a copy of the listed effect.
        BaseEffect candle = adapter.getItem(0);
        assertEquals(CandleEffect.class, candle.getClass());
        // The wait for any bulb below 65535 shows that the running candle has begun changing the
        // bulbs.
        service.setEffect(group.getLightTarget(), candle.copy(), true);
        waitFor("a flicker", () -> !allAt(65535));

        // Opens the candle row's settings dialog; the flicker amount is the dialog list's second
        // row, and its title is checked before the row is used.
        effects.getChildAt(0).findViewById(R.id.btn_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView settings = (ListView) dialog.findViewById(android.R.id.list);
        View amountRow = settings.getChildAt(1);
        assertEquals(app.getString(R.string.effect_candle_amount_title),
                ((TextView) amountRow.findViewById(android.R.id.text1)).getText().toString());

        // Dragged to the left end, the flicker amount is 0: the candle burns steady.
        SeekBar amount = (SeekBar) amountRow.findViewById(R.id.seek_bar);
        // The setting is stored in the default shared preferences under the effect's class name
        // plus ".Amount", and -1 is read while the key is absent. The waits then show the value
        // stored, then shown as 0 percent, then every bulb steady at 65535.
        tap(amount, 0);
        waitFor("the stored setting", () -> PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(CandleEffect.class.getName() + ".Amount", -1) == 0);
        assertEquals(app.getString(R.string.effect_setting_format_percent, 0),
                ((TextView) amountRow.findViewById(R.id.value)).getText().toString());
        waitFor("a steady light", () -> allAt(65535));

        // Reset removes the key instead of writing a value, after which the row shows 35 percent
        // and the bulbs flicker again.
        dialog.findViewById(R.id.btn_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(CandleEffect.class.getName() + ".Amount"));
        assertEquals(app.getString(R.string.effect_setting_format_percent, 35),
                ((TextView) settings.getChildAt(1).findViewById(R.id.value)).getText().toString());
        waitFor("the flicker back", () -> !allAt(65535));
        // Clearing the effect with null stops the candle before tearDown destroys the services.
        service.setEffect(group.getLightTarget(), null, true);
    }
}
