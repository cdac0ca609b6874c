package com.qualeno.lifx.effects;

import android.content.Context;
import android.os.Parcelable;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LightTarget;

/**
 * A light effect
 */
public interface Effect extends Parcelable, Cloneable {

    /**
     * Initializes this instance. Called once before the event loop starts
     * @param service the service instance
     * @param client the SDK
     * @param target the lights this effect runs on
     */
    void start(Context service, Client client, LightTarget target);

    /**
     * Updates this instance. Called once at the start of each iteration of the event loop
     */
    void update();

    /**
     * Stops this effect. Called once after the event loop ends
     */
    void stop();

    /**
     * Length of time between iterations of the event loop, in milliseconds
     */
    long getInterval();

    /**
     * Creates a copy of this effect
     */
    Effect copy();
}
