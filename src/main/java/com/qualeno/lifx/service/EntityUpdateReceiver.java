/*
 * Bridges in-app local broadcasts to an OnEntityUpdatedListener. An entities-updated broadcast
 * delivers its id strings as LUIDs. The seven schedule actions each map to one ScheduleEvent
 * value. The listener is held only weakly, so once it is collected, broadcasts are dropped
 * silently. register and unregister must be called with a context so the receiver is added to and
 * removed from LocalBroadcastManager.
 */
package com.qualeno.lifx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.entity.LUID;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

public final class EntityUpdateReceiver extends BroadcastReceiver {
    /**
     * A weak reference, so a registered receiver doesn't keep its listener alive.
     */
    private final WeakReference<OnEntityUpdatedListener> listenerRef;

    public EntityUpdateReceiver(final OnEntityUpdatedListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.entities_updated")) {
            final List<String> ids = intent.getStringArrayListExtra("com.qualeno.lifx.service.LifxService.ids");
            final OnEntityUpdatedListener listener = listenerRef.get();
            // Nothing is delivered for a missing or empty id list, or after the listener has been
            // collected.
            if (ids != null && ids.size() > 0 && listener != null) {
                listener.onEntitiesUpdated(LUID.fromStrings(ids));
            }
        } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_updated") || intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_failed") || intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_failed") || intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_failed") || intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_success") || intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_success") || intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_success")) {
            final OnEntityUpdatedListener listener = listenerRef.get();
            if (listener != null) {
                if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_updated")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.UPDATED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_failed")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.CREATE_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_failed")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.DELETE_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_failed")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.EDIT_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_success")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.CREATE_SUCCESS);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_success")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.DELETE_SUCCESS);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_success")) {
                    listener.onScheduleEvent(OnEntityUpdatedListener.ScheduleEvent.EDIT_SUCCESS);
                }
            }
        }
    }

    /**
     * The action names here must match those tested in onReceive; an action added in only one
     * place is never received or never handled.
     */
    public final void register(final Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.qualeno.lifx.service.LifxService.entities_updated");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedules_updated");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedules_create_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_delete_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_edit_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedules_create_success");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_delete_success");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_edit_success");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Any IllegalArgumentException from unregistering is swallowed, so calling this without a
     * prior register does not throw.
     */
    public final void unregister(final Context context) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (final IllegalArgumentException eaten) {
            // it never existed
        }
    }

    /**
     * Implemented by the component that owns the receiver; both callbacks run on the thread where
     * LocalBroadcastManager delivers.
     */
    public interface OnEntityUpdatedListener {
        void onEntitiesUpdated(final Collection<LUID> ids);

        void onScheduleEvent(ScheduleEvent event);

        /**
         * Each value corresponds to exactly one schedule broadcast action.
         */
        public enum ScheduleEvent {
            UPDATED, CREATE_FAILED, DELETE_FAILED, EDIT_FAILED, CREATE_SUCCESS, DELETE_SUCCESS, EDIT_SUCCESS
        }
    }
}
