/*
 * Outcome of sendMessage: a transaction was queued, replaced a queued one, or was dropped as
 * older.
 */
package com.qualeno.core.transport;

public enum MessageTransactionRateLimitedQueue$InsertionResult {
    INSERTED, REJECTED, REPLACED
}
