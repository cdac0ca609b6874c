package com.qualeno.app.effects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.lifx.effects.Effect;
import com.qualeno.lifx.util.LightUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An effect of the app's list: its names and settings, and a frame loop that EffectService runs
 * through update and getInterval. A subclass gives the frame and its length.
 */
public abstract class BaseEffect implements Effect {

    /**
     * A whole-number setting the user can change, kept in the default preferences under key.
     */
    public static class Setting {
        public final String key;
        public final int titleRes;
        public final int descriptionRes;
        public final int min;
        public final int max;
        public final int def;
        public final int formatRes;

        public Setting(String key, int titleRes, int descriptionRes, int min, int max, int def, int formatRes) {
            this.key = key;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.min = min;
            this.max = max;
            this.def = def;
            this.formatRes = formatRes;
        }

        public int getValue(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
        }
    }

    public final int nameRes;
    public final int settingsTitleRes;
    public final int notificationResId;
    public final int descriptionRes;
    public final List<Setting> settings;
    protected List<Light> lights = new ArrayList<>();
    protected final Random random = new Random();
    private Context context;
    private Client client;

    protected BaseEffect(int nameRes, int settingsTitleRes, int notificationResId, int descriptionRes, Setting... settings) {
        this.nameRes = nameRes;
        this.settingsTitleRes = settingsTitleRes;
        this.notificationResId = notificationResId;
        this.descriptionRes = descriptionRes;
        this.settings = Arrays.asList(settings);
    }

    /**
     * Length of one frame, in milliseconds.
     */
    public abstract long getDuration();

    public abstract String getName();

    /**
     * Sends one frame to the lights.
     */
    public abstract void applyFrame();

    public void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Keeps the context, the client and the target's lights for the frames; with powerOn, lights
     * that are off are turned on.
     */
    protected void start(Context context, Client client, LightTarget target, boolean powerOn) {
        attach(context);
        this.client = client;
        lights = LightUtil.toLightList(target);
        if (powerOn) {
            for (Light light : lights) {
                if (light.getPowerState() != PowerState.ON) {
                    light.updatePowerState(PowerState.ON);
                }
            }
        }
    }

    public int getSetting(String key) {
        for (Setting setting : settings) {
            if (setting.key.equals(key)) {
                return setting.getValue(context);
            }
        }
        throw new IllegalArgumentException("No setting " + key);
    }

    /**
     * What analytics name the effect by.
     */
    public String getType() {
        return getName();
    }

    /**
     * The name the effect list's rows and the strobe footer show, once attached.
     */
    @Override
    public String toString() {
        return context == null ? getName() : context.getString(nameRes);
    }

    protected void sendWaveform(Light light, HSBKColor color, long period, float cycles, short skewRatio, LightDevice.Waveform waveform) {
        LightDevice.SetWaveform payload = new LightDevice.SetWaveform((short) 0, true, color.getHsbk(), period, cycles, skewRatio, waveform);
        client.sendMessageTransaction(MessageTransaction.obtain(new LightDevice.SetWaveformMessage(payload).setHeader(light.getID())));
    }

    @Override
    public void update() {
        applyFrame();
    }

    @Override
    public long getInterval() {
        return getDuration();
    }

    @Override
    public void stop() {
    }

    @Override
    public Effect copy() {
        try {
            return (Effect) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An effect is its class: the settings live in the preferences.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
    }

    public static final Parcelable.Creator<BaseEffect> CREATOR = new Parcelable.Creator<BaseEffect>() {
        @Override
        public BaseEffect createFromParcel(Parcel source) {
            try {
                return (BaseEffect) Class.forName(source.readString()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BaseEffect[] newArray(int size) {
            return new BaseEffect[size];
        }
    };
}
