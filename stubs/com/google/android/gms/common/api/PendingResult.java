/*
 * Stand-in for Google Play Services' PendingResult (not served): the result of a call, handed to
 * a callback on the main thread or awaited.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {

    /** Blocks until the result is there. */
    R await();

    /** Dropped callbacks are not called; a result that is already there stays. */
    void cancel();

    boolean isCanceled();

    /** The callback is called on the main thread once the result is there. */
    void setResultCallback(ResultCallback<R> callback);
}
