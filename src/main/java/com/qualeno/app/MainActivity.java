/*
 * Runs the signed-in screen: a content frame showing one light, group or location, and a side
 * drawer listing the lights of the current location. onCreate sends the user to welcome or
 * onboarding when cloud config is missing; otherwise it restores location and entity ids from
 * saved state, or from the intent and preferences. onResume binds LifxService. On binding, queued
 * listeners are notified and scheduleLocationCheck starts, driving handler messages 1 (retry every
 * 200 ms) and 2 (forced after 4 s) into showLightsForLocation. That method fills the drawer and
 * calls showEntity for the content frame. The fields currentLocationId, entityId,
 * pendingLocationId and lightsTargetId carry this state between the steps, and onPause unbinds and
 * cancels both messages.
 */
package com.qualeno.app;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.controller.ControlFragment;
import com.qualeno.app.controller.ControlFragment$Callback;
import com.qualeno.app.controller.UpgradeActionProvider;
import com.qualeno.app.edit.EditGroupDialog;
import com.qualeno.app.edit.EditLightDialog;
import com.qualeno.app.edit.EditLocationDialog;
import com.qualeno.app.edit.LocationDialog;
import com.qualeno.app.edit.RenameLocationDialog;
import com.qualeno.app.edit.UnclaimedLightsInGroupDialog;
import com.qualeno.app.list.BulbOwnedByAnotherUserDialogFragment;
import com.qualeno.app.list.LightsListFragment;
import com.qualeno.app.list.OTADialogFragment;
import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.app.util.ActionBarDrawerToggle;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.util.StatusBarColor;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.app.wear.SceneSyncService;
import com.qualeno.core.Client;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.util.GroupUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.hockeyapp.android.UpdateManager;

import timber.log.Timber;

/**
 * The main activity after login. It hosts the control fragment for the selected light, group or
 * location, and a drawer listing the lights of the current location.
 */
public class MainActivity extends Activity implements FragmentManager.OnBackStackChangedListener,
        Handler.Callback, ControlFragment$Callback, EditLocationDialog.Callback, LocationDialog.Callback,
        ActionBarDrawerToggle.Callbacks, LifxService.OnBindListener {
    /**
     * EXTRA_LOCATION_ID and STATE_LOCATION resolve to the same string. One names an intent extra;
     * the other is a key in the saved Bundle and in default preferences.
     */
    private static final String keyPrefix = MainActivity.class.getName();
    public static final String EXTRA_LOCATION_ID = keyPrefix + ".location";
    public static final String EXTRA_SCENES = keyPrefix + ".scenes";
    /**
     * Written to both the instance Bundle and default SharedPreferences, so a fresh launch can
     * reopen the last location and entity.
     */
    private static final String STATE_LOCATION = keyPrefix + ".location";
    private static final String STATE_ENTITY = keyPrefix + ".entity";

    @InjectView(android.R.id.content) View content;
    @InjectView(R.id.draw_layout) public DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    @InjectView(R.id.lights_draw) public ViewGroup lightsDraw;
    private ServiceConnection serviceConnection;
    private LifxService lifxService;
    /**
     * The location whose lights fill the drawer. It is null until showLightsForLocation picks one,
     * and while it is null at creation the drawer stays locked closed.
     */
    public LUID currentLocationId;
    /**
     * The light, group or location in the content frame, set only through showEntity or cleared by
     * onLocationSelected(null).
     */
    private LUID entityId;

    /**
     * A requested location not yet shown. It comes from the intent, preferences or
     * onLocationSelected, and showLightsForLocation consumes and clears it once it returns true.
     */
    private LUID pendingLocationId;
    /**
     * The entity to show when the pending location comes up. If null, the location itself is
     * shown.
     */
    private LUID lightsTargetId;
    /**
     * One-shot flag from EXTRA_SCENES. The first later showEntity with a real entity opens the
     * Smarts tab and clears it.
     */
    private boolean showScenes;

    private StatusBarColor statusBarColor;

    /**
     * Cached platform view ids for the action bar title and subtitle. -1 means not yet looked up;
     * 0 means the platform has none, and styling is then skipped.
     */
    private int actionBarTitleId = -1;
    private int actionBarSubtitleId = -1;
    /**
     * Uses this activity as its callback, so the location-check messages 1 and 2 land in
     * handleMessage on the main thread.
     */
    private final Handler handler = new Handler(this);
    /**
     * Listeners waiting for the service to bind. References are weak so a queued listener is not
     * kept reachable, and every access synchronizes on this collection.
     */
    private final Collection<WeakReference<OnServiceBoundListener>> serviceListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh launch, not on recreation after rotation or process restore: count the
        // launch and let the OTA prompt appear again.
        if (null == savedInstanceState) {
            final Analytics analytics = LifxApplication.getAnalytics(this);
            analytics.track("App Launched", null, new Object[0]);
            OTADialogFragment.allowPrompt();
        }

        // Check to make sure cloud config is available
        if (WelcomeActivity.isCloudConfigMissing(this)) {
            // A reset_password deep link goes to onboarding with the back stack cleared; any other
            // launch goes to welcome. The return skips the layout and drawer setup below.
            final Intent intent;
            final Uri intentData = getIntent().getData();
            if (intentData != null && "reset_password".equals(intentData.getHost())) {
                intent = new Intent(this, OnboardingActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(this, WelcomeActivity.class);
            }
            startActivity(intent);
            finish();
            return;
        }

        // The stored credentials' UUID, when present, becomes the analytics identity for this
        // session.
        final TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(this);
        if (null != credentials) {
            final String uuid = credentials.getUUID();
            if (null != uuid) {
                final Analytics analytics = LifxApplication.getAnalytics(this);
                analytics.identify(uuid);
            }
        }

        ViewUtil.setupWindow(this);

        setContentView(R.layout.activity_main);

        // Must follow setContentView, because it fills content, drawerLayout and lightsDraw from
        // the inflated layout.
        ButterKnife.inject(this);

        // statusBarColor exists only on Lollipop and later, and setActionBarColors reads it only
        // behind the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarColor = new StatusBarColor(getWindow(), getResources().getColor(R.color.lifx_blue_dark));
        }

        // Drawer shadow on the left edge
        final Drawable shadow = drawerLayout.getResources().getDrawable(R.drawable.drawer_shadow_left);
        drawerLayout.setDrawerShadow(shadow, Gravity.LEFT);

        // The toggle is the drawer's listener and also handles the home button in
        // onOptionsItemSelected.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout);
        drawerLayout.setDrawerListener(drawerToggle);

        final FragmentManager fragmentManager = getFragmentManager();

        String entityIdStr = null;
        String locationIdStr = null;

        if (savedInstanceState == null) {
            // Puts a placeholder control fragment in the content frame before any location is
            // known. It runs before showScenes is read, and its NULL_LOCATION_ID target is
            // excluded from the Smarts-tab rule anyway.
            showEntity(ControlFragment.NULL_LOCATION_ID, true);
            final Intent intent = getIntent();
            showScenes = intent.getBooleanExtra(EXTRA_SCENES, false);
            // First, check for a location given to us by the intent that started this activity
            locationIdStr = intent.getStringExtra(EXTRA_LOCATION_ID);
            // A stored entity id is read only on this path. A location given by the intent
            // therefore starts with no target entity and shows the location itself.
            if (locationIdStr == null) {
                // If we didn't get a location ID from the intent, grab the most-recently-used
                // one from preferences.
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(this);
                locationIdStr = preferences.getString(STATE_LOCATION, null);
                entityIdStr = preferences.getString(STATE_ENTITY, null);
                // A stored default location counts as none, so showLightsForLocation later chooses
                // the location with the most lights.
                if (LUID.DEFAULT_LOCATION_ID.toString().equals(locationIdStr)) {
                    locationIdStr = null;
                }
            }
            if (entityIdStr != null) {
                lightsTargetId = new LUID(entityIdStr);
            }
            if (locationIdStr != null) {
                pendingLocationId = new LUID(locationIdStr);
            }
        } else {
            // After recreation the ids go straight into currentLocationId and entityId, not the
            // pending fields. showLightsForLocation then finds nothing pending and returns true
            // without swapping fragments.
            locationIdStr = savedInstanceState.getString(STATE_LOCATION);
            entityIdStr = savedInstanceState.getString(STATE_ENTITY);
            if (locationIdStr != null) {
                currentLocationId = new LUID(locationIdStr);
            }
            if (entityIdStr != null) {
                entityId = new LUID(entityIdStr);
            }
        }

        fragmentManager.addOnBackStackChangedListener(this);

        // The drawer stays shut until a location is shown; showLightsForLocation unlocks it.
        if (currentLocationId == null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lightsDraw);

        // One-shot sizing: the drawer width is the content width minus drawer_margin_min. For
        // example, 1080 px minus a 168 px margin gives 912 px. The listener then removes itself,
        // so later layouts keep that width.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int total = content.getWidth();
                final int max = (int) (total - getResources().getDimension(R.dimen.drawer_margin_min));
                ViewUtil.setWidth(lightsDraw, max);
                // The listener-removal method was renamed in API 16, so older releases call the
                // deprecated name.
                if (Build.VERSION.SDK_INT < 16) {
                    //noinspection deprecation
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // The update checks are matched by UpdateManager.unregister in onPause.
        VariantConfig.startUpdateChecks(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If an id is null its key is simply not written, so preferences keep the previously saved
        // value.
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (currentLocationId != null) {
            outState.putString(STATE_LOCATION, currentLocationId.toString());
            edit.putString(STATE_LOCATION, currentLocationId.toString());
        }
        if (entityId != null) {
            outState.putString(STATE_ENTITY, entityId.toString());
            edit.putString(STATE_ENTITY, entityId.toString());
        }
        // apply writes the preferences asynchronously and does not block the main thread.
        edit.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The extra asks the service to run discovery. The service is started as well as bound, so
        // it keeps running between the unbind in onPause and the next bind.
        startService(new Intent(this, LifxService.class).putExtra("com.qualeno.lifx.service.LifxService.discovery", true));

        startService(new Intent(this, SceneSyncService.class));

        // The returned connection is kept so onPause (or onLogout) can unbind it. Every resume
        // binds again.
        serviceConnection = LifxService.bind(this, this);

        updateActionBar();
    }

    @Override
    protected void onPause() {
        final Analytics analytics = LifxApplication.getAnalytics(this);
        if (analytics.mixpanel != null) {
            analytics.mixpanel.flush();
        }

        // Skipped when onServiceUnbound or onLogout has already cleared the connection, so
        // unbindService is never called twice for one bind.
        if (null != serviceConnection) {
            unbindService(serviceConnection);
            lifxService = null;
            serviceConnection = null;
        }

        // Cancels the location check. Without this, message 1 would keep rescheduling every 200 ms
        // while lifxService is null.
        handler.removeMessages(2);
        handler.removeMessages(1);

        super.onPause();


        UpdateManager.unregister();
    }

    @Override
    public void onBackPressed() {
        // A drawer locked open (by setLightsDrawerOpen(true)) is not closed by back; back then
        // goes to the default handling.
        if (drawerLayout.isDrawerOpen(lightsDraw)
                && drawerLayout.getDrawerLockMode(lightsDraw) != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            drawerLayout.closeDrawer(lightsDraw);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the lights drawer instead of the options menu, respecting
        // both lock modes. The key is consumed even when the lock prevents any change.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(lightsDraw)) {
                // Close lights draw!
                if (drawerLayout.getDrawerLockMode(lightsDraw) != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                    drawerLayout.closeDrawer(lightsDraw);
                }
            } else {
                // Open lights draw!
                if (drawerLayout.getDrawerLockMode(lightsDraw) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    drawerLayout.openDrawer(lightsDraw);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // lightsDraw is checked for null because this can run before the views are usable.
        boolean lightsDrawerOpen = lightsDraw != null && drawerLayout.isDrawerOpen(lightsDraw);

        boolean noDevice = (currentLocationId == null || currentLocationId.equals(LUID.DEFAULT_LOCATION_ID));
        if (!noDevice && !lightsDrawerOpen) {
            MenuItem upgrade = menu.findItem(R.id.action_upgrade);
            if (upgrade != null
                    && upgrade.getActionProvider() instanceof UpgradeActionProvider) {
                UpgradeActionProvider provider = (UpgradeActionProvider) upgrade.getActionProvider();
                provider.isVisible();
            }
        }

        // Visibility follows the drawer: edit and upgrade appear when it is closed, the location
        // picker (action_settings) when it is open, and diagnostics never.
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            final MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                // The edit icon stays visible but is dimmed to alpha 0x40 (about a quarter) for a
                // light owned by another user or for the legacy unconfigured combined group.
                // Tapping it then shows an explanation instead of an editor.
                case R.id.action_edit: {
                    final Client client = lifxService != null ? lifxService.client : null;
                    final LightEntity entity = client != null ? client.getLightEntity(entityId) : null;
                    final Light light = entity != null && entity instanceof Light ? (Light) entity : null;
                    final LightEntity groupEntity = client != null ? client.getLightEntity(entityId) : null;
                    final Group group = (groupEntity != null && groupEntity instanceof Group) ? (Group) groupEntity : null;
                    boolean isDimmed =
                            (light != null && light.hasAnOwner() && !light.isOwnedByUser()) ||
                                    (null != group && group.getID().equals(CurrentNetwork.LEGACY_UNCONFIG_COMBINED_ID));
                    int dim = isDimmed ? 0x40 : 0xFF;
                    item.getIcon().setAlpha(dim);
                    // Edit is hidden only on the default location with the LUID.NULL entity. If
                    // currentLocationId is not the default, entityId is never dereferenced here.
                    boolean mainView = !(LUID.DEFAULT_LOCATION_ID.equals(currentLocationId)
                            && entityId.equals(LUID.NULL));
                    item.setVisible(!lightsDrawerOpen && mainView);
                    break;
                }
                case R.id.action_settings:
                    item.setVisible(lightsDrawerOpen);
                    break;
                case R.id.action_upgrade:
                    item.setVisible(!lightsDrawerOpen);
                    break;
                case R.id.action_diagnostics:
                    item.setVisible(false);
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer only while it is unlocked. In either locked mode the
        // item goes on to the switch below.
        if (drawerLayout.getDrawerLockMode(lightsDraw) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            // The home button toggles the start drawer
            if (drawerToggle.onOptionsItemSelected(item))
                return true;
        }

        switch (item.getItemId()) {
            case R.id.action_diagnostics: {
                startActivity(new Intent(this, DiagnosticsActivity.class));
                return true;
            }
            case R.id.action_settings: {
                // Ask user which location he wants to see
                new LocationDialog().show(getFragmentManager(), "location");
                break;
            }
            case R.id.action_edit: {
                Analytics analytics = LifxApplication.getAnalytics(this);
                analytics.track("Opened Edit", "from", "menu");

                // The edit is counted in analytics even when no editor can open, because the
                // service is not yet bound.
                if (lifxService == null) {
                    break;
                }
                Client client = lifxService.client;
                LightEntity entity = client.getLightEntity(entityId);
                // A light can be edited when it is legacy, unowned or owned by the user. Otherwise
                // a dialog named after its class explains the ownership. A null entity (id not
                // found) matches no branch and nothing opens.
                if (entity instanceof Light) {
                    Light light = (Light) entity;
                    if (light.isLegacy() || !light.hasAnOwner() || light.isOwnedByUser()) {
                        EditLightDialog
                                .newInstance(this, client, currentLocationId, light, true)
                                .show(getFragmentManager(), "edit light");
                    } else {
                        // show alert dialog
                        BulbOwnedByAnotherUserDialogFragment.show(this, light.getClass().getSimpleName());
                    }
                } else if (entity instanceof Location) {
                    Location location = (Location) entity;
                    boolean show = false;
                    // Rename is allowed if at least one light in the location is owned by the
                    // user. A location with no lights leaves show false and gets the ownership
                    // dialog.
                    for (Light light : location.getLights()) {
                        show |= light.isOwnedByUser();
                    }
                    if (show)
                        RenameLocationDialog.newInstance((Location) entity)
                                .show(getFragmentManager(), "rename location");
                    else {
                        BulbOwnedByAnotherUserDialogFragment.show(this, location.getClass().getSimpleName());
                    }
                } else if (entity instanceof Group) {
                    Group group = (Group) entity;
                    // Checked in order: legacy unconfigured combined group, then ownership, then
                    // reachability. Only an owned, reachable group opens the editor.
                    if (group.getID().equals(CurrentNetwork.LEGACY_UNCONFIG_COMBINED_ID)) {
                        UnclaimedLightsInGroupDialog.show(this);
                    } else if (!GroupUtil.isGroupOwnedByUser(group)) {
                        BulbOwnedByAnotherUserDialogFragment.show(this, group.getClass().getSimpleName());
                    } else if (DisplayUtil.isEntityReachable(group)) {
                        EditGroupDialog.newInstance(group, true).show(getFragmentManager(),
                                "edit group");
                    } else {
                        Toast.makeText(this,
                                R.string.edit_error_unreachable_group,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called when a drawer has settled in a completely open state.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        updateActionBar();
        invalidateOptionsMenu();
    }

    /**
     * Called when a drawer has settled in a completely closed state.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        updateActionBar();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackStackChanged() {
        updateActionBar();
    }

    /**
     * Updates the action bar. While the lights drawer is closed the control fragment styles it;
     * otherwise the title is the app name with no subtitle.
     */
    private void updateActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            boolean drawerOpen = drawerLayout.isDrawerOpen(lightsDraw);
            if (drawerOpen) {
                updateListActionBar(actionBar);
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                // content_frame holds the fragment that showEntity adds. Anything else there, or
                // an empty frame, gets the plain app-name bar.
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment instanceof ControlFragment) {
                    ControlFragment controlFragment = (ControlFragment) fragment;
                    controlFragment.updateActionBar();
                } else {
                    updateListActionBar(actionBar);
                }
            }
        }
    }

    private void updateListActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(null);
        setActionBarColors(0, 0);
    }

    /**
     * Styles the action bar title text and the status bar.
     *
     * @param barTextColor   Color state list resource for the action bar text, or 0 for the default.
     * @param statusBarColor The color to set the Status Bar, or 0 for the default.
     */
    public final void setActionBarColors(int barTextColor, int statusBarColor) {
        final Resources resources = getResources();
        // barTextColor is a color-state-list resource id, while statusBarColor is a resolved color
        // value, so the defaults are resolved differently.
        final int defaultActionBarTextColor = barTextColor == 0x0 ?
                R.color.action_bar_title : barTextColor;
        final ColorStateList actionBarTextColor =
                resources.getColorStateList(defaultActionBarTextColor);

        if (actionBarTitleId == -1) {
            // The platform's own title view is found by name. getIdentifier returns 0 when it does
            // not exist, which leaves the text color untouched.
            actionBarTitleId = Resources.getSystem()
                    .getIdentifier("action_bar_title", "id", "android");
        }
        if (actionBarTitleId > 0) {
            final TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(actionBarTextColor);
            }
        }

        if (actionBarSubtitleId == -1) {
            actionBarSubtitleId = Resources.getSystem()
                    .getIdentifier("action_bar_subtitle", "id", "android");
        }
        if (actionBarSubtitleId > 0) {
            final TextView subTitle = (TextView) findViewById(actionBarSubtitleId);
            if (subTitle != null) {
                subTitle.setTextColor(actionBarTextColor);
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The parameter statusBarColor hides the field of the same name, hence the explicit
            // this.
            final StatusBarColor bar = this.statusBarColor;
            int color = statusBarColor == 0x0 ?
                    resources.getColor(R.color.lifx_blue_dark) : statusBarColor;
            // No restart when the bar is already heading to this color. Otherwise any running
            // animation is cancelled and the phase goes from 0 to 1 again, with the bar itself
            // listening to its animator.
            if (bar.animColor != color) {
                if (bar.animator != null) {
                    bar.animator.cancel();
                }
                bar.animColor = color;
                bar.phase = 0.0F;
                // Animate faster when going to or from the base color
                final boolean quick = color == bar.endColor || bar.startColor == bar.endColor;
                // 200 ms when the change involves the base color as the existing comment
                // describes, else 400 ms.
                bar.animator = ObjectAnimator.ofFloat(bar, StatusBarColor.PHASE_PROPERTY, new float[]{0.0F, 1.0F})
                        .setDuration(quick ? 200L : 400L);
                bar.animator.addListener(bar);
                bar.animator.start();
            }
        }
    }

    @Override
    public final void registerServiceListener(OnServiceBoundListener listener) {
        // Shares the lock with onServiceBound, so a listener is either queued before the bound
        // callback drains the queue or called directly afterwards, never both.
        synchronized (serviceListeners) {
            if (null == lifxService) {
                serviceListeners.add(new WeakReference<>(listener));
            } else {
                listener.onServiceBound(this, lifxService);
            }
        }
    }

    @Override
    public final Client getClient() {
        // Null until the service binds and again after unbind or logout; callers must handle that.
        return lifxService == null ? null : lifxService.client;
    }

    @Override
    public void onServiceBound(LifxService service) {
        synchronized (serviceListeners) {
            // Set before notifying, so a listener that registers again from its callback is called
            // at once instead of being added to the collection being iterated.
            lifxService = service;
            if (!serviceListeners.isEmpty()) {
                final Iterator<WeakReference<OnServiceBoundListener>> iterator =
                        serviceListeners.iterator();
                while (iterator.hasNext()) {
                    final WeakReference<OnServiceBoundListener> ref = iterator.next();
                    final OnServiceBoundListener listener = ref.get();
                    // Listeners already collected are skipped. clear then drops every entry, live
                    // or dead, so each queued listener is notified at most once.
                    if (null != listener) {
                        listener.onServiceBound(this, service);
                    }
                }
                serviceListeners.clear();
            }
            // Starts resolving the location now that a client exists; scheduleLocationCheck
            // depends on lifxService being non-null.
            scheduleLocationCheck();
        }
    }

    @Override
    public void onServiceUnbound() {
        synchronized (serviceListeners) {
            // Clearing the connection as well stops onPause from unbinding a connection that is
            // already gone.
            lifxService = null;
            serviceConnection = null;
        }
    }

    /**
     * Go to a set of lights or a group
     */
    public final void showEntity(LUID entityId, boolean closeDrawer) {
        final FragmentManager fm = getFragmentManager();
        // The cast assumes content_frame only ever holds a ControlFragment.
        final ControlFragment fragment =
                (ControlFragment) fm.findFragmentById(R.id.content_frame);
        // The default location id as the entity means the fragment gets no location; for example
        // showEntity(DEFAULT_LOCATION_ID) builds ControlFragment.newInstance(null,
        // DEFAULT_LOCATION_ID).
        LUID locationId = currentLocationId;
        if (entityId.equals(LUID.DEFAULT_LOCATION_ID)) {
            locationId = null;
        }
        final ControlFragment shown = ControlFragment.newInstance(locationId, entityId);
        // Opened for the scenes (EXTRA_SCENES), the first entity shown opens on its Smarts tab.
        if (showScenes && !entityId.equals(ControlFragment.NULL_LOCATION_ID)) {
            shown.getArguments().putInt(ControlFragment.KEY_TAB, R.id.btn_smarts);
            showScenes = false;
        }
        // The fragment is replaced only when the target changes. Selecting the current entity
        // again keeps the existing fragment and its state, but still updates entityId and may
        // close the drawer.
        if (null == fragment) {
            fm.beginTransaction()
                    .add(R.id.content_frame, shown,
                            entityId.toString())
                    .commit();
        } else if (!fragment.targetId.equals(entityId)){
            fm.beginTransaction()
                    .remove(fragment)
                    .add(R.id.content_frame, shown,
                            entityId.toString())
                    .commit();
        }
        this.entityId = entityId;
        if (closeDrawer) {
            drawerLayout.closeDrawers();
        }
    }

    public void addBulbs(View view) {
        // Onboarding opens on top of this activity, which is not finished.
        LifxApplication.getAnalytics(this).track("Add Light", null, new Object[0]);

        startActivity(new Intent(this, OnboardingActivity.class));
    }

    /**
     * Returns false to mean "not ready, try again" and leaves the pending fields for the retry.
     * True means it is done and clears them. closeDrawer is true only for the forced 4-second
     * attempt.
     */
    private boolean showLightsForLocation(Client client, boolean closeDrawer) {
        // A normal attempt waits until the client reports at least one light; the forced attempt
        // goes ahead anyway.
        boolean hasLights = closeDrawer || client.getAllLights().size() > 0;
        if (!hasLights) {
            return false;
        }
        LUID targetId = pendingLocationId;
        // A requested location the client does not know is dropped rather than waited for.
        if (targetId != null && null == client.getLocation(targetId)) {
            Timber.d("Location unavailable");
            targetId = null;
        }
        if (targetId == null && currentLocationId == null) {
            // Default to the location with the most lights!
            LUID biggestId = null;
            int biggest = -1;
            for (Location location : client.getLocations()) {
                LUID id = location.getID();
                int size = location.getLights().size();
                if (!id.equals(LUID.DEFAULT_LOCATION_ID) && size > biggest) {
                    biggestId = id;
                    biggest = size;
                }
            }
            if (biggestId == null) {
                biggestId = LUID.DEFAULT_LOCATION_ID;
            }
            targetId = biggestId;
        }

        // See if the target location, if any, is ready.
        if (targetId != null) {
            // With no target entity the location itself is shown. A target entity not yet found in
            // the location makes a normal attempt wait, while the forced attempt falls back to the
            // location.
            if (lightsTargetId == null) {
                lightsTargetId = targetId;
            } else {
                LightEntity light = ControlFragment.findLightEntity(client, targetId, lightsTargetId);
                if (light == null) {
                    if (closeDrawer) {
                        lightsTargetId = targetId;
                    } else {
                        return false;
                    }
                }

            }
            // Unlocks the drawer without opening or closing it.
            setLightsDrawerOpen(false);

            LightsListFragment fragment = LightsListFragment.newInstance(targetId, lightsTargetId);
            final FragmentManager fm = getFragmentManager();
            Fragment sideFragment = fm.findFragmentById(R.id.lights_frame);
            if (sideFragment == null) {
                // The first drawer list is added directly; later ones replace it with a fade.
                fm.beginTransaction().add(R.id.lights_frame, fragment).commit();
            } else {
                fm.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.lights_frame, fragment)
                        .commit();
            }
            // Set before showEntity, so the new control fragment is created with this location.
            currentLocationId = targetId;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, lightsDraw);
            showEntity(lightsTargetId, false);

            // Runs the commits now so the menu and action bar below see the new fragments in their
            // frames.
            fm.executePendingTransactions();

            invalidateOptionsMenu();
            updateActionBar();
        }
        // Reached also when there was nothing to show (no pending location and one already
        // current), which counts as success.
        pendingLocationId = null;
        lightsTargetId = null;
        return true;
    }

    /**
     * Message handler
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Message 1 retries every 200 ms until a normal attempt succeeds, which also cancels
            // the 4-second deadline. While the service is unbound it just keeps retrying until
            // onPause removes it.
            case 1:
                if (lifxService == null || !showLightsForLocation(lifxService.client, false)) {
                    handler.sendEmptyMessageDelayed(1, 200);
                } else {
                    handler.removeMessages(2);
                }
                break;
            // Message 2 is the deadline: it stops the retries and makes one forced attempt,
            // accepting a location with no lights or a missing target entity.
            case 2:
                handler.removeMessages(1);
                if (lifxService != null) {
                    showLightsForLocation(lifxService.client, true);
                }
                break;
        }
        return false;
    }

    private void scheduleLocationCheck() {
        // The deadline is queued even if the immediate attempt succeeds. It then runs with nothing
        // pending and returns true without changing anything.
        handler.sendEmptyMessageDelayed(2, 4 * 1000);
        if (!showLightsForLocation(lifxService.client, false)) {
            handler.sendEmptyMessageDelayed(1, 200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the location extra is read for a re-delivered intent; EXTRA_SCENES is not.
        String locationIdStr = intent.getStringExtra(EXTRA_LOCATION_ID);
        if (locationIdStr != null) {
            onLocationSelected(new LUID(locationIdStr));
        }
    }

    @Override
    public final void onLocationSelected(LUID newLocationId) {
        // Acts only on a real change: null while a location is shown, or a different non-null id.
        // Selecting the current location again does nothing.
        if ((newLocationId == null && currentLocationId != null) ||
                (newLocationId != null && !newLocationId.equals(currentLocationId))) {
            // With null, both current ids are cleared, so the next check picks the location with
            // the most lights.
            if (newLocationId == null) {
                currentLocationId = null;
                entityId = null;
            }
            pendingLocationId = newLocationId;
            lightsTargetId = null;
            Timber.d("Go to %s", pendingLocationId);
            synchronized (this) {
                // Without a service the request stays in pendingLocationId, and onServiceBound's
                // scheduleLocationCheck picks it up.
                if (null == lifxService) {
                    // wait for service
                } else {
                    scheduleLocationCheck();
                }
            }
        }
    }

    @Override
    public final void onLogout() {
        final Analytics analytics = LifxApplication.getAnalytics(this);
        analytics.track("Log Out", null, new Object[0]);
        analytics.identify(null);

        // Turn off effect
        final Fragment fragment =
                getFragmentManager().findFragmentById(R.id.content_frame);
        // Stops effects running in the current control fragment, including its pending message
        // 1447, and clears their selection before the effect service is stopped.
        if (fragment instanceof ControlFragment) {
            final ControlFragment controlFragment = (ControlFragment) fragment;
            controlFragment.handler.removeMessages(1447);
            if (controlFragment.effectService != null) {
                controlFragment.effectService.stopAll();
                controlFragment.effects.clearChoices();
                controlFragment.effectsAdapter.notifyDataSetChanged();
            }
        }
        stopService(new Intent(this, EffectService.class));

        // Without a bound service the method stops after ending effects. The activity stays open
        // and the service gets no logout request.
        if (null == lifxService) {
            return;
        }

        // The fields are cleared right after unbinding so onPause does not unbind again when
        // finish pauses the activity.
        unbindService(serviceConnection);
        serviceConnection = null;
        lifxService = null;

        finish();

        // tell the service to log out
        startService(new Intent(this, LifxService.class).putExtra("com.qualeno.lifx.service.LifxService.logout", true));

        // clear local app data
        LifxApplication.clearAppData(this);

        startActivity(new Intent(this, WelcomeActivity.class));
    }

    public final void setLightsDrawerOpen(boolean open) {
        if (open) {
            // Locked open, the drawer cannot be closed by back, the menu key or the home button.
            // Passing false unlocks it but leaves it where it is.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, lightsDraw);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, lightsDraw);
        }
    }
}
