/*
 * Callback a pending light uses to report it has all required information.
 */
package com.qualeno.core.entity;

interface PendingLight$PendingLightListener {
	/**
	 * Called on each setter or completeWith call while complete, so it may run repeatedly.
	 */
	void onPendingLightComplete(PendingLight pendingLight);
}
