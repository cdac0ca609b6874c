/*
 * Connects a Google API client with the Wearable API on creation. It runs one of the two modes
 * described on the class once the client is connected and a start command has arrived, whichever
 * of the two happens last. For a sync, it asks LifxService for a Client asynchronously; in
 * onResult it reads each location's scenes from the local SceneManager database into data maps and
 * puts them as one data item. onDestroy releases both the Google client and the scene database.
 */
package com.qualeno.app.wear;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.qualeno.app.scenes.database.SceneCursor;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.lifx.service.ClientResult;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Has two modes, chosen by the start action. offerAction sends an empty offer message to every
 * connected node. Any other start publishes every location's scenes as a data item at
 * /com.qualeno.lifx/scenes. Both modes end in stopSelf.
 */
public class SceneSyncService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PendingResult.ResultCallback {
	public static final String offerAction = SceneSyncService.class.getName() + ".offer";
	GoogleApiClient googleApiClient;
	private SceneManager sceneManager;
	/**
	 * Mode of the latest start command, read again in onConnected when the client was not yet
	 * connected at start.
	 */
	private boolean offerRequested;
	/**
	 * Set by the first start command so that onConnected knows a mode has been chosen, since the
	 * connection may complete before or after onStartCommand.
	 */
	private boolean started;

	@Override
	public void onCreate() {
		super.onCreate();
		sceneManager = new SceneManager(this);
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleApiClient.connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, counts as a sync rather than an offer.
		offerRequested = intent != null && offerAction.equals(intent.getAction());

		// While the client is still connecting, the work is deferred to onConnected.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			if (offerRequested) {
				requestConnectedNodes();
			} else {
				startSceneSync();
			}
		}

		started = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		googleApiClient.disconnect();
		sceneManager.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public final void onConnected(Bundle bundle) {
		if (started) {
			if (offerRequested) {
				requestConnectedNodes();
			} else {
				startSceneSync();
			}
		}
	}

	@Override
	public final void onConnectionSuspended(int cause) {

	}

	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed connection ends the service without syncing or offering.
		stopSelf();
	}

	@Override
	public void onResult(Object result) {
		ClientResult clientResult = (ClientResult) result;

		Client client = clientResult.client;
		// Without a client, or if the Google client has disconnected in the meantime, nothing is
		// published, but the service still stops below.
		if (client != null) {
			if (null != googleApiClient && googleApiClient.isConnected()) {
				SceneCursor sceneCursor = null;

				try {
					List<Location> locations = client.getLocations();
					ArrayList<DataMap> locationMaps = new ArrayList<>(locations.size() - 1);
					for (Location location : locations) {
						// The default location is left out of the published list.
						if (LUID.DEFAULT_LOCATION_ID.equals(location.getID())) {
							continue;
						}
						DataMap locationMap = new DataMap();

						sceneCursor = sceneManager.findSceneCursorByLocation(location.getID());

						long sceneIds[] = new long[sceneCursor.getCount()];
						ArrayList<String> sceneNames = new ArrayList<>(sceneCursor.getCount());
						// Both arrays are filled in cursor order, so sceneIds[i] and the i-th
						// entry of sceneNames describe the same scene; for a location with 3
						// scenes, i runs from 0 to 2.
						for(int i = 0; sceneCursor.moveToNext(); ++i) {
							sceneIds[i] = sceneCursor.getId();
							sceneNames.add(sceneCursor.getName());
						}
						locationMap.putLongArray("com.qualeno.lifx.ids", sceneIds);
						locationMap.putStringArrayList("com.qualeno.lifx.labels", sceneNames);
						locationMap.putString("com.qualeno.lifx.id", location.getID().toString());
						locationMap.putString("com.qualeno.lifx.label", DisplayUtil.getLocationDisplayName(this, location));

						sceneCursor.close();
						// Nulled after closing, so the finally block only closes a cursor left
						// open by an exception part way through a location.
						sceneCursor = null;

						locationMaps.add(locationMap);
					}

					PutDataMapRequest scenesMapRequest = PutDataMapRequest.create("/com.qualeno.lifx/scenes");
					DataMap scenesMap = scenesMapRequest.getDataMap();
					scenesMap.putDataMapArrayList("com.qualeno.lifx.locations", locationMaps);
					// The Data Layer only reports a change when an item's contents differ, so the
					// timestamp makes each sync visible to the wear side even when the scenes are
					// unchanged.
					scenesMap.putLong("timestamp", System.currentTimeMillis());
					Wearable.DataApi.putDataItem(googleApiClient, scenesMapRequest.asPutDataRequest());
				} finally {
					if (sceneCursor != null) {
						sceneCursor.close();
					}
				}
			}
		}

		Timber.d("Finished scene sync");
		stopSelf();
	}

	private void requestConnectedNodes() {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback() {
				@Override
				public final void onResult(Result result) {
					List<Node> connectedNodes = ((NodeApi.GetConnectedNodesResult) result).getNodes();
					for (Node node : connectedNodes) {
						String nodeId = node.getId();
						// The offer carries no payload; the path alone signals it.
						Wearable.MessageApi.sendMessage(googleApiClient, nodeId, "/com.qualeno.lifx/offer", new byte[0]);
					}
					// Called after every connected node has been sent its message, which ends the
					// offer mode.
					stopSelf();
				}
			});
		}
	}

	private void startSceneSync() {
		Timber.d("Starting scene sync");
		// The client arrives asynchronously in onResult, which publishes the scenes and then stops
		// the service.
		LifxService.fetchClient(this).setResultCallback(this);
	}

}
