/*
 * Runs the whole onboarding flow with a fresh bulb served by BulbStandIn, a CloudStandIn, and a
 * WifiHost that puts the phone on the Home network and serves both services. Each test must call
 * homeNetworkWithPassword first, because it creates everything that tearDown closes.
 * toTheCustomisePage then takes the launcher through the login, bulb and network pages with a
 * typed password. The first test goes on to make a new location and group, name the bulb, and
 * check the bulb's network, labels and the main screen. The second checks only that a password
 * with outer spaces still puts the bulb on Home.
 */
package com.qualeno.app.onboarding;

import static com.qualeno.app.onboarding.Pages.enter;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.onboarding.customise.CustomiseFragment;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.onboarding.WifiHost;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * A new user with a new bulb, still unset (a fresh stand-in bulb offering its set-up network), on
 * the phone's home network: from the welcome screen through every onboarding page to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardTest {

    private BulbStandIn bulbs;
    private Bulb bulb;
    private CloudStandIn cloud;
    private WifiHost wifi;
    private ServiceController<LifxService> lifxService;
    private ServiceController<OnboardingService> onboardingService;
    private Launcher launcher;

    /** The new bulb sees the home network, guarded by the given password, as the phone does. */
    private void homeNetworkWithPassword(String homePassword) throws Exception {
        // The bulb starts fresh on its set-up network and is given Home with this password; the
        // tests then type the same string and expect the bulb on Home.
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "New bulb");
        bulb = bulbs.getBulb("New bulb");
        bulb.startFresh("LIFX Bulb");
        bulb.sees("Home", Wifi.Security.WPA2_AES_PSK, homePassword);
        // The cloud is pointed at the bulbs' port.
        cloud = CloudStandIn.start(CloudStandIn.DEFAULT_PORT, bulbs.getPort());
        Application app = AppHost.onWifi();
        // The phone side gets the same network and password and joins it before the services
        // start.
        wifi = new WifiHost(app);
        wifi.inRange("Home", homePassword);
        wifi.join("Home");
        lifxService = AppHost.startLifxService(app);
        onboardingService = Robolectric.buildService(OnboardingService.class).create();
        // Both services are handed to WifiHost, and this class uses WifiHost's waitFor for all its
        // waits.
        wifi.serve(lifxService);
        wifi.serve(onboardingService);
        launcher = new Launcher(app);
    }

    @After
    public void tearDown() {
        // The launcher closes first, then the services, then the cloud, and the bulbs it points at
        // go last.
        launcher.close();
        onboardingService.destroy();
        lifxService.destroy();
        cloud.close();
        bulbs.close();
    }

    /** From the launcher's add button through the login, bulb and network pages, typing the password. */
    private OnboardingActivity toTheCustomisePage(String typedPassword) throws Exception {
        // An email on the login page leads to the bulbs page; only then is the bulb's set-up
        // network put in range, and the new bulb must be listed before its row is clicked.
        launcher.launch().findViewById(R.id.btn_add_bulb).performClick();
        OnboardingActivity onboarding = (OnboardingActivity) launcher.follow();
        wifi.waitFor("the login page", () -> Pages.showing(onboarding, LoginFragment.class));
        enter(Pages.page(onboarding), R.id.email, "ada@example.com");

        wifi.waitFor("the bulbs page", () -> Pages.showing(onboarding, ChooseBulbFragment.class));
        wifi.inRange("LIFX Bulb", "lifx1234");
        ListView bulbList = ((ChooseBulbFragment) Pages.page(onboarding)).getListView();
        wifi.waitFor("the new bulb listed", () -> onboarding.getAdapter().hasDevices());
        // The position skips the header views so it lands on the first listed bulb, and no row
        // view is passed.
        bulbList.performItemClick(null, bulbList.getHeaderViewsCount(), 0);

        wifi.waitFor("the networks page", () -> Pages.showing(onboarding, ConnectWifiFragment.class));
        ConnectWifiFragment networks = (ConnectWifiFragment) Pages.page(onboarding);
        ListView networkList = networks.getListView();
        // Home must be the first network after the headers before it is clicked, and the password
        // dialog is found once a fragment tagged "wifi" exists.
        assertEquals("Home", networkList.getItemAtPosition(networkList.getHeaderViewsCount()).toString());
        networkList.performItemClick(null, networkList.getHeaderViewsCount(), 0);
        wifi.waitFor("the password dialog", () -> networks.getFragmentManager().findFragmentByTag("wifi") != null);
        // The typed password goes into the dialog's field as given, and the positive button
        // submits it; the customise page is awaited next.
        WifiPasswordDialog password = (WifiPasswordDialog) networks.getFragmentManager().findFragmentByTag("wifi");
        ((TextView) password.getDialog().findViewById(R.id.password)).setText(typedPassword);
        ((AlertDialog) password.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        wifi.waitFor("the customise page", () -> Pages.showing(onboarding, CustomiseFragment.class));
        return onboarding;
    }

    @Test
    public void aNewBulbIsChosenJoinedToTheHomeNetworkNamedPutInANewLocationAndGroupAndShownOnTheMainScreen() throws Exception {
        homeNetworkWithPassword("secret");
        OnboardingActivity onboarding = toTheCustomisePage("secret");
        // The location spinner fills once the user's locations load, and each spinner ends with a
        // new-item row after the existing names.
        wifi.waitFor("the user's locations", () -> spinner(onboarding, R.id.location).getAdapter() != null);
        assertEquals("[My Home, New location…]", names(spinner(onboarding, R.id.location)));
        assertEquals("[My Group, New group…]", names(spinner(onboarding, R.id.group)));
        // Making a new location leaves the group list as it was, while a new group is inserted
        // before the new-item row and selected, and the location stays on Lakeside Cabin.
        makeNew(onboarding, wifi, R.id.location, "Lakeside Cabin");
        assertEquals("[My Group, New group…]", names(spinner(onboarding, R.id.group)));
        makeNew(onboarding, wifi, R.id.group, "Loft");
        assertEquals("Lakeside Cabin", spinner(onboarding, R.id.location).getSelectedItem().toString());
        assertEquals("[My Group, Loft, New group…]", names(spinner(onboarding, R.id.group)));
        // Entering the bulb's name finishes onboarding, and the launcher is then followed to
        // MainActivity.
        enter(Pages.page(onboarding), R.id.name, "Reading lamp");

        wifi.waitFor("the main screen", () -> launcher.follow() instanceof MainActivity);
        // top() gives the activity that follow reached, and the wait covers both the label
        // reaching the bulb and the action bar showing the new location.
        MainActivity main = (MainActivity) launcher.top();
        wifi.waitFor("the new light in its new location", () -> "Reading lamp".equals(bulb.getLabel())
                && "Lakeside Cabin".equals(String.valueOf(main.getActionBar().getTitle())));
        assertEquals("Home", bulb.getNetwork());
        assertEquals("Lakeside Cabin", bulb.getLocationLabel());
        assertEquals("Loft", bulb.getGroupLabel());
        // The drawer list is expanded at group 0 and read through Screens.texts to find the Loft
        // group and its light.
        main.drawerLayout.openDrawer(main.lightsDraw);
        ExpandableListView list = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
        list.expandGroup(0);
        wifi.waitFor("the group and its light in the drawer", () -> Screens.texts(list).containsAll(List.of("Loft", "Reading lamp")));
    }

    @Test
    public void aNetworkPasswordIsSentWithItsOuterSpaces() throws Exception {
        // The same password with leading and trailing spaces is set on the bulb and typed, and the
        // bulb ending on Home shows the spaces were sent.
        homeNetworkWithPassword(" open sesame ");
        toTheCustomisePage(" open sesame ");
        assertEquals("Home", bulb.getNetwork());
    }

    /**
     * Reads a spinner from the current page's view, so it works only while the customise page is
     * shown.
     */
    private static Spinner spinner(OnboardingActivity onboarding, int id) {
        return (Spinner) Pages.page(onboarding).getView().findViewById(id);
    }

    /**
     * Lists every spinner item in adapter order, visible or not, and List.toString gives the
     * bracketed comma-separated form the asserts compare.
     */
    private static String names(Spinner spinner) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i));
        }
        return names.toString();
    }

    /** Taps the spinner's last row (the new location or group) and names it in the dialog it opens. */
    private static void makeNew(OnboardingActivity onboarding, WifiHost wifi, int id, String name) throws InterruptedException {
        // Clicks the last drop-down row, which opens a dialog tagged "text", types the name into
        // its text1 field and confirms. The wait ends only when that dialog is gone and the
        // spinner, read again from the page, has the new name selected.
        Spinner spinner = spinner(onboarding, id);
        spinner.getAdapter().getDropDownView(spinner.getCount() - 1, null, spinner).performClick();
        wifi.waitFor("the name dialog", () -> onboarding.getFragmentManager().findFragmentByTag("text") != null);
        DialogFragment dialog = (DialogFragment) onboarding.getFragmentManager().findFragmentByTag("text");
        ((TextView) dialog.getDialog().findViewById(android.R.id.text1)).setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wifi.waitFor("the new " + name, () -> onboarding.getFragmentManager().findFragmentByTag("text") == null
                && name.equals(spinner(onboarding, id).getSelectedItem().toString()));
    }
}
