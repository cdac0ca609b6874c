/*
 * Registers one circular geofence per geofence scene with Play Services, and fills in scene
 * coordinates from the device position when a scene has none. A start command connects a
 * GoogleApiClient, and once it is connected registerGeofences either registers every fence or, if
 * any row lacks usable coordinates, calls refreshSceneFromLocation. That method uses a fresh fix,
 * storing it and registering again, or turns on location updates that feed back through
 * onLocationChanged. A 60-second Handler timeout writes NaN coordinates and broadcasts a disabled
 * notice with reason 2. The service stops itself when the add request reports its result.
 */
package com.qualeno.app.scenes.geofence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.qualeno.app.scenes.database.GeofenceCursor;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.lifx.beta.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GeofenceService extends Service implements Handler.Callback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    ResultCallback, LocationListener {

  private Handler handler;
  private GoogleApiClient apiClient;

  /**
   * Opened in onCreate and closed in onDestroy; every database call in this service goes through
   * this one instance.
   */
  private SceneManager sceneManager;

  @Override
  public void onResult(Result result) {
    // Called with the outcome of addGeofences, success or not; when there are no fences to add no
    // callback is set, so the service is not stopped this way.
    this.stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new Binder();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    handler = new Handler(this);
    sceneManager = new SceneManager(this);
  }

  @Override
  public void onDestroy() {
    if (apiClient != null) {
      apiClient.disconnect();
    }
    sceneManager.close();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is handled the same as the activate action. If the client exists but is not
    // connected, nothing is done here and registration depends on onConnected.
    if (intent == null || "com.qualeno.app.scenes.geofence.GeofenceService.activate"
        .equals(intent.getAction())) {
      if (apiClient == null) {
        apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addOnConnectionFailedListener(this)
            .addConnectionCallbacks(this)
            .build();
        apiClient.connect();
      } else if (apiClient.isConnected()) {
        setLocationUpdates(false);
        registerGeofences();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private void registerGeofences() {
    // recreate list of scene geofences to track
    List<Geofence> geofences = new ArrayList<Geofence>(1);

    // create and add scene geofence(s) to the list
    boolean invalidFence = false;
    if (sceneManager.hasGeofenceScenes()) {
      GeofenceCursor cursor = null;
      try {
        cursor = sceneManager.getGeofenceCursor();
        while (cursor.moveToNext()) {
          Geofence geofence = null;
          // Coordinates within 0.001 of zero on either axis count as unset, and so do NaN values
          // written by handleMessage, since any comparison with NaN is false; one such row makes
          // invalidFence true.
          boolean validLocation = Math.abs(cursor.getFloat(cursor.latitudeColumnIndex)) > 0.001
              && Math.abs(cursor.getFloat(cursor.longitudeColumnIndex)) > 0.001;
          if (validLocation) {
            // circular 200m region without expiry, for enter and exit transitions
            // The scene id goes in as a decimal string. GeofenceReceiver turns request ids back
            // into scene ids with Long.parseLong.
            double latitude = cursor.getDouble(cursor.latitudeColumnIndex);
            double longitude = cursor.getDouble(cursor.longitudeColumnIndex);
            geofence = new Geofence.Builder()
                .setRequestId(Long.toString(cursor.getLong(cursor.idColumnIndex)))
                .setCircularRegion(latitude, longitude, 200.0F)
                .setExpirationDuration(-1L)
                .setTransitionTypes(3)
                .build();
          }
          if (geofence == null) {
            invalidFence = true;
          } else {
            geofences.add(geofence);
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    // One unset row holds back registration for all scenes until a location is found;
    // refreshSceneFromLocation calls registerGeofences again after storing one.
    if (invalidFence) {
      refreshSceneFromLocation();
    } else {
      // remove the previous geofences for the pending intent, then add the current ones
      Intent gfIntent = new Intent(this, GeofenceReceiver.class);
      PendingIntent pi = PendingIntent
          .getBroadcast(this, 14872, gfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      // Removal runs even when the list is empty, so once no scene has a geofence every fence
      // added under this PendingIntent is cleared; the same request code and intent are needed
      // each time for the removal to match earlier adds.
      LocationServices.GeofencingApi.removeGeofences(apiClient, pi);
      if (!geofences.isEmpty()) {
        com.google.android.gms.common.api.PendingResult<Status> status =
            LocationServices.GeofencingApi.addGeofences(apiClient, geofences, pi);
        status.setResultCallback(this); // ResultCallback
      }
    }
  }

  /**
   * Last fix that passed isLocationFresh, kept between calls so a recent update can be reused
   * without asking the fused provider again.
   */
  private Location lastLocation;

  private void refreshSceneFromLocation() {
    Location location = null;
    if (isLocationFresh(lastLocation)) {
      location = lastLocation;
    } else {
      location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
      if (isLocationFresh(location)) {
        lastLocation = location;
      } else {
        location = null;
      }
    }

    if (location != null) {
      // Cancels a pending 60-second timeout before stopping updates and writing the location, so a
      // late fix does not also trigger the disabled broadcast.
      handler.removeMessages(1);

      setLocationUpdates(false);
      sceneManager.updateGeofenceLocation(location.getLatitude(), location.getLongitude());

      registerGeofences();
    } else {
      // give up after 60s without a usable location
      handler.sendEmptyMessageDelayed(1, 60000L);

      setLocationUpdates(true);
    }
  }

  private static boolean isLocationFresh(Location location) {
    // A fix counts as fresh only if its accuracy is under 100 metres and it is under five minutes
    // old; for example, accuracy 40 with age 120000 ms passes, while accuracy 150 fails.
    return location != null && location.getAccuracy() < 100 &&
        (System.currentTimeMillis() - location.getTime()) < 300000L;
  }

  private boolean locationUpdatesActive;

  private void setLocationUpdates(boolean activate) {
    // The flag makes repeated calls with the same value do nothing, so updates are requested or
    // removed at most once per change.
    if (locationUpdatesActive != activate) {
      if (activate) {
        // 1s interval, expiring after 60s
        LocationRequest locationRequest = LocationRequest.create()
            .setInterval(1000L)
            .setNumUpdates(Integer.MAX_VALUE)
            .setExpirationDuration(60000L);

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
      } else {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
      }
      locationUpdatesActive = activate;
    }
  }

  @Override
  public final void onLocationChanged(Location location) {
    // Stale or inaccurate fixes are ignored; a fresh one is cached and, only while updates are
    // active, triggers another refresh pass.
    if (isLocationFresh(location)) {
      lastLocation = location;
      if (locationUpdatesActive) {
        refreshSceneFromLocation();
      }
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    boolean result = true;
    switch (msg.what) {
      case 1:
        // Storing NaN makes these coordinates count as unset under the check in registerGeofences.
        sceneManager.updateGeofenceLocation(Double.NaN, Double.NaN);

        final Intent intent = new Intent("com.qualeno.app.scenes.geofence.GeofenceService.disabled")
            .putExtra("com.qualeno.app.scenes.geofence.GeofenceService.reason", 2);

        sendBroadcast(intent);
        break;
      default:
        result = false;
    }
    return result;
  }


  @Override
  public final void onConnected(Bundle connectionHint) {
    registerGeofences();
  }

  @Override
  public final void onConnectionSuspended(int cause) {

  }

  @Override
  public final void onConnectionFailed(ConnectionResult result) {
    Timber.e("LocationClient connection failed");
    // Clearing the client lets the next activate command build and connect a new one instead of
    // reusing the failed client.
    apiClient = null;
  }

  public static int getPlayServicesStatus(Context context) {
    int result;
    PackageManager pm = context.getPackageManager();
    // Returns -1 when the device lacks the GPS hardware feature, -2 when Play Services is
    // available but the GPS provider is off, and otherwise the Play Services status code, where
    // ConnectionResult.SUCCESS means both checks passed.
    if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
      result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (result == ConnectionResult.SUCCESS) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          result = -2;
        }
      }
    } else {
      result = -1;
    }

    return result;
  }

  /**
   * Both -1 and -2 from getPlayServicesStatus get the GPS dialog. Other non-zero codes go to
   * GooglePlayServicesUtil.getErrorDialog.
   */
  public static void showPlayServicesError(int status, final Activity activity) {
    switch (status) {
      case -2:
      case -1:
        new AlertDialog.Builder(activity)
            .setMessage(R.string.gps_required_text)
            .setTitle(R.string.gps_required)
            .setPositiveButton(R.string.ok, null)
            .show();
        break;
      case ConnectionResult.SUCCESS:
        // NO-OP
        break;
      default:
        GooglePlayServicesUtil.getErrorDialog(status, activity, 0).show();
        break;
    }
  }
}
