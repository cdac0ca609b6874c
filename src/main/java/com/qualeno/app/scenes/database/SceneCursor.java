/*
 * Typed view over a scenes-table cursor that resolves the scene column positions once and exposes
 * the current row as an id, a name, alarm settings and a geofence flag. Which accessors work
 * depends on the projection the query used. A column left out yields index -1, so a cursor built
 * from the summary columns, for example, has no fade column. Flags are stored as integers, and any
 * non-zero value reads as true.
 */
package com.qualeno.app.scenes.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SceneCursor extends CursorWrapper {

    private final int idColumnIndex;
    private final int nameColumnIndex;
    private final int locationColumnIndex;
    private final int alarmColumnIndex;
    private final int alarmStartColumnIndex;
    private final int alarmFadeColumnIndex;
    private final int geofenceColumnIndex;

    /**
     * getColumnIndex returns -1 for a name not in the projection, so the accessor for that column
     * must not be used on such a cursor.
     */
    public SceneCursor(Cursor cursor) {
        super(cursor);
        idColumnIndex = cursor.getColumnIndex(Schema.SceneColumns._ID);
        nameColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.NAME);
        locationColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.LOCATION);
        alarmColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.ALARM);
        alarmStartColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.ALARM_START);
        alarmFadeColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.ALARM_FADE);
        geofenceColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.GEOFENCE);
    }

    public final long getId() {
        return getLong(idColumnIndex);
    }

    public final String getName() {
        return getString(nameColumnIndex);
    }

    public final boolean isAlarm() {
        return getInt(alarmColumnIndex) != 0;
    }

    public final long getAlarmStart() {
        return getLong(alarmStartColumnIndex);
    }

    public final long getAlarmFade() {
        return getLong(alarmFadeColumnIndex);
    }

    public final boolean isAlarmPending() {
        // Pending means the alarm is enabled and its start time is still ahead of the wall clock
        // in milliseconds. An alarm whose start has passed reads false even though the alarm flag
        // stays set.
        return isAlarm() && getAlarmStart() > System.currentTimeMillis();
    }

    public final boolean isGeofence() {
        return getInt(geofenceColumnIndex) != 0;
    }
}
