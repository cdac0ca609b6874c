/*
 * Wraps a Sensor$GetAmbientLight as a SENSOR_GET_AMBIENT_LIGHT message; a null argument, or the
 * no-argument constructor, gets a fresh empty payload, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Sensor$GetAmbientLightMessage extends Message {
  private final Sensor$GetAmbientLight payload;

  public Sensor$GetAmbientLightMessage() {
    this(null);
  }

  public Sensor$GetAmbientLightMessage(Sensor$GetAmbientLight payload) {
    if (payload == null) {
      this.payload = new Sensor$GetAmbientLight();
    } else {
      this.payload = payload;
    }
  }

  @Override
  public final Protocol.MessageType getType() {
    return Protocol.MessageType.SENSOR_GET_AMBIENT_LIGHT;
  }

  @Override
  public final Sensor$GetAmbientLight getPayload() {
    return payload;
  }
}
