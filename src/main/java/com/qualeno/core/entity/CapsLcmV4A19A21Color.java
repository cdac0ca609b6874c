/*
 * Builds the capability table shared by the color LCMv4 A19 and A21 product IDs. It is a HashMap
 * from feature key to FeatureSupportRange, filled once in the constructor, and every entry is a
 * FeatureAlwaysSupported. DeviceCapabilities.hasSupport therefore returns true for these keys with
 * any host or WiFi firmware. It returns false for any key left out, such as PROTOCOL_OTAv1 or
 * FEATURE_SENSOR_TEMPERATURE_LED, because the lookup returns null.
 */
package com.qualeno.core.entity;

import java.util.HashMap;

final class CapsLcmV4A19A21Color extends HashMap<String, FeatureSupportRange> {

  CapsLcmV4A19A21Color() {
    put(DeviceCapabilities.PROTOCOL_LIFXv1, new FeatureAlwaysSupported());
    put(DeviceCapabilities.PROTOCOL_OTAv2, new FeatureAlwaysSupported());

    // No PAN support
    put(DeviceCapabilities.TRANSPORT_LAN, new FeatureAlwaysSupported());
    put(DeviceCapabilities.TRANSPORT_WAN, new FeatureAlwaysSupported());

    // FEATURE_LIGHT_COLORS is the one key that this table has and the white LCMv4 table lacks; all
    // other keys match.
    put(DeviceCapabilities.FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());

    put(DeviceCapabilities.FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_V2_GROUPING, new FeatureAlwaysSupported());

    // Can report temperature on both WiFi and host
    put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_WIFI, new FeatureAlwaysSupported());

    put(DeviceCapabilities.MESSAGE_LIFXv1_ACKS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_SOURCE, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureAlwaysSupported());

    put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureAlwaysSupported());
    put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureAlwaysSupported());
  }
}
