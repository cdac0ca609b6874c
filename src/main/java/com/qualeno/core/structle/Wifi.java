/*
 * Models the Wi-Fi payloads and messages of a device protocol and converts them to and from bytes.
 * Three enums map interface, security and connection status to one-byte wire codes, and they
 * decode unknown codes to null. Each Structle subclass writes its fields into a ByteBuffer in put,
 * reads them back in get in the same order, and reports a fixed byte count from getSize. Each
 * Message subclass pairs one payload with a Protocol.MessageType and creates a default payload
 * when given null. Enum fields must be set before put, because put dereferences them.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * WIFI messages, mostly for setting up the Wi-Fi access point and station on the
 * device.
 * <pre>
 *  #define LIFX_WIFI_STATUS_CONNECTING   0
 *  #define LIFX_WIFI_STATUS_CONNECTED    1
 *  #define LIFX_WIFI_STATUS_FAILED       2
 *  #define LIFX_WIFI_STATUS_OFF          3
 *
 *  #define LIFX_WIFI_SECURITY_UNKNOWN        0
 *  #define LIFX_WIFI_SECURITY_OPEN           1
 *  #define LIFX_WIFI_SECURITY_WEP_PSK        2
 *  #define LIFX_WIFI_SECURITY_WPA_TKIP_PSK   3
 *  #define LIFX_WIFI_SECURITY_WPA_AES_PSK    4
 *  #define LIFX_WIFI_SECURITY_WPA2_AES_PSK   5
 *  #define LIFX_WIFI_SECURITY_WPA2_TKIP_PSK  6
 *  #define LIFX_WIFI_SECURITY_WPA2_MIXED_PSK 7
 *
 *  #define LIFX_INTERFACE_SOFT_AP            1
 *  #define LIFX_INTERFACE_STATION            2
 * </pre>
 */
@SuppressWarnings({
	"unused",
	"RedundantSuppression",
	"ClassEscapesDefinedScope",
	"RedundantThrows"
})
public class Wifi {

	// Holds only nested types; the private constructor keeps the outer class from being
	// instantiated.
	private Wifi() {
	}

	/**
	 * LIFX_INTERFACE_STATION is for the real network access, LIFX_INTERFACE_SOFT_AP is for the device
	 * as an Access Point.
	 */
	public enum Interface {

		SOFT_AP,
		STATION;

		public final int toInteger() {

			int i;

			// Maps each constant to its wire code: SOFT_AP gives 1 and STATION gives 2. The
			// default branch is not reached while the enum has only these two constants.
			switch (this) {

				case SOFT_AP:
					i = 1;
					break;
				case STATION:
					i = 2;
					break;

				default:
					i = 0;
			}

			return i;
		}

// PACKING

		public final void put(ByteBuffer buffer) {
			// Narrows the code to one byte; codes 1 and 2 fit, so nothing is lost.
			buffer.put((byte) this.toInteger());
		}

// UNPACKING

		public static Interface valueOf(int i) {

			Interface value;

			// Only 1 and 2 are known codes. Any other value, including 0, returns null, so callers
			// of get must handle a null interface.
			switch (i) {

				case 1:
					value = SOFT_AP;
					break;

				case 2:
					value = STATION;
					break;

				default:
					value = null;
			}

			return value;
		}

		public static Interface get(ByteBuffer buffer) {
			// buffer.get() returns a signed byte that widens to int, so a byte of 0x81 arrives as
			// -127 and maps to null like any other unknown code. The read advances the buffer
			// position by one.
			return valueOf(buffer.get());
		}
	}

	/**
	 * 1= Open (no password)
	 * 2= WEP
	 * 3= WPA PSK + TKIP
	 * 4= WPA PSK + CCMP or AES
	 * 5= WPA2 PSK + CCMP or AES
	 * 6= WPA2 PSK + TKIP
	 * 7= WPA2 PSK + MIXED
	 */
	public enum Security {

		/**
		 * UNKNOWN has no case in toInteger, so it falls to the default and encodes as 0. valueOf
		 * maps 0 back to UNKNOWN, so the round trip holds.
		 */
		UNKNOWN,
		OPEN,
		WEP_PSK,
		WPA_TKIP_PSK,
		WPA_AES_PSK,
		WPA2_AES_PSK,
		WPA2_TKIP_PSK,
		WPA2_MIXED_PSK;

		public final int toInteger() {

			int i;

			switch (this) {

				case OPEN:
					i = 1;
					break;
				case WEP_PSK:
					i = 2;
					break;
				case WPA_TKIP_PSK:
					i = 3;
					break;
				case WPA_AES_PSK:
					i = 4;
					break;
				case WPA2_AES_PSK:
					i = 5;
					break;
				case WPA2_TKIP_PSK:
					i = 6;
					break;
				case WPA2_MIXED_PSK:
					i = 7;
					break;

				default:
					i = 0;
			}

			return i;
		}

// PACKING

		public final void put(ByteBuffer buffer) {
			buffer.put((byte) this.toInteger());
		}

// UNPACKING

		public static Security valueOf(int i) {

			Security value;

			// Codes 0 to 7 map to the constants in declaration order, so valueOf(4) is
			// WPA_AES_PSK. Codes of 8 and above, and negative bytes, give null.
			switch (i) {

				case 0:
					value = UNKNOWN;
					break;
				case 1:
					value = OPEN;
					break;
				case 2:
					value = WEP_PSK;
					break;
				case 3:
					value = WPA_TKIP_PSK;
					break;
				case 4:
					value = WPA_AES_PSK;
					break;
				case 5:
					value = WPA2_AES_PSK;
					break;
				case 6:
					value = WPA2_TKIP_PSK;
					break;
				case 7:
					value = WPA2_MIXED_PSK;
					break;

				default:
					value = null;
			}

			return value;
		}

		public static Security get(ByteBuffer buffer) {
			return valueOf(buffer.get());
		}
	}

	/**
	 * Connection status.
	 */
	public enum Status {

		CONNECTING,
		CONNECTED,
		FAILED,
		OFF;

		public final int toInteger() {

			int i;

			// CONNECTING is reached through the default branch and encodes as 0, which matches
			// case 0 in valueOf.
			switch (this) {

				case CONNECTED:
					i = 1;
					break;
				case FAILED:
					i = 2;
					break;
				case OFF:
					i = 3;
					break;

				default:
					i = 0;
			}

			return i;
		}

// PACKING

		public final void put(ByteBuffer buffer) {
			buffer.put((byte) this.toInteger());
		}

// UNPACKING

		public static Status valueOf(int i) {

			Status value;

			// Codes 0 to 3 are known; anything else yields null, so a decoded Status may be null.
			switch (i) {

				case 0:
					value = CONNECTING;
					break;
				case 1:
					value = CONNECTED;
					break;
				case 2:
					value = FAILED;
					break;
				case 3:
					value = OFF;
					break;

				default:
					value = null;
			}

			return value;
		}

		public static Status get(ByteBuffer buffer) {
			return valueOf(buffer.get());
		}
	}

	/**
	 * See the SET_ACCESS_POINT message type for details
	 */
	public static final class SetAccessPoint extends Structle {

		public static final int PASS_MAX_LENGTH = 64;
		/**
		 * Equals the wire layout of 1 interface byte + 32 SSID bytes + 64 password bytes + 1
		 * security byte = 98.
		 */
		public static final int SIZE = 98;
		public static final int SSID_MAX_LENGTH = 32;

		private String ssid;
		private String pass;
		private Interface networkInterface;
		private Security security;

		/**
		 * Leaves interface and security null, so this instance is meant to be filled by get.
		 * Calling put before that dereferences null and throws NullPointerException.
		 */
		public SetAccessPoint() {

			ssid = "";
			pass = "";
		}

		public SetAccessPoint(Interface networkInterface, String ssid, String pass, Security security) {

			this.networkInterface = networkInterface;
			// Truncates by Java char count to the field width, so a 40-character SSID keeps its
			// first 32. A null ssid or pass throws NullPointerException here.
			this.ssid = ssid.length() > SSID_MAX_LENGTH ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
			this.pass = pass.length() > PASS_MAX_LENGTH ? pass.substring(0, PASS_MAX_LENGTH) : pass;
			this.security = security;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

		public final String getSsid() {
			return ssid;
		}

		public final String getPass() {
			return pass;
		}

		public final Security getSecurity() {
			return security;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s, %s, %s, %s]", networkInterface, ssid, pass, security);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {

			// The bytes carry no tags, so this order must match get exactly: interface, SSID,
			// password, then security.
			networkInterface.put(buffer);
			putString(buffer, SSID_MAX_LENGTH, ssid);
			putString(buffer, PASS_MAX_LENGTH, pass);
			security.put(buffer);
		}

		@Override
		public final void get(ByteBuffer buffer) {

			// Interface.get and Security.get return null for unknown codes, and a later put on
			// this object would then throw.
			networkInterface = Interface.get(buffer);
			ssid = getString(buffer, SSID_MAX_LENGTH);
			pass = getString(buffer, PASS_MAX_LENGTH);
			security = Security.get(buffer);
		}
	}

	/**
	 * See the SET_ACCESS_POINT_BROADCAST message type for details.
	 */
	public static final class SetAccessPointBroadcast extends Structle {

		public static final int KEY_MAX_LENGTH = 16;
		public static final int PASS_MAX_LENGTH = 64;
		/**
		 * 1 + 32 + 64 + 1 + 16 = 114, which is the SetAccessPoint layout followed by a 16-byte key
		 * field.
		 */
		public static final int SIZE = 114;
		public static final int SSID_MAX_LENGTH = 32;

		private String ssid;
		private String pass;
		private String key;
		private Interface networkInterface;
		private Security security;

		public SetAccessPointBroadcast() {

			ssid = "";
			pass = "";
			key = "";
		}

		public SetAccessPointBroadcast(Interface networkInterface, String ssid, String pass, Security security,
				String key) {

			this.networkInterface = networkInterface;
			this.ssid = ssid.length() > SSID_MAX_LENGTH ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
			this.pass = pass.length() > PASS_MAX_LENGTH ? pass.substring(0, PASS_MAX_LENGTH) : pass;
			this.security = security;
			this.key = key.length() > KEY_MAX_LENGTH ? key.substring(0, KEY_MAX_LENGTH) : key;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

		public final String getSsid() {
			return ssid;
		}

		public final String getPass() {
			return pass;
		}

		public final Security getSecurity() {
			return security;
		}

		public final String getKey() {
			return key;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s, %s, %s, %s, %s]", networkInterface, ssid, pass, security, key);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {

			networkInterface.put(buffer);
			putString(buffer, SSID_MAX_LENGTH, ssid);
			putString(buffer, PASS_MAX_LENGTH, pass);
			security.put(buffer);
			// The key comes after security, so it occupies the last 16 bytes of the payload.
			putString(buffer, KEY_MAX_LENGTH, key);
		}

		@Override
		public final void get(ByteBuffer buffer) {

			networkInterface = Interface.get(buffer);
			ssid = getString(buffer, SSID_MAX_LENGTH);
			pass = getString(buffer, PASS_MAX_LENGTH);
			security = Security.get(buffer);
			key = getString(buffer, KEY_MAX_LENGTH);
		}
	}

	/**
	 * Turn the interface on or off. The interface must be either
	 * LIFX_INTERFACE_SOFT_AP or LIFX_INTERFACE_STATION.
	 */
	public static final class Set extends Structle {

		/**
		 * One interface byte plus one byte for the active flag.
		 */
		public static final int SIZE = 2;

		private Interface networkInterface;
		private boolean active;

		/**
		 * Leaves networkInterface null and active false. put throws until the interface is set,
		 * either by the other constructor or by get.
		 */
		public Set() {
		}

		public Set(Interface networkInterface, boolean active) {

			this.networkInterface = networkInterface;
			this.active = active;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

		public final boolean getActive() {
			return active;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s, %b]", networkInterface, active);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {

			networkInterface.put(buffer);
			// Writes 1 for true and 0 for false.
			buffer.put(active ? (byte) 1 : 0);
		}

		@Override
		public final void get(ByteBuffer buffer) {

			networkInterface = Interface.get(buffer);
			// Any nonzero byte decodes as true, so a peer sending 2 still reads as active.
			active = buffer.get() != 0;
		}
	}

	public static final class State extends Structle {

		public static final int IPV6_SIZE = 16;
		/**
		 * 1 interface + 1 status + 4 IPv4 + 16 IPv6 = 22 bytes.
		 */
		public static final int SIZE = 22;

		private byte[] ipv6;
		private Interface networkInterface;
		private Status status;
		private long ipv4;

		public State() {
			// Allocates the 16-byte array up front because get fills an existing array rather than
			// creating one.
			ipv6 = new byte[IPV6_SIZE];
		}

		public State(Interface networkInterface, Status status, long ipv4, byte[] ipv6) {

			this.networkInterface = networkInterface;
			this.status = status;
			this.ipv4 = ipv4;
			// Arrays.copyOf pads a shorter array with zeros or cuts a longer one to 16, so a
			// 4-byte array becomes 16 bytes with 12 trailing zeros. An array that is already 16
			// long is stored as given, not copied. A null ipv6 throws NullPointerException.
			this.ipv6 = ipv6.length != IPV6_SIZE ? Arrays.copyOf(ipv6, IPV6_SIZE) : ipv6;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

		public final Status getStatus() {
			return status;
		}

		public final long getIpv4() {
			return ipv4;
		}

		/**
		 * Returns the stored array itself, so a caller who changes it also changes what put
		 * writes.
		 */
		public final byte[] getIpv6() {
			return ipv6;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s, %s, %d, %s]", networkInterface, status, ipv4, Arrays.toString(ipv6));
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {

			networkInterface.put(buffer);
			status.put(buffer);
			// The cast keeps the low 32 bits, so 3232235777 (0xC0A80101) is written as the int
			// -1062731519, and get restores it by masking.
			buffer.putInt((int) ipv4);
			// Writes the whole array, which is 16 bytes whenever a constructor set it, so the
			// payload stays at 22 bytes.
			buffer.put(ipv6);
		}

		@Override
		public final void get(ByteBuffer buffer) {

			networkInterface = Interface.get(buffer);
			status = Status.get(buffer);
			// read the address as an unsigned 32-bit value
			ipv4 = buffer.getInt() & 0xffffffffL;
			// Reads exactly ipv6.length bytes into the existing array and throws
			// BufferUnderflowException if fewer remain.
			buffer.get(ipv6);
		}
	}

	/**
	 * Fetch the details of the currently configured access point.
	 */
	public static final class GetAccessPoint extends Structle {

		/**
		 * Only the interface byte is sent.
		 */
		public static final int SIZE = 1;

		private Interface networkInterface;

		public GetAccessPoint() {
		}

		public GetAccessPoint(Interface networkInterface) {
			this.networkInterface = networkInterface;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s]", networkInterface);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {
			// Throws NullPointerException if the default constructor was used and get has not set
			// an interface.
			networkInterface.put(buffer);
		}

		@Override
		public final void get(ByteBuffer buffer) {
			networkInterface = Interface.get(buffer);
		}
	}

	/**
	 * The current access point configuration.
	 */
	public static final class StateAccessPoint extends Structle {

		/**
		 * Half the SetAccessPoint password width, so a password longer than 32 chars is cut here;
		 * 1 + 32 + 32 + 1 = 66.
		 */
		public static final int PASS_MAX_LENGTH = 32;
		public static final int SIZE = 66;
		public static final int SSID_MAX_LENGTH = 32;

		private String ssid;
		private String pass;
		private Interface networkInterface;
		private Security security;

		public StateAccessPoint() {

			ssid = "";
			pass = "";
		}

		public StateAccessPoint(Interface networkInterface, String ssid, String pass, Security security) {

			this.networkInterface = networkInterface;
			this.ssid = ssid.length() > SSID_MAX_LENGTH ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
			this.pass = pass.length() > PASS_MAX_LENGTH ? pass.substring(0, PASS_MAX_LENGTH) : pass;
			this.security = security;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

		public final String getSsid() {
			return ssid;
		}

		public final String getPass() {
			return pass;
		}

		public final Security getSecurity() {
			return security;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s, %s, %s, %s]", networkInterface, ssid, pass, security);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {

			networkInterface.put(buffer);
			putString(buffer, SSID_MAX_LENGTH, ssid);
			putString(buffer, PASS_MAX_LENGTH, pass);
			security.put(buffer);
		}

		@Override
		public final void get(ByteBuffer buffer) {

			networkInterface = Interface.get(buffer);
			ssid = getString(buffer, SSID_MAX_LENGTH);
			pass = getString(buffer, PASS_MAX_LENGTH);
			security = Security.get(buffer);
		}
	}

	/**
	 * Fetch the list of visible access points.
	 */
	public static final class GetAccessPoints
			extends Structle {

		/**
		 * The request has no body, so put and get leave the buffer position unchanged.
		 */
		public static final int SIZE = 0;

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return "[]";
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {
		}

		@Override
		public final void get(ByteBuffer buffer) {
		}
	}

	/**
	 * An access point, with strength and auth type.
	 */
	public static final class StateAccessPoints
			extends Structle {

		/**
		 * 1 interface + 32 SSID + 1 security + 2 strength + 2 channel = 38.
		 */
		public static final int SIZE = 38;
		public static final int SSID_MAX_LENGTH = 32;

		private int channel;
		private Interface networkInterface;
		private Security security;
		/**
		 * Written and read as a signed 16-bit value without masking, so negative readings survive
		 * the round trip.
		 */
		private short strength;
		private String ssid;

		public StateAccessPoints() {
			ssid = "";
		}

		public StateAccessPoints(Interface networkInterface, String ssid, Security security, short strength,
				int channel) {

			this.networkInterface = networkInterface;
			// Only the SSID is length-checked; strength and channel are stored as given.
			this.ssid = ssid.length() > SSID_MAX_LENGTH ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
			this.security = security;
			this.strength = strength;
			this.channel = channel;
		}

// ACCESSORS

		public final Interface getInterface() {
			return networkInterface;
		}

		public final String getSsid() {
			return ssid;
		}

		public final Security getSecurity() {
			return security;
		}

		public final short getStrength() {
			return strength;
		}

		public final int getChannel() {
			return channel;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s, %s, %s, %d, %d]", networkInterface, ssid, security, strength, channel);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {

			networkInterface.put(buffer);
			putString(buffer, SSID_MAX_LENGTH, ssid);
			security.put(buffer);
			buffer.putShort(strength);
			// Only the low 16 bits of channel are written, so 40000 goes out as the short -25536
			// and get masks it back to 40000.
			buffer.putShort((short) channel);
		}

		@Override
		public final void get(ByteBuffer buffer) {

			networkInterface = Interface.get(buffer);
			ssid = getString(buffer, SSID_MAX_LENGTH);
			security = Security.get(buffer);
			strength = buffer.getShort();
			// channel is an unsigned 16-bit value
			channel = buffer.getShort() & 0xffff;
		}
	}

// MESSAGES

	public static final class GetMessage extends Message {

		private final Get payload;

		public GetMessage() {
			// Delegates with null, which the next constructor replaces with a fresh default
			// payload, so getPayload never returns null.
			this(null);
		}

		public GetMessage(Get payload) {
			// A caller-supplied payload is stored by reference, so later changes to it show up in
			// this message.
			this.payload = payload == null ? new Get() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final Get getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_GET;
		}
	}

	public static final class SetMessage extends Message {

		private final Set payload;

		public SetMessage() {
			this(null);
		}

		public SetMessage(Set payload) {
			// A default Set has a null interface, so it must be filled by get before this
			// message's payload can be written.
			this.payload = payload == null ? new Set() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final Set getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_SET;
		}
	}

	public static final class StateMessage extends Message {

		private final State payload;

		public StateMessage() {
			this(null);
		}

		public StateMessage(State payload) {
			// The default State already holds its 16-byte IPv6 array, so get can fill it directly.
			this.payload = payload == null ? new State() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final State getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_STATE;
		}
	}

	public static final class GetAccessPointMessage extends Message {

		private final GetAccessPoint payload;

		public GetAccessPointMessage() {
			this(null);
		}

		public GetAccessPointMessage(GetAccessPoint payload) {
			this.payload = payload == null ? new GetAccessPoint() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final GetAccessPoint getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_GET_ACCESS_POINT;
		}
	}

	public static final class SetAccessPointMessage extends Message {

		private final SetAccessPoint payload;

		public SetAccessPointMessage() {
			this(null);
		}

		public SetAccessPointMessage(SetAccessPoint payload) {
			// A default SetAccessPoint has empty strings but null enums, so it must be filled by
			// get before it can be written.
			this.payload = payload == null ? new SetAccessPoint() : payload;
		}

// MESSAGE CONTRACT

		/**
		 * The payload holds an SSID of at most 32 characters and a password of at most 64 characters.
		 */
		@Override
		public final SetAccessPoint getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_SET_ACCESS_POINT;
		}
	}

	public static final class GetAccessPointsMessage extends Message {

		private final GetAccessPoints payload;

		public GetAccessPointsMessage() {
			this(null);
		}

		public GetAccessPointsMessage(GetAccessPoints payload) {
			// GetAccessPoints has no fields, so a supplied instance and a fresh one encode
			// identically.
			this.payload = payload == null ? new GetAccessPoints() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final GetAccessPoints getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_GET_ACCESS_POINTS;
		}
	}

	public static final class SetAccessPointBroadcastMessage extends Message {

		private final SetAccessPointBroadcast payload;

		public SetAccessPointBroadcastMessage() {
			this(null);
		}

		public SetAccessPointBroadcastMessage(SetAccessPointBroadcast payload) {
			// A default SetAccessPointBroadcast has empty strings, including the key, but null
			// enums.
			this.payload = payload == null ? new SetAccessPointBroadcast() : payload;
		}

// MESSAGE CONTRACT

		/**
		 * Same fields as SET_ACCESS_POINT plus a key of at most 16 characters. The key is not
		 * transmitted in STATE_ACCESS_POINT.
		 */
		@Override
		public final SetAccessPointBroadcast getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_SET_ACCESS_POINT_BROADCAST;
		}
	}

// MESSAGES

	public static final class StateAccessPointsMessage extends Message {

		private final StateAccessPoints payload;

		public StateAccessPointsMessage() {
			this(null);
		}

		public StateAccessPointsMessage(StateAccessPoints payload) {
			// A default StateAccessPoints has an empty SSID and null enums until get fills them.
			this.payload = payload == null ? new StateAccessPoints() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final StateAccessPoints getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_STATE_ACCESS_POINTS;
		}
	}

	public static final class StateAccessPointMessage extends Message {

		private final StateAccessPoint payload;

		public StateAccessPointMessage() {
			this(null);
		}

		public StateAccessPointMessage(StateAccessPoint payload) {
			// Uses the 32-character password field of StateAccessPoint, not the 64-character one
			// of SetAccessPoint.
			this.payload = payload == null ? new StateAccessPoint() : payload;
		}

// MESSAGE CONTRACT

		@Override
		public final StateAccessPoint getPayload() {
			return payload;
		}

		@Override
		public final Protocol.MessageType getType() {
			return Protocol.MessageType.WIFI_STATE_ACCESS_POINT;
		}
	}

	/**
	 * Payload of the Get message type.
	 */
	public static final class Get extends Structle {

		/**
		 * One interface byte selects which interface's state is requested.
		 */
		public static final int SIZE = 1;

		private Interface networkInterface;

		public Get() {
		}

		public Get(Interface networkInterface) {
			this.networkInterface = networkInterface;
		}

// ACCESSORS

		/**
		 * The interface for which we are requesting state.
		 */
		public final Interface getInterface() {
			return networkInterface;
		}

// STRUCTLE CONTRACT

		@Override
		public final String toString() {
			return String.format("[%s]", networkInterface);
		}

		@Override
		public final int getSize() {
			return SIZE;
		}

		@Override
		public final void put(ByteBuffer buffer) {
			// Needs a non-null interface, which the default constructor does not set.
			networkInterface.put(buffer);
		}

		@Override
		public final void get(ByteBuffer buffer) {
			networkInterface = Interface.get(buffer);
		}
	}
}
