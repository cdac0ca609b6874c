package com.qualeno.core.entity.scheduling;

import com.qualeno.core.cloud.CloudScheduleService;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * A schedule kept in the cloud: on the chosen week days, at a time of day in a time zone, it runs
 * an operation on a target (a light, group, location or scene) over a duration.
 */
public class Schedule {

    /**
     * The days of the week a schedule runs on.
     */
    public enum WeekDay {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

        /**
         * The name the cloud uses for the day, e.g. "monday".
         */
        public static String getAPIString(WeekDay weekDay) {
            return weekDay.name().toLowerCase(Locale.US);
        }

        /**
         * The day the cloud's name stands for, or null for a name it does not know.
         */
        public static WeekDay fromAPIString(String apiString) {
            if (apiString != null) {
                for (WeekDay weekDay : values()) {
                    if (getAPIString(weekDay).equalsIgnoreCase(apiString.trim())) {
                        return weekDay;
                    }
                }
            }
            return null;
        }
    }

    /**
     * What a schedule does to its target. The constants are in the order of
     * R.array.schedule_operations ("Turn off", "Turn on"), so an operation's ordinal is its
     * position in that list.
     */
    public enum Operation {
        POWER_OFF, POWER_ON;

        /**
         * The name the cloud uses for the operation, e.g. "power_on". Null gives null.
         */
        public static String toSelectorString(Operation operation) {
            return operation == null ? null : operation.name().toLowerCase(Locale.US);
        }

        /**
         * The operation the cloud's name stands for, or null for a name it does not know.
         */
        public static Operation fromSelectorString(String selectorString) {
            if (selectorString != null) {
                for (Operation operation : values()) {
                    if (toSelectorString(operation).equalsIgnoreCase(selectorString.trim())) {
                        return operation;
                    }
                }
            }
            return null;
        }
    }

    /*****************
     * Selectors
     *****************/

    /**
     * The prefix of a light's selector, followed by its serial number (see Light.getSelectorName).
     * Groups, locations and scenes are followed by their hex ID ("group_id:", "location_id:",
     * "scene_id:").
     */
    private static final String LIGHT_SELECTOR_PREFIX = "id";

    /************
     * Fields
     ************/

    private LUID id;
    private boolean enabled;
    private String label;
    private String selector;
    private Operation operation;
    private Integer duration;
    private final Set<WeekDay> days = EnumSet.noneOf(WeekDay.class);
    private String time;
    private String timeZone;

    /*****************
     * Constructors
     *****************/

    /**
     * A new schedule that the cloud has not created yet: it has no ID, is enabled, runs on no day
     * and uses this device's time zone. Label, target, operation, duration and time are unset.
     */
    public Schedule() {
        enabled = true;
        timeZone = TimeZone.getDefault().getID();
    }

    /**
     * A schedule as the cloud returned it.
     */
    public Schedule(CloudScheduleService.ScheduleItem item) {
        id = item.getId() == null ? null : new LUID(item.getId());
        enabled = item.getEnabled() != null && item.getEnabled();
        label = item.getLabel();

        CloudScheduleService.Params params = item.getParams();
        if (params != null) {
            duration = params.getDuration();
            operation = Operation.fromSelectorString(params.getOperation());
            selector = params.getSelector();
        }

        CloudScheduleService.ScheduleOptions options = item.getScheduleOptions();
        if (options != null) {
            time = options.getTime();
            timeZone = options.getTimeZone();
            CloudScheduleService.Recurrence recurrence = options.getRecurrence();
            if (recurrence != null && recurrence.getWeekly() != null) {
                for (String day : recurrence.getWeekly()) {
                    WeekDay weekDay = WeekDay.fromAPIString(day);
                    if (weekDay != null) {
                        days.add(weekDay);
                    }
                }
            }
        }
    }

    /****************
     * Getters
     ****************/

    /**
     * Null until the cloud has created the schedule.
     */
    public LUID getId() {
        return id;
    }

    /**
     * The ID of the target named by the selector, or null when there is no selector or it has no
     * "kind:value" form. A light's ID is built from its serial number with the default site ID.
     */
    public LUID getTarget() {
        if (selector == null) {
            return null;
        }
        int separator = selector.indexOf(':');
        if (separator < 0) {
            return null;
        }
        String kind = selector.substring(0, separator);
        String value = selector.substring(separator + 1);
        if (LIGHT_SELECTOR_PREFIX.equals(kind)) {
            return LUID.createDeviceLUIDWithDefaultSiteID(value);
        }
        return new LUID(value);
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The days the schedule runs on, Monday first. The set belongs to the schedule: use
     * {@link #setDays(Set)} to change it.
     */
    public Set<WeekDay> getDays() {
        return days;
    }

    /**
     * In seconds.
     */
    public Integer getDuration() {
        return duration;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * The selector of the target, e.g. "group_id:" followed by the group's hex ID.
     */
    public String getSelectorID() {
        return selector;
    }

    /**
     * The time of day, "HH:mm".
     */
    public String getTime() {
        return time;
    }

    /**
     * A time zone ID such as "Europe/Paris".
     */
    public String getTimeZone() {
        return timeZone;
    }

    /****************
     * Setters
     ****************/

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Targets the entity through its selector name; null clears the target.
     */
    public void setTarget(Entity target) {
        selector = target == null ? null : target.getSelectorName();
    }

    /**
     * Replaces the days; null clears them.
     */
    public void setDays(Set<WeekDay> days) {
        if (days == this.days) {
            return;
        }
        this.days.clear();
        if (days != null) {
            this.days.addAll(days);
        }
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * @param duration In seconds.
     */
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * @param time The time of day, "HH:mm".
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * @param timeZone A time zone ID such as "Europe/Paris".
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
