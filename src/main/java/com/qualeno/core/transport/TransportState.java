/*
 * Names the three connection states a transport reports through onTransportStateChanged.
 */
package com.qualeno.core.transport;

public enum TransportState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
