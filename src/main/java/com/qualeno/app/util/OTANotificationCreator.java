/*
 * Builds the notification shown while an OTA update runs, from an updater status. The status stage
 * picks a message string, which a plural resource combines with the number of targets. The
 * progress bar is determinate only during upload. A cancel action sends a cancel intent back to
 * the OTA service.
 */
package com.qualeno.app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.qualeno.lifx.beta.R;
import com.qualeno.ota.LifxAndroidOTANotificationCreator;
import com.qualeno.ota.LifxAndroidOTAService;
import com.qualeno.ota.LifxAndroidOTAUpdater$Status;
import com.qualeno.ota.LifxAndroidOTAUpdater$Status$Stage;

public class OTANotificationCreator implements LifxAndroidOTANotificationCreator {

    @Override
    public Notification createNotification(Context context, LifxAndroidOTAUpdater$Status status) {
        // The cancel intent is addressed to the OTA service by class; PendingIntent.getService
        // below delivers it as a service start command when the action button is tapped.
        Intent cancelNotificationIntent = new Intent(context, LifxAndroidOTAService.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setAction("com.qualeno.ota.CANCEL_ACTION");

        int deviceCount = status.getTargets().size();
        LifxAndroidOTAUpdater$Status$Stage stage = status.getStage();

        int statusMessageId;

        // Any stage not matched by a case below falls through to the error message.
        switch (stage) {
            case INACTIVE:
                statusMessageId = R.string.updating_notification_inactive;
                break;
            case DISCOVERING:
                statusMessageId = R.string.updating_notification_discovering;
                break;
            case UPLOADING:
                statusMessageId = R.string.updating_notification_uploading;
                break;
            case COMPLETE:
                statusMessageId = R.string.updating_notification_complete;
                break;
            case FINALIZING:
                statusMessageId = R.string.updating_notification_finalizing;
                break;
            case REBOOTING:
                statusMessageId = R.string.updating_notification_rebooting;
                break;
            case UPDATED:
                statusMessageId = R.string.updating_notification_updated;
                break;
            default:
                statusMessageId = R.string.updating_notification_error;
                break;
        }

        String statusMessage = context.getString(statusMessageId);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setColor(context.getResources()
                .getColor(R.color.lifx_purple_dark));
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // getQuantityString picks the plural form from deviceCount, then formats it with
        // deviceCount and the status message as arguments. For example, 3 targets while uploading
        // gives the plural form filled with 3 and the uploading text.
        notificationBuilder.setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getResources().getQuantityString(R.plurals.updating_notification_content, deviceCount, deviceCount, statusMessage))
                .setSmallIcon(R.drawable.ic_menu_updating_noanim);

        int maxValue = 100;
        // getProgress is treated as a fraction scaled to the 0–100 bar; for example 0.425 becomes
        // 42 because the int cast truncates.
        int currentValue = (int)(status.getProgress() * 100);
        // In every stage except UPLOADING the bar is indeterminate, so currentValue is shown only
        // during upload.
        boolean indeterminate = status.getStage() != LifxAndroidOTAUpdater$Status$Stage.UPLOADING;
        notificationBuilder.setProgress(maxValue, currentValue, indeterminate);

        notificationBuilder.addAction(R.drawable.ic_unreachable,
                context.getString(R.string.cancel),
                PendingIntent.getService(context, 0, cancelNotificationIntent, 0));

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return notificationBuilder.build();
    }
}
