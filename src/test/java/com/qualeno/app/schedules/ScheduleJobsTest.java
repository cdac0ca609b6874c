/*
 * Takes one schedule for the front group through its life with EditScheduleActivity and the cloud:
 * made, read back, given a tile, switched off, edited and deleted. Schedule events from the entity
 * update receiver queue up in events, and await consumes one matching event, so each cloud call is
 * followed by a wait for its own event. fromTheCloud reloads the schedules and waits for the
 * update before reading them. Every editor opened is kept so that tearDown can pause, stop and
 * destroy it before the receiver is unregistered and the home closed.
 */
package com.qualeno.app.schedules;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;

import com.qualeno.app.UserHome;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/** A group's schedule made, shown, switched off, edited and deleted; the cloud keeps each change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleJobsTest {

    private UserHome home;
    /**
     * Filled by the receiver's callback and drained by await; repeated events of one kind queue up
     * in order.
     */
    private final List<ScheduleEvent> events = new ArrayList<>();
    private final List<ActivityController<EditScheduleActivity>> editors = new ArrayList<>();
    /** Held here: the receiver holds its listener weakly. */
    private final EntityUpdateReceiver.OnEntityUpdatedListener listener = new EntityUpdateReceiver.OnEntityUpdatedListener() {
        @Override
        public void onEntitiesUpdated(Collection<LUID> ids) {
        }

        @Override
        public void onScheduleEvent(ScheduleEvent event) {
            events.add(event);
        }
    };
    /**
     * Registered in setUp and unregistered in tearDown.
     */
    private final EntityUpdateReceiver receiver = new EntityUpdateReceiver(listener);

    @Before
    public void setUp() throws Exception {
        home = new UserHome();
        receiver.register(home.app);
    }

    @After
    public void tearDown() {
        for (ActivityController<EditScheduleActivity> editor : editors) {
            editor.pause().stop().destroy();
        }
        receiver.unregister(home.app);
        home.close();
    }

    private void await(ScheduleEvent event) throws InterruptedException {
        // List.remove takes out the first equal event and returns true, so each event satisfies
        // exactly one await; the message shows what had arrived if the wait ends without it.
        waitFor(event + " in " + events, () -> events.remove(event));
    }

    /** The schedules as the cloud has them now. */
    private Collection<Schedule> fromTheCloud() throws InterruptedException {
        // Loading again and waiting for UPDATED makes getSchedules reflect the cloud now rather
        // than an earlier copy.
        home.client.loadSchedules();
        await(ScheduleEvent.UPDATED);
        return home.client.getSchedules();
    }

    private EditScheduleActivity open(String key, LUID id) throws InterruptedException {
        // The id is passed as a string under the given key. With the target key the editor makes a
        // new schedule for that group; with the schedule id key it loads that schedule, as the
        // test's checks show.
        ActivityController<EditScheduleActivity> controller = Robolectric.buildActivity(EditScheduleActivity.class,
                new Intent(home.app, EditScheduleActivity.class).putExtra(key, id.toString())).setup();
        editors.add(controller);
        // Polling for the client makes sure the editor has one before any field is read or saved.
        waitFor("the editor's client", () -> controller.get().client != null);
        return controller.get();
    }

    /** A picker row: tap it, choose the item, OK. */
    private static void pick(EditScheduleActivity editor, int row, int item) {
        editor.findViewById(row).performClick();
        // The first idle shows the dialog, and the second applies the choice.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGroupScheduleIsMadeShownSwitchedOffEditedAndDeleted() throws Exception {
        EditScheduleActivity editor = open(EditScheduleActivity.SCHEDULE_TARGET_KEY, home.front.getID());
        ((EditText) editor.findViewById(R.id.schedule_label)).setText("Wake");
        TimePicker time = (TimePicker) editor.findViewById(R.id.schedule_time);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        ((CheckBox) editor.findViewById(R.id.day_mon)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.day_fri)).setChecked(true);
        // Item 0 of the operation picker and item 4 of the duration picker must read back as
        // POWER_OFF and 60.
        pick(editor, R.id.schedule_operation, 0);
        pick(editor, R.id.schedule_duration, 4);
        editor.findViewById(R.id.btn_save_schedule).performClick();
        assertTrue(editor.isFinishing());
        // The save finishes the editor at once; the cloud's creation is confirmed by its own
        // event.
        await(ScheduleEvent.CREATE_SUCCESS);

        Schedule wake = fromTheCloud().iterator().next();
        assertEquals("Wake", wake.getLabel());
        // The time is stored as zero-padded hours and minutes.
        assertEquals("07:30", wake.getTime());
        assertEquals(EnumSet.of(Schedule.WeekDay.MONDAY, Schedule.WeekDay.FRIDAY), wake.getDays());
        assertEquals(Schedule.Operation.POWER_OFF, wake.getOperation());
        assertEquals(Integer.valueOf(60), wake.getDuration());
        assertEquals(home.front.getID(), wake.getTarget());
        assertTrue(wake.isEnabled());

        // Its tile, as the smarts tab makes it.
        float density = home.app.getResources().getDisplayMetrics().density;
        Drawable tile = ScheduleUIHelper.createTileDrawable(home.app, wake, density, home.client);
        Button button = ScheduleUIHelper.createButton(home.app, tile, wake.getLabel(), "MON, FRI", wake.getId());
        assertEquals(wake.getId(), button.getTag());
        // The button text is the label and the days joined by a newline, and the button's tag is
        // the schedule id.
        assertEquals("Wake\nMON, FRI", button.getText().toString());

        // A long press on the tile switches it off, as the smarts tab does.
        wake.setEnabled(false);
        home.client.saveSchedule(wake);
        // The switched-off state is confirmed by EDIT_SUCCESS and then read back from the cloud.
        await(ScheduleEvent.EDIT_SUCCESS);
        assertFalse(fromTheCloud().iterator().next().isEnabled());
        assertNotNull(ScheduleUIHelper.createSurroundTileDrawable(home.app, wake, density, home.client));

        // Reopening by id loads the saved label, hour and off state into the editor.
        editor = open(EditScheduleActivity.SCHEDULE_ID_KEY, wake.getId());
        assertEquals("Wake", ((EditText) editor.findViewById(R.id.schedule_label)).getText().toString());
        assertEquals(Integer.valueOf(7), ((TimePicker) editor.findViewById(R.id.schedule_time)).getCurrentHour());
        Switch on = (Switch) editor.findViewById(R.id.schedule_enabled);
        assertFalse(on.isChecked());
        ((EditText) editor.findViewById(R.id.schedule_label)).setText("Wake up");
        on.setChecked(true);
        editor.findViewById(R.id.btn_save_schedule).performClick();
        await(ScheduleEvent.EDIT_SUCCESS);
        Schedule edited = fromTheCloud().iterator().next();
        assertEquals("Wake up", edited.getLabel());
        assertTrue(edited.isEnabled());
        // Days left untouched in the editor survive the edit.
        assertEquals(EnumSet.of(Schedule.WeekDay.MONDAY, Schedule.WeekDay.FRIDAY), edited.getDays());

        editor = open(EditScheduleActivity.SCHEDULE_ID_KEY, wake.getId());
        editor.findViewById(R.id.btn_delete_schedule).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle after confirming, so the delete is under way before its event is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        await(ScheduleEvent.DELETE_SUCCESS);
        assertTrue(fromTheCloud().isEmpty());
    }
}
