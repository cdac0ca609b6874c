/*
 * Carries a dimmer voltage as a 4-byte field held in a long, so readings above 2147483647 stay
 * positive once get has decoded them.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Sensor$StateDimmerVoltage extends Structle {
  public static final int SIZE = INT_SIZE;

  private long voltage;

  public Sensor$StateDimmerVoltage() {}

  public Sensor$StateDimmerVoltage(long voltage) {
    this.voltage = voltage;
  }

  public final long getVoltage() {
    return voltage;
  }

  @Override
  public final int getSize() {
    return SIZE;
  }

  @Override
  public final void put(ByteBuffer bb) {
    // The cast keeps only the low 32 bits, so 4294967295 is written as FF FF FF FF and get reads
    // it back as 4294967295.
    bb.putInt((int) voltage);
  }

  @Override
  public final void get(ByteBuffer bb) {
    // unsigned 32-bit value
    voltage = bb.getInt() & 0xffffffffL;
  }

  @Override
  public final String toString() {
    return String.format("[%d]", voltage);
  }
}
