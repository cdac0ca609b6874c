/*
 * Stand-in for Mixpanel's Android analytics client, which is not served: it keeps the events,
 * the identity, the people properties and the charges it is given, in this process, and sends
 * nothing.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MixpanelAPI {

    public interface People {
        void identify(String distinctId);

        void set(String property, Object value);

        void trackCharge(double amount, JSONObject properties);
    }

    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final List<String> mEvents = new ArrayList<>();
    private final List<JSONObject> mProperties = new ArrayList<>();
    private final Map<String, Object> mPeopleProperties = new HashMap<>();
    private final List<Double> mCharges = new ArrayList<>();
    private String mDistinctId = UUID.randomUUID().toString();
    private String mPeopleDistinctId;

    private final People mPeople = new People() {
        @Override
        public void identify(String distinctId) {
            synchronized (MixpanelAPI.this) {
                mPeopleDistinctId = distinctId;
            }
        }

        @Override
        public void set(String property, Object value) {
            synchronized (MixpanelAPI.this) {
                mPeopleProperties.put(property, value);
            }
        }

        @Override
        public void trackCharge(double amount, JSONObject properties) {
            synchronized (MixpanelAPI.this) {
                mCharges.add(amount);
            }
        }
    };

    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (INSTANCES) {
            MixpanelAPI instance = INSTANCES.get(token);
            if (instance == null) {
                instance = new MixpanelAPI();
                INSTANCES.put(token, instance);
            }
            return instance;
        }
    }

    public synchronized void track(String eventName, JSONObject properties) {
        mEvents.add(eventName);
        mProperties.add(properties);
    }

    /** The names of the events kept so far, in order: what a run reads of the app's reports. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(mEvents);
    }

    /** The properties each kept event was given (null for none), in the order of getEvents(). */
    public synchronized List<JSONObject> getEventProperties() {
        return new ArrayList<>(mProperties);
    }

    /** Would send the queued events; here they stay where they are kept. */
    public void flush() {
    }

    public synchronized String getDistinctId() {
        return mDistinctId;
    }

    public synchronized void identify(String distinctId) {
        mDistinctId = distinctId;
    }

    public People getPeople() {
        return mPeople;
    }
}
