/*
 * Tests the firmware update from the user's side: which lights get an upgrade action or a
 * location-menu entry, the firmware dialog, the intent the app sends to the update service, and
 * how that service shows its stages and stops. Helpers chain: pick opens a light's control screen
 * from the drawer, upgradeFromTheAction clears any prompt already up, taps the action and the
 * dialog's OK, and startedUpdate takes the resulting service start from the application's recorded
 * starts. Because the platform only records that start, each test then runs LifxAndroidOTAService
 * itself through a ServiceController with that intent, following it through watchTheUpdate or the
 * analytics events. Each service is destroyed at the end so its notification can be checked gone.
 */
package com.qualeno.app.controller;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.qualeno.app.Launcher;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;
import com.qualeno.ota.LifxAndroidOTAService;
import com.qualeno.standin.Bulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The firmware update as the app offers it, from the launcher. A light's control screen shows the
 * upgrade action only for a light that is nobody's: one that can be set up (claimed), or one of
 * the first hardware, which the v1 updater serves; for a first-generation bulb whose firmware
 * predates 1.9 (a legacy light) the action opens the firmware dialog. The user's own lights get no
 * action; the location menu offers the update when one of them is old. The update runs through
 * the native updater stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** The first host build LatestFirmwareBuild lists: older than its latest. */
    private static final long OLD_BUILD = 1418703900000000000L;

    /** A signed-in user whose one light, Porch, is a first-generation bulb on firmware 1.5. */
    private static UserHome homeWithAnOldPorchLight() throws Exception {
        // Porch is made product 1 on firmware 1.5 with OLD_BUILD before the app starts.
        return new UserHome(true, bulbs -> {
            Bulb porch = bulbs.getBulb("Porch");
            porch.setProduct(1);
            porch.setFirmware(1, 5, OLD_BUILD);
        }, "Porch");
    }

    /** Opens the drawer and taps the light's row: its control screen opens. */
    private static void pick(MainActivity main, String label) throws InterruptedException {
        // The drawer's lights come from the current location, so the search waits until the main
        // screen has one.
        waitFor("the location on the main screen", () -> main.currentLocationId != null);
        main.drawerLayout.openDrawer(main.lightsDraw);
        ExpandableListView list = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
        View[] row = new View[1];
        waitFor(label + " in the drawer", () -> {
            // Groups are expanded inside the poll, since lights that arrive later can add groups;
            // only child rows count, so a group header with the same text never matches.
            for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                list.expandGroup(i);
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child views are numbered from the first visible row, so the flat position is
                // offset by getFirstVisiblePosition before its type is unpacked.
                long position = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
                if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                        && Screens.texts(list.getChildAt(i)).contains(label)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // The click needs the row's flat position and ID, both read from the list for the view
        // that matched.
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
    }

    /** The upgrade action in the action bar, or null when it is not shown. */
    private static View upgradeAction(MainActivity main) {
        // The action is looked up through the decor view because it sits in the action bar; a view
        // that exists but is not shown counts as absent.
        View action = main.getWindow().getDecorView().findViewById(R.id.finalize);
        return action != null && action.isShown() ? action : null;
    }

    /** The firmware dialog the user has been shown, or null. */
    private static AlertDialog firmwareDialog(MainActivity main) {
        // The dialog is reached through its fragment's tag, so once that fragment is removed this
        // gives null.
        DialogFragment prompt = (DialogFragment) main.getFragmentManager().findFragmentByTag("ota prompt dialog");
        return prompt == null ? null : (AlertDialog) prompt.getDialog();
    }

    /** Taps the old light's upgrade action and the firmware dialog's OK: the update service it starts. */
    private static Intent upgradeFromTheAction(MainActivity main, String label) throws InterruptedException {
        pick(main, label);
        waitFor("the upgrade action", () -> upgradeAction(main) != null);
        // The action must carry the non-animated updating icon, checked by the resource ID the
        // drawable was made from.
        assertEquals(R.drawable.ic_menu_updating_noanim,
                shadowOf(((ImageButton) upgradeAction(main)).getDrawable()).getCreatedFromResId());
        if (firmwareDialog(main) != null) {
            // The list's own prompt, 4 s after it shows an old light, came first: the user puts it off.
            firmwareDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling lets the dismissal remove the prompt's fragment, so the null check that
            // follows holds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(firmwareDialog(main));
        upgradeAction(main).performClick();
        waitFor("the firmware dialog", () -> firmwareDialog(main) != null && firmwareDialog(main).isShowing());
        AlertDialog dialog = firmwareDialog(main);
        // The dialog must offer the update; its OK asks the platform to start the update service.
        assertEquals(main.getString(R.string.updating_available_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return startedUpdate(main.getApplication());
    }

    /** The next start of the update service that the app has asked the platform for. */
    private static Intent startedUpdate(Application app) {
        Intent started;
        // Each call takes the next recorded start off the queue; starts of other services are
        // passed over and dropped, and when none is left the test fails.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (LifxAndroidOTAService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("the update service was not started");
    }

    private static String stage(Context context, int stage) {
        // Quantity 1 with 1 and the stage's text as format arguments gives the notification text
        // of a one-light update at that stage.
        return context.getResources().getQuantityString(R.plurals.updating_notification_content, 1, 1,
                context.getString(stage));
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Watches the update's notification, as it changes, until it tells of the update's end: the
     * texts it showed in turn, and the upload's progress (percent) in turn.
     */
    private static List<String> watchTheUpdate(Context context, List<Integer> progress) throws InterruptedException {
        String uploading = stage(context, R.string.updating_notification_uploading);
        String updated = stage(context, R.string.updating_notification_updated);
        List<String> shown = new ArrayList<>();
        // A 20 s deadline bounds the loop; running past it fails with the texts shown so far.
        long end = System.currentTimeMillis() + 20000;
        // Runs until the last text recorded is the updated stage; an empty list never ends it.
        while (shown.isEmpty() || !shown.get(shown.size() - 1).equals(updated)) {
            assertTrue("the update's end; shown " + shown, System.currentTimeMillis() < end);
            // The notification is read anew on each pass by the service's notification ID.
            Notification notification = shadowOf(notificationManager(context)).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID);
            if (notification == null) {
                // Until the service has LifxService's client and shows its notification.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                String text = String.valueOf(shadowOf(notification).getContentText());
                // Only changes are recorded, so repeated reads of one stage add a single entry.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                    shown.add(text);
                }
                // Every stage but uploading must show an indeterminate bar; the text itself serves
                // as the failure message.
                assertEquals(text, !text.equals(uploading), shadowOf(notification).isIndeterminate());
                int percent = shadowOf(notification).getProgress();
                // Percentages are recorded only while uploading and only when they differ from the
                // last one, so reads of 10, 10 and 25 give [10, 25].
                if (text.equals(uploading) && (progress.isEmpty() || progress.get(progress.size() - 1) != percent)) {
                    progress.add(percent);
                }
            }
            // The 1 ms sleep gives the service's work time to move on between reads.
            Thread.sleep(1);
        }
        return shown;
    }

    @Test
    public void anOldLightOffersTheUpgradeWhichRunsWithItsStagesInTheNotification() throws Exception {
        try (UserHome home = homeWithAnOldPorchLight(); Launcher launcher = new Launcher(home.app)) {
            // Events reported before launch are counted, so later searches look only at what this
            // update adds.
            MixpanelAPI analytics = LifxApplication.getAnalytics(home.app).mixpanel;
            int reported = analytics.getEvents().size();
            MainActivity main = (MainActivity) launcher.launch();
            String porch = home.light("Porch").getID().toString();

            Intent update = upgradeFromTheAction(main, "Porch");
            // The first-generation light goes to the v1 updater in FINALIZE mode, with Porch's ID
            // as its only target.
            assertEquals(LifxAndroidOTAService.OTAUpdater.V1, update.getSerializableExtra(LifxAndroidOTAService.LIFX_OTA_UPDATER));
            assertEquals(LifxAndroidOTAService.UpdateMode.FINALIZE, update.getSerializableExtra(LifxAndroidOTAService.LIFX_OTA_UPDATE_MODE));
            assertEquals(Collections.singletonList(porch), update.getStringArrayListExtra(LifxAndroidOTAService.LIFX_OTA_TARGETS));

            // The platform runs the service; the notification is watched as it changes.
            ServiceController<LifxAndroidOTAService> service = Robolectric.buildService(LifxAndroidOTAService.class, update)
                    .create().startCommand(0, 1);
            String uploading = stage(home.app, R.string.updating_notification_uploading);
            List<Integer> progress = new ArrayList<>();
            List<String> shown = watchTheUpdate(home.app, progress);
            // Only the last five texts are compared, in the order discovering, uploading,
            // finalizing, rebooting, updated; anything shown before discovering is not checked.
            assertEquals(Arrays.asList(stage(home.app, R.string.updating_notification_discovering), uploading,
                    stage(home.app, R.string.updating_notification_finalizing),
                    stage(home.app, R.string.updating_notification_rebooting), stage(home.app, R.string.updating_notification_updated)),
                    shown.subList(shown.size() - 5, shown.size()));
            // More than five distinct percentages, each higher than the one before and ending at
            // 100, show the upload reported its progress in steps.
            assertTrue("progress " + progress, progress.size() > 5);
            for (int i = 1; i < progress.size(); i++) {
                assertTrue("progress " + progress, progress.get(i) > progress.get(i - 1));
            }
            assertEquals(100, (int) progress.get(progress.size() - 1));

            // The start, the light's upgrade and the finish, reported by the app's receiver.
            List<String> ota = new ArrayList<>();
            // Rebuilt on each poll from the events after those counted at launch, keeping names
            // that start with "OTA ", until the finish is among them; the three must then come in
            // exactly this order, with no other OTA event.
            waitFor("the update's reports", () -> {
                ota.clear();
                for (String event : analytics.getEvents().subList(reported, analytics.getEvents().size())) {
                    if (event.startsWith("OTA ")) {
                        ota.add(event);
                    }
                }
                return ota.contains("OTA Finish");
            });
            assertEquals(Arrays.asList("OTA Start", "OTA Light Upgrade", "OTA Finish"), ota);
            // The latest upgrade event's properties sit at the same index in the property list and
            // must read 1.5 before and 1.9 after.
            int upgrade = analytics.getEvents().lastIndexOf("OTA Light Upgrade");
            assertEquals("1.5", analytics.getEventProperties().get(upgrade).getString("fromWifiFirmware"));
            assertEquals("1.9", analytics.getEventProperties().get(upgrade).getString("toWifiFirmware"));

            // The service must have stopped itself; destroy then runs its teardown, after which
            // its notification must be gone.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            assertNull(shadowOf(notificationManager(home.app)).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID));
        }
    }

    @Test
    public void cancelInTheNotificationStopsTheUpdate() throws Exception {
        try (UserHome home = homeWithAnOldPorchLight(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = (MainActivity) launcher.launch();
            Intent update = upgradeFromTheAction(main, "Porch");
            ServiceController<LifxAndroidOTAService> service = Robolectric.buildService(LifxAndroidOTAService.class, update)
                    .create().startCommand(0, 1);
            NotificationManager notifications = notificationManager(home.app);
            String uploading = stage(home.app, R.string.updating_notification_uploading);
            Notification[] shown = new Notification[1];
            // Cancel is taken only once the uploading text shows, so the update is part way
            // through when it is cancelled.
            waitFor("the upload in the notification", () -> {
                shown[0] = shadowOf(notifications).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID);
                return shown[0] != null && uploading.equals(String.valueOf(shadowOf(shown[0]).getContentText()));
            });

            // The user taps Cancel; the platform hands its intent to the running service.
            Notification.Action cancel = shown[0].actions[0];
            assertEquals(home.app.getString(R.string.cancel), cancel.title.toString());
            // The action's intent is recorded as another service start; it is handed to the
            // running service as its second command, with start ID 2.
            cancel.actionIntent.send();
            service.withIntent(startedUpdate(home.app)).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            assertNull(shadowOf(notifications).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID));
            // The update goes no further: nothing more is shown, and it never finishes.
            Thread.sleep(200);
            // Even after 200 ms and an idle main looper, no notification may return.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(notifications).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID));
            // Every broadcast the application has sent is checked, so the finish action sent at
            // any point fails the test.
            for (Intent broadcast : shadowOf(home.app).getBroadcastIntents()) {
                assertNotEquals(LifxAndroidOTAService.LIFX_OTA_FINISH, broadcast.getAction());
            }
        }
    }

    @Test
    public void anUpdateThatCannotStartEndsTheServiceAndItsNotification() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            launcher.launch();
            // The platform restarts a killed update service with no intent: the v2 updater, and no targets.
            ServiceController<LifxAndroidOTAService> service = Robolectric.buildService(LifxAndroidOTAService.class, null)
                    .create().startCommand(0, 1);
            // The service must stop itself with nothing to update; waitFor allows it to do so
            // after startCommand returns.
            waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // Once destroyed, the service may leave no notification behind.
            assertNull(shadowOf(notificationManager(home.app)).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID));
        }
    }

    /** The texts of the location menu, which the drawer's settings action opens. */
    private static List<String> locationMenu(MainActivity main) throws InterruptedException {
        main.drawerLayout.openDrawer(main.lightsDraw);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu is ready only when the fragment tagged "location" exists and its dialog is
        // showing; every text in that dialog's window is returned.
        waitFor("the location menu", () -> main.getFragmentManager().findFragmentByTag("location") != null
                && ((DialogFragment) main.getFragmentManager().findFragmentByTag("location")).getDialog().isShowing());
        return Screens.texts(((DialogFragment) main.getFragmentManager().findFragmentByTag("location"))
                .getDialog().getWindow().getDecorView());
    }

    @Test
    public void lightsWithCurrentFirmwareAreOfferedNoUpgrade() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = (MainActivity) launcher.launch();
            pick(main, "Kitchen");
            // The action bar shows the light's label once its control screen is up.
            waitFor("Kitchen's control screen", () -> "Kitchen".equals(String.valueOf(main.getActionBar().getTitle())));
            // Past the time the list's own prompt would come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(upgradeAction(main));
            assertNull(firmwareDialog(main));
            List<String> menu = locationMenu(main);
            // Help being present shows the menu's texts were read, so the missing update entry is
            // a real absence.
            assertTrue(menu.toString(), menu.contains(main.getString(R.string.location_option_help)));
            assertFalse(menu.contains(main.getString(R.string.location_option_ota)));
        }
    }

    @Test
    public void theLocationMenuUpdatesTheUsersOldSecondGenerationLightThroughTheV2Updater() throws Exception {
        // Porch here is on firmware 2.0 with OLD_BUILD and is registered into Home before launch,
        // making it the user's own light, which gets no upgrade action of its own.
        try (UserHome home = new UserHome(true, bulbs -> bulbs.getBulb("Porch").setFirmware(2, 0, OLD_BUILD), "Porch");
             Launcher launcher = new Launcher(home.app)) {
            Light porch = home.light("Porch");
            UserHome.result(porch.register(null, "Home", null, "Front", "Porch"));
            waitFor("Porch at home", () -> home.client.getLocations().stream()
                    .anyMatch(location -> "Home".equals(location.getName()) && location.getLights().contains(porch)));
            MixpanelAPI analytics = LifxApplication.getAnalytics(home.app).mixpanel;
            int reported = analytics.getEvents().size();
            MainActivity main = (MainActivity) launcher.launch();
            waitFor("the location on the main screen", () -> main.currentLocationId != null);
            String updateLights = main.getString(R.string.location_option_ota);
            locationMenu(main);
            ListView menu = ((AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("location"))
                    .getDialog()).getListView();
            // The entry appears once the app knows the light is old, so it is polled for.
            waitFor("Update lights in the location menu", () -> Screens.texts(menu).contains(updateLights));
            // The loop stops at the first row whose texts hold the entry; the wait above ensures
            // such a row exists.
            int row = 0;
            while (!Screens.texts(menu.getChildAt(row)).contains(updateLights)) {
                row++;
            }
            menu.performItemClick(menu.getChildAt(row), row, menu.getAdapter().getItemId(row));
            waitFor("the firmware dialog", () -> firmwareDialog(main) != null && firmwareDialog(main).isShowing());
            firmwareDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent update = startedUpdate(home.app);
            // The user's light goes to the v2 updater, with Porch's ID as its only target.
            assertEquals(LifxAndroidOTAService.OTAUpdater.V2, update.getSerializableExtra(LifxAndroidOTAService.LIFX_OTA_UPDATER));
            assertEquals(Collections.singletonList(porch.getID().toString()),
                    update.getStringArrayListExtra(LifxAndroidOTAService.LIFX_OTA_TARGETS));

            ServiceController<LifxAndroidOTAService> service = Robolectric.buildService(LifxAndroidOTAService.class, update)
                    .create().startCommand(0, 1);
            // Done when an OTA Finish sits at or after the count taken before launch; the latest
            // upgrade event must then read 2.0 before and 2.1 after.
            waitFor("the update's finish", () -> analytics.getEvents().lastIndexOf("OTA Finish") >= reported);
            int upgrade = analytics.getEvents().lastIndexOf("OTA Light Upgrade");
            assertEquals("2.0", analytics.getEventProperties().get(upgrade).getString("fromWifiFirmware"));
            assertEquals("2.1", analytics.getEventProperties().get(upgrade).getString("toWifiFirmware"));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    @Test
    public void aNobodysLightIsSetUpFromItsUpgradeActionIntoALocationAndGroupOfTheUsers() throws Exception {
        // Porch is left unregistered; Kitchen goes to Home and Desk to Office.
        try (UserHome home = new UserHome(true, bulbs -> { }, "Kitchen", "Desk", "Porch");
             Launcher launcher = new Launcher(home.app)) {
            UserHome.result(home.light("Kitchen").register(null, "Home", null, "Front", "Kitchen"));
            UserHome.result(home.light("Desk").register(null, "Office", null, "Study", "Desk"));
            // Only locations the user owns that hold lights are counted, so the two registrations
            // must both have arrived.
            waitFor("the user's two locations", () -> home.client.getLocations().stream()
                    .filter(location -> location.isOwnedByUser() && !location.getLights().isEmpty()).count() == 2);
            MainActivity main = (MainActivity) launcher.launch();
            pick(main, "Porch");
            waitFor("the upgrade action", () -> upgradeAction(main) != null);
            upgradeAction(main).performClick();
            // For a light nobody owns, the action opens onboarding rather than the firmware
            // dialog.
            OnboardingActivity onboarding = (OnboardingActivity) launcher.follow();

            Spinner locations = (Spinner) onboarding.findViewById(R.id.location);
            // The spinner must hold three entries, with Office at index 1; the other two are not
            // checked.
            waitFor("the user's locations", () -> locations.getAdapter() != null && locations.getCount() == 3);
            assertEquals("Office", locations.getItemAtPosition(1).toString());
            locations.setSelection(1);
            // Idling after choosing Office lets the group spinner follow it, and its selection
            // must then be Study.
            shadowOf(Looper.getMainLooper()).idle();
            Spinner groups = (Spinner) onboarding.findViewById(R.id.group);
            assertEquals("Study", groups.getSelectedItem().toString());
            onboarding.findViewById(R.id.btn_continue).performClick();

            // Polled until a MainActivity other than the one launched earlier is on top.
            waitFor("the main screen", () -> launcher.follow() instanceof MainActivity && launcher.top() != main);
            Bulb porch = home.bulb("Porch");
            // The bulb itself must report Office and Study before the new main screen's title is
            // checked for Office.
            waitFor("Porch in the office", () -> "Office".equals(porch.getLocationLabel()) && "Study".equals(porch.getGroupLabel()));
            waitFor("the office on the main screen", () -> "Office".equals(String.valueOf(launcher.top().getActionBar().getTitle())));
        }
    }
}
