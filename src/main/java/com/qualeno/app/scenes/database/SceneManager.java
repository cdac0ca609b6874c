/*
 * Stores scenes and their per-light states in SQLite and replays them onto lights through a
 * Client. Most public methods open the database through the shared helper and close it before
 * returning. The methods that return cursors leave it open, close it only if the query throws, and
 * the caller must close those cursors. A scene and its light rows are written in one transaction.
 * Alarms involve two methods: sendSceneMessages schedules the stored states, and activateScene
 * overrides a pending alarm with current states and clears the alarm flag.
 */
package com.qualeno.app.scenes.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.qualeno.app.scenes.Scene;
import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.MessageTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SceneManager {

    /**
     * Schema is built with the application context; the context passed in is kept only for the
     * preview generator.
     */
    private final SQLiteOpenHelper dbHelper;
    private Context context;

    public SceneManager(Context context) {
        dbHelper = new Schema(context.getApplicationContext());
        this.context = context;
    }

    /**
     * Short form for editing an existing scene. With a null location and null lights, the light
     * rows are left untouched. It must not be called with Long.MIN_VALUE as the id, because an
     * insert calls toString on the location.
     */
    public final long saveScene(long id, String name, boolean alarm, long alarmStart,
                                long alarmFade, boolean geofence) {
        return saveScene(id, name, null, null, alarm, alarmStart, alarmFade, geofence);
    }

    /**
     * Inserts when id is Long.MIN_VALUE and otherwise updates that row. When lights is non-null,
     * the scene's light rows are replaced with each light's current power and colour. Returns the
     * row id on success, or Long.MIN_VALUE + 1 if an SQLException rolled the transaction back. A
     * preview is generated from the collected colours after the transaction ends, in either case.
     */
    public final long saveScene(long id, String name, LUID location, Collection<Light> lights,
                                boolean alarm, long alarmStart, long alarmFade, boolean geofence) {
        final List<HSBKColor> colors = new ArrayList<>();
        long savedId = -9223372036854775807L;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put(Schema.SceneColumns.NAME, name);
            values.put(Schema.SceneColumns.ALARM, alarm);
            values.put(Schema.SceneColumns.ALARM_START, alarmStart);
            values.put(Schema.SceneColumns.ALARM_FADE, alarmFade);
            values.put(Schema.SceneColumns.GEOFENCE, geofence);

            // Clear geofence positions if turned off.
            if (!geofence) {
                values.put(Schema.SceneColumns.LATITUDE, 0);
                values.put(Schema.SceneColumns.LONGITUDE, 0);
                // Marking the scene as inside the fence goes with the zeroed coordinates. Zero
                // coordinates are also what updateGeofenceLocation looks for when it fills in a
                // position.
                values.put(Schema.SceneColumns.IN_GEOFENCE, true);
            }

            // Long.MIN_VALUE marks a new scene. The location is written only on insert, so an
            // existing scene keeps its location.
            if (id == Long.MIN_VALUE) {
                values.put(Schema.SceneColumns.LOCATION, location.toString());
                // insertOrThrow throws SQLException on failure instead of returning -1. The catch
                // below handles it, and the transaction is then never marked successful.
                id = db.insertOrThrow(Schema.TABLE_SCENES, null, values);
            } else {
                values.put(Schema.SceneColumns._ID, id);
                db.update(Schema.TABLE_SCENES, values,
                        Schema.SceneColumns._ID + " = ?",
                        new String[]{ Long.toString(id) });
            }
            // Cleared so that no scene column is carried into the light-row inserts below.
            values.clear();

            if (lights != null) {
                // Old light rows are deleted first, because the table's unique (scene, light)
                // constraint would reject re-inserting the same light.
                db.delete(Schema.TABLE_LIGHTS,
                        Schema.LightColumns.SCENE + " = ?",
                        new String[]{ Long.toString(id) });
                // The scene column is set once, and the same ContentValues is reused for every
                // light, with the per-light keys overwritten on each pass.
                values.put(Schema.LightColumns.SCENE, id);
                for (Light light : lights) {
                    values.put(Schema.LightColumns.LIGHT, light.getID().toString());
                    PowerState power = light.getPowerState();
                    switch (power) {
                        case OFF:
                            values.put(Schema.LightColumns.POWER, false);
                            break;

                        default:
                            values.put(Schema.LightColumns.POWER, true);
                            break;
                    }
                    HSBKColor color = light.getColor();
                    // Colours are collected in iteration order, nulls included, for the preview
                    // built after the transaction.
                    colors.add(color);
                    if (color != null) {
                        values.put(Schema.LightColumns.HUE, color.getHue());
                        values.put(Schema.LightColumns.SATURATION, color.getSaturation());
                        values.put(Schema.LightColumns.BRIGHTNESS, color.getBrightness());
                        values.put(Schema.LightColumns.KELVIN, color.getKelvin());
                    }
                    db.insertOrThrow(Schema.TABLE_LIGHTS, null, values);
                }
            }

            // Reached only if every statement succeeded. endTransaction in finally commits only
            // when this flag is set.
            db.setTransactionSuccessful();
            savedId = id;

        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            db.endTransaction();
            db.close();
        }

        final Scene scene = new Scene(savedId, name, colors);
        ScenePreviewGenerator.saveScenePreview(context, scene);

        return savedId;
    }

    /**
     * Build a scene name by subsituting the next available scene number.
     */
    public final String nextSceneName(String format) {
        int newNumber = 1;
        SceneCursor maxNameNumber = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // The format's first %s or positional %n$s becomes a bare %, which also serves as the
            // LIKE wildcard. For example, 'Scene %s' becomes 'Scene %', which matches every name
            // starting with 'Scene '.
            String name = format.replaceFirst("%([0-9]+\\$)?s", "%");
            StringBuilder column = new StringBuilder();
            // One-based position just after the %, matching SQLite's 1-based substr; for 'Scene %'
            // it is 7.
            int numberIndex = name.indexOf('%') + 1;
            column.append("cast(");
            // When the % ends the pattern, the number is everything from that position: for 'Scene
            // 12', substr(name, 7) gives '12'.
            if (numberIndex == name.length()) {
                column.append("substr(");
                column.append(Schema.SceneColumns.NAME);
                column.append(", ");
                column.append(numberIndex);
            } else {
                // Otherwise a suffix follows the number. The inner substr drops the prefix. A
                // negative start then counts back from the end by the suffix length, and a
                // negative length takes the characters before that point. For '% scene', the name
                // '12 scene' gives substr('12 scene', -6, -10000) = '12'.
                column.append("substr(substr(");
                column.append(Schema.SceneColumns.NAME);
                column.append(", ");
                column.append(numberIndex);
                column.append("), ");
                column.append(numberIndex - name.length());
                column.append(", -10000");
            }
            column.append(") as integer) as number");

            // Sorting the cast numbers in descending order with limit 1 yields the highest
            // existing number. If no name matches, newNumber stays at 1.
            maxNameNumber = new SceneCursor(db.query(Schema.TABLE_SCENES,
                    new String[]{ column.toString() },
                    Schema.SceneColumns.NAME + " like ?",
                    new String[]{ name },
                    null, null, "number desc", "1"));

            if (maxNameNumber.moveToFirst()) {
                // The next number is one past the highest; for example, 'Scene 2' and 'Scene 5'
                // give 6.
                newNumber = maxNameNumber.getInt(0) + 1;
            }

        } finally {
            if (maxNameNumber != null) {
                maxNameNumber.close();
            }
            db.close();
        }

        // The unmodified format is used here, so its %s receives the number.
        return String.format(format, newNumber);
    }

    /**
     * A null location gives an immutable empty list. Otherwise the result has one Scene per stored
     * scene of that location, ordered by id, each carrying the colours of its light rows. Each
     * scene costs one extra light-state query.
     */
    public final List<Scene> getScenes(LUID location) {
        final List<Scene> scenes;
        if (location == null) {
            scenes = Collections.emptyList();
        } else {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            scenes = new ArrayList<>();
            SceneCursor sceneCursor = null;

            try {
                sceneCursor = querySceneByLocation(db, location);
                if (sceneCursor.moveToFirst()) {
                    do {
                        LightStateCursor lightCursor = queryLightStates(db, sceneCursor.getId());
                        List<HSBKColor> colors = new ArrayList<HSBKColor>();
                        if (lightCursor.moveToFirst()) {
                            do {
                                HSBKColor color = lightCursor.getHsbkColor();
                                colors.add(color);
                            } while (lightCursor.moveToNext());
                        }
                        lightCursor.close();
                        scenes.add(new Scene(sceneCursor.getId(), sceneCursor.getName(), colors));
                    } while (sceneCursor.moveToNext());
                }
                sceneCursor.close();

            } catch (Throwable e) {
                // On failure, the database is closed here only when the scene query produced no
                // cursor; the exception is then rethrown.
                if (sceneCursor == null) {
                    db.close();
                }
                throw e;
            }
        }

        return scenes;
    }

    /**
     * Lookup all scenes for a location.
     */
    public final SceneCursor findSceneCursorByLocation(LUID location) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // The returned cursor keeps the database open, and the caller must close it. It
            // carries the summary columns only, so location and alarm fade cannot be read from it.
            return querySceneByLocation(db, location);
        } catch (Throwable e) {
            db.close();
            throw e;
        }
    }

    /**
     * Query for scenes by their location.
     * @note Returns summary columns only.
     */
    private static SceneCursor querySceneByLocation(SQLiteDatabase db, final LUID location) {
        // Rows are ordered by _id.
        return new SceneCursor(db.query(Schema.TABLE_SCENES, Schema.sceneSummaryColumns,
                Schema.SceneColumns.LOCATION + " = ?",
                new String[]{location.toString()}, null, null,
                BaseColumns._ID,
                null));
    }

    /**
     * Get alarm scenes for a list of entities.
     *
     * Creates a sub-query to match any scenes which have been configured with any of the passed
     * entity IDs.
     *
     * @param location The location containing the scene.
     * @param entities The collection of entities to match.
     */
    public final SceneCursor findAlarmScenes(LUID location, Collection<? extends Entity> entities) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Builds the condition location = ? AND alarm AND 0 < (select count() from lights
            // where lights.scene = scenes._id and light in (...)). A scene matches if any of its
            // light rows names one of the entities.
            final StringBuilder whereBuilder = new StringBuilder()
                    .append(Schema.SceneColumns.LOCATION)
                    .append(" = ? ")
                    .append("AND")
                    .append(" ")
                    .append(Schema.SceneColumns.ALARM)
                    .append(" ")
                    .append("and")
                    .append(" ")
                    .append("0 < (select count() from")
                    .append(" ")
                    .append(Schema.TABLE_LIGHTS)
                    .append(" ")
                    .append("where")
                    .append(" ")
                    .append(Schema.TABLE_LIGHTS)
                    .append(".")
                    .append(Schema.LightColumns.SCENE)
                    .append(" ")
                    .append("=")
                    .append(" ")
                    .append(Schema.TABLE_SCENES)
                    .append(".")
                    .append(BaseColumns._ID)
                    .append(" ")
                    .append("and")
                    .append(" ")
                    .append(Schema.LightColumns.LIGHT)
                    .append(" ")
                    .append("in (");

            // Slot 0 holds the location, and each entity adds one placeholder and one argument.
            // With two entities the list is '?, ?' and whereArgs has three entries; a comma is
            // added only while later slots remain.
            final String[] whereArgs = new String[entities.size() + 1];
            whereArgs[0] = location.toString();
            int lightIndex = 1;
            for (Entity entity : entities) {
                whereBuilder.append("?");
                whereArgs[lightIndex] = entity.getID().toString();
                ++lightIndex;
                if (lightIndex < whereArgs.length) {
                    whereBuilder.append(", ");
                }
            }
            whereBuilder.append("))");
            // Uses the alarm projection, so name and geofence cannot be read from this cursor. The
            // caller owns the cursor and must close it.
            return new SceneCursor(db.query(Schema.TABLE_SCENES, Schema.alarmSceneColumns,
                    whereBuilder.toString(), whereArgs, null, null,
                    BaseColumns._ID, null));

        } catch (Throwable e) {
            db.close();
            throw e;
        }
    }

    /**
     * Deactivate the scene
     */
    public final void activateScene(Client lifx, long sceneId) {
        SceneCursor sceneCursor = null;
        try {
            sceneCursor = querySceneById(sceneId);
            // Missing ids and non-alarm scenes do nothing. For an alarm, the flag is then cleared
            // through the short saveScene, which keeps the start, the fade, the geofence flag and
            // the light rows.
            if (sceneCursor.moveToFirst() && sceneCursor.isAlarm()) {

                // Set current light state on active alarms.
                if (sceneCursor.isAlarmPending()) {
                    // Each stored light that the client knows gets a message with its present
                    // colour and power, a zero start and a zero fade.
                    for (String lightId : getLightIds(sceneId)) {
                        final Light light = lifx.getLight(new LUID(lightId));
                        if (light != null) {
                            lifx.sendMessageTransaction(MessageTransaction.obtain(LightStateCursor.buildCurrentStateMessage(light)));
                        }
                    }
                }

                // Disable alarm.
                saveScene(sceneCursor.getId(), sceneCursor.getName(), false,
                        sceneCursor.getAlarmStart(), sceneCursor.getAlarmFade(), sceneCursor.isGeofence());
            }
        } finally {
            if (sceneCursor != null) {
                sceneCursor.close();
            }
        }
    }

    /**
     * Lookup a scene by its id.
     */
    public final SceneCursor querySceneById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Returns all scene columns, with at most one row. The caller closes the cursor.
            return new SceneCursor(db.query(Schema.TABLE_SCENES, Schema.sceneColumns,
                    Schema.SceneColumns._ID + " = ?",
                    new String[]{ Long.toString(id) }, null, null, null, "1"));

        } catch (Throwable e) {
            db.close();
            throw e;
        }
    }

    /**
     * Get the IDs of the lights in a scene.
     *
     * @param sceneId The database primary key of the scene.
     * @return The IDs of the lights.
     */
    public final Collection<String> getLightIds(long sceneId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SceneCursor lightCursor = null;
        try {
            // Wrapped in SceneCursor only for use as a Cursor. The light column index is looked up
            // directly, because SceneCursor resolves scene columns only.
            lightCursor = new SceneCursor(db.query(Schema.TABLE_LIGHTS, Schema.lightIdColumns,
                    Schema.LightColumns.SCENE + " = ?",
                    new String[]{ Long.toString(sceneId) }, null, null, null, null));

            final int index = lightCursor.getColumnIndex(Schema.LightColumns.LIGHT);
            final Collection<String> result = new ArrayList<>(lightCursor.getCount());
            while (lightCursor.moveToNext()) {
                result.add(lightCursor.getString(index));
            }
            return result;

        } catch (SQLException e) {
            // Query errors yield an empty list instead of propagating.
            return Collections.emptyList();
        } finally {
            if (lightCursor != null) {
                lightCursor.close();
            }
            db.close();
        }
    }

    /**
     * Delete a scene from the database.
     *
     * @return True if the database delete operation was successful.
     */
    public final boolean deleteScene(Client lifx, long sceneId) {
        // Runs first, so a pending alarm on the scene's lights is replaced by their current state
        // before the rows are removed.
        activateScene(lifx, sceneId);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final String sceneIdString = Long.toString(sceneId);
            // Light rows are deleted before the scene row, inside one transaction. The method
            // returns true even when no rows matched.
            db.delete(Schema.TABLE_LIGHTS,
                    Schema.LightColumns.SCENE + " = ?",
                    new String[]{ sceneIdString });
            db.delete(Schema.TABLE_SCENES,
                    Schema.SceneColumns._ID + " = ?",
                    new String[]{ sceneIdString });

            db.setTransactionSuccessful();
            return true;

        } catch (SQLException e) {
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Apply the light states contained in the scene to associated lights.
     */
    public final int applyLightStates(Client lifx, long sceneId) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        LightStateCursor cursor = null;
        int count = 0;
        try {
            cursor = queryLightStates(db, sceneId);

            //noinspection WhileLoopReplaceableByForEach
            while (cursor.moveToNext()) {
                Light light = lifx.getLight(cursor.getLightId());

                // Unknown or unreachable lights are skipped and do not add to the count.
                if (light != null && light.getReachability().isReachable()) {
                    if (cursor.getPowerState().toBoolean()) {
                        if (light.getPowerState().toBoolean()) {
                            // A light that is already on changes colour, with 1300 passed as the
                            // duration argument.
                            light.updateColor(cursor.getHsbkColor(), 1300L);
                        } else {
                            // A light that is off gets its colour first and is then powered on, so
                            // it comes up in the stored colour.
                            light.updateColor(cursor.getHsbkColor());
                            light.updatePowerState(PowerState.ON);
                        }

                    } else {
                        // A light stored as off only changes power; its stored colour is not
                        // applied.
                        light.updatePowerState(PowerState.OFF);
                    }
                    ++count;
                }
            }

        } catch (SQLException e) {
            /* Ignored. */
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // SQL errors are swallowed, so the result is the number of lights applied before any
        // failure.
        return count;
    }

    /**
     * Light rows come back in the table's default order. Long.toString unboxes sceneId, so it must
     * not be null.
     */
    private static LightStateCursor queryLightStates(SQLiteDatabase db, Long sceneId) {
        return new LightStateCursor(db.query(Schema.TABLE_LIGHTS, Schema.lightStateColumns,
                Schema.LightColumns.SCENE + " = ?",
                new String[]{ Long.toString(sceneId) }, null, null, null, null));
    }

    /**
     * Send messages for a scene as a single transaction.
     */
    public final boolean sendSceneMessages(Client lifx, long sceneId) {
        // Light rows are read through this handle, while querySceneById opens its own. Both
        // cursors and this handle are closed in finally.
        final SQLiteDatabase cursorDb = dbHelper.getReadableDatabase();
        SceneCursor sceneCursor = null;
        LightStateCursor lightCursor = null;
        boolean allDelivered = false;
        try {

            sceneCursor = querySceneById(sceneId);

            // A missing scene counts as fully delivered, since there is nothing to send.
            if (sceneCursor.moveToFirst()) {
                lightCursor = queryLightStates(cursorDb, sceneId);
                boolean delivered = true;

                //noinspection WhileLoopReplaceableByForEach
                while (lightCursor.moveToNext()) {
                    Light light = lifx.getLight(lightCursor.getLightId());
                    if (light != null) {
                        // Only a future start is scheduled; a past or disabled alarm sends 0 as
                        // the start. The fade is sent either way.
                        long alarmStart = (sceneCursor.isAlarmPending() ? sceneCursor.getAlarmStart() : 0);
                        long alarmFade = sceneCursor.getAlarmFade();
                        lifx.sendMessageTransaction(MessageTransaction.obtain(LightStateCursor.buildStateMessage(light, lightCursor.getHsbkColor(),
                                lightCursor.getPowerState(), alarmStart, alarmFade)));

                    } else {
                        // A light the client does not know makes the result false, but the
                        // remaining lights are still sent.
                        delivered = false;
                    }
                }
                allDelivered = delivered;
            } else {
                allDelivered = true;
            }

        } catch (SQLException e) {
            /* Ignored. */
        } finally {
            if (lightCursor != null) {
                lightCursor.close();
            }
            if (sceneCursor != null) {
                sceneCursor.close();
            }
            cursorDb.close();
        }
        // Also false when an SQLException stopped the sending.
        return allDelivered;
    }

    public final boolean hasGeofenceScenes() {
        final SQLiteDatabase cursorDb = dbHelper.getReadableDatabase();
        Cursor sceneCursor = null;
        boolean result = false;
        try {
            // The table name is written literally and must match TABLE_SCENES. The geofence column
            // is used as a boolean, so any non-zero value counts.
            sceneCursor = cursorDb.rawQuery("select count() from scenes where geofence;", null);
            if (sceneCursor.moveToFirst()) {
                result = sceneCursor.getInt(0) > 0;
            }

        } finally {
            if (sceneCursor != null) {
                sceneCursor.close();
            }
            cursorDb.close();
        }
        return result;
    }

    public final void updateGeofenceLocation(double latitude, double longitude) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            final ContentValues values = new ContentValues();
            // NaN coordinates turn geofencing off for the matched scenes and mark them as inside
            // the fence.
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                values.put(Schema.SceneColumns.GEOFENCE, false);
                values.put(Schema.SceneColumns.IN_GEOFENCE, true);
            } else {
                // Valid coordinates fill in only scenes that still hold the zero placeholder. For
                // example, a scene at 0.0005, 0 is updated, while one at 51.5, -0.1 keeps its
                // position.
                values.put(Schema.SceneColumns.LATITUDE, latitude);
                values.put(Schema.SceneColumns.LONGITUDE, longitude);
            }

            // Only geofence scenes whose lat/lng is still very close to 0 are updated.
            writableDatabase.update(Schema.TABLE_SCENES, values,
                    Schema.SceneColumns.GEOFENCE +
                            " and " +
                            Schema.SceneColumns.LATITUDE +
                            " between -0.001 and 0.001" +
                            " and " +
                            Schema.SceneColumns.LONGITUDE +
                            " between -0.001 and 0.001", null);
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Returns true only when the scene exists and its stored flag differed and was updated. A
     * missing scene or an unchanged flag returns false without writing.
     */
    public final boolean setInGeofence(long id, boolean inFence) {
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        GeofenceCursor cursor = null;
        try {
            String[] whereArgs = {Long.toString(id)};
            cursor = new GeofenceCursor(writableDatabase.query(Schema.TABLE_SCENES, Schema.inGeofenceColumns,
                    Schema.SceneColumns._ID + " = ?",
                    whereArgs, null, null, null, null));

            if (cursor.moveToFirst()) {
                boolean current = cursor.getInt(cursor.inGeofenceColumnIndex) != 0;
                if (current != inFence) {
                    final ContentValues values = new ContentValues();
                    values.put(Schema.SceneColumns.IN_GEOFENCE, inFence);
                    writableDatabase.update(Schema.TABLE_SCENES, values,
                            Schema.SceneColumns._ID + " = ?",
                            whereArgs);
                    return true;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            writableDatabase.close();
        }
        return false;
    }

    public final GeofenceCursor getGeofenceCursor() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Selects only rows with a non-zero geofence flag. The caller owns the cursor; the
            // database is closed here only if the query throws.
            return new GeofenceCursor(db.query(Schema.TABLE_SCENES, Schema.geofenceSceneColumns,
                    Schema.SceneColumns.GEOFENCE,
                    null, null, null, null, null));

        } catch (Throwable e) {
            db.close();
            throw e;
        }
    }

    public final void clearGeofences() {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            final ContentValues values = new ContentValues();
            // Turns off every geofence scene and zeroes its coordinates, leaving in_geofence as it
            // is stored.
            values.put(Schema.SceneColumns.GEOFENCE, false);
            values.put(Schema.SceneColumns.LATITUDE, 0);
            values.put(Schema.SceneColumns.LONGITUDE, 0);
            writableDatabase.update(Schema.TABLE_SCENES, values,
                    Schema.SceneColumns.GEOFENCE,
                    null);
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Closes the underlying database helper.
     */
    public final void close() {
        try {
            // Runtime exceptions from closing are swallowed, so close does not throw them.
            dbHelper.close();
        } catch (RuntimeException e) {
            /* Ignored. */
        }
    }
}
