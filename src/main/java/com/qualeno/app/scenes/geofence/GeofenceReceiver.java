/*
 * Handles geofence transition broadcasts, which GeofenceService registers through a PendingIntent
 * aimed at this receiver, and maps each fence back to a scene by reading its request id as a scene
 * id. On entry the scene is marked as inside its fence. When SceneManager accepts that change, an
 * analytics event is logged and SceneActivationService is started to activate the scene. On exit
 * the scene is only marked as outside. When the geofence service reports it is not available,
 * stored geofences are cleared and a disabled broadcast with reason 1 is sent. Each branch opens
 * its own SceneManager and closes it in a finally block.
 */
package com.qualeno.app.scenes.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.scenes.SceneActivationService;
import com.qualeno.app.scenes.database.SceneManager;

import timber.log.Timber;

public class GeofenceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    GeofencingEvent gfe = GeofencingEvent.fromIntent(intent);
    // If fromIntent gives null, the broadcast is dropped without any change.
    if (gfe != null) {
      // Fences are read only when there is no error. Any error except GEOFENCE_NOT_AVAILABLE is ignored.
      if (gfe.hasError()) {
        if (gfe.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
          // Geofence service is not available now
          final SceneManager sceneManager = new SceneManager(context);
          try {
            sceneManager.clearGeofences();
          } finally {
            sceneManager.close();
          }

          context.sendBroadcast(new Intent("com.qualeno.app.scenes.geofence.GeofenceService.disabled")
              .putExtra("com.qualeno.app.scenes.geofence.GeofenceService.reason", 1));
        }
      } else {
        final SceneManager sceneManager = new SceneManager(context);
        try {
          switch (gfe.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
              for (Geofence fence : gfe.getTriggeringGeofences()) {
                try {
                  // Request ids are decimal scene ids, so "42" becomes 42L; a non-numeric id is
                  // logged and skipped without stopping the loop over the other fences.
                  long sceneId = Long.parseLong(fence.getRequestId());
                  // Analytics and activation run only when setInGeofence returns true; a false
                  // result leaves the scene unapplied.
                  if (sceneManager.setInGeofence(sceneId, true)) {
                    LifxApplication.getAnalytics(context).track("Applied Scene", "from", "geofence");

                    context.startService(new Intent(context, SceneActivationService.class)
                        .setAction("com.qualeno.app.scenes.SceneActivationService.activate")
                        .putExtra("com.qualeno.app.scenes.SceneActivationService.scene", sceneId));
                  }
                } catch (NumberFormatException nfe) {
                  Timber.d(nfe, "Unable to parse scene id from geofence id: %s", fence.getRequestId());
                }
              }
              break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
              for (Geofence fence : gfe.getTriggeringGeofences()) {
                try {
                  sceneManager.setInGeofence(Long.parseLong(fence.getRequestId()), false);
                } catch (NumberFormatException nfe) {
                  Timber.d(nfe, "Unable to parse scene id from geofence id: %s", fence.getRequestId());
                }
              }
              break;
            default:
              // ignore
          }
        } finally {
          sceneManager.close();
        }
      }
    }
  }
}
