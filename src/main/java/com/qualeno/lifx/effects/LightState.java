/*
 * Holds one light's id, power state and HSBK color so they can pass through a Parcel and later be
 * written back to the light through a Client.
 */
package com.qualeno.lifx.effects;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

public class LightState implements Parcelable {
    /**
     * Constructs an instance from the current state of the provided light
     *
     * @param light the light instance to save
     */
    public LightState(Light light) {
        this.id = light.getID();
        this.powerState = light.getPowerState();
        this.color = light.getColor();
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: id, power name, hue, saturation,
     * brightness, kelvin; both methods must change together.
     */
    private LightState(Parcel in) {
        this.id = new LUID(in.readString());
        this.powerState = PowerState.valueOf(in.readString());
        float hue = in.readFloat();
        float saturation = in.readFloat();
        float brightness = in.readFloat();
        int kelvin = in.readInt();
        this.color = new HSBKColor(hue, saturation, brightness, kelvin);
    }

    /**
     * Does nothing if client is null or the light is not found; power is set before color, both
     * with the same transition.
     */
    public final void apply(Client client, long transition) {
        if (client == null)
            return;
        Light l = client.getLight(this.id);
        if (l != null) {
            l.updatePowerState(powerState, transition);
            l.updateColor(color, transition);
        }
    }

    public final void apply(Client client) {
        // The default of 400 is used by setEffect's restores, while stopAll passes 0.
        apply(client, 400);
    }

    public static final Parcelable.Creator<LightState> CREATOR = new Parcelable.Creator<LightState>() {
        public LightState createFromParcel(Parcel in) {
            return new LightState(in);
        }

        public LightState[] newArray(int size) {
            return new LightState[size];
        }
    };

    public final LUID id;
    public final PowerState powerState;
    public final HSBKColor color;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id.toString());
        dest.writeString(powerState.name());
        dest.writeFloat(color.getHue());
        dest.writeFloat(color.getSaturation());
        dest.writeFloat(color.getBrightness());
        dest.writeInt(color.getKelvin());
    }
}
