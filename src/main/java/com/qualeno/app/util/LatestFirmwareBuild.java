/*
 * Translates the firmware build timestamps a light reports into release names and decides whether
 * a newer build is known. A static list of BuildTimestampMap entries, each holding a host table
 * and a wifi table keyed by build timestamp, is searched by vendor or product id. The name lookups
 * return "Unknown" on any miss, and isUpdateAvailable compares the light's timestamps with the
 * largest key in each table, worked out once when the entry is built.
 */
package com.qualeno.app.util;

import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.ProductRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LatestFirmwareBuild {
    // this is a map of build timestamps to their corresponding release name. these
    // are used to tell the user what build they're running as well as whether a
    // newer build exists for their product
    private static final List<BuildTimestampMap> buildTimestampMaps = new ArrayList<BuildTimestampMap>() { {
        // LMBv6/A21
        add(new BuildTimestampMap("LMBv6/A21", ProductRegistry.VID_LIFX.getID(), ProductRegistry.PID_LMBV6_A21_COLOR.getID(),
                new HashMap<Long, String>() { {
                    put(1418703900000000000L, "RC1");
                    put(1418966292000000000L, "RC2/RC3");
                    put(1421032521000000000L, "RELEASE");
                }},
                new HashMap<Long, String>() { {
                    put(1418963724000000000L, "RC1/RC2/RC3");
                    put(1419989865000000000L, "RC4 ENG");
                    put(1420435246000000000L, "RELEASE");
                }}
        ));

    }};

    /**
     * Takes the first entry whose vendor id or product id equals the light's, so a match on either
     * one is enough; null when none match.
     */
    private static BuildTimestampMap findTimestampMap(Light light) {
        BuildTimestampMap buildTimestampMap = null;

        for (BuildTimestampMap t : buildTimestampMaps) {
            if (t.vendorId == light.getVendorID() || t.productId == light.getProductID()) {
                buildTimestampMap = t;
                break;
            }
        }

        return buildTimestampMap;
    }

    /**
     * Needs the light, its host version, a matching entry and an exact timestamp key, and gives
     * "Unknown" if any is missing; host timestamp 1418966292000000000 gives "RC2/RC3".
     */
    public static String getHostBuildName(Light light) {
        if (light == null) {
            return "Unknown";
        }

        FirmwareVersion f = light.getHostFirmwareVersion();
        if (f == null) {
            return "Unknown";
        }

        BuildTimestampMap buildTimestampMap = findTimestampMap(light);

        if (buildTimestampMap == null) {
            return "Unknown";
        } else if (!buildTimestampMap.hostBuildNames.containsKey(f.getBuildTimestamp())) {
            return "Unknown";
        } else {
            return buildTimestampMap.hostBuildNames.get(f.getBuildTimestamp());
        }
    }

    /**
     * Mirrors getHostBuildName against the wifi table; wifi timestamp 1419989865000000000 gives
     * "RC4 ENG".
     */
    public static String getWifiBuildName(Light light) {
        if (light == null) {
            return "Unknown";
        }

        FirmwareVersion f = light.getWifiFirmwareVersion();
        if (f == null) {
            return "Unknown";
        }

        BuildTimestampMap buildTimestampMap = findTimestampMap(light);

        if (buildTimestampMap == null) {
            return "Unknown";
        } else if (!buildTimestampMap.wifiBuildNames.containsKey(f.getBuildTimestamp())) {
            return "Unknown";
        } else {
            return buildTimestampMap.wifiBuildNames.get(f.getBuildTimestamp());
        }
    }

    /**
     * Returns true when a matching build timestamp map lists a newer host or wifi build than the light runs.
     */
    public static boolean isUpdateAvailable(Light light) {
        if (light == null) {
            return false;
        }

        FirmwareVersion hostVer = light.getHostFirmwareVersion();
        FirmwareVersion wifiVer = light.getWifiFirmwareVersion();

        // Both versions are needed for the comparison, so a light missing either one is reported
        // as having no update.
        if (hostVer == null || wifiVer == null) {
            return false;
        }

        // Every matching entry is checked; the first one where the host or wifi build is behind
        // returns true. For example, host 1418966292000000000 is below the latest
        // 1421032521000000000, so it returns true.
        for (BuildTimestampMap ts : buildTimestampMaps) {
            // find our build timestamp map(s)
            if (ts.vendorId == light.getVendorID() || ts.productId == light.getProductID()) {
                // we have latest build timestamp
                if (hostVer.getBuildTimestamp() >= ts.latestHostTimestamp && wifiVer.getBuildTimestamp() >= ts.latestWifiTimestamp) {
                    // and our timestamps match
                    continue;
                } else {
                    // but our timestamps are older
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stores the two tables by reference; the latest timestamps are computed only in the
     * constructor, so entries added to the maps later do not move them.
     */
    static class BuildTimestampMap {
        public final long vendorId;
        public final long productId;
        public final String name;
        public final Map<Long, String> hostBuildNames;
        public final Map<Long, String> wifiBuildNames;
        public final long latestHostTimestamp;
        public final long latestWifiTimestamp;

        /**
         * Starts from 0, so an empty set gives 0, which any non-negative build timestamp meets;
         * the host keys above give 1421032521000000000.
         */
        private static long maxTimestamp(Set<Long> timestamps) {
            long max = 0;
            for (long timestamp : timestamps) {
                max = max < timestamp ? timestamp : max;
            }
            return max;
        }

        public BuildTimestampMap(String name, long vendorId, long productId, Map<Long, String> hostBuildNames, Map<Long, String> wifiBuildNames) {
            this.name = name;
            this.vendorId = vendorId;
            this.productId = productId;
            this.hostBuildNames = hostBuildNames;
            this.wifiBuildNames = wifiBuildNames;

            latestHostTimestamp = maxTimestamp(hostBuildNames.keySet());
            latestWifiTimestamp = maxTimestamp(wifiBuildNames.keySet());
        }
    }
}
