/*
 * Encodes and decodes the fixed header that comes before each message, and maps 16-bit type codes
 * to enum constants and to message objects. Frame, FrameAddress and Header form a chain of
 * subclasses. In FrameAddress and Header, put and get first call the parent's version and then
 * write or read their own fields. The bytes therefore come out as the frame fields (8 bytes), then
 * the address fields (16 more), then the header fields (12 more), 36 in all. MessageType converts
 * a numeric code to a constant with valueOf and back with toInteger, and createMessage builds the
 * matching message object, optionally filling it from raw bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serves only as a holder for the version constants and the nested header and type classes; it
 * keeps no state of its own.
 */
@SuppressWarnings("unused")
public class Protocol {

  /* Constant of the currently supported protocol version */
  public static final short CURRENT_VERSION = Protocol.VERSION_1;

  /**
   * 1024 is 0x400, which fits inside the 12-bit protocol mask 0x0FFF, so Frame.put writes it
   * unchanged. CURRENT_VERSION takes this value.
   */
  public static final short VERSION_1 = 1024;

  /**
   * The private constructor stops callers from creating instances, because every member is static
   * or nested.
   */
  private Protocol() { }

  /* PROTOCOL HEADER
   *
   * Frame
   * Frame Address
   * - target
   * - site
   * - ack_required
   * - res_required
   * - sequence
   * Protocol header
   * - timestamp
   * - type
   * - reserved
   * All subsequent fields are part of the payload
   */
  public static class Frame extends Structle {

    /**
     * Encoded length of the frame fields alone: 2 bytes of size, 2 bytes of packed bits and 4
     * bytes of source. getSize returns this fixed length, not the message length held in size.
     */
    private static final int SIZE = 8;
    /**
     * The protocol number uses the low 12 bits of the packed field. A larger value loses its high
     * bits on put: for example 0x1400 masks down to 0x400.
     */
    private static final int PROTOCOL_VERSION_BITS = 0x0FFF;
    /**
     * Bit 12 of the packed field, set by put only when addressable is true.
     */
    private static final int ADDRESSABLE_BIT = 0x1000;
    /**
     * Bit 13 of the packed field, set by put only when tagged is true.
     */
    private static final int TAGGED_BIT = 0x2000;
    /**
     * The top two bits of the packed field hold origin. After shifting them down by 14, get yields
     * a value from 0 to 3.
     */
    private static final int ORIGIN_BITS = 0xC000;
    /**
     * Whole message length, written as the first 16-bit field. put keeps only its low 16 bits, and
     * get reads it back as unsigned (0 to 65535).
     */
    private int size;
    private short protocol;   // bits 0..11 of the 16-bit field, 0xFFF
    private boolean addressable; // Boolean (bit 12 of 2 byte field)
    private boolean tagged;  // Boolean (bit 13 of 2 byte field)
    private byte origin;  // 2 bits (bits 14-15 of 2 byte field)
    /**
     * put writes only the low 32 bits, and get zero-extends them into the long, so a decoded value
     * lies between 0 and 4294967295.
     */
    private long source;  // 32 bits

    /**
     * Leaves every field at zero or false so that get can fill them from a buffer.
     */
    public Frame() { }

    /**
     * Stores the values as given, with no range checks. Masking and truncation happen only when
     * put packs them into the buffer.
     */
    public Frame(int size, short protocol, boolean addressable, boolean tagged, byte origin, long source) {

      this.size = size;
      this.protocol = protocol;
      this.addressable = addressable;
      this.tagged = tagged;
      this.origin = (byte) (0xFF & origin);
      this.source = source;
    }

    /**
     * Subclasses override this with their own larger fixed lengths (24 and 36), so it always
     * reports the encoded length of the most derived header type.
     */
    @Override
    public int getSize() {

      return SIZE;
    }

    /**
     * Returns the size field, which is the full message length, unlike getSize, which is the
     * header's own fixed length.
     */
    public final int getMessageSize() {

      return size;
    }

    public final short getProtocol() {

      return protocol;
    }

    public final boolean isAddressable() {

      return addressable;
    }

    public final boolean isTagged() {

      return tagged;
    }

    public final byte getOrigin() {

      return origin;
    }

    public final long getSource() {

      return source;
    }

    @Override
    public String toString() {

      // Prints the six frame fields in the order the constructor takes them. The protocol, origin
      // and flags are shown as separate values, not as the packed field.
      return String.format("[%d, %d, %b, %b, %d, %d]", size, protocol, addressable, tagged,
                           origin, source);
    }

    /**
     * Writes exactly 8 bytes at the buffer's position and advances it, using the buffer's byte
     * order. With fewer than 8 bytes remaining, ByteBuffer throws BufferOverflowException.
     */
    @Override
    public void put(ByteBuffer buffer) {

      buffer.putShort((short) size);
      int bits = (origin << 14) | (protocol & PROTOCOL_VERSION_BITS);
      if (tagged) { bits |= TAGGED_BIT; }
      if (addressable) { bits |= ADDRESSABLE_BIT; }
      // The cast keeps the low 16 bits of the assembled int.
      buffer.putShort((short) bits);
      // The cast keeps the low 32 bits of source; get undoes the sign with its mask.
      buffer.putInt((int) source);
    }

    /**
     * Reads the same 8 bytes that put writes, in the same order. With fewer remaining, ByteBuffer
     * throws BufferUnderflowException. Every field is overwritten.
     */
    @Override
    public void get(ByteBuffer buffer) {

      // Masking with 0xFFFF stops a size of 32768 or more from turning negative when the short
      // widens to int.
      size = buffer.getShort() & 0xFFFF;
      // The packed field is read as a signed short. Each mask below is applied after widening to
      // int, so sign extension does not leak into the results.
      short bits = buffer.getShort();
      protocol = (short) (bits & PROTOCOL_VERSION_BITS);
      tagged = ((bits & TAGGED_BIT) != 0);
      addressable = ((bits & ADDRESSABLE_BIT) != 0);
      // Example: the packed field 0xC400 reads as a negative short; masking with 0xC000 gives
      // 0xC000, and shifting right by 14 gives origin 3.
      origin = (byte) (((bits & ORIGIN_BITS) >> 14) & 0xFF);
      // Masking with 0xFFFFFFFFL zero-extends the signed int, so for example -1 becomes
      // 4294967295.
      source = buffer.getInt() & 0xFFFFFFFFL;
    }
  }

  /**
   * Adds 16 bytes after the frame: target, site, one flags byte and one sequence byte.
   */
  public static class FrameAddress extends Frame {

    /**
     * Length of the target array, which put always writes in full.
     */
    public static final int TARGET_SIZE = 8; // Unsigned 64-bit integer
    /**
     * Length of the site array, which put always writes in full.
     */
    public static final int SITE_SIZE = 6;   // 6 byte array of bytes

    /**
     * 8 frame bytes + 8 target + 6 site + 1 flags + 1 sequence = 24.
     */
    private static final int SIZE = 24;

    /**
     * Bit 0 of the flags byte, set when responseRequired is true.
     */
    private static final short RESPONSE_BIT = 0x0001;
    /**
     * Bit 1 of the flags byte, set when ackRequired is true.
     */
    private static final short ACKNOWLEDGEMENT_BIT = 0x0002;
    /**
     * Always TARGET_SIZE long after construction, because both constructors allocate it or resize
     * it to that length.
     */
    private byte[] target;
    private byte[] site;
    private boolean responseRequired;     // Boolean (bit 0 of 1 byte field)
    private boolean ackRequired;          // Boolean (bit 1 of 1 byte field)
    /**
     * Held as a short but written as a single byte. put keeps the low 8 bits (so 256 is written as
     * 0), and get reads it back as 0 to 255.
     */
    private short sequence;    // Unsigned 8-bit integer

    /**
     * get reads into these arrays in place, so they must exist at their fixed lengths before get
     * is called.
     */
    public FrameAddress() {

      target = new byte[TARGET_SIZE];
      site = new byte[SITE_SIZE];
    }

    /**
     * Normalizes target and site to their fixed lengths so that put always writes 24 bytes. The
     * other values pass to Frame unchanged.
     */
    public FrameAddress(int size, short protocol, boolean addressable, boolean tagged, byte origin,
                        long source, byte[] target, byte[] site, boolean responseRequired,
                        boolean ackRequired, short sequence) {

      super(size, protocol, addressable, tagged, origin, source);

      // null gives an all-zero array. A 4-byte target is padded with 4 zero bytes, and a 10-byte
      // target keeps its first 8. An array of the exact length is stored by reference, so later
      // changes to it by the caller show up in put.
      if (target == null) { this.target = new byte[TARGET_SIZE]; }
      else if (target.length != TARGET_SIZE) { this.target = Arrays.copyOf(target, TARGET_SIZE); }
      else { this.target = target; }
      if (site == null) { this.site = new byte[SITE_SIZE]; }
      else if (site.length != SITE_SIZE) { this.site = Arrays.copyOf(site, SITE_SIZE); }
      else { this.site = site; }
      // The two flags are packed into one byte only when put runs.
      this.responseRequired = responseRequired;
      this.ackRequired = ackRequired;
      this.sequence = sequence;
    }

    /**
     * The length of the result depends on the tagged flag inherited from Frame.
     */
    public final byte[] getTarget() {

      // When tagged, returns the stored 8-byte array itself. Otherwise returns a new array holding
      // only its first 6 bytes, so changes to that copy do not reach the frame.
      return isTagged() ? target : Arrays.copyOf(target, SITE_SIZE);
    }

    /**
     * Replaces Frame's 8 so that callers see the full 24-byte address header.
     */
    @Override
    public int getSize() {

      return SIZE;
    }

    /**
     * Returns the internal array, so writing into it changes what put sends.
     */
    public final byte[] getSite() {

      return site;
    }

    public final boolean getResponseRequired() {

      return responseRequired;
    }

    public final boolean getAcknowledgementRequired() {

      return ackRequired;
    }

    public final short getSequence() {

      return sequence;
    }

    @Override
    public String toString() {

      // Prints the frame part in brackets, then target and site as byte lists, then the two flags
      // and the sequence.
      return String.format("[%s], %s, %s, %b, %b, %d", super.toString(), Arrays.toString(target), Arrays.toString(site),
                           responseRequired, ackRequired, sequence);
    }

    /**
     * Writes the 8 frame bytes through Frame.put, then the 16 address bytes, 24 in total; get must
     * read them in the same order.
     */
    @Override
    public void put(ByteBuffer buffer) {

      super.put(buffer);
      // Writes all 8 target bytes; the constructors guarantee that length.
      buffer.put(target);
      buffer.put(site);
      // Example: responseRequired and ackRequired both true give 0x01, then 0x01 | 0x02 = 0x03.
      byte flags = (byte) (responseRequired ? RESPONSE_BIT : 0);
      flags = (byte) (ackRequired ? (flags | ACKNOWLEDGEMENT_BIT) : flags);
      buffer.put(flags);
      // Keeps the low 8 bits of sequence.
      buffer.put((byte) sequence);
    }

    /**
     * Reads back exactly what put writes: Frame's 8 bytes, then 8 target bytes, 6 site bytes,
     * flags and sequence.
     */
    @Override
    public void get(ByteBuffer buffer) {

      super.get(buffer);
      // Fills the existing arrays in place; each get reads as many bytes as the array is long.
      buffer.get(target);
      buffer.get(site);
      byte flags = buffer.get();
      // Each flag is tested on its own bit, so other bits in the flags byte are ignored.
      responseRequired = (flags & RESPONSE_BIT) != 0;
      ackRequired = (flags & ACKNOWLEDGEMENT_BIT) != 0;
      // Masking with 0xFF turns a byte such as -1 into 255.
      sequence = (short) (buffer.get() & 0xFF);
    }
  }

  /**
   * Adds 12 bytes after the address fields: an 8-byte time, a 2-byte type and 2 reserved bytes.
   * The class is final, so the layout ends here.
   */
  public static final class Header extends FrameAddress {

    /**
     * Length of the reserved array that put writes and get reads.
     */
    public static final int RESERVED_SIZE = 2;

    private static final int SIZE = 36;  // Frame Address (24 bytes) +
    // timestamp (8 bytes) + type (2 bytes) +
    // reserved (2 bytes)

    private long time; // 64-bit timestamp
    /**
     * Stored as an int but written as 16 bits; get reads it back unsigned, 0 to 65535.
     */
    private int type; // 16-bit unsigned message type
    /**
     * Zero-filled by both constructors; only get changes its contents.
     */
    private byte[] reserved; // 2 byte array of bytes

    /**
     * The parent constructor allocates target and site, and this one adds reserved, so get can
     * fill all three in place.
     */
    public Header() {

      super();
      reserved = new byte[RESERVED_SIZE];
    }

    /**
     * Takes the payload length as size and stores the full message length in the frame.
     */
    public Header(int size, short protocol, boolean addressable, boolean tagged, byte origin,
                  long source, byte[] target, byte[] site, boolean responseRequired,
                  boolean ackRequired, short sequence, long time, int type) {

      // Adds the header's own 36 bytes to the given size. For example, a payload of 4 bytes gives
      // a stored message size of 40.
      super(size + SIZE, protocol, addressable, tagged, origin, source, target, site,
            responseRequired, ackRequired, sequence);
      this.time = time;
      this.type = type;
      // Without this array, put would fail when it writes the reserved bytes.
      reserved = new byte[RESERVED_SIZE];
    }

    public final long getTime() {

      return time;
    }

    /**
     * Final, so the header length reported to callers is fixed at 36.
     */
    @Override
    public final int getSize() {

      return SIZE;
    }

    public final int getType() {

      return type;
    }

    /**
     * Returns null when type has no matching constant, for example 0 or 60.
     */
    public final MessageType getMessageType() {

      return MessageType.valueOf(type);
    }

    @Override
    public final String toString() {

      // Prints the address part in brackets, then the time and the type constant. An unknown type
      // prints as null, and the reserved bytes are not shown.
      return String.format("[%s], %d, %s", super.toString(), time, getMessageType());
    }

    /**
     * Writes all 36 header bytes: the 24 address bytes through FrameAddress.put, then time, type
     * and reserved.
     */
    @Override
    public final void put(ByteBuffer buffer) {

      super.put(buffer);
      buffer.putLong(time);
      // Keeps the low 16 bits of type, so 65536 would be written as 0.
      buffer.putShort((short) type);
      // Writes both reserved bytes as they stand, zero unless a get has filled them.
      buffer.put(reserved);
    }

    /**
     * Reverses put, leaving the buffer positioned just after the 36 header bytes, where the
     * payload begins.
     */
    @Override
    public final void get(ByteBuffer buffer) {

      super.get(buffer);
      time = buffer.getLong();
      // The 0xFFFF mask keeps codes of 32768 and above positive.
      type = buffer.getShort() & 0xFFFF;
      // Reads the two reserved bytes into the existing array.
      buffer.get(reserved);
    }
  }

  /**
   * Type values as defined by the LIFX Protocol
   */
  @SuppressWarnings("SpellCheckingInspection")
  public enum MessageType {

    /**
     * Codes come in blocks: the device constants map to 1–59, light to 101–119, wan to 201–211,
     * wifi to 301–309 and sensor to 401–404. toInteger and valueOf must be changed together so
     * that each stays the inverse of the other.
     */
    DEVICE_SET_SITE,
    DEVICE_GET_SERVICE,
    DEVICE_STATE_SERVICE,
    DEVICE_GET_TIME,
    DEVICE_SET_TIME,
    DEVICE_STATE_TIME,
    DEVICE_GET_RESET_SWITCH,
    DEVICE_STATE_RESET_SWITCH,
    DEVICE_GET_DUMMY_LOAD,
    DEVICE_SET_DUMMY_LOAD,
    DEVICE_STATE_DUMMY_LOAD,
    DEVICE_GET_HOST_INFO,
    DEVICE_STATE_HOST_INFO,
    DEVICE_GET_HOST_FIRMWARE,
    DEVICE_STATE_HOST_FIRMWARE,
    DEVICE_GET_WIFI_INFO,
    DEVICE_STATE_WIFI_INFO,
    DEVICE_GET_WIFI_FIRMWARE,
    DEVICE_STATE_WIFI_FIRMWARE,
    DEVICE_GET_POWER,
    DEVICE_SET_POWER,
    DEVICE_STATE_POWER,
    DEVICE_GET_LABEL,
    DEVICE_SET_LABEL,
    DEVICE_STATE_LABEL,
    DEVICE_GET_TAGS,
    DEVICE_SET_TAGS,
    DEVICE_STATE_TAGS,
    DEVICE_GET_TAG_LABELS,
    DEVICE_SET_TAG_LABELS,
    DEVICE_STATE_TAG_LABELS,
    DEVICE_GET_VERSION,
    DEVICE_STATE_VERSION,
    DEVICE_GET_INFO,
    DEVICE_STATE_INFO,
    DEVICE_GET_MCU_RAIL_VOLTAGE,
    DEVICE_STATE_MCU_RAIL_VOLTAGE,
    DEVICE_SET_REBOOT,
    DEVICE_SET_FACTORY_TEST_MODE,
    DEVICE_DISABLE_FACTORY_TEST_MODE,
    DEVICE_STATE_FACTORY_TEST_MODE,
    DEVICE_STATE_SITE,
    DEVICE_STATE_REBOOT,
    DEVICE_SET_PAN_GATEWAY,
    DEVICE_ACKNOWLEDGEMENT,
    DEVICE_SET_FACTORY_RESET,
    DEVICE_STATE_FACTORY_RESET,
    DEVICE_GET_LOCATION,
    DEVICE_SET_LOCATION,
    DEVICE_STATE_LOCATION,
    DEVICE_GET_GROUP,
    DEVICE_SET_GROUP,
    DEVICE_STATE_GROUP,
    DEVICE_GET_OWNER,
    DEVICE_SET_OWNER,
    DEVICE_STATE_OWNER,
    DEVICE_GET_FACTORY_TEST_MODE,
    DEVICE_ECHO_REQUEST,
    DEVICE_ECHO_RESPONSE,

    /**
     * The light block starts at code 101 in toInteger and valueOf.
     */
    LIGHT_GET,
    LIGHT_SET_COLOR,
    LIGHT_SET_WAVEFORM,
    LIGHT_SET_DIM_ABSOLUTE,
    LIGHT_SET_DIM_RELATIVE,
    LIGHT_SET_RGBW,
    LIGHT_STATE,
    LIGHT_GET_RAIL_VOLTAGE,
    LIGHT_STATE_RAIL_VOLTAGE,
    LIGHT_GET_TEMPERATURE,
    LIGHT_STATE_TEMPERATURE,
    LIGHT_SET_CALIBRATION_COEFFICIENTS,
    LIGHT_SET_SIMPLE_EVENT,
    LIGHT_GET_SIMPLE_EVENT,
    LIGHT_STATE_SIMPLE_EVENT,
    LIGHT_GET_POWER,
    LIGHT_SET_POWER,
    LIGHT_STATE_POWER,
    LIGHT_SET_WAVEFORM_OPTIONAL,

    /**
     * The wan block runs from code 201 to 211.
     */
    WAN_GET,
    WAN_SET,
    WAN_STATE,
    WAN_GET_AUTH_KEY,
    WAN_SET_AUTH_KEY,
    WAN_STATE_AUTH_KEY,
    WAN_SET_KEEP_ALIVE,
    WAN_STATE_KEEP_ALIVE,
    WAN_SET_HOST,
    WAN_GET_HOST,
    WAN_STATE_HOST,

    /**
     * The wifi block runs from code 301 to 309.
     */
    WIFI_GET,
    WIFI_SET,
    WIFI_STATE,
    WIFI_GET_ACCESS_POINTS,
    WIFI_SET_ACCESS_POINT,
    WIFI_STATE_ACCESS_POINTS,
    WIFI_GET_ACCESS_POINT,
    WIFI_STATE_ACCESS_POINT,
    WIFI_SET_ACCESS_POINT_BROADCAST,

    /**
     * The sensor block runs from code 401 to 404.
     */
    SENSOR_GET_AMBIENT_LIGHT,
    SENSOR_STATE_AMBIENT_LIGHT,
    SENSOR_GET_DIMMER_VOLTAGE,
    SENSOR_STATE_DIMMER_VOLTAGE;

    /**
     * Converts an instance of {@link MessageType} to its integer equivalent as defined
     * by the LIFX Protocol
     * @return the integer equivalent of the specified {@link MessageType}
     */
    public final int toInteger() {

      // Every constant declared above has a case here, so each returns its nonzero code.
      switch(this) {

        case DEVICE_SET_SITE: return 1;
        case DEVICE_GET_SERVICE: return 2;
        case DEVICE_STATE_SERVICE: return 3;
        case DEVICE_GET_TIME: return 4;
        case DEVICE_SET_TIME: return 5;
        case DEVICE_STATE_TIME: return 6;
        case DEVICE_GET_RESET_SWITCH: return 7;
        case DEVICE_STATE_RESET_SWITCH: return 8;
        case DEVICE_GET_DUMMY_LOAD: return 9;
        case DEVICE_SET_DUMMY_LOAD: return 10;
        case DEVICE_STATE_DUMMY_LOAD: return 11;
        case DEVICE_GET_HOST_INFO: return 12;
        case DEVICE_STATE_HOST_INFO: return 13;
        case DEVICE_GET_HOST_FIRMWARE: return 14;
        case DEVICE_STATE_HOST_FIRMWARE: return 15;
        case DEVICE_GET_WIFI_INFO: return 16;
        case DEVICE_STATE_WIFI_INFO: return 17;
        case DEVICE_GET_WIFI_FIRMWARE: return 18;
        case DEVICE_STATE_WIFI_FIRMWARE: return 19;
        case DEVICE_GET_POWER: return 20;
        case DEVICE_SET_POWER: return 21;
        case DEVICE_STATE_POWER: return 22;
        case DEVICE_GET_LABEL: return 23;
        case DEVICE_SET_LABEL: return 24;
        case DEVICE_STATE_LABEL: return 25;
        case DEVICE_GET_TAGS: return 26;
        case DEVICE_SET_TAGS: return 27;
        case DEVICE_STATE_TAGS: return 28;
        case DEVICE_GET_TAG_LABELS: return 29;
        case DEVICE_SET_TAG_LABELS: return 30;
        case DEVICE_STATE_TAG_LABELS: return 31;
        case DEVICE_GET_VERSION: return 32;
        case DEVICE_STATE_VERSION: return 33;
        case DEVICE_GET_INFO: return 34;
        case DEVICE_STATE_INFO: return 35;
        case DEVICE_GET_MCU_RAIL_VOLTAGE: return 36;
        case DEVICE_STATE_MCU_RAIL_VOLTAGE: return 37;
        case DEVICE_SET_REBOOT: return 38;
        case DEVICE_SET_FACTORY_TEST_MODE: return 39;
        case DEVICE_DISABLE_FACTORY_TEST_MODE: return 40;
        case DEVICE_STATE_FACTORY_TEST_MODE: return 41;
        case DEVICE_STATE_SITE: return 42;
        case DEVICE_STATE_REBOOT: return 43;
        case DEVICE_SET_PAN_GATEWAY: return 44;
        case DEVICE_ACKNOWLEDGEMENT: return 45;
        case DEVICE_SET_FACTORY_RESET: return 46;
        case DEVICE_STATE_FACTORY_RESET: return 47;
        case DEVICE_GET_LOCATION: return 48;
        case DEVICE_SET_LOCATION: return 49;
        case DEVICE_STATE_LOCATION: return 50;
        case DEVICE_GET_GROUP: return 51;
        case DEVICE_SET_GROUP: return 52;
        case DEVICE_STATE_GROUP: return 53;
        case DEVICE_GET_OWNER: return 54;
        case DEVICE_SET_OWNER: return 55;
        case DEVICE_STATE_OWNER: return 56;
        case DEVICE_GET_FACTORY_TEST_MODE: return 57;
        case DEVICE_ECHO_REQUEST: return 58;
        case DEVICE_ECHO_RESPONSE: return 59;

        case LIGHT_GET: return 101;
        case LIGHT_SET_COLOR: return 102;
        case LIGHT_SET_WAVEFORM: return 103;
        case LIGHT_SET_DIM_ABSOLUTE: return 104;
        case LIGHT_SET_DIM_RELATIVE: return 105;
        case LIGHT_SET_RGBW: return 106;
        case LIGHT_STATE: return 107;
        case LIGHT_GET_RAIL_VOLTAGE: return 108;
        case LIGHT_STATE_RAIL_VOLTAGE: return 109;
        case LIGHT_GET_TEMPERATURE: return 110;
        case LIGHT_STATE_TEMPERATURE: return 111;
        case LIGHT_SET_CALIBRATION_COEFFICIENTS: return 112;
        case LIGHT_SET_SIMPLE_EVENT: return 113;
        case LIGHT_GET_SIMPLE_EVENT: return 114;
        case LIGHT_STATE_SIMPLE_EVENT: return 115;
        case LIGHT_GET_POWER: return 116;
        case LIGHT_SET_POWER: return 117;
        case LIGHT_STATE_POWER: return 118;
        case LIGHT_SET_WAVEFORM_OPTIONAL: return 119;

        case WAN_GET: return 201;
        case WAN_SET: return 202;
        case WAN_STATE: return 203;
        case WAN_GET_AUTH_KEY: return 204;
        case WAN_SET_AUTH_KEY: return 205;
        case WAN_STATE_AUTH_KEY: return 206;
        case WAN_SET_KEEP_ALIVE: return 207;
        case WAN_STATE_KEEP_ALIVE: return 208;
        case WAN_SET_HOST: return 209;
        case WAN_GET_HOST: return 210;
        case WAN_STATE_HOST: return 211;

        case WIFI_GET: return 301;
        case WIFI_SET: return 302;
        case WIFI_STATE: return 303;
        case WIFI_GET_ACCESS_POINTS: return 304;
        case WIFI_SET_ACCESS_POINT: return 305;
        case WIFI_STATE_ACCESS_POINTS: return 306;
        case WIFI_GET_ACCESS_POINT: return 307;
        case WIFI_STATE_ACCESS_POINT: return 308;
        case WIFI_SET_ACCESS_POINT_BROADCAST: return 309;

        case SENSOR_GET_AMBIENT_LIGHT: return 401;
        case SENSOR_STATE_AMBIENT_LIGHT: return 402;
        case SENSOR_GET_DIMMER_VOLTAGE: return 403;
        case SENSOR_STATE_DIMMER_VOLTAGE: return 404;
      }
      // Reached only by a constant that has no case above; such a constant would be encoded as 0,
      // which valueOf maps to null.
      return 0;
    }

    /**
     * Writes the specified {@link MessageType}'s integer equivalent to the specified
     * {@link ByteBuffer}
     * @param buffer the ByteBuffer to write the message type to
     */
    public final void put(ByteBuffer buffer) {

      // Writes two bytes. Every code from toInteger is at most 404, so the cast to short never
      // changes it.
      buffer.putShort((short) this.toInteger());
    }

    /**
     * Returns the {@link MessageType} corresponding to the specified integer.
     *
     * @param value a positive integer
     * @return the {@link MessageType} corresponding to {@code value} as defined by the LIFX
     *         Protocol or {@code null} if no such {@link MessageType} exists
     */
    public static MessageType valueOf(int value) {
      // Overloads the enum's built-in valueOf(String) with a lookup by code; it is the inverse of
      // toInteger.
      switch(value) {

        case 1: return DEVICE_SET_SITE;
        case 2: return DEVICE_GET_SERVICE;
        case 3: return DEVICE_STATE_SERVICE;
        case 4: return DEVICE_GET_TIME;
        case 5: return DEVICE_SET_TIME;
        case 6: return DEVICE_STATE_TIME;
        case 7: return DEVICE_GET_RESET_SWITCH;
        case 8: return DEVICE_STATE_RESET_SWITCH;
        case 9: return DEVICE_GET_DUMMY_LOAD;
        case 10: return DEVICE_SET_DUMMY_LOAD;
        case 11: return DEVICE_STATE_DUMMY_LOAD;
        case 12: return DEVICE_GET_HOST_INFO;
        case 13: return DEVICE_STATE_HOST_INFO;
        case 14: return DEVICE_GET_HOST_FIRMWARE;
        case 15: return DEVICE_STATE_HOST_FIRMWARE;
        case 16: return DEVICE_GET_WIFI_INFO;
        case 17: return DEVICE_STATE_WIFI_INFO;
        case 18: return DEVICE_GET_WIFI_FIRMWARE;
        case 19: return DEVICE_STATE_WIFI_FIRMWARE;
        case 20: return DEVICE_GET_POWER;
        case 21: return DEVICE_SET_POWER;
        case 22: return DEVICE_STATE_POWER;
        case 23: return DEVICE_GET_LABEL;
        case 24: return DEVICE_SET_LABEL;
        case 25: return DEVICE_STATE_LABEL;
        case 26: return DEVICE_GET_TAGS;
        case 27: return DEVICE_SET_TAGS;
        case 28: return DEVICE_STATE_TAGS;
        case 29: return DEVICE_GET_TAG_LABELS;
        case 30: return DEVICE_SET_TAG_LABELS;
        case 31: return DEVICE_STATE_TAG_LABELS;
        case 32: return DEVICE_GET_VERSION;
        case 33: return DEVICE_STATE_VERSION;
        case 34: return DEVICE_GET_INFO;
        case 35: return DEVICE_STATE_INFO;
        case 36: return DEVICE_GET_MCU_RAIL_VOLTAGE;
        case 37: return DEVICE_STATE_MCU_RAIL_VOLTAGE;
        case 38: return DEVICE_SET_REBOOT;
        case 39: return DEVICE_SET_FACTORY_TEST_MODE;
        case 40: return DEVICE_DISABLE_FACTORY_TEST_MODE;
        case 41: return DEVICE_STATE_FACTORY_TEST_MODE;
        case 42: return DEVICE_STATE_SITE;
        case 43: return DEVICE_STATE_REBOOT;
        case 44: return DEVICE_SET_PAN_GATEWAY;
        case 45: return DEVICE_ACKNOWLEDGEMENT;
        case 46: return DEVICE_SET_FACTORY_RESET;
        case 47: return DEVICE_STATE_FACTORY_RESET;
        case 48: return DEVICE_GET_LOCATION;
        case 49: return DEVICE_SET_LOCATION;
        case 50: return DEVICE_STATE_LOCATION;
        case 51: return DEVICE_GET_GROUP;
        case 52: return DEVICE_SET_GROUP;
        case 53: return DEVICE_STATE_GROUP;
        case 54: return DEVICE_GET_OWNER;
        case 55: return DEVICE_SET_OWNER;
        case 56: return DEVICE_STATE_OWNER;
        case 57: return DEVICE_GET_FACTORY_TEST_MODE;
        case 58: return DEVICE_ECHO_REQUEST;
        case 59: return DEVICE_ECHO_RESPONSE;

        case 101: return LIGHT_GET;
        case 102: return LIGHT_SET_COLOR;
        case 103: return LIGHT_SET_WAVEFORM;
        case 104: return LIGHT_SET_DIM_ABSOLUTE;
        case 105: return LIGHT_SET_DIM_RELATIVE;
        case 106: return LIGHT_SET_RGBW;
        case 107: return LIGHT_STATE;
        case 108: return LIGHT_GET_RAIL_VOLTAGE;
        case 109: return LIGHT_STATE_RAIL_VOLTAGE;
        case 110: return LIGHT_GET_TEMPERATURE;
        case 111: return LIGHT_STATE_TEMPERATURE;
        case 112: return LIGHT_SET_CALIBRATION_COEFFICIENTS;
        case 113: return LIGHT_SET_SIMPLE_EVENT;
        case 114: return LIGHT_GET_SIMPLE_EVENT;
        case 115: return LIGHT_STATE_SIMPLE_EVENT;
        case 116: return LIGHT_GET_POWER;
        case 117: return LIGHT_SET_POWER;
        case 118: return LIGHT_STATE_POWER;
        case 119: return LIGHT_SET_WAVEFORM_OPTIONAL;

        case 201: return WAN_GET;
        case 202: return WAN_SET;
        case 203: return WAN_STATE;
        case 204: return WAN_GET_AUTH_KEY;
        case 205: return WAN_SET_AUTH_KEY;
        case 206: return WAN_STATE_AUTH_KEY;
        case 207: return WAN_SET_KEEP_ALIVE;
        case 208: return WAN_STATE_KEEP_ALIVE;
        case 209: return WAN_SET_HOST;
        case 210: return WAN_GET_HOST;
        case 211: return WAN_STATE_HOST;

        case 301: return WIFI_GET;
        case 302: return WIFI_SET;
        case 303: return WIFI_STATE;
        case 304: return WIFI_GET_ACCESS_POINTS;
        case 305: return WIFI_SET_ACCESS_POINT;
        case 306: return WIFI_STATE_ACCESS_POINTS;
        case 307: return WIFI_GET_ACCESS_POINT;
        case 308: return WIFI_STATE_ACCESS_POINT;
        case 309: return WIFI_SET_ACCESS_POINT_BROADCAST;

        case 401: return SENSOR_GET_AMBIENT_LIGHT;
        case 402: return SENSOR_STATE_AMBIENT_LIGHT;
        case 403: return SENSOR_GET_DIMMER_VOLTAGE;
        case 404: return SENSOR_STATE_DIMMER_VOLTAGE;
      }
      // Codes outside the listed blocks, for example 0, 60, 100 or 405, have no constant and give
      // null.
      return null;
    }

    /**
     * Retrieves the {@link MessageType} encoded in the specified {@link ByteBuffer} as a
     * signed 16-bit integer.
     *
     * @param buffer the {@link ByteBuffer} to read
     * @return the {@link MessageType} corresponding to the 16-bit integer found in {@code
     * buffer} or {@code null} if no such {@link MessageType} exists
     */
    public static MessageType get(ByteBuffer buffer) {

      // Reads two bytes. The signed short is widened to int, so a field of 0xFFFF arrives as -1
      // and gives null, while all listed codes (at most 404) read the same either way.
      return MessageType.valueOf(buffer.getShort());
    }

    /**
     * Creates the appropriate {@link Message} subclass for the given {@link MessageType}.
     *
     * @return a new {@link Message} for this {@link MessageType}
     * @throws IllegalArgumentException if the call produces a {@link ClassCastException}
     * @see #createMessage(byte[])
     * @see #createMessage(Structle)
     */
    public final Message createMessage() {

      // Builds a message with no payload and no bytes to read. A null payload passes every cast in
      // the switch, so no ClassCastException comes from the cast.
      return createMessage(null, null);
    }

    /**
     * Builds a message with a null payload and then fills it from data through read.
     */
    public final Message createMessage(byte[] data) {

      return createMessage(data, null);
    }

    /**
     * Wraps the given payload; its class must match the cast for this constant, or an
     * IllegalArgumentException follows.
     */
    public final Message createMessage(Structle payload) {

      return createMessage(null, payload);
    }

    /**
     * Shared by the three public overloads, which pass at most one of data and payload. The
     * message is built first and read from data second.
     */
    private Message createMessage(byte[] data, Structle payload) {

      Message message = null;
      try {
        // Each case casts payload to the class that its constructor takes. The cast is the only
        // check that payload fits this constant.
        switch (this) {

          case DEVICE_SET_SITE:
            message = new Device$SetSiteMessage((Device$SetSite) payload);
            break;
          case DEVICE_GET_SERVICE:
            message = new Device.GetServiceMessage((Device.GetService) payload);
            break;
          case DEVICE_STATE_SERVICE:
            message = new Device$StateServiceMessage((Device$StateService) payload);
            break;
          case DEVICE_GET_TIME:
            message = new Device.GetTimeMessage((Device.GetTime) payload);
            break;
          case DEVICE_SET_TIME:
            message = new Device$SetTimeMessage((Device$SetTime) payload);
            break;
          case DEVICE_STATE_TIME:
            message = new Device$StateTimeMessage((Device$StateTime) payload);
            break;
          case DEVICE_GET_RESET_SWITCH:
            message = new Device.GetResetSwitchMessage((Device.GetResetSwitch) payload);
            break;
          case DEVICE_STATE_RESET_SWITCH:
            message = new Device$StateResetSwitchMessage((Device$StateResetSwitch) payload);
            break;
          case DEVICE_GET_DUMMY_LOAD:
            message = new Device.GetDummyLoadMessage((Device.GetDummyLoad) payload);
            break;
          case DEVICE_SET_DUMMY_LOAD:
            message = new Device$SetDummyLoadMessage((Device$SetDummyLoad) payload);
            break;
          case DEVICE_STATE_DUMMY_LOAD:
            message = new Device$StateDummyLoadMessage((Device$StateDummyLoad) payload);
            break;
          case DEVICE_GET_HOST_INFO:
            message = new Device.GetHostInfoMessage((Device.GetHostInfo) payload);
            break;
          case DEVICE_STATE_HOST_INFO:
            message = new Device$StateHostInfoMessage((Device$StateHostInfo) payload);
            break;
          case DEVICE_GET_HOST_FIRMWARE:
            message = new Device.GetHostFirmwareMessage((Device.GetHostFirmware) payload);
            break;
          case DEVICE_STATE_HOST_FIRMWARE:
            message = new Device$StateHostFirmwareMessage((Device$StateHostFirmware) payload);
            break;
          case DEVICE_GET_WIFI_INFO:
            message = new Device$GetWifiInfoMessage((Device$GetWifiInfo) payload);
            break;
          case DEVICE_STATE_WIFI_INFO:
            message = new Device$StateWifiInfoMessage((Device$StateWifiInfo) payload);
            break;
          case DEVICE_GET_WIFI_FIRMWARE:
            message = new Device$GetWifiFirmwareMessage((Device$GetWifiFirmware) payload);
            break;
          case DEVICE_STATE_WIFI_FIRMWARE:
            message = new Device$StateWifiFirmwareMessage((Device$StateWifiFirmware) payload);
            break;
          case DEVICE_GET_POWER:
            message = new Device.GetPowerMessage((Device.GetPower) payload);
            break;
          case DEVICE_SET_POWER:
            message = new Device$SetPowerMessage((Device$SetPower) payload);
            break;
          case DEVICE_STATE_POWER:
            message = new Device$StatePowerMessage((Device$StatePower) payload);
            break;
          case DEVICE_GET_LABEL:
            message = new Device.GetLabelMessage((Device.GetLabel) payload);
            break;
          case DEVICE_SET_LABEL:
            message = new Device$SetLabelMessage((Device$SetLabel) payload);
            break;
          case DEVICE_STATE_LABEL:
            message = new Device$StateLabelMessage((Device$StateLabel) payload);
            break;
          case DEVICE_GET_TAGS:
            message = new Device.GetTagsMessage((Device.GetTags) payload);
            break;
          case DEVICE_SET_TAGS:
            message = new Device$SetTagsMessage((Device$SetTags) payload);
            break;
          case DEVICE_STATE_TAGS:
            message = new Device$StateTagsMessage((Device$StateTags) payload);
            break;
          case DEVICE_GET_TAG_LABELS:
            message = new Device.GetTagLabelsMessage((Device.GetTagLabels) payload);
            break;
          case DEVICE_SET_TAG_LABELS:
            message = new Device$SetTagLabelsMessage((Device$SetTagLabels) payload);
            break;
          case DEVICE_STATE_TAG_LABELS:
            message = new Device$StateTagLabelsMessage((Device$StateTagLabels) payload);
            break;
          case DEVICE_GET_VERSION:
            message = new Device$GetVersionMessage((Device$GetVersion) payload);
            break;
          case DEVICE_STATE_VERSION:
            message = new Device$StateVersionMessage((Device$StateVersion) payload);
            break;
          case DEVICE_GET_INFO:
            message = new Device.GetInfoMessage((Device.GetInfo) payload);
            break;
          case DEVICE_STATE_INFO:
            message = new Device$StateInfoMessage((Device$StateInfo) payload);
            break;
          case DEVICE_GET_MCU_RAIL_VOLTAGE:
            message = new Device.GetMcuRailVoltageMessage((Device.GetMcuRailVoltage) payload);
            break;
          case DEVICE_STATE_MCU_RAIL_VOLTAGE:
            message = new Device$StateMcuRailVoltageMessage((Device$StateMcuRailVoltage) payload);
            break;
          case DEVICE_SET_REBOOT:
            message = new Device$SetRebootMessage((Device$SetReboot) payload);
            break;
          case DEVICE_SET_FACTORY_TEST_MODE:
            message = new Device$SetFactoryTestModeMessage((Device$SetFactoryTestMode) payload);
            break;
          case DEVICE_DISABLE_FACTORY_TEST_MODE:
            message = new Device.DisableFactoryTestModeMessage(
              (Device.DisableFactoryTestMode) payload);
            break;
          case DEVICE_STATE_FACTORY_TEST_MODE:
            message = new Device$StateFactoryTestModeMessage(
              (Device$StateFactoryTestMode) payload);
            break;
          case DEVICE_STATE_SITE:
            message = new Device$StateSiteMessage((Device$StateSite) payload);
            break;
          case DEVICE_STATE_REBOOT:
            message = new Device$StateRebootMessage((Device$StateReboot) payload);
            break;
          case DEVICE_SET_PAN_GATEWAY:
            message = new Device$SetPanGatewayMessage((Device$SetPanGateway) payload);
            break;
          case DEVICE_ACKNOWLEDGEMENT:
            message = new Device.AcknowledgementMessage((Device.Acknowledgement) payload);
            break;
          case DEVICE_SET_FACTORY_RESET:
            message = new Device$SetFactoryResetMessage((Device$SetFactoryReset) payload);
            break;
          case DEVICE_STATE_FACTORY_RESET:
            message = new Device$StateFactoryResetMessage((Device$StateFactoryReset) payload);
            break;
          case DEVICE_GET_LOCATION:
            message = new Device.GetLocationMessage((Device.GetLocation) payload);
            break;
          case DEVICE_SET_LOCATION:
            message = new Device$SetLocationMessage((Device$SetLocation) payload);
            break;
          case DEVICE_STATE_LOCATION:
            message = new Device$StateLocationMessage((Device$StateLocation) payload);
            break;
          case DEVICE_GET_GROUP:
            message = new Device.GetGroupMessage((Device.GetGroup) payload);
            break;
          case DEVICE_SET_GROUP:
            message = new Device$SetGroupMessage((Device$SetGroup) payload);
            break;
          case DEVICE_STATE_GROUP:
            message = new Device$StateGroupMessage((Device$StateGroup) payload);
            break;
          case DEVICE_GET_OWNER:
            message = new Device.GetOwnerMessage((Device.GetOwner) payload);
            break;
          case DEVICE_SET_OWNER:
            message = new Device$SetOwnerMessage((Device$SetOwner) payload);
            break;
          case DEVICE_STATE_OWNER:
            message = new Device$StateOwnerMessage((Device$StateOwner) payload);
            break;
          case DEVICE_GET_FACTORY_TEST_MODE:
            message = new Device.GetFactoryTestModeMessage((Device.GetFactoryTestMode) payload);
            break;
          case DEVICE_ECHO_REQUEST:
            message = new Device.EchoRequestMessage((Device.EchoRequest) payload);
            break;
          case DEVICE_ECHO_RESPONSE:
            message = new Device.EchoResponseMessage((Device.EchoResponse) payload);
            break;

          // The light cases follow the same pattern, casting to the nested classes of LightDevice.
          case LIGHT_GET:
            message = new LightDevice.GetMessage((LightDevice.Get) payload);
            break;
          case LIGHT_SET_COLOR:
            message = new LightDevice.SetColorMessage((LightDevice.SetColor) payload);
            break;
          case LIGHT_SET_WAVEFORM:
            message = new LightDevice.SetWaveformMessage((LightDevice.SetWaveform) payload);
            break;
          case LIGHT_SET_DIM_ABSOLUTE:
            message = new LightDevice.SetDimAbsoluteMessage(
              (LightDevice.SetDimAbsolute) payload);
            break;
          case LIGHT_SET_DIM_RELATIVE:
            message = new LightDevice.SetDimRelativeMessage(
              (LightDevice.SetDimRelative) payload);
            break;
          case LIGHT_SET_RGBW:
            message = new LightDevice.SetRgbwMessage((LightDevice.SetRgbw) payload);
            break;
          case LIGHT_STATE:
            message = new LightDevice.StateMessage((LightDevice.State) payload);
            break;
          case LIGHT_GET_RAIL_VOLTAGE:
            message = new LightDevice.GetRailVoltageMessage((LightDevice.GetRailVoltage) payload);
            break;
          case LIGHT_STATE_RAIL_VOLTAGE:
            message = new LightDevice.StateRailVoltageMessage((LightDevice.StateRailVoltage) payload);
            break;
          case LIGHT_GET_TEMPERATURE:
            message = new LightDevice.GetTemperatureMessage((LightDevice.GetTemperature) payload);
            break;
          case LIGHT_STATE_TEMPERATURE:
            message = new LightDevice.StateTemperatureMessage(
              (LightDevice.StateTemperature) payload);
            break;
          case LIGHT_SET_CALIBRATION_COEFFICIENTS:
            message = new LightDevice.SetCalibrationCoefficientsMessage(
              (LightDevice.SetCalibrationCoefficients) payload);
            break;
          case LIGHT_SET_SIMPLE_EVENT:
            message = new LightDevice.SetSimpleEventMessage(
              (LightDevice.SetSimpleEvent) payload);
            break;
          case LIGHT_GET_SIMPLE_EVENT:
            message = new LightDevice.GetSimpleEventMessage(
              (LightDevice.GetSimpleEvent) payload);
            break;
          case LIGHT_STATE_SIMPLE_EVENT:
            message = new LightDevice.StateSimpleEventMessage(
              (LightDevice.StateSimpleEvent) payload);
            break;
          case LIGHT_GET_POWER:
            message = new LightDevice.GetPowerMessage((LightDevice.GetPower) payload);
            break;
          case LIGHT_SET_POWER:
            message = new LightDevice.SetPowerMessage((LightDevice.SetPower) payload);
            break;
          case LIGHT_STATE_POWER:
            message = new LightDevice.StatePowerMessage((LightDevice.StatePower) payload);
            break;
          case LIGHT_SET_WAVEFORM_OPTIONAL:
            message = new LightDevice.SetWaveformOptionalMessage(
              (LightDevice.SetWaveformOptional) payload);
            break;

          // The wan cases cast to the nested classes of Wan.
          case WAN_GET:
            message = new Wan.GetMessage((Wan.Get) payload);
            break;
          case WAN_SET:
            message = new Wan.SetMessage((Wan.Set) payload);
            break;
          case WAN_STATE:
            message = new Wan.StateMessage((Wan.State) payload);
            break;
          case WAN_GET_AUTH_KEY:
            message = new Wan.GetAuthKeyMessage((Wan.GetAuthKey) payload);
            break;
          case WAN_SET_AUTH_KEY:
            message = new Wan.SetAuthKeyMessage((Wan.SetAuthKey) payload);
            break;
          case WAN_STATE_AUTH_KEY:
            message = new Wan.StateAuthKeyMessage((Wan.StateAuthKey) payload);
            break;
          case WAN_SET_KEEP_ALIVE:
            message = new Wan.SetKeepAliveMessage((Wan.SetKeepAlive) payload);
            break;
          case WAN_STATE_KEEP_ALIVE:
            message = new Wan.StateKeepAliveMessage((Wan.StateKeepAlive) payload);
            break;
          case WAN_SET_HOST:
            message = new Wan.SetHostMessage((Wan.SetHost) payload);
            break;
          case WAN_GET_HOST:
            message = new Wan.GetHostMessage((Wan.GetHost) payload);
            break;
          case WAN_STATE_HOST:
            message = new Wan.StateHostMessage((Wan.StateHost) payload);
            break;

          // The wifi cases cast to the nested classes of Wifi.
          case WIFI_GET:
            message = new Wifi.GetMessage((Wifi.Get) payload);
            break;
          case WIFI_SET:
            message = new Wifi.SetMessage((Wifi.Set) payload);
            break;
          case WIFI_STATE:
            message = new Wifi.StateMessage((Wifi.State) payload);
            break;
          case WIFI_GET_ACCESS_POINTS:
            message = new Wifi.GetAccessPointsMessage((Wifi.GetAccessPoints) payload);
            break;
          case WIFI_SET_ACCESS_POINT:
            message = new Wifi.SetAccessPointMessage((Wifi.SetAccessPoint) payload);
            break;
          case WIFI_STATE_ACCESS_POINTS:
            message = new Wifi.StateAccessPointsMessage((Wifi.StateAccessPoints) payload);
            break;
          case WIFI_GET_ACCESS_POINT:
            message = new Wifi.GetAccessPointMessage((Wifi.GetAccessPoint) payload);
            break;
          case WIFI_STATE_ACCESS_POINT:
            message = new Wifi.StateAccessPointMessage((Wifi.StateAccessPoint) payload);
            break;
          case WIFI_SET_ACCESS_POINT_BROADCAST:
            message = new Wifi.SetAccessPointBroadcastMessage((Wifi.SetAccessPointBroadcast) payload);
            break;

          // The sensor cases use the Sensor$ classes.
          case SENSOR_GET_AMBIENT_LIGHT:
            message = new Sensor$GetAmbientLightMessage((Sensor$GetAmbientLight) payload);
            break;
          case SENSOR_STATE_AMBIENT_LIGHT:
            message = new Sensor$StateAmbientLightMessage((Sensor$StateAmbientLight) payload);
            break;
          case SENSOR_GET_DIMMER_VOLTAGE:
            message = new Sensor$GetDimmerVoltageMessage((Sensor$GetDimmerVoltage) payload);
            break;
          case SENSOR_STATE_DIMMER_VOLTAGE:
            message = new Sensor$StateDimmerVoltageMessage((Sensor$StateDimmerVoltage) payload);
            break;
        }
      } catch (ClassCastException e) {
        // A ClassCastException in the switch, such as one from a payload of the wrong class,
        // becomes an IllegalArgumentException. Its message names the payload's simple class name
        // and this constant, and it keeps the original exception as its cause.
        throw new IllegalArgumentException(String.format("Invalid payload %s for type %s",
                                                         payload.getClass().getSimpleName(), name())
          , e);
      }
      // Runs only after the switch has built the message, so read fills an object of the class
      // that matches this constant.
      if (data != null) {

        message.read(data);
      }
      // Returns the built message, filled from data if data was given.
      return message;
    }
  }
}
