/*
 * Sets only the upper host and WiFi bounds and leaves the minima open. Without a SupportType, both
 * sides must be at or below their maximum.
 */
package com.qualeno.core.entity;

class FeatureSupportedUntil extends FeatureSupportRange {

  FeatureSupportedUntil(FirmwareVersion hostMax, FirmwareVersion wifiMax) {
    super(FeatureSupportRange.NO_LIMIT, hostMax, FeatureSupportRange.NO_LIMIT, wifiMax);
  }

  FeatureSupportedUntil(FirmwareVersion hostMax, SupportType type, FirmwareVersion wifiMax) {
    super(FeatureSupportRange.NO_LIMIT, hostMax, type, FeatureSupportRange.NO_LIMIT, wifiMax);
  }
}
