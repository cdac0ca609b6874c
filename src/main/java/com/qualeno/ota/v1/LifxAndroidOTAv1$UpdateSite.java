/*
 * Groups all update devices that share one site ID inside a descriptor.
 */
package com.qualeno.ota.v1;

class LifxAndroidOTAv1$UpdateSite {
    public LifxAndroidOTAv1$UpdateDevice[] devices;
    public byte[] id;
}
