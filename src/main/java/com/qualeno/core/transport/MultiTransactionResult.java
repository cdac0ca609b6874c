/*
 * Collects MessageTransactionResults in arrival order and derives one overall outcome from how
 * many of them were not acknowledged.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.Result;

import java.util.LinkedList;
import java.util.List;

public class MultiTransactionResult extends Result {
    private MultiTransactionResult$AggregateResult mOverallResult;
    /**
     * Appended to on every set call and never cleared.
     */
    private List<MessageTransactionResult> mResults = new LinkedList<>();

    public MultiTransactionResult(){
        super();
    }

    public List<MessageTransactionResult> getResults(){
        return mResults;
    }

    public MultiTransactionResult$AggregateResult getOverallResult(){
        return mOverallResult;
    }

    /**
     * Example: 4 results with 2 failures give FAILURE_NOT_ALL_OPERATIONS_SUCCEEDED; an empty list
     * gives FAILURE_NO_OPERATIONS_SUCCEEDED because 0 equals the size.
     */
    @Override
    public void set(List<Result> results) {
        int failCounter = 0;
        MultiTransactionResult$AggregateResult initialState = MultiTransactionResult$AggregateResult.SUCCESS_ALL_OPERATIONS_SUCCEEDED;

        for(Result result : results){
            if(result instanceof MessageTransactionResult){
                MessageTransactionResult messageTransactionResult = (MessageTransactionResult)result;
                mResults.add(messageTransactionResult);
                if(messageTransactionResult.getTransactionResultType() != MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED){
                    initialState = MultiTransactionResult$AggregateResult.FAILURE_NOT_ALL_OPERATIONS_SUCCEEDED;
                    failCounter++;
                }
            }
        }

        // A list mixing one failed transaction result with another Result type counts 1 failure
        // out of 2, so it is not reported as total failure.
        mOverallResult = failCounter == results.size() ? MultiTransactionResult$AggregateResult.FAILURE_NO_OPERATIONS_SUCCEEDED : initialState;
    }
}
