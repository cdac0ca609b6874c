/*
 * Checks whether the inventory's minimum required API version is supported here.
 */
package com.qualeno.app.store;

public class Inventory {

    public static final int API_VERSION = 1;
    private int api_version;
    private int min_api_version;

    public boolean isValid() {
        return min_api_version <= API_VERSION;
    }
}
