/*
 * An empty payload for the dimmer voltage request: its size is zero, put and get move no bytes,
 * and it prints as "[]".
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Sensor$GetDimmerVoltage extends Structle {
  public static final int SIZE = 0;

  public Sensor$GetDimmerVoltage() {}

  @Override
  public final int getSize() {
    return SIZE;
  }

  @Override
  public final void put(ByteBuffer bb) {}

  @Override
  public final void get(ByteBuffer bb) {}

  @Override
  public final String toString() {
    return "[]";
  }
}
