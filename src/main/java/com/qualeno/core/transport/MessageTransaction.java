/*
 * Wraps one outbound Message together with send bookkeeping and an optional PendingResult that
 * receives the final outcome. Instances come from a static free list guarded by LOCK: obtain polls
 * it or constructs a new object, and reset reinitialises every field. acknowledge or forceReturn
 * completes the PendingResult, if there is one, and puts the instance back on the list. A
 * transport calls messageWasSent after each write, and one-way transactions acknowledge themselves
 * with SUCCESS there. Once returned, the same object can be handed out by a later obtain, so
 * callers must stop using it after acknowledgement.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.structle.Message;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Object which contains information representing a messaging transaction. Instances are
 * pooled and handed back to the pool once the transaction has been acknowledged.
 */
public class MessageTransaction {
    /**
     * Reusable instances awaiting obtain; a LinkedList is not thread-safe, so every access holds
     * LOCK.
     */
    private static final Queue<MessageTransaction> mFreeMessageTransactions = new LinkedList<MessageTransaction>();

    private MessageTransaction$MessageTransactionType mType;
    private Message mMessage;
    private PendingResult<MessageTransactionResult> mPendingResult;
    /**
     * Set on each reset; the rate-limited queue compares it to keep the newer of two transactions
     * for the same key.
     */
    private long mTimeCreated = 0;
    private long mTimeLastSent = 0;
    /**
     * Count of writes reported through messageWasSent since the last reset.
     */
    private int mTimesSent = 0;
    private boolean mIsCancelled = false;

    /**
     * Monitor for every access to mFreeMessageTransactions.
     */
    public static final Object LOCK = new Object();

    private MessageTransaction(){}

    public static MessageTransaction obtain(Message message) {
        // One-way: no PendingResult is kept, and the first messageWasSent acknowledges it.
        return obtain(message, null, true);
    }

    public static MessageTransaction obtain(Message message, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        // A fresh PendingResult is created on each call; a null callback leaves it without one.
        PendingResult<MessageTransactionResult> pending = new PendingResult<>();

        if (callback != null)
            pending.setResultCallback(callback);

        return obtain(message, pending, false);
    }

    /**
     * A null pendingResult still yields REQUEST_RESPONSE, but acknowledge then only returns the
     * instance to the pool.
     */
    public static MessageTransaction obtain(Message message, PendingResult<MessageTransactionResult> pendingResult) {
        return obtain(message, pendingResult, false);
    }

    private static MessageTransaction obtain(Message message, PendingResult<MessageTransactionResult> pendingResult, boolean singleWay) {
        MessageTransaction messageTransaction;

        // Only the poll needs the lock; reset runs outside it because a polled instance belongs to
        // this caller alone.
        synchronized (LOCK) {
            messageTransaction = mFreeMessageTransactions.poll();
        }

        if (messageTransaction == null)
            messageTransaction = new MessageTransaction();

        // Reused instances need reset as well, or they would carry the previous message, counters
        // and cancel flag.
        messageTransaction.reset(message, pendingResult, singleWay);

        return messageTransaction;
    }

    private static void returnMessage(MessageTransaction messageTransaction) {
        synchronized (LOCK) {
            mFreeMessageTransactions.add(messageTransaction);
        }
    }

    private void reset(Message message, PendingResult<MessageTransactionResult> pendingResult, boolean singleWay) {
        mTimeCreated = System.currentTimeMillis();
        mTimeLastSent = 0;
        mTimesSent = 0;
        mIsCancelled = false;
        mMessage = message;
        // singleWay overrides the argument, so one-way transactions never keep a PendingResult.
        if (singleWay) {
            mPendingResult = null;
            mType = MessageTransaction$MessageTransactionType.ONE_WAY;
        } else {
            mPendingResult = pendingResult;
            mType = MessageTransaction$MessageTransactionType.REQUEST_RESPONSE;
        }
    }

    /**
     * Cancels this transaction.
     */
    public void cancel() {
        // Only sets the flag; nothing in this class acts on it besides isCancelled, and reset
        // clears it on reuse.
        mIsCancelled = true;
    }

    /**
     * Returns true if this transaction has been cancelled
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Returns the message associated with this transaction
     */
    public Message getMessage() {
        return mMessage;
    }

    /**
     * Returns the delivery report future associated with this transaction
     */
    public PendingResult<MessageTransactionResult> getPendingResult() {
        return mPendingResult;
    }

    long getTimeCreated() {
        return mTimeCreated;
    }

    int getTimesSent() {
        return mTimesSent;
    }

    long getTimeLastSent() {
        return mTimeLastSent;
    }

    MessageTransaction$MessageTransactionType getType() {
        return mType;
    }

    /**
     * Should be called by transport to notify when the message has been written to its connection
     */
    void messageWasSent() {
        mTimeLastSent = System.currentTimeMillis();
        mTimesSent++;

        // For ONE_WAY the first write completes the transaction and returns it to the pool, so the
        // caller must not touch it after this call.
        if (mType == MessageTransaction$MessageTransactionType.ONE_WAY)
            acknowledge(MessageTransaction$AcknowledgementResult.SUCCESS);
    }

    void forceReturn() {
        // Reports FAILURE_DEVICE_IS_LEGACY to the PendingResult, if there is one, then pools the
        // instance as acknowledge does.
        if (mPendingResult != null) {
            LUID deviceId = getMessage().getDestination();
            MessageTransactionResult result = new MessageTransactionResult(deviceId);
            result.set(MessageTransactionResult$TransactionResultType.FAILURE_DEVICE_IS_LEGACY);
            mPendingResult.onRequestCompleted(result);
        }

        returnMessage(this);
    }

    /**
     * Should be called when one of a variety of events occur on an associated transport.
     * @param result    the result type associated with the event that occurred on the transport
     */
    public void acknowledge(MessageTransaction$AcknowledgementResult result) {
        // No PendingResult (one-way, or obtained with null): there is nothing to report, so the
        // instance just goes back to the pool.
        if (mPendingResult == null) {
            returnMessage(this);
        } else {
            LUID deviceId = getMessage().getDestination();
            MessageTransactionResult$TransactionResultType resultType;

            // Maps transport-level outcomes to result types; for example,
            // FAILURE_NO_TRANSPORT_AVAILABLE becomes FAILURE_DEVICE_UNREACHABLE.
            switch (result) {
                case SUCCESS:
                    resultType = MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED;
                    break;

                case FAILURE_REPLACED:
                    resultType = MessageTransactionResult$TransactionResultType.FAILURE_REQUEST_REPLACED;
                    break;

                case FAILURE_TIMEOUT:
                    resultType = MessageTransactionResult$TransactionResultType.FAILURE_REQUEST_TIMED_OUT;
                    break;

                case FAILURE_NO_TRANSPORT_AVAILABLE:
                    resultType = MessageTransactionResult$TransactionResultType.FAILURE_DEVICE_UNREACHABLE;
                    break;

                default:
                    resultType = MessageTransactionResult$TransactionResultType.FAILURE_UNKNOWN_RESULT_TYPE;
                    break;
            }

            MessageTransactionResult transactionResult = new MessageTransactionResult(deviceId);
            transactionResult.set(resultType);
            mPendingResult.onRequestCompleted(transactionResult);
            // Pooled only after onRequestCompleted, so the destination has already been read
            // before the instance can be reused.
            returnMessage(this);
        }
    }
}
