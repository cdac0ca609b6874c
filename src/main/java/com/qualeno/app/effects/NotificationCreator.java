/*
 * Builds the notification for running effects: its text lists the active effects' display names,
 * tapping it opens MainActivity, and a Stop action broadcasts a stop intent.
 */
package com.qualeno.app.effects;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.qualeno.app.MainActivity;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.Effect;
import com.qualeno.lifx.effects.EffectNotificationCreator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationCreator implements EffectNotificationCreator {
    @Override
    public final Notification createNotification(Context context, List<Effect> activeEffects) {
        // A set, so effects sharing a display name appear once. HashSet has no fixed order, so the
        // joined text may come out in any order, and an empty list gives empty text.
        Set<String> names = new HashSet<>();
        for (final Effect effect : activeEffects) {
            if (effect instanceof BaseEffect) {
                BaseEffect baseEffect = (BaseEffect) effect;
                // A notificationResId of 0 means none is set, and the effect's name resource is
                // used instead.
                names.add(context.getString(baseEffect.notificationResId == 0 ? baseEffect.nameRes : baseEffect.notificationResId));
            } else {
                // Effects that are not BaseEffects fall back to their class's simple name.
                names.add(effect.getClass().getSimpleName());
            }
        }

        Intent stopIntent = new Intent("com.qualeno.EffectService.stop");
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top instead of stacking a
        // new one.
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setColor(context.getResources().getColor(R.color.lifx_purple_dark));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder = builder
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(TextUtils.join(", ", names))
                .setSmallIcon(R.drawable.ic_power_translucent);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));

        // A fixed request code with FLAG_UPDATE_CURRENT makes repeated notifications reuse one
        // broadcast PendingIntent.
        return builder
                .addAction(R.drawable.ic_power_translucent, "Stop", PendingIntent.getBroadcast(context, 2345413, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }
}
