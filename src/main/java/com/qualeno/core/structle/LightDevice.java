/*
 * Defines the byte layouts of the light messages. Each payload class extends Structle, reports a
 * fixed getSize(), and writes its fields in a set order in put() and reads them back in the same
 * order in get(). Each Message subclass pairs one payload with its MessageType and puts a default
 * payload in place of null. Hsbk and SetWaveform are written inside other payloads by calling
 * their own put() and get(), so their 8 and 21 bytes count toward the parent's SIZE. get()
 * overwrites the fields of an existing object and fills nested objects in place instead of
 * replacing them, which is why every constructor creates any nested object it needs.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

import com.qualeno.core.structle.Protocol.MessageType;

/**
 * LAN Protocol: Light
 * 
 * Payloads and messages of the light part of the protocol, in message type order (101 to 119),
 * plus the embedded Hsbk color and the Waveform code. Fields are little-endian on the wire, as set
 * up by Message and Structle. Unsigned fields are held in the next wider Java type: uint8 in
 * short, uint16 in int, uint32 in long, and are masked when read.
 */
public class LightDevice {
    
    /**
     * LightDevice only groups the nested payload and message classes and is never instantiated.
     */
    private LightDevice() {
    }
    
    //    Hsbk
    //    A color as hue, saturation, brightness and kelvin, embedded in other payloads
    public static final class Hsbk extends Structle {
        
        /**
         * Four uint16 fields: hue, saturation, brightness, kelvin.
         */
        public static final int SIZE = 8;
        /**
         * The full range of a uint16, used in both directions, so scaled 1.0 becomes 65535 and
         * 65535 reads back as exactly 1.0; scaled 0.5 becomes round(32767.5) = 32768, which reads
         * back as about 0.500008.
         */
        private static final float SCALE = 65535f;
        
        /**
         * Holds the raw 0..65535 value, not degrees. The scaled constructor clamps it to that
         * range and get() masks it to that range.
         */
        private int hue;
        private int saturation;
        private int brightness;
        /**
         * Kept as given, with no scaling or clamping; put() sends only the low 16 bits, so 70000
         * goes out as 4464 (70000 - 65536).
         */
        private int kelvin;
        
        /**
         * All four fields stay 0 until set by the other constructor or by get().
         */
        public Hsbk() {
        }
        
        /**
         * Hue, saturation and brightness are scaled to 0..1 (hue 1.0 is 360 degrees). Each is
         * stored as round(x * 65535), clamped to 0..65535, so out-of-range values saturate and
         * NaN becomes 0.
         */
        public Hsbk(float scaledHue, float scaledSaturation, float scaledBrightness, int kelvin) {
            // Scaled hue 0.25 gives round(16383.75) = 16384, a quarter of the circle.
            this.hue = fromScaled(scaledHue);
            this.saturation = fromScaled(scaledSaturation);
            this.brightness = fromScaled(scaledBrightness);
            this.kelvin = kelvin;
        }
        
        /**
         * Math.round(float) returns an int and saturates at the int limits, so an infinite input
         * also ends up clamped to 0 or 65535. Example: 1.2 gives 78642, which is clamped to 65535;
         * -0.1 gives -6554, which is clamped to 0.
         */
        private static int fromScaled(float value) {
            int raw = Math.round(value * SCALE);
            return Math.max(0, Math.min(0xffff, raw));
        }
        
        /**
         * These return the raw 0..65535 values that put() sends.
         */
        public int getHue() { return this.hue; }
        public int getSaturation() { return this.saturation; }
        public int getBrightness() { return this.brightness; }
        public int getKelvin() { return this.kelvin; }
        
        /**
         * Kelvin has no scaled getter because it is never scaled; these divide the raw value by
         * SCALE, so hue 16384 gives about 0.25.
         */
        public float getScaledHue() { return this.hue / SCALE; }
        public float getScaledSaturation() { return this.saturation / SCALE; }
        public float getScaledBrightness() { return this.brightness / SCALE; }

        @Override
        public String toString() {
            // Prints the raw values, so a color built from scaled 1.0 shows 65535.
            return String.format("[%d, %d, %d, %d]", this.hue, this.saturation, this.brightness,
                    this.kelvin);
        }

        @Override
        public int getSize() {
            // Must equal the bytes that put() writes, four shorts of 2 bytes each, or the layout
            // of any payload that embeds Hsbk shifts.
            return Hsbk.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Only the low 16 bits of each field are sent.
            byteBuffer.putShort((short) this.hue);
            byteBuffer.putShort((short) this.saturation);
            byteBuffer.putShort((short) this.brightness);
            byteBuffer.putShort((short) this.kelvin);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Each field is an unsigned 16-bit value.
            this.hue = byteBuffer.getShort() & 0xffff;
            this.saturation = byteBuffer.getShort() & 0xffff;
            this.brightness = byteBuffer.getShort() & 0xffff;
            this.kelvin = byteBuffer.getShort() & 0xffff;
        }
    }
    
    //    Waveform
    //    Shape of a SetWaveform cycle, one byte on the wire
    public enum Waveform {
        /**
         * The wire code comes from the switch in toInteger(), not from ordinal(), so reordering
         * these constants does not change what is sent.
         */
        SAW,
        SINE,
        HALF_SINE,
        TRIANGLE,
        PULSE;

        /**
         * Wire codes start at 0; the switch covers every constant, so the final return 0 is never
         * reached.
         */
        public int toInteger() {
            // Maps each constant to its one-byte code: SAW 0, SINE 1, HALF_SINE 2, TRIANGLE 3,
            // PULSE 4; valueOf(int) must stay the exact inverse of this mapping.
            switch (this) {
            case SAW:
                return 0;
            case SINE:
                return 1;
            case HALF_SINE:
                return 2;
            case TRIANGLE:
                return 3;
            case PULSE:
                return 4;
            }
            return 0;
        }

        /**
         * Writes exactly one byte, matching the 1 that SetWaveform.SIZE counts for the waveform.
         */
        public void put(ByteBuffer buffer) {
            buffer.put((byte) this.toInteger());
        }

        /**
         * Codes other than 0 to 4 give null, so callers of valueOf and get must handle null.
         */
        public static Waveform valueOf(int val) {
            // An overload beside the enum's implicit valueOf(String); it takes the wire code, not
            // a constant name.
            switch (val) {
            case 0:
                return SAW;
            case 1:
                return SINE;
            case 2:
                return HALF_SINE;
            case 3:
                return TRIANGLE;
            case 4:
                return PULSE;
            }
            return null;
        }

        /**
         * Reads the byte as unsigned, so 0xFF gives 255 (and null) rather than -1.
         */
        public static Waveform get(ByteBuffer buffer) {
            return valueOf(buffer.get() & 0xff);
        }
    }
    
    //    Get
    //    Request the light state, answered by State
    public static final class Get extends Structle {
        
        /**
         * Zero bytes; the request carries no fields, and put() and get() touch nothing.
         */
        public static final int SIZE = 0;
        
        /**
         * There are no fields to set, so this is the only constructor.
         */
        public Get() {
        }
        
        @Override
        public String toString() {
            // Formats an empty field list, matching the bracketed style of the other payloads'
            // toString().
            return String.format("[]");
        }

        @Override
        public int getSize() {
            // Zero, so a message carrying this payload has no bytes after its header.
            return Get.SIZE;
        }

        /**
         * Writes nothing, matching SIZE 0.
         */
        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        /**
         * Reads nothing and leaves the buffer position unchanged.
         */
        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Pairs a Get payload with LIGHT_GET, the request the device answers with State.
     */
    public static final class GetMessage extends Message {

        /**
         * Final and never null, so getPayload() always returns the object that was set at
         * construction.
         */
        private final Get payload;

        /**
         * Passes null on so that the one-argument constructor makes the default payload.
         */
        public GetMessage() {
            this(null);
        }
        
        public GetMessage(Get payload) {
            // A null payload is replaced by a fresh empty one, so getPayload() never returns null.
            this.payload = (payload == null) ? new Get() : payload;
        }

        @Override
        public MessageType getType() {
            // The type chosen here is what identifies this payload's layout when the message is
            // sent.
            return MessageType.LIGHT_GET;
        }

        @Override
        public Get getPayload() {
            // Returns the held object itself, so changes made through it show up in the next send.
            return this.payload;
        }

    }
    
    //    SetColor
    //    Set the color, fading over duration milliseconds
    public static final class SetColor extends Structle {
        
        /**
         * stream (1) + color (Hsbk.SIZE, 8) + duration (4).
         */
        public static final int SIZE = 1 + Hsbk.SIZE + 4;
        
        /**
         * A uint8 held in a short; put() keeps only the low 8 bits, so 256 goes out as 0.
         */
        private short stream;
        /**
         * Never null after either constructor; get() fills this same Hsbk instead of creating a
         * new one.
         */
        private Hsbk color;
        /**
         * A uint32 held in a long; put() sends only the low 32 bits, so 4294967296 goes out as 0.
         */
        private long duration;
        
        public SetColor() {
            // The Hsbk is created up front because get() fills it in place and would fail on null.
            this.color = new Hsbk();
        }
        
        /**
         * A null color is replaced by an all-zero Hsbk; a supplied one is kept by reference.
         */
        public SetColor(short stream, Hsbk color, long duration) {
            this.stream = stream;
            // A supplied Hsbk is shared with the caller, so a later change to it alters what this
            // payload sends.
            this.color = (color == null) ? new Hsbk() : color;
            this.duration = duration;
        }
        
        public short getStream() { return this.stream; }
        public Hsbk getColor() { return this.color; }
        public long getDuration() { return this.duration; }

        @Override
        public String toString() {
            return String.format("[%d, %s, %d]", this.stream, this.color, this.duration);
        }

        @Override
        public int getSize() {
            return SetColor.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // The write order of stream, color and duration is the wire layout (1 + 8 + 4 = 13
            // bytes), and get() reads in the same order.
            byteBuffer.put((byte) this.stream);
            this.color.put(byteBuffer);
            // Only the low 32 bits of duration are sent.
            byteBuffer.putInt((int) this.duration);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masking turns the signed byte into 0..255: byte 0xC8 reads as 200 rather than -56.
            this.stream = (short) (byteBuffer.get() & 0xff);
            this.color.get(byteBuffer);
            // Masking with 0xffffffffL keeps the value unsigned: an all-ones int (-1) becomes
            // 4294967295.
            this.duration = byteBuffer.getInt() & 0xffffffffL;
        }
    }

    public static final class SetColorMessage extends Message {

        private final SetColor payload;

        public SetColorMessage() {
            this(null);
        }
        
        public SetColorMessage(SetColor payload) {
            // A null payload gives stream 0, an all-zero color and no fade.
            this.payload = (payload == null) ? new SetColor() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a SetColor request.
            return MessageType.LIGHT_SET_COLOR;
        }

        @Override
        public SetColor getPayload() {
            return this.payload;
        }

    }
    
    //    SetWaveform
    //    Run a periodic waveform towards color
    public static final class SetWaveform extends Structle {
        
        /**
         * stream (1) + transient (1) + color (8) + period (4) + cycles (4) + skewRatio (2) +
         * waveform (1). Also embedded in SetSimpleEvent and StateSimpleEvent.
         */
        public static final int SIZE = 1 + 1 + Hsbk.SIZE + 4 + 4 + 2 + 1;
        
        /**
         * A uint8 held in a short, sent as its low byte and masked on read.
         */
        private short stream;
        /**
         * Sent as one byte, 1 or 0.
         */
        private boolean isTransient;
        /**
         * Never null after construction; get() fills it in place.
         */
        private Hsbk color;
        /**
         * A uint32 held in a long; put() sends its low 32 bits and get() masks them back to a
         * non-negative value.
         */
        private long period;
        /**
         * Sent as a 4-byte float with putFloat and read back unchanged, so fractional cycle counts
         * pass through.
         */
        private float cycles;
        /**
         * Signed 16-bit, written and read without masking, so negative values keep their sign.
         */
        private short skewRatio;
        /**
         * Set to SAW by the constructors; get() can set it to null when the byte holds a code
         * above 4.
         */
        private Waveform waveform;
        
        public SetWaveform() {
            // Both nested values get defaults so that put() works right after construction and
            // get() has an Hsbk to fill.
            this.color = new Hsbk();
            this.waveform = Waveform.SAW;
        }
        
        /**
         * period is in milliseconds; skewRatio is signed, 0 being symmetric. A null color becomes
         * an all-zero Hsbk and a null waveform becomes SAW.
         */
        public SetWaveform(short stream, boolean isTransient, Hsbk color, long period, float cycles,
                short skewRatio, Waveform waveform) {
            this.stream = stream;
            this.isTransient = isTransient;
            // A supplied Hsbk is shared with the caller and is not copied.
            this.color = (color == null) ? new Hsbk() : color;
            this.period = period;
            this.cycles = cycles;
            this.skewRatio = skewRatio;
            // Null becomes SAW here, so only get() can leave this field null.
            this.waveform = (waveform == null) ? Waveform.SAW : waveform;
        }
        
        public short getStream() { return this.stream; }
        public boolean getTransient() { return this.isTransient; }
        public Hsbk getColor() { return this.color; }
        public long getPeriod() { return this.period; }
        public float getCycles() { return this.cycles; }
        public short getSkewRatio() { return this.skewRatio; }
        /**
         * Null after get() read an unknown waveform code.
         */
        public Waveform getWaveform() { return this.waveform; }

        @Override
        public String toString() {
            return String.format("[%d, %b, %s, %d, %f, %d, %s]", this.stream, this.isTransient,
                    this.color, this.period, this.cycles, this.skewRatio, this.waveform);
        }

        @Override
        public int getSize() {
            return SetWaveform.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // The order of stream, transient, color, period, cycles, skewRatio and waveform is the
            // 21-byte layout that SetSimpleEvent and StateSimpleEvent embed, and get() must read
            // in the same order.
            byteBuffer.put((byte) this.stream);
            // true is sent as 1 and false as 0.
            byteBuffer.put((byte) (this.isTransient ? 1 : 0));
            this.color.put(byteBuffer);
            // Only the low 32 bits of period are sent; a period of 4294967296 goes out as 0.
            byteBuffer.putInt((int) this.period);
            // Writes the IEEE 754 bits of cycles in the buffer's byte order.
            byteBuffer.putFloat(this.cycles);
            // skewRatio is already a short, so it needs no cast.
            byteBuffer.putShort(this.skewRatio);
            // An unknown code read by get() is sent back as 0 (SAW), keeping the size fixed.
            byteBuffer.put((byte) (this.waveform == null ? 0 : this.waveform.toInteger()));
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masked to 0..255, as in SetColor.
            this.stream = (short) (byteBuffer.get() & 0xff);
            // Any non-zero byte decodes as true.
            this.isTransient = byteBuffer.get() != 0;
            // Reads the 8 color bytes into the existing Hsbk.
            this.color.get(byteBuffer);
            // Masked so that periods above 2147483647 ms stay positive.
            this.period = byteBuffer.getInt() & 0xffffffffL;
            // Reads cycles back exactly as putFloat wrote them.
            this.cycles = byteBuffer.getFloat();
            // Left signed, unlike the fields around it.
            this.skewRatio = byteBuffer.getShort();
            // Consumes one byte, and leaves waveform null when the code is not 0 to 4.
            this.waveform = Waveform.get(byteBuffer);
        }
    }

    public static final class SetWaveformMessage extends Message {

        private final SetWaveform payload;

        public SetWaveformMessage() {
            this(null);
        }
        
        public SetWaveformMessage(SetWaveform payload) {
            // A null payload gives a SAW waveform on an all-zero color with no period.
            this.payload = (payload == null) ? new SetWaveform() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a SetWaveform request.
            return MessageType.LIGHT_SET_WAVEFORM;
        }

        @Override
        public SetWaveform getPayload() {
            return this.payload;
        }

    }
    
    //    SetDimAbsolute
    //    Set the dim level, fading over duration milliseconds
    public static final class SetDimAbsolute extends Structle {
        
        /**
         * brightness (signed 16-bit) + duration (4).
         */
        public static final int SIZE = 2 + 4;
        
        /**
         * Signed 16-bit, unlike the unsigned fields elsewhere in this file, so it is neither
         * widened nor masked.
         */
        private short brightness;
        /**
         * A uint32 held in a long.
         */
        private long duration;
        
        /**
         * Leaves brightness and duration at 0.
         */
        public SetDimAbsolute() {
        }
        
        public SetDimAbsolute(short brightness, long duration) {
            this.brightness = brightness;
            this.duration = duration;
        }
        
        public short getBrightness() { return this.brightness; }
        public long getDuration() { return this.duration; }

        @Override
        public String toString() {
            return String.format("[%d, %d]", this.brightness, this.duration);
        }

        @Override
        public int getSize() {
            return SetDimAbsolute.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Sent as-is, so a negative brightness keeps its two's-complement bits.
            byteBuffer.putShort(this.brightness);
            // Only the low 32 bits of duration are sent.
            byteBuffer.putInt((int) this.duration);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Read signed, so the bytes 0xFFFF give -1, not 65535.
            this.brightness = byteBuffer.getShort();
            // Masked to stay unsigned.
            this.duration = byteBuffer.getInt() & 0xffffffffL;
        }
    }

    public static final class SetDimAbsoluteMessage extends Message {

        private final SetDimAbsolute payload;

        public SetDimAbsoluteMessage() {
            this(null);
        }
        
        public SetDimAbsoluteMessage(SetDimAbsolute payload) {
            this.payload = (payload == null) ? new SetDimAbsolute() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as an absolute dim change.
            return MessageType.LIGHT_SET_DIM_ABSOLUTE;
        }

        @Override
        public SetDimAbsolute getPayload() {
            return this.payload;
        }

    }
    
    //    SetDimRelative
    //    Change the dim level by brightness, fading over duration milliseconds
    public static final class SetDimRelative extends Structle {
        
        /**
         * brightness (signed 32-bit) + duration (4).
         */
        public static final int SIZE = 4 + 4;
        
        /**
         * A full signed 32-bit value, so a negative amount survives put() and get() unchanged.
         */
        private int brightness;
        /**
         * A uint32 held in a long.
         */
        private long duration;
        
        public SetDimRelative() {
        }
        
        public SetDimRelative(int brightness, long duration) {
            this.brightness = brightness;
            this.duration = duration;
        }
        
        public int getBrightness() { return this.brightness; }
        public long getDuration() { return this.duration; }

        @Override
        public String toString() {
            return String.format("[%d, %d]", this.brightness, this.duration);
        }

        @Override
        public int getSize() {
            return SetDimRelative.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Needs no cast because the field is already an int.
            byteBuffer.putInt(this.brightness);
            byteBuffer.putInt((int) this.duration);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Read without masking, so the sign is kept.
            this.brightness = byteBuffer.getInt();
            // Masked to stay unsigned.
            this.duration = byteBuffer.getInt() & 0xffffffffL;
        }
    }

    public static final class SetDimRelativeMessage extends Message {

        private final SetDimRelative payload;

        public SetDimRelativeMessage() {
            this(null);
        }
        
        public SetDimRelativeMessage(SetDimRelative payload) {
            this.payload = (payload == null) ? new SetDimRelative() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a relative dim change.
            return MessageType.LIGHT_SET_DIM_RELATIVE;
        }

        @Override
        public SetDimRelative getPayload() {
            return this.payload;
        }

    }
    
    //    SetRgbw
    //    Set the raw red, green, blue and white channels
    public static final class SetRgbw extends Structle {
        
        /**
         * Four uint16 channels.
         */
        public static final int SIZE = 2 * 4;
        
        /**
         * The four channels are uint16 values held in ints.
         */
        private int red;
        private int green;
        private int blue;
        private int white;
        
        public SetRgbw() {
        }
        
        /**
         * No range check is made here; values outside 0..65535 are cut to 16 bits only when put()
         * runs.
         */
        public SetRgbw(int red, int green, int blue, int white) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.white = white;
        }
        
        public int getRed() { return this.red; }
        public int getGreen() { return this.green; }
        public int getBlue() { return this.blue; }
        public int getWhite() { return this.white; }

        @Override
        public String toString() {
            return String.format("[%d, %d, %d, %d]", this.red, this.green, this.blue, this.white);
        }

        @Override
        public int getSize() {
            return SetRgbw.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Casting to short keeps the low 16 bits: red 65536 goes out as 0, and 65535 goes out
            // as the bytes 0xFFFF.
            byteBuffer.putShort((short) this.red);
            byteBuffer.putShort((short) this.green);
            byteBuffer.putShort((short) this.blue);
            byteBuffer.putShort((short) this.white);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // The mask turns 0xFFFF back into 65535 rather than -1.
            this.red = byteBuffer.getShort() & 0xffff;
            this.green = byteBuffer.getShort() & 0xffff;
            this.blue = byteBuffer.getShort() & 0xffff;
            this.white = byteBuffer.getShort() & 0xffff;
        }
    }

    public static final class SetRgbwMessage extends Message {

        private final SetRgbw payload;

        public SetRgbwMessage() {
            this(null);
        }
        
        public SetRgbwMessage(SetRgbw payload) {
            this.payload = (payload == null) ? new SetRgbw() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a raw channel request.
            return MessageType.LIGHT_SET_RGBW;
        }

        @Override
        public SetRgbw getPayload() {
            return this.payload;
        }

    }
    
    //    State
    //    Light state: color, dim, power, label and tags
    public static final class State extends Structle {
        
        /**
         * The label's field width. SIZE counts exactly this many bytes for it, and the constructor
         * cuts longer labels to this many characters.
         */
        public static final int LABEL_MAX_LENGTH = 32;
        /**
         * color (8) + dim (2) + power (2) + label (32) + tags (8).
         */
        public static final int SIZE = Hsbk.SIZE + 2 + 2 + LABEL_MAX_LENGTH + 8;
        
        /**
         * Never null after either constructor; get() fills it in place.
         */
        private Hsbk color;
        /**
         * Signed 16-bit, written and read without masking.
         */
        private short dim;
        /**
         * A uint16 held in an int, masked on read.
         */
        private int power;
        /**
         * Never null after either constructor; get() replaces it with what getString reads from
         * the label bytes.
         */
        private String label;
        /**
         * All 64 bits are sent and read unchanged; a value with the top bit set prints as negative
         * in toString().
         */
        private long tags;
        
        public State() {
            this.color = new Hsbk();
            // An empty label, so put() has a non-null string to write.
            this.label = "";
        }
        
        /**
         * Labels over 32 chars are cut to 32, as in the device SetLabel; a null label becomes ""
         * and a null color an all-zero Hsbk.
         */
        public State(Hsbk color, short dim, int power, String label, long tags) {
            this.color = (color == null) ? new Hsbk() : color;
            this.dim = dim;
            this.power = power;
            if (label == null) {
                label = "";
            }
            // A 40-character label keeps its first 32 characters; labels of 32 characters or fewer
            // are kept whole.
            this.label = (label.length() > LABEL_MAX_LENGTH)
                    ? label.substring(0, LABEL_MAX_LENGTH) : label;
            this.tags = tags;
        }
        
        public Hsbk getColor() { return this.color; }
        public short getDim() { return this.dim; }
        public int getPower() { return this.power; }
        public String getLabel() { return this.label; }
        public long getTags() { return this.tags; }

        @Override
        public String toString() {
            return String.format("[%s, %d, %d, %s, %d]", this.color, this.dim, this.power,
                    this.label, this.tags);
        }

        @Override
        public int getSize() {
            return State.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // The write order of color, dim, power, label and tags is the 52-byte layout, and
            // get() mirrors it.
            this.color.put(byteBuffer);
            byteBuffer.putShort(this.dim);
            // Only the low 16 bits of power are sent.
            byteBuffer.putShort((short) this.power);
            // Passes the field width so that the label takes the space SIZE counts for it and the
            // tags follow at a fixed place.
            putString(byteBuffer, LABEL_MAX_LENGTH, this.label);
            byteBuffer.putLong(this.tags);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            this.color.get(byteBuffer);
            // Left signed, unlike power on the next line.
            this.dim = byteBuffer.getShort();
            // power is an unsigned 16-bit value
            this.power = byteBuffer.getShort() & 0xffff;
            // Reads the label from its fixed-width field.
            this.label = getString(byteBuffer, LABEL_MAX_LENGTH);
            // A long already holds all 64 bits, so no mask is needed.
            this.tags = byteBuffer.getLong();
        }
    }

    public static final class StateMessage extends Message {

        private final State payload;

        public StateMessage() {
            this(null);
        }
        
        public StateMessage(State payload) {
            // A null payload gives an all-zero color, power 0, an empty label and no tags.
            this.payload = (payload == null) ? new State() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as the answer to Get.
            return MessageType.LIGHT_STATE;
        }

        @Override
        public State getPayload() {
            return this.payload;
        }

    }
    
    //    GetRailVoltage
    //    Request the rail voltage, answered by StateRailVoltage
    public static final class GetRailVoltage extends Structle {
        
        /**
         * Zero bytes: the request carries no fields.
         */
        public static final int SIZE = 0;
        
        public GetRailVoltage() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            // Zero, so put() and get() below write and read nothing.
            return GetRailVoltage.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Pairs GetRailVoltage with its message type; the device answers with StateRailVoltage.
     */
    public static final class GetRailVoltageMessage extends Message {

        private final GetRailVoltage payload;

        public GetRailVoltageMessage() {
            this(null);
        }
        
        public GetRailVoltageMessage(GetRailVoltage payload) {
            this.payload = (payload == null) ? new GetRailVoltage() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a rail voltage request.
            return MessageType.LIGHT_GET_RAIL_VOLTAGE;
        }

        @Override
        public GetRailVoltage getPayload() {
            return this.payload;
        }

    }
    
    //    StateRailVoltage
    //    The rail voltage
    public static final class StateRailVoltage extends Structle {
        
        /**
         * One uint32 field.
         */
        public static final int SIZE = 4;
        
        /**
         * A uint32 held in a long, so readings up to 4294967295 stay positive.
         */
        private long voltage;
        
        public StateRailVoltage() {
        }
        
        /**
         * No range check is made; only the low 32 bits are sent.
         */
        public StateRailVoltage(long voltage) {
            this.voltage = voltage;
        }
        
        public long getVoltage() { return this.voltage; }

        @Override
        public String toString() {
            return String.format("[%d]", this.voltage);
        }

        @Override
        public int getSize() {
            return StateRailVoltage.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Casting to int keeps the low 32 bits.
            byteBuffer.putInt((int) this.voltage);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masking with 0xffffffffL undoes the sign that getInt gives to values above
            // 2147483647.
            this.voltage = byteBuffer.getInt() & 0xffffffffL;
        }
    }

    public static final class StateRailVoltageMessage extends Message {

        private final StateRailVoltage payload;

        public StateRailVoltageMessage() {
            this(null);
        }
        
        public StateRailVoltageMessage(StateRailVoltage payload) {
            this.payload = (payload == null) ? new StateRailVoltage() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as the rail voltage answer.
            return MessageType.LIGHT_STATE_RAIL_VOLTAGE;
        }

        @Override
        public StateRailVoltage getPayload() {
            return this.payload;
        }

    }
    
    //    GetTemperature
    //    Request the temperature, answered by StateTemperature
    public static final class GetTemperature extends Structle {
        
        /**
         * Zero bytes: the request carries no fields.
         */
        public static final int SIZE = 0;
        
        public GetTemperature() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            // Zero, so put() and get() below do nothing.
            return GetTemperature.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Pairs GetTemperature with its message type; the device answers with StateTemperature.
     */
    public static final class GetTemperatureMessage extends Message {

        private final GetTemperature payload;

        public GetTemperatureMessage() {
            this(null);
        }
        
        public GetTemperatureMessage(GetTemperature payload) {
            this.payload = (payload == null) ? new GetTemperature() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a temperature request.
            return MessageType.LIGHT_GET_TEMPERATURE;
        }

        @Override
        public GetTemperature getPayload() {
            return this.payload;
        }

    }
    
    //    StateTemperature
    //    The device temperature
    public static final class StateTemperature extends Structle {
        
        /**
         * One signed 16-bit field.
         */
        public static final int SIZE = 2;
        
        /**
         * Signed, and written and read without masking, so negative temperatures keep their sign.
         */
        private short temperature;
        
        public StateTemperature() {
        }
        
        public StateTemperature(short temperature) {
            this.temperature = temperature;
        }
        
        public short getTemperature() { return this.temperature; }

        @Override
        public String toString() {
            return String.format("[%d]", this.temperature);
        }

        @Override
        public int getSize() {
            return StateTemperature.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Sent as-is.
            byteBuffer.putShort(this.temperature);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Read signed, so the bytes 0xFFFE give -2.
            this.temperature = byteBuffer.getShort();
        }
    }

    public static final class StateTemperatureMessage extends Message {

        private final StateTemperature payload;

        public StateTemperatureMessage() {
            this(null);
        }
        
        public StateTemperatureMessage(StateTemperature payload) {
            this.payload = (payload == null) ? new StateTemperature() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as the temperature answer.
            return MessageType.LIGHT_STATE_TEMPERATURE;
        }

        @Override
        public StateTemperature getPayload() {
            return this.payload;
        }

    }
    
    //    SetCalibrationCoefficients
    //    Set the calibration coefficients
    public static final class SetCalibrationCoefficients extends Structle {
        
        /**
         * No fields are modelled, since nothing here builds or reads this payload; a received
         * one leaves its bytes unread.
         */
        public static final int SIZE = 0;
        
        public SetCalibrationCoefficients() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            // Zero, matching the empty put() and get() below.
            return SetCalibrationCoefficients.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    public static final class SetCalibrationCoefficientsMessage extends Message {

        private final SetCalibrationCoefficients payload;

        public SetCalibrationCoefficientsMessage() {
            this(null);
        }
        
        public SetCalibrationCoefficientsMessage(SetCalibrationCoefficients payload) {
            this.payload = (payload == null) ? new SetCalibrationCoefficients() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a calibration request.
            return MessageType.LIGHT_SET_CALIBRATION_COEFFICIENTS;
        }

        @Override
        public SetCalibrationCoefficients getPayload() {
            return this.payload;
        }

    }
    
    //    SetSimpleEvent
    //    Schedule a power level and waveform at a given time
    public static final class SetSimpleEvent extends Structle {
        
        /**
         * index (1) + time (8) + power (2) + duration (4) + waveform (SetWaveform.SIZE, 21).
         */
        public static final int SIZE = 1 + 8 + 2 + 4 + SetWaveform.SIZE;
        
        /**
         * A uint8 held in a short; put() sends only its low byte.
         */
        private short index;
        /**
         * A signed 64-bit value, sent and read without masking.
         */
        private long time;
        /**
         * A uint16 held in an int; put() sends its low 16 bits.
         */
        private int power;
        /**
         * A uint32 held in a long.
         */
        private long duration;
        /**
         * Never null after either constructor; get() fills this same object.
         */
        private SetWaveform waveform;
        
        public SetSimpleEvent() {
            // Creates the nested SetWaveform, which in turn creates its Hsbk, so get() can fill
            // the whole chain in place.
            this.waveform = new SetWaveform();
        }
        
        /**
         * time is in nanoseconds and duration in milliseconds. A null waveform becomes a default
         * SetWaveform; a supplied one is kept by reference.
         */
        public SetSimpleEvent(short index, long time, int power, long duration,
                SetWaveform waveform) {
            this.index = index;
            this.time = time;
            this.power = power;
            this.duration = duration;
            // A supplied SetWaveform is shared with the caller, and so is its color.
            this.waveform = (waveform == null) ? new SetWaveform() : waveform;
        }
        
        public short getIndex() { return this.index; }
        public long getTime() { return this.time; }
        public int getPower() { return this.power; }
        public long getDuration() { return this.duration; }
        public SetWaveform getWaveform() { return this.waveform; }

        @Override
        public String toString() {
            return String.format("[%d, %d, %d, %d, %s]", this.index, this.time, this.power,
                    this.duration, this.waveform);
        }

        @Override
        public int getSize() {
            return SetSimpleEvent.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // The write order of index, time, power, duration and waveform is the 36-byte layout,
            // and get() reads in the same order.
            byteBuffer.put((byte) this.index);
            byteBuffer.putLong(this.time);
            byteBuffer.putShort((short) this.power);
            byteBuffer.putInt((int) this.duration);
            // Writes the nested waveform's full 21 bytes at the end.
            this.waveform.put(byteBuffer);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masked to 0..255.
            this.index = (short) (byteBuffer.get() & 0xff);
            this.time = byteBuffer.getLong();
            // Masked to 0..65535.
            this.power = byteBuffer.getShort() & 0xffff;
            this.duration = byteBuffer.getInt() & 0xffffffffL;
            // Fills the nested waveform in place; its waveform code can end up null when the byte
            // is above 4.
            this.waveform.get(byteBuffer);
        }
    }

    public static final class SetSimpleEventMessage extends Message {

        private final SetSimpleEvent payload;

        public SetSimpleEventMessage() {
            this(null);
        }
        
        public SetSimpleEventMessage(SetSimpleEvent payload) {
            // A null payload gives event 0 at time 0 with a default SetWaveform.
            this.payload = (payload == null) ? new SetSimpleEvent() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a request to set a scheduled event.
            return MessageType.LIGHT_SET_SIMPLE_EVENT;
        }

        @Override
        public SetSimpleEvent getPayload() {
            return this.payload;
        }

    }
    
    //    GetSimpleEvent
    //    Request the scheduled event at index, answered by StateSimpleEvent
    public static final class GetSimpleEvent extends Structle {
        
        /**
         * One uint8 field.
         */
        public static final int SIZE = 1;
        
        /**
         * A uint8 held in a short, choosing which event is asked for.
         */
        private short index;
        
        public GetSimpleEvent() {
        }
        
        public GetSimpleEvent(short index) {
            this.index = index;
        }
        
        public short getIndex() { return this.index; }

        @Override
        public String toString() {
            return String.format("[%d]", this.index);
        }

        @Override
        public int getSize() {
            return GetSimpleEvent.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Only the low byte is sent: index 300 goes out as 44.
            byteBuffer.put((byte) this.index);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masked so that the byte 0xFF gives 255.
            this.index = (short) (byteBuffer.get() & 0xff);
        }
    }

    public static final class GetSimpleEventMessage extends Message {

        private final GetSimpleEvent payload;

        public GetSimpleEventMessage() {
            this(null);
        }
        
        public GetSimpleEventMessage(GetSimpleEvent payload) {
            this.payload = (payload == null) ? new GetSimpleEvent() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a scheduled event request.
            return MessageType.LIGHT_GET_SIMPLE_EVENT;
        }

        @Override
        public GetSimpleEvent getPayload() {
            return this.payload;
        }

    }
    
    //    StateSimpleEvent
    //    A scheduled event; same layout as SetSimpleEvent
    public static final class StateSimpleEvent extends Structle {
        
        /**
         * Must stay equal to SetSimpleEvent.SIZE, since the layouts are the same.
         */
        public static final int SIZE = 1 + 8 + 2 + 4 + SetWaveform.SIZE;
        
        private short index;
        private long time;
        private int power;
        private long duration;
        /**
         * Never null after construction; get() fills it in place.
         */
        private SetWaveform waveform;
        
        public StateSimpleEvent() {
            // Creates the nested SetWaveform, so get() has an object to fill.
            this.waveform = new SetWaveform();
        }
        
        /**
         * Same rules as SetSimpleEvent: time in nanoseconds, duration in milliseconds, and a null
         * waveform becomes a default SetWaveform.
         */
        public StateSimpleEvent(short index, long time, int power, long duration,
                SetWaveform waveform) {
            this.index = index;
            this.time = time;
            this.power = power;
            this.duration = duration;
            this.waveform = (waveform == null) ? new SetWaveform() : waveform;
        }
        
        public short getIndex() { return this.index; }
        public long getTime() { return this.time; }
        public int getPower() { return this.power; }
        public long getDuration() { return this.duration; }
        public SetWaveform getWaveform() { return this.waveform; }

        @Override
        public String toString() {
            return String.format("[%d, %d, %d, %d, %s]", this.index, this.time, this.power,
                    this.duration, this.waveform);
        }

        @Override
        public int getSize() {
            return StateSimpleEvent.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // The same field order as SetSimpleEvent.put(), so one layout serves both messages.
            byteBuffer.put((byte) this.index);
            byteBuffer.putLong(this.time);
            byteBuffer.putShort((short) this.power);
            byteBuffer.putInt((int) this.duration);
            this.waveform.put(byteBuffer);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Mirrors SetSimpleEvent.get() field for field.
            this.index = (short) (byteBuffer.get() & 0xff);
            this.time = byteBuffer.getLong();
            this.power = byteBuffer.getShort() & 0xffff;
            this.duration = byteBuffer.getInt() & 0xffffffffL;
            // Fills the nested waveform in place.
            this.waveform.get(byteBuffer);
        }
    }

    public static final class StateSimpleEventMessage extends Message {

        private final StateSimpleEvent payload;

        public StateSimpleEventMessage() {
            this(null);
        }
        
        public StateSimpleEventMessage(StateSimpleEvent payload) {
            this.payload = (payload == null) ? new StateSimpleEvent() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as the scheduled event answer.
            return MessageType.LIGHT_STATE_SIMPLE_EVENT;
        }

        @Override
        public StateSimpleEvent getPayload() {
            return this.payload;
        }

    }
    
    //    GetPower
    //    Retrieve the power level, answered by StatePower
    public static final class GetPower extends Structle {
        
        /**
         * Zero bytes: the request carries no fields.
         */
        public static final int SIZE = 0;
        
        public GetPower() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            // Zero, so put() and get() below do nothing.
            return GetPower.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Pairs GetPower with its message type; the device answers with StatePower.
     */
    public static final class GetPowerMessage extends Message {

        private final GetPower payload;

        public GetPowerMessage() {
            this(null);
        }
        
        public GetPowerMessage(GetPower payload) {
            this.payload = (payload == null) ? new GetPower() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a power request.
            return MessageType.LIGHT_GET_POWER;
        }

        @Override
        public GetPower getPayload() {
            return this.payload;
        }

    }
    
    //    SetPower
    //    Set the power level, fading over duration milliseconds
    public static final class SetPower extends Structle {
        
        /**
         * level (2) + duration (4); the device SetPower has the level alone.
         */
        public static final int SIZE = 2 + 4;
        
        /**
         * A uint16 held in an int.
         */
        private int level;
        /**
         * A uint32 held in a long.
         */
        private long duration;
        
        public SetPower() {
        }
        
        /**
         * No range check is made; put() cuts both values to their wire widths.
         */
        public SetPower(int level, long duration) {
            this.level = level;
            this.duration = duration;
        }
        
        public int getLevel() { return this.level; }
        public long getDuration() { return this.duration; }

        @Override
        public String toString() {
            return String.format("[%d, %d]", this.level, this.duration);
        }

        @Override
        public int getSize() {
            return SetPower.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Only the low 16 bits of level and 32 bits of duration are sent.
            byteBuffer.putShort((short) this.level);
            // Only the low 32 bits of duration are sent.
            byteBuffer.putInt((int) this.duration);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masked so that the level reads as 0..65535.
            this.level = byteBuffer.getShort() & 0xffff;
            // Masked to stay unsigned.
            this.duration = byteBuffer.getInt() & 0xffffffffL;
        }
    }

    public static final class SetPowerMessage extends Message {

        private final SetPower payload;

        public SetPowerMessage() {
            this(null);
        }
        
        public SetPowerMessage(SetPower payload) {
            // A null payload gives level 0 (off) with no fade.
            this.payload = (payload == null) ? new SetPower() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a power change.
            return MessageType.LIGHT_SET_POWER;
        }

        @Override
        public SetPower getPayload() {
            return this.payload;
        }

    }
    
    //    StatePower
    //    The power level
    public static final class StatePower extends Structle {
        
        /**
         * One uint16 field.
         */
        public static final int SIZE = 2;
        
        /**
         * A uint16 held in an int.
         */
        private int level;
        
        public StatePower() {
        }
        
        /**
         * No range check is made; a level of 65536 would be sent as 0.
         */
        public StatePower(int level) {
            this.level = level;
        }
        
        public int getLevel() { return this.level; }

        @Override
        public String toString() {
            return String.format("[%d]", this.level);
        }

        @Override
        public int getSize() {
            return StatePower.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Only the low 16 bits are sent.
            byteBuffer.putShort((short) this.level);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // level is an unsigned 16-bit value
            this.level = byteBuffer.getShort() & 0xffff;
        }
    }

    public static final class StatePowerMessage extends Message {

        private final StatePower payload;

        public StatePowerMessage() {
            this(null);
        }
        
        public StatePowerMessage(StatePower payload) {
            this.payload = (payload == null) ? new StatePower() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as the power answer.
            return MessageType.LIGHT_STATE_POWER;
        }

        @Override
        public StatePower getPayload() {
            return this.payload;
        }

    }
    
    //    SetWaveformOptional
    //    As SetWaveform, with flags choosing which color fields take effect
    public static final class SetWaveformOptional extends Structle {
        
        /**
         * The SetWaveform fields (21) + four flag bytes.
         */
        public static final int SIZE = SetWaveform.SIZE + 4;
        
        /**
         * The first seven fields repeat SetWaveform's field for field; the four set flags follow.
         */
        private short stream;
        private boolean isTransient;
        private Hsbk color;
        private long period;
        private float cycles;
        private short skewRatio;
        private Waveform waveform;
        /**
         * The four flags are each sent as one byte, 1 or 0.
         */
        private boolean setHue;
        private boolean setSaturation;
        private boolean setBrightness;
        private boolean setKelvin;
        
        public SetWaveformOptional() {
            // Both nested values get defaults, as in SetWaveform.
            this.color = new Hsbk();
            this.waveform = Waveform.SAW;
        }
        
        /**
         * Same rules as SetWaveform: a null color becomes an all-zero Hsbk and a null waveform
         * becomes SAW.
         */
        public SetWaveformOptional(short stream, boolean isTransient, Hsbk color, long period,
                float cycles, short skewRatio, Waveform waveform, boolean setHue,
                boolean setSaturation, boolean setBrightness, boolean setKelvin) {
            this.stream = stream;
            this.isTransient = isTransient;
            // A supplied Hsbk is shared with the caller and is not copied.
            this.color = (color == null) ? new Hsbk() : color;
            this.period = period;
            this.cycles = cycles;
            this.skewRatio = skewRatio;
            // Null becomes SAW here, so only get() can leave this field null.
            this.waveform = (waveform == null) ? Waveform.SAW : waveform;
            this.setHue = setHue;
            this.setSaturation = setSaturation;
            this.setBrightness = setBrightness;
            this.setKelvin = setKelvin;
        }
        
        public short getStream() { return this.stream; }
        public boolean getTransient() { return this.isTransient; }
        public Hsbk getColor() { return this.color; }
        public long getPeriod() { return this.period; }
        public float getCycles() { return this.cycles; }
        public short getSkewRatio() { return this.skewRatio; }
        /**
         * Can be null after get() reads an unknown waveform code.
         */
        public Waveform getWaveform() { return this.waveform; }
        public boolean getSetHue() { return this.setHue; }
        public boolean getSetSaturation() { return this.setSaturation; }
        public boolean getSetBrightness() { return this.setBrightness; }
        public boolean getSetKelvin() { return this.setKelvin; }

        @Override
        public String toString() {
            return String.format("[%d, %b, %s, %d, %f, %d, %s, %b, %b, %b, %b]", this.stream,
                    this.isTransient, this.color, this.period, this.cycles, this.skewRatio,
                    this.waveform, this.setHue, this.setSaturation, this.setBrightness,
                    this.setKelvin);
        }

        /**
         * 21 + 4 = 25 bytes.
         */
        @Override
        public int getSize() {
            return SetWaveformOptional.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // The first seven writes match SetWaveform.put() byte for byte, so the first 21 bytes
            // share that layout.
            byteBuffer.put((byte) this.stream);
            byteBuffer.put((byte) (this.isTransient ? 1 : 0));
            this.color.put(byteBuffer);
            byteBuffer.putInt((int) this.period);
            byteBuffer.putFloat(this.cycles);
            byteBuffer.putShort(this.skewRatio);
            // A null waveform, left by get(), is sent as 0, keeping the layout at 25 bytes.
            byteBuffer.put((byte) (this.waveform == null ? 0 : this.waveform.toInteger()));
            // The flags follow the waveform byte in the order hue, saturation, brightness, kelvin.
            byteBuffer.put((byte) (this.setHue ? 1 : 0));
            byteBuffer.put((byte) (this.setSaturation ? 1 : 0));
            byteBuffer.put((byte) (this.setBrightness ? 1 : 0));
            byteBuffer.put((byte) (this.setKelvin ? 1 : 0));
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Masked to 0..255.
            this.stream = (short) (byteBuffer.get() & 0xff);
            this.isTransient = byteBuffer.get() != 0;
            this.color.get(byteBuffer);
            // Masked to stay unsigned.
            this.period = byteBuffer.getInt() & 0xffffffffL;
            this.cycles = byteBuffer.getFloat();
            this.skewRatio = byteBuffer.getShort();
            // Consumes one byte and leaves null for codes above 4.
            this.waveform = Waveform.get(byteBuffer);
            // As with the transient byte, any non-zero flag byte reads as true.
            this.setHue = byteBuffer.get() != 0;
            this.setSaturation = byteBuffer.get() != 0;
            this.setBrightness = byteBuffer.get() != 0;
            this.setKelvin = byteBuffer.get() != 0;
        }
    }

    public static final class SetWaveformOptionalMessage extends Message {

        private final SetWaveformOptional payload;

        public SetWaveformOptionalMessage() {
            this(null);
        }
        
        public SetWaveformOptionalMessage(SetWaveformOptional payload) {
            this.payload = (payload == null) ? new SetWaveformOptional() : payload;
        }

        @Override
        public MessageType getType() {
            // Marks this payload as a SetWaveformOptional request.
            return MessageType.LIGHT_SET_WAVEFORM_OPTIONAL;
        }

        @Override
        public SetWaveformOptional getPayload() {
            return this.payload;
        }

    }
}
