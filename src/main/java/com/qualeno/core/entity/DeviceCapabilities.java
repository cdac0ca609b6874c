package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

import java.util.Map;

/**
 *
 * Static class with the details of device capabilities based on the PID and firmware versions
 *
 */
public class DeviceCapabilities {

    /**
     * Features are looked up by these keys in per-product maps; a key missing from a product's map
     * means unsupported.
     */
    public static final String FEATURE_LIGHT_COLORS = "feature_color";
    public static final String FEATURE_LIGHT_TUNABLE_WHITES = "feature_tunable_whites";
    public static final String FEATURE_LIGHT_WAVEFORMS = "feature_waveforms";
    public static final String FEATURE_LIGHT_VARIABLE_BRIGHTNESS = "feature_variable_brightness";

    public static final String FEATURE_V1_GROUPING = "feature_v1_grouping";
    public static final String FEATURE_V2_GROUPING = "feature_v2_grouping";

    public static final String FEATURE_SENSOR_AMBIENT_LIGHT = "feature_sensor_ambient_light";
    public static final String FEATURE_SENSOR_TEMPERATURE_HOST = "feature_sensor_host_temperature";
    public static final String FEATURE_SENSOR_TEMPERATURE_LED = "feature_sensor_led_temperature";
    public static final String FEATURE_SENSOR_TEMPERATURE_WIFI = "feature_sensor_wifi_temperature";

    public static final String MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT = "message_v1_lightsetsimpleevent";
    public static final String MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL = "message_v1_lightsetwaveformoptional";
    public static final String MESSAGE_LIFXv1_LIGHT_SET_POWER = "message_v1_lightsetpower";

    public static final String MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST = "message_v1_deviceechorequest";
    public static final String MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET = "message_v1_devicesetfactoryreset";
    public static final String MESSAGE_LIFXv1_DEVICE_SET_SITE = "message_v1_devicesetsite";
    public static final String MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY = "message_v1_devicesetpangateway";
    public static final String MESSAGE_LIFXv1_DEVICE_SET_DIM = "message_v1_devicesetdim";
    public static final String MESSAGE_LIFXv1_ACKS = "message_v1_acks";
    public static final String MESSAGE_LIFXv1_SOURCE = "message_v1_source";

    public static final String PROTOCOL_LIFXv1 = "protocol_v1";
    public static final String PROTOCOL_OTAv1 = "protocol_otav1"; // Over the air firmware, version 1
    public static final String PROTOCOL_OTAv2 = "protocol_otav2"; // Over the air firmware, version 2

    public static final String TRANSPORT_LAN = "transport_lan";
    public static final String TRANSPORT_PAN = "transport_pan";
    public static final String TRANSPORT_WAN = "transport_wan";


  /**
   * These must stay declared before caps_map_lifx: static fields initialize in textual order and
   * CapsMapLifx reads them while it is built, so moving them below would store null tables.
   */
  static final Map<String, FeatureSupportRange> caps_LMB_A21GU10_Color = new CapsLmbA21GU10Color();
  static final Map<String, FeatureSupportRange> caps_Light_Emulator = new CapsLightEmulator();
  static final Map<String, FeatureSupportRange> caps_LCMv4_A19_WhiteLVHV = new CapsLcmV4A19WhiteLVHV();
  static final Map<String, FeatureSupportRange> caps_LCMv4_A19A21_Color = new CapsLcmV4A19A21Color();

  // LIFX product ID -> Map<Feature, supported firmware range>
  private static final Map<Long, Map<String, FeatureSupportRange>> caps_map_lifx = new CapsMapLifx();

  // Will return the relevant device capabilities for a defined VID/PID/Firmware version
  // Will return null if no capabilities are defined for the VID/PID or any argument is null
  private static Map<String, FeatureSupportRange> getDeviceCapabilities(Long vid, Long pid, FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
    Map<String, FeatureSupportRange> result = null;

    // Any null argument yields null, which hasSupport reports as unsupported; nothing is logged in
    // that case.
    if (vid != null && pid != null && hostVersion != null && wifiVersion != null) {

      // Only the LIFX vendor has a table; every other VID falls through to the log below.
      if (vid.longValue() == ProductRegistry.VID_LIFX.getID()) {
        result = caps_map_lifx.get(pid);
      }

      if (result == null) {
        Log.d("No capabilities for unknown product VID:%d PID:%d", vid, pid);
      }
    }

    return result;
  }

  /**
   * Should be used to determine if a light supports a feature
   * Requires the VID and PID of a device and a host and wifi version
   */
  public static boolean hasSupport(Long vid, Long pid, FirmwareVersion hostVersion, FirmwareVersion wifiVersion, String feature) {
    Map<String, FeatureSupportRange> capMap = getDeviceCapabilities(vid, pid, hostVersion, wifiVersion);

    boolean result;

    // An unknown product, another vendor or a null argument all end here as false.
    if (capMap == null) {
      result = false;
    } else {
      FeatureSupportRange range = capMap.get(feature);
      // Both versions are non-null here, since getDeviceCapabilities returns null otherwise.
      result = (range != null) && range.isSupported(hostVersion, wifiVersion);
    }

    return result;
  }
  
}
