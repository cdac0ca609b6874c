/*
 * Defines and creates the SQLite schema for scenes and their per-light states, and chooses the
 * database file name. SceneManager and the cursors share the column-name interfaces and projection
 * arrays, and the cursors resolve columns by name. A cursor accessor therefore works only when its
 * column is in the projection the query used. Changing SCHEMA_VERSION makes onUpgrade drop both
 * tables and recreate them, which discards stored scenes.
 */
package com.qualeno.app.scenes.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

class Schema extends SQLiteOpenHelper {

    /**
     * Changing this value wipes existing data on upgrade (see onUpgrade).
     */
    private static final int SCHEMA_VERSION = 3;

    public interface SceneColumns {
        String _ID = BaseColumns._ID;
        String NAME = "name";
        String LOCATION = "location";
        String ALARM = "alarm";
        String ALARM_START = "alarm_start";
        String ALARM_FADE = "alarm_fade";
        String GEOFENCE = "geofence";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String IN_GEOFENCE = "in_geofence";
    }

    static final String TABLE_SCENES = "scenes";

    public interface LightColumns {
        String SCENE = "scene";
        String LIGHT = "light";
        String POWER = "power";
        String HUE = "hue";
        String SATURATION = "saturation";
        String BRIGHTNESS = "brightness";
        String KELVIN = "kelvin";
    }

    static final String TABLE_LIGHTS = "lights";

    /**
     * Summary projection used by the location lookups; it omits location and alarm fade.
     */
    public static final String[] sceneSummaryColumns = {
            SceneColumns._ID,
            SceneColumns.NAME,
            SceneColumns.ALARM,
            SceneColumns.ALARM_START,
            SceneColumns.GEOFENCE,
    };

    /**
     * Full scene projection returned by querySceneById, so sendSceneMessages and activateScene can
     * read the fade and the geofence flag.
     */
    public static final String[] sceneColumns = {
            SceneColumns._ID,
            SceneColumns.NAME,
            SceneColumns.LOCATION,
            SceneColumns.ALARM,
            SceneColumns.ALARM_START,
            SceneColumns.ALARM_FADE,
            SceneColumns.GEOFENCE,
    };

    /**
     * Alarm projection, without name or geofence.
     */
    public static final String[] alarmSceneColumns = {
            SceneColumns._ID,
            SceneColumns.ALARM,
            SceneColumns.ALARM_START,
            SceneColumns.ALARM_FADE,
    };

    public static final String[] lightIdColumns = {
            LightColumns.LIGHT,
    };

    /**
     * Every column LightStateCursor reads; removing one gives that accessor index -1.
     */
    public static final String[] lightStateColumns = {
            LightColumns.LIGHT,
            LightColumns.POWER,
            LightColumns.HUE,
            LightColumns.SATURATION,
            LightColumns.BRIGHTNESS,
            LightColumns.KELVIN,
    };

    /**
     * Geofence projection, read through GeofenceCursor's public indices.
     */
    public static final String[] geofenceSceneColumns = {
            SceneColumns._ID,
            SceneColumns.LATITUDE,
            SceneColumns.LONGITUDE,
            SceneColumns.IN_GEOFENCE,
    };

    /**
     * Only the in-geofence flag, used by setInGeofence to compare before writing.
     */
    public static final String[] inGeofenceColumns = {
            SceneColumns.IN_GEOFENCE,
    };

    public Schema(Context context) {
        super(context, databaseName(context), null, SCHEMA_VERSION);
    }

    /**
     * Database file name, per account when cloud credentials are available.
     */
    private static String databaseName(Context context) {
        // The file name uses SceneManager's simple class name, so renaming that class points to a
        // new, empty file. With credentials the name is SceneManager-<uuid>.db, which gives each
        // account its own scene database; without credentials it is SceneManager.db.
        final TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(context);
        return credentials == null ?
                SceneManager.class.getSimpleName() + ".db" :
                String.format("%s-%s.db", SceneManager.class.getSimpleName(), credentials.getUUID());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates default to 0 and in_geofence to 1, the same placeholder values saveScene
        // writes when geofencing is off.
        db.execSQL("create table if not exists " + TABLE_SCENES + " ("
                + SceneColumns._ID + " integer primary key, "
                + SceneColumns.NAME + " text not null, "
                + SceneColumns.LOCATION + " text not null, "
                + SceneColumns.ALARM + " integer, "
                + SceneColumns.ALARM_START + " integer, "
                + SceneColumns.ALARM_FADE + " integer, "
                + SceneColumns.GEOFENCE + " integer, "
                + SceneColumns.LATITUDE + " real default 0, "
                + SceneColumns.LONGITUDE + " real default 0, "
                + SceneColumns.IN_GEOFENCE + " integer default 1);");
        // The index on location backs the per-location scene queries.
        db.execSQL("create index " + TABLE_SCENES + "_" + SceneColumns.LOCATION + "_idx on " +
                TABLE_SCENES + "(" + SceneColumns.LOCATION + ");");

        // The unique (scene, light) constraint allows one row per light per scene, which is why
        // saveScene deletes the old rows before reinserting.
        db.execSQL("create table if not exists " + TABLE_LIGHTS + " ("
                + BaseColumns._ID + " integer primary key, "
                + LightColumns.SCENE + " integer not null, "
                + LightColumns.LIGHT + " text not null, "
                + LightColumns.POWER + " integer, "
                + LightColumns.HUE + " integer, "
                + LightColumns.SATURATION + " integer, "
                + LightColumns.BRIGHTNESS + " integer, "
                + LightColumns.KELVIN + " integer, "
                + "foreign key (" + LightColumns.SCENE + ") REFERENCES " + TABLE_LIGHTS + "(" + BaseColumns._ID + "),"
                + "unique (" + LightColumns.SCENE + ", " + LightColumns.LIGHT + ") );");
        // The index on light backs lookups that filter on light id, such as the subquery in
        // findAlarmScenes.
        db.execSQL("create index " + TABLE_LIGHTS + "_" + LightColumns.LIGHT + "_idx on " +
                TABLE_LIGHTS + "(" + LightColumns.LIGHT + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped and rebuilt through onCreate, so stored scenes and light states
        // are lost rather than migrated.
        if (oldVersion != newVersion) {
            // Drop the schema.
            db.execSQL("drop table " + TABLE_LIGHTS);
            db.execSQL("drop table " + TABLE_SCENES);
            onCreate(db);
        }
    }
}
