/*
 * Wraps a Sensor$StateDimmerVoltage as a SENSOR_STATE_DIMMER_VOLTAGE message; a null argument, or
 * the no-argument constructor, gets a fresh payload with voltage 0, so getPayload never returns
 * null.
 */
package com.qualeno.core.structle;

public final class Sensor$StateDimmerVoltageMessage extends Message {
  private final Sensor$StateDimmerVoltage payload;

  public Sensor$StateDimmerVoltageMessage() {
    this(null);
  }

  public Sensor$StateDimmerVoltageMessage(Sensor$StateDimmerVoltage payload) {
    if (payload == null) {
      this.payload = new Sensor$StateDimmerVoltage();
    } else {
      this.payload = payload;
    }
  }

  @Override
  public final Protocol.MessageType getType() {
    return Protocol.MessageType.SENSOR_STATE_DIMMER_VOLTAGE;
  }

  @Override
  public final Sensor$StateDimmerVoltage getPayload() {
    return payload;
  }
}
