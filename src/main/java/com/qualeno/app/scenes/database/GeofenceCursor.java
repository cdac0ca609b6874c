/*
 * Wraps a scenes-table cursor and looks up, once, the column positions of the id, the coordinates
 * and the in-geofence flag, so callers can read rows by index; a column left out of the query's
 * projection gets -1.
 */
package com.qualeno.app.scenes.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Typed cursor for obtaining scene's geofence data.
 */
public class GeofenceCursor extends CursorWrapper {

    public final int idColumnIndex;
    public final int latitudeColumnIndex;
    public final int longitudeColumnIndex;
    /**
     * Package-private, unlike the other indices. SceneManager.setInGeofence reads it to compare
     * the stored flag before writing.
     */
    final int inGeofenceColumnIndex;

    public GeofenceCursor(Cursor cursor) {
        super(cursor);
        idColumnIndex = cursor.getColumnIndex(Schema.SceneColumns._ID);
        latitudeColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.LATITUDE);
        longitudeColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.LONGITUDE);
        inGeofenceColumnIndex = cursor.getColumnIndex(Schema.SceneColumns.IN_GEOFENCE);
    }
}
