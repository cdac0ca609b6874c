package com.qualeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.WearableListenerService;
import com.qualeno.app.wear.ListenerService;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.lifx.service.LifxService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started as Android starts it from its launcher: the manifest's launcher activity
 * (MainActivity) created and resumed, and each screen of the app it starts after it, while
 * EffectService and the watch's ListenerService (which the wearable stand-in binds) are created
 * and bound as the platform would (LifxService is the caller's, from AppHost). Intents for other
 * apps (browser, mail, gallery) are kept in {@link #outside}.
 */
public final class Launcher implements AutoCloseable {

    public final Application app;
    public final ServiceController<EffectService> effectService;
    public final ServiceController<ListenerService> listenerService;
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> resumed = new ArrayList<>();

    public Launcher(Application app) {
        this.app = app;
        effectService = Robolectric.buildService(EffectService.class).create();
        Intent intent = new Intent(app, EffectService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, EffectService.class), effectService.get().onBind(intent));
        listenerService = Robolectric.buildService(ListenerService.class).create();
        Intent listen = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setClass(app, ListenerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(listen,
                new ComponentName(app, ListenerService.class), listenerService.get().onBind(listen));
    }

    /** Taps the launcher icon: MainActivity, then whatever it hands on to. */
    public Activity launch() {
        open(Robolectric.buildActivity(MainActivity.class));
        return follow();
    }

    /** Opens each screen of the app started so far; gives the one on top. */
    @SuppressWarnings("unchecked")
    public Activity follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            open(Robolectric.buildActivity(type, intent));
        }
        return top();
    }

    /** As Android does, a screen that finishes in onCreate goes no further. */
    private void open(ActivityController<? extends Activity> screen) {
        for (ActivityController<? extends Activity> below : resumed) {
            below.pause().stop();
        }
        resumed.clear();
        screens.add(screen.create());
        if (!screen.get().isFinishing()) {
            screen.start().postCreate(null).resume().visible();
            resumed.add(screen);
        }
    }

    /** The screen on top: the last one opened that has not finished. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) {
                return screens.get(i).get();
            }
        }
        return null;
    }

    /** Presses back: the screen on top handles it; a screen that finished gives way to the one below. */
    public Activity back() {
        top().onBackPressed();
        return finished();
    }

    /** A screen on top that has finished (by back, or by itself) gives way to the one below. */
    public Activity finished() {
        for (ActivityController<? extends Activity> screen : new ArrayList<>(resumed)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                resumed.remove(screen);
            }
        }
        Activity top = follow();
        if (resumed.isEmpty() && top != null) {
            for (ActivityController<? extends Activity> screen : screens) {
                if (screen.get() == top) {
                    screen.restart().resume();
                    resumed.add(screen);
                }
            }
        }
        return top;
    }

    /** Lets the app run (its looper and the stand-ins) for this long, then opens what it started. */
    public Activity settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return follow();
    }

    @Override
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (resumed.contains(screen)) {
                screen.pause().stop();
            }
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        effectService.destroy();
        listenerService.destroy();
    }
}
