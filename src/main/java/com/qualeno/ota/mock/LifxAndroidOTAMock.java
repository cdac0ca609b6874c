/*
 * Simulated update runner that moves a status through timed stages on the main thread. doRun
 * copies the target lights, sets DISCOVERING and posts a runnable to a main-looper Handler. That
 * runnable checks the stage once per tick and reposts itself every second while the status is
 * active. A start run ends at COMPLETE after the upload wait, while a finalize run skips that wait
 * and goes through FINALIZING and REBOOTING to UPDATED.
 */
package com.qualeno.ota.mock;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.ota.LifxAndroidOTAUpdater;
import com.qualeno.ota.LifxAndroidOTAUpdater$Status;
import com.qualeno.ota.LifxAndroidOTAUpdater$Status$Stage;

import java.util.ArrayList;
import java.util.List;

public class LifxAndroidOTAMock extends LifxAndroidOTAUpdater
{
    //region Variables

    int _discoverySeconds;
    /**
     * Also the divisor for upload progress; 0 needs no special case, because the stage ends before
     * any division happens.
     */
    int _uploadSeconds;
    int _finalizeSeconds;
    int _rebootSeconds;

    /**
     * Ticks spent in the current stage. It is reset to 0 on each transition and incremented after
     * every active tick, so each new stage is first checked with 1.
     */
    int _currentStageDuration;

    private List<Light> _updatingLights = new ArrayList<>();
    /**
     * Replaced rather than mutated on every change; read by doGetStatus and by the tick runnable.
     */
    LifxAndroidOTAUpdater$Status _status;

    /**
     * Identifies the current run, so ticks posted by an earlier run stop themselves.
     */
    private int _runId;

    //endregion

    //region Construction

    public LifxAndroidOTAMock(AssetManager assetManager, Client client,
                              int discoverySeconds, int uploadSeconds, int finalizeSeconds, int rebootSeconds){
        super(assetManager, client);

        _discoverySeconds = discoverySeconds;
        _uploadSeconds = uploadSeconds;
        _finalizeSeconds = finalizeSeconds;
        _rebootSeconds = rebootSeconds;
    }

    //endregion

    //region States

    @Override
    public void doStartUpdate(List<Light> devices)
    {
        doRun(false, devices);
    }

    @Override
    public List<Light> doGetTargets()
    {
        return _updatingLights;
    }

    @Override
    public LifxAndroidOTAUpdater$Status doGetStatus()
    {
        return _status;
    }

    @Override
    public void doStopUpdate()
    {
        _updatingLights.clear();

        // Keeps the last progress. The pending tick then sees an inactive stage and stops
        // reposting, without needing a new run ID.
        _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.INACTIVE, _status.getProgress());
    }

    @Override
    public void doFinalizeUpdate(List<Light> devices)
    {
        doRun(true, devices);
    }

    private void doRun(boolean isFinalizing, List<Light> devices)
    {
        // A null list copies every legacy light. A supplied list is copied too, so
        // doStopUpdate's clear() leaves the caller's list intact.
        _currentStageDuration = 0;
        final int runId = ++_runId;
        // get lights to be updated
        this._updatingLights = (devices == null) ? new ArrayList<>(_client.getLegacyLights()) : new ArrayList<>(devices);

        // status: discovering
        _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.DISCOVERING, 0.0f);

        // This first notification runs on the caller's thread; every later one comes from the
        // runnable on the main thread.
        notifyListenersStateChanged();

        final Handler handler = new Handler(Looper.getMainLooper());
        // The first tick is posted without delay, so it runs with duration 0 and leaves
        // DISCOVERING at once only if _discoverySeconds is 0.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A tick from an earlier run returns before the switch, so it neither changes the
                // status nor reposts; this stops a quick stop-then-start from running two chains.
                if (runId != _runId)
                {
                    return;
                }

                // handle status
                switch (_status.getStage())
                {
                    case DISCOVERING:
                        // With _discoverySeconds 2, the ticks at durations 0 and 1 pass, and the
                        // tick at 2 switches to UPLOADING about two seconds in, carrying progress
                        // 0.
                        if(_currentStageDuration >= _discoverySeconds)
                        {
                            _currentStageDuration = 0;

                            // status: uploading
                            _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.UPLOADING, _status.getProgress());

                            notifyListenersStateChanged();
                        }
                        break;
                    case UPLOADING:
                        // A finalize run leaves UPLOADING on its first upload tick, one second
                        // after entering it.
                        if(isFinalizing || _currentStageDuration >= _uploadSeconds)
                        {
                            _currentStageDuration = 0;

                            if(isFinalizing)
                            {
                                // status: finalizing
                                _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.FINALIZING, 1.0f);
                            }
                            else
                            {
                                // status: complete
                                _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.COMPLETE, 1.0f);
                            }

                            notifyListenersStateChanged();
                        }
                        else
                        {
                            // With _uploadSeconds 4, the ticks at durations 1, 2 and 3 report
                            // 0.25, 0.5 and 0.75, and the tick at 4 moves to COMPLETE with 1.0.
                            _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.UPLOADING, (float)_currentStageDuration / (float)_uploadSeconds);

                            notifyListenersProgressChanged();
                        }
                        break;
                    case FINALIZING:
                        if(_currentStageDuration >= _finalizeSeconds)
                        {
                            _currentStageDuration = 0;

                            _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.REBOOTING, _status.getProgress());

                            notifyListenersStateChanged();
                        }
                        break;
                    case REBOOTING:
                        if(_currentStageDuration >= _rebootSeconds)
                        {
                            _currentStageDuration = 0;

                            // status: updated
                            _status = new LifxAndroidOTAUpdater$Status(LifxAndroidOTAUpdater$Status$Stage.UPDATED, _status.getProgress());

                            notifyListenersStateChanged();
                        }
                        break;
                    default:
                        // INACTIVE, COMPLETE, UPDATED and ERROR land here; none of them is active,
                        // so no further tick is posted.
                        _currentStageDuration = 0;
                        break;
                }

                // update or run again
                if(_status.isActive())
                {
                    _currentStageDuration++;

                    // Reposts this same runnable; the chain ends when the stage leaves the active
                    // set or the run ID goes stale.
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    //endregion
}
