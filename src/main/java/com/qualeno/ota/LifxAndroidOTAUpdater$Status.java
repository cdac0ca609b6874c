/*
 * Snapshot of an update run: its stage, its fractional progress, the string IDs of the targeted
 * lights and an optional per-device status array. The updater fills in the target list through
 * setTargets after it obtains a snapshot, and two helpers classify the stage. Parceling writes
 * progress, stage and targets in that order, and the parcel constructor must read them back in the
 * same order.
 */
package com.qualeno.ota;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LifxAndroidOTAUpdater$Status implements Parcelable
{
    //region Variables

    private float _progress;
    private LifxAndroidOTAUpdater$Status$Stage _stage;
    private List<String> _targets;
    private LifxAndroidOTADeviceStatus[] _devices;

    //endregion

    //region Construction

    public LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage stage, float progress, LifxAndroidOTADeviceStatus[] devices)
    {
        this._progress = progress;
        this._stage = stage;
        this._targets = new ArrayList<>();
        this._devices = devices;
    }

    /**
     * Leaves the device array null, so getDeviceStatus returns null for snapshots built this way.
     */
    public LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage stage, float progress)
    {
        this._progress = progress;
        this._stage = stage;
        this._targets = new ArrayList<>();
    }

    /**
     * Defaults: INACTIVE stage, zero progress, empty target list.
     */
    private LifxAndroidOTAUpdater$Status()
    {
        this._progress = 0f;
        this._stage = LifxAndroidOTAUpdater$Status$Stage.INACTIVE;
        this._targets = new ArrayList<>();
    }

    LifxAndroidOTAUpdater$Status(Parcel source)
    {
        _progress = source.readFloat();
        // readValue restores the enum stored by writeValue; the class loader lets the parcel
        // resolve the enum type.
        _stage = (LifxAndroidOTAUpdater$Status$Stage) source.readValue(LifxAndroidOTAUpdater$Status$Stage.class.getClassLoader());
        _targets = source.createStringArrayList();
    }

    //endregion

    //region Overrides

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeFloat(_progress);
        dest.writeValue(_stage);
        dest.writeStringList(_targets);
    }

    //endregion

    //region Utilities

    public boolean isActive()
    {
        // True only for DISCOVERING, UPLOADING, FINALIZING and REBOOTING; the mock keeps ticking
        // while this holds.
        return _stage != LifxAndroidOTAUpdater$Status$Stage.ERROR && _stage != LifxAndroidOTAUpdater$Status$Stage.INACTIVE
                && _stage != LifxAndroidOTAUpdater$Status$Stage.COMPLETE && _stage != LifxAndroidOTAUpdater$Status$Stage.UPDATED;
    }

    public boolean isFinalizable()
    {
        // For INACTIVE, progress 0.995 qualifies and 0.98 does not; COMPLETE qualifies regardless
        // of progress.
        return (_stage == LifxAndroidOTAUpdater$Status$Stage.INACTIVE && this.getProgress() >= 0.99f)
                || _stage == LifxAndroidOTAUpdater$Status$Stage.COMPLETE;
    }

    //endregion


    //region Access

    public float getProgress()
    {
        return _progress;
    }

    public List<String> getTargets()
    {
        // Returns the internal list itself, so changes made by the caller affect this snapshot.
        return _targets;
    }

    public LifxAndroidOTAUpdater$Status$Stage getStage()
    {
        return _stage;
    }

    public LifxAndroidOTADeviceStatus[] getDeviceStatus() { return _devices;}

    //endregion


    //region Update

    protected void setTargets(Collection<String> targets)
    {
        // Copies the collection, so later changes to the caller's collection do not reach this
        // snapshot.
        this._targets = new ArrayList<>(targets);
    }

    //endregion

    //region Creator

    public static final Parcelable.Creator<LifxAndroidOTAUpdater$Status> CREATOR =
            new LifxAndroidOTAUpdater$Status$1();

    //endregion
}
