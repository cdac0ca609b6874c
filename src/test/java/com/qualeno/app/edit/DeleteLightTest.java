package com.qualeno.app.edit;

import static com.qualeno.lifx.service.AppHost.waitFor;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** A user deletes a light of theirs from its edit dialog: it leaves the account and the app. */
@RunWith(RobolectricTestRunner.class)
public class DeleteLightTest {

    @Test
    public void deletingALightUnclaimsItsBulb() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            LUID kitchenId = home.light("Kitchen").getID();
            MainActivity main = (MainActivity) launcher.launch();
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
            LocationDialogTest.longPress(main, kitchen);
            waitFor("the light's edit dialog", () -> main.getFragmentManager().findFragmentByTag("edit light") != null);
            DialogFragment edit = (DialogFragment) main.getFragmentManager().findFragmentByTag("edit light");
            edit.getDialog().findViewById(R.id.delete_light).performClick();
            waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog() != edit.getDialog());
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            waitFor("the bulb without an owner", () -> Arrays.equals(new byte[16], home.bulb("Kitchen").getOwnerId()));
            waitFor("the light gone from the app", () -> home.client.getLight(kitchenId) == null
                    || !home.client.getLight(kitchenId).isOwnedByUser());
        }
    }
}
