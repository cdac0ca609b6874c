/*
 * Defines the device-level payload and message types as pairs: a Structle subclass that reports a
 * fixed encoded size and writes itself into or reads itself from a ByteBuffer, and a Message
 * subclass that wraps one such payload and returns a fixed MessageType constant. Most payloads
 * here have no fields, so their put and get do nothing and their size is zero. EchoRequest and
 * EchoResponse carry a 64-byte array, and GetTagLabels carries one long. For each of these three,
 * put and get move the buffer position by exactly getSize() bytes. Each message constructor
 * replaces a null payload with a fresh empty one, so getPayload never returns null.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

import com.qualeno.core.structle.Protocol.MessageType;

/**
 * LIFX LAN Protocol: Device
 * 
 * Payloads and messages of the device part of the protocol.
 */
public class Device {
    
    /**
     * Private so the enclosing class is never instantiated; it only groups the nested payload and
     * message types.
     */
    private Device() {
    }
    
    //    Acknowledgement
    //    Acknowledges receipt of a message
    public static final class Acknowledgement extends Structle {
        
        /**
         * Evaluates to 0 because of the multiplication by zero, which matches the empty put and
         * get below: an acknowledgement adds no payload bytes.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public Acknowledgement() {
        }
        
        @Override
        public String toString() {
            // Always produces the literal "[]", the same empty form used by every payload here
            // that has no fields.
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return Acknowledgement.SIZE;
        }

        /**
         * Writes nothing and leaves the buffer position unchanged, consistent with getSize()
         * returning 0.
         */
        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        /**
         * Reads nothing, so decoding an acknowledgement consumes no bytes and leaves any remaining
         * bytes in the buffer for the caller.
         */
        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Pairs the empty Acknowledgement payload with DEVICE_ACKNOWLEDGEMENT; getType returns a
     * constant fixed by the class, not a value taken from the payload.
     */
    public static final class AcknowledgementMessage extends Message {

        private final Acknowledgement payload;

        public AcknowledgementMessage() {
            // Delegates to the one-argument constructor so the null-substitution rule lives in one
            // place.
            this(null);
        }
        
        public AcknowledgementMessage(Acknowledgement payload) {
            // A null argument is replaced with a new empty payload, so getPayload always returns
            // an object and callers need no null check.
            this.payload = (payload == null) ? new Acknowledgement() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_ACKNOWLEDGEMENT;
        }

        @Override
        public Acknowledgement getPayload() {
            // Returns the instance the message holds, not a copy.
            return this.payload;
        }

    }
    
    //    DisableFactoryTestMode
    //    Turns off factory test mode
    public static final class DisableFactoryTestMode extends Structle {
        
        /**
         * Zero bytes, like the other payloads without fields; the message type alone carries the
         * meaning.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public DisableFactoryTestMode() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return DisableFactoryTestMode.SIZE;
        }

        /**
         * No-op encoder, so nothing follows this payload in the buffer.
         */
        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps DisableFactoryTestMode under DEVICE_DISABLE_FACTORY_TEST_MODE.
     */
    public static final class DisableFactoryTestModeMessage extends Message {

        private final DisableFactoryTestMode payload;

        public DisableFactoryTestModeMessage() {
            this(null);
        }
        
        public DisableFactoryTestModeMessage(DisableFactoryTestMode payload) {
            // Same null handling as the other message classes: null becomes a fresh
            // DisableFactoryTestMode.
            this.payload = (payload == null) ? new DisableFactoryTestMode() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_DISABLE_FACTORY_TEST_MODE;
        }

        @Override
        public DisableFactoryTestMode getPayload() {
            return this.payload;
        }

    }
    
    //    EchoRequest
    //    Request an arbitrary payload be echoed back
    //    (shorter or longer payloads are padded or cut to PAYLOAD_SIZE bytes)
    public static final class EchoRequest extends Structle {
        
        /**
         * Fixed length of the echoed byte array; both constructors force the stored array to
         * exactly this many bytes.
         */
        public static final int PAYLOAD_SIZE = 64;
        /**
         * The encoded size in bytes equals PAYLOAD_SIZE because the array is the whole structure,
         * so put and get move the buffer position by exactly 64.
         */
        public static final int SIZE = 64;
        
        /**
         * Never null after construction, and its length is always PAYLOAD_SIZE, which put and get
         * rely on to stay in step with getSize.
         */
        private byte[] payload;
        
        public EchoRequest() {
            // Starts as 64 zero bytes, ready for get to fill when decoding.
            payload = new byte[EchoRequest.PAYLOAD_SIZE];
        }
        public EchoRequest(byte[] payload) {
            // Arrays.copyOf pads a shorter array with zero bytes and cuts a longer one. For
            // example, a 10-byte input becomes those 10 bytes followed by 54 zeros, and a 100-byte
            // input keeps only its first 64. An input of exactly 64 bytes is stored as the same
            // array object, so later changes by the caller show through. A null argument throws
            // NullPointerException when .length is read.
            this.payload = (payload.length != EchoRequest.PAYLOAD_SIZE) ? 
                    Arrays.copyOf(payload,EchoRequest.PAYLOAD_SIZE) : payload;
        }
        
        /**
         * Returns the internal array itself, so writing into it changes what put will encode next.
         */
        public byte[] getPayload() { return this.payload; }

        @Override
        public String toString() {
            // Arrays.toString prints bytes as signed decimals, so a byte 0xFF appears as -1, and
            // all 64 entries are listed.
            return String.format("[%s]", Arrays.toString(this.payload));
        }
        
        @Override
        public final int getSize() {
            return EchoRequest.SIZE;
        }
        
        @Override
        public final void put(ByteBuffer byteBuffer) {
            // Copies all 64 bytes starting at the buffer's position. ByteBuffer throws
            // BufferOverflowException and writes nothing if fewer than 64 bytes remain.
            byteBuffer.put(this.payload);
        }

        @Override
        public final void get(ByteBuffer byteBuffer) {
            // Overwrites the existing array in place rather than allocating a new one. If that
            // array came from a 64-byte constructor argument, the caller's array is changed too.
            // Throws BufferUnderflowException when fewer than 64 bytes remain.
            byteBuffer.get(this.payload);
        }
    }
    
    /**
     * Wraps EchoRequest under DEVICE_ECHO_REQUEST.
     */
    public static final class EchoRequestMessage extends Message {
        
        private final EchoRequest payload;

        public EchoRequestMessage() {
            this(null);
        }
        
        public EchoRequestMessage(EchoRequest payload) {
            // A null argument yields an EchoRequest holding 64 zero bytes.
            this.payload = (payload == null) ? new EchoRequest() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_ECHO_REQUEST;
        }

        @Override
        public EchoRequest getPayload() {
            return this.payload;
        }

    }
    
    //    EchoResponse
    //    Echo response with payload sent in EchoRequest
    public static final class EchoResponse extends Structle {
        
        /**
         * The same 64-byte length as EchoRequest, so a request's array can be passed to a response
         * unchanged in size.
         */
        public static final int PAYLOAD_SIZE = 64;
        public static final int SIZE = 64;
        
        /**
         * Always exactly PAYLOAD_SIZE long once constructed, which keeps put and get in step with
         * getSize.
         */
        private byte[] payload;
        
        public EchoResponse() {
            // Zero-filled until get overwrites it from a received buffer.
            payload = new byte[EchoResponse.PAYLOAD_SIZE];
        }
        public EchoResponse(byte[] payload) {
            // Uses the same fitting rule as EchoRequest: shorter input is padded with zeros,
            // longer input is cut to 64 bytes, and input of exactly 64 bytes is kept by reference.
            // Passing an EchoRequest's getPayload() here therefore shares one array between the
            // two objects.
            this.payload = (payload.length != EchoResponse.PAYLOAD_SIZE) ? 
                    Arrays.copyOf(payload,EchoResponse.PAYLOAD_SIZE) : payload;
        }
        
        /**
         * Exposes the internal array directly, not a copy.
         */
        public byte[] getPayload() { return this.payload; }

        @Override
        public String toString() {
            // Shows the 64 signed byte values in bracketed, comma-separated form.
            return String.format("[%s]", Arrays.toString(this.payload));
        }
        
        @Override
        public final int getSize() {
            return EchoResponse.SIZE;
        }
        
        @Override
        public final void put(ByteBuffer byteBuffer) {
            // Writes the whole array and advances the position by 64; a buffer with less room
            // throws BufferOverflowException.
            byteBuffer.put(this.payload);
        }

        @Override
        public final void get(ByteBuffer byteBuffer) {
            // Fills the held array in place from the next 64 bytes of the buffer.
            byteBuffer.get(this.payload);
        }
    }
    
    /**
     * Wraps EchoResponse under DEVICE_ECHO_RESPONSE.
     */
    public static final class EchoResponseMessage extends Message {
        
        private final EchoResponse payload;

        public EchoResponseMessage() {
            this(null);
        }
        
        public EchoResponseMessage(EchoResponse payload) {
            // Null becomes a zero-filled EchoResponse.
            this.payload = (payload == null) ? new EchoResponse() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_ECHO_RESPONSE;
        }

        @Override
        public EchoResponse getPayload() {
            return this.payload;
        }

    }
    
    //    GetDummyLoad
    //    Retrieve the load status of dummy load
    public static final class GetDummyLoad extends Structle {
        
        /**
         * A request payload of zero bytes; only the message type matters.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetDummyLoad() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetDummyLoad.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Pairs GetDummyLoad with DEVICE_GET_DUMMY_LOAD; the message carries no data beyond its type.
     */
    public static final class GetDummyLoadMessage extends Message {

        private final GetDummyLoad payload;

        public GetDummyLoadMessage() {
            this(null);
        }
        
        public GetDummyLoadMessage(GetDummyLoad payload) {
            // A null argument gets a new empty GetDummyLoad.
            this.payload = (payload == null) ? new GetDummyLoad() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_DUMMY_LOAD;
        }

        @Override
        public GetDummyLoad getPayload() {
            return this.payload;
        }

    }
    
    //    GetFactoryTestMode
    //    Retrieve whether factory test mode is enabled
    public static final class GetFactoryTestMode extends Structle {
        
        /**
         * An empty payload, so put and get below are no-ops.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetFactoryTestMode() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetFactoryTestMode.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps GetFactoryTestMode under DEVICE_GET_FACTORY_TEST_MODE.
     */
    public static final class GetFactoryTestModeMessage extends Message {

        private final GetFactoryTestMode payload;

        public GetFactoryTestModeMessage() {
            this(null);
        }
        
        public GetFactoryTestModeMessage(GetFactoryTestMode payload) {
            this.payload = (payload == null) ? new GetFactoryTestMode() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_FACTORY_TEST_MODE;
        }

        @Override
        public GetFactoryTestMode getPayload() {
            return this.payload;
        }

    }
    
    //    GetGroup
    //    Request the group membership information
    public static final class GetGroup extends Structle {
        
        /**
         * Zero bytes, as for the other Get requests without fields.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetGroup() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetGroup.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Message type DEVICE_GET_GROUP with an empty payload.
     */
    public static final class GetGroupMessage extends Message {

        private final GetGroup payload;

        public GetGroupMessage() {
            this(null);
        }
        
        public GetGroupMessage(GetGroup payload) {
            this.payload = (payload == null) ? new GetGroup() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_GROUP;
        }

        @Override
        public GetGroup getPayload() {
            return this.payload;
        }

    }
    
    //    GetHostFirmware
    //    Retrieve host firmware information
    public static final class GetHostFirmware extends Structle {
        
        /**
         * No fields, so encoding and decoding leave the buffer untouched.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetHostFirmware() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetHostFirmware.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Same pattern: a fixed type constant and a payload that is defaulted when null.
     */
    public static final class GetHostFirmwareMessage extends Message {

        private final GetHostFirmware payload;

        public GetHostFirmwareMessage() {
            this(null);
        }
        
        public GetHostFirmwareMessage(GetHostFirmware payload) {
            this.payload = (payload == null) ? new GetHostFirmware() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_HOST_FIRMWARE;
        }

        @Override
        public GetHostFirmware getPayload() {
            return this.payload;
        }

    }
    
    //    GetHostInfo
    //    Retrieve host information
    public static final class GetHostInfo extends Structle {
        
        /**
         * Zero-length payload; getSize, put and get agree on writing and reading nothing.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetHostInfo() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetHostInfo.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Sends DEVICE_GET_HOST_INFO with an empty body.
     */
    public static final class GetHostInfoMessage extends Message {

        private final GetHostInfo payload;

        public GetHostInfoMessage() {
            this(null);
        }
        
        public GetHostInfoMessage(GetHostInfo payload) {
            this.payload = (payload == null) ? new GetHostInfo() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_HOST_INFO;
        }

        @Override
        public GetHostInfo getPayload() {
            return this.payload;
        }

    }
    
    //    GetInfo
    //    Retrieve device information
    public static final class GetInfo extends Structle {
        
        /**
         * No encoded bytes, so the size is 0.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetInfo() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetInfo.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps GetInfo under DEVICE_GET_INFO.
     */
    public static final class GetInfoMessage extends Message {

        private final GetInfo payload;

        public GetInfoMessage() {
            this(null);
        }
        
        public GetInfoMessage(GetInfo payload) {
            this.payload = (payload == null) ? new GetInfo() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_INFO;
        }

        @Override
        public GetInfo getPayload() {
            return this.payload;
        }

    }
    
    //    GetLabel
    //    Request the label of the device
    public static final class GetLabel extends Structle {
        
        /**
         * Empty request payload, like the other field-less classes here.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetLabel() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetLabel.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Message type DEVICE_GET_LABEL; getPayload returns the held empty GetLabel.
     */
    public static final class GetLabelMessage extends Message {

        private final GetLabel payload;

        public GetLabelMessage() {
            this(null);
        }
        
        public GetLabelMessage(GetLabel payload) {
            this.payload = (payload == null) ? new GetLabel() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_LABEL;
        }

        @Override
        public GetLabel getPayload() {
            return this.payload;
        }

    }
    
    //    GetLocation
    //    Request the location of the device
    public static final class GetLocation extends Structle {
        
        /**
         * Zero bytes; put and get do nothing.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetLocation() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetLocation.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps GetLocation under DEVICE_GET_LOCATION.
     */
    public static final class GetLocationMessage extends Message {

        private final GetLocation payload;

        public GetLocationMessage() {
            this(null);
        }
        
        public GetLocationMessage(GetLocation payload) {
            this.payload = (payload == null) ? new GetLocation() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_LOCATION;
        }

        @Override
        public GetLocation getPayload() {
            return this.payload;
        }

    }
    
    //    GetMcuRailVoltage
    //    Retrieve the MCU rail voltage
    public static final class GetMcuRailVoltage extends Structle {
        
        /**
         * Empty payload of size 0.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetMcuRailVoltage() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetMcuRailVoltage.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Message type DEVICE_GET_MCU_RAIL_VOLTAGE with no body data.
     */
    public static final class GetMcuRailVoltageMessage extends Message {

        private final GetMcuRailVoltage payload;

        public GetMcuRailVoltageMessage() {
            this(null);
        }
        
        public GetMcuRailVoltageMessage(GetMcuRailVoltage payload) {
            this.payload = (payload == null) ? new GetMcuRailVoltage() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_MCU_RAIL_VOLTAGE;
        }

        @Override
        public GetMcuRailVoltage getPayload() {
            return this.payload;
        }

    }
    
    //    GetOwner
    //    Request the owner of the device
    public static final class GetOwner extends Structle {
        
        /**
         * No fields, so the encoded size is 0.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetOwner() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetOwner.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps GetOwner under DEVICE_GET_OWNER, defaulting a null payload.
     */
    public static final class GetOwnerMessage extends Message {

        private final GetOwner payload;

        public GetOwnerMessage() {
            this(null);
        }
        
        public GetOwnerMessage(GetOwner payload) {
            this.payload = (payload == null) ? new GetOwner() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_OWNER;
        }

        @Override
        public GetOwner getPayload() {
            return this.payload;
        }

    }
    
    //    GetPower
    //    Retrieve the power level
    public static final class GetPower extends Structle {
        
        /**
         * Zero-length payload.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetPower() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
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
     * Message type DEVICE_GET_POWER; the payload adds nothing to the encoding.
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
            return MessageType.DEVICE_GET_POWER;
        }

        @Override
        public GetPower getPayload() {
            return this.payload;
        }

    }
    
    //    GetResetSwitch
    //    Retrieve the state of the reset switch
    public static final class GetResetSwitch extends Structle {
        
        /**
         * Empty payload, so put and get are no-ops.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetResetSwitch() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetResetSwitch.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps GetResetSwitch under DEVICE_GET_RESET_SWITCH.
     */
    public static final class GetResetSwitchMessage extends Message {

        private final GetResetSwitch payload;

        public GetResetSwitchMessage() {
            this(null);
        }
        
        public GetResetSwitchMessage(GetResetSwitch payload) {
            this.payload = (payload == null) ? new GetResetSwitch() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_RESET_SWITCH;
        }

        @Override
        public GetResetSwitch getPayload() {
            return this.payload;
        }

    }
    
    //    GetService
    //    Ask which services the device is listening on
    public static final class GetService extends Structle {
        
        /**
         * Zero bytes, like every Get request here except GetTagLabels.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetService() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetService.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Message type DEVICE_GET_SERVICE with an empty body.
     */
    public static final class GetServiceMessage extends Message {

        private final GetService payload;

        public GetServiceMessage() {
            this(null);
        }
        
        public GetServiceMessage(GetService payload) {
            this.payload = (payload == null) ? new GetService() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_SERVICE;
        }

        @Override
        public GetService getPayload() {
            return this.payload;
        }

    }
    
    //    GetTagLabels
    //    Request the tag labels for the given tag field
    public static final class GetTagLabels extends Structle {
        
        /**
         * Eight bytes, the width of the single long that putLong writes.
         */
        public static final int SIZE = 8;
        /**
         * Read and written as one 64-bit value; it stays 0 when built with the no-argument
         * constructor.
         */
        private long tags;

        /**
         * Leaves tags at 0, the state before get fills it from a buffer.
         */
        public GetTagLabels() {
        }
        
        public GetTagLabels(long tags) {
            this.tags = tags;
        }
        
        public long getTags() { return this.tags; }

        @Override
        public String toString() {
            // %d prints the value as a signed decimal, so a field with only the top bit set, 1L <<
            // 63, shows as -9223372036854775808.
            return String.format("[%d]", this.tags);
        }

        @Override
        public int getSize() {
            return GetTagLabels.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
            // Writes 8 bytes in the buffer's current byte order; the same order must be in effect
            // when get reads them back, or the value comes out byte-swapped.
            byteBuffer.putLong(this.tags);
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
            // Consumes 8 bytes and replaces the field; throws BufferUnderflowException if fewer
            // than 8 remain.
            this.tags = byteBuffer.getLong();
        }
    }

    /**
     * Wraps GetTagLabels under DEVICE_GET_TAG_LABELS.
     */
    public static final class GetTagLabelsMessage extends Message {

        private final GetTagLabels payload;

        public GetTagLabelsMessage() {
            this(null);
        }
        
        public GetTagLabelsMessage(GetTagLabels payload) {
            // Null gives a payload whose tags value is 0.
            this.payload = (payload == null) ? new GetTagLabels() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_TAG_LABELS;
        }

        @Override
        public GetTagLabels getPayload() {
            return this.payload;
        }

    }
    
    //    GetTags
    //    Request the tags of the device
    public static final class GetTags extends Structle {
        
        /**
         * Unlike GetTagLabels, this request has no fields and a size of 0.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetTags() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetTags.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Message type DEVICE_GET_TAGS with an empty payload.
     */
    public static final class GetTagsMessage extends Message {

        private final GetTags payload;

        public GetTagsMessage() {
            this(null);
        }
        
        public GetTagsMessage(GetTags payload) {
            this.payload = (payload == null) ? new GetTags() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_TAGS;
        }

        @Override
        public GetTags getPayload() {
            return this.payload;
        }

    }
    
    //    GetTime
    //    Request the time on the device
    public static final class GetTime extends Structle {
        
        /**
         * Zero bytes; put and get leave the buffer position unchanged.
         */
        public static final int SIZE = Byte.SIZE * 0;
        
        public GetTime() {
        }
        
        @Override
        public String toString() {
            return String.format("[]");
        }

        @Override
        public int getSize() {
            return GetTime.SIZE;
        }

        @Override
        public void put(ByteBuffer byteBuffer) {
        }

        @Override
        public void get(ByteBuffer byteBuffer) {
        }
    }

    /**
     * Wraps GetTime under DEVICE_GET_TIME.
     */
    public static final class GetTimeMessage extends Message {

        private final GetTime payload;

        public GetTimeMessage() {
            this(null);
        }
        
        public GetTimeMessage(GetTime payload) {
            // A null argument is replaced by a new empty GetTime, as in every message class here.
            this.payload = (payload == null) ? new GetTime() : payload;
        }

        @Override
        public MessageType getType() {
            return MessageType.DEVICE_GET_TIME;
        }

        @Override
        public GetTime getPayload() {
            return this.payload;
        }

    }
}
