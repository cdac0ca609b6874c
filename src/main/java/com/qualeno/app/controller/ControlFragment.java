/*
 * Drives the control screen for one light, group or location: power, an intensity trackball, color
 * and white wheels, an effects list and a smarts page of scene and schedule tiles. Arguments give
 * the target and an optional location; once the host delivers the service through onServiceBound,
 * the fragment takes the client, builds the tiles, resolves the target entity and binds to the
 * effect service. After that, entity updates call updateUi, which mirrors the target's state into
 * the controls, while user input is throttled through the handler into color, brightness and
 * strobe commands. currentTab and lastWheelTab record the active page and wheel; lastWheelTab
 * decides whether a wheel change is sent as a hue or a white temperature.
 */
package com.qualeno.app.controller;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.autoclaim.AutoOnboardLight;
import com.qualeno.app.edit.NestActivity;
import com.qualeno.app.effects.BaseEffect;
import com.qualeno.app.effects.EffectsAdapter;
import com.qualeno.app.effects.StrobeEffect;
import com.qualeno.app.list.BulbNoLocationDialog;
import com.qualeno.app.list.SceneOutOfLocationDialogFragment;
import com.qualeno.app.list.TileGridAdapter;
import com.qualeno.app.scenes.EditSceneActivity;
import com.qualeno.app.scenes.Scene;
import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.app.scenes.ThemePresets;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.app.schedules.EditScheduleActivity;
import com.qualeno.app.schedules.ScheduleUIHelper;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.ColorUtil;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.virtual.VirtualBulbActivity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.Effect;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ControlFragment extends Fragment implements
        ServiceConnection, Handler.Callback, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
        RingSelectionView.OnAngleChangedListener,
        TrackBallScrollView.OnFractionChangedListener, OnServiceBoundListener,
        EntityUpdateReceiver.OnEntityUpdatedListener {

    /**
     * Bundle keys are prefixed with the fully qualified class name so they cannot clash with other
     * keys in the same bundle. KEY_TAB is public so callers can put a starting tab into the
     * arguments, which onCreate reads.
     */
    private static final String TAG = ControlFragment.class.getName();
    private static final String KEY_VIRTUAL = TAG + ".virtual";
    private static final String KEY_ENTITY = TAG + ".entity";
    private static final String KEY_LOCATION = TAG + ".location";
    public static final String KEY_TAB = TAG + ".tab";
    private static final String KEY_WHEEL_TAB = TAG + ".wheel_tab";
    private static final String KEY_TIMED_OUT = TAG + ".timed_out";
    private static final String KEY_REACHABLE = TAG + ".reachable";

    /**
     * Handler message codes for the delayed and throttled work in handleMessage; they only need to
     * be distinct within this handler.
     */
    private static final int MSG_COLOR_UPDATE = 10703;
    private static final int MSG_INTENSITY_UPDATE = 10799;
    private static final int MSG_HIDE_INTENSITY = 127325174;
    private static final int MSG_STROBE = 1447;
    private static final int MSG_TIMEOUT = 16822;

    public static final LUID NULL_LOCATION_ID = new LUID();

    /**
     * Registered in onResume for the effect service's stopped broadcast and unregistered in
     * onPause. It cancels a pending strobe start and clears the effects list's checked row so the
     * list no longer shows a running effect; the view fields are null-checked because they only
     * exist between injection and reset.
     */
    private final BroadcastReceiver effectStoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ControlFragment f = ControlFragment.this;

            f.handler.removeMessages(MSG_STROBE);

            if (f.effects != null) {
                f.effects.clearChoices();
            }
            if (f.effectsAdapter != null) {
                f.effectsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Shortcut for a target that is not virtual.
     */
    public static ControlFragment newInstance(LUID locationId, LUID bulbId) {
        return newInstance(locationId, bulbId, false);
    }

    /**
     * bulbId must be non-null since its string form is stored; locationId is optional, and without
     * it bindToLight uses the client-wide entity lookup instead of a location-scoped one.
     * isVirtual changes the effects list footer and turns off auto-claiming.
     */
    public static ControlFragment newInstance(LUID locationId, LUID bulbId, boolean isVirtual) {
        Bundle args = new Bundle();
        args.putString(KEY_ENTITY, bulbId.toString());
        args.putBoolean(KEY_VIRTUAL, isVirtual);
        if (locationId != null) {
            args.putString(KEY_LOCATION, locationId.toString());
        }

        ControlFragment fragment = new ControlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used while no activity is attached, so callback is never null; onDetach restores it.
     */
    private static final ControlFragment$Callback DEFAULT_CALLBACK = new ControlFragment$Callback() {
        @Override
        public void registerServiceListener(OnServiceBoundListener listener) {
            // Do nothing
        }
    };

    private ControlFragment$Callback callback = DEFAULT_CALLBACK;

    /**
     * Taken from the options menu's upgrade item in onCreateOptionsMenu; it stays null until the
     * menu is built or when the item is absent, and every use checks for that.
     */
    private UpgradeActionProvider upgradeActionProvider;

    /**
     * targetId is parsed from the arguments in onCreate. lightEntity and lightTarget stay null
     * until bindToLight finds the entity through client, which is only set in onServiceBound, so
     * many paths check lightTarget for null.
     */
    public LUID targetId;
    LightEntity lightEntity;
    LightTarget lightTarget;
    Client client;
    /**
     * Created in onCreate with this fragment as its callback, so every delayed message is handled
     * in handleMessage on the thread that created it; onPause-era and view-teardown code uses it
     * without a null check.
     */
    public Handler handler;
    LUID locationId;
    SceneManager sceneManager;
    private boolean isVirtual;
    /**
     * Given this fragment as its listener; registered in onResume and unregistered in onPause.
     */
    private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);

    /**
     * 0 means no tab has been chosen yet: updateTabFromColor only picks a tab while currentTab is
     * 0, and setTab skips analytics for the first choice. lastWheelTab remembers the last colors
     * or whites tab so color messages know which wheel drives the light. timedOut becomes true
     * after the 5 second reachability wait and is kept across recreation.
     */
    private int currentTab = 0;
    int lastWheelTab = 0;
    private boolean timedOut = false;

    /**
     * One animation shared by all tile taps, fading from full to 80% opacity; each tap sets its
     * duration to 250 ms before starting it.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0.8f);
    private final int animationDuration = 250;

    /**
     * Gets the LightEntity for a given LUID
     */
    public static LightEntity findLightEntity(Client client, LUID locationId, LUID lightId) {
        // With no location the client-wide lookup is used. Otherwise the entity is looked up in
        // that location first and, if missing, in the default location, unless that is the one
        // already searched. The result can still be null.
        LightEntity entity;
        if (locationId == null) {
            entity = client.getLightEntity(lightId);
        } else {
            entity = client.getLightEntity(locationId, lightId);
            if ((entity == null) && !LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
                entity = client.getLightEntity(LUID.DEFAULT_LOCATION_ID, lightId);
            }
        }
        return entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry the entity ID, which newInstance always puts there.
        targetId = new LUID(getArguments().getString(KEY_ENTITY));
        handler = new Handler(this);

        // Only the timeout flag is restored here; tab and reachability state are restored in
        // onViewCreated, once the views exist.
        if (savedInstanceState != null) {
            timedOut = savedInstanceState.getBoolean(KEY_TIMED_OUT, false);
        }

        Bundle b = getArguments();
        isVirtual = b.getBoolean(KEY_VIRTUAL);
        // The tab comes from the arguments, not from saved state, and is 0 when the caller set
        // none.
        currentTab = b.getInt(KEY_TAB);

        String id = b.getString(KEY_LOCATION);
        if (id != null) {
            locationId = new LUID(id);
        }

        // Needed for onCreateOptionsMenu to run, which is where the upgrade provider is found.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The scene manager is kept across re-attachment and created only on the first attach.
        if (sceneManager == null) {
            sceneManager = new SceneManager(activity);
        }

        // The host must implement the callback interface; any other host fails here with its class
        // name in the message instead of failing later in onResume.
        if (activity instanceof ControlFragment$Callback) {
            callback = (ControlFragment$Callback) activity;
        } else {
            throw new IllegalArgumentException(String.format("%s can only be attached to Activities that implement its callbacks (%s does not)",
                    ControlFragment.class.getSimpleName(), activity.getClass().getName()));
        }
    }

    @Override
    public void onDetach() {
        // Drops the reference to the old host.
        callback = DEFAULT_CALLBACK;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hands this fragment to the host as the listener for onServiceBound, the point where the
        // client becomes available. Both receivers registered here are unregistered in onPause.
        callback.registerServiceListener(this);
        entityUpdateReceiver.register(getActivity());
        getActivity().registerReceiver(effectStoppedReceiver,
                new IntentFilter("com.qualeno.EffectService.stopped"));
    }

    @Override
    public void onPause() {
        Activity a = getActivity();
        a.unregisterReceiver(effectStoppedReceiver);

        // unbindService throws IllegalArgumentException when this connection was never bound,
        // which is the case when bindToLight never found the light; that case is ignored. The
        // effect service reference is then dropped so no effect command goes to a service this
        // fragment is no longer bound to.
        try {
            a.unbindService(this);
        } catch (IllegalArgumentException e) {
            // The service was not bound
        }
        if (effectService != null) {
            effectService = null;
        }

        entityUpdateReceiver.unregister(getActivity());
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The upgrade check only runs when the target is a single device. The provider is
        // refreshed here only for a real, reachable light; setControlsVisible refreshes it again
        // when reachability changes.
        if (targetId.isDeviceLUID()) {
            MenuItem itemUpgrade = menu.findItem(R.id.action_upgrade);
            if (itemUpgrade != null) {
                upgradeActionProvider = (UpgradeActionProvider) itemUpgrade
                        .getActionProvider();

                if (upgradeActionProvider != null) {
                    boolean update = !isVirtual && lightTarget instanceof Light
                            && DisplayUtil.isReachable(lightTarget);
                    if (update) {
                        upgradeActionProvider.update(getActivity(), (Light) lightTarget);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any other item so the host or other fragments can handle it.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_upgrade:
                if (upgradeActionProvider != null) {
                    upgradeActionProvider.onUpgradeClicked();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to the container; views are bound later in onViewCreated.
        return inflater.inflate(R.layout.fragment_controller, container, false);
    }

    @InjectView(R.id.view_flipper)
    ViewFlipper viewFlipper;

    @InjectView(R.id.effects_list)
    public ListView effects;

    @InjectView(R.id.smarts_scroll)
    ScrollView smartsScroll;

    @InjectView(R.id.btn_power)
    ImageView powerButton;

    @InjectView(R.id.trackball)
    TrackBallScrollView trackball;

    @InjectView(R.id.trackball_shade)
    View trackballShade;

    @InjectView(R.id.nest)
    Button nestButton;

    @InjectView(R.id.ifttt)
    Button iftttButton;
    
    @InjectView(R.id.wheel_color)
    RingSelectionView colorWheel;

    @InjectView(R.id.wheel_white)
    RingSelectionView whiteWheel;

    @InjectView(R.id.intensity)
    TextView intensity;

    @InjectView(R.id.intensity_shade)
    View intensityShade;

    @InjectView(R.id.tab_bar)
    View tabBar;

    @InjectView(R.id.unreachable_help)
    TextView unreachableHelp;

    @InjectView(R.id.loading)
    View loadingIndicator;

    @InjectViews({
            R.id.btn_colors, R.id.btn_whites, R.id.btn_effects, R.id.btn_smarts
    })
    List<ToggleButton> tabButtons;

    /**
     * Kelvin values indexed by white wheel segment; onViewCreated requires the wheel to have
     * exactly one segment per entry.
     */
    private static final int[] WHITE_TEMPERATURES = ColorUtil.kelvinSteps;
    /**
     * effectService is set when the connection to the effect service is made and cleared on pause
     * or disconnect; effect code checks it for null.
     */
    public EffectsAdapter effectsAdapter;
    public EffectService effectService;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds every @InjectView field and click handler through the generated injector before
        // any view is touched.
        ButterKnife.inject(this, view);

        // handleMessage indexes WHITE_TEMPERATURES with the wheel's segment and updateUi maps
        // kelvins back to segments, so a wheel whose segment count differs from the table length
        // is rejected here at startup.
        if (whiteWheel.getSegmentCount() != WHITE_TEMPERATURES.length) {
            throw new IllegalStateException(String.format(
                    "Display colors and white temperatures must be the same length. "
                            + "length(R.array.white_wheel_colors) = %d, "
                            + "ControlFragment.WHITE_TEMPERATURES.length = %d",
                    whiteWheel.getSegmentCount(), WHITE_TEMPERATURES.length));
        }

        effectsAdapter = new EffectsAdapter(getActivity(), isVirtual);

        // Virtual targets get an unselectable footer view from a layout, with no data object.
        if (isVirtual) {
            LayoutInflater inflater = LayoutInflater.from(effects.getContext());
            View footer = inflater.inflate(R.layout.list_footer_virtual_effects,
                    effects, false);
            effects.addFooterView(footer, null, false);
        } else {
            // The strobe effect is shown as a footer of the effects list
            EffectsAdapter adapter = effectsAdapter;
            // For real lights the strobe effect is a footer row rather than an adapter item: it
            // uses the normal effect row layout, its strobe effect is attached to the context, and
            // the adapter receives the row's settings clicks and touch events. The footer's data
            // object is the strobe effect, so getItemAtPosition returns it for that row and
            // onItemSelected recognises it.
            ListView list = effects;
            Context context = list.getContext();
            View footer = LayoutInflater.from(context).inflate(R.layout.list_item_effect, list, false);
            adapter.strobeEffect.attach(context);
            ((TextView) ButterKnife.findById(footer, android.R.id.text1)).setText(adapter.strobeEffect.toString());
            ButterKnife.findById(footer, R.id.btn_settings).setOnClickListener(adapter);
            ButterKnife.findById(footer, R.id.toggle_effect).setOnTouchListener(adapter);
            footer.setOnTouchListener(adapter);
            list.addFooterView(footer, adapter.strobeEffect, false);
            adapter.checkedRow = footer;
        }

        // Listeners are set before the first updateEffectSelection, which does nothing until the
        // effect service has connected.
        effects.setAdapter(effectsAdapter);
        effects.setOnItemSelectedListener(this);
        effects.setOnItemClickListener(this);
        effects.setOnItemLongClickListener(this);
        updateEffectSelection();

        // Wheel and trackball callbacks lead to the throttled handler messages that send commands
        // to the light.
        colorWheel.setOnAngleChangedListener(this);
        whiteWheel.setOnAngleChangedListener(this);
        trackball.setOnFractionChangedListener(this);

        // On recreation the saved wheel tab and tab are reapplied, with colors as the fallback
        // tab, and the controls are shown or hidden from the saved reachability. Otherwise
        // updateUi draws from whatever light state exists, which before onServiceBound is none.
        if (savedInstanceState != null) {
            lastWheelTab = savedInstanceState.getInt(KEY_WHEEL_TAB);
            setTab(savedInstanceState.getInt(KEY_TAB, R.id.btn_colors));
            setControlsVisible(savedInstanceState.getBoolean(KEY_REACHABLE), true);
        } else {
            updateUi(true);
        }
    }

    /**
     * Rebuilds the schedule tiles of the smarts page from the client's schedules, so client must
     * already be set. Returns early once the view has been destroyed.
     */
    final void refreshSchedules() {
        if (smartsScroll == null)
            return;
        
        LinearLayout verticalGrid = (LinearLayout) smartsScroll.findViewById(R.id.schedules_vertical_grid);        
        // All rows are removed first, so each call builds the grid from scratch and tiles never
        // duplicate.
        verticalGrid.removeAllViews();

        // A copy is sorted, leaving the client's own list in its order.
        List<Schedule> schedules = new ArrayList<Schedule>(client.getSchedules());
        ScheduleUIHelper.sortByLabel(schedules);

        for (final Schedule schedule : schedules)
        {
            float curDensity = getResources().getDisplayMetrics().density;
            Drawable d;

            // Enabled schedules get a filled tile and a weekday summary as subtitle; disabled ones
            // get an outlined tile and the disabled label.
            if (schedule.isEnabled()) {
                d = ScheduleUIHelper.createTileDrawable(getActivity(), schedule, curDensity, client);
            } else {
                d = ScheduleUIHelper.createSurroundTileDrawable(getActivity(), schedule, curDensity, client);
            }

            // Schedules whose target entity the client does not know are left out of the grid.
            if (client.getEntity(schedule.getTarget()) != null) {
                Button b = ScheduleUIHelper.createButton(getActivity(), d, 
                        schedule.getLabel(), schedule.isEnabled() ? DisplayUtil.getWeekDaysSummary(
                                getResources(), schedule.getDays()).toUpperCase() : getString(R.string.schedule_disabled),
                        schedule.getId());
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean hasError = false;
                        // Opening the editor needs a current location on the host, which is
                        // treated as MainActivity, and a network connection: without a location
                        // the location dialog is shown, without a network a toast.
                        LUID locationId = ((MainActivity) getActivity()).currentLocationId;
                        if (locationId == null || locationId.equals(LUID.NULL)) {
                            hasError = true;
                            BulbNoLocationDialog.show(getActivity(), false);
                        }
                        
                        if (!hasError) {
                            if (NetworkUtil.isConnected(getActivity())) {
                                fadeAnimation.setDuration(250);
                                (v).startAnimation(fadeAnimation);
                                openScheduleEditor(schedule.getId());
                            } else {
                                Toast.makeText(getActivity(), R.string.schedule_cannot_edit_no_internet,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } 
                    }
                });
                b.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        
                        boolean hasError = false;
                        LUID locationId = ((MainActivity) getActivity()).currentLocationId;
                        if (locationId == null || locationId.equals(LUID.NULL)) {
                            hasError = true;
                            BulbNoLocationDialog.show(getActivity(), false);
                        }
                        
                        if (!hasError) {
                            if (NetworkUtil.isConnected(getActivity())) {
                                fadeAnimation.setDuration(250);
                                (v).startAnimation(fadeAnimation);
                                // A long press flips the enabled flag, saves through the client
                                // and rebuilds the whole grid so the tile's drawable and subtitle
                                // reflect the new state; the same location and network checks
                                // apply.
                                schedule.setEnabled(!schedule.isEnabled());
                                client.saveSchedule(schedule);
                                refreshSchedules();
                            } else {
                                Toast.makeText(getActivity(), R.string.schedule_cannot_disable_no_internet,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }
                });
                // Each tile goes into the last row, or a new one, through TileGridAdapter.
                addTile(b, TileGridAdapter.getOrAddTileRow(smartsScroll, R.id.schedules_vertical_grid));
            }
        }

        // handle add button
        Resources r = getResources();
        // The trailing add tile opens the editor with no ID, so a new schedule is created for this
        // target.
        Button b = createTileButton(r, r.getDrawable(R.drawable.preset_plus), getResources().getString(R.string.add_schedule), null);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                boolean hasError = false;
                LUID locationId = ((MainActivity) getActivity()).currentLocationId;
                if (locationId == null || locationId.equals(LUID.NULL)) {
                    hasError = true;
                    BulbNoLocationDialog.show(getActivity(), false);
                }
                
                if (!hasError) {
                    if (NetworkUtil.isConnected(getActivity())) {
                        fadeAnimation.setDuration(250);
                        (v).startAnimation(fadeAnimation);
                        openScheduleEditor(null);
                    } else {
                        Toast.makeText(getActivity(), R.string.schedule_cannot_create_no_internet,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        LinearLayout row;
        row = TileGridAdapter.getOrAddTileRow(smartsScroll, R.id.schedules_vertical_grid);

        row.addView(b);

        // The last row is padded with spacers so its tiles keep the same one-third weighting as in
        // full rows.
        LinearLayout layout = TileGridAdapter.getLastTileRow(smartsScroll, R.id.schedules_vertical_grid);
        addSpacers(layout);
    }


    /**
     * Grows the row's height, not the tile's, for long labels. Example: a 30-character label gives
     * 30 / 14 = 2 by integer division, so 140 + 15 * 2 = 170 dp; labels of 14 characters or fewer
     * leave the row's layout unchanged.
     */
    private static void addTile(Button tile, LinearLayout row) {
        row.addView(tile);

        // To accommodate longer names, increase the height proportionally:
        // a base height of 140dp plus 15dp for every 14 characters.
        if (tile.getText().length() > 14) {
            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    140 + 15 * (tile.getText().length() / 14),
                    row.getResources().getDisplayMetrics());
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            LinearLayout.LayoutParams tileBaseLayout = new LinearLayout.LayoutParams(width, height,
                    0.33f);
            row.setLayoutParams(tileBaseLayout);
        }
    }

    /**
     * Pads a row to three children with 300 x 300 pixel spaces weighted like the tiles. Example: a
     * row with one tile gets two spacers, a row with three or more gets none.
     */
    private void addSpacers(LinearLayout layout) {
        int currentChildren = layout.getChildCount();
        int neededSpacers = 3 - currentChildren;

        if (neededSpacers > 0) {
            for (int i = 0; i < neededSpacers; i++) {
                Space spacer = new Space(getActivity());
                int pixels = 300;
                spacer.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels, 0.33f));
                layout.addView(spacer);
            }
        }
    }

    /**
     * Builds a transparent tile with the drawable above the label. The drawable is bounded to 300
     * x 300 pixels, and the height is in dp: 150 plus 15 per full 14 characters of text, so a
     * 20-character label gives 150 + 15 = 165 dp. The tag carries the scene ID for scene tiles and
     * is null for add tiles.
     */
    private Button createTileButton(Resources r, Drawable d, String text, Object tag) {
        // Add the icon's bitmap to the button, with specified widths, heights
        int w = 300;
        int minHeight = 150;
        d.setBounds(0, 0, w, w);

        int extraHeight = text.length() / 14 * 15;
        int height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, minHeight + extraHeight,
                r.getDisplayMetrics());
        int width = 300;
        LinearLayout.LayoutParams tileBaseLayout = new LinearLayout.LayoutParams(
                width, height, 0.33f);

        Button b = new Button(getActivity());
        b.setTag(tag);

        // TEXT
        b.setText(text);

        // FORMATTING
        // Text size: Label-ish
        b.setTextSize(13);
        // Gravity: central horizontal, top vertical
        b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Use whatever case was specified
        b.setAllCaps(false);
        // Typeface: thin
        b.setTypeface(Typeface.create("sans-serif-thin", Typeface.BOLD));
        b.setTextColor(getResources().getColor(R.color.root_text_default));

        // LAYOUT
        b.setHeight(-1);
        b.setWidth(0);
        b.setBackgroundColor(0);
        b.setLayoutParams(tileBaseLayout);
        b.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

        return b;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Tab state is only saved once a tab has been chosen; otherwise onViewCreated falls back
        // to the colors tab. Reachability is saved so recreation can show or hide the controls
        // before the light is found again.
        if (currentTab != 0) {
            outState.putInt(KEY_TAB, currentTab);
            outState.putInt(KEY_WHEEL_TAB, lastWheelTab);
        }

        outState.putBoolean(KEY_TIMED_OUT, timedOut);
        outState.putBoolean(KEY_REACHABLE, DisplayUtil.isReachable(lightTarget));
    }

    @Override
    public void onDestroyView() {
        // Pending shade and color messages are dropped here because their work uses views that the
        // reset below nulls; the other messages stay queued and check their views themselves.
        handler.removeMessages(MSG_HIDE_INTENSITY);
        handler.removeMessages(MSG_COLOR_UPDATE);
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public final void onServiceBound(Activity activity, LifxService service) {
        // Takes the service's client, rebuilds the scene tiles for this location, then loads
        // schedules, binds the light and applies any image palette that arrived before the light
        // was known.
        client = service.client;

        // Remove the old scene tiles
        ((LinearLayout) smartsScroll.findViewById(R.id.vertical_grid))
                .removeAllViews();

        // Show the scenes this location has saved
        List<Scene> sceneList = sceneManager.getScenes(locationId);
        // Each scene tile layers a shadow under the scene's generated preview bitmap. The scene ID
        // travels as the button tag and is parsed back to a long on click.
        for (Scene scene : sceneList) {

            Bitmap previewBitmapWithoutShadow = ScenePreviewGenerator.loadScenePreview(
                            getActivity().getApplicationContext(), scene);
            Drawable previewDrawableWithoutShadow = new BitmapDrawable(
                    getResources(), previewBitmapWithoutShadow);
            BitmapDrawable shadow = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.preset_shadow);
            Drawable d = ScenePreviewGenerator.createLayeredDrawable(
                    getResources(), shadow, previewDrawableWithoutShadow);

            final Button button = createTileButton(getResources(), d, scene.name, scene.id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fadeAnimation.setDuration(250);
                    v.startAnimation(fadeAnimation);
                    // A tap applies the scene's stored light states through the client; a long
                    // press opens the scene editor for that scene in this location.
                    sceneManager.applyLightStates(client,
                            Long.parseLong(button.getTag().toString()));
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fadeAnimation.setDuration(250);
                    v.startAnimation(fadeAnimation);
                    startActivity(new Intent(getActivity(), EditSceneActivity.class)
                            .putExtra(
                                    EditSceneActivity.EXTRA_SCENE_ID,
                                    Long.parseLong(button.getTag().toString()))
                            .putExtra(EditSceneActivity.EXTRA_LOCATION,
                                    locationId.toString()));
                    return true;
                }
            });

            addTile(button, TileGridAdapter.getOrAddTileRow(smartsScroll, R.id.vertical_grid));
        }

        Resources r = getResources();
        Button b = createTileButton(r,
                r.getDrawable(R.drawable.preset_plus),
                r.getString(R.string.add_scene), null);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeAnimation.setDuration(250);
                v.startAnimation(fadeAnimation);

                // Without a location an out-of-location dialog is shown; otherwise the scene
                // editor starts with this target's member IDs as the scene's lights.
                if (locationId == null) {
                    SceneOutOfLocationDialogFragment.showOutOfLocationDialog(getActivity());
                } else {
                    List<String> memberIds = new ArrayList<String>();
                    for (LUID id : lightTarget.getMembers()) {
                        memberIds.add(id.toString());
                    }
                    startActivity(new Intent(getActivity(), EditSceneActivity.class)
                            .putExtra(EditSceneActivity.EXTRA_LOCATION, locationId.toString())
                            .putExtra(EditSceneActivity.EXTRA_LIGHTS,
                                    memberIds.toArray(new String[memberIds.size()])));
                }
            }
        });

        LinearLayout row;
        row = TileGridAdapter.getOrAddTileRow(smartsScroll, R.id.vertical_grid);

        row.addView(b);

        LinearLayout layout = TileGridAdapter.getLastTileRow(smartsScroll, R.id.vertical_grid);
        addSpacers(layout);

        // refreshSchedules draws the schedules the client holds at this point; later schedule
        // events redraw the grid through onScheduleEvent.
        client.loadSchedules();
        refreshSchedules();
        bindToLight();

        // An image chosen before the light was resolved is applied now; if the light is still
        // unknown, applyPaletteFromBitmap stores it again.
        if (pendingBitmap != null) {
            applyPaletteFromBitmap(pendingBitmap);
            pendingBitmap = null;
        }
    }

    /**
     * Resolves the target from the client. When it is not found, controls are hidden with help
     * shown. When found, the tab is picked from the light's color, the UI is refreshed, and the
     * effect service is started and then bound with no flags; starting it first means it exists
     * for the binding and keeps running after onPause unbinds.
     */
    private void bindToLight() {
        if (locationId == null) {
            lightEntity = client.getLightEntity(targetId);
        } else {
            lightEntity = findLightEntity(client, locationId, targetId);
        }

        if (lightEntity == null) {
            setControlsVisible(false, true);
        } else {
            lightTarget = lightEntity.getLightTarget();
            updateTabFromColor();
            updateUi(true);

            Context context = getActivity();
            Intent intent = new Intent(context, EffectService.class);
            context.startService(intent);
            context.bindService(intent, this, 0);
        }
    }

    /**
     * Only chooses a tab when none is chosen yet and the light is reachable. A group counts as
     * saturated if any member is, which selects the colors tab; otherwise whites. The group is
     * iterated under its lock, as everywhere in this class.
     */
    private void updateTabFromColor() {
        if ((currentTab == 0)
                && DisplayUtil.isReachable(lightTarget)) {
            boolean saturated;
            if (lightTarget instanceof LightCollection) {
                synchronized (lightTarget) {
                    saturated = false;
                    for (Light l : ((LightCollection) lightTarget)) {
                        if (ColorUtil.isSaturated(l.getColor())) {
                            saturated = true;
                            break;
                        }
                    }
                }
            } else {
                saturated = ColorUtil.isSaturated(lightTarget.getColor());
            }

            setTab(saturated ? R.id.btn_colors : R.id.btn_whites);
        }
    }

    /**
     * True only when the client exists and has a location with this ID; it picks the all-lights
     * plural and title color in updateActionBar.
     */
    private boolean hasLocation(LUID id) {
        return client != null && client.getLocation(id) != null;
    }

    /**
     * Only the fragment currently shown updates the action bar: the one in the lights drawer frame
     * while that drawer is open, otherwise the one in the content frame, so a hidden instance
     * cannot overwrite it.
     */
    public final void updateActionBar() {
        Activity a = getActivity();
        if (a instanceof MainActivity) {
            if (a instanceof MainActivity) {
                MainActivity main = (MainActivity) a;
                FragmentManager fm = main.getFragmentManager();
                DrawerLayout drawerLayout = main.drawerLayout;
                boolean lightsVisible = drawerLayout.isDrawerOpen(main.lightsDraw);
                Fragment topFragment = (lightsVisible) ? fm.findFragmentById(R.id.lights_frame) : fm.findFragmentById(R.id.content_frame);

                if (topFragment != this) {
                    /*
                     * Don't update the action bar if this Fragment is not
                     * selected.
                     */
                    return;
                }
            }

            final ActionBar actionBar = a.getActionBar();
            if (actionBar != null) {
                // Update the title and subtitle

                if (lightTarget == null) {
                    // With no light yet, title and subtitle are cleared.
                    actionBar.setTitle(null);
                    actionBar.setSubtitle(null);
                } else {
                    boolean inLocation = hasLocation(targetId);

                    // Display light count for collections
                    if (lightTarget instanceof LightCollection) {
                        // Groups show their member count as subtitle, with a different plural
                        // resource when the target is a whole location.
                        int count = ((LightCollection) lightTarget).size();
                        actionBar.setSubtitle(getResources()
                                .getQuantityString(
                                        inLocation ? R.plurals.light_count_all
                                                : R.plurals.light_count, count,
                                        count));
                    } else {
                        actionBar.setSubtitle(null);
                    }

                    // Bulb name is main title
                    if (targetId.equals(LUID.DEFAULT_LOCATION_ID)) {
                        // The default-location target is titled with the current Wi-Fi network
                        // name.
                        String ssid = DisplayUtil.getWifiSsid(a);
                        Log.d("SSID for Title: %s", ssid);
                        actionBar.setTitle(ssid);
                    } else if (targetId.isDeviceLUID()
                            && lightEntity != null) {
                        Light light = (Light) lightEntity;
                        if (light.isLegacy()) {
                            // The legacy title color is written as six hex digits without alpha
                            // for the HTML font tag: for example 0xFF336699 masked with 0xFFFFFF
                            // becomes #336699.
                            String color = String.format("#%06X",
                                    0xFFFFFF & getResources().getColor(R.color.action_bar_title_legacy));
                            actionBar.setTitle(Html.fromHtml("<font color=\"" + color + "\">"
                                    + getString(R.string.light_legacy_title) + "</font>"));
                            actionBar.setSubtitle(Html.fromHtml("<font color=\"" + color + "\">"
                                    + getString(R.string.light_legacy_sub_title) + "</font>"));
                        } else if (!light.hasAnOwner()) {
                            actionBar.setTitle(R.string.light_unclaimed_title);
                            actionBar.setSubtitle(R.string.light_unclaimed_sub_title);
                        } else {
                            actionBar.setTitle(DisplayUtil.getEntityDisplayName(a, lightEntity));
                            actionBar.setSubtitle(null);
                        }
                    } else {
                        actionBar.setTitle(DisplayUtil.getEntityDisplayName(a, lightEntity));
                    }

                    // Change the ActionBar's color to reflect the bulb's color
                    // + translucency
                    MainActivity mainActivity = (MainActivity) a;
                    // A reachable target tints the bar from its color, with the title color chosen
                    // by the same location, legacy and unclaimed rules as the title; an
                    // unreachable one gets a fixed title color and a dark blue background.
                    if (DisplayUtil.isReachable(lightTarget)) {
                        int actionBarTint = ColorUtil.getDisplayColor(
                                lightTarget.getColor(), 0.2f, 0.7f);
                        if (hasLocation(targetId)) {
                            mainActivity.setActionBarColors(
                                    R.color.action_bar_title_all, actionBarTint);
                        } else if (targetId.isDeviceLUID()
                                && lightEntity != null) {
                            Light light = (Light) lightEntity;
                            if (light.isLegacy()) {
                                mainActivity.setActionBarColors(
                                        R.color.action_bar_title_legacy, actionBarTint);
                            } else if (!light.hasAnOwner()) {
                                mainActivity.setActionBarColors(
                                        R.color.action_bar_title_unclaimed, actionBarTint);
                            } else {
                                mainActivity.setActionBarColors(
                                        R.color.action_bar_title,
                                        actionBarTint);
                            }
                        } else {
                            mainActivity.setActionBarColors(
                                    R.color.action_bar_title,
                                    actionBarTint);
                        }
                    } else {
                        mainActivity.setActionBarColors(
                                R.color.action_bar_title_unreachable,
                                getResources().getColor(R.color.lifx_blue_dark));
                    }
                }
            }
        }
    }

    /**
     * Mirrors the target's current state into the controls without sending anything to the light.
     * animateShade animates the shade and also forces both wheels to move; live updates pass
     * false. Returns early without a view.
     */
    private void updateUi(boolean animateShade) {
        if (getView() == null) {
            return;
        }

        HSBKColor color;
        float intensity;
        boolean saturated;

        updateActionBar();

        if (DisplayUtil.isReachable(lightTarget)) {
            setControlsVisible(true, true);

            powerButton.setActivated(DisplayUtil.isPoweredOn(lightTarget));

            color = lightTarget.getColor();
            if (color != null) {
                // Collect the color data for the entity's lights
                if (lightTarget instanceof LightCollection) {
                    // A group shows the average display brightness of its reachable members and
                    // counts as saturated if any of them is. Example: reachable members at 0.2 and
                    // 0.6 plus an unreachable one give (0.2 + 0.6) / 2 = 0.4. With members but
                    // none reachable, intensity stays 0; an empty group gives 0 and unsaturated.
                    LightCollection c = (LightCollection) lightTarget;
                    synchronized (c) {
                        if (c.size() > 0) {
                            int count = 0;
                            intensity = 0.0F;
                            saturated = false;
                            for (Light l : ((LightCollection) lightTarget)) {
                                if (l.getReachability().isReachable()) {
                                    HSBKColor lightColor = l.getColor();
                                    intensity += ColorUtil.getDisplayBrightness(lightColor);
                                    saturated = saturated || ColorUtil.isSaturated(lightColor);
                                    ++count;
                                }
                            }

                            if (count > 0) {
                                intensity /= count;
                            }
                        } else {
                            intensity = 0.0F;
                            saturated = false;
                        }
                    }
                } else {
                    intensity = ColorUtil.getDisplayBrightness(color);
                    saturated = ColorUtil.isSaturated(color);
                }

                trackball.setScrollFraction(intensity);
                // A powered-off target gets the fully opaque shade whatever its brightness, while
                // the trackball still shows the stored brightness.
                setIntensityShade(lightTarget.getPowerState() == PowerState.OFF ?
                        0.0F : intensity, animateShade);

                // On a non-animated refresh only the wheel matching the color kind moves:
                // saturated colors move the color wheel, unsaturated ones the white wheel, so the
                // other wheel keeps its last position. The angle runs opposite to hue over a full
                // turn.
                if (animateShade || saturated) {
                    colorWheel.setAngle((1 - (color.getHue() / 360)) * (float)Math.PI * 2);
                }

                if (animateShade || !saturated) {
                    whiteWheel.setSegment(indexOfClosestKelvin(color.getKelvin()));
                }

                // The effects list is resynced only when its page is showing and a row is checked.
                if ((currentTab == R.id.btn_effects)
                        && (effects.getCheckedItemPosition() >= 0)) {
                    updateEffectSelection();
                }
            }
        } else {
            // Unreachable: controls hide, and help shows at once only if the target was ever
            // reachable; otherwise setControlsVisible shows the loading spinner and starts the
            // timeout.
            setControlsVisible(false,
                    DisplayUtil.wasEverReachable(lightTarget));
        }

        // Schedules need the client, which is null before onServiceBound.
        if (client != null) {
            refreshSchedules();
        }
    }

    /**
     * Shows or hides the trackball, both shades and the tab bar together. When hiding, displayHelp
     * chooses between the unreachable help text and a loading spinner.
     */
    private void setControlsVisible(boolean show, final boolean displayHelp) {
        if (getView() == null) {
            return;
        }
        int visibility = show ? View.VISIBLE : View.GONE;

        trackball.setVisibility(visibility);
        trackballShade.setVisibility(visibility);
        intensityShade.setVisibility(visibility);
        tabBar.setVisibility(visibility);

        if (show) {
            // The options menu is invalidated only when the upgrade provider reports a change,
            // given the real single light when showing and no light when hiding.
            if (upgradeActionProvider != null && !isVirtual
                    && lightTarget instanceof Light
                    && upgradeActionProvider.update(getActivity(), (Light) lightTarget)) {
                getActivity().invalidateOptionsMenu();
            }
            unreachableHelp.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);

            // After showing, a tab is picked from the color if none is set yet, then reapplied so
            // the flipper page and wheels match currentTab.
            updateTabFromColor();
            setTab(currentTab);
        } else {
            if (upgradeActionProvider != null && upgradeActionProvider.update(getActivity(), null)) {
                getActivity().invalidateOptionsMenu();
            }

            // Help appears when requested or after the 5 second timeout, and needs a light:
            // single-light text for a light or one-member group, many-light text otherwise.
            // Without help the text is made invisible rather than gone, so it keeps its space.
            boolean showHelp = displayHelp || timedOut;
            if (lightTarget != null && showHelp) {
                unreachableHelp.setVisibility(View.VISIBLE);
                unreachableHelp.setMovementMethod(LinkMovementMethod.getInstance());

                if ((lightTarget instanceof Light)
                        || ((lightTarget instanceof LightCollection) && (((LightCollection) lightTarget)
                                .size() == 1))) {
                    unreachableHelp.setText(R.string.control_unreachable_single);
                } else {
                    unreachableHelp.setText(R.string.control_unreachable_many);
                }
            } else {
                unreachableHelp.setVisibility(View.INVISIBLE);
            }

            // While hidden, the wheel page with the color wheel is shown whatever the current tab
            // is; setTab restores the tab once the controls reappear.
            viewFlipper.setDisplayedChild(0);
            whiteWheel.setVisibility(View.INVISIBLE);
            colorWheel.setVisibility(View.VISIBLE);

            if (showHelp) {
                loadingIndicator.setVisibility(View.GONE);
                powerButton.setActivated(true);
            } else {
                // If a bulb's reachability is false, then display the loading
                // spinner. If after 5 seconds it is not true, display the
                // unavailable message
                loadingIndicator.setVisibility(View.VISIBLE);
                powerButton.setActivated(false);

                // Posted only if none is pending, so repeated hides during the wait do not push
                // the timeout back. After 5000 ms MSG_TIMEOUT sets timedOut and redraws, which
                // then shows the help if the light is still unreachable.
                if (!handler.hasMessages(MSG_TIMEOUT)) {
                    handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 5000);
                }
            }
        }

        // The power button and color wheel are disabled while the controls are hidden.
        powerButton.setEnabled(show);
        colorWheel.setEnabled(show);
    }

    /**
     * Existing schedules are opened by ID. A new schedule targets this light, or, for the
     * default-location target, the first of the client's locations, so that case needs the client
     * set and at least one location.
     */
    public final void openScheduleEditor(LUID scheduleId) {
        Intent intent = new Intent(getActivity(), EditScheduleActivity.class);
        if (scheduleId != null) {
            intent.putExtra("com.qualeno.app.schedules.SCHEDULE_ID_KEY", scheduleId.toString());
        } else {
            if (!targetId.equals(LUID.DEFAULT_LOCATION_ID)) {
                intent.putExtra("com.qualeno.app.schedules.SCHEDULE_TARGET_KEY",
                        targetId.toString());
            } else {
                intent.putExtra("com.qualeno.app.schedules.SCHEDULE_TARGET_KEY",
                        ((Location) client.getLocations().get(0)).getID().toString());
            }
        }
        startActivity(intent);
    }

    /** Entry point for Smarts tab preset selection */
    @OnClick({ R.id.preset1, R.id.preset2, R.id.preset3,
            R.id.preset4, R.id.preset5, R.id.preset6, R.id.preset7,
            R.id.preset8, R.id.preset9, R.id.preset10, R.id.preset11 })
    public final void onPresetClicked(Button b) {
        // The button's tag must be a String. A tag such as preset7 gives theme number 7, the key
        // passed to ThemePresets.presets; tags without the prefix are ignored. applyColors
        // shuffles the list it receives in place.
        int themeNumber = 0;

        String tag = (String) b.getTag();

        if (tag.startsWith("preset")) {
            themeNumber = Integer.parseInt(tag.replace("preset", ""));
            List<HSBKColor> colors = ThemePresets.presets.get(themeNumber);
            // Preset
            LifxApplication.getAnalytics(getActivity()).track("Theme Selected",
                    "Preset " + themeNumber);
            applyColors(colors);
        }
    }

    /**
     * An image waiting for the light to be resolved; onServiceBound applies and clears it.
     */
    private Bitmap pendingBitmap = null;

    /**
     * Does nothing for a null bitmap and stores it while the light is unknown. The image is scaled
     * to 640 x 480 and Palette extracts colors in the background, asking for one per light but at
     * most 16. Each swatch's RGB becomes HSV (hue in degrees, saturation and value from 0 to 1)
     * with a fixed 3500 K, and the list is applied in the callback.
     */
    private void applyPaletteFromBitmap(Bitmap sourceBitmap) {
        if (sourceBitmap == null) {
            return;
        } else if (lightTarget == null) {
            pendingBitmap = sourceBitmap;
            return;
        }
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, 640, 480, false);
        Palette.generateAsync(resizedBitmap, Math.min(getLights().size(), 16),
                new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        List<Palette.Swatch> swatches = palette.getSwatches();
                        List<HSBKColor> newColors = new ArrayList<HSBKColor>();
                        float hsv[] = new float[3];
                        for (Palette.Swatch s : swatches) {
                            Color.colorToHSV(s.getRgb(), hsv);
                            newColors.add(new HSBKColor(hsv[0], hsv[1], hsv[2],
                                    3500));
                        }
                        applyColors(newColors);
                    }
                });
    }

    /**
     * Spreads colors over the target's lights round-robin after shuffling the given list in place,
     * powering on any light that is off. Example: 3 colors and 5 lights give color indexes 0, 1,
     * 2, 0, 1. Each color is sent with the duration argument 1300 used throughout this class. Null
     * or empty lists do nothing.
     */
    private void applyColors(List<HSBKColor> newColors) {
        if ((newColors == null) || newColors.isEmpty()) {
            return;
        }

        int colorIndex = 0;
        List<Light> lights = getLights();
        // The loop runs over a second copy, a fixed snapshot of the member list.
        List<Light> lightsCopy = new ArrayList<Light>(lights);

        Collections.shuffle(newColors);

        for (Light l : lightsCopy) {
            if (colorIndex >= newColors.size()) {
                colorIndex = 0;
            }
            if (l.getPowerState() == PowerState.OFF) {
                l.updatePowerState(PowerState.ON);
            }
            l.updateColor(newColors.get(colorIndex), 1300);
            colorIndex++;
        }
    }

    /**
     * Returns a new list: the light itself, all members of a group, or empty for any other target,
     * including null.
     */
    private List<Light> getLights() {
        List<Light> lights = new ArrayList<Light>();
        if (lightTarget instanceof Light) {
            lights.add((Light) lightTarget);
        } else if (lightTarget instanceof LightCollection) {
            LightCollection coll = (LightCollection) lightTarget;
            lights.addAll(coll);
        }
        return lights;
    }

    /** Entry point for Service selection buttons (load nest / ifttt activity) */
    @OnClick({ R.id.nest, R.id.ifttt })
    public final void onServiceClicked(Button b) {
        /*
         * Prevent Nest/IFTTT integrations if the user is controlling a
         * virtual bulb.
         */
        if (getActivity() instanceof VirtualBulbActivity) {
            // Integrations are blocked when the host is the virtual bulb activity; the location
            // dialog is shown instead.
            BulbNoLocationDialog.show(getActivity(), false);
            return;
        }
        
        // Or lights without a location.
        boolean hasError = false;
        // Otherwise the host is treated as MainActivity, and a missing or NULL current location
        // shows the location dialog and stops.
        LUID locationId = ((MainActivity) getActivity()).currentLocationId;
        if (locationId == null || locationId.equals(LUID.NULL)) {
            hasError = true;
            BulbNoLocationDialog.show(getActivity(), true);
        }
        
        if (!hasError) {
            String integrationName = null;
            Intent intent = null;
            // The first button opens the in-app integration activity for this location; the second
            // opens a URL from string resources. An unknown ID logs an error and leaves intent
            // null, so nothing is tracked or started.
            switch (b.getId()) {
                case R.id.nest:
                    integrationName = "Nest";
                    intent = new Intent(getActivity(), NestActivity.class)
                            .putExtra(NestActivity.EXTRA_LOCATION, locationId.toString());
                    break;
                case R.id.ifttt:
                    integrationName = "IFFT";
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ifttt_location)));
                    break;
                default :
                    Timber.e("Unknown service");
                    break;
            }
            
            if (intent != null) {
                LifxApplication.getAnalytics(getActivity()).track("Service Selected", integrationName);
                startActivity(intent);
            }
        }
    }

    /** Entry point for Control Mode tab buttons (Colors, Whites, etc...) */
    @OnClick({ R.id.btn_colors, R.id.btn_whites, R.id.btn_effects, R.id.btn_smarts })
    public final void onTabClicked(View v) {
        // Clicks pass the button's view ID, one of the four tab IDs.
        setTab(v.getId());
    }

    /**
     * Checks only the matching toggle, shows flipper page 1 for effects, 2 for smarts and 0 for
     * the wheel tabs or any other ID, and makes only the matching wheel visible.
     */
    private void setTab(int tabId) {
        int wheelVisibility;
        for (ToggleButton tb : tabButtons) {
            tb.setChecked(tb.getId() == tabId);
        }

        if (tabId == R.id.btn_effects) {
            viewFlipper.setDisplayedChild(1);
        } else if (tabId == R.id.btn_smarts) {
            viewFlipper.setDisplayedChild(2);
        } else {
            viewFlipper.setDisplayedChild(0);
        }

        whiteWheel.setVisibility(tabId == R.id.btn_whites ? View.VISIBLE
                : View.INVISIBLE);
        wheelVisibility = (tabId == R.id.btn_colors) ? View.VISIBLE
                : View.INVISIBLE;
        colorWheel.setVisibility(wheelVisibility);

        if (tabId == R.id.btn_effects) {
            updateEffectSelection();
        }

        // A tab change is tracked only when an earlier tab was set and the tab actually changes,
        // so the first choice or a repeated click is not counted.
        if (currentTab != 0 && currentTab != tabId) {
            Analytics analytics = LifxApplication.getAnalytics(getActivity());
            switch (tabId) {
                case R.id.btn_colors:
                    analytics.trackEntity("Colors Selected", null);
                    break;
                case R.id.btn_whites:
                    analytics.trackEntity("Whites Selected", null);
                    break;
                case R.id.btn_effects:
                    analytics.trackEntity("Effects Selected", null);
                    break;
                case R.id.btn_smarts:
                    analytics.trackEntity("Smarts Selected", null);
                    break;
            }
        }

        currentTab = tabId;

        // Effects and smarts leave lastWheelTab untouched, so color sends keep using the last
        // wheel that was shown.
        if ((currentTab == R.id.btn_effects)
                || (currentTab == R.id.btn_smarts)) {
            // do nothing. We keep track of the last wheel tab so that if we
            // return to the controlling view, we are on the right one
        } else {
            lastWheelTab = currentTab;
        }
    }

    /**
     * Returns the index of the largest step not above kelvin, taking the steps as ascending:
     * values below the first step give 0 and values at or above the last give the last index.
     * Example with steps 2500, 3000, 3500: 3200 gives 1, 2000 gives 0, 4000 gives 2.
     */
    private int indexOfClosestKelvin(int kelvin) {
        int min = WHITE_TEMPERATURES[0];
        if (kelvin < min) {
            return 0;
        }

        for (int i = 1, count = WHITE_TEMPERATURES.length; i < count; ++i) {
            if (WHITE_TEMPERATURES[i] > kelvin) {
                return i - 1;
            }
        }

        return WHITE_TEMPERATURES.length - 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes come from the custom theme dialog: 1 is a gallery pick whose URI is read into a
        // bitmap, 2 is a camera capture whose bitmap sits in the extras under "data". Results
        // without data are skipped, and a failed read is only logged.
        switch (requestCode) {
            case 1:
                if (data != null && data.getData() != null) {
                    Bitmap bitmap;
                    LifxApplication.getAnalytics(getActivity()).trackEntity("Theme Selected", null, "Gallery Image");
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                        applyPaletteFromBitmap(bitmap);
                    } catch (IOException e) {
                        Timber.d("Couldn't read image data");
                    }
                }
                break;
            case 2:
                if (data != null && data.getExtras() != null) {
                    LifxApplication.getAnalytics(getActivity()).trackEntity("Theme Selected", null, "Captured Photo");
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    applyPaletteFromBitmap(bitmap);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onEntitiesUpdated(Collection<LUID> ids) {
        // First, each changed light that qualifies is auto-claimed, except for virtual targets and
        // while no activity is attached.
        for (LUID id : ids) {
            if (client != null) {
                LightEntity e = client.getLightEntity(id);
                if (e instanceof Light) {
                    Light l = (Light) e;
                    // A virtual bulb is not claimed (no one need be signed in to try one).
                    if (!isVirtual && shouldTryToClaim(l)) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            startClaimProcess(activity, l, locationId);
                        }
                    }
                }
            }
        }
        
        // Without a light yet, every update retries the lookup once the client exists. Otherwise
        // the UI is redrawn without animation, and only if the target or one of its group members
        // changed.
        if (lightTarget == null) {
            if (client != null) {
                bindToLight();
            }
        } else {
            boolean needsUpdate = ids.contains(targetId);
            if (!needsUpdate && lightTarget instanceof LightCollection) {
                LightCollection c = (LightCollection) lightTarget;
                synchronized (lightTarget) {
                    for (Light l : c) {
                        if (ids.contains(l.getID())) {
                            needsUpdate = true;
                            break;
                        }
                    }
                }
            }

            if (needsUpdate) {
                updateUi(false);
            }
        }
    }

    /**
     * Requires claim attempts left for this light, no location, a zero location-name timestamp and
     * a light that is not legacy.
     */
    private boolean shouldTryToClaim(Light l) {
        AutoOnboardLight.getInstance();
        // Unassigned, non-legacy lights that have not used up their claim attempts
        return AutoOnboardLight.maxAttempts.intValue() > AutoOnboardLight.getFailureCount(l.getID()).intValue()
                && l.getLocationID().equals(LUID.NULL)
                && l.getLocationNameTimestamp().longValue() == 0L
                && !l.isLegacy();
    }

    /**
     * Needs a connected or connecting network. The location name comes from the host's current
     * location when this fragment has a location; failing that, the default location name string,
     * or a fixed name when the fragment is not added and cannot read resources. In that fallback
     * case the first client location with the same name replaces the passed locationId for the
     * claim.
     */
    private void startClaimProcess(Activity a, Light l,
            LUID locationId) {
        boolean hasInternet = false;

        ConnectivityManager cm = (ConnectivityManager) a
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        hasInternet = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();

        if (hasInternet) {
            Location loc = null;
            String name = null;
            if (this.locationId != null) {
                loc = client.getLocation(((MainActivity) a).currentLocationId);
            }

            if (loc != null) {
                name = loc.getName();
            }

            if (name == null) {
                name = isAdded() ? getString(R.string.default_location_name) : "My Home";

                for (Location location : client.getLocations()) {
                    if (name.equals(location.getName())) {
                        locationId = location.getID();
                        break;
                    }
                }
            }

            AutoOnboardLight onboard = AutoOnboardLight.getInstance();
            l.getName();
            onboard.activity = a;
            // A new claim starts only while AutoOnboardLight.runner is null; the activity is
            // handed over either way.
            if (AutoOnboardLight.runner == null) {
                onboard.startAutoClaim(l, locationId, name);
            }
        }
        
    }

    @Override
    public final void onScheduleEvent(EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent eventType) {
        // Both successful updates and failed edits rebuild the schedule grid; other events are
        // ignored.
        switch(eventType) {
            case UPDATED:
                refreshSchedules();
                break;
            case EDIT_FAILED:
                refreshSchedules();
                break;
        }
    }

    @Override
    public final void onAngleChanged(RingSelectionView view, boolean fromUser) {
        // Changes not flagged as coming from the user are ignored, and each wheel only reacts to
        // its own selection type.
        if (fromUser && (view.getSelectionType() == RingSelectionView.SelectionType.COLOR)) {
            scheduleColorUpdate();
        }
    }

    @Override
    public final void onSegmentChanged(RingSelectionView view, boolean fromUser) {
        if (fromUser && view.getSelectionType() == RingSelectionView.SelectionType.WHITE) {
            scheduleColorUpdate();
        }
    }

    /**
     * Maps intensity to the shade's alpha through a quadratic in percent: alpha = (-8.5p +
     * 0.0708p²) / 255 + 1, with p = 100 * intensity. Example: 0.3 gives (-255 + 63.75) / 255 + 1 =
     * 0.25; 0 gives 1, fully opaque, and 0.6 gives exactly 0, matching the transparent branch
     * above.
     */
    final void setIntensityShade(float intensity, boolean animate) {
        float alpha;
        if (intensity > 0.6F) {
            // Above 60% intensity, make the shade totally transparent.
            alpha = 0.0F;
        } else {
            // The shade changes more over lower intensity values
            alpha = (-8.5F * intensity * 100.0F + (0.07083333F * (intensity
                    * intensity * 10000.0F))) / 255.0F + 1.0F;
        }

        // Any running shade animation is cancelled first so a new value does not fight an older
        // fade.
        intensityShade.animate().cancel();
        if (animate) {
            intensityShade.animate().alpha(alpha).setDuration(250L);
        } else {
            intensityShade.setAlpha(alpha);
        }
    }

    @Override
    public final void onFractionChanged(float fraction) {
        // Runs on every trackball move: the shade follows at once, and the label shows the
        // percentage rounded up with a floor of 1%, so 0.456 shows 46% and 0.001 shows 1%.
        setIntensityShade(fraction, false);

        intensity.setText(String.format("%d%%",
                (int) Math.ceil(Math.max(1.0F, 100.0F * fraction))));
        // The label fades in only when not already showing; activated marks it as showing.
        if (!intensity.isActivated()) {
            intensity.setActivated(true);
            ObjectAnimator.ofFloat(intensity, View.ALPHA, 0.8F)
                    .setDuration(600L).start();
        }
        // Hiding is pushed back on every move so the label disappears 1 s after the last one. The
        // brightness send is not pushed back: it is posted only if none is pending, so a drag
        // sends at most one update every 200 ms.
        handler.removeMessages(MSG_HIDE_INTENSITY);
        handler.sendEmptyMessageDelayed(MSG_HIDE_INTENSITY, 1000L);
        if (!handler.hasMessages(MSG_INTENSITY_UPDATE)) {
            handler.sendEmptyMessageDelayed(MSG_INTENSITY_UPDATE, 200L);
        }
    }

    /**
     * Same throttling for wheel moves: at most one pending color send, 200 ms after the first
     * change of a burst.
     */
    private void scheduleColorUpdate() {
        if (!handler.hasMessages(MSG_COLOR_UPDATE)) {
            handler.sendEmptyMessageDelayed(MSG_COLOR_UPDATE, 200L);
        }
    }

    /**
     * Changes only brightness, and only for a reachable light while the trackball exists. A white
     * light (saturation 0) keeps its hue, saturation and kelvin; a colored light is rebuilt from
     * its hue and the new brightness alone.
     */
    private void updateTrackballColor(Light l) {
        if(l.getReachability().isReachable() && trackball != null) {
            HSBKColor oldColor = l.getColor();
            float trackBallPercentage = trackball.getScrollFraction();
            HSBKColor newColor;
            if (l.getColor().getSaturation() == 0.0F) {
                newColor = new HSBKColor(oldColor.getHue(), oldColor.getSaturation(),
                        trackBallPercentage, oldColor.getKelvin());
            } else {
                newColor = ColorUtil.fromHueAndBrightness(oldColor.getHue(),
                        trackBallPercentage);
            }
            l.updateColor(newColor, 1300);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_COLOR_UPDATE:
                // Sending a color stops effects and powers the target on. The hue is one minus the
                // wheel's scaled angle, turned into degrees: a scaled angle of 0.25 gives 0.75 *
                // 360 = 270. lastWheelTab picks the command: a color from hue and brightness, or a
                // white with saturation 0 and the kelvin of the selected segment; any other value
                // sends no color.
                if ((lightTarget != null) && (colorWheel != null) && (trackball != null)) {
                    stopEffects(false);
                    lightTarget.updatePowerState(PowerState.ON);

                    if ((colorWheel != null) && (trackball != null)) {
                        float hue = 1.0F - colorWheel.getScaledAngle();
                        float brightness = trackball.getScrollFraction();

                        if (powerButton != null) {
                            powerButton.setActivated(true);
                        }

                        switch (lastWheelTab) {
                            case R.id.btn_colors:
                                lightTarget.updateColor(
                                        ColorUtil.fromHueAndBrightness(hue * 360.0F, brightness),
                                        1300);
                                break;
                            case R.id.btn_whites:
                                int kelvin = WHITE_TEMPERATURES[whiteWheel.getSegment()];
                                lightTarget.updateColor(
                                        new HSBKColor(hue * 360.0F, 0, brightness, kelvin), 1300);
                                break;
                        }
                    }
                }

                break;

            // Brightness sends also stop effects and power the target on, then update each
            // reachable light, holding a group's lock while iterating.
            case MSG_INTENSITY_UPDATE:
                if (lightTarget != null) {
                    stopEffects(false);

                    lightTarget.updatePowerState(PowerState.ON);
                    if (trackball != null) {
                        float trackBallPercentage = trackball.getScrollFraction();

                        if (powerButton != null) {
                            powerButton.setActivated(true);
                        }
                        if (lightTarget instanceof LightCollection) {
                            LightCollection lc = (LightCollection) lightTarget;
                            synchronized (lc) {
                                for (Light l : lc) {
                                    updateTrackballColor(l);
                                }
                            }
                        } else if (lightTarget instanceof Light) {
                            updateTrackballColor((Light) lightTarget);
                        } 
                    }
                }
                break;

            // Fades the label out over 600 ms and clears activated so the next trackball move
            // fades it back in.
            case MSG_HIDE_INTENSITY:
                if (intensity != null) {
                    intensity.setActivated(false);
                    intensity.clearAnimation();
                    ObjectAnimator.ofFloat(intensity, View.ALPHA, 0.0F)
                            .setDuration(600L).start();
                }
                break;
            // Starts the strobe after the 200 ms delay set in onItemSelected, if the target and
            // service still exist.
            case MSG_STROBE:
                if ((lightTarget != null) && (effectService != null)) {
                    effectService.setEffect(lightTarget, new StrobeEffect(),
                            true);
                }
                break;
            // Reached 5 s after the controls were hidden without help; the redraw with timedOut
            // set shows the help if the light is still unreachable.
            case MSG_TIMEOUT:
                timedOut = true;
                updateUi(false);
                break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row toggles its effect switch; rows without one, such as the virtual footer,
        // are ignored.
        Switch toggle = ButterKnife.findById(view, R.id.toggle_effect);
        if (toggle != null) {
            toggle.setChecked(!toggle.isChecked());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press opens the row's settings by clicking its settings button; returning true
        // consumes the press.
        View settings = ButterKnife.findById(view, R.id.btn_settings);
        if (settings != null) {
            settings.performClick();
            return true;
        } else {
            return false; // if the item has no 'settings' we don't care
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any pending strobe from an earlier selection is cancelled first.
        handler.removeMessages(MSG_STROBE);

        // Non-effect items, and selections before the light or service exist, are ignored. The
        // selected effect is copied so the service runs its own instance, apart from the
        // adapter's.
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Effect)) {
            return;
        } else if ((lightTarget == null) || (effectService == null)) {
            return;
        }

        Effect e = (Effect) item;
        // The service gets its own copy.
        e = e.copy();

        boolean isStrobe = e instanceof StrobeEffect;

        if (e instanceof BaseEffect) {
            LifxApplication.getAnalytics(parent.getContext()).trackEntity("Turned Effect On", lightEntity,
                    "type", ((BaseEffect) e).getType());
        }

        // Strobe is delayed 200 ms through MSG_STROBE, so a further selection or stopEffects in
        // that window cancels it; other effects start at once.
        if (isStrobe) {
            handler.sendEmptyMessageDelayed(MSG_STROBE, 200);
        } else {
            effectService.setEffect(lightTarget, e, true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Losing the selection stops effects, passing true to mark the call as coming from the
        // list.
        stopEffects(true);
    }

    /**
     * Cancels a pending strobe, then, when target and service exist, tracks the stop if an effect
     * was running, clears the target's effect and unchecks the list. The flag is passed on to the
     * service unchanged.
     */
    public final void stopEffects(boolean invokedFromListListener) {
        handler.removeMessages(MSG_STROBE);

        if ((lightTarget != null) && (effectService != null)) {
            Effect previous = effectService.getEffect(lightTarget);
            if (previous != null) {
                LifxApplication.getAnalytics(getActivity()).trackEntity("Turned Effects Off", null);
            }
            effectService.setEffect(lightTarget, null, invokedFromListListener);
            effects.clearChoices();
            effectsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the effect service's binder is accepted. Once connected, the list shows the running
        // effect and any strobe queued before the connection is dropped.
        if (service instanceof EffectService.EffectBinder) {
            effectService = ((EffectService.EffectBinder) service).service;
            updateEffectSelection();
            handler.removeMessages(MSG_STROBE);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so effect paths see no service until it connects again.
        effectService = null;
    }

    /**
     * Checks the list row whose adapter effect has the same class as the target's running effect,
     * or clears the checks when none is running or none matches. Does nothing until the service,
     * adapter and list all exist.
     */
    private void updateEffectSelection() {
        if ((effectService == null) || (effectsAdapter == null)
                || (effects == null)) {
            return;
        }
        // Find the list position of the running effect's type
        Effect effect = effectService.getEffect(lightTarget);
        int result = -1;
        if (effect != null) {
            Class<?> effectClass = effect.getClass();
            for (int i = 0; i < effectsAdapter.effects.length; i++) {
                if (effectClass == effectsAdapter.effects[i].getClass()) {
                    result = i;
                    break;
                }
            }
        }

        if (result == -1) {
            effects.clearChoices();
            effects.setItemChecked(0, false);
        } else {
            effects.setItemChecked(result, true);
        }
    }
}
