/*
 * Describes one light to update: its target ID bytes and its IPv4 address packed into a long.
 */
package com.qualeno.ota.v1;

class LifxAndroidOTAv1$UpdateDevice {
    public byte[] id;
    public long ip;
}
