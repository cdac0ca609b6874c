/*
 * Serves as the base for each typed message: a Protocol.Header followed by a payload that the
 * subclass supplies, all encoded little-endian. To send, setHeader builds the header from the
 * payload size, the target length and the next per-target sequence number, which comes from a
 * static map shared by all instances; put or toData then writes header and then payload. To
 * receive, createMessage reads the header first, lets its message type build the matching
 * subclass, and then reads the payload into it. getTarget, getSite, the string dumps and put throw
 * IllegalStateException while no header is set.
 */
package com.qualeno.core.structle;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public abstract class Message {
    /**
     * Holds the last sequence number given out for each target hex string. Because it is static,
     * every Message in the process draws from the same counters.
     */
    private static final HashMap<String, Byte> mSequenceNumbers = new HashMap<>();
    /**
     * Created once for the class. Its getSource value fills the source field of every header that
     * setHeader builds.
     */
    private static final LUID mSource = LUID.createUniqueLUID();
    private Protocol.Header header;
    private String mSourceIpAddress;
    private Message$SourceType mSourceType;

    public abstract Structle getPayload();

    public abstract Protocol.MessageType getType();

    private void checkHeader() {
        if (this.header == null) {
            throw new IllegalStateException("Message does not have an appropriate header");
        }
    }

    public byte[] getTarget() {
        checkHeader();
        return this.header.getTarget();
    }

    public byte[] getSite() {
        checkHeader();
        return this.header.getSite();
    }

    public Message$SourceType getSourceType() {
        return this.mSourceType;
    }

    public LUID getSource() {
        return new LUID(getTarget(), getSite());
    }

    public LUID getDestination() {
        return new LUID(getTarget(), getSite());
    }

    public final String toHexString() {
        return toHexString(4);
    }

    public final String toHexString(int flags) {
        checkHeader();
        String headerString = this.header.toHexString(flags);
        String payloadString = getPayload().toHexString(flags);
        // With flags 0 the two hex dumps are joined directly; any other value puts a space between
        // header and payload. The no-argument form passes 4.
        return flags == 0 ? headerString + payloadString : String.format("%s %s", new Object[]{headerString, payloadString});
    }

    public final String toBinaryString(boolean verbose) {
        checkHeader();
        String headerString = this.header.toBinaryString(verbose);
        String payloadString = getPayload().toBinaryString(verbose);
        // Verbose output separates header and payload with a space, and compact output runs them
        // together.
        return verbose ? String.format("%s %s", new Object[]{headerString, payloadString}) : headerString + payloadString;
    }

    /**
     * The array is wrapped, not copied, and read from index 0. Bytes past the header and payload
     * are ignored.
     */
    public void read(byte[] msg) {
        get(ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * Reuses an existing header object or creates one, then reads the header before the payload.
     * The buffer must be positioned at the start of the message.
     */
    public void get(ByteBuffer buffer) {
        if (this.header == null) {
            this.header = new Protocol.Header();
        }
        this.header.get(buffer);
        getPayload().get(buffer);
    }

    public int getSize() {
        // No checkHeader is done here, so a header must already be set or this throws
        // NullPointerException.
        return this.header.getSize() + getPayload().getSize();
    }

    public void write(byte[] msg) {
        // msg must hold at least getSize() bytes. The header goes first, then the payload.
        put(ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN));
    }

    public void put(ByteBuffer buffer) {
        checkHeader();
        this.header.put(buffer);
        getPayload().put(buffer);
    }

    public final byte[] toData() {
        // The size is the header's bytes plus the payload's bytes. For example a StateVersion
        // message takes the header size plus 12.
        byte[] data = new byte[getSize()];
        write(data);
        return data;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        if (this.header != null) {
            builder.append(this.header.toString());
        }
        // A missing header leaves the brackets empty, giving "[], " followed by the payload.
        builder.append("], ").append(getPayload().toString());
        return builder.toString();
    }

    public Protocol.Header getHeader() {
        return this.header;
    }

    /**
     * Used by createMessage to attach a parsed header without taking a sequence number or setting
     * a source type.
     */
    private void setHeader(Protocol.Header header) {
        this.header = header;
    }

    public Message setHeader(LUID destination) {
        // Both LUID overloads ask for multiple responses and pass time 0. This one leaves the
        // acknowledgment flag off.
        return setHeader(destination.getTarget(), destination.getSite(), true, 0, false);
    }

    public Message setHeader(LUID destination, boolean addAck) {
        return setHeader(destination.getTarget(), destination.getSite(), true, 0, addAck);
    }

    public Message setHeader(byte[] target, byte[] site, boolean multiResponse, long time, boolean addAck) {
        // The header's size argument is the payload size alone, for example 12 for a StateVersion
        // payload.
        int size = getPayload().getSize();
        // Only an 8-byte target sets the tagged flag. A null target, or one of any other length,
        // gives false.
        boolean isTagged = (target == null || target.length != 8) ? false : true;
        // Each call takes a new sequence number for the target, so setting a header twice on one
        // message moves that target's count forward twice.
        setHeader(new Protocol.Header(size, Protocol.CURRENT_VERSION, multiResponse, isTagged, (byte) 0, mSource.getSource(), target, site, false, addAck, getNextSequenceNumber(target), time, getType().toInteger()));
        // Built messages are marked CLIENT, while parsed ones take their source type from
        // createMessage.
        this.mSourceType = Message$SourceType.CLIENT;
        return this;
    }

    public static Message createMessage(byte[] msg, String hostname, Message$SourceType type) {
        // Parses like the buffer form, then records the sender address and the given source type.
        // When parsing yields null, null is returned and nothing is recorded.
        Message message = createMessage(ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN));
        if (message != null) {
            message.mSourceIpAddress = hostname;
            message.mSourceType = type;
        }
        return message;
    }

    public static Message createMessage(byte[] msg, String hostname) {
        Message message = createMessage(ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN));
        if (message != null) {
            message.mSourceIpAddress = hostname;
            // This overload always marks the source as LAN.
            message.mSourceType = Message$SourceType.LAN;
        }
        return message;
    }

    public String getSourceIpAddress() {
        return this.mSourceIpAddress;
    }

    public static Message createMessage(ByteBuffer buffer) {
        // Reads the header alone first, because its message type decides which subclass to build.
        Protocol.Header msgHeader = new Protocol.Header();
        msgHeader.get(buffer);
        Protocol.MessageType type = msgHeader.getMessageType();
        // Returns null when the header's type is unknown or the type builds no message. In that
        // case no payload bytes are read.
        if (type != null) {
            Message message = type.createMessage();
            if (message != null) {
                message.setHeader(msgHeader);
                // The payload is read from where the header ended in the same buffer.
                message.getPayload().get(buffer);
                return message;
            }
        }
        return null;
    }

    // Sequence numbers are tracked per target, keyed by the target's hex string
    private static short getNextSequenceNumber(byte[] target) {
        // A null target gets 0 and is never stored in the map.
        if (target == null) {
            return 0;
        }
        String strTarget = ByteUtil.convertByteArrayToHexString(target);
        Byte seqByte = mSequenceNumbers.get(strTarget);
        // An unseen target starts at 0 and each later call adds 1, wrapping after 255. For example
        // a stored 254 gives 255, and a stored 255 then gives 0.
        byte seq = (seqByte == null || (seqByte.byteValue() & 0xFF) >= 255) ? (byte) 0 : (byte) (seqByte.byteValue() + 1);
        mSequenceNumbers.put(strTarget, Byte.valueOf(seq));
        // The sequence is unsigned on the wire: 128 to 255 must not come out negative.
        return (short) (seq & 0xFF);
    }
}
