/*
 * Turns app events into Mixpanel tracking calls. trackEntity builds a property map from key/value
 * arguments and, when a light entity is given, adds that entity's target type and color; sendEvent
 * then posts the map. When built with a null context the client stays null, and every method does
 * nothing.
 */
package com.qualeno.app.util;

import android.content.Context;

import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.core.model.HSBKColor;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A wrapper for analytics events.
 */

public class Analytics {

    public final MixpanelAPI mixpanel;

    public Analytics(Context context) {
        if (context == null) {
            mixpanel = null;
        } else {
            // The current distinct id is reused as the identified user, so events and the profile
            // set in identify share one id.
            mixpanel = MixpanelAPI.getInstance(context,"YOUR_MIXPANEL_TOKEN");
            String id = mixpanel.getDistinctId();
            mixpanel.identify(id);
        }
    }

    public final void track(String event, Object... params) {
        trackEntity(event, null, params);
    }

    /**
     * params are read as alternating key, value pairs. A pair is kept only when its key is a
     * String and its value is non-null, and an odd last element is ignored. For example, ("mode",
     * 2, "x") gives {mode=2}.
     */
    public final void trackEntity(String event, LightEntity entity, Object... params) {
        if (params.length == 0 && entity == null) {
            sendEvent(event, null);
        } else {
            HashMap<String, Object> objectMap = new HashMap<String, Object>();
            for(int index = 0; index < params.length - 1; index += 2) {
                if (params[index] instanceof String && params[index + 1] != null) {
                    objectMap.put((String) params[index], params[index + 1]);
                }
            }

            if (entity != null) {
                if (entity instanceof Light) {
                    objectMap.put("target", "Light");
                } else if (entity instanceof Group) {
                    objectMap.put("target", "Group");
                } else if (entity instanceof Location) {
                    objectMap.put("target", "Location");
                }

                HSBKColor color = entity.getLightTarget().getColor();
                objectMap.put("hue", color.getHue());
                // Saturation and brightness are multiplied by 100, so 0.5 is sent as 50. Hue and
                // kelvin are sent unchanged.
                objectMap.put("saturation", color.getSaturation() * 100);
                objectMap.put("brightness", color.getBrightness() * 100);
                objectMap.put("kelvin", color.getKelvin());
            }

            sendEvent(event, objectMap);
        }
    }

    public final void sendEvent(String event, HashMap<String, Object> objectMap) {
        if (mixpanel != null) {
            mixpanel.track(event, objectMap != null ? new JSONObject(objectMap) : null);
        }
    }

    public final void identify(String cloudId) {
        if (mixpanel == null || cloudId == null) {
            return;
        }

        MixpanelAPI.People person = mixpanel.getPeople();
        person.identify(mixpanel.getDistinctId());
        person.set("$email", "");
        // Hyphens are stripped, so "ab-12" is stored as "ab12".
        person.set("Cloud Account ID", cloudId.replace("-", ""));
    }
}
