/*
 * Builds the capability table for the light emulator product ID, a HashMap from feature key to
 * FeatureSupportRange. The constructor fills it with FeatureAlwaysSupported entries only, so each
 * listed key is supported for any host and WiFi firmware pair. It differs from the LCMv4 color
 * table by leaving out PROTOCOL_OTAv2 and FEATURE_SENSOR_TEMPERATURE_WIFI, and hasSupport returns
 * false for those keys, as for any key not put here.
 */
package com.qualeno.core.entity;

import java.util.HashMap;

final class CapsLightEmulator extends HashMap<String, FeatureSupportRange> {

  CapsLightEmulator() {
    // The LIFX v1 protocol is the only protocol key here, so an over-the-air firmware check for
    // the emulator yields false.
    put(DeviceCapabilities.PROTOCOL_LIFXv1, new FeatureAlwaysSupported());

    // No PAN support
    put(DeviceCapabilities.TRANSPORT_LAN, new FeatureAlwaysSupported());
    put(DeviceCapabilities.TRANSPORT_WAN, new FeatureAlwaysSupported());

    put(DeviceCapabilities.FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());

    put(DeviceCapabilities.FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
    put(DeviceCapabilities.FEATURE_V2_GROUPING, new FeatureAlwaysSupported());

    // Can only report host temperature
    put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());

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
