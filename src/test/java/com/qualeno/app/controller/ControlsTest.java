package com.qualeno.app.controller;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.Screens;
import com.qualeno.app.UserHome;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.lifx.beta.R;
import com.qualeno.standin.Bulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The drawer and a light's control screen, for a signed-in user with the stand-in bulbs. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** A finger drags round the ring of a wheel, from one angle to another (degrees). */
    private static void turn(View wheel, double from, double to) {
        // All eleven events share one down time, and their event times step by 50 ms, so the
        // stroke lasts 500 ms.
        long now = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            double angle = Math.toRadians(from + (to - from) * step / 10);
            // The point lies at 0.75 of the half-size from the centre; on a 200-pixel-wide wheel
            // at 0 degrees, x is 100 * 1.75 = 175. y grows downward, so 90 degrees is straight
            // below the centre.
            float x = (float) (wheel.getWidth() / 2 * (1 + .75 * Math.cos(angle)));
            float y = (float) (wheel.getHeight() / 2 * (1 + .75 * Math.sin(angle)));
            // Step 0 presses, step 10 lifts, and the nine steps between move.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 50, action, x, y, 0));
        }
    }

    @Test
    public void theDrawerListsGroupsAndLightsAndALightsControlsChangeItsBulb() throws Exception {
        try (UserHome home = new UserHome(); Launcher launcher = new Launcher(home.app)) {
            MainActivity main = (MainActivity) launcher.launch();
            waitFor("the location", () -> "Home".equals(String.valueOf(main.getActionBar().getTitle())));
            main.drawerLayout.openDrawer(main.lightsDraw);
            ExpandableListView list = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
            list.expandGroup(0);
            waitFor("the group and its lights", () -> Screens.texts(list).containsAll(List.of("Home", "Front", "Desk", "Kitchen")));

            ExpandableListAdapter lights = list.getExpandableListAdapter();
            // The child order is not taken for granted: Kitchen is child 0, or else child 1.
            int kitchen = "Kitchen".equals(((LightEntity) lights.getChild(0, 0)).getName()) ? 0 : 1;
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, kitchen));
            // The list's children are only the rows on screen, so the row view is found at the
            // flat position minus the first visible one.
            list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, lights.getChildId(0, kitchen));
            waitFor("the kitchen's control screen", () -> "Kitchen".equals(String.valueOf(main.getActionBar().getTitle())));
            View controls = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
            Bulb bulb = home.bulb("Kitchen");
            Bulb desk = home.bulb("Desk");

            controls.findViewById(R.id.btn_power).performClick();
            waitFor("the kitchen off", () -> bulb.getPowerLevel() == 0);
            controls.findViewById(R.id.btn_power).performClick();
            waitFor("the kitchen on", () -> bulb.getPowerLevel() == 65535);

            controls.findViewById(R.id.btn_colors).performClick();
            turn(controls.findViewById(R.id.wheel_color), 0, 120);
            waitFor("a colour on the kitchen", () -> bulb.getColor().getSaturation() > 0);

            controls.findViewById(R.id.btn_whites).performClick();
            // The kelvin before the turn, so the next wait can tell that the white wheel changed
            // it.
            int kelvin = bulb.getColor().getKelvin();
            turn(controls.findViewById(R.id.wheel_white), 90, 200);
            waitFor("a white on the kitchen", () -> bulb.getColor().getSaturation() == 0 && bulb.getColor().getKelvin() != kelvin);

            int brightness = bulb.getColor().getBrightness();
            TrackBallScrollView trackball = (TrackBallScrollView) controls.findViewById(R.id.trackball);
            // The trackball sizes its content while it is measured; a device's later layout
            // passes measure the content at that size, which Robolectric's one pass does not.
            View content = ((android.view.ViewGroup) trackball.getChildAt(0)).getChildAt(0);
            content.requestLayout();
            // The wait ends once the content is taller than the trackball, so there is room to
            // scroll.
            waitFor("the trackball's content laid out", () -> content.getHeight() > trackball.getHeight());
            // Half the scrollable range: content 3000 high in a 1000-high trackball scrolls to
            // 1000.
            trackball.scrollTo(0, (content.getHeight() - trackball.getHeight()) / 2);
            waitFor("the kitchen's brightness changed", () -> bulb.getColor().getBrightness() != brightness);
            // 32767 is half of 65535, and the assert allows 700 either way.
            assertEquals(32767, bulb.getColor().getBrightness(), 700);
            // The other light was left as it was.
            assertEquals(65535, desk.getPowerLevel());
            assertEquals(65535, desk.getColor().getBrightness());
        }
    }
}
