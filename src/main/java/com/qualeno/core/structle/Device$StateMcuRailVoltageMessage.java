/*
 * Wraps a Device$StateMcuRailVoltage payload under the DEVICE_STATE_MCU_RAIL_VOLTAGE type, using a
 * zero-voltage payload when given null.
 */
package com.qualeno.core.structle;

public final class Device$StateMcuRailVoltageMessage extends Message {
    private final Device$StateMcuRailVoltage payload;

    public Device$StateMcuRailVoltageMessage() {
        this(null);
    }

    public Device$StateMcuRailVoltageMessage(Device$StateMcuRailVoltage voltage) {
        this.payload = voltage == null ? new Device$StateMcuRailVoltage() : voltage;
    }

    public final Device$StateMcuRailVoltage getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_MCU_RAIL_VOLTAGE;
    }
}
