/*
 * Wraps a Sensor$StateAmbientLight as a SENSOR_STATE_AMBIENT_LIGHT message; a null argument, or
 * the no-argument constructor, gets a fresh payload with lux 0, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Sensor$StateAmbientLightMessage extends Message {
  private final Sensor$StateAmbientLight payload;

  public Sensor$StateAmbientLightMessage() {
    this(null);
  }

  public Sensor$StateAmbientLightMessage(Sensor$StateAmbientLight payload) {
    if (payload == null) {
      this.payload = new Sensor$StateAmbientLight();
    } else {
      this.payload = payload;
    }
  }

  @Override
  public final Protocol.MessageType getType() {
    return Protocol.MessageType.SENSOR_STATE_AMBIENT_LIGHT;
  }

  @Override
  public final Sensor$StateAmbientLight getPayload() {
    return payload;
  }
}
