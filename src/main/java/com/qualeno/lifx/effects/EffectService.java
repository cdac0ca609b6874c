/*
 * Runs light effects in an Android service, one thread per effect, each calling update and then
 * sleeping for the effect's interval until stopped. Every started effect takes one count on a
 * shared partial wake lock and gives it back when stopped. setEffect cancels effects on
 * overlapping lights, restores or hands on their saved light states, and updates a foreground
 * notification built by a class named in manifest meta-data. Lights are reached through the Client
 * of a bound LifxService.
 */
package com.qualeno.lifx.effects;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.service.LifxService.OnBindListener;
import com.qualeno.lifx.util.LightUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

/**
 * A service that handles light effects. Each running effect gets its own thread, and a wake lock
 * is held while effects are running.
 */
public class EffectService extends Service implements Handler.Callback, OnBindListener {

    private static boolean metaDataWarned = false;
    private final int stopMessageWhat = 1;
    private final long stopDelayMs = 2000;
    private final Collection<RunningEffect> runningEffects = new ArrayList<>(1);
    /**
     * Uses the looper of the thread that creates the service and carries only the delayed
     * self-stop message.
     */
    private final Handler handler = new Handler(this);
    /**
     * Null until onServiceBound and after onServiceUnbound; LightState.apply does nothing while it
     * is null.
     */
    Client client;
    private int bindCount = 0;
    private EffectNotificationCreator notificationCreator;
    private ServiceConnection serviceConnection;
    private PowerManager.WakeLock wakeLock;

    /**
     * Leaving either id null widens the stop: with no entity the location's effects stop, and with
     * neither id all effects stop. Restore is false, so stopped lights keep their current look.
     */
    public static void sendStopBroadcast(Context context, LUID locationId, LightEntity light) {
        Intent stopIntent = new Intent("com.qualeno.EffectService.stop");
        if (locationId != null)
            stopIntent.putExtra("com.qualeno.EffectService.location", locationId.toString());
        if (light != null)
            stopIntent.putExtra("com.qualeno.EffectService.entity", light.getID().toString());
        stopIntent.putExtra("com.qualeno.EffectService.restore", false);
        context.sendBroadcast(stopIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Raised here and on rebind, lowered in onUnbind; the delayed stop only takes effect once
        // it is back at zero.
        bindCount++;
        return new EffectBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceConnection = LifxService.bind(this, this);
        try {
            // The meta-data names a class with a public no-argument constructor, loaded by
            // reflection. Any failure, including a NullPointerException from a missing bundle or
            // key, leaves notificationCreator null, and setEffect then never enters the
            // foreground.
            notificationCreator = (EffectNotificationCreator) Class.forName(getPackageManager()
                    .getServiceInfo(new ComponentName(this, EffectService.class), PackageManager.GET_META_DATA).metaData
                    .getString("com.qualeno.EFFECT_NOTIFICATION_CREATOR")).getConstructor().newInstance();
        } catch (NullPointerException | PackageManager.NameNotFoundException | InvocationTargetException
                | NoSuchMethodException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | ClassCastException e) {
            if (!metaDataWarned) {
                Timber.w("Please add <meta-data android:name=\"%s\" android:value=\"com.package.notificationclass\" /> to your AndroidManifest.xml for this service to allow effects to run in the background", "com.qualeno.EFFECT_NOTIFICATION_CREATOR");
                metaDataWarned = true;
            }
        }
        IntentFilter stopFilter = new IntentFilter("com.qualeno.EffectService.stop");
        // From API 33 a receiver must declare whether it is exported; not exported here, so only
        // broadcasts from this app or the system reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, stopFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, stopFilter);
        }
        // One wake lock serves every effect; wake locks are reference counted by default, so each
        // acquire in setEffect is paired with one release when that effect stops.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "effect service");
    }

    public boolean onUnbind(Intent intent) {
        // The stop is posted only when no effects run, and handleMessage checks again after 2000
        // ms, so a new bind or effect in between keeps the service alive. Returning true asks for
        // onRebind on later binds.
        if (runningEffects.size() == 0)
            handler.sendEmptyMessageDelayed(stopMessageWhat, stopDelayMs);
        bindCount--;
        return true;
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
        bindCount++;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case stopMessageWhat:
                if (bindCount == 0 && runningEffects.size() == 0)
                    stopSelf();
                return true;
        }
        return false;
    }

    /**
     * Applies an effect to the provided light target. Running effects on any of these lights are
     * stopped first.
     * @param target the lights to apply this effect to
     * @param newEffect the effect to apply to the provided lights, or null to only stop effects
     * @param restore when no new effect is given, whether to restore the lights' states saved by
     *                the stopped effects
     */
    public final void setEffect(LightTarget target, Effect newEffect, boolean restore) {
        // Example: effect A runs on lights 1, 2 and 3, and the target is light 2 with new effect
        // B. A covers light 2, so it is cancelled. The saved state of 2 goes to cleared, while
        // those of 1 and 3 go to remainingAndRestored and are applied over 400. B then starts with
        // A's saved state for light 2, so stopping B later still restores 2 as it was before A.
        List<Light> lights = LightUtil.toLightList(target);
        List<LightState> cleared = new ArrayList<>(lights.size());
        if (runningEffects.size() > 0) {
            List<RunningEffect> cancelledEffects = new ArrayList<>(runningEffects.size());
            List<LightState> remainingAndRestored = new ArrayList<>();
            for (RunningEffect running : runningEffects) {
                for (Light l : lights) {
                    if (running.containsLight(l)) {
                        cancelledEffects.add(running);
                        for (LightState state : running.lightStates) {
                            boolean requested = false;
                            for (Light other : lights) {
                                if (state.id.equals(other.getID())) {
                                    requested = true;
                                    break;
                                }
                            }
                            if (requested) {
                                cleared.add(state);
                            } else {
                                remainingAndRestored.add(state);
                            }
                        }
                        // Leaves the light loop after the first match so each effect is cancelled
                        // and its states sorted only once.
                        break;
                    }
                }
            }
            // Otherwise the requested lights keep what the stopped effect left, or the new effect
            // takes them over.
            if (newEffect == null && restore) {
                remainingAndRestored.addAll(cleared);
            }
            for (RunningEffect r : cancelledEffects) {
                synchronized (runningEffects) {
                    runningEffects.remove(r);
                    // stop blocks until the effect has updated once and 100 ms have passed, so
                    // this thread waits here while holding the runningEffects monitor.
                    r.stop();
                    wakeLock.release();
                }
            }
            for (LightState restored : remainingAndRestored) {
                restored.apply(client);
            }
        }
        if (newEffect != null) {
            RunningEffect running = new RunningEffect(newEffect, cleared, lights);
            // Runs on the caller's thread before the update thread exists, so start always
            // precedes the first update.
            newEffect.start(this, client, target);
            synchronized (runningEffects) {
                runningEffects.add(running);
                new Thread(running).start();
                wakeLock.acquire();
            }
        }
        if (notificationCreator != null) {
            // The notification is removed when nothing runs; otherwise it is rebuilt from every
            // running effect, and the fixed id makes startForeground replace the previous one.
            if (runningEffects.size() == 0) {
                stopForeground(true);
            } else {
                List<Effect> effects = new ArrayList<>(runningEffects.size());
                for (RunningEffect run : runningEffects) {
                    effects.add(run.effect);
                }
                startForeground(16787, notificationCreator.createNotification(this, effects));
            }
        }
    }

    /**
     * Finds the running effect, if any, that covers every light of the supplied target
     * @param all the target of lights
     * @return null if not found, or the effect running on these lights
     */
    public final Effect getEffect(LightTarget all) {
        // Returns the first effect whose lights include all target lights; an empty target
        // therefore matches the first running effect.
        if (!runningEffects.isEmpty()) {
            List<Light> lights = LightUtil.toLightList(all);
            for (RunningEffect running : runningEffects) {
                boolean everyLight = true;
                for (Light l : lights) {
                    if (!running.containsLight(l)) {
                        everyLight = false;
                        break;
                    }
                }
                if (everyLight)
                    return running.effect;
            }
        }
        return null;
    }

    /**
     * Stops all running effects and restores light states
     */
    public final void stopAll() {
        // Returns without the broadcast when nothing runs. Each effect's saved states are applied
        // with a zero transition, and one wake-lock count is released per effect.
        synchronized (runningEffects) {
            if (runningEffects.isEmpty())
                return;
            for (RunningEffect r : runningEffects) {
                r.stop();
                for (LightState s : r.lightStates) {
                    s.apply(client, 0);
                }
                wakeLock.release();
            }
        }
        runningEffects.clear();
        stopForeground(true);
        sendBroadcast(new Intent("com.qualeno.EffectService.stopped"));
    }

    @Override
    public void onServiceBound(LifxService service) {
        this.client = service.client;
    }

    @Override
    public void onServiceUnbound() {
        this.client = null;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps stop broadcasts out during teardown, and stopAll restores
        // lights before the LifxService connection is released.
        unregisterReceiver(stopReceiver);
        stopAll();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * endTime stays at Long.MAX_VALUE until the first update and then becomes 100 ms after it.
     */
    static class RunningEffect implements Runnable {
        public final Effect effect;
        public final Collection<LightState> lightStates;
        private Thread thread;
        private long endTime = Long.MAX_VALUE;

        public RunningEffect(Effect effect, List<LightState> resetTo, Collection<Light> lights) {
            this.effect = effect;
            // Takes states handed over from cancelled effects as they are, then snapshots each
            // remaining light. For lights 1 and 2 with a handed-over state for 2, light 1 is read
            // now and light 2 keeps the older state.
            lightStates = new ArrayList<>(lights.size());
            lightStates.addAll(resetTo);
            List<LUID> ids = new ArrayList<>(resetTo.size());
            for (LightState state : resetTo) {
                ids.add(state.id);
            }
            if (lightStates.size() < lights.size())
                for (Light light : lights) {
                    if (!ids.contains(light.getID()))
                        lightStates.add(new LightState(light));
                }
        }

        public final boolean containsLight(Light light) {
            LUID id = light.getID();
            for (LightState state : lightStates) {
                if (state.id.equals(id))
                    return true;
            }
            return false;
        }

        public final void stop() {
            try {
                // Sleeps in 50 ms steps until endTime passes; if run has not updated yet, endTime
                // is still Long.MAX_VALUE and this keeps waiting.
                while (System.currentTimeMillis() < endTime) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing thread ends the do-while even if the interrupt lands during update rather
            // than sleep, and the interrupt cuts the current sleep short.
            Thread t = this.thread;
            if (t != null) {
                this.thread = null;
                t.interrupt();
            }
        }


        @Override
        public void run() {
            thread = Thread.currentThread();
            try {
                do {
                    effect.update();
                    if (endTime == Long.MAX_VALUE)
                        endTime = System.currentTimeMillis() + 100;
                    Thread.sleep(effect.getInterval());
                } while (thread != null);
            } catch (InterruptedException e) {

            }
            effect.stop();
        }
    }

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.qualeno.EffectService.stop":
                    // Defaults to true when the extra is absent, unlike sendStopBroadcast, which
                    // always sends false.
                    boolean restore = intent.getBooleanExtra("com.qualeno.EffectService.restore", true);
                    // The entity extra wins over the location. With both, the entity is looked up
                    // within that location, falling back to a plain light lookup for device ids.
                    if (intent.hasExtra("com.qualeno.EffectService.entity") && client != null) {
                        LightEntity light;
                        if (intent.hasExtra("com.qualeno.EffectService.location")) {
                            LUID locationLuid = new LUID(intent.getStringExtra("com.qualeno.EffectService.location"));
                            LUID entityLuid = new LUID(intent.getStringExtra("com.qualeno.EffectService.entity"));
                            light = client.getLightEntity(locationLuid, entityLuid);
                            if (light == null && entityLuid.isDeviceLUID())
                                light = client.getLight(entityLuid);
                        } else {
                            light = client.getLightEntity(new LUID(intent.getStringExtra("com.qualeno.EffectService.entity")));
                        }
                        if (light != null)
                            setEffect(light.getLightTarget(), null, restore);
                    } else if (intent.hasExtra("com.qualeno.EffectService.location") && client != null) {
                        Location location = client.getLocation(new LUID(intent.getStringExtra("com.qualeno.EffectService.location")));
                        if (location != null)
                            setEffect(location.getLightTarget(), null, restore);
                    } else {
                        // Also reached whenever client is null, so any stop broadcast then stops
                        // all effects.
                        stopAll();
                    }
                    break;
            }
        }
    };

    /**
     * Returned from onBind so local callers can call setEffect, getEffect and stopAll directly.
     */
    public static class EffectBinder extends android.os.Binder {
        public final EffectService service;

        public EffectBinder(EffectService service) {
            this.service = service;
        }
    }
}
