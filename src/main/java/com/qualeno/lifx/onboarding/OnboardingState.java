/*
 * Onboarding steps that OnboardingService stores, routes its callbacks by, and broadcasts by name.
 */
package com.qualeno.lifx.onboarding;

public enum OnboardingState {
    Unstarted,
    ConnectingToDevice,
    ReceivingNetworks,
    ReconnectingToDevice,
    AccessPointMessageSent,
    AccessPointMessageAcknowledged,
    DeviceConnected,
    ReconnectingWifi,
    Validating,
    Completed,
}
