/*
 * Keeps an in-memory map of schedules keyed by ID and keeps it in step with a cloud schedule
 * service. Construction fills the map from the service's cache, then asks the cloud for the list,
 * which replaces the map on success. An edit or delete changes the map alongside its request, and
 * the request's callback puts back the earlier entry if the service reports an error. A new
 * schedule enters the map only from the results of the create callback. One optional listener
 * hears about list refreshes and about each create, edit and delete outcome.
 */
package com.qualeno.core.entity.scheduling;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.cloud.CloudScheduleService;
import com.qualeno.core.entity.LUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleManager {

    /************
     * Fields
     ************/
    final Map<LUID, Schedule> schedules = new HashMap<>();
    /**
     * Created first in the constructor, because both load methods call it.
     */
    private final CloudScheduleService cloudScheduleService;
    /**
     * At most one listener is held, and it may be null. Every use checks for null first.
     */
    OnScheduleUpdatedListener listener;

    /*****************
     * Constructors
     *****************/

    public ScheduleManager(CloudConfigurationStore config) {
        // The cache is read before the cloud request, so the map has content until the cloud
        // answers. No listener can be set yet, so the notification from the cache load reaches
        // nobody.
        cloudScheduleService = new CloudScheduleService(config);
        loadCachedSchedules();
        loadSchedules();
    }

    /***********
     * Events
     ***********/

    public void setListener(OnScheduleUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Signals only a whole-list refresh. Create, edit and delete outcomes call their own listener
     * methods directly.
     */
    final void notifyListener() {
        if (listener != null) {
            listener.onSchedulesUpdated();
        }
    }

    /**
     * populate the local list of schedules from cache
     */
    private void loadCachedSchedules() {
        // Cached entries are added to the map by ID. If two entries share an ID, the later one
        // overwrites the earlier.
        List<CloudScheduleService.ScheduleItem> items = cloudScheduleService.getCachedSchedules();
        Schedule schedule;
        for (CloudScheduleService.ScheduleItem item : items) {
            schedule = new Schedule(item);
            schedules.put(schedule.getId(), schedule);
        }
        notifyListener();
    }

    /**
     * populate the schedule list through the cloud
     */
    public void loadSchedules() {
        // If the callback reports an error, nothing happens: the map keeps whatever the cache load
        // put there and the listener is not called.
        cloudScheduleService.getSchedules(new CloudScheduleService.CloudScheduleRequestCallback() {
            @Override
            public void onCloudScheduleRequestCompleted(List<CloudScheduleService.ScheduleItem> results, CloudError error) {
                Schedule schedule;
                if (error == null) {
                    // The map is cleared before refilling so that schedules missing from the cloud
                    // result are dropped.
                    schedules.clear();
                    for (CloudScheduleService.ScheduleItem item : results) {
                        schedule = new Schedule(item);
                        schedules.put(schedule.getId(), schedule);
                    }
                    notifyListener();
                }
            }
        });
    }

    /**
     * Add or Update a new schedule
     *
     * @param schedule Schedule object to be added or updated
     */
    public void updateSchedule(final Schedule schedule) {
        final Schedule old;

        // A schedule without an ID is treated as new. It is not stored locally, because it has no
        // key yet.
        if (schedule.getId() == null) {
            cloudScheduleService.createSchedule(schedule, new CloudScheduleService.CloudScheduleRequestCallback() {
                @Override
                public void onCloudScheduleRequestCompleted(List<CloudScheduleService.ScheduleItem> results, CloudError error) {
                    Schedule created;
                    if (error == null) {
                        for (CloudScheduleService.ScheduleItem item : results) {
                            created = new Schedule(item);
                            // Each returned item carries the ID assigned by the service, which
                            // becomes its key here.
                            schedules.put(created.getId(), created);
                        }
                        if (listener != null)
                            listener.onCreateSuccess();
                    } else {
                        schedules.remove(schedule.getId());
                        if (listener != null)
                            listener.onCreateFailed();
                    }
                }
            });
        } else {
            old = schedules.get(schedule.getId());
            cloudScheduleService.updateSchedule(schedule, new CloudScheduleService.CloudScheduleRequestCallback() {
                @Override
                public void onCloudScheduleRequestCompleted(List<CloudScheduleService.ScheduleItem> results, CloudError error) {
                    // On failure the map goes back to its earlier state. The old entry is put
                    // back, or the key is removed if nothing was stored under it before.
                    if (error != null) {
                        if (old != null)
                            schedules.put(schedule.getId(), old);
                        else
                            schedules.remove(schedule.getId());
                        if (listener != null)
                            listener.onEditFailed();
                    } else if (listener != null)
                        listener.onEditSuccess();
                }
            });
            schedules.put(schedule.getId(), schedule);
        }
    }

    /**
     * Remove a specified schedule from the list and the service
     *
     * @param schedule Schedule object to be removed
     */
    public void removeSchedule(final Schedule schedule) {
        // Captured before the removal at 196, so a failed delete can put the entry back.
        final Schedule old = schedules.get(schedule.getId());

        cloudScheduleService.deleteSchedule(schedule, new CloudScheduleService.CloudScheduleRequestCallback() {
            @Override
            public void onCloudScheduleRequestCompleted(List<CloudScheduleService.ScheduleItem> results, CloudError error) {
                if (error != null) {
                    if (old != null)
                        schedules.put(schedule.getId(), old);
                    if (listener != null)
                        listener.onDeleteFailed();
                } else if (listener != null)
                    listener.onDeleteSuccess();
            }
        });
        schedules.remove(schedule.getId());
    }

    /*****************
     * Object Make
     ****************/

    public static Schedule obtainSchedule() {
        return new Schedule();
    }

    /****************
     * Getters
     ****************/

    public Collection<Schedule> getSchedules() {
        // HashMap.values() is a view backed by the map, so later loads, edits and deletes show up
        // in the returned collection.
        return schedules.values();
    }

    public Schedule getSchedule(LUID id) {
        // Returns null for an ID that is not in the map.
        return schedules.get(id);
    }

    public interface OnScheduleUpdatedListener {

        void onSchedulesUpdated();

        void onCreateSuccess();

        void onCreateFailed();

        void onEditSuccess();

        void onEditFailed();

        void onDeleteSuccess();

        void onDeleteFailed();
    }
}
