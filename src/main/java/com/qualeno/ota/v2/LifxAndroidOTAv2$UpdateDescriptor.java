/*
 * Holds a flat array of devices, with no grouping by site.
 */
package com.qualeno.ota.v2;

class LifxAndroidOTAv2$UpdateDescriptor {
    public LifxAndroidOTAv2$UpdateDevice[] devices;
}
