/*
 * Maps LIFX product IDs to the capability tables held in DeviceCapabilities, and several IDs share
 * one table instance. DeviceCapabilities consults this map only when the vendor ID equals
 * VID_LIFX, and an ID not put here yields no capabilities.
 */
package com.qualeno.core.entity;

import java.util.HashMap;
import java.util.Map;

final class CapsMapLifx extends HashMap<Long, Map<String, FeatureSupportRange>> {

  CapsMapLifx() {
    // The DeviceCapabilities fields read here are declared above caps_map_lifx, so static
    // initialisation in textual order has already set them and they are non-null.
    put(ProductRegistry.PID_LMBV6_A21_COLOR.getID(), DeviceCapabilities.caps_LMB_A21GU10_Color);
    put(ProductRegistry.PID_LMBG_GU10_COLOR.getID(), DeviceCapabilities.caps_LMB_A21GU10_Color);

    put(ProductRegistry.PID_LIGHT_EMULATOR.getID(), DeviceCapabilities.caps_Light_Emulator);

    put(ProductRegistry.PID_LCMV4_A19_WHITE_LV.getID(), DeviceCapabilities.caps_LCMv4_A19_WhiteLVHV);
    put(ProductRegistry.PID_LCMV4_A19_WHITE_HV.getID(), DeviceCapabilities.caps_LCMv4_A19_WhiteLVHV);
    put(ProductRegistry.PID_LCMV4_A19_WHITE_OEM_LV.getID(), DeviceCapabilities.caps_LCMv4_A19_WhiteLVHV);
    put(ProductRegistry.PID_LCMV4_A19_WHITE_OEM_HV.getID(), DeviceCapabilities.caps_LCMv4_A19_WhiteLVHV);

    put(ProductRegistry.PID_LCMV4_A19_COLOR.getID(), DeviceCapabilities.caps_LCMv4_A19A21_Color);
    put(ProductRegistry.PID_LCMV4_A21_COLOR.getID(), DeviceCapabilities.caps_LCMv4_A19A21_Color);
  }
}
