/*
 * Sets only the lower host and WiFi bounds and leaves the maxima open. The two-version form
 * combines them with AND; the other uses the given SupportType.
 */
package com.qualeno.core.entity;

class FeatureSupportedFrom extends FeatureSupportRange {
  FeatureSupportedFrom(FirmwareVersion hostMin, FirmwareVersion wifiMin) {
    super(hostMin, FeatureSupportRange.NO_LIMIT, wifiMin, FeatureSupportRange.NO_LIMIT);
  }

  FeatureSupportedFrom(FirmwareVersion hostMin, SupportType type, FirmwareVersion wifiMin) {
    super(hostMin, FeatureSupportRange.NO_LIMIT, type, wifiMin, FeatureSupportRange.NO_LIMIT);
  }
}
