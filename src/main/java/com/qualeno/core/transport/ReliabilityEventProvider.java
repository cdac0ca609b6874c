package com.qualeno.core.transport;

import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Responsible for firing a reliability tick every 200ms to update an interested listener. This is to
 * keep track of pending transactions in the event the device either didn't receive the message we
 * sent, didn't send a response, or we didn't receive their response.
 */
public class ReliabilityEventProvider {

	/**
	 * Listeners are registered at most once. The list is guarded by its own monitor because the
	 * timer thread reads it without holding the provider lock.
	 */
	final List<ReliabilityEventListener> mListeners = new ArrayList<ReliabilityEventListener>(10);
	/**
	 * This is a snapshot reused on every tick. Callbacks run against the copy, so a listener can
	 * add or remove listeners while being notified.
	 */
	final List<ReliabilityEventListener> mWorkingList = new ArrayList<ReliabilityEventListener>(10);
	private static final int RELIABILITY_EVENT_PERIOD = 200;
	private Timer mReliabilityEventProvider = null;

	public synchronized void addListener(ReliabilityEventListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
		// The timer starts lazily on the first registration. Later calls do nothing while it is
		// running.
		startTimer();
	}

	public synchronized void removeListener(ReliabilityEventListener listener) {
		int size = 0;
		synchronized (mListeners) {
			mListeners.remove(listener);
			size = mListeners.size();
		}
		// The shared timer stops only when the last listener is gone.
		if (size == 0) {
			stopTimer();
		}
	}

	interface ReliabilityEventListener {
		void onReliabilityEventFired();
	}

	private synchronized void startTimer() {
		if (mReliabilityEventProvider == null) {
			mReliabilityEventProvider = new Timer();
			// The first tick comes 200 ms after start, then every 200 ms at a fixed rate. Ticks
			// that run late are caught up in quick succession.
			mReliabilityEventProvider.scheduleAtFixedRate(new ReliabilityEventTask(this), RELIABILITY_EVENT_PERIOD,
					RELIABILITY_EVENT_PERIOD);
		}

	}

	private synchronized void stopTimer() {
		if (mReliabilityEventProvider != null) {
			Log.d("Message Transaction Reliability Task was destroyed.");
			mReliabilityEventProvider.cancel();
			mReliabilityEventProvider.purge();
			// A cancelled Timer cannot be rescheduled, so it is dropped here and startTimer builds
			// a new one.
			mReliabilityEventProvider = null;
		}
	}

	class ReliabilityEventTask extends TimerTask {
		final ReliabilityEventProvider provider;

		ReliabilityEventTask(ReliabilityEventProvider provider) {
			this.provider = provider;
		}

		@Override
		public void run() {
			// Copy the listeners so they can be notified without holding the listener lock
			synchronized (provider.mListeners) {
				synchronized (provider.mWorkingList) {
					provider.mWorkingList.clear();
					provider.mWorkingList.addAll(provider.mListeners);
				}
			}
			synchronized (provider.mWorkingList) {
				for (ReliabilityEventListener listener : provider.mWorkingList) {
					listener.onReliabilityEventFired();
				}
			}
		}

	}
}
