/*
 * Drives VacationActivity under Robolectric against two bulbs served by BulbStandIn, checking that
 * picking lights, holding the preview button, and the enable and disable buttons each change the
 * bulbs' waveform. setUp signs in, starts LifxService and creates a location whose two groups each
 * hold one light, then opens the screen on that location's ID. The single test acts on the screen
 * and then polls bulb state through the BulbStandIn, because the effect on the bulbs follows
 * asynchronously. tearDown closes the screen first, then the service, then the bulbs, which is the
 * reverse of the setup order.
 */
package com.qualeno.app.edit;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.qualeno.app.UserLocation;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Vacation mode on the lights of a location of the user's two stand-in bulbs. */
@RunWith(RobolectricTestRunner.class)
public class VacationActivityTest {

    /**
     * Holds the bulbs named Kitchen and Desk on the default port, and its bulb list is what
     * waveforms() inspects.
     */
    private BulbStandIn bulbs;
    private Application app;
    private ServiceController<LifxService> service;
    private ActivityController<VacationActivity> screen;
    private Location home;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        app = AppHost.onWifi();
        UserLocation.signIn(app);
        service = AppHost.startLifxService(app);
        // Home gets the group Downstairs holding Kitchen and the group Upstairs holding Desk, with
        // each light name given before its group.
        home = UserLocation.create(AppHost.bind(app).client, "Home", "Kitchen", "Downstairs", "Desk", "Upstairs");
        // The location goes in the extra as its ID string, and setup() takes the activity through
        // create, start and resume before the test reads it.
        screen = Robolectric.buildActivity(VacationActivity.class, new Intent(app, VacationActivity.class)
                .putExtra(VacationActivity.extraLocation, home.getID().toString())).setup();
    }

    @After
    public void tearDown() {
        // The activity is wound down before the service it talks to is destroyed and before the
        // bulbs are closed.
        screen.pause().stop().destroy();
        service.destroy();
        bulbs.close();
    }

    /**
     * Returns the adapter position of the row whose LightEntity has this name, skipping rows that
     * are not LightEntity; if no row matches, it fails the test with an AssertionError instead of
     * returning -1.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof LightEntity && name.equals(((LightEntity) item).getName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * performItemClick needs the child view, and children are indexed from the first visible row,
     * so subtracting getFirstVisiblePosition turns the adapter position into a child index; idling
     * the main looper then runs whatever the click queued.
     */
    private static void pick(ListView list, String name) {
        int position = position(list, name);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a single touch event at (1, 1), so ACTION_DOWN and ACTION_UP can be sent separately
     * and the preview button stays held during a wait.
     */
    private void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when every bulb matches the wanted state: with running true, each bulb must have a
     * waveform; with running false, none may. A single mismatch returns false, so a mixed state
     * satisfies neither wait.
     */
    private boolean waveforms(boolean running) {
        for (Bulb bulb : bulbs.getBulbs()) {
            if ((bulb.getWaveform() != null) != running) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void picksLightsThenPreviewsEnablesAndDisablesTheWaveform() throws Exception {
        VacationActivity activity = screen.get();
        ListView list = activity.getListView();
        // Each poll idles the main looper so that results delivered to the main thread can fill
        // the adapter; the wait ends at seven rows for this location.
        waitFor("the lights listed", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter() != null && list.getCount() == 7;
        });
        View enable = activity.findViewById(R.id.btn_vacation_enable);
        View disable = activity.findViewById(R.id.btn_vacation_disable);
        View preview = activity.findViewById(R.id.btn_vacation_preview);

        // With nothing picked yet, enable only raises the no-lights toast.
        enable.performClick();
        assertEquals(app.getString(R.string.vacation_no_lights), ShadowToast.getTextOfLatestToast());

        // A light, then a group: together they are all the location's lights.
        pick(list, "Kitchen");
        pick(list, "Upstairs");
        // Picking the Upstairs group also checks its Desk light, and once both of Home's lights
        // are chosen, the Home row is checked too.
        assertTrue(list.isItemChecked(position(list, "Desk")));
        assertTrue(list.isItemChecked(position(list, "Home")));
        assertEquals(2, activity.lightSelection.selectedLights.size());

        // While preview is held down, the waveform runs and enable is disabled; on release the
        // lights are put back and both enable and disable are usable again.
        press(preview, MotionEvent.ACTION_DOWN);
        waitFor("the preview waveform", () -> waveforms(true));
        assertFalse(enable.isEnabled());
        press(preview, MotionEvent.ACTION_UP);
        waitFor("the lights put back", () -> waveforms(false));
        assertTrue(enable.isEnabled() && disable.isEnabled());

        // Enabling starts the waveform on the picked bulbs and shows an alert titled
        // vacation_enabled; disable then stops it, and the latest dialog is titled
        // vacation_disabled.
        enable.performClick();
        waitFor("the vacation waveform", () -> waveforms(true));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.vacation_enabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        disable.performClick();
        waitFor("vacation mode off", () -> waveforms(false));
        assertEquals(app.getString(R.string.vacation_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
