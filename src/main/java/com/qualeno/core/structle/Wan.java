/*
 * Groups the binary payloads and message wrappers for the WAN_* message types. Each nested
 * Structle writes and reads a fixed number of bytes, its SIZE, to or from a ByteBuffer, and each
 * nested Message pairs one such payload with its MessageType constant. To send, a caller builds a
 * payload, wraps it in the matching message, and the payload's put writes the fields in order. To
 * receive, a default-constructed payload's get reads the same fields back in the same order. The
 * Status enum supplies the one-byte code that State and StateMessage carry.
 */
package com.qualeno.core.structle;

import com.qualeno.core.structle.Protocol.MessageType;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Wan {

    /**
     * Only the nested types are meant to be used, so the private constructor keeps this holder
     * from being instantiated.
     */
    private Wan() {}

    /**
     * Connection status sent as a single byte. The wire codes are fixed by the switches in
     * toInteger and valueOf, not by ordinal(), so any added constant needs a case in both
     * switches.
     */
    public enum Status {
        OFF,
        CONNECTED,
        ERROR_UNAUTHORIZED,
        ERROR_OVER_CAPACITY,
        ERROR_OVER_RATE,
        ERROR_NO_ROUTE,
        ERROR_INTERNAL_CLIENT,
        ERROR_INTERNAL_SERVER,
        ERROR_DNS_FAILURE,
        ERROR_SSL_FAILURE,
        ERROR_CONNECTION_REFUSED,
        CONNECTING;


        /**
         * Maps each constant to its wire code from 0 to 11. The default branch is not reached for
         * the declared constants and falls back to OFF's code 0.
         */
        public int toInteger() {
            switch (this) {
            case OFF:
                return 0;
            case CONNECTED:
                return 1;
            case ERROR_UNAUTHORIZED:
                return 2;
            case ERROR_OVER_CAPACITY:
                return 3;
            case ERROR_OVER_RATE:
                return 4;
            case ERROR_NO_ROUTE:
                return 5;
            case ERROR_INTERNAL_CLIENT:
                return 6;
            case ERROR_INTERNAL_SERVER:
                return 7;
            case ERROR_DNS_FAILURE:
                return 8;
            case ERROR_SSL_FAILURE:
                return 9;
            case ERROR_CONNECTION_REFUSED:
                return 10;
            case CONNECTING:
                return 11;
            default:
                return 0;
            }
        }

        /**
         * Writes the code as one byte at the buffer's position and advances it by one; codes up to
         * 11 fit in a byte without any sign change.
         */
        public void put(ByteBuffer buffer) {
            buffer.put((byte) toInteger());
        }

        /**
         * Inverse of toInteger, returning null for any code outside 0 to 11, so valueOf(12) and
         * valueOf(-1) both yield null and callers must handle a missing status.
         */
        public static Status valueOf(int value) {
            switch (value) {
                case 0:
                    return OFF;
                case 1:
                    return CONNECTED;
                case 2:
                    return ERROR_UNAUTHORIZED;
                case 3:
                    return ERROR_OVER_CAPACITY;
                case 4:
                    return ERROR_OVER_RATE;
                case 5:
                    return ERROR_NO_ROUTE;
                case 6:
                    return ERROR_INTERNAL_CLIENT;
                case 7:
                    return ERROR_INTERNAL_SERVER;
                case 8:
                    return ERROR_DNS_FAILURE;
                case 9:
                    return ERROR_SSL_FAILURE;
                case 10:
                    return ERROR_CONNECTION_REFUSED;
                case 11:
                    return CONNECTING;
                default:
                    return null;
            }
        }

        /**
         * Reads one signed byte, so the bytes 0x80 to 0xFF arrive as negative ints and also decode
         * to null.
         */
        public static Status get(ByteBuffer bb) {
            return valueOf(bb.get());
        }
    }


    //region Structles

    public final static class Get extends Structle {


        /**
         * An empty payload: put and get touch no bytes, so the message type alone carries the
         * request.
         */
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
        }

        @Override
        public void get(ByteBuffer bb) {
        }

    }


    public final static class GetAuthKey extends Structle {


        /**
         * Like Get, a request with no body; a SIZE of 0 matches the empty put and get.
         */
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
        }

        @Override
        public void get(ByteBuffer bb) {
        }

    }


    public final static class GetHost extends Structle {


        /**
         * Also a bodiless request, with a SIZE of 0 to match put and get that write and read
         * nothing.
         */
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
        }

        @Override
        public void get(ByteBuffer bb) {
        }

    }


    public final static class Set extends Structle {


        /**
         * One byte for the active flag, which is exactly what put writes.
         */
        public static final int SIZE = 1;
        private boolean active;


        public Set() {

        }

        public Set(boolean active) {
            this.active = active;
        }

        public final boolean getActive() {
            return active;
        }

        @Override
        public String toString() {
            return String.format("[%b]", active);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            bb.put((byte) (active ? 1 : 0));
        }

        @Override
        public void get(ByteBuffer bb) {
            // Any nonzero byte decodes as true, so only 0 means inactive, while put itself writes
            // only 0 or 1.
            active = bb.get() != 0;
        }

    }


    public final static class SetAuthKey extends Structle {


        public static final int KEY_SIZE = 32;
        /**
         * The key always occupies exactly KEY_SIZE bytes on the wire, so SIZE equals KEY_SIZE.
         */
        public static final int SIZE = 32;
        /**
         * Starts as 32 zero bytes, so a default-constructed instance can be filled in place by
         * get.
         */
        private byte[] key = new byte[KEY_SIZE];


        public SetAuthKey() {

        }

        public SetAuthKey(byte[] key) {
            // Normalizes the key to 32 bytes. Arrays.copyOf pads a short key with zeros, so a
            // 20-byte key gains 12 zero bytes, and cuts a long one, so a 40-byte key keeps its
            // first 32. A key of exactly 32 bytes is stored as the same array rather than a copy,
            // so later writes to the caller's array show through here. A null key throws
            // NullPointerException.
            this.key = (key.length != KEY_SIZE) ? Arrays.copyOf(key, KEY_SIZE) : key;
        }

        /**
         * Returns the internal array itself, so changes a caller makes to the result change what
         * put sends.
         */
        public final byte[] getKey() {
            return key;
        }

        @Override
        public String toString() {
            return String.format("[%s]", key);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            // Writes all 32 bytes. The buffer needs at least SIZE bytes remaining, or ByteBuffer
            // throws BufferOverflowException.
            bb.put(key);
        }

        @Override
        public void get(ByteBuffer bb) {
            // Fills the existing array in place and reads exactly its 32 bytes; fewer remaining
            // bytes raise BufferUnderflowException. If that array came from the constructor
            // argument, the caller's array is overwritten too.
            bb.get(key);
        }

    }


    public final static class SetHost extends Structle {


        public static final int HOST_MAX_LENGTH = 32;
        /**
         * Reserves HOST_MAX_LENGTH bytes for the host field plus one byte for the flag, so 32 + 1
         * = 33.
         */
        public static final int SIZE = 33;
        private String host = "";
        private boolean insecureSkipVerify;


        public SetHost() {

        }

        public SetHost(String host, boolean insecureSkipVerify) {
            // Cuts the host to at most 32 characters, so a 40-character name keeps its first 32. A
            // null host throws NullPointerException.
            this.host = (host.length() > HOST_MAX_LENGTH) ? host.substring(0, HOST_MAX_LENGTH) : host;
            this.insecureSkipVerify = insecureSkipVerify;
        }

        public final String getHost() {
            return host;
        }

        public final boolean getInsecureSkipVerify() {
            return insecureSkipVerify;
        }

        @Override
        public String toString() {
            return String.format("[%s, %b]", host, insecureSkipVerify);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            // The host goes first through the inherited putString with limit HOST_MAX_LENGTH, and
            // the flag byte follows it. get reads them back in this same order, so the two steps
            // must stay in step with each other.
            putString(bb, HOST_MAX_LENGTH, host);
            bb.put((byte) (insecureSkipVerify ? 1 : 0));
        }

        @Override
        public void get(ByteBuffer bb) {
            host = getString(bb, HOST_MAX_LENGTH);
            // Nonzero means true, as in Set.
            insecureSkipVerify = bb.get() != 0;
        }

    }


    public final static class SetKeepAlive extends Structle {


        /**
         * Two bytes, because the seconds value travels as a 16-bit short.
         */
        public static final int SIZE = 2;
        private int seconds;


        public SetKeepAlive() {

        }

        public SetKeepAlive(int seconds) {
            this.seconds = seconds;
        }

        public final int getSeconds() {
            return seconds;
        }

        @Override
        public String toString() {
            return String.format("[%d]", seconds);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            // The cast keeps only the low 16 bits, so 70000 goes on the wire as 4464 (70000 -
            // 65536) and -1 goes as 0xFFFF.
            bb.putShort((short) seconds);
        }

        @Override
        public void get(ByteBuffer bb) {
            // Masking with 0xffff reads the short as unsigned, so 0xFFFF decodes to 65535 rather
            // than -1. Decoded values therefore range from 0 to 65535.
            seconds = bb.getShort() & 0xffff;
        }

    }


    public final static class State extends Structle {


        public static final int SIZE = 1;
        /**
         * This stays null after the no-argument constructor until get or the other constructor
         * sets it. Status.get can also leave it null when the byte is not a known code.
         */
        private Status status;


        public State() {

        }

        public State(Status status) {
            this.status = status;
        }

        public final Status getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return String.format("[%s]", status);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            // Hands the one-byte encoding to Status.put. status must be non-null here, or the call
            // throws NullPointerException.
            status.put(bb);
        }

        @Override
        public void get(ByteBuffer bb) {
            status = Status.get(bb);
        }

    }


    public final static class StateAuthKey extends Structle {


        public static final int KEY_SIZE = 32;
        public static final int SIZE = 32;
        /**
         * Same rules as SetAuthKey: 32 bytes, padded or truncated by the constructor, and get
         * overwrites this array in place.
         */
        private byte[] key = new byte[KEY_SIZE];


        public StateAuthKey() {

        }

        public StateAuthKey(byte[] key) {
            // A key of exactly 32 bytes is kept by reference; any other length is copied to a new
            // 32-byte array.
            this.key = (key.length != KEY_SIZE) ? Arrays.copyOf(key, KEY_SIZE) : key;
        }

        public final byte[] getKey() {
            return key;
        }

        @Override
        public String toString() {
            return String.format("[%s]", key);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            bb.put(key);
        }

        @Override
        public void get(ByteBuffer bb) {
            bb.get(key);
        }

    }


    public final static class StateHost extends Structle {


        /**
         * Same 33-byte layout as SetHost: up to 32 characters of host field, then one flag byte.
         */
        public static final int HOST_MAX_LENGTH = 32;
        public static final int SIZE = 33;
        private String host = "";
        private boolean insecureSkipVerify;


        public StateHost() {

        }

        public StateHost(String host, boolean insecureSkipVerify) {
            // Truncates to HOST_MAX_LENGTH characters as SetHost does, and a null host throws
            // NullPointerException.
            this.host = (host.length() > HOST_MAX_LENGTH) ? host.substring(0, HOST_MAX_LENGTH) : host;
            this.insecureSkipVerify = insecureSkipVerify;
        }

        public final String getHost() {
            return host;
        }

        public final boolean getInsecureSkipVerify() {
            return insecureSkipVerify;
        }

        @Override
        public String toString() {
            return String.format("[%s, %b]", host, insecureSkipVerify);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
            // The order matches get below: host field first, then the flag.
            putString(bb, HOST_MAX_LENGTH, host);
            bb.put((byte) (insecureSkipVerify ? 1 : 0));
        }

        @Override
        public void get(ByteBuffer bb) {
            host = getString(bb, HOST_MAX_LENGTH);
            // Any nonzero byte decodes as true.
            insecureSkipVerify = bb.get() != 0;
        }

    }


    public final static class StateKeepAlive extends Structle {


        /**
         * Unlike SetKeepAlive's two bytes, this payload has no body, so SIZE is 0 to match its
         * empty put and get.
         */
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer bb) {
        }

        @Override
        public void get(ByteBuffer bb) {
        }

    }

    //endregion

    //region Messages

    public final static class GetMessage extends Message {

        /**
         * Never null, because the constructor puts a fresh empty Get in place of a null argument,
         * so getPayload always has something to serialize.
         */
        private final Get payload;


        public GetMessage() {
            // Passes null to the other constructor so the default payload is created in one place.
            this(null);
        }

        public GetMessage(Get payload) {

            this.payload = (payload != null) ? payload : new Get();
        }

        @Override
        public final Get getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            // The type constant is the only thing that sets this message apart, since its payload
            // is empty.
            return MessageType.WAN_GET;
        }

    }


    public final static class GetAuthKeyMessage extends Message {

        /**
         * Never null, because a null constructor argument is replaced by a new empty GetAuthKey.
         */
        private final GetAuthKey payload;


        public GetAuthKeyMessage() {
            this(null);
        }

        public GetAuthKeyMessage(GetAuthKey payload) {

            this.payload = (payload != null) ? payload : new GetAuthKey();
        }

        @Override
        public final GetAuthKey getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_GET_AUTH_KEY;
        }

    }


    public final static class GetHostMessage extends Message {

        /**
         * Never null, because a null constructor argument is replaced by a new empty GetHost.
         */
        private final GetHost payload;


        public GetHostMessage() {
            this(null);
        }

        public GetHostMessage(GetHost payload) {

            this.payload = (payload != null) ? payload : new GetHost();
        }

        @Override
        public final GetHost getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_GET_HOST;
        }

    }


    public final static class SetMessage extends Message {

        /**
         * Never null. The default Set has active false, so a SetMessage built without a payload
         * encodes a single 0 byte.
         */
        private final Set payload;


        public SetMessage() {
            this(null);
        }

        public SetMessage(Set payload) {

            this.payload = (payload != null) ? payload : new Set();
        }

        @Override
        public final Set getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_SET;
        }

    }


    public final static class SetAuthKeyMessage extends Message {

        private final SetAuthKey payload;


        public SetAuthKeyMessage() {
            this(null);
        }

        public SetAuthKeyMessage(SetAuthKey payload) {

            // A null argument yields a SetAuthKey holding 32 zero bytes, which is what put then
            // sends.
            this.payload = (payload != null) ? payload : new SetAuthKey();
        }

        @Override
        public final SetAuthKey getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_SET_AUTH_KEY;
        }

    }


    public final static class SetHostMessage extends Message {

        private final SetHost payload;


        public SetHostMessage() {
            this(null);
        }

        public SetHostMessage(SetHost payload) {

            // A null argument yields a SetHost with an empty host and the flag false.
            this.payload = (payload != null) ? payload : new SetHost();
        }

        @Override
        public final SetHost getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_SET_HOST;
        }

    }


    public final static class SetKeepAliveMessage extends Message {

        private final SetKeepAlive payload;


        public SetKeepAliveMessage() {
            this(null);
        }

        public SetKeepAliveMessage(SetKeepAlive payload) {

            // A null argument yields a SetKeepAlive with 0 seconds, which is written as two zero
            // bytes.
            this.payload = (payload != null) ? payload : new SetKeepAlive();
        }

        @Override
        public final SetKeepAlive getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_SET_KEEP_ALIVE;
        }

    }


    public final static class StateMessage extends Message {

        private final State payload;


        public StateMessage() {
            this(null);
        }

        public StateMessage(State payload) {

            // A null argument yields a State whose status is null, so the status must be set, for
            // example by get, before the payload is written.
            this.payload = (payload != null) ? payload : new State();
        }

        @Override
        public final State getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_STATE;
        }

    }


    public final static class StateAuthKeyMessage extends Message {

        private final StateAuthKey payload;


        public StateAuthKeyMessage() {
            this(null);
        }

        public StateAuthKeyMessage(StateAuthKey payload) {

            // A null argument yields a StateAuthKey holding 32 zero bytes, ready to be filled by
            // get.
            this.payload = (payload != null) ? payload : new StateAuthKey();
        }

        @Override
        public final StateAuthKey getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_STATE_AUTH_KEY;
        }

    }


    public final static class StateHostMessage extends Message {

        private final StateHost payload;


        public StateHostMessage() {
            this(null);
        }

        public StateHostMessage(StateHost payload) {

            // A null argument yields a StateHost with an empty host and the flag false, ready to
            // be filled by get.
            this.payload = (payload != null) ? payload : new StateHost();
        }

        @Override
        public final StateHost getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            return MessageType.WAN_STATE_HOST;
        }

    }


    public final static class StateKeepAliveMessage extends Message {

        private final StateKeepAlive payload;


        public StateKeepAliveMessage() {
            this(null);
        }

        public StateKeepAliveMessage(StateKeepAlive payload) {

            // A null argument yields the empty StateKeepAlive, which reads and writes nothing.
            this.payload = (payload != null) ? payload : new StateKeepAlive();
        }

        @Override
        public final StateKeepAlive getPayload() {
            return payload;
        }

        @Override
        public final MessageType getType() {
            // Since the payload is empty, this type constant is the whole content of the message.
            return MessageType.WAN_STATE_KEEP_ALIVE;
        }

    }

    //endregion

}
