/*
 * Overall outcome computed by MultiTransactionResult.set from individual results.
 */
package com.qualeno.core.transport;

public enum MultiTransactionResult$AggregateResult{
    FAILURE_NO_OPERATIONS_SUCCEEDED,
    FAILURE_NOT_ALL_OPERATIONS_SUCCEEDED,
    SUCCESS_ALL_OPERATIONS_SUCCEEDED
}
