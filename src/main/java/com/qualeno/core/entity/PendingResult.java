package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

/**
 * The pending result for an asynchronous request.
 */
public class PendingResult<R extends Result> {

    /**
     * The entity that is notified upon completing an asynchronous request
     */
    public interface ResultCallback<R> {
        /**
         * Called when the result has been produced.
         */
        void onResult(R result);
    }

    /**
     * Guards both the result and the callback, and is the monitor for wait/notify.
     */
    private final Object WAIT_LOCK = new Object();

    /**
     * Set when result is complete
     */
    private R mResultObject = null;

    private ResultCallback<R> mResultCallback;

    /**
     * Waits indefinitely until the result comes in
     */
    public R await() {

        synchronized (WAIT_LOCK) {
            // Returns at once if the result is already set. On interrupt, the stack trace is
            // printed and the current result, possibly still null, is returned.
            while (mResultObject == null) {
                try {
                    Log.d("Waiting For Response");
                    WAIT_LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        Log.d("Task Complete.");

        return mResultObject;
    }

    /**
     * Registers the callback; it is invoked at once if the result is already in
     */
    public void setResultCallback(ResultCallback<R> callback) {
        synchronized (WAIT_LOCK) {
            // The callback runs synchronously while the lock is held.
            if (mResultObject != null) {

                // We already have the result, so there's nothing holding it up at this point
                callback.onResult(mResultObject);

            }

            mResultCallback = callback;
        }
    }


    public void onRequestCompleted(R type) {
        synchronized (WAIT_LOCK) {
            this.mResultObject = type;

            if (mResultCallback != null) {
                mResultCallback.onResult(mResultObject);
            }
            // notifyAll wakes every thread blocked in await().
            WAIT_LOCK.notifyAll();
        }
    }
}
