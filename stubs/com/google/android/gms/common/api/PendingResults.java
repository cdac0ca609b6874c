/*
 * Stand-in for Google Play Services' PendingResults (not served): PendingResults for results that
 * are already known.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            private boolean canceled;

            // Returns at once on any thread, repeatedly; Play Services throws on the main thread
            // or once the result is consumed.
            @Override
            public R await() {
                return result;
            }

            @Override
            public void cancel() {
                canceled = true;
            }

            @Override
            public boolean isCanceled() {
                return canceled;
            }

            @Override
            public void setResultCallback(final ResultCallback<R> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        };
    }
}
