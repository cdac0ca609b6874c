package com.qualeno.core.transport;

import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One timer serves all queues. Each 40 ms tick pops every queue whose period has elapsed.
 */
class MessageTransactionRateLimitedQueue$QueuePopTimerTask extends TimerTask {
    final private List<MessageTransactionRateLimitedQueue> mListeners = new LinkedList<>();
    protected Timer mHeartbeatTimer;
    /**
     * Reused on every tick. It is only touched from run, which holds mListeners.
     */
    private List<String> workingList = new ArrayList<>(10);

    /**
     * Starts processing whatever queue is assigned to it.
     * Timer doesn't start if it has already been started.
     */
    public synchronized void startProcess() {
        // This task is scheduled only once. After a stop it is discarded rather than started
        // again.
        if (mHeartbeatTimer == null) {
            mHeartbeatTimer = new Timer();
            // fires every 40 ms
            mHeartbeatTimer.scheduleAtFixedRate(this, 40L, 40L);
        }
    }

    /**
     * Stops processing for whatever queue is assigned to it.
     */
    private synchronized void stopProcess() {
        if (mHeartbeatTimer != null) {
            Log.d("Message Transaction Queue Task was destroyed.");
            mHeartbeatTimer.cancel();
            mHeartbeatTimer.purge();
            mHeartbeatTimer = null;
        }
    }

    /**
     * Adds a queue to be popped by this task and starts the timer if needed.
     *
     * @param listener the queue to add.
     */
    public void addListener(MessageTransactionRateLimitedQueue listener) {
        int size;

        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }

            size = mListeners.size();
        }

        if (size > 0) {
            startProcess();
        }
    }

    /**
     * Remove a queue from the list. If it doesn't exist, nothing is removed.
     * The timer is stopped once no queues remain.
     *
     * @param listener the queue to remove.
     * @return true if no queues remain and the timer was stopped.
     */
    public boolean removeListener(MessageTransactionRateLimitedQueue listener) {
        int size;

        synchronized (mListeners) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }

            size = mListeners.size();
        }

        // Returns true whenever the list is empty, even if listener was not registered.
        if (size == 0) {
            stopProcess();
            return true;
        }

        return false;
    }

    /**
     * Takes at most one key from each destination queue per tick. Keys are collected under LOCK
     * first, and transactions are looked up afterwards, so the two locks are never held together.
     */
    private void popTimerFired(MessageTransactionRateLimitedQueue queue) {

        this.workingList.clear();

        synchronized (MessageTransactionRateLimitedQueue.LOCK) {
            for (Queue<String> pathStringQueue : queue.mMessageTransactionKeyQueue.values()) {
                String pathString = pathStringQueue.poll();

                if(pathString != null){
                    workingList.add(pathString);
                }
            }
        }

        for (String pathString : workingList) {
            if (pathString != null) {
                MessageTransaction messageTransaction;

                synchronized (queue.mMessageTransactions) {
                    messageTransaction = queue.mMessageTransactions.get(pathString);
                    // Removing the entry lets the next send with this key be INSERTED and queued
                    // again.
                    queue.mMessageTransactions.remove(pathString);
                }

                if (messageTransaction != null) {
                    queue.publishProgress(messageTransaction);
                }

            }
        }

    }

    @Override
    public void run() {
        // Holding mListeners for the whole tick makes addListener and removeListener wait until
        // the tick finishes.
        synchronized (mListeners) {
            for (MessageTransactionRateLimitedQueue queue : mListeners) {
                // only pop a queue once its period has elapsed
                if (System.currentTimeMillis() - queue.mTimeLastFired >= queue.mCurrentPeriod) {
                    popTimerFired(queue);
                    // The next period is measured from the end of this pop, not from when it was
                    // scheduled.
                    queue.mTimeLastFired = System.currentTimeMillis();
                }
            }
        }
    }
}
