/*
 * Builds the capability table shared by two color product IDs in CapsMapLifx, and unlike the other
 * tables, most entries depend on firmware. Each bound is inclusive and checked by isSupported.
 * Entries built without a SupportType need both host and WiFi to pass, while SupportType.OR
 * entries pass when either side does.
 */
package com.qualeno.core.entity;

import java.util.HashMap;

final class CapsLmbA21GU10Color extends HashMap<String, FeatureSupportRange> {

  CapsLmbA21GU10Color() {
    put(DeviceCapabilities.PROTOCOL_LIFXv1, new FeatureAlwaysSupported());
    // With OR and both maxima at (1, 8), OTAv1 holds if either side compares at or below (1, 8),
    // so a newer host still passes when WiFi is at or below (1, 8).
    put(DeviceCapabilities.PROTOCOL_OTAv1, new FeatureSupportedUntil(new FirmwareVersion(1, 8), SupportType.OR, new FirmwareVersion(1, 8)));
    // OTAv2 mirrors it from (1, 9) upward on either side, so a host at or above (1, 9) with WiFi
    // at or below (1, 8) satisfies both OTA entries at once.
    put(DeviceCapabilities.PROTOCOL_OTAv2, new FeatureSupportedFrom(new FirmwareVersion(1, 9), SupportType.OR, new FirmwareVersion(1, 9)));

    // PAN is bounded on the host only: NO_LIMIT leaves WiFi open, so any host at or below (1, 8)
    // passes.
    put(DeviceCapabilities.TRANSPORT_PAN, new FeatureSupportedUntil(new FirmwareVersion(1, 8), FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.TRANSPORT_LAN, new FeatureAlwaysSupported());
    // WAN uses the default AND, so unlike OTAv2 it needs host and WiFi both at or above (1, 9).
    put(DeviceCapabilities.TRANSPORT_WAN, new FeatureSupportedFrom(new FirmwareVersion(1, 9), new FirmwareVersion(1, 9)));

    put(DeviceCapabilities.FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());

    put(DeviceCapabilities.FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_V2_GROUPING, new FeatureSupportedFrom(new FirmwareVersion(1, 9), FeatureSupportRange.NO_LIMIT));

    put(DeviceCapabilities.FEATURE_SENSOR_AMBIENT_LIGHT, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_LED, new FeatureAlwaysSupported());

    put(DeviceCapabilities.MESSAGE_LIFXv1_ACKS, new FeatureSupportedFrom(new FirmwareVersion(1, 9), FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_SOURCE, new FeatureSupportedFrom(new FirmwareVersion(1, 9), FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_DIM, new FeatureSupportedUntil(new FirmwareVersion(1, 1), FeatureSupportRange.NO_LIMIT));

    // Setting both host bounds gives a closed window from (1, 2) to (1, 8) inclusive, and WiFi is
    // left unchecked.
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureSupportRange(new FirmwareVersion(1, 2), new FirmwareVersion(1, 8), FeatureSupportRange.NO_LIMIT, FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureSupportRange(new FirmwareVersion(1, 1), new FirmwareVersion(1, 4), FeatureSupportRange.NO_LIMIT, FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureSupportedFrom(new FirmwareVersion(2, 0), FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureSupportedFrom(new FirmwareVersion(2, 0), FeatureSupportRange.NO_LIMIT));

    put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureSupportedFrom(new FirmwareVersion(1, 2), FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureSupportedFrom(new FirmwareVersion(1, 2), FeatureSupportRange.NO_LIMIT));
    put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureSupportedFrom(new FirmwareVersion(1, 2), FeatureSupportRange.NO_LIMIT));
  }
}
