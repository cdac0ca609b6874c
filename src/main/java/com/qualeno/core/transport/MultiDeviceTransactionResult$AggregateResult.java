/*
 * Overall outcome computed by MultiDeviceTransactionResult.set from per-device results.
 */
package com.qualeno.core.transport;

public enum MultiDeviceTransactionResult$AggregateResult{
    FAILURE_NO_DEVICES_RESPONDED,
    FAILURE_NOT_ALL_DEVICES_RESPONDED,
    SUCCESS_ALL_DEVICES_UPDATED
}
