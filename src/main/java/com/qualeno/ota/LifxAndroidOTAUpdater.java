/*
 * Base class for update runs on lights. Its public methods guard a single _updating flag and hand
 * the real work to five abstract hooks that a subclass supplies. startUpdate and finalizeUpdate
 * act only while no run is flagged, and only stopUpdate clears the flag, so a finished run must be
 * stopped before another can begin. Listeners are kept in a lock-guarded list, and each one is
 * given a status fetched through getStatus.
 */
package com.qualeno.ota;

import android.content.res.AssetManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;

import java.util.ArrayList;
import java.util.List;

public abstract class LifxAndroidOTAUpdater
{
    //region Variables

    public AssetManager _assetManager = null;
    public Client _client = null;

    private boolean _updating = false;
    private final ArrayList<LifxAndroidOTAUpdater$LifxAndroidOTAListener> _listeners = new ArrayList<>();

    //endregion

    //region Construction

    public LifxAndroidOTAUpdater(AssetManager assetManager, Client client)
    {
        _assetManager = assetManager;
        _client = client;
    }

    //endregion

    //region Listeners

    public void addListener(LifxAndroidOTAUpdater$LifxAndroidOTAListener listener)
    {
        // Duplicates are ignored, so a listener registered twice is still notified once per event.
        synchronized (_listeners)
        {
            if (!_listeners.contains(listener))
            {
                _listeners.add(listener);
            }
        }
    }

    public void removeListener(LifxAndroidOTAUpdater$LifxAndroidOTAListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    //endregion

    //region States

    public void startUpdate()
    {
        this.startUpdate(null);
    }

    public void startUpdate(List<Light> devices)
    {
        if (!_updating)
        {
            _updating = true;
            doStartUpdate(devices);
        }
    }

    public List<Light> getTargets()
    {
        // When idle, this returns a new empty list rather than the subclass's list.
        return _updating ? doGetTargets() : new ArrayList<>();
    }

    public LifxAndroidOTAUpdater$Status getStatus()
    {
        LifxAndroidOTAUpdater$Status status;

        if (_updating)
        {
            // The subclass's status has its targets overwritten with the string form of each
            // target light's ID.
            status = doGetStatus();

            List<String> targets = new ArrayList<>();
            for (Light device : doGetTargets())
            {
                targets.add(device.getID().toString());
            }
            status.setTargets(targets);
        }
        else
        {
            // While idle, callers get a fresh INACTIVE status with zero progress, whatever the
            // subclass last held.
            status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.INACTIVE, 0.0f);
        }
        return status;
    }

    public void stopUpdate()
    {
        if (_updating)
        {
            doStopUpdate();
            // The flag is cleared only here; a run that completes or errors leaves it set.
            _updating = false;
        }
    }

    public void finalizeUpdate()
    {
        this.finalizeUpdate(null);
    }

    public void finalizeUpdate(List<Light> devices)
    {
        if (!_updating)
        {
            // Shares the flag with startUpdate, so a start and a finalize cannot overlap without a
            // stopUpdate between them.
            _updating = true;
            doFinalizeUpdate(devices);
        }
    }

    //endregion

    //region Notifications

    public void notifyListenersStateChanged()
    {
        synchronized (_listeners)
        {
            // getStatus is called once per listener. A listener that adds or removes listeners
            // from inside this callback changes the list during iteration and raises
            // ConcurrentModificationException.
            for (LifxAndroidOTAUpdater$LifxAndroidOTAListener listener : _listeners)
            {
                listener.onStageChanged(getStatus());
            }
        }
    }

    public void notifyListenersProgressChanged()
    {
        synchronized (_listeners)
        {
            for (LifxAndroidOTAUpdater$LifxAndroidOTAListener listener : _listeners)
            {
                listener.onProgressUpdate(getStatus());
            }
        }
    }

    //endregion

    //region Abstract

    protected abstract void doStartUpdate(List<Light> devices);

    protected abstract List<Light> doGetTargets();

    protected abstract LifxAndroidOTAUpdater$Status doGetStatus();

    protected abstract void doStopUpdate();

    protected abstract void doFinalizeUpdate(List<Light> devices);

    //endregion
}
