/*
 * Holds inclusive minimum and maximum firmware bounds for host and WiFi, plus a SupportType.
 * isSupported tests each non-null bound with FirmwareVersion.compare, treats an unset bound as
 * passing, and then combines the results.
 */
package com.qualeno.core.entity;

class FeatureSupportRange {
  // Bounds are inclusive; NO_LIMIT leaves a bound open.
  public static final FirmwareVersion NO_LIMIT = null;

  private FirmwareVersion hostMin, hostMax, wifiMin, wifiMax;
  private SupportType type;

  FeatureSupportRange(FirmwareVersion hostMin, FirmwareVersion hostMax, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
    // Without an explicit type, the range defaults to AND.
    this(hostMin, hostMax, SupportType.AND, wifiMin, wifiMax);
  }

  FeatureSupportRange(FirmwareVersion hostMin, FirmwareVersion hostMax, SupportType type, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
    this.hostMin = hostMin;
    this.hostMax = hostMax;
    this.type = type;
    this.wifiMin = wifiMin;
    this.wifiMax = wifiMax;
  }

  public boolean isSupported(FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
    boolean result;

    // Each test starts true, so a NO_LIMIT bound never rejects a version.
    boolean hostMinTest = true;
    boolean hostMaxTest = true;
    boolean wifiMinTest = true;
    boolean wifiMaxTest = true;

    if (hostMin != null) {
      hostMinTest = FirmwareVersion.compare(hostVersion, hostMin) >= 0;
    }

    if (hostMax != null) {
      hostMaxTest = FirmwareVersion.compare(hostVersion, hostMax) <= 0;
    }

    if (wifiMin != null) {
      wifiMinTest = FirmwareVersion.compare(wifiVersion, wifiMin) >= 0;
    }

    if (wifiMax != null) {
      wifiMaxTest = FirmwareVersion.compare(wifiVersion, wifiMax) <= 0;
    }

    if (type == SupportType.AND) {
      result = hostMinTest && hostMaxTest && wifiMinTest && wifiMaxTest;
    }
    else {
      // Any type other than AND lands here. With OR, a side whose bounds are both NO_LIMIT is true
      // on its own, so the whole range passes for any versions.
      result = (hostMinTest && hostMaxTest) || (wifiMinTest && wifiMaxTest);
    }

    return result;
  }
}
