/*
 * Decides a group's ownership from its first light alone: true if that light is owned by the user,
 * false for an empty group.
 */
package com.qualeno.lifx.util;

import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Light;

import java.util.Iterator;

public class GroupUtil {

    public static boolean isGroupOwnedByUser(Group group) {
        Iterator<Light> it = group.getLights().iterator();
        if (it.hasNext()) {
            Light light = it.next();
            return light.isOwnedByUser();
        }

        return false;
    }
}
