package com.qualeno.ota;

/**
 * Both callbacks receive the status that getStatus builds at notification time.
 */
public interface LifxAndroidOTAUpdater$LifxAndroidOTAListener
{
    //region States

    void onStageChanged(LifxAndroidOTAUpdater$Status status);

    //endregion

    //region Progress

    void onProgressUpdate(LifxAndroidOTAUpdater$Status status);

    //endregion
}
