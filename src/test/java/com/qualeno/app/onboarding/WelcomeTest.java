/*
 * Drives the welcome screen from launch through each of its three buttons in turn, returning to it
 * after the first two. The home, the launcher and the relay are opened in one try-with-resources
 * block, so each is closed even when an assertion fails.
 */
package com.qualeno.app.onboarding;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import com.qualeno.app.Launcher;
import com.qualeno.app.UserHome;
import com.qualeno.app.controller.ControlFragment;
import com.qualeno.app.virtual.VirtualBulbActivity;
import com.qualeno.app.virtual.VirtualBulbService;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;
import com.qualeno.standin.RelayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The welcome screen's three ways on, for a new user at home with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void buyGoesToTheStoreTryOpensAVirtualBulbAndAddGoesToOnboarding() throws Exception {
        try (UserHome home = new UserHome(false); Launcher launcher = new Launcher(home.app);
             RelayStandIn relay = RelayStandIn.start(RelayStandIn.DEFAULT_PORT, "Virtual LIFX Bulb")) {
            // The relay is started before launch, so its bulb already exists when the virtual-bulb
            // screen's service goes looking for it.
            Activity welcome = launcher.launch();

            welcome.findViewById(R.id.btn_buy).performClick();
            // The store screen is checked by class name rather than by class literal, and back
            // must return the very same welcome instance.
            assertEquals("com.qualeno.app.store.StoreActivity", launcher.follow().getClass().getName());
            assertEquals(welcome, launcher.back());

            welcome.findViewById(R.id.btn_virtual_bulb).performClick();
            Activity virtual = launcher.follow();
            assertEquals(VirtualBulbActivity.class, virtual.getClass());
            // The platform starts the service the screen asks for; it finds the relay's bulb.
            ServiceController<VirtualBulbService> service = Robolectric.buildService(VirtualBulbService.class).create();
            // The expected id is built from the relay bulb's serial with the default site, the
            // form that the control fragment's targetId is compared against.
            LUID bulb = LUID.createDeviceLUIDWithDefaultSiteID(relay.getBulb().getSerial());
            // Polled, because the control fragment appears only once the service has found the
            // bulb.
            waitFor("the virtual bulb's controls", () -> {
                Fragment shown = virtual.getFragmentManager().findFragmentById(android.R.id.content);
                return shown instanceof ControlFragment && bulb.equals(((ControlFragment) shown).targetId);
            });
            assertEquals(welcome, launcher.back());
            // The service is destroyed only after the virtual screen has been left.
            service.destroy();

            welcome.findViewById(R.id.btn_add_bulb).performClick();
            assertEquals(OnboardingActivity.class, launcher.follow().getClass());
            // Unlike the other two buttons, adding a bulb finishes the welcome screen, so there is
            // nothing to go back to.
            assertTrue(welcome.isFinishing());
        }
    }
}
