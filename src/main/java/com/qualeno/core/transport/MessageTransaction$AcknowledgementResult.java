/*
 * Outcomes a transport reports to acknowledge, each mapped to one result type.
 */
package com.qualeno.core.transport;

public enum MessageTransaction$AcknowledgementResult {
    SUCCESS, FAILURE_TIMEOUT, FAILURE_REPLACED, FAILURE_NO_TRANSPORT_AVAILABLE
}
