/*
 * Builds one location's lights list in a plain Activity from the fragment layout.
 * LightsListAdapter is kept current by an EntityUpdateReceiver, and a
 * SwipeExpandableListTouchListener with a LightsListSwipeHandler is paired with a ScrollListener.
 * Every touch is sent through the window's decor view at window coordinates, as a finger would
 * deliver it. The test checks the row order, that the power buttons on a light row and on a group
 * row switch bulbs served by BulbStandIn, and that a swipe of a third of a row's width fades only
 * the swiped light off. The receiver is kept in a field so tearDown can unregister it before the
 * activity and service go.
 */
package com.qualeno.app.list;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualeno.app.UserLocation;
import com.qualeno.app.util.DisplayUtil.AlphabeticEntityComparator;
import com.qualeno.app.util.ScrollListener;
import com.qualeno.app.util.SwipeExpandableListTouchListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.BulbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The lights list of a location as the list fragment sets it up: its adapter in the layout's
 * expandable list, refreshed by entity updates, with the swipe and scroll listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class LightsListTest {

    private BulbStandIn bulbs;
    private Application app;
    private ServiceController<LifxService> service;
    private ActivityController<Activity> screen;
    /**
     * Registered in the test body, so it is null if the test fails earlier, which is why tearDown
     * checks it.
     */
    private EntityUpdateReceiver updates;

    @Before
    public void setUp() throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
        app = AppHost.onWifi();
        UserLocation.signIn(app);
        service = AppHost.startLifxService(app);
        screen = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        if (updates != null) {
            updates.unregister(app);
        }
        screen.pause().stop().destroy();
        service.destroy();
        bulbs.close();
    }

    /**
     * Binds to LifxService through AppHost to reach its client; the bind can wait and so throws
     * InterruptedException.
     */
    private Client client() throws InterruptedException {
        return AppHost.bind(app).client;
    }

    /**
     * Collects the text1 label of each laid-out child in screen order, so only rows currently on
     * screen count, and every row must have a text1 TextView or this throws.
     */
    private static List<String> rowNames(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the laid-out row with that label; an unknown name gives indexOf -1, and
     * getChildAt(-1) returns null instead of failing here.
     */
    private static View row(ExpandableListView list, String name) {
        return list.getChildAt(rowNames(list).indexOf(name));
    }

    /**
     * Dispatching to the decor view lets the event reach the list's touch listener the way the
     * window delivers it, so x and y are window coordinates.
     */
    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap in the middle of the view, through the window as a finger gives it. */
    private static void tap(Activity activity, View view) {
        // getLocationInWindow fills x then y, and adding half the width and height puts both
        // events at the view's centre.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        touch(activity, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    @Test
    public void theListShowsTheLocationsGroupsAndLightsSwitchesThemAndFadesASwipedLightOff() throws Exception {
        Client client = client();
        Location home = UserLocation.create(client, "Home", "Kitchen", "Downstairs", "Desk", "Upstairs");

        Activity activity = screen.get();
        // Using the fragment's layout gives the list the layout's android.R.id.list.
        activity.setContentView(R.layout.fragment_lights_list);
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        // The adapter covers Home's ID and sorts with an alphabetical comparator, so Downstairs
        // comes before Upstairs and each group is followed by its light.
        LightsListAdapter adapter = new LightsListAdapter(client, home.getID(), R.layout.list_item_group,
                R.layout.list_item_light, new AlphabeticEntityComparator(activity));
        // Registering the receiver with the adapter lets entity updates refresh the rows after the
        // power and fade commands.
        updates = new EntityUpdateReceiver(adapter);
        updates.register(app);
        list.setAdapter(adapter);
        // A row can be swiped only if getEntityForView maps it to an entity.
        SwipeExpandableListTouchListener touchListener = new SwipeExpandableListTouchListener(list,
                view -> adapter.getEntityForView(view) != null);
        LightsListSwipeHandler swipeHandler = new LightsListSwipeHandler();
        swipeHandler.adapter = adapter;
        touchListener.swipeHandler = swipeHandler;
        list.setOnTouchListener(touchListener);
        list.setOnScrollListener(new ScrollListener(touchListener));
        // Both groups are expanded so their lights are laid out under them, giving the order
        // group, light, group, light that rowNames checks.
        list.expandGroup(0);
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Downstairs", "Kitchen", "Upstairs", "Desk"), rowNames(list));

        // Kitchen's own power button turns that bulb off; the Downstairs group's button then turns
        // it back on, since that group holds Kitchen.
        tap(activity, row(list, "Kitchen").findViewById(R.id.btn_power));
        waitFor("the kitchen bulb off", () -> bulbs.getBulb("Kitchen").getPowerLevel() == 0);
        tap(activity, row(list, "Downstairs").findViewById(R.id.btn_power));
        waitFor("the kitchen bulb on", () -> bulbs.getBulb("Kitchen").getPowerLevel() == 65535);

        // A third of the row's width: the shortest fade, two seconds.
        View desk = row(list, "Desk");
        // The press starts 10 px into the row at half its height, and the move adds a third of the
        // width plus the touch slop, which keeps the drag a third wide past the slop; for a 300 px
        // row and an 8 px slop, dx is 99 + 8 = 107.
        int[] at = new int[2];
        desk.getLocationInWindow(at);
        float x = at[0] + 10, y = at[1] + desk.getHeight() / 2f, dx = desk.getWidth() * 0.33f
                + ViewConfiguration.get(activity).getScaledTouchSlop();
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx, y);
        // While the finger is still down, drag_text shows the 2-second fade; lifting it fades Desk
        // off while Kitchen stays at 65535.
        assertEquals(app.getString(R.string.list_fade_secs, 2),
                ((TextView) desk.findViewById(R.id.drag_text)).getText().toString());
        touch(activity, MotionEvent.ACTION_UP, x + dx, y);
        waitFor("the desk bulb faded off", () -> bulbs.getBulb("Desk").getPowerLevel() == 0);
        assertEquals(65535, bulbs.getBulb("Kitchen").getPowerLevel());
    }
}
