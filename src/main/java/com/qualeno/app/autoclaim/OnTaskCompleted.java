/*
 * Callback a finished background task uses to tell its owner it is done.
 */
package com.qualeno.app.autoclaim;

public interface OnTaskCompleted {
    void onTaskCompleted();
}
