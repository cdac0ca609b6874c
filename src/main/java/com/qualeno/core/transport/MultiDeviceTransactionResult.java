/*
 * Aggregates a list of results into per-device entries and one overall outcome when set is called.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Result;

import java.util.HashMap;
import java.util.List;

public class MultiDeviceTransactionResult extends Result {
    private MultiDeviceTransactionResult$AggregateResult mOverallResult;
    /**
     * Keyed by device ID, so two results for one device keep only the later one; entries from
     * earlier set calls are not cleared.
     */
    private final HashMap<LUID, MessageTransactionResult> mDeviceResults = new HashMap<>();

    public MultiDeviceTransactionResult(){
        super();
    }

    public HashMap<LUID, MessageTransactionResult> getDeviceResults(){
        return mDeviceResults;
    }

    public MultiDeviceTransactionResult$AggregateResult getOverallResult(){
        return mOverallResult;
    }

    /**
     * Any type other than SUCCESS_DEVICE_ACKNOWLEDGED counts as a failure. Example: 3 results with
     * 1 failure give FAILURE_NOT_ALL_DEVICES_RESPONDED, and 3 failures give
     * FAILURE_NO_DEVICES_RESPONDED.
     */
    @Override
    public void set(List<Result> results) {
        int failCounter = 0;
        MultiDeviceTransactionResult$AggregateResult initialState = MultiDeviceTransactionResult$AggregateResult.SUCCESS_ALL_DEVICES_UPDATED;

        for(Result result : results){
            if(result instanceof MessageTransactionResult){
                MessageTransactionResult messageTransactionResult = (MessageTransactionResult)result;

                mDeviceResults.put(messageTransactionResult.getEntityID(), messageTransactionResult);

                if(messageTransactionResult.getTransactionResultType() != MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED){
                    initialState = MultiDeviceTransactionResult$AggregateResult.FAILURE_NOT_ALL_DEVICES_RESPONDED;
                    failCounter++;
                }
            }
        }

        // An empty list gives 0 == 0 and so FAILURE_NO_DEVICES_RESPONDED;
        // non-MessageTransactionResult entries count in the size but never as failures.
        mOverallResult = failCounter == results.size() ? MultiDeviceTransactionResult$AggregateResult.FAILURE_NO_DEVICES_RESPONDED : initialState;
    }
}
