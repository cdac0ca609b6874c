package com.qualeno.app;

import static com.qualeno.lifx.service.AppHost.waitFor;

import android.content.Context;
import android.preference.PreferenceManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Location;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Device$SetOwner;
import com.qualeno.core.structle.Device$SetOwnerMessage;
import com.qualeno.core.transport.MessageTransaction;

import java.util.ArrayList;

/**
 * A signed-in user whose stand-in bulbs are filed in one location, one group each. Editing groups
 * and locations is for the user's own bulbs only, and unowned bulbs stay in the current network.
 * Sign-up and claiming go through the cloud, whose stand-in is not in this part, so the
 * credentials go into the preferences as AndroidCloudConfiguration keeps them, and each bulb is
 * given its owner by the project's own Device$SetOwnerMessage, as a claim would leave it.
 */
public final class UserLocation {

    public static final String ACCOUNT = "0123456789abcdef0123456789abcdef";

    private UserLocation() {
    }

    public static void signIn(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.qualeno.lifx.service.AndroidCloudConfiguration.credentials",
                        "{\"uuid\":\"" + ACCOUNT + "\",\"email\":\"a@b.example\",\"lifx_access_token\":\"tok\"}")
                .commit();
    }

    public static Light light(Client client, String name) throws InterruptedException {
        Light[] found = new Light[1];
        waitFor("the light " + name, () -> {
            // A copy, taken under the collection's lock, since lights are added on another thread.
            for (Light light : new ArrayList<>(client.getAllLights())) {
                if (name.equals(light.getName())) {
                    found[0] = light;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Files the lights in a new location, each light in its own new group (names in pairs: light
     * name, group name), through the light's own group and location calls, and makes them the
     * user's.
     */
    public static Location create(Client client, String locationName, String... lightsAndGroups) throws InterruptedException {
        Location[] location = new Location[1];
        for (int i = 0; i < lightsAndGroups.length; i += 2) {
            Light light = light(client, lightsAndGroups[i]);
            if (location[0] == null) {
                light.addToNewGroupInNewLocation(lightsAndGroups[i + 1], locationName, null);
            } else {
                light.addToNewGroupInExistingLocation(lightsAndGroups[i + 1], location[0], null);
            }
            own(client, light);
            waitFor(light.getName() + " in " + locationName, () -> {
                for (Location l : client.getLocations()) {
                    if (locationName.equals(l.getName()) && l.getLights().contains(light)) {
                        location[0] = l;
                        return true;
                    }
                }
                return false;
            });
        }
        return location[0];
    }

    private static void own(Client client, Light light) {
        client.sendMessageTransaction(MessageTransaction.obtain(new Device$SetOwnerMessage(
                new Device$SetOwner(new LUID(ACCOUNT).toBytes(), "", System.currentTimeMillis() * 1000000L))
                .setHeader(light.getID(), true)));
        client.sendMessageTransaction(MessageTransaction.obtain(
                new Device.GetOwnerMessage(new Device.GetOwner()).setHeader(light.getID())));
    }
}
