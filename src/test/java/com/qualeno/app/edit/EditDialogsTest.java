package com.qualeno.app.edit;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.qualeno.app.UserLocation;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Location;
import com.qualeno.core.model.PowerState;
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

/** The edit dialogs, shown over a screen that gives them the client as the main screen does. */
@RunWith(RobolectricTestRunner.class)
public class EditDialogsTest {

    /** What the dialogs need of their host: the client of the bound service. */
    public static class Host extends Activity implements EditLocationDialog.Callback {
        /**
         * Assigned by the test after the activity is built and again after recreate, since a new
         * Host instance starts with null.
         */
        Client client;

        /**
         * Left empty because the test sets the client directly.
         */
        @Override
        public void registerServiceListener(OnServiceBoundListener listener) {
        }

        @Override
        public Client getClient() {
            return client;
        }
    }

    private BulbStandIn bulbs;
    private Application app;
    private ServiceController<LifxService> service;
    private ActivityController<Host> screen;
    private Client client;
    private Location home;
    private Light kitchen;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        app = AppHost.onWifi();
        UserLocation.signIn(app);
        service = AppHost.startLifxService(app);
        client = AppHost.bind(app).client;
        home = UserLocation.create(client, "Home", "Kitchen", "Downstairs", "Desk", "Upstairs");
        kitchen = UserLocation.light(client, "Kitchen");
        // The activity is built before the client is set, so getClient returns null until the next
        // line runs.
        screen = Robolectric.buildActivity(Host.class).setup();
        screen.get().client = client;
    }

    @After
    public void tearDown() {
        // Walks the activity through pause, stop and destroy before the service it was using is
        // destroyed.
        screen.pause().stop().destroy();
        service.destroy();
        bulbs.close();
    }

    private AlertDialog open(DialogFragment dialog) {
        // Every dialog uses the tag "edit"; the recreate test finds its dialog again by that tag.
        dialog.show(screen.get().getFragmentManager(), "edit");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog editKitchen() {
        // A new dialog for the kitchen light in Home is built on each call, so every step starts
        // from the light's current state.
        return open(EditLightDialog.newInstance(screen.get(), client, home.getID(), kitchen, false));
    }

    @Test
    public void aLightIsRenamedMovedToAnotherGroupAndToANewOne() throws Exception {
        Bulb kitchenBulb = bulbs.getBulb("Kitchen");
        Bulb desk = bulbs.getBulb("Desk");

        AlertDialog dialog = editKitchen();
        ((EditText) dialog.findViewById(R.id.name)).setText("Lamp ");
        // The typed name ends in a space, yet the bulb must read "Lamp", so the name is trimmed
        // before it is sent.
        ok(dialog);
        waitFor("the new name", () -> "Lamp".equals(kitchenBulb.getLabel()));

        // The groups are listed by name, then the entry for a new group. An empty name is not
        // sent: the light keeps the one it shows.
        dialog = editKitchen();
        ((EditText) dialog.findViewById(R.id.name)).setText("");
        ((Spinner) dialog.findViewById(R.id.group)).setSelection(1);
        // Groups are sorted by name, so Downstairs is at index 0 and Upstairs at index 1;
        // selecting 1 moves the kitchen to Desk's group.
        ok(dialog);
        waitFor("the kitchen upstairs", () -> "Upstairs".equals(kitchenBulb.getGroupLabel()));
        // Moving into an existing group reuses its id rather than making a second group with that
        // name.
        assertArrayEquals(desk.getGroupId(), kitchenBulb.getGroupId());
        // The blank name left the label as it was.
        assertEquals("Lamp", kitchenBulb.getLabel());

        dialog = editKitchen();
        Spinner groups = (Spinner) dialog.findViewById(R.id.group);
        groups.setSelection(groups.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.new_group)).setText("Porch");
        ok(dialog);
        waitFor("the kitchen on the porch", () -> "Porch".equals(kitchenBulb.getGroupLabel()));
        // The new group stays in Desk's location.
        assertArrayEquals(desk.getLocationId(), kitchenBulb.getLocationId());
        // The check expects two groups with Porch among them, so Kitchen's move away from
        // Downstairs leaves it out of the count.
        waitFor("the porch group in the list", () -> home.getGroups().size() == 2
                && home.getGroupByName("Porch") != null);
    }

    @Test
    public void aLightsDialogOutlivesItsScreenBeingRecreatedAndPutsTheLightBackOnClosing() throws Exception {
        Bulb kitchenBulb = bulbs.getBulb("Kitchen");
        // The light is turned off first, so the dialog's full-power pulse stands out from its
        // resting state.
        kitchen.updatePowerState(PowerState.OFF);
        waitFor("the kitchen bulb off", () -> kitchenBulb.getPowerLevel() == 0);
        editKitchen();
        // Opening the dialog alone brings the bulb to power 65535.
        waitFor("the kitchen bulb on for its pulse", () -> kitchenBulb.getPowerLevel() == 65535);

        // The new screen has no client until it is bound again.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate made a new Host instance, so the client is set on it again before the dialog is
        // used.
        screen.get().client = client;
        DialogFragment dialog = (DialogFragment) screen.get().getFragmentManager().findFragmentByTag("edit");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the fragment found again by tag must return the bulb to power 0, the state it
        // had before the dialog opened.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the kitchen bulb off again", () -> kitchenBulb.getPowerLevel() == 0);
    }

    @Test
    public void aGroupAndALocationAreRenamedAndAnEmptyGroupNameBecomesTheDefault() throws Exception {
        Bulb desk = bulbs.getBulb("Desk");
        AlertDialog dialog = open(EditGroupDialog.newInstance(home.getGroupByName("Upstairs"), false));
        ((EditText) dialog.findViewById(R.id.name)).setText("Attic");
        ok(dialog);
        waitFor("the group renamed", () -> "Attic".equals(desk.getGroupLabel()));

        dialog = open(EditGroupDialog.newInstance(home.getGroupByName("Attic"), false));
        ((EditText) dialog.findViewById(R.id.name)).setText("  ");
        // A name made only of spaces turns into the app's default_group_name string on the bulb.
        ok(dialog);
        waitFor("the default group name", () -> app.getString(R.string.default_group_name).equals(desk.getGroupLabel()));

        dialog = open(RenameLocationDialog.newInstance(home));
        ((EditText) dialog.findViewById(R.id.name)).setText("Cottage");
        ok(dialog);
        for (Bulb bulb : bulbs.getBulbs()) {
            waitFor("the location renamed on " + bulb.getLabel(), () -> "Cottage".equals(bulb.getLocationLabel()));
        }
        // The Location object's own name must update as well.
        waitFor("the location's new name", () -> "Cottage".equals(home.getName()));
    }
}
