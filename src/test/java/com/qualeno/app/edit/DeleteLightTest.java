package com.qualeno.app.edit;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;
import com.qualeno.standin.Bulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * A user deletes a light of theirs from its edit dialog: it leaves the account and the app; or
 * renames it and moves it to another group there, which the drawer then shows; or renames the
 * location from the drawer's top row, which then shows the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteLightTest {

    @Test
    public void deletingALightUnclaimsItsBulb() throws Exception {
        // UserHome is built first because the Launcher takes its app; try-with-resources closes
        // them in reverse order, the launcher before the home.
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            // The id is read before launching so the last check can still look the light up in the
            // client after its row is gone.
            LUID kitchenId = home.light("Kitchen").getID();
            MainActivity main = (MainActivity) launcher.launch();
            Screens.openDrawer(main);
            ExpandableListView lights = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
            // Group 0 is expanded so its lights are laid out as child views of the list; collapsed
            // children cannot be searched.
            lights.expandGroup(0);
            waitFor("the kitchen in the drawer", () -> Screens.texts(lights).contains("Kitchen"));
            View kitchen = null;
            // Only the list's current child views are scanned; with no break, the last row whose
            // texts contain "Kitchen" is kept, and kitchen stays null if none match.
            for (int i = 0; i < lights.getChildCount(); i++) {
                if (Screens.texts(lights.getChildAt(i)).contains("Kitchen")) {
                    kitchen = lights.getChildAt(i);
                }
            }
            LocationDialogTest.longPress(main, kitchen);
            // The long press shows the dialog as a fragment, so the test waits for its tag before
            // reading the dialog.
            waitFor("the light's edit dialog", () -> main.getFragmentManager().findFragmentByTag("edit light") != null);
            DialogFragment edit = (DialogFragment) main.getFragmentManager().findFragmentByTag("edit light");
            edit.getDialog().findViewById(R.id.delete_light).performClick();
            // The confirmation is told apart from the edit dialog by identity, because
            // getLatestAlertDialog keeps returning the edit dialog until another alert is shown.
            waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog() != edit.getDialog());
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            waitFor("the bulb without an owner", () -> Arrays.equals(new byte[16], home.bulb("Kitchen").getOwnerId()));
            // Either result passes: the client may drop the light entirely or keep it with
            // isOwnedByUser false.
            waitFor("the light gone from the app", () -> home.client.getLight(kitchenId) == null
                    || !home.client.getLight(kitchenId).isOwnedByUser());
        }
    }

    /** The drawer's row (a group's or a light's) that shows this text; null if none. */
    private static View row(ExpandableListView lights, String text) {
        // Returns the first laid-out child whose texts contain the text, so a group and a light
        // showing the same text resolve to whichever is higher.
        for (int i = 0; i < lights.getChildCount(); i++) {
            if (Screens.texts(lights.getChildAt(i)).contains(text)) {
                return lights.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the "edit light" fragment's dialog as an AlertDialog, so callers can reach its
     * fields and its positive button.
     */
    private static AlertDialog edit(MainActivity main, View row) throws InterruptedException {
        LocationDialogTest.longPress(main, row);
        waitFor("the light's edit dialog", () -> main.getFragmentManager().findFragmentByTag("edit light") != null);
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("edit light")).getDialog();
    }

    @Test
    public void aLightRenamedAndMovedFromItsEditDialogShowsSoInTheDrawer() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            Bulb bulb = home.bulb("Kitchen");
            MainActivity main = (MainActivity) launcher.launch();
            Screens.openDrawer(main);
            ExpandableListView lights = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
            lights.expandGroup(0);
            waitFor("the kitchen in the drawer", () -> row(lights, "Kitchen") != null);

            AlertDialog dialog = edit(main, row(lights, "Kitchen"));
            ((EditText) dialog.findViewById(R.id.name)).setText("Pantry");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the bulb renamed", () -> "Pantry".equals(bulb.getLabel()));
            // Both parts must hold, so a stale Kitchen row keeps the wait going even after Pantry
            // appears.
            waitFor("the new name in the drawer", () -> row(lights, "Pantry") != null && row(lights, "Kitchen") == null);

            // The last entry of the groups is a new one, named in the dialog.
            waitFor("the edit dialog gone", () -> main.getFragmentManager().findFragmentByTag("edit light") == null);
            // The preceding wait matters because edit only waits for the tag to exist, and a
            // lingering fragment would hand back the closed dialog.
            dialog = edit(main, row(lights, "Pantry"));
            Spinner groups = (Spinner) dialog.findViewById(R.id.group);
            // getCount minus one picks the new-group entry; with two groups listed plus that
            // entry, getCount is 3 and index 2 is chosen.
            groups.setSelection(groups.getCount() - 1);
            // Idles the main looper so work posted by the selection runs before the new group's
            // name is typed.
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) dialog.findViewById(R.id.new_group)).setText("Porch");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the bulb on the porch", () -> "Porch".equals(bulb.getGroupLabel()));
            // Each poll expands every group, so the Pantry row exists as a view under whichever
            // group now holds it.
            waitFor("the pantry under the porch in the drawer", () -> {
                for (int g = 0; g < lights.getExpandableListAdapter().getGroupCount(); g++) {
                    lights.expandGroup(g);
                }
                View porch = row(lights, "Porch");
                View pantry = row(lights, "Pantry");
                if (porch == null || pantry == null) {
                    return false;
                }
                // Pantry's flat position is turned into a packed one; it must be a child row whose
                // group index equals the group index of Porch's row.
                long at = lights.getExpandableListPosition(lights.getPositionForView(pantry));
                return ExpandableListView.getPackedPositionType(at) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                        && ExpandableListView.getPackedPositionGroup(at)
                        == ExpandableListView.getPackedPositionGroup(lights.getExpandableListPosition(lights.getPositionForView(porch)));
            });
        }
    }

    /**
     * Returns only once the "rename location" fragment is gone, so a second call finds a fresh
     * dialog rather than the old one.
     */
    private static void renameLocation(MainActivity main, View topRow, String name) throws InterruptedException {
        LocationDialogTest.longPress(main, topRow);
        waitFor("the location's rename dialog", () -> main.getFragmentManager().findFragmentByTag("rename location") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("rename location")).getDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the rename dialog gone", () -> main.getFragmentManager().findFragmentByTag("rename location") == null);
    }

    @Test
    public void theLocationRenamedFromTheDrawersTopRowShowsItsNewNameThere() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = (MainActivity) launcher.launch();
            Screens.openDrawer(main);
            ExpandableListView lights = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
            // Child 0 of the list is the location's row; the test waits until it reads "Home".
            waitFor("the location's row on top", () -> Screens.texts(lights.getChildAt(0)).contains("Home"));

            renameLocation(main, lights.getChildAt(0), "Harbour House");
            // The rename is checked on the Desk bulb's location label as well as on the drawer's
            // top row.
            waitFor("the bulbs in the renamed location", () -> "Harbour House".equals(home.bulb("Desk").getLocationLabel()));
            waitFor("the new name on top", () -> Screens.texts(lights.getChildAt(0)).contains("Harbour House"));

            // With an empty name, the top row must show the app's default_location_name string.
            renameLocation(main, lights.getChildAt(0), "");
            waitFor("an unnamed location's name on top", () -> Screens.texts(lights.getChildAt(0))
                    .contains(main.getString(R.string.default_location_name)));
        }
    }
}
