/*
 * Drives MainActivity with a UserHome and a Launcher after moving Desk into a new Office location.
 * The test switches between locations through the settings list dialog tagged "location", opens
 * and dismisses a light's edit dialog by long press, then picks Help, Feedback, BuyBulbs and
 * Logout and checks what the Launcher records or starts. The list shows the two locations first,
 * then one row per LocationDialog.Option, so an option's row is its ordinal plus two.
 * locationDialog waits for any earlier location fragment to close, so the helpers can be called
 * one after another.
 */
package com.qualeno.app.edit;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.app.store.StoreActivity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A signed-in user with two locations, Home (Kitchen) and Office (Desk): a light's edit dialog
 * from the drawer, and the location dialog's choices.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDialogTest {

    private static String title(MainActivity main) {
        // String.valueOf turns a null title into the text "null" instead of throwing, so the waits
        // can compare it.
        return String.valueOf(main.getActionBar().getTitle());
    }

    /** Opens the drawer's settings: the location dialog, once it lists both locations. */
    private static ListView locationDialog(MainActivity main) throws InterruptedException {
        // Waiting for the previous dialog to close keeps findFragmentByTag from returning the old
        // fragment.
        waitFor("no dialog", () -> main.getFragmentManager().findFragmentByTag("location") == null);
        main.drawerLayout.openDrawer(main.lightsDraw);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor("the location dialog", () -> main.getFragmentManager().findFragmentByTag("location") != null);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("location");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The list is ready once it has two location rows plus one row per option.
        waitFor("both locations listed", () -> list.getAdapter().getCount() == 2 + LocationDialog.Option.VALUES.length);
        return list;
    }

    private static void choose(ListView list, int position) {
        // The click passes a null view but the adapter's item id, so the dialog's listener sees
        // the row's real position and id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static void switchTo(MainActivity main, String name) throws InterruptedException {
        ListView list = locationDialog(main);
        // Rows 0 and 1 are the two locations, and the target is whichever row's name matches.
        choose(list, ((Location) list.getItemAtPosition(0)).getName().equals(name) ? 0 : 1);
        waitFor(name, () -> title(main).equals(name));
    }

    private static void choose(ListView list, LocationDialog.Option option) {
        // Options follow the two location rows, so the option with ordinal 0 is at position 2.
        choose(list, 2 + option.ordinal());
    }

    /** A finger held on the view for a second. */
    static void longPress(MainActivity main, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates; a view at (0, 100) that is 200 wide and
        // 50 tall gives (100, 125).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes with the finger down, long enough for a long-press
        // callback to fire before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The release shares the press's down time, so the two events form one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLightsEditDialogAndTheLocationDialogsSwitchStoreHelpFeedbackAndLogOut() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            // Desk moves to a new group, Study, in a new location, Office, leaving Home with
            // Kitchen.
            UserHome.result(home.light("Desk").addToNewGroupInNewLocation("Study", "Office", null));
            waitFor("the office", () -> home.client.getLocations().stream().anyMatch(l -> "Office".equals(l.getName())));
            MainActivity main = (MainActivity) launcher.launch();
            waitFor("a location shown", () -> title(main).equals("Home") || title(main).equals("Office"));

            // Whichever location shows first, the switches end on Home, so the drawer lists
            // Kitchen.
            String other = title(main).equals("Home") ? "Office" : "Home";
            switchTo(main, other);
            if (other.equals("Office")) {
                switchTo(main, "Home");
            }

            Screens.openDrawer(main);
            ExpandableListView lights = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
            lights.expandGroup(0);
            waitFor("the kitchen in the drawer", () -> Screens.texts(lights).contains("Kitchen"));
            View kitchen = null;
            for (int i = 0; i < lights.getChildCount(); i++) {
                if (Screens.texts(lights.getChildAt(i)).contains("Kitchen")) {
                    kitchen = lights.getChildAt(i);
                }
            }
            longPress(main, kitchen);
            waitFor("the light's edit dialog", () -> main.getFragmentManager().findFragmentByTag("edit light") != null);
            ((DialogFragment) main.getFragmentManager().findFragmentByTag("edit light")).dismiss();

            choose(locationDialog(main), LocationDialog.Option.Help);
            launcher.follow();
            // launcher.outside records intents sent outside the app in order: Help's is at index 0
            // and Feedback's at index 1.
            assertEquals(Intent.ACTION_VIEW, launcher.outside.get(0).getAction());

            choose(locationDialog(main), LocationDialog.Option.Feedback);
            launcher.follow();
            // Feedback's recorded intent carries the email as EXTRA_INTENT, and the email's text
            // must mention Kitchen.
            Intent email = launcher.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, email.getAction());
            assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Kitchen"));

            choose(locationDialog(main), LocationDialog.Option.BuyBulbs);
            assertEquals(StoreActivity.class, launcher.follow().getClass());
            // Going back from the store must return to the same main screen instance.
            assertEquals(main, launcher.back());

            choose(locationDialog(main), LocationDialog.Option.Logout);
            assertEquals(WelcomeActivity.class, launcher.follow().getClass());
            // After logging out, no credentials remain stored for the app.
            assertNull(AndroidCloudConfiguration.loadCredentials(home.app));
        }
    }
}
