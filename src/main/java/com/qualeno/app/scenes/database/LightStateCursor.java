/*
 * Reads one scene's per-light rows (light id, power flag and HSBK components) from a lights-table
 * cursor and turns them into core model objects. Column positions are resolved once in the
 * constructor. The row accessors read the current row, so the caller must move the cursor first.
 * The static helpers build the device message that SceneManager sends. That message is a simple
 * event carrying a colour, a power level, a start time and a fade, addressed to one light.
 */
package com.qualeno.app.scenes.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;

/**
 * Typed cursor for obtaining the light state from the database.
 */
class LightStateCursor extends CursorWrapper {

    private final int lightColumnIndex;
    private final int powerColumnIndex;
    private final int hueColumnIndex;
    private final int saturationColumnIndex;
    private final int brightnessColumnIndex;
    private final int kelvinColumnIndex;

    public LightStateCursor(Cursor cursor) {
        super(cursor);
        lightColumnIndex = cursor.getColumnIndex(Schema.LightColumns.LIGHT);
        powerColumnIndex = cursor.getColumnIndex(Schema.LightColumns.POWER);
        hueColumnIndex = cursor.getColumnIndex(Schema.LightColumns.HUE);
        saturationColumnIndex = cursor.getColumnIndex(Schema.LightColumns.SATURATION);
        brightnessColumnIndex = cursor.getColumnIndex(Schema.LightColumns.BRIGHTNESS);
        kelvinColumnIndex = cursor.getColumnIndex(Schema.LightColumns.KELVIN);
    }

    public final LUID getLightId() {
        // The light column holds the id's string form, as written by SceneManager.saveScene
        // through LUID.toString().
        return new LUID(getString(lightColumnIndex));
    }

    public final PowerState getPowerState() {
        // Any non-zero stored value counts as on. saveScene writes true for every power state
        // except OFF.
        return PowerState.fromBoolean(getInt(powerColumnIndex) != 0);
    }

    public final HSBKColor getHsbkColor() {
        float hue = getFloat(hueColumnIndex);
        float saturation = getFloat(saturationColumnIndex);
        float brightness = getFloat(brightnessColumnIndex);
        int kelvin = getInt(kelvinColumnIndex);
        return new HSBKColor(hue, saturation, brightness, kelvin);
    }

    public static Message buildCurrentStateMessage(Light light) {
        // A zero start and a zero fade send the light's present colour and power through the same
        // message path, with nothing scheduled.
        return buildStateMessage(light, light.getColor(), light.getPowerState(), 0, 0);
    }

    public static Message buildStateMessage(Light light, HSBKColor color, PowerState powerState,
                                            long alarmStart, long alarmFade) {
        // The waveform period is twice the fade value; for example, a fade of 500 gives a period
        // of 1000. The remaining waveform arguments are fixed constants.
        final LightDevice.SetWaveform waveform = new LightDevice.SetWaveform(
                (short) 0, false, color.getHsbk(), alarmFade * 2, 0.5f, (short) 0,
                LightDevice.Waveform.SINE);
        final LightDevice.SetSimpleEvent event = new LightDevice.SetSimpleEvent(
                (short) 0, alarmStart * 1000000, powerState.toLevel(), alarmFade, waveform);
        return new LightDevice.SetSimpleEventMessage(event).setHeader(light.getID());
    }
}
