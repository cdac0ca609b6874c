/*
 * Source that supplies a message transaction rate as an int.
 */
package com.qualeno.core.transport;

public interface MessageTransactionRateLimitedQueue$MessageTransactionRateProvider {
    int getMessageTransactionRate();
}
