/*
 * Dispatches messages from a paired wear device by their path. Depending on the path, it opens the
 * app on its scenes screen, starts KeepAliveService, starts a full SceneSyncService run, or hands
 * a scene activation or location power change to SceneActivationService. Paths other than these
 * four are logged and then ignored.
 */
package com.qualeno.app.wear;

import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.scenes.SceneActivationService;

import timber.log.Timber;

public class ListenerService extends WearableListenerService {

	@Override
	public final void onMessageReceived(MessageEvent event) {
		super.onMessageReceived(event);
		Timber.d("Received message: %s", event.getPath());
		switch (event.getPath()) {

			case "/com.qualeno.lifx/open":
				Intent openAppIntent = new Intent(this, MainActivity.class);
				openAppIntent.putExtra(MainActivity.EXTRA_SCENES, true);
				// Needed because the activity is started from a service context, which has no task
				// of its own.
				openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(openAppIntent);
				break;

			case "/com.qualeno.lifx/keep_alive":
				startService(new Intent(this, KeepAliveService.class));
				break;

			case "/com.qualeno.lifx/sync":
				// No action is set, so SceneSyncService publishes the scene list rather than
				// sending an offer.
				startService(new Intent(this, SceneSyncService.class));
				break;

			case "/com.qualeno.lifx/activate":
				// Deserializing a data map is going to be the same regardless of scene or location, so get that out of the way
				DataMap data = DataMap.fromByteArray(event.getData());

				// A scene ID means a scene is activated, otherwise the whole location is switched
				if (data.containsKey("com.qualeno.lifx.scene_id")) {
					LifxApplication.getAnalytics(this).track("Applied Scene", "from", "wear");
					// The scene ID is read as a long, the type in which SceneSyncService publishes
					// scene IDs.
					Intent activateSceneIntent = new Intent(this, SceneActivationService.class)
							.setAction("com.qualeno.app.scenes.SceneActivationService.activate")
							.putExtra("com.qualeno.app.scenes.SceneActivationService.scene", data.getLong("com.qualeno.lifx.scene_id"));
					startService(activateSceneIntent);
				} else {
					// A missing flag reads as false, so a request without it switches the location
					// off.
					boolean power = data.getBoolean("com.qualeno.lifx.set_all");
					LifxApplication.getAnalytics(this).track("Turned Lighting Target " + (power ? "On" : "Off"), "target", "Location", "from", "wear");
					Intent groupIntent = new Intent(this, SceneActivationService.class)
							.setAction("com.qualeno.app.scenes.SceneActivationService.activate")
							.putExtra("com.qualeno.app.scenes.SceneActivationService.location", data.getString("com.qualeno.lifx.id"))
							.putExtra("com.qualeno.app.scenes.SceneActivationService.power", power);
					startService(groupIntent);
				}


				break;

		}
	}

}
