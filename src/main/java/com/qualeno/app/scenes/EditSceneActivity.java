/*
 * Lets the user create a scene or edit an existing one for a single location. A scene id extra
 * switches to edit mode; without it, any lights passed in are preselected. Once LifxService binds,
 * the location's groups and lights are listed below a header holding SceneInformationFragment, and
 * LightSelectionManager tracks which lights are picked; in edit mode the list is display-only and
 * a delete footer is shown. The done action checks the selection and the name, asks for
 * confirmation when SceneManager finds other scenes with pending alarms, and then calls saveScene.
 * The service is bound in onResume and unbound in onPause.
 */
package com.qualeno.app.scenes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.list.FlatLightsListAdapter;
import com.qualeno.app.list.LightSelectionManager;
import com.qualeno.app.scenes.database.SceneCursor;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.app.scenes.geofence.GeofenceService;
import com.qualeno.app.util.DialogPrompts;
import com.qualeno.app.util.DisplayOnlyListAdapter;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public class EditSceneActivity extends ListActivity
        implements AbsListView.OnScrollListener, SceneInformationFragment.Callbacks,
        EntityUpdateReceiver.OnEntityUpdatedListener, LifxService.OnBindListener {
    private static final String TAG = EditSceneActivity.class.getName();
    /**
     * Intent extra keys, each prefixed with the class name: the scene id as a long, the location
     * LUID as a string, and the light ids as a string array. EXTRA_LIGHTS is also the key for the
     * saved selection in the instance-state bundle.
     */
    public static final String
            EXTRA_SCENE_ID = TAG + ".scene_id",
            EXTRA_LOCATION = TAG + ".location",
            EXTRA_LIGHTS = TAG + ".lights";

    SceneManager sceneManager;
    Client client;
    /**
     * Id of the scene being edited, or Long.MIN_VALUE when a new scene is being created. getCursor
     * reads it, and it keeps this scene out of its own alarm conflicts.
     */
    long sceneId;

    private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);
    private LightSelectionManager selectionManager = new LightSelectionManager();
    private FlatLightsListAdapter lightsAdapter;
    private LUID locationId;
    private View allLightsHeader;
    /**
     * True when a real scene id arrived; it decides between the edit and create paths in onCreate,
     * setListAdapter and saveScene.
     */
    private boolean editing;

    /**
     * Ids taken from EXTRA_LIGHTS; the list is empty when the extra is absent and is used only as
     * the starting selection for a new scene.
     */
    private List<String> lightIds;

    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.setupActivity(this);

        sceneManager = new SceneManager(this);

        setContentView(R.layout.activity_scene);

        // A missing extra, or one the LUID constructor rejects with these exceptions, is rethrown
        // as IllegalArgumentException, so starting the activity without EXTRA_LOCATION fails at
        // once with a clear message.
        try {
            locationId = new LUID(getIntent().getStringExtra(EXTRA_LOCATION));
        } catch (NoSuchElementException | NullPointerException e) {
            throw new IllegalArgumentException(String.format(
                    "%1$s must have a location LUID in %1$s.EXTRA_LOCATION", EditSceneActivity.class.getSimpleName()), e);
        }
        lightIds = new ArrayList<>();

        if (getIntent().hasExtra(EXTRA_LIGHTS)) {
            for (String id : getIntent().getStringArrayExtra(EXTRA_LIGHTS)) {
                lightIds.add(id);
            }
        }

        final ListView listView = getListView();
        listView.setOnScrollListener(this);

        // Long.MIN_VALUE marks the absence of a scene id, so any other value puts the activity
        // into edit mode.
        sceneId = getIntent().getLongExtra(EXTRA_SCENE_ID, Long.MIN_VALUE);

        editing = sceneId != Long.MIN_VALUE;

        if (editing) {
            setTitle(R.string.scene_edit);
            // An existing scene starts with its stored lights selected; onRestoreInstanceState may
            // later replace this selection.
            selectionManager.pendingLightIds = sceneManager.getLightIds(sceneId);

            View deleteFooter = getLayoutInflater().inflate(R.layout.list_footer_scene_delete, listView, false);
            // The footer is added as not selectable, so taps on it do not reach onListItemClick.
            listView.addFooterView(deleteFooter, null, false);
        } else {
            selectionManager.pendingLightIds = lightIds;

            setTitle(R.string.scene_new);
        }

        View header = getLayoutInflater().inflate(R.layout.list_header_scene_info, listView, false);
        // This header is added here, before allLightsHeader is added in onServiceBound, so it
        // stays first in the list.
        listView.addHeaderView(header, null, false);

        // Binds the delete button's click to deleteScene when that view is found.
        ButterKnife.inject(this);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // The instanceof check keeps an adapter that is already wrapped from being wrapped twice.
        // New scenes keep the adapter interactive so that lights can be toggled.
        if (editing && !(adapter instanceof DisplayOnlyListAdapter)) {
            //Make the adapter read-only while editing
            adapter = new DisplayOnlyListAdapter(adapter);
        }

        super.setListAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the SceneManager opened in onCreate; nothing may use it after this point.
        sceneManager.close();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Replaces the selection set up in onCreate with the one saved in onSaveInstanceState, so
        // a recreated activity keeps the user's picks rather than the stored or passed-in lights.
        selectionManager.pendingLightIds = savedInstanceState.getStringArrayList(EXTRA_LIGHTS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current selection as light id strings under EXTRA_LIGHTS; an empty selection
        // saves an empty list.
        Collection<Light> selectedLights = selectionManager.selectedLights;
        ArrayList<String> lightIds = new ArrayList<>(selectedLights.size());
        for (Light light : selectedLights) {
            lightIds.add(light.getID().toString());
        }
        outState.putStringArrayList(EXTRA_LIGHTS, lightIds);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding happens on every resume, so the client, the adapter and the selection binding
        // are rebuilt each time the activity returns to the foreground.
        serviceConnection = LifxService.bind(this, this);
        entityUpdateReceiver.register(this);
    }

    @Override
    protected void onPause() {
        entityUpdateReceiver.unregister(this);
        // Pairs with the bind in onResume, which replaces serviceConnection each time.
        unbindService(serviceConnection);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_scene, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_done: {
                // A new scene needs at least one selected light. Edits skip this check, and their
                // save does not pass the selection at all.
                if (!editing && selectionManager.selectedLights.size() == 0) {
                    Toast.makeText(this, R.string.scene_creation_no_lights_selected, Toast.LENGTH_SHORT).show();
                } else {
                    SceneInformationFragment infoFragment = getInfoFragment();
                    boolean validated = true;
                    // An empty name blocks saving, and no dialog or save follows.
                    if (infoFragment.getSceneName().length() == 0) {
                        Toast.makeText(infoFragment.getActivity(), R.string.scene_creation_no_name_entered, Toast.LENGTH_SHORT).show();
                        validated = false;
                    }
                    if (validated) {
                        if (infoFragment.alarmEnabled.isChecked()) {
                            // Conflicts are looked up only when this scene has its alarm enabled;
                            // any conflicting scene makes the dialog appear before saving.
                            final List<Long> conflictingScenes = findConflictingAlarmScenes();
                            if (conflictingScenes.size() > 0) {
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.alarm_existing_title)
                                        .setMessage(R.string.alarm_existing_message)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // On yes, each conflicting scene is passed to
                                                // activateScene before this scene is saved. The no
                                                // button has no listener, so it only closes the
                                                // dialog and nothing is saved.
                                                for (long conflictingScene : conflictingScenes) {
                                                    sceneManager.activateScene(client, conflictingScene);
                                                }
                                                saveScene();
                                            }
                                        })
                                        .setNegativeButton(R.string.no, null)
                                        .show();
                            } else {
                                saveScene();
                            }
                        } else {
                            saveScene();
                        }
                    }
                }
                break;
            }
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public final void onEntitiesUpdated(Collection<LUID> ids) {
        // The adapter exists only after the first service bind, so updates that arrive earlier are
        // dropped.
        if (lightsAdapter != null) {
            lightsAdapter.onEntitiesUpdated(ids);
        }
    }

    @Override
    public void onServiceBound(LifxService service) {
        client = service.client;
        ListView listView = getListView();

        // onServiceBound runs after every resume, so the all-lights header is inflated and added
        // only the first time. It carries the Location as its data and is selectable only when
        // creating a scene.
        if (allLightsHeader == null) {
            allLightsHeader = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_header_scene_all, listView, false);
            listView.addHeaderView(allLightsHeader, client.getLocation(locationId), !editing);
        }

        // Each bind builds a fresh adapter on the new client. setListAdapter wraps it as
        // display-only in edit mode, and the selection manager is then rebound to it.
        lightsAdapter = new FlatLightsListAdapter(client, locationId, R.layout.list_item_scene_group, R.layout.list_item_scene_light, new DisplayUtil.AlphabeticEntityComparator(this));
        setListAdapter(lightsAdapter);

        selectionManager.bind(client, listView, lightsAdapter);
    }

    @Override
    public void onServiceUnbound() {
        // deleteScene and the message step in saveScene both check for this null client before
        // using it.
        client = null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The position includes the header rows and is passed to toggleItem unchanged.
        getInfoFragment().hideKeyboard();

        selectionManager.toggleItem(l, position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //Empty
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Acts only when the last item is visible. The keyboard is hidden unless the list also
        // sits at its very top with the first child flush at 0, which happens when everything fits
        // without scrolling. For example, first 0, visible 6, total 6 with top 0 keeps the
        // keyboard open, while first 4, visible 6, total 10 hides it.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            SceneInformationFragment infoFragment = getInfoFragment();
            if (infoFragment != null && !(
                    firstVisibleItem == 0 &&
                            totalItemCount > 0 &&
                            view.getChildAt(0).getTop() == 0)) {
                infoFragment.hideKeyboard();
            }
        }
    }

    /**
     * Called by the delete button, and it does nothing while no client is bound. The activity
     * finishes only when the user confirms and SceneManager reports that the delete succeeded.
     */
    void deleteScene() {
        if (client != null) {
            DialogPrompts.showConfirmDialog(this, R.string.scene_delete, R.string.scene_delete_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE && sceneManager.deleteScene(client, sceneId)) {
                        finish();
                    }
                }
            });
        }
    }

    private SceneInformationFragment getInfoFragment() {
        // Finds the fragment placed in the info header by its container id. onScroll checks the
        // result for null, but the other callers use it directly.
        return (SceneInformationFragment) getFragmentManager().findFragmentById(R.id.header_frame);
    }

    /**
     * Collects the ids of scenes that findAlarmScenes returns for this location and selection and
     * that still have a pending alarm, skipping the scene being edited. The cursor is closed in
     * finally even if iteration throws.
     */
    private List<Long> findConflictingAlarmScenes() {
        List<Long> conflictingScenes = new ArrayList<>();
        SceneCursor cursor = null;
        try {
            cursor = sceneManager.findAlarmScenes(locationId, selectionManager.selectedLights);
            while (cursor.moveToNext()) {
                long id = cursor.getId();
                if (id != sceneId && cursor.isAlarmPending()) {
                    conflictingScenes.add(id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conflictingScenes;
    }

    final void saveScene() {
        final SceneInformationFragment infoFragment = getInfoFragment();
        // A local copy shadows the field, so the id returned by saveScene can be checked without
        // overwriting this.sceneId.
        long sceneId = this.sceneId;
        boolean wasAlarm = false;
        // Captured before saving, so that turning off the last geofence scene still reaches
        // GeofenceService below.
        final boolean hadGeofences = sceneManager.hasGeofenceScenes();
        boolean enableGeofence = infoFragment.geofenceEnabled.isChecked();
        if (enableGeofence) {
            // Any status other than 0 turns the geofence off for this save and shows the user an
            // error toast.
            if (GeofenceService.getPlayServicesStatus(this) != 0) {
                enableGeofence = false;
                Toast.makeText(this, R.string.scene_error_geofence, Toast.LENGTH_SHORT).show();
            }
        }
        if (editing) {
            SceneCursor cursor = null;
            try {
                cursor = sceneManager.querySceneById(sceneId);
                // Records whether the stored scene had a pending alarm before this save; it is
                // false when no row is found. It is compared later to decide whether messages must
                // be sent.
                wasAlarm = cursor.moveToFirst() && cursor.isAlarmPending();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The edit path passes no location or lights, so only the name, alarm and geofence
            // settings are written.
            sceneId = sceneManager.saveScene(sceneId, infoFragment.getSceneName(), infoFragment.alarmEnabled.isChecked(),
                    infoFragment.alarmStartMillis, infoFragment.alarmFadeMillis, enableGeofence);
            LifxApplication.getAnalytics(this).trackEntity("Edited Scene", null,
                    "geofence", enableGeofence, "alarm", infoFragment.alarmEnabled.isChecked());
        } else {
            Collection<Light> lightIds = selectionManager.selectedLights;
            // Passes the same Long.MIN_VALUE marker as the id, together with the location and the
            // selected lights.
            sceneId = sceneManager.saveScene(Long.MIN_VALUE, infoFragment.getSceneName(),
                    locationId, lightIds, infoFragment.alarmEnabled.isChecked(),
                    infoFragment.alarmStartMillis, infoFragment.alarmFadeMillis, enableGeofence);
            LifxApplication.getAnalytics(this).trackEntity("Created Scene", null,
                    "num_included", lightIds.size(), "geofence", enableGeofence,
                    "alarm", infoFragment.alarmEnabled.isChecked());
        }

        // This returned id is treated as a failed save: a toast is shown and the activity stays
        // open so the user can try again.
        if (sceneId == -9223372036854775807L) {
            Toast.makeText(this, R.string.scene_error_save, Toast.LENGTH_SHORT).show();
        } else {
            // Messages are sent only when the alarm setting changed. A new scene starts with
            // wasAlarm false, so enabling an alarm on it sends them.
            if (client != null && infoFragment.alarmEnabled.isChecked() != wasAlarm) {
                sceneManager.sendSceneMessages(client, sceneId);
            }
            // Runs when geofence scenes exist after the save or existed before it.
            if (sceneManager.hasGeofenceScenes() || hadGeofences) {
                startService(new Intent(this, GeofenceService.class)
                        .setAction("com.qualeno.app.scenes.geofence.GeofenceService.activate"));
            }
            finish();
        }
    }

    @Override
    public final SceneCursor getCursor() {
        // Queries by the field, so a new scene queries with Long.MIN_VALUE.
        return sceneManager.querySceneById(this.sceneId);
    }

    @Override
    public final String getDefaultSceneName() {
        // Asks SceneManager for the next free name built from the localized default.
        return sceneManager.nextSceneName(getString(R.string.scene_default_name));
    }

    @Override
    public final void onScheduleEvent(EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent event) {
        //Empty
    }
}
