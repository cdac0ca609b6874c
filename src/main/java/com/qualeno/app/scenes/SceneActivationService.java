/*
 * Applies scenes, or location power states, when started with the ACTIVATE action, holding a
 * partial wake lock while it works. A request whose lights or location are not ready yet is queued
 * in pendingScenes, pendingOnLights or pendingOffLights, and a TIMEOUT message is posted for it.
 * Every entity update and every LifxService bind retries the queues through activatePendingScenes.
 * A scene that times out is applied anyway, while timed-out light or location ids are dropped, and
 * stopIfIdle stops the service once all three queues are empty.
 */
package com.qualeno.app.scenes;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SceneActivationService extends Service implements Handler.Callback, EntityUpdateReceiver.OnEntityUpdatedListener, LifxService.OnBindListener {
    public final static String
            ACTIVATE = "com.qualeno.app.scenes.SceneActivationService.activate",
            EXTRA_SCENE = "com.qualeno.app.scenes.SceneActivationService.scene",
            EXTRA_LOCATION = "com.qualeno.app.scenes.SceneActivationService.location",
            EXTRA_POWER = "com.qualeno.app.scenes.SceneActivationService.power";

    /**
     * The time in milliseconds a queued scene or id may wait: 30000 ms, or 30 seconds.
     */
    public final static int TIMEOUT = 30000;

    private SceneManager sceneManager;
    private Client client;
    private ServiceConnection serviceConnection;
    private PowerManager.WakeLock wakeLock;

    private static final int MESSAGE_TIMEOUT = 1;

    private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);
    private final Handler handler = new Handler(this);
    /**
     * Holds scene ids as the same Long boxes that were posted with their timeout messages.
     */
    private final Collection<Long> pendingScenes = new ArrayList<>(1);
    /**
     * LUIDs of locations or lights still waiting to be switched on or off.
     */
    private final Collection<LUID> pendingOnLights = new ArrayList<>(0), pendingOffLights = new ArrayList<>(0);

    @Override
    public IBinder onBind(Intent intent) {
        // The returned Binder offers no methods; the service is driven only through start intents.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sceneManager = new SceneManager(this);
        // Binding is asynchronous, so client stays null until onServiceBound, and requests that
        // arrive before then are queued.
        serviceConnection = LifxService.bind(this, this);
        entityUpdateReceiver.register(this);
        wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "activating");
        // The lock times out after 5*60*1000 = 300000 ms, or five minutes, even if the service is
        // still running.
        wakeLock.acquire(5*60*1000L);
    }

    @Override
    public void onDestroy() {
        // The timed acquire may already have expired, so the lock is released only while it is
        // held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Drops any queued timeouts so that none fire on a destroyed service.
        handler.removeMessages(MESSAGE_TIMEOUT);
        entityUpdateReceiver.unregister(this);
        unbindService(serviceConnection);
        sceneManager.close();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTIVATE: {
                        if (intent.hasExtra(EXTRA_SCENE)) {
                            long sceneId = intent.getLongExtra(EXTRA_SCENE, Long.MIN_VALUE);

                            // Reachability needs a client, so any scene requested before the bind
                            // is queued.
                            if (areSceneLightsReachable(sceneId)) {
                                sceneManager.applyLightStates(client, sceneId);
                            } else {
                                // The same box is both queued and posted, so removePendingScene
                                // can cancel exactly this timeout.
                                Long pendingScene = sceneId;
                                pendingScenes.add(pendingScene);
                                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT, pendingScene), TIMEOUT);
                            }
                        } else if (intent.hasExtra(EXTRA_LOCATION)) {
                            // EXTRA_POWER defaults to on, and its value picks which queue the ids
                            // join.
                            boolean powerOn = intent.getBooleanExtra(EXTRA_POWER, true);
                            Collection<LUID> pendingIds = powerOn ? pendingOnLights : pendingOffLights;
                            LUID idToSend = new LUID(intent.getStringExtra(EXTRA_LOCATION));

                            // An unknown location is queued as a whole and later expanded into its
                            // lights by applyPowerState.
                            if (client == null || client.getLocation(idToSend) == null) {
                                pendingIds.add(idToSend);
                                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT, idToSend), TIMEOUT);
                            } else {
                                PowerState powerState = PowerState.fromBoolean(powerOn);
                                LightCollection lights = client.getLocation(idToSend).getLights();
                                // Holds the collection's lock while iterating; each unreachable
                                // light gets its own queue entry and its own timeout.
                                synchronized (lights) {
                                    for (Light light : lights) {
                                        if (light.getReachability().isReachable()) {
                                            light.updatePowerState(powerState);
                                        } else {
                                            pendingIds.add(light.getID());
                                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT, light.getID()), TIMEOUT);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Nothing here stops the service; stopIfIdle runs only after the next bind, entity update
        // or timeout.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns false without a client, or when any stored light is unknown or unreachable; a scene
     * with no lights counts as reachable. For example, with light A reachable and light B unknown
     * to the client, the result is false.
     */
    private boolean areSceneLightsReachable(long sceneId) {
        if (client != null) {
            for (String lightId : sceneManager.getLightIds(sceneId)) {
                Light light = client.getLight(new LUID(lightId));

                if (light == null || !light.getReachability().isReachable()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private void activatePendingScenes() {
        // Iterates over a copy because removePendingScene removes entries from pendingScenes.
        // Scenes that are still unreachable stay queued until a later update or their timeout.
        for (long pendingScene : new ArrayList<>(pendingScenes)) {
            if (areSceneLightsReachable(pendingScene)) {
                removePendingScene(pendingScene);
            }
        }

        applyPowerState(pendingOnLights, PowerState.ON);
        applyPowerState(pendingOffLights, PowerState.OFF);

        stopIfIdle();
    }

    private void applyPowerState(Collection<LUID> pendingIds, PowerState powerState) {
        // Iterates over a copy because entries are removed and location lights are added along the
        // way; the added lights are only tried on the next call.
        if (client != null && pendingIds.size() != 0) {
            for (LUID id : new ArrayList<>(pendingIds)) {
                LightEntity entity = client.getLightEntity(id);
                // Entries the client resolves to neither a Location nor a Light stay queued until
                // their timeout.
                if (entity instanceof Location) {
                    //Replace the location by its lights that are not reachable yet
                    pendingIds.remove(id);
                    handler.removeMessages(MESSAGE_TIMEOUT, id);

                    LightCollection lights = client.getLocation(id).getLights();
                    synchronized (lights) {
                        for (Light light : lights) {
                            if (light.getReachability().isReachable()) {
                                light.updatePowerState(powerState);
                            } else {
                                pendingIds.add(light.getID());
                                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT, light.getID()), TIMEOUT);
                            }
                        }
                    }
                } else if (entity instanceof Light) {
                    Light light = (Light) entity;

                    // An unreachable light stays queued, and its timeout stays posted, for a later
                    // retry.
                    if (light.getReachability().isReachable()) {
                        light.updatePowerState(powerState);

                        pendingIds.remove(light.getID());
                        handler.removeMessages(MESSAGE_TIMEOUT, light.getID());
                    }
                }
            }
        }
    }

    private void removePendingScene(long pendingScene) {
        // The scene is applied before it is dequeued, whatever its reachability, which is how a
        // timeout still ends up applying it.
        sceneManager.applyLightStates(client, pendingScene);
        // Timeouts are matched by object, so each queued box goes with the timeout posted for it.
        for (Iterator<Long> queued = pendingScenes.iterator(); queued.hasNext(); ) {
            Long scene = queued.next();
            // pendingScene is a primitive long, so == compares by value, and every queued copy of
            // this scene is removed along with its own timeout.
            if (scene == pendingScene) {
                handler.removeMessages(MESSAGE_TIMEOUT, scene);
                queued.remove();
            }
        }
    }

    private void stopIfIdle() {
        // Called after each retry and each timeout that has a client, but not after start
        // commands.
        if (pendingScenes.isEmpty() &&
                pendingOnLights.isEmpty() &&
                pendingOffLights.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onServiceBound(LifxService service) {
        this.client = service.client;

        // Handles anything queued before the bind, then stops if nothing is left.
        activatePendingScenes();
    }

    @Override
    public void onServiceUnbound() {
        // Later requests and timeouts see no client and wait until the next bind.
        this.client = null;
    }

    @Override
    public final void onEntitiesUpdated(Collection<LUID> ids) {
        // Any entity change retries every queue, whichever ids actually changed.
        activatePendingScenes();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;

        switch (msg.what) {
            case MESSAGE_TIMEOUT: {
                // Timeouts that arrive with no bound client are posted again after another TIMEOUT.
                if (client == null) {
                    handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT, msg.obj), TIMEOUT);
                } else {
                    // Scene timeouts carry their Long box, and contains matches on value.
                    if (msg.obj instanceof Number) {
                        long pendingScene = ((Number) msg.obj).longValue();
                        //The timeout may still arrive for a scene that was already activated
                        if (pendingScenes.contains(pendingScene)) {
                            removePendingScene(pendingScene);
                        }
                    } else if (msg.obj instanceof LUID) {
                        // The message does not say which queue a LUID came from, so it is removed
                        // from both; a location id that was already expanded into lights is simply
                        // absent.
                        pendingOnLights.remove(msg.obj);
                        pendingOffLights.remove(msg.obj);
                    }
                    stopIfIdle();
                }
                break;
            }
            default: {
                // Unknown message codes are reported as not handled.
                result = false;
            }
        }

        return result;
    }

    @Override
    public final void onScheduleEvent(EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent event) {
        //Empty
    }
}
