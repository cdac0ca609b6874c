/*
 * Carries one lux reading as a 4-byte float, the whole payload; put and get move it in the
 * buffer's byte order, which Structle.write and read set to little-endian before calling them.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Sensor$StateAmbientLight extends Structle {
  public static final int SIZE = FLOAT_SIZE;

  private float lux;

  public Sensor$StateAmbientLight() {}

  public Sensor$StateAmbientLight(float lux) {
    this.lux = lux;
  }

  public final float getLux() {
    return lux;
  }

  @Override
  public final int getSize() {
    return SIZE;
  }

  @Override
  public final void put(ByteBuffer bb) {
    bb.putFloat(lux);
  }

  @Override
  public final void get(ByteBuffer bb) {
    lux = bb.getFloat();
  }

  @Override
  public final String toString() {
    return String.format("[%g]", lux);
  }
}
