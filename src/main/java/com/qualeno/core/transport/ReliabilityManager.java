package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol.MessageType;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps track of messages being sent to a device and ensures that critical messages are sent. It is up to observers of
 * this class to give indication if the message was successfully sent or not for each transaction.
 */
public class ReliabilityManager implements ReliabilityEventProvider.ReliabilityEventListener {
	private static final int RELIABILITY_TIMER_FIRED = 1;
	// TODO: Tune these values for real-life situations
	// Each time a transaction is resent, it will use the next value in this array as the new timeout. That way, future
	// retransmissions occur at longer intervals
	private static final int[] RESEND_TIMES = { 400, 700, 8000, 8000, 8000 };
	/**
	 * This is measured from the last send, not from creation, so each resend restarts it.
	 */
	private static final int TRANSACTION_TIMEOUT = 4000;
	private static final int TRANSACTION_MAX_RETRIES = 5;

	/**
	 * One provider and timer are shared by every manager. The timer keeps running until every
	 * manager has called stop().
	 */
	public final static ReliabilityEventProvider mEventProvider = new ReliabilityEventProvider();
	public static interface TransactionResendListener {
		ResendResult resendMessageTransaction(MessageTransaction transaction);
	}
	final TransactionResendListener mListener;
	/**
	 * Only one request/response transaction can be pending per device and message type. A newer
	 * one replaces the older one.
	 */
	final HashMap<String, MessageTransaction> mPendingTransactionsByType = new HashMap<String, MessageTransaction>();
	private final HashMap<String, MessageTransaction> mPendingTransactionsBySequenceNumber = new HashMap<String, MessageTransaction>();
	/**
	 * This is a snapshot of the pending map. The tick can then remove transactions while it walks
	 * them.
	 */
	List<MessageTransaction> mTempTransactions = new ArrayList<MessageTransaction>(20);

	/**
	 * Register the Manager to start receiving reliability events
	 *
	 * @param listener the TransactionResendListener which can be resent to and acknowledged
	 */
	ReliabilityManager(TransactionResendListener listener) {
		// Registration in the constructor starts the shared 200 ms timer if it is not already
		// running.
		mEventProvider.addListener(this);
		mListener = listener;
	}

	/** Unregister the Manager from receiving reliability events */
	void stop() {
		mEventProvider.removeListener(this);
	}

	/**
	 * Called when a message is sent.
	 *
	 * @param transaction the MessageTransaction which was just sent
	 */
	public void handleSentMessage(MessageTransaction transaction) {
		// This runs first so the send count and last-send time update for both new sends and
		// resends.
		transaction.messageWasSent();
		String key = getTypeKeyString(transaction.getMessage().getDestination(), transaction.getMessage().getType());
		MessageTransaction pendingTransaction = mPendingTransactionsByType.get(key);
		boolean requestResponse = transaction.getType() == MessageTransaction$MessageTransactionType.REQUEST_RESPONSE;
		// This is an identity comparison. A resend of the same object keeps its existing entries.
		if (pendingTransaction == transaction) {
			// We're resending the transaction. Don't add it, it's already pending.
		} else {
			// This is a new transaction, so cancel any request/response transactions of the same type from the same
			// LUID, and then replace them with this one.
			if (pendingTransaction != null && transaction.getTimeCreated() < pendingTransaction.getTimeCreated()) {
				// Sometimes we get stale messages, with time stamp older. Ignore them.
			} else {
				// The older transaction is cancelled and removed from both maps before it is
				// acknowledged as FAILURE_REPLACED.
				if (pendingTransaction != null) {
					pendingTransaction.cancel();
					removeFromPendingTransactions(pendingTransaction,
							MessageTransaction$AcknowledgementResult.FAILURE_REPLACED);
					pendingTransaction.acknowledge(MessageTransaction$AcknowledgementResult.FAILURE_REPLACED);
				}
				// Only REQUEST_RESPONSE transactions are tracked for resend. Other types still
				// evict a pending transaction of the same key.
				if (requestResponse) {
					addToPendingTransactions(transaction);
				}
			}
		}
	}

	/**
	 * Called when a message is received.
	 *
	 * @param msg the Message which was just received
	 */
	public void handleReceivedMessage(Message msg) {
		// A reply is matched on its source and header sequence number. Replies with no pending
		// match are ignored.
		String key = getSequenceNumberKeyString(msg.getSource(), msg.getHeader().getSequence());
		MessageTransaction transaction = mPendingTransactionsBySequenceNumber.get(key);
		if (transaction != null) {
			transaction.cancel();
			removeFromPendingTransactions(transaction, MessageTransaction$AcknowledgementResult.SUCCESS);
			transaction.acknowledge(MessageTransaction$AcknowledgementResult.SUCCESS);
		}
	}

	private void addToPendingTransactions(MessageTransaction transaction) {
		Message msg = transaction.getMessage();
		LUID source = msg.getSource();
		short sequence = msg.getHeader().getSequence();
		MessageType type = msg.getType();
		String seqNumberKey = getSequenceNumberKeyString(source, sequence);
		String typeNumberKey = getTypeKeyString(source, type);
		mPendingTransactionsByType.put(typeNumberKey, transaction);
		mPendingTransactionsBySequenceNumber.put(seqNumberKey, transaction);
	}

	final void removeFromPendingTransactions(MessageTransaction transaction,
			MessageTransaction$AcknowledgementResult result) {
		Message msg = transaction.getMessage();
		LUID source = msg.getSource();
		short sequence = msg.getHeader().getSequence();
		MessageType type = msg.getType();
		String seqNumberKey = getSequenceNumberKeyString(source, sequence);
		String typeNumberKey = getTypeKeyString(source, type);
		mPendingTransactionsByType.remove(typeNumberKey);
		mPendingTransactionsBySequenceNumber.remove(seqNumberKey);
	}

	/**
	 * The key is the LUID's string form and the type joined by '-'.
	 */
	private String getTypeKeyString(LUID source, MessageType type) {
		return String.format("%s-%s", source, type);
	}

	private String getSequenceNumberKeyString(LUID source, short sequence) {
		// The sequence is written in hex. A negative short prints as its unsigned 16-bit value, so
		// -1 becomes "ffff".
		return String.format("%s-%x", source, sequence);
	}

	public static enum ResendResult {
		SUCCESS, FAILURE
	}

	/**
	 * The timer thread only posts a message. The scan and every resend run on the main looper's
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Handler.Message msg) {
			if (msg.what == RELIABILITY_TIMER_FIRED) {
				mTempTransactions.clear();
				mTempTransactions.addAll(mPendingTransactionsByType.values());
				for (MessageTransaction transaction : mTempTransactions) {
					// The resend check runs before the timeout check within the same tick. A
					// failed resend ends the transaction with FAILURE_REPLACED.
					if (shouldResend(transaction)) {
						ResendResult resendResult = mListener.resendMessageTransaction(transaction);
						if (resendResult == ResendResult.FAILURE) {
							// Could not resend the message
							removeFromPendingTransactions(transaction,
									MessageTransaction$AcknowledgementResult.FAILURE_REPLACED);
							transaction.acknowledge(MessageTransaction$AcknowledgementResult.FAILURE_REPLACED);
							continue;
						}
					}
					if (isTransactionTimedOut(transaction)) {
						removeFromPendingTransactions(transaction,
								MessageTransaction$AcknowledgementResult.FAILURE_TIMEOUT);
						transaction.acknowledge(MessageTransaction$AcknowledgementResult.FAILURE_TIMEOUT);
					}
				}

			}

		};
	};

	@Override
	public void onReliabilityEventFired() {
		Handler.Message msg = Handler.obtainMessage();
		msg.what = RELIABILITY_TIMER_FIRED;
		mHandler.sendMessage(msg);
	}

	final boolean isTransactionTimedOut(MessageTransaction transaction) {
		return System.currentTimeMillis() - transaction.getTimeLastSent() > TRANSACTION_TIMEOUT;
	}

	final boolean shouldResend(MessageTransaction transaction) {
		boolean shouldResend = false;
		// TODO: Simplify this condition
		int timesSent = transaction.getTimesSent() - 1;
		timesSent = timesSent < 0 ? 0 : timesSent;
		boolean maxTimesNotExceeded = timesSent < TRANSACTION_MAX_RETRIES ;
		long timeSinceLastSend = System.currentTimeMillis() - transaction.getTimeLastSent();
		// The short-circuit keeps the array index below 5. After 6 sends, timesSent is 5, so no
		// further resend happens and nothing is indexed.
		boolean timeSinceLastSendExceeded = maxTimesNotExceeded && timeSinceLastSend > RESEND_TIMES[timesSent];
		if (maxTimesNotExceeded
				&& timeSinceLastSendExceeded) {
			shouldResend = true;
		}
		return shouldResend;
	}
}
