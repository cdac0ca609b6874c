/*
 * Origin tags for a Message: setHeader marks built messages CLIENT, and parsing with a hostname
 * marks them LAN.
 */
package com.qualeno.core.structle;

public enum Message$SourceType {
    CLOUD,
    LAN,
    CLIENT
}
