/*
 * Holds one light's target ID bytes, with no address.
 */
package com.qualeno.ota.v2;

class LifxAndroidOTAv2$UpdateDevice {
    public byte[] id;
}
