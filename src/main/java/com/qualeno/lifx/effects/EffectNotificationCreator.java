package com.qualeno.lifx.effects;

import android.app.Notification;
import android.content.Context;

import java.util.List;

/**
 * EffectService creates the implementation by reflection, so it needs a public no-argument
 * constructor.
 */
public interface EffectNotificationCreator {
    /**
     * Create the notification used by the effect service when an effect is playing.
     * @param service the service to create the notification in
     * @param effects a list of currently playing effects
     * @return the notification object to be used
     */
    Notification createNotification(Context service, List<Effect> effects);
}
