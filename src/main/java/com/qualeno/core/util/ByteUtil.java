/*
 * Static byte-array helpers that keep no state: hex conversion is passed on to LUID, and the rest
 * are a zero check, null-aware equality and a SHA-256 digest.
 */
package com.qualeno.core.util;

import com.qualeno.core.entity.LUID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class ByteUtil {

    private ByteUtil() {
    }

    public static String convertByteArrayToHexString(byte[] bytes) {
        return LUID.bytesToHex(bytes);
    }

    public static byte[] convertHexStringToByteArray(String hexString) {
        return LUID.hexToBytes(hexString);
    }

    /**
     * True for null, empty or all-zero arrays: a zero target addresses no one device.
     */
    public static boolean isArrayEmpty(byte[] bytes) {
        // A null array skips the loop and returns true, and so does {0, 0}; {0, 7} returns false
        // at its second byte.
        if (bytes != null) {
            for (byte b : bytes) {
                if (b != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean areByteArraysEqual(byte[] a, byte[] b) {
        // Two nulls compare equal; one null against an array does not.
        return Arrays.equals(a, b);
    }

    public static byte[] getSha256OfByteArray(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; it is wrapped
            // unchecked to keep the signature plain.
            throw new IllegalStateException(e);
        }
    }
}
