/*
 * Carries one destination device's outcome: the LUID fixed at construction and a result type set
 * by acknowledge or forceReturn.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Result;

import java.util.List;

public class MessageTransactionResult extends Result {
    private MessageTransactionResult$TransactionResultType mTransactionResultType;
    private LUID mDeviceID;

    /**
     * The device ID can only be given here; getEntityID returns it.
     */
    public MessageTransactionResult(LUID deviceId){
        super();
        mDeviceID = deviceId;
    }

    public void set(MessageTransactionResult$TransactionResultType transactionResultType){
        mTransactionResultType = transactionResultType;
    }

    public MessageTransactionResult$TransactionResultType getTransactionResultType(){
        return mTransactionResultType;
    }

    public LUID getEntityID() {
        return mDeviceID;
    }

    /**
     * Only a list holding exactly one MessageTransactionResult changes the type; any other list
     * leaves it unchanged.
     */
    @Override
    protected void set(List<Result> results) {
        // This result can handle being replaced with a result of the same type nested inside it
        if(results.size() == 1){
            Result result = results.get(0);

            if(result instanceof MessageTransactionResult){
                set(((MessageTransactionResult)result).getTransactionResultType());
            }
        }
    }
}
