/*
 * Base for fixed-size binary payloads: subclasses give their byte count in getSize and move their
 * fields with put and get. The final write and read methods wrap an array from an offset, set
 * little-endian order and then call put or get, so byte order is decided only here. toData, the
 * hex and binary dumps and createInstance all build on these.
 */
package com.qualeno.core.structle;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Structle {
  /**
   * Byte widths of the wire fields, which subclasses use to define their SIZE.
   */
  protected static final int BOOLEAN_SIZE = 1;
  protected static final int BYTE_SIZE = 1;
  protected static final int SHORT_SIZE = 2;
  protected static final int INT_SIZE = 4;
  protected static final int FLOAT_SIZE = 4;
  protected static final int LONG_SIZE = 8;
  protected static final int DOUBLE_SIZE = 8;

  public abstract int getSize();

  public abstract void put(ByteBuffer bb);

  public abstract void get(ByteBuffer bb);

  public final String toHexString() {
    return toHexString(4);
  }

  /**
   * Adds a space after every groupSize bytes, and none when groupSize is 0 or less. For example, with
   * groupSize 4, the bytes 01 to 06 print as "01020304 0506".
   */
  public final String toHexString(int groupSize) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (byte b : toData()) {
      sb.append(String.format("%02X", b));
      // When the byte count is a multiple of groupSize, the result ends with a trailing space.
      if (groupSize > 0 && ((i + 1) % groupSize) == 0) {
        sb.append(' ');
      }
      i += 1;
    }
    return sb.toString();
  }

  public final String toBinaryString(boolean gaps) {
    StringBuilder sb = new StringBuilder();
    for (byte b : toData()) {
      // Masking with 0xff stops negative bytes from printing as 32 bits, and the padding adds
      // leading zeros, so 5 prints as 00000101.
      sb.append(String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0'));
      if (gaps) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  public final byte[] toData() {
    // getSize must cover everything put writes; writing past the array end throws
    // BufferOverflowException.
    byte[] b = new byte[getSize()];
    write(b);
    return b;
  }

  public final void write(byte[] dst) {
    write(dst, 0);
  }

  public final void write(byte[] dst, int offset) {
    // The wrapped buffer's position starts at offset and its limit is the array end, so put or get
    // begins at offset; little-endian stores the int 1 as 01 00 00 00.
    ByteBuffer bb = ByteBuffer.wrap(dst, offset, dst.length - offset);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    put(bb);
  }

  public final void read(byte[] src) {
    read(src, 0);
  }

  public final void read(byte[] src, int offset) {
    ByteBuffer bb = ByteBuffer.wrap(src, offset, src.length - offset);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    get(bb);
  }

  /**
   * Always consumes len bytes from bb, even when a NUL ends the text early, so the next field is
   * read from the right place.
   */
  protected static String getString(ByteBuffer bb, int len) {
    byte[] tmp = new byte[len];
    bb.get(tmp);
    // the string ends at the first NUL byte
    for (int i = 0; i < len; i += 1) {
      if (tmp[i] == 0) {
        len = i;
        break;
      }
    }
    String result = null;
    try {
      result = new String(tmp, 0, len, "utf-8");
    } catch (UnsupportedEncodingException ex) {
    }
    if (result == null) {
      result = new String(tmp, 0, len);
    }
    return result;
  }

  protected static void putString(ByteBuffer bb, int len, String text) {
    byte[] tmp = null;
    try {
      tmp = text.getBytes("utf-8");
    } catch (UnsupportedEncodingException ex) {
    }
    if (tmp == null) {
      tmp = text.getBytes();
    }
    // Writes exactly len bytes: the UTF-8 bytes cut off at len, or padded with zeros, so "ab" with
    // len 4 writes 61 62 00 00.
    for (int i = 0; i < len; i += 1) {
      if (i < tmp.length) {
        bb.put(tmp[i]);
      } else {
        bb.put((byte) 0);
      }
    }
  }

  public static <T extends Structle> T createInstance(Class<T> clazz, byte[] buffer) {
    return createInstance(clazz, buffer, 0);
  }

  public static <T extends Structle> T createInstance(Class<T> clazz, byte[] buffer, int offset) {
    try {
      // Needs a public no-argument constructor; any reflection failure is rethrown as an unchecked
      // RuntimeException naming the class.
      T result = clazz.getConstructor().newInstance();
      result.read(buffer, offset);
      return result;
    } catch (NoSuchMethodException
        | InstantiationException
        | IllegalAccessException
        | InvocationTargetException e) {
      throw new RuntimeException(
          String.format("Unable to construct instance of %s", clazz.getSimpleName()), e);
    }
  }
}
