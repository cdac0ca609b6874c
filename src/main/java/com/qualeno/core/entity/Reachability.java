/*
 * Immutable record of whether a device can be reached over the LAN, over the cloud, or at all,
 * with the overall flag derived so that either path counts as reachable.
 */
package com.qualeno.core.entity;

public class Reachability {


    private final boolean mIsReachableViaCloud;
    private final boolean mIsReachableViaLAN;
    private final boolean mIsReachable;


    public Reachability() {
        mIsReachableViaLAN = false;
        mIsReachableViaCloud = false;
        mIsReachable = false;
    }

    public Reachability(boolean isReachableViaLAN, boolean isReachableViaCloud, boolean isReachable) {
        mIsReachableViaLAN = isReachableViaLAN;
        mIsReachableViaCloud = isReachableViaCloud;
        // The overall flag is the OR of all three inputs, so (true, false, false) yields
        // isReachable true even though the third argument was false.
        mIsReachable = (isReachableViaLAN || isReachableViaCloud || isReachable);
    }

    public boolean isReachableViaCloud() {
        return mIsReachableViaCloud;
    }

    public boolean isReachableViaLAN() {
        return mIsReachableViaLAN;
    }

    public boolean isReachable() {
        return mIsReachable;
    }

    public String toString() {
        return String.format("Reachability: %b (LAN - %b, Cloud - %b)", mIsReachable, mIsReachableViaLAN, mIsReachableViaCloud);
    }

    @Override
    public boolean equals(Object obj) {

        boolean ret = false;

        if (obj != null && obj instanceof Reachability) {
            final Reachability compareReachability = (Reachability)obj;
            if (isReachableViaCloud() == compareReachability.isReachableViaCloud()
                    && isReachableViaLAN() == compareReachability.isReachableViaLAN()
                    && isReachable() == compareReachability.isReachable()) {
                ret = true;
            }
        }

        return ret;

    }

    @Override
    public int hashCode() {
        // Folds the same three flags that equals compares; LAN true, cloud false and overall true
        // give 0, then 31*0+1 = 1, then 31*1+1 = 32.
        int result = mIsReachableViaCloud ? 1 : 0;
        result = 31 * result + (mIsReachableViaLAN ? 1 : 0);
        result = 31 * result + (mIsReachable ? 1 : 0);
        return result;
    }
}
