package com.qualeno.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;

import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program as Android would, from its launcher, with the cloud and bulb stand-ins
 * (Kitchen and Desk) running on 127.0.0.1, lets it settle, prints the texts on the screen and
 * writes a PNG of it to target/start.png. Signed out (the default) that is the welcome screen;
 * with -Dstart.signedIn=true, an account of the cloud stand-in owns the bulbs and is signed in,
 * and the main screen shows them; its drawer, opened, is printed and written to
 * target/start-drawer.png. Run by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        BulbStandIn bulbs = null;
        CloudStandIn cloud = null;
        UserHome home = null;
        Application app;
        ServiceController<LifxService> service;
        if (Boolean.getBoolean("start.signedIn")) {
            home = new UserHome();
            app = home.app;
        } else {
            bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, "Kitchen", "Desk");
            cloud = CloudStandIn.start(56780, bulbs.getPort());
            app = AppHost.onWifi();
        }
        service = home != null ? home.service : AppHost.startLifxService(app);
        try (Launcher launcher = new Launcher(app)) {
            launcher.launch();
            Activity screen = launcher.settle(6000);
            show(launcher, screen, "start");
            if (screen instanceof MainActivity) {
                // The user opens the drawer and each group in it.
                MainActivity main = (MainActivity) screen;
                main.drawerLayout.openDrawer(main.lightsDraw);
                ExpandableListView list = (ExpandableListView) main.lightsDraw.findViewById(android.R.id.list);
                for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                    list.expandGroup(i);
                }
                show(launcher, screen, "start-drawer");
            }
        } finally {
            if (home != null) {
                home.close();
            } else {
                service.destroy();
                cloud.close();
                bulbs.close();
            }
        }
    }

    /** Draws the screen (a drawer moves as it is drawn), lets it settle, then shows it. */
    private static void show(Launcher launcher, Activity screen, String name) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        launcher.settle(1000);
        decor.draw(new Canvas(bitmap));
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Screens.texts(decor)) {
            System.out.println(text);
        }
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + png + ")");
    }
}
