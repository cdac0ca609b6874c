/*
 * Whether a transaction waits for a delivery result or completes once written.
 */
package com.qualeno.core.transport;

enum MessageTransaction$MessageTransactionType {
    REQUEST_RESPONSE, ONE_WAY
}
