/*
 * Callback that receives each transaction the rate-limited queue releases.
 */
package com.qualeno.core.transport;

public interface MessageTransactionRateLimitedQueue$MessageTransactionHandler {
    public void handleMessageTransaction(MessageTransaction messageTransaction);
}
