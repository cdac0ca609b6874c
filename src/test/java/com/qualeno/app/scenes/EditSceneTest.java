/*
 * Exercises the scene editor through the app's screens: making a scene from the smarts tab's add
 * tile, and editing an existing scene from its tile's long press. The row helper searches the
 * editor's list for a light, group or location by name, and tap scrolls to that row and clicks it.
 * Each finished editor must hand back to the same main activity, whose tiles are then polled until
 * they reflect the stored scenes.
 */
package com.qualeno.app.scenes;

import static com.qualeno.app.controller.SmartsTabTest.smarts;
import static com.qualeno.app.controller.SmartsTabTest.tile;
import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.UserHome;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.lifx.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The scene editor as the smarts tab opens it, for the user's location with Kitchen and Desk. */
@RunWith(RobolectricTestRunner.class)
public class EditSceneTest {

    /** The editor's list position of the row showing this light, group or location. */
    private static int row(ListView list, String name) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the index, since a lambda cannot
        // assign a local variable.
        int[] found = {-1};
        waitFor("the row " + name, () -> {
            // The list is rescanned on every poll; only LightEntity items are compared by name,
            // and the first match wins.
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof LightEntity && name.equals(((LightEntity) item).getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Scrolls to the row and taps it. */
    private static void tap(ListView list, String name) throws InterruptedException {
        int position = row(list, name);
        // A ListView has child views only for rows on screen, so the row is scrolled into view and
        // its child waited for. The child index is the position minus the first visible position:
        // position 7 with row 5 first visible is child 2.
        list.setSelection(position);
        waitFor("the row " + name + " shown", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // Idling the main looper runs any work the click posted before the caller inspects the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText name(EditSceneActivity editor) {
        return (EditText) editor.findViewById(R.id.scene_name);
    }

    @Test
    public void aSceneIsMadeFromTheChosenLightsAndRefusedWithNoLightsOrNoName() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = smarts(launcher, home);
            tile(main, main.getString(R.string.add_scene)).performClick();
            EditSceneActivity editor = (EditSceneActivity) launcher.follow();
            assertEquals(main.getString(R.string.scene_new), editor.getTitle().toString());
            ListView list = editor.getListView();
            // The location's lights come chosen, and a name is offered.
            waitFor("the lights chosen", () -> list.getCheckedItemCount() > 0);
            assertTrue(list.isItemChecked(row(list, "Kitchen")) && list.isItemChecked(row(list, "Desk")));
            assertEquals("Scene 1", name(editor).getText().toString());
            SceneManager scenes = new SceneManager(home.app);

            // A blank name is refused with a toast.
            name(editor).setText(" ");
            shadowOf(editor).clickMenuItem(R.id.action_done);
            assertEquals(main.getString(R.string.scene_creation_no_name_entered), ShadowToast.getTextOfLatestToast());

            name(editor).setText("Evening");
            // Tapping the location row clears every light under it, leaving the scene with no
            // lights.
            tap(list, "Home");
            assertFalse(list.isItemChecked(row(list, "Kitchen")) || list.isItemChecked(row(list, "Desk")));
            shadowOf(editor).clickMenuItem(R.id.action_done);
            assertEquals(main.getString(R.string.scene_creation_no_lights_selected), ShadowToast.getTextOfLatestToast());
            // Neither refusal closes the editor, and neither stores a scene.
            assertFalse(editor.isFinishing());
            assertTrue(scenes.getScenes(home.home.getID()).isEmpty());

            // With only Kitchen chosen, the third Done succeeds.
            tap(list, "Kitchen");
            shadowOf(editor).clickMenuItem(R.id.action_done);
            assertTrue(editor.isFinishing());
            List<Scene> stored = scenes.getScenes(home.home.getID());
            assertEquals(1, stored.size());
            assertEquals("Evening", stored.get(0).name);
            // The stored light ids are compared as strings: one entry, for Kitchen, and none for
            // Desk.
            assertEquals(List.of(home.light("Kitchen").getID().toString()), List.copyOf(scenes.getLightIds(stored.get(0).id)));
            scenes.close();

            assertEquals(main, launcher.finished());
            waitFor("the scene's tile", () -> tile(main, "Evening") != null);
        }
    }

    @Test
    public void aScenesTileOpensItsEditorToRenameAndDeleteIt() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            SceneManager scenes = new SceneManager(home.app);
            // The scene is saved directly, before the tab opens, with Kitchen as its only light
            // and Long.MIN_VALUE as its id, as SceneJobsTest does for a new scene.
            scenes.saveScene(Long.MIN_VALUE, "Evening", home.home.getID(), Collections.singletonList(home.light("Kitchen")), false, 0, 300000L, false);
            MainActivity main = smarts(launcher, home);

            // A long press, not a click, opens the editor for an existing scene, titled for
            // editing and filled with the scene's name.
            tile(main, "Evening").performLongClick();
            EditSceneActivity editor = (EditSceneActivity) launcher.follow();
            assertEquals(main.getString(R.string.scene_edit), editor.getTitle().toString());
            assertEquals("Evening", name(editor).getText().toString());
            ListView list = editor.getListView();
            waitFor("the scene's light", () -> list.getCheckedItemCount() > 0);
            assertTrue(list.isItemChecked(row(list, "Kitchen")));
            // Only the scene's saved light comes checked.
            assertFalse(list.isItemChecked(row(list, "Desk")));
            name(editor).setText("Night");
            shadowOf(editor).clickMenuItem(R.id.action_done);
            assertEquals(main, launcher.finished());
            waitFor("the renamed tile", () -> tile(main, "Night") != null);
            // The old name's tile is gone, so the rename replaced the scene rather than adding a
            // second one.
            assertNull(tile(main, "Evening"));

            tile(main, "Night").performLongClick();
            editor = (EditSceneActivity) launcher.follow();
            editor.findViewById(R.id.btn_delete_scene).performClick();
            // Idle so that the confirmation dialog is showing before its positive button is read.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(editor.isFinishing());
            assertEquals(main, launcher.finished());
            waitFor("the tile gone", () -> tile(main, "Night") == null);
            assertTrue(scenes.getScenes(home.home.getID()).isEmpty());
            scenes.close();
        }
    }
}
