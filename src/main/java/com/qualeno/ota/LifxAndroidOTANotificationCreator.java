package com.qualeno.ota;

import android.app.Notification;
import android.content.Context;

/**
 * Supplies the Notification to show for a given OTA updater status.
 */
public interface LifxAndroidOTANotificationCreator {
    /**
     * @param status updater status to build notification data from
     * @return notification built from the status
     */
    Notification createNotification(Context context, LifxAndroidOTAUpdater$Status status);
}
