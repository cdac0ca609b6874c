package com.qualeno.lifx.onboarding;

/**
 * Why an onboarding step failed. OnboardingService sends it as a Serializable extra of its error
 * broadcast; the nested kinds say which step it was.
 */
public class OnboardingException extends Exception {

    public OnboardingException() {
    }

    public OnboardingException(Throwable cause) {
        super(cause);
    }

    /**
     * The phone could not start joining the device's set-up network.
     */
    public static class DeviceConnectionException extends OnboardingException {
    }

    /**
     * The device did not turn up on the chosen network in time, taken as a wrong password.
     */
    public static class IncorrectPasswordException extends OnboardingException {
    }

    /**
     * The phone could not join the chosen network, or the device's network again.
     */
    public static class ReconnectFailedException extends OnboardingException {
    }

    /**
     * The device did not list the networks it sees.
     */
    public static class WifiListingFailedException extends OnboardingException {
    }

    /**
     * The device listed no networks at all.
     */
    public static class NoWifiNetworksAvailableException extends OnboardingException {
    }
}
