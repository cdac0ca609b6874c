package com.qualeno.lifx.util;

import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LightUtil {

    /**
     * Converts any LightTarget to a List Of Light
     *
     * @param lightTarget a Light or LightCollection
     * @return a List Of Light from Light or LightCollection. A singleton list of the light if provided, or the list of lights in this LightCollection
     * @throws IllegalArgumentException if lightTarget is neither an instance of Light or LightCollection
     */
    public static List<Light> toLightList(LightTarget lightTarget) {
        List<Light> getLightTargetsToControl;

        // A null target fails both checks and throws IllegalArgumentException.
        if (lightTarget instanceof Light) {
            // The singleton list is immutable, so callers must not add or remove.
            getLightTargetsToControl = Collections.singletonList((Light)lightTarget);
        } else if (lightTarget instanceof LightCollection) {
            // Copied into a new list, so later changes to the collection are not reflected.
            getLightTargetsToControl = new ArrayList<Light>((LightCollection)lightTarget);
        } else {
            throw new IllegalArgumentException("target must be a Light or LightCollection");
        }
        return getLightTargetsToControl;
    }
}
