/*
 * Represents a 16-byte identifier stored as 32 hex characters, with a 64-bit XOR digest cached
 * beside it. Constructors accept raw bytes, a device target plus site, or hex text with or without
 * dashes. Input of the wrong shape falls back to NULL_HEX_LUID instead of throwing. Device IDs
 * have byte 0 equal to 0x02 and bytes 7 to 9 zero, and they get special treatment. For them,
 * equals and hashCode look only at the six target bytes, and only they support the site, target
 * and serial accessors.
 */
package com.qualeno.core.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.StringTokenizer;

public final class LUID {
    private static final String NULL_HEX_LUID = "00000000000000000000000000000000";
    /**
     * Only the first six bytes of this eight-byte target are copied, because the two-array
     * constructor accepts a target of length 6 or 8.
     */
    private static final byte[] LIFX_BROADCAST_TARGET = new byte[8];
    private static final byte[] LIFX_BROADCAST_SITE = new byte[6];
    /**
     * NULL and the three DEFAULT IDs are built the same way, so they are equal to one another
     * under equals.
     */
    public static final LUID NULL = new LUID();
    public static final LUID DEFAULT_USER_ID = new LUID();
    public static final LUID DEFAULT_GROUP_ID = new LUID();
    public static final LUID DEFAULT_LOCATION_ID = new LUID();
    /**
     * Byte 0 becomes 0x02 and bytes 7 to 9 stay zero, so BROADCAST passes isDeviceLUID.
     */
    public static final LUID BROADCAST = new LUID(LIFX_BROADCAST_TARGET, LIFX_BROADCAST_SITE);
    private String mHexString;
    private long mLongId;

    /**
     * Copies both fields so the cached long stays in step with the hex text; this lets code in the
     * package change a LUID in place.
     */
    final void setTo(LUID id) {
        mHexString = id.mHexString;
        mLongId = id.mLongId;
    }

    public static ArrayList<String> toStrings(Collection<LUID> ids) {
        ArrayList<String> strings = new ArrayList<>(ids.size());
        for (LUID id: ids) strings.add(id.toString());
        return strings;
    }

    public static ArrayList<LUID> fromStrings(Collection<String> strings) {
        ArrayList<LUID> ids = new ArrayList<>(strings.size());
        for (String string: strings) ids.add(new LUID(string));
        return ids;
    }

    /**
     * The caller must pass 12 hex characters: "02" plus 12 plus the 18-character suffix gives the
     * 32 that the string constructor requires, and any other length yields NULL_HEX_LUID. The
     * serial lands in bytes 1 to 6 and the suffix leaves bytes 7 to 9 zero, so the result is a
     * device ID.
     */
    public static LUID createDeviceLUIDWithDefaultSiteID(String serialNumber) {
        String hexId = String.format("02%s0000004c4946585632", serialNumber);
        return new LUID(hexId);
    }

    public static LUID createUniqueLUID() {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Math.random is in [0,1), so the product is 0 to 255 before the cast folds 128 to 255
            // into negative bytes.
            bytes[i] = (byte) (Math.random() * 0x100);
        }
        return new LUID(bytes);
    }

    LUID(byte[] bytes) {
        if ((bytes != null) && (bytes.length == 16)) {
            mHexString = bytesToHex(bytes);
        } else {
            mHexString = NULL_HEX_LUID;
        }
        mLongId = makeLongId(mHexString);
    }

    public LUID() {
        this(new byte[16]);
    }

    /**
     * Layout: byte 0 is 0x02, bytes 1 to 6 hold the target, bytes 7 to 9 are zero and bytes 10 to
     * 15 hold the site.
     */
    public LUID(byte[] target, byte[] site) {
        if (((target != null) && (site != null)) &&
            (site.length == 6 &&
            ((target.length == 6) || (target.length == 8)))) {
            byte[] bytes = new byte[16];
            bytes[0] = 0x02;
            System.arraycopy(target, 0, bytes, 1, 6);
            System.arraycopy(site, 0, bytes, 10, 6);
            mHexString = bytesToHex(bytes);
        } else {
            mHexString = NULL_HEX_LUID;
        }
        mLongId = makeLongId(mHexString);
    }

    public LUID(String hexString) {
        // A 36-character value is taken as the dashed 8-4-4-4-12 form and its dashes are dropped.
        // Otherwise the text is stored as given, including its letter case.
        if ((hexString != null) && ((hexString.length() == 32) || (hexString.length() == 36))) {
            if (hexString.length() == 36) {
                StringTokenizer tokenizer = new StringTokenizer(hexString, "-");
                StringBuilder tokenizerHexString = new StringBuilder();
                while (tokenizer.hasMoreTokens()) {
                    tokenizerHexString.append(tokenizer.nextToken());
                }
                mHexString = tokenizerHexString.toString();
            } else {
                mHexString = hexString;
            }
        } else {
            mHexString = NULL_HEX_LUID;
        }
        mLongId = makeLongId(mHexString);
    }

    @Override
    public final int hashCode() {
        if (!isDeviceLUID()) {
            return mHexString.hashCode();
        } else {
            // Characters 1 to 6 are the low nibble of byte 0 and most of the target, so device IDs
            // with equal targets hash alike whatever their sites, matching equals.
            return mHexString.substring(1, 7).toLowerCase(Locale.ROOT).hashCode();
        }
    }

    /**
     * Unlike equals, this compares the full text, site included, and is case-sensitive.
     */
    public final boolean equalBinaryPaths(LUID other) {
        if (!isDeviceLUID() || !other.isDeviceLUID()) {
            throw new UnsupportedOperationException("Only device IDs can be treated as a Binary Path");
        }
        return mHexString.equals(other.mHexString);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof LUID))
            return false;
        else {
            // Two device IDs that differ only in their site are equal here.
            if (isDeviceLUID() && ((LUID) o).isDeviceLUID()) {
                return Arrays.equals(getTarget(), ((LUID) o).getTarget());
            }
            else return mHexString.equals(((LUID) o).mHexString);
        }
    }

    public final boolean equalTargets(LUID other) {
        // When the IDs are not equal and either one is not a device ID, getTarget throws
        // UnsupportedOperationException.
        return (other != null) && (equals(other) || Arrays.equals(getTarget(),other.getTarget()));
    }

    public final long getSource() {
        // Parses the seven hex characters at indices 2 to 8.
        return Long.parseLong(mHexString.substring(2, 9), 16);
    }

    @Override
    public final String toString() {
        return mHexString;
    }

    public final String toStringWithDashes() {
        return mHexString.substring(0, 8) + "-" + mHexString.substring(8, 12) + "-" +
                mHexString.substring(12, 16) + "-" + mHexString.substring(16, 20) + "-" +
                mHexString.substring(20, 32);
    }

    public final byte[] toBytes() {
        return hexToBytes(mHexString);
    }

    /**
     * The XOR digest is computed once in the constructor, and distinct IDs can share it.
     */
    public final long toLong() {
        return mLongId;
    }

    public final boolean isDeviceLUID() {
        byte[] bytes = hexToBytes(mHexString);
        // Decodes the whole text on every call, so getSite and getTarget each decode it twice.
        return (bytes[0] == 0x02) && (bytes[7] == 0x00) && (bytes[8] == 0x00) && (bytes[9] == 0x00);
    }

    public final byte[] getSite() {
        byte[] bytes = hexToBytes(mHexString);
        if (isDeviceLUID()) {
            byte[] site = new byte[6];
            System.arraycopy(bytes, 10, site, 0, 6);
            return site;
        } else {
            throw new UnsupportedOperationException("Only device IDs have a site ID");
        }
    }

    public final byte[] getTarget() {
        byte[] bytes = hexToBytes(mHexString);
        if (isDeviceLUID()) {
            byte[] target = new byte[6];
            System.arraycopy(bytes, 1, target, 0, 6);
            return target;
        } else {
            throw new UnsupportedOperationException("Only device IDs have a serial number");
        }
    }

    public final String getSerialNumber() {
        if (isDeviceLUID()) {
            // Characters 2 to 13 are the hex text of target bytes 1 to 6.
            return mHexString.substring(2, 14);
        } else {
            throw new UnsupportedOperationException("Only device IDs have a serial number");
        }
    }

    private static long makeLongId(String hexString) {
        long intermediateId = 0;
        // Each 8-character chunk is read as a 32-bit value and XORed in. For 00000001 00000002
        // 00000000 00000000 the result is 3.
        for (int hexPosition = 0; hexPosition < hexString.length(); hexPosition += 8) {
            long firstEight = Long.parseLong(hexString.substring(hexPosition, hexPosition + 8), 16);
            intermediateId ^= firstEight;
        }
        return intermediateId;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        int bytesLength = bytes.length;
        for (int i = 0; i < bytesLength; i++) {
            // With a byte argument, %x formats a negative value as unsigned, so -1 becomes "ff".
            hexString.append(String.format("%02x", bytes[i]));
        }
        return hexString.toString();
    }

    public static byte[] hexToBytes(String hexString) {
        int hexStringLength = hexString.length();
        // Expects an even length. Each pair is high nibble then low, so "a5" gives (10 << 4) + 5 =
        // 165, stored as byte -91.
        byte[] data = new byte[hexStringLength / 2];
        for (int i = 0; i < hexStringLength; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
}
