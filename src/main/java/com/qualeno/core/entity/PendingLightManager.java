/*
 * Tracks lights that are reachable but not yet fully described, keyed by LUID, and polls each one
 * for the fields it still lacks until it reports completion. Reachability changes and externally
 * built pending lights add entries, and adding the first entry starts a java.util.Timer. That
 * timer's thread only posts a message to a main-looper Handler, so the polling pass itself runs on
 * the main looper. Each pass sends Get requests for missing fields through the Client, and
 * incoming messages are routed back to the matching PendingLight by source id. Completion or a
 * reachability timeout removes an entry, emptying the map stops the timer, and completed lights go
 * to the PendingLightCompleteHandler.
 */
package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Device$GetVersion;
import com.qualeno.core.structle.Device$GetVersionMessage;
import com.qualeno.core.structle.Device$GetWifiFirmware;
import com.qualeno.core.structle.Device$GetWifiFirmwareMessage;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Light refresh manager - tasked with building Light objects by polling
 * devices for their missing fields.
 */
public class PendingLightManager implements PendingLight$PendingLightListener {

    /**
     * The limit is checked before each refresh, and the loop breaks only once the count exceeds
     * it, so one pass refreshes up to six reachable lights.
     */
    private static final int MAX_SIMULTANEOUS_REFRESHING_LIGHTS = 5;

    /**
     * Period in milliseconds between timer ticks after the first tick, which fires 1000 ms after
     * scheduling.
     */
    private static final long PENDING_LIGHT_POLLING_INTERVAL = 500L;
    private static final int PENDING_LIGHTS_TIMER_FIRED = 0;
    /**
     * An unreachable pending light is dropped once getTimeSinceLastReachabilityUpdate exceeds this
     * value.
     */
    private static final long TIMEOUT = 20000L;

    /**
     * Keyed by device id, with at most one PendingLight per id, since put replaces any earlier
     * entry.
     */
    private final HashMap<LUID, PendingLight> mPendingLights = new HashMap<LUID, PendingLight>();
    /**
     * Null while no polling runs; the synchronized start and stop methods create and clear it, so
     * at most one timer exists at a time.
     */
    private Timer mPendingLightUpdateTimer = null;
    private final PendingLightCompleteHandler mPendingLightCompleteHandler;
    final private Client mClient;

    /**
     * An interface for receiving light complete events.
     */
    interface PendingLightCompleteHandler {

        /**
         * Called when PendingLight entity is completed -- that is, much of the fields have been filled out for a fully-functional
         * and otherwise uninitialized light.
         *
         * @param pendingLight - incomplete Light or fully-complete Light (wrapped as a PendingLight)
         */
        void onPendingLightCompleted(PendingLight pendingLight);

    }

    /**
     * PendingLight Creation callback to indicate that a new PendingLight has been added externally
     */
    public interface PendingLightCreationListener {

        /**
         * new pending light has been added/created
         */
        void onExternalPendingLightWasCreated(PendingLight lxPendingLightResult);

    }

    public PendingLightManager(Client client, PendingLightCompleteHandler handler) {
        mClient = client;
        mPendingLightCompleteHandler = handler;
    }

    /**
     * Routes a device message to the pending light whose id equals the message source; messages
     * from devices that are not pending are ignored.
     */
    void handleMessage(Message message) {

        if (mPendingLights.size() > 0) {
            final LUID id = message.getSource();
            final PendingLight light = mPendingLights.get(id);
            if (light != null) {
                light.handleMessage(message);
            }
        }
    }

    /**
     * Merges a pending light built elsewhere into the local one with the same id, creating the
     * local entry first when none exists, which also starts polling.
     */
    void handleExternalPendingLight(PendingLight pendingLight) {
        PendingLight localPendingLight = mPendingLights.get(pendingLight.getID());

        if (localPendingLight == null) {
            localPendingLight = addNewPendingLight(pendingLight.getID(), pendingLight.getReachability());
        }

        localPendingLight.completeWith(pendingLight);
    }

    boolean hasPendingLights() {
        return mPendingLights.size() > 0;
    }

    /**
     * Does nothing while a timer already runs or no lights are pending, so repeated adds never
     * create a second timer.
     */
    private synchronized void startPendingLightTask() {

        if (mPendingLightUpdateTimer != null || mPendingLights.isEmpty()) {
            return;
        }

        mPendingLightUpdateTimer = new Timer();
        // The timer thread only posts PENDING_LIGHTS_TIMER_FIRED; the polling pass runs when the
        // main looper handles that message, which keeps map access off the timer thread.
        mPendingLightUpdateTimer.scheduleAtFixedRate(new TimerTask() {

                                                         @Override
                                                         public void run() {

                                                             Handler.Message msg = Handler.obtainMessage();
                                                             msg.what = PENDING_LIGHTS_TIMER_FIRED;
                                                             mHandler.sendMessage(msg);
                                                         }
                                                     }, 1000L, PENDING_LIGHT_POLLING_INTERVAL
        );
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Handler.Message inputMessage) {

            switch (inputMessage.what) {

                case PENDING_LIGHTS_TIMER_FIRED:
                    onPendingDeviceTimerFired();
                    break;
            }
        }
    };

    /**
     * One polling pass: reachable lights get requests for their missing fields, and unreachable
     * ones past TIMEOUT are removed.
     */
    final void onPendingDeviceTimerFired() {

        int lightsRefreshedThisRun = 0;

        // Iterates over a copy because removePendingDevice changes the map mid-loop, which would
        // throw ConcurrentModificationException on the live values view.
        ArrayList<PendingLight> deck = new ArrayList<PendingLight>(mPendingLights.values());
        for (PendingLight pendingLight : deck) {

            if (lightsRefreshedThisRun > MAX_SIMULTANEOUS_REFRESHING_LIGHTS) {
                break;
            }
            if (pendingLight.getReachability().isReachable()) {
                refreshFields(pendingLight.getID(), pendingLight);
                lightsRefreshedThisRun += 1;
            } else if (pendingLight.getTimeSinceLastReachabilityUpdate() > TIMEOUT) {
                // A removal does not count toward the per-pass limit, and emptying the map here
                // also stops the timer.
                removePendingDevice(pendingLight.getID());
            }
        }
    }


    /**
     * Sends one request transaction per field the light still lacks, up to seven, each addressed
     * to id via setHeader; the replies come back through handleMessage.
     */
    private void refreshFields(LUID id, PendingLight pendingLight) {

        boolean needsProduct = true;
        boolean needsLightState = true;
        boolean needsHostFirmware = true;
        boolean needsWifiFirmware = true;
        boolean needsOwnership = true;
        boolean needsGroup = true;
        boolean needsLocation = true;

        // Without a pending light everything is requested
        if (pendingLight != null) {
            // Re-checked here so an unreachable light gets no requests, whichever caller reaches
            // this method.
            if (!pendingLight.getReachability().isReachable()) {
                Log.d("Device Not Reachable!");
                return;
            }

            needsProduct = pendingLight.needsProduct();
            needsLightState = pendingLight.needsLightState();
            needsHostFirmware = pendingLight.needsHostFirmware();
            needsWifiFirmware = pendingLight.needsWifiFirmware();
            needsOwnership = pendingLight.needsOwner();
            needsGroup = pendingLight.needsGroup();
            needsLocation = pendingLight.needsLocation();
        }

        if (needsProduct) {
            Device$GetVersionMessage getVersionMessage = new Device$GetVersionMessage(new Device$GetVersion()); // Product Name
            getVersionMessage.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getVersionMessage));
        }
        if (needsHostFirmware) {
            Device.GetHostFirmwareMessage getHostFirmwareMessage = new Device.GetHostFirmwareMessage(new Device.GetHostFirmware());
            getHostFirmwareMessage.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getHostFirmwareMessage));
        }
        if (needsWifiFirmware) {
            Device$GetWifiFirmwareMessage getWifiFirmwareMessage = new Device$GetWifiFirmwareMessage(new Device$GetWifiFirmware());
            getWifiFirmwareMessage.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getWifiFirmwareMessage));
        }
        if (needsLightState) {
            LightDevice.GetMessage getLightState = new LightDevice.GetMessage(new LightDevice.Get());
            getLightState.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getLightState));
        }
        if (needsOwnership) {
            Device.GetOwnerMessage getOwnerMessage = new Device.GetOwnerMessage(new Device.GetOwner());
            getOwnerMessage.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getOwnerMessage));
        }
        if (needsGroup) {
            Device.GetGroupMessage getGroupMessage = new Device.GetGroupMessage(new Device.GetGroup());
            getGroupMessage.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getGroupMessage));
        }
        if (needsLocation) {
            Device.GetLocationMessage getLocationMessage = new Device.GetLocationMessage(new Device.GetLocation());
            getLocationMessage.setHeader(id);
            mClient.sendMessageTransaction(MessageTransaction.obtain(getLocationMessage));
        }
    }

    /**
     * Cancels the timer and forgets every pending light; when no timer is running, the map is left
     * untouched.
     */
    synchronized void stop() {
        if (mPendingLightUpdateTimer != null) {
            Log.d("Pending Light Refresh Task was destroyed.");
            mPendingLightUpdateTimer.cancel();
            mPendingLightUpdateTimer.purge();

            mPendingLightUpdateTimer = null;
            mPendingLights.clear();
        }
    }

    /**
     * Replaces any existing entry for id, so callers look the id up first; the new light reports
     * completion back to this manager as its listener.
     */
    PendingLight addNewPendingLight(LUID id, Reachability reachability) {
        Log.d("Adding new PendingLight %s : %s", id, reachability);
        PendingLight pendingDevice = new PendingLight(id, this, reachability);
        mPendingLights.put(id, pendingDevice);
        startPendingLightTask();
        return pendingDevice;
    }

    /**
     * Adds newly reachable devices and updates the reachability of known pending ones
     */
    public void onReachabilityChanged(LUID id, Reachability reachability) {
        // An unknown id is added only when it is reachable. A known id just takes the new
        // reachability, reachable or not, and the timeout check in the polling pass decides
        // whether it is removed.
        PendingLight pendingDevice = mPendingLights.get(id);
        if (pendingDevice == null && reachability.isReachable()) {
            addNewPendingLight(id, reachability);
        } else if (pendingDevice != null) {
            pendingDevice.setReachability(reachability);
        }
    }

    /**
     * Returns whether the id was present; emptying the map stops polling, and the next add starts
     * a new timer.
     */
    boolean removePendingDevice(LUID deviceId) {
        boolean ret = mPendingLights.remove(deviceId) != null;
        if (mPendingLights.isEmpty()) {
            stop();
        }
        return ret;
    }

    // ==== Pending Light Events ====
    @Override
    public void onPendingLightComplete(final PendingLight pendingLight) {

        // Removed before notifying, so the handler already sees the light gone and, if it was the
        // last one, polling already stopped.
        removePendingDevice(pendingLight.getID());

        mPendingLightCompleteHandler.onPendingLightCompleted(pendingLight);
    }


    /**
     * Concatenates each pending light's toString with no separator between entries.
     */
    public String dumpDiagnostics() {
        StringBuilder devices = new StringBuilder();
        for (PendingLight pendingLight : mPendingLights.values()) {
            devices.append(pendingLight.toString());
        }
        return devices.toString();
    }
}
