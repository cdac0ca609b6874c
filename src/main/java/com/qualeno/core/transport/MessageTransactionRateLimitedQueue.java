/*
 * Throttles MessageTransactions so that each key FIFO releases at most one per period, where the
 * period is 1000 ms divided by the configured rate. sendMessage stores the transaction in
 * mMessageTransactions under a type-and-destination key and appends that key to a FIFO in
 * mMessageTransactionKeyQueue. In per-device mode there is one FIFO per destination; otherwise
 * there is a single shared one. A static QueuePopTimerTask, shared by all started queues, ticks
 * every 40 ms, polls one key per FIFO, removes the matching transaction and calls publishProgress,
 * which hands it through mHandler to the MessageTransactionHandler. start registers the queue with
 * that task, and stop unregisters it, dropping the task once no queue remains.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A queue which uses a Timer to ensure that a provided stream of MessageTransactions does
 * not exceed a rate limit.
 * <p/>
 * Pending MessageTransactions are keyed by message type and destination; a transaction
 * replaces a queued one with the same key unless the queued one is newer.
 */
public class MessageTransactionRateLimitedQueue {
    /**
     * Milliseconds between pops, read by the timer task on each 40 ms tick, so any period under 40
     * ms still releases at most once per tick.
     */
    int mCurrentPeriod;
    /**
     * At most one pending transaction per key; guarded by synchronizing on the map itself.
     */
    HashMap<String, MessageTransaction> mMessageTransactions;
    /**
     * Keys waiting to be sent, grouped by destination and guarded by LOCK; in shared mode only the
     * DEFAULT_LUID entry exists.
     */
    HashMap<LUID, Queue<String>> mMessageTransactionKeyQueue;
    long mTimeLastFired = 0;
    private int mCurrentTransactionMessageRate;
    private final boolean mPerDevice;
    /**
     * Static, so it is shared by every queue instance and by the timer task.
     */
    static final Object LOCK = new Object();
    /**
     * Key of the single shared FIFO when the queue is not per-device.
     */
    private static final LUID DEFAULT_LUID = LUID.createUniqueLUID();


    private static final int RECEIVED_MESSAGE = 4;
    private static final int MESSAGE_POP_TIMER_PERIOD = 40;

    MessageTransactionRateLimitedQueue$MessageTransactionHandler mMessageTransactionHandler;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Handler.Message msg) {
            switch (msg.what) {
                case RECEIVED_MESSAGE:
                    MessageTransaction messageTransaction = (MessageTransaction) msg.obj;

                    // With no handler set, the released transaction is neither passed on nor
                    // acknowledged.
                    if (mMessageTransactionHandler != null) {
                        mMessageTransactionHandler.handleMessageTransaction(messageTransaction);
                    }

                    break;
            }
        }
    };

    /**
     * Shared across all instances; created lazily by start and cleared by stop, both under the
     * class monitor.
     */
    private static MessageTransactionRateLimitedQueue$QueuePopTimerTask mPopHeartbeat = null;

    public MessageTransactionRateLimitedQueue(int rate, boolean perDeviceQueue) {
        super();

        mMessageTransactions = new HashMap<>();
        mMessageTransactionKeyQueue = new HashMap<>();
        mPerDevice = perDeviceQueue;

        // Shared mode creates its only FIFO up front; per-device FIFOs are created on the first
        // send to each destination.
        if(!perDeviceQueue){
            Queue<String> queue = new LinkedList<>();
            mMessageTransactionKeyQueue.put(DEFAULT_LUID, queue);
        }

        setMessageTransactionRate(rate);
    }

    public void setMessageTransactionHandler(MessageTransactionRateLimitedQueue$MessageTransactionHandler messageTransactionHandler) {
        mMessageTransactionHandler = messageTransactionHandler;
    }

    public void setMessageTransactionRate(int messages) {
        if (mCurrentTransactionMessageRate != messages) {
            mCurrentTransactionMessageRate = messages;

            // Integer division: a rate of 10 gives 100 ms, 30 gives 33 ms, and over 1000 gives 0.
            // Because the rate field starts at 0, a constructor rate of 0 skips this and leaves
            // the period at 0, while changing to 0 from another value throws ArithmeticException.
            mCurrentPeriod = 1000 / mCurrentTransactionMessageRate;
        }
    }

    public int getMessageTransactionRate() {
        return mCurrentTransactionMessageRate;
    }

    public void start() {
        // The class monitor makes creating mPopHeartbeat and registering with it atomic with
        // respect to stop discarding the task.
        synchronized (MessageTransactionRateLimitedQueue.class) {
            if (mPopHeartbeat == null) {
                mPopHeartbeat = new MessageTransactionRateLimitedQueue$QueuePopTimerTask();
            }

            // always re-add this queue to the list
            mPopHeartbeat.addListener(this);
        }
    }

    public void stop() {
        synchronized (MessageTransactionRateLimitedQueue.class) {
            if (mPopHeartbeat != null) {

                // always try to remove this queue from the list
                if (mPopHeartbeat.removeListener(this)) {

                    // no listeners remain and the timer was stopped, so the task is discarded
                    mPopHeartbeat = null;
                }
            }
        }
    }

    /**
     * Enqueues a message to be processed at the configured rate of this queue
     */
    public MessageTransactionRateLimitedQueue$InsertionResult sendMessage(MessageTransaction messageTransaction) {
        Protocol.MessageType type = messageTransaction.getMessage().getType();
        LUID luid = messageTransaction.getMessage().getDestination();
        MessageTransactionRateLimitedQueue$InsertionResult result;
        String pathString = getPathString(luid, type);

        // For example, two requests of the same type to one device before a pop leave only the
        // later one in the pool, and it is sent once.
        result = addToMessagePool(pathString, messageTransaction);

        // REJECTED means a newer transaction already holds the key, whose slot is already queued.
        if (result == MessageTransactionRateLimitedQueue$InsertionResult.INSERTED || result == MessageTransactionRateLimitedQueue$InsertionResult.REPLACED) {
            queueMessageForSending(pathString, luid);
        }

        return result;
    }

    private void queueMessageForSending(String messageTypeString, LUID luid) {
        Queue<String> queue;
        synchronized (LOCK) {
            // The FIFO is looked up and created under LOCK, the same monitor the timer task holds
            // while polling.
            if(mPerDevice) {
                queue = mMessageTransactionKeyQueue.get(luid);
                if(queue == null){
                    queue = new LinkedList<>();
                    mMessageTransactionKeyQueue.put(luid, queue);
                }
            } else {
                // Not null here, because the constructor created the DEFAULT_LUID entry in shared
                // mode.
                queue = mMessageTransactionKeyQueue.get(DEFAULT_LUID);
            }

            // A replaced transaction keeps its key's existing place in the FIFO, since a key
            // waiting there is not added twice.
            if (!queue.contains(messageTypeString)) {
                queue.add(messageTypeString);
            }
        }
    }

    private MessageTransactionRateLimitedQueue$InsertionResult addToMessagePool(String messageTypeString, MessageTransaction messageTransaction) {
        MessageTransactionRateLimitedQueue$InsertionResult insertionResult;

        synchronized (mMessageTransactions) {
            MessageTransaction existingMessageTransaction = mMessageTransactions.get(messageTypeString);

            if (existingMessageTransaction == null) {
                mMessageTransactions.put(messageTypeString, messageTransaction);
                insertionResult = MessageTransactionRateLimitedQueue$InsertionResult.INSERTED;
            } else {
                // Ties on creation time favour the incoming transaction; only a strictly newer
                // queued one causes REJECTED.
                if (existingMessageTransaction.getTimeCreated() <= messageTransaction.getTimeCreated()) {
                    // The displaced transaction is overwritten in the map and is not acknowledged
                    // here.
                    mMessageTransactions.put(messageTypeString, messageTransaction);
                    insertionResult = MessageTransactionRateLimitedQueue$InsertionResult.REPLACED;
                } else {
                    insertionResult = MessageTransactionRateLimitedQueue$InsertionResult.REJECTED;
                }
            }
        }

        return insertionResult;
    }

    /**
     * Called by the timer task for each popped transaction; mHandler, built on the main Looper,
     * receives it in handleMessage and forwards it.
     */
    final void publishProgress(MessageTransaction messageTransaction) {
        Handler.Message msg = Handler.obtainMessage();
        msg.what = RECEIVED_MESSAGE;
        msg.obj = messageTransaction;
        mHandler.sendMessage(msg);
    }

    private String getPathString(LUID luid, Protocol.MessageType messageType) {
        // The key is the message type, a dash, then the destination's string form, so each
        // type-and-destination pair has one pending slot.
        StringBuilder sb = new StringBuilder(messageType.toString());
        sb.append("-").append(luid.toString());
        return sb.toString();
    }
}
