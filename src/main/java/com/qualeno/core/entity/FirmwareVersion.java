/*
 * Represents a firmware version as major, minor and an optional build timestamp, ordered by those
 * three values in that sequence. Both static compare overloads, compareTo and equals reach the
 * six-argument compare, so ordering and equality agree; hashCode is built from the same three
 * fields.
 */
package com.qualeno.core.entity;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

public class FirmwareVersion implements Comparable<FirmwareVersion> {

    private int mMajor = 0;
    private int mMinor = 0;
    /**
     * Stays zero for versions built from major and minor only, including every version produced by
     * fromString.
     */
    private long mBuildTimestamp = 0;

    public FirmwareVersion(int major, int minor) {

        mMajor = major;
        mMinor = minor;
        mBuildTimestamp = 0;

    }

    public FirmwareVersion(int major, int minor, long buildTimestamp) {

        mMajor = major;
        mMinor = minor;
        mBuildTimestamp = buildTimestamp;

    }

    /**
     * Reads the first two dot-separated tokens as major and minor and ignores the rest, so
     * "2.14.7" yields 2.14 with timestamp 0. A null string or one with fewer than two tokens
     * returns null, while a non-numeric token such as "2.x" raises InvalidParameterException.
     */
    public static FirmwareVersion fromString(String versionString) {

        FirmwareVersion version = null;

        if (versionString != null) {

            StringTokenizer tokenizer = new StringTokenizer(versionString, ".");

            if (tokenizer.countTokens() >= 2) {

                try {
                    int major = Integer.parseInt(tokenizer.nextToken());
                    int minor = Integer.parseInt(tokenizer.nextToken());
                    version = new FirmwareVersion(major, minor);
                } catch (NumberFormatException e) {
                    throw new InvalidParameterException("Invalid version string format.");
                }

            }

        }

        return version;

    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public long getBuildTimestamp() {
        return mBuildTimestamp;
    }

    /**
     * Compares lexicographically: minor only when majors match, timestamp only when both match.
     * Returns exactly -1, 0 or 1; 1.5 against 1.7 passes the equal majors and yields -1 at the
     * minor test.
     */
    public static int compare(int aMajor, int aMinor, long aBuildTS,
                              int bMajor, int bMinor, long bBuildTS) {

        int result = 1;

        if (aMajor <= bMajor) {

            if (aMajor < bMajor) {
                result = -1;
            }

            else if (aMinor <= bMinor) {

                if (aMinor < bMinor) {
                    result =  -1;
                }

                else if (aBuildTS <= bBuildTS) {

                    if (aBuildTS < bBuildTS) {
                        result = -1;
                    }

                    else {
                        result = 0;
                    }

                }

            }

        }

        return result;

    }

    /**
     * A null ranks after any version: compare(null, v) is 1 and compare(v, null) is -1.
     */
    public static int compare(FirmwareVersion a, FirmwareVersion b) {

        if (a == null && b == null) {
            return 0;
        }

        else if (a == null) {
            return 1;
        }

        else if (b == null) {
            return -1;
        }

        else return compare(a.getMajor(), a.getMinor(), a.getBuildTimestamp(),
                            b.getMajor(), b.getMinor(), b.getBuildTimestamp());

    }

    @Override
    public int compareTo(FirmwareVersion another) {

        // A null argument yields 1.
        if (another == null) {
            return 1;
        }

        else return compare(getMajor(), getMinor(), getBuildTimestamp(),
                            another.getMajor(), another.getMinor(), another.getBuildTimestamp());

    }

    public int compareTo(int major, int minor, long buildTimestamp) {

        return compare(getMajor(), getMinor(), getBuildTimestamp(),
                       major, minor, buildTimestamp);

    }

    @Override
    public int hashCode() {

        // Sums the fields and folds the upper 32 bits into the lower, so 1.2 with timestamp 0
        // hashes to 3; equal versions share all three fields and thus a hash.
        long code = mMajor + mMinor + mBuildTimestamp;

        return (int) (code ^ (code >> 32));

    }

    @Override
    public boolean equals(Object other) {

        boolean equals = false;

        if (other != null) {

            if (other == this) {
                equals = true;
            }

            else if (other instanceof FirmwareVersion) {
                equals = (compare(this, (FirmwareVersion) other) == 0);
            }

        }

        return equals;

    }

    public String toString(boolean includeBuildTimestamp) {

        // Gives "1.2 @ 1234" with the timestamp or "1.2" without it; the plain form is what
        // toString returns.
        return includeBuildTimestamp
               ? String.format("%1$d.%2$d @ %3$d", mMajor, mMinor, mBuildTimestamp)
               : String.format("%1$d.%2$d", mMajor, mMinor);

    }

    @Override
    public String toString() {
        return toString(false);
    }

}
