/*
 * Final outcomes delivered to a transaction's PendingResult by acknowledge and forceReturn.
 */
package com.qualeno.core.transport;

public enum MessageTransactionResult$TransactionResultType {
    FAILURE_DEVICE_IS_LEGACY,
    FAILURE_REQUEST_REPLACED,
    FAILURE_REQUEST_TIMED_OUT,
    FAILURE_DEVICE_UNREACHABLE,
    FAILURE_UNKNOWN_RESULT_TYPE,
    SUCCESS_DEVICE_ACKNOWLEDGED
}
