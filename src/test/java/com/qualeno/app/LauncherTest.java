package com.qualeno.app;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.lifx.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app started from its launcher, with the stand-in bulbs Kitchen and Desk at home. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void signedOutTheWelcomeScreenOpens() throws Exception {
        try (UserHome home = new UserHome(false); Launcher launcher = new Launcher(home.app)) {
            Activity screen = launcher.launch();
            assertEquals(WelcomeActivity.class, screen.getClass());
            assertTrue(screen.findViewById(R.id.btn_add_bulb).isShown());
            assertTrue(screen.findViewById(R.id.btn_buy).isShown());
            assertTrue(screen.findViewById(R.id.btn_virtual_bulb).isShown());
        }
    }

    @Test
    public void signedInTheMainScreenShowsTheUsersLocationWithItsBulbs() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = (MainActivity) launcher.launch();
            // The title may arrive after launch, so the test waits for it rather than reading it
            // once.
            waitFor("the location on the main screen", () -> "Home".equals(String.valueOf(main.getActionBar().getTitle())));
            main.drawerLayout.openDrawer(main.lightsDraw);
            ExpandableListView list = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
            // Expanding group 0 lays out its child rows, the lights; containsAll ignores their
            // order and any other texts shown.
            list.expandGroup(0);
            waitFor("the group and its lights in the drawer", () -> Screens.texts(list).containsAll(List.of("Front", "Desk", "Kitchen")));
        }
    }
}
