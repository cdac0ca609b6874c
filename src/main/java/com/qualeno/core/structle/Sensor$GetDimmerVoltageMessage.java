/*
 * Wraps a Sensor$GetDimmerVoltage as a SENSOR_GET_DIMMER_VOLTAGE message; a null argument, or the
 * no-argument constructor, gets a fresh empty payload, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Sensor$GetDimmerVoltageMessage extends Message {
  private final Sensor$GetDimmerVoltage payload;

  public Sensor$GetDimmerVoltageMessage() {
    this(null);
  }

  public Sensor$GetDimmerVoltageMessage(Sensor$GetDimmerVoltage payload) {
    if (payload == null) {
      this.payload = new Sensor$GetDimmerVoltage();
    } else {
      this.payload = payload;
    }
  }

  @Override
  public final Protocol.MessageType getType() {
    return Protocol.MessageType.SENSOR_GET_DIMMER_VOLTAGE;
  }

  @Override
  public final Sensor$GetDimmerVoltage getPayload() {
    return payload;
  }
}
