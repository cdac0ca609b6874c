/*
 * Helpers that give Robolectric tests what the platform would give the app. onWifi marks the
 * active network as connected Wi-Fi. startLifxService creates the service and registers its
 * binder, so that binding to LifxService reaches that instance. bind and the tests then use
 * waitFor, which polls a condition while moving the main looper forward. startLifxService must run
 * before bind, or the bind has no service to reach.
 */
package com.qualeno.lifx.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the platform does for the app under Robolectric: the phone is on Wi-Fi, and binding to
 * LifxService reaches the one service instance.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application onWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the ConnectivityManager's answer is set here; the Wi-Fi manager's connection info
        // and DHCP are left unset.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    public static ServiceController<LifxService> startLifxService(Application app) {
        ServiceController<LifxService> controller = Robolectric.buildService(LifxService.class).create();
        Intent intent = new Intent(app, LifxService.class);
        // The binder comes from the instance just created, so every bindService for this intent
        // hands back that same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LifxService.class), controller.get().onBind(intent));
        return controller;
    }

    /** Binds to LifxService as the app's screens do, and waits for the bound service. */
    public static LifxService bind(Application app) throws InterruptedException {
        LifxService[] bound = new LifxService[1];
        // The listener stores the service in a one-element array because a value captured by the
        // anonymous class has to be effectively final.
        LifxService.bind(app, new LifxService.OnBindListener() {
            @Override
            public void onServiceBound(LifxService lifxService) {
                bound[0] = lifxService;
            }

            @Override
            public void onServiceUnbound() {
            }
        });
        waitFor("the bound service", () -> bound[0] != null);
        return bound[0];
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit is wall-clock time, separate from the looper time that idleFor
        // advances.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each poll moves the main looper 100 ms forward, which runs posted and delayed tasks,
            // and the short sleep gives socket threads real time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
