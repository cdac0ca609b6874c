/*
 * Holds the top-level data passed to the native start call: one entry per site.
 */
package com.qualeno.ota.v1;

class LifxAndroidOTAv1$UpdateDescriptor {
    public LifxAndroidOTAv1$UpdateSite[] sites;
}
