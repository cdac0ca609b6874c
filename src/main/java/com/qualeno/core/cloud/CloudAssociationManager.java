package com.qualeno.core.cloud;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.MessageListener;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.util.ByteUtil;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives cloud association for devices. Each pending device has one entry keyed by its LUID. A
 * timer resends set and get messages every second until the device reports both the requested key
 * and host, or until TIMEOUT runs out.
 */
public class CloudAssociationManager implements MessageListener {

    /**
     * The message that gets sent asynchronously to the handler when the association times out
     */
    private static final int ASSOCIATION_FAILED = 56;

    /**
     * How long to keep trying to get the cloud to associate.
     */
    private static final long TIMEOUT = 6000;

    /**
     * Object used for locking.
     */
    final static Object LOCK = new Object();

    /**
     * Failure callbacks take place on the main looper. Send a message to the
     * handler to switch threads.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Handler.Message msg) {
            // Only the failure message is handled here. It arrives on the main looper, so failure
            // callbacks always run on that thread.
            if (msg.what == ASSOCIATION_FAILED) {
                LUID deviceID = (LUID) msg.obj;
                synchronized (LOCK) {
                    // The removal takes LOCK because the timer thread walks this map while holding
                    // LOCK.
                    mPendingCloudAssociations.remove(deviceID);
                }
                Log.v("Notifying Listeners That Device Timedout - Device: %s", deviceID);
                onDeviceFailedAssociation(deviceID);
            }
        }
    };

    /**
     * This is the current association task the manager is doing. The manager will continually
     * add to this task as devices come online that need to be associated. If the task ever
     * completes, then the manager must reconstruct the task.
     */
    Timer mAssociationTask;

    /**
     * A queue of requests to associate devices to their provided cloud keys.
     */
    final HashMap<LUID, CloudAssociationDetails> mPendingCloudAssociations = new HashMap<>();

    /**
     * A list of registered listeners who want to be notified about this action.
     */
    private final ArrayList<CloudAssociationListener> mListeners = new ArrayList<>();

    /**
     * The client used for sending messages to the devices.
     */
    final Client mClient;

    public CloudAssociationManager(Client client) {
        mClient = client;
    }

    /**
     * Associates the provided device with the cloud environment represented by the provided
     * cloud key and shard host.
     *
     * @param deviceID The Device ID of the device you want to associate.
     * @param cloudKey The cloud key that represents the cloud environment to use.
     * @param shardHost The shard host that comes from the lifx cloud.
     */
    public void onboardDeviceToCloud(LUID deviceID, String cloudKey, String shardHost) {
        // Add the device to the queue. If the task is not running yet, initialize it.
        synchronized (LOCK) {
            Log.v("Added Device To Association Queue");
            // A repeat call for the same device replaces its entry. Both confirmation flags go
            // back to false and the TIMEOUT window starts again from now.
            mPendingCloudAssociations.put(deviceID, new CloudAssociationDetails(this, cloudKey, shardHost));
            // The timer is created only when none exists. run() sets the field to null once the queue
            // empties, so the next onboarding call builds a new Timer.
            if (mAssociationTask == null) {
                Log.v("Association Queue has been started.");
                mAssociationTask = new Timer();
                // Process the queue every second.
                mAssociationTask.schedule(new CloudAssociationTask(this), 50, 1000);
            }
        }
    }

    /**
     * Add a new listener to get callbacks on the results of the association.
     * @param listener The listener to register.
     */
    public void addListener(CloudAssociationListener listener) {
        // The contains check stops a listener from being registered twice and then notified twice
        // for the same event.
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Remove the provided listener from this manager. If the listener is not in
     * the list, this call will do nothing.
     * @param listener The listener to remove.
     */
    public void removeListener(CloudAssociationListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private ArrayList<CloudAssociationListener> copyListeners() {
        synchronized (mListeners) {
            return new ArrayList<>(mListeners);
        }
    }

    /**
     * Destroy, destroy, destroy! Kills the timer and removes all registered listeners.
     */
    public void stop() {
        // Only listeners and the timer are cleared. Pending entries stay in the map.
        synchronized (mListeners) {
            mListeners.clear();
        }
        synchronized (LOCK) {
            if (mAssociationTask != null) {
                // A cancelled Timer cannot be scheduled again. Setting the field to null makes
                // onboardDeviceToCloud create a fresh one.
                mAssociationTask.cancel();
                mAssociationTask.purge();
                mAssociationTask = null;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        LUID deviceToProcess = null;
        // Look through all pending associations to see if one of them got responded to.
        synchronized (LOCK) {
            for (LUID id : mPendingCloudAssociations.keySet()) {
                // Only the entry whose LUID equals the message source sees the message. Its
                // handleMessage returns true once both the key and the host are confirmed.
                if (id.equals(msg.getSource()) && mPendingCloudAssociations.get(id).handleMessage(msg)) {
                    // If it is done, register which pending device was relieved.
                    deviceToProcess = id;
                }
            }
        }

        // If we found a device:
        if (deviceToProcess != null) {
            // Get the details of the device to process and remove them from the queue.
            CloudAssociationDetails cloudAssociationDetails;
            synchronized (LOCK) {
                cloudAssociationDetails = mPendingCloudAssociations.get(deviceToProcess);
                mPendingCloudAssociations.remove(deviceToProcess);
            }

            // Notify all listeners that the device was associated successfully!
            Log.v("Notifying Listeners That Device Was Associated - Device: %s", deviceToProcess.toString());
            // Listeners get the key and host stored at onboarding. They do not get values read
            // back from the device, because the device reports only a SHA-256 of the key.
            notifyListenersDeviceWasAssociated(deviceToProcess, cloudAssociationDetails.getCloudKey(), cloudAssociationDetails.getShardHost());
        }
    }

    /**
     * Notifies listeners that a device was successfully associated to the cloud.
     * @param deviceID The device ID that was associated.
     * @param key The key that was set.
     * @param host The shard host that was set.
     */
    private void notifyListenersDeviceWasAssociated(LUID deviceID, String key, String host) {
        // Runs on whatever thread delivered the device message, not necessarily the main looper.
        for (CloudAssociationListener listener : copyListeners()) {
            listener.onDeviceAssociatedSuccessfully(deviceID, key, host);
        }
    }

    /**
     * Notify listeners that a device failed association.
     * @param deviceID The device that failed to be associated.
     */
    final void onDeviceFailedAssociation(LUID deviceID) {
        // Reached from mHandler, so listeners are called on the main looper.
        for (CloudAssociationListener listener : copyListeners()) {
            listener.onDeviceFailedAssociation(deviceID);
        }
    }

    public interface CloudAssociationListener {

        /**
         * Called once the device reports the key and shard host that were requested.
         *
         * @param deviceID The device ID that was checked.
         * @param cloudKey The key that was set.
         * @param shardHost The shard host that was set.
         */
        void onDeviceAssociatedSuccessfully(LUID deviceID, String cloudKey, String shardHost);

        /**
         * If the device fails to become associated, this is what will be called.
         * @param deviceID The device that failed to be associated.
         */
        void onDeviceFailedAssociation(LUID deviceID);
    }

    /**
     * Per-device request state: the hex cloud key, the shard host, two flags that only ever change
     * from false to true, and the start time used for the timeout.
     */
    static class CloudAssociationDetails {

        /**
         * The manager who is doing the association.
         */
        final CloudAssociationManager manager;

        /**
         * Was the cloud key set?
         */
        private boolean mIsCloudKeySet;

        /**
         * Was the shard host set?
         */
        private boolean mIsShardHostSet;

        /**
         * What the key has been set as.
         */
        private String mCloudKey;

        /**
         * What the shard host has been set as.
         */
        private String mShardHost;

        /**
         * The start time for this request
         */
        long mStartTime;

        public CloudAssociationDetails(CloudAssociationManager manager, String key, String shardHost) {
            this.manager = manager;
            mIsCloudKeySet = false;
            mIsShardHostSet = false;
            mCloudKey = key;
            mShardHost = shardHost;
            // This fixes the start of the TIMEOUT window, which run() measures against
            // System.currentTimeMillis().
            mStartTime = System.currentTimeMillis();
        }

        public String getCloudKey() {
            return mCloudKey;
        }

        public String getShardHost() {
            return mShardHost;
        }

        public boolean isCloudKeySet() {
            return mIsCloudKeySet;
        }

        public boolean isShardHostSet() {
            return mIsShardHostSet;
        }

        /**
         * Message types other than the two WAN states leave the flags alone but still return the
         * current combined state.
         */
        public boolean handleMessage(Message msg) {
            switch (msg.getType()) {
                case WAN_STATE_AUTH_KEY:
                    Log.d("Received %s", msg.getType().toString());
                    Wan.StateAuthKey authKey = (Wan.StateAuthKey) msg.getPayload();
                    // The device reports the SHA-256 of the key; if it matches what we sent, then we are good!
                    if (!isCloudKeySet() && ByteUtil.areByteArraysEqual(ByteUtil
                            .getSha256OfByteArray(ByteUtil.convertHexStringToByteArray(mCloudKey)), authKey.getKey())) {
                        // Once set, this flag never goes back to false, so later reports for this
                        // entry cannot undo the confirmation.
                        mIsCloudKeySet = true;
                    }
                    break;
                case WAN_STATE_HOST:
                    Log.d("Received %s", msg.getType().toString());
                    Wan.StateHost stateHost = (Wan.StateHost) msg.getPayload();
                    // Matching needs exact string equality, so the reported host must equal the
                    // requested one character for character.
                    if (!isShardHostSet() && stateHost.getHost().equals(mShardHost))
                        mIsShardHostSet = true;
                    break;
            }

            // If both the shard host and the cloud key have been set, return true to let everyone know
            // that this detail is done.
            return isShardHostSet() && isCloudKeySet();
        }
    }

    /**
     * Runs on the Timer's own thread, not the main looper. It sends messages but never notifies
     * listeners directly.
     */
    static class CloudAssociationTask extends TimerTask {

        /**
         * The manager who is doing the association.
         */
        final CloudAssociationManager manager;

        /**
         * The timer this task was scheduled on.
         */
        final Timer mTimer;

        CloudAssociationTask(CloudAssociationManager manager) {
            this.manager = manager;
            // Built under LOCK right after the manager stores its new timer.
            mTimer = manager.mAssociationTask;
        }

        /**
         * For each part not yet confirmed, a set is followed by a get. The device's answer to the
         * get is what handleMessage checks. The pair is resent on every tick until that part is
         * confirmed.
         */
        private void updateCloudDetails(CloudAssociationDetails details, LUID deviceID) {
            Log.d("updateCloudDetails: %s, %s", deviceID.toString(), details.getShardHost());

            // See if we need to update the cloud key.
            if (!details.isCloudKeySet()) {
                Log.v("Setting Cloud Key - DeviceID: %s", deviceID.toString());
                byte[] key = ByteUtil.convertHexStringToByteArray(details.getCloudKey());
                Wan.SetAuthKeyMessage setAuthKey = new Wan.SetAuthKeyMessage(new Wan.SetAuthKey(key));
                setAuthKey.setHeader(deviceID, false);
                manager.mClient.sendMessageTransaction(MessageTransaction.obtain(setAuthKey));
                Wan.GetAuthKeyMessage getAuthKey = new Wan.GetAuthKeyMessage(new Wan.GetAuthKey());
                getAuthKey.setHeader(deviceID, false);
                manager.mClient.sendMessageTransaction(MessageTransaction.obtain(getAuthKey));
            }

            // Add the shard host
            if (!details.isShardHostSet()) {
                Log.v("Setting Shard Host - DeviceID: %s, Shard Host: %s", deviceID.toString(), details.getShardHost());
                Wan.SetHostMessage setHost = new Wan.SetHostMessage(new Wan.SetHost(details.getShardHost(), true));
                setHost.setHeader(deviceID, false);
                manager.mClient.sendMessageTransaction(MessageTransaction.obtain(setHost));
                Wan.GetHostMessage getHost = new Wan.GetHostMessage(new Wan.GetHost());
                getHost.setHeader(deviceID, false);
                manager.mClient.sendMessageTransaction(MessageTransaction.obtain(getHost));
            }
        }

        @Override
        public void run() {
            // The whole pass holds LOCK, so onboarding and response handling cannot change the map
            // while it is being iterated.
            synchronized (CloudAssociationManager.LOCK) {
                // A pass from a timer that is no longer the manager's current one does nothing.
                if (manager.mAssociationTask != mTimer) {
                    return;
                }
                // Stop the timer if we are all done
                if (manager.mPendingCloudAssociations.isEmpty()) {
                    Log.v("All Devices Associated. Kill Association Process.");
                    // Cancelling from inside run() lets this pass finish. The loop below then
                    // iterates an empty map and does nothing.
                    manager.mAssociationTask.cancel();
                    manager.mAssociationTask.purge();
                    manager.mAssociationTask = null;
                }

                // Otherwise, try to associate them!
                for (LUID deviceID : manager.mPendingCloudAssociations.keySet()) {
                    // Keep resending until the timeout, then report the failure through the handler.
                    if (System.currentTimeMillis() - manager.mPendingCloudAssociations.get(deviceID).mStartTime < TIMEOUT) {
                        Log.v("Associating Device - Device: %s", deviceID.toString());
                        updateCloudDetails(manager.mPendingCloudAssociations.get(deviceID), deviceID);
                    } else {
                        // The failure is posted to the main-looper handler. The handler removes
                        // the entry there, not during this iteration.
                        Handler.Message message = Handler.obtainMessage();
                        message.what = ASSOCIATION_FAILED;
                        message.obj = deviceID;
                        manager.mHandler.sendMessage(message);
                    }
                }
            }
        }
    }
}
