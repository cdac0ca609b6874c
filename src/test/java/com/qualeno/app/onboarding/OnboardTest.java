package com.qualeno.app.onboarding;

import static com.qualeno.app.onboarding.Pages.enter;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A new user with a new bulb, still unset (a fresh stand-in bulb offering its set-up network), on
 * the phone's home network: from the welcome screen through every onboarding page to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardTest {

    @Test
    public void aNewBulbIsChosenJoinedToTheHomeNetworkNamedAndShownOnTheMainScreen() throws Exception {
        BulbStandIn bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "New bulb");
        Bulb bulb = bulbs.getBulb("New bulb");
        bulb.startFresh("LIFX Bulb");
        bulb.sees("Home", Wifi.Security.WPA2_AES_PSK, "secret");
        CloudStandIn cloud = CloudStandIn.start(CloudStandIn.DEFAULT_PORT, bulbs.getPort());
        Application app = AppHost.onWifi();
        WifiHost wifi = new WifiHost(app);
        wifi.inRange("Home", "secret");
        wifi.join("Home");
        ServiceController<LifxService> lifxService = AppHost.startLifxService(app);
        ServiceController<OnboardingService> onboardingService = Robolectric.buildService(OnboardingService.class).create();
        wifi.serve(lifxService);
        wifi.serve(onboardingService);
        try (Launcher launcher = new Launcher(app)) {
            launcher.launch().findViewById(R.id.btn_add_bulb).performClick();
            OnboardingActivity onboarding = (OnboardingActivity) launcher.follow();
            wifi.waitFor("the login page", () -> Pages.showing(onboarding, LoginFragment.class));
            enter(Pages.page(onboarding), R.id.email, "ada@example.com");

            wifi.waitFor("the bulbs page", () -> Pages.showing(onboarding, ChooseBulbFragment.class));
            wifi.inRange("LIFX Bulb", "lifx1234");
            ListView bulbList = ((ChooseBulbFragment) Pages.page(onboarding)).getListView2();
            wifi.waitFor("the new bulb listed", () -> onboarding.getAdapter().hasDevices());
            bulbList.performItemClick(null, bulbList.getHeaderViewsCount(), 0);

            wifi.waitFor("the networks page", () -> Pages.showing(onboarding, ConnectWifiFragment.class));
            ConnectWifiFragment networks = (ConnectWifiFragment) Pages.page(onboarding);
            ListView networkList = networks.getListView2();
            assertEquals("Home", networkList.getItemAtPosition(networkList.getHeaderViewsCount()).toString());
            networkList.performItemClick(null, networkList.getHeaderViewsCount(), 0);
            wifi.waitFor("the password dialog", () -> networks.getFragmentManager().findFragmentByTag("wifi") != null);
            WifiPasswordDialog password = (WifiPasswordDialog) networks.getFragmentManager().findFragmentByTag("wifi");
            ((TextView) password.getDialog().findViewById(R.id.password)).setText("secret");
            ((AlertDialog) password.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            wifi.waitFor("the customise page", () -> Pages.showing(onboarding, CustomiseFragment.class));
            enter(Pages.page(onboarding), R.id.name, "Reading lamp");

            wifi.waitFor("the main screen", () -> launcher.follow() instanceof MainActivity);
            MainActivity main = (MainActivity) launcher.top();
            wifi.waitFor("the new light in its new location", () -> "Reading lamp".equals(bulb.getLabel())
                    && "My Home".equals(String.valueOf(main.getActionBar().getTitle())));
            assertEquals("Home", bulb.getNetwork());
            assertEquals("My Group", bulb.getGroupLabel());
        } finally {
            onboardingService.destroy();
            lifxService.destroy();
            cloud.close();
            bulbs.close();
        }
    }
}
