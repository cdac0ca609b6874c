/*
 * Holds a snapshot of firmware-update information for two sides of a device, mesh and wifi. Each
 * side has a current image and an update image, described by firmware ID, revision, vendor,
 * product, size, CRC32 and base address, plus a per-side payload size, status and progress. The
 * constructor takes every value as an int, stores it in the field of the same name, and then logs
 * most of them at debug level through the project's Log helper. Nothing changes after
 * construction, and the getters only read the stored fields back.
 */
package com.qualeno.ota;

import com.qualeno.core.util.Log;

public class LifxAndroidOTADeviceStatus {
    
    /**
     * Firmware IDs and revisions come in current/update and mesh/wifi pairs. They are kept as int
     * and are not among the values that logValues writes out.
     */
    private int currentMeshFirmwareID;
    private int currentWifiFirmwareID;
    private int updateMeshFirmwareID;
    private int updateWifiFirmwareID;
    private int currentMeshFirmwareRevision;
    private int currentWifiFirmwareRevision;
    private int updateMeshFirmwareRevision;
    private int updateWifiFirmwareRevision;
    /**
     * Vendor and product IDs of the current image, one mesh and one wifi field each.
     */
    private int currentMeshVendorID;
    private int currentWifiVendorID;
    private int currentMeshProductID;
    private int currentWifiProductID;
    /**
     * Size, CRC32 and base address are held as long even though the constructor receives them as
     * int, so each value here is a sign-extended int.
     */
    private long currentMeshSize;
    private long currentWifiSize;
    private long currentMeshCRC32;
    private long currentWifiCRC32;
    private long currentMeshBaseAddr;
    private long currentWifiBaseAddr;

    /**
     * Update-image values mirror the current-image block above, with one mesh field and one wifi
     * field per property.
     */
    private int updateMeshVendorID;
    private int updateWifiVendorID;
    private int updateMeshProductID;
    private int updateWifiProductID;
    private long updateMeshSize;
    private long updateWifiSize;
    private long updateMeshCRC32;
    private long updateWifiCRC32;
    private long updateMeshBaseAddr;
    private long updateWifiBaseAddr;
    
    /**
     * Mesh transfer state. meshProgress is a long filled from an int argument, so it never exceeds
     * Integer.MAX_VALUE.
     */
    private int meshPayloadSize;
    private int meshStatus;
    private long meshProgress;
    
    /**
     * Wifi transfer state, laid out the same way as the mesh trio above.
     */
    private int wifiPayloadSize;
    private int wifiStatus;
    private long wifiProgress;
    
    /**
     * All 34 parameters are int and follow the field declaration order exactly, so two swapped
     * arguments still compile. Callers must keep the positions aligned with the field list.
     */
    public LifxAndroidOTADeviceStatus(    
            int currentMeshFirmwareID,
            int currentWifiFirmwareID,
            int updateMeshFirmwareID,
            int updateWifiFirmwareID,
            int currentMeshFirmwareRevision,
            int currentWifiFirmwareRevision,
            int updateMeshFirmwareRevision,
            int updateWifiFirmwareRevision,
            int currentMeshVendorID,
            int currentWifiVendorID,
            int currentMeshProductID,
            int currentWifiProductID,
            int currentMeshSize,
            int currentWifiSize,
            int currentMeshCRC32,
            int currentWifiCRC32,
            int currentMeshBaseAddr,
            int currentWifiBaseAddr,
            int updateMeshVendorID,
            int updateWifiVendorID,
            int updateMeshProductID,
            int updateWifiProductID,
            int updateMeshSize,
            int updateWifiSize,
            int updateMeshCRC32,
            int updateWifiCRC32,
            int updateMeshBaseAddr,
            int updateWifiBaseAddr,
            int meshPayloadSize,
            int meshStatus,
            int meshProgress,
            int wifiPayloadSize,
            int wifiStatus,
            int wifiProgress)
    {
        this.currentMeshFirmwareID = currentMeshFirmwareID;
        this.currentWifiFirmwareID = currentWifiFirmwareID;
        this.updateMeshFirmwareID = updateMeshFirmwareID;
        this.updateWifiFirmwareID = updateWifiFirmwareID;
        this.currentMeshFirmwareRevision = currentMeshFirmwareRevision;
        this.currentWifiFirmwareRevision = currentWifiFirmwareRevision;
        this.updateMeshFirmwareRevision = updateMeshFirmwareRevision;
        this.updateWifiFirmwareRevision = updateWifiFirmwareRevision;
        this.currentMeshVendorID = currentMeshVendorID;
        this.currentWifiVendorID = currentWifiVendorID;
        this.currentMeshProductID = currentMeshProductID;
        this.currentWifiProductID = currentWifiProductID;
        // Int-to-long widening keeps the sign: an argument of -1, with all 32 bits set, is stored
        // as -1L and not 4294967295, and getCurrentMeshSize returns it that way.
        this.currentMeshSize = currentMeshSize;
        this.currentWifiSize = currentWifiSize;
        this.currentMeshCRC32 = currentMeshCRC32;
        this.currentWifiCRC32 = currentWifiCRC32;
        this.currentMeshBaseAddr = currentMeshBaseAddr;
        this.currentWifiBaseAddr = currentWifiBaseAddr;
        this.updateMeshVendorID = updateMeshVendorID;
        this.updateWifiVendorID = updateWifiVendorID;
        this.updateMeshProductID = updateMeshProductID;
        this.updateWifiProductID = updateWifiProductID;
        this.updateMeshSize = updateMeshSize;
        this.updateWifiSize = updateWifiSize;
        this.updateMeshCRC32 = updateMeshCRC32;
        this.updateWifiCRC32 = updateWifiCRC32;
        this.updateMeshBaseAddr = updateMeshBaseAddr;
        this.updateWifiBaseAddr = updateWifiBaseAddr;
        this.meshPayloadSize = meshPayloadSize;
        this.meshStatus = meshStatus;
        this.meshProgress = meshProgress;
        this.wifiPayloadSize = wifiPayloadSize;
        this.wifiStatus = wifiStatus;
        this.wifiProgress = wifiProgress;

        // Logging runs last so that it reads the assigned values; called before the assignments,
        // it would report the default 0 for every field.
        logValues();
    }

    /**
     * Getters return the stored field unchanged, and with no setters a snapshot never changes
     * after construction.
     */
    public int getCurrentMeshFirmwareID() {
        return currentMeshFirmwareID;
    }

    public int getCurrentWifiFirmwareID() {
        return currentWifiFirmwareID;
    }

    public int getUpdateMeshFirmwareID() {
        return updateMeshFirmwareID;
    }

    public int getUpdateWifiFirmwareID() {
        return updateWifiFirmwareID;
    }

    public int getCurrentMeshFirmwareRevision() {
        return currentMeshFirmwareRevision;
    }

    public int getCurrentWifiFirmwareRevision() {
        return currentWifiFirmwareRevision;
    }

    public int getUpdateMeshFirmwareRevision() {
        return updateMeshFirmwareRevision;
    }

    public int getUpdateWifiFirmwareRevision() {
        return updateWifiFirmwareRevision;
    }

    public int getCurrentMeshVendorID() {
        return currentMeshVendorID;
    }

    public int getCurrentWifiVendorID() {
        return currentWifiVendorID;
    }

    public int getCurrentMeshProductID() {
        return currentMeshProductID;
    }

    public int getCurrentWifiProductID() {
        return currentWifiProductID;
    }

    /**
     * Size, CRC32 and base-address getters return long, carrying the sign-extended int that the
     * constructor received.
     */
    public long getCurrentMeshSize() {
        return currentMeshSize;
    }

    public long getCurrentWifiSize() {
        return currentWifiSize;
    }

    public long getCurrentMeshCRC32() {
        return currentMeshCRC32;
    }

    public long getCurrentWifiCRC32() {
        return currentWifiCRC32;
    }

    public long getCurrentMeshBaseAddr() {
        return currentMeshBaseAddr;
    }

    public long getCurrentWifiBaseAddr() {
        return currentWifiBaseAddr;
    }

    public int getUpdateMeshVendorID() {
        return updateMeshVendorID;
    }

    public int getUpdateWifiVendorID() {
        return updateWifiVendorID;
    }

    public int getUpdateMeshProductID() {
        return updateMeshProductID;
    }

    public int getUpdateWifiProductID() {
        return updateWifiProductID;
    }

    public long getUpdateMeshSize() {
        return updateMeshSize;
    }

    public long getUpdateWifiSize() {
        return updateWifiSize;
    }

    public long getUpdateMeshCRC32() {
        return updateMeshCRC32;
    }

    public long getUpdateWifiCRC32() {
        return updateWifiCRC32;
    }

    public long getUpdateMeshBaseAddr() {
        return updateMeshBaseAddr;
    }

    public long getUpdateWifiBaseAddr() {
        return updateWifiBaseAddr;
    }

    /**
     * Makes one debug call per field, passing a pattern with %s and %d placeholders, the field's
     * name as a string literal, and its value. The firmware ID and revision fields are not
     * included.
     */
    private void logValues() {
        Log.d("LOG: %s: %d", "currentMeshVendorID",currentMeshVendorID);
        Log.d("LOG: %s: %d","currentWifiVendorID", currentWifiVendorID);
        Log.d("LOG: %s: %d","currentMeshProductID", currentMeshProductID);
        Log.d("LOG: %s: %d","currentWifiProductID", currentWifiProductID);
        Log.d("LOG: %s: %d","currentMeshSize", currentMeshSize);
        Log.d("LOG: %s: %d","currentWifiSize", currentWifiSize);
        Log.d("LOG: %s: %d","currentMeshCRC32", currentMeshCRC32);
        Log.d("LOG: %s: %d","currentWifiCRC32", currentWifiCRC32);
        Log.d("LOG: %s: %d","currentMeshBaseAddr", currentMeshBaseAddr);
        Log.d("LOG: %s: %d","currentWifiBaseAddr", currentWifiBaseAddr);

        // Update-image values follow in the same vendor, product, size, CRC32 and base-address
        // order as the current-image lines.
        Log.d("LOG: %s: %d","updateMeshVendorID", updateMeshVendorID);
        Log.d("LOG: %s: %d","updateWifiVendorID", updateWifiVendorID);
        Log.d("LOG: %s: %d","updateMeshProductID", updateMeshProductID);
        Log.d("LOG: %s: %d","updateWifiProductID", updateWifiProductID);
        Log.d("LOG: %s: %d","updateMeshSize", updateMeshSize);
        Log.d("LOG: %s: %d","updateWifiSize", updateWifiSize);
        Log.d("LOG: %s: %d","updateMeshCRC32", updateMeshCRC32);
        Log.d("LOG: %s: %d","updateWifiCRC32", updateWifiCRC32);
        Log.d("LOG: %s: %d","updateMeshBaseAddr", updateMeshBaseAddr);
        Log.d("LOG: %s: %d","updateWifiBaseAddr", updateWifiBaseAddr);

        // Per-side payload size, status and progress close the log, mesh first and then wifi.
        Log.d("LOG: %s: %d","meshPayloadSize", meshPayloadSize);
        Log.d("LOG: %s: %d","meshStatus", meshStatus);
        Log.d("LOG: %s: %d","meshProgress", meshProgress);
        Log.d("LOG: %s: %d","wifiPayloadSize", wifiPayloadSize);
        Log.d("LOG: %s: %d","wifiStatus", wifiStatus);
        Log.d("LOG: %s: %d","wifiProgress", wifiProgress);
    }
}
