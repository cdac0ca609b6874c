/*
 * Parcelable creator that rebuilds a status from a parcel through the status's package-private
 * parcel constructor, and allocates typed arrays for bulk unparceling.
 */
package com.qualeno.ota;

import android.os.Parcel;
import android.os.Parcelable;

final class LifxAndroidOTAUpdater$Status$1 implements Parcelable.Creator<LifxAndroidOTAUpdater$Status>
{
    //region Creator

    @Override
    public final LifxAndroidOTAUpdater$Status createFromParcel(Parcel source)
    {
        return new LifxAndroidOTAUpdater$Status(source);
    }

    @Override
    public final LifxAndroidOTAUpdater$Status[] newArray(int size)
    {
        return new LifxAndroidOTAUpdater$Status[size];
    }

    //endregion
}
