package com.qualeno.core.transport;

import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One repeating timer shared by many transports. Each tick posts its task ID to every listener's
 * handler.
 */
class LANTransport$HeartBeatTask extends TimerTask {

    /**
     * The interval time at which the heartbeat timer need to run
     */
    private long mPeriod = 0;

    /**
     * The local list of listeners to the heartbeat
     */
    private final List<LANTransport> mListeners = new LinkedList<>();

    /**
     * The timer to the task - creates a repetitive timer running all the listeners
     */
    protected Timer mHeartbeatTimer;

    /**
     * The identifier of the task
     */
    private int mTaskID = 0;

    /**
     * Creates a heartbeat task with the given identifier and period; the timer starts when a listener is added
     */
    public LANTransport$HeartBeatTask(int taskID, long period) {
        mTaskID = taskID;
        mPeriod = period;
    }

    /**
     * Method to trigger the timer of the heartbeat. The timer is set to run at the heartbeat interval
     */
    public synchronized void startProcess() {
        // addListener calls this on every add, but only the first call creates and schedules the
        // timer, with the first tick one period after start. A TimerTask can be scheduled only
        // once, so this task cannot restart after stopProcess.
        if (mHeartbeatTimer == null) {
            mHeartbeatTimer = new Timer();
            mHeartbeatTimer.scheduleAtFixedRate(LANTransport$HeartBeatTask.this, mPeriod, mPeriod);
        }
    }

    /**
     * Method to stop the running task.
     */
    public synchronized void stopProcess() {
        Log.d("LAN Heartbeat Destroy.");
        if (mHeartbeatTimer != null) {
            Log.d("LAN Heartbeat Is Not NULL.");
            mHeartbeatTimer.cancel();
            mHeartbeatTimer.purge();
            mHeartbeatTimer = null;
        }
    }

    /**
     * A method to add listeners to the heartbeat
     *
     * @param listener {@link LANTransport}
     */
    public void addListener(final LANTransport listener) {
        int count = 0;
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            count = mListeners.size();
        }

        // The count is at least 1 after an add, so the timer always starts.
        if (count > 0) {
            startProcess();
        }
    }

    /**
     * Removes a listener from the heartbeat and stops the timer when no listeners remain.
     *
     * @param listener {@link LANTransport}
     * @return true if no listeners remain
     */
    public boolean removeListener(final LANTransport listener) {
        int count = 0;
        boolean ret = false;
        synchronized (mListeners) {

            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
            count = mListeners.size();
        }

        // Returns true whenever the list ends up empty, even if the listener was not in it.
        if (count == 0) {
            ret = true;
            stopProcess();
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        // Runs on the Timer thread. Holding the list lock keeps add and remove from changing the
        // list mid-iteration; the work itself runs later on each listener's looper.
        synchronized (mListeners) {
            for (final LANTransport listener : mListeners) {
                Handler.Message msg = Handler.obtainMessage();
                msg.what = mTaskID;
                listener.mHandler.sendMessage(msg);
            }
        }
    }
}
