/*
 * Lets the user pick lights in one location and run a slow randomized brightness waveform on them,
 * with a press-and-hold preview. onCreate requires a location LUID from the intent and adds the
 * header and the button footer. Each onResume binds the service, and onServiceBound builds the
 * light list and hands client, list and adapter to the selection manager. applyPreview records
 * each light's prior state in lightStates before sending a waveform, and restoreLights replays and
 * drops that record. The selected ids and recorded states survive recreation through the
 * instance-state bundle.
 */
package com.qualeno.app.edit;

import android.app.ListActivity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.list.FlatLightsListAdapter;
import com.qualeno.app.list.LightSelectionManager;
import com.qualeno.app.scenes.EditSceneActivity;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.lifx.effects.LightState;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Random;

public class VacationActivity extends ListActivity
                              implements View.OnTouchListener,
                                         EntityUpdateReceiver.OnEntityUpdatedListener,
                                         LifxService.OnBindListener {
  //--------------------
  // Static
  //--------------------
  private static final Random random = new Random();

  /**
   * The keys below are prefixed with EditSceneActivity's class name, not this class's, so senders
   * must pass the location under extraLocation exactly as declared here.
   */
  private static final String editSceneClassName = EditSceneActivity.class.getName();
  public static final String extraLocation = editSceneClassName + ".location";

  /**
   * extraLights stores the selected light ids as strings; extraActive stores the recorded
   * LightState list.
   */
  private static final String extraLights = editSceneClassName + ".lights";
  private static final String extraActive = editSceneClassName + ".active";

  //--------------------
  // Widgets
  //--------------------
  @InjectView(R.id.btn_vacation_enable)
  View enableButton;

  @InjectView(R.id.btn_vacation_disable)
  View disableButton;

  @InjectView(R.id.btn_vacation_preview)
  View previewButton;

  //--------------------
  // State
  //--------------------
  private Client client;
  /**
   * Set once in onCreate; the activity does not get past onCreate without it.
   */
  private LUID location;
  private FlatLightsListAdapter adapter;
  /**
   * Built on the first service bind only, so rebinding after each onResume does not stack a second
   * header.
   */
  private View allHeader;

  //--------------------
  // Behavior
  //--------------------
  private final EntityUpdateReceiver entityUpdateReceiver =
      new EntityUpdateReceiver(this);
  private ServiceConnection serviceConnection;
  /**
   * Package-visible because the injected button listeners read selectedLights directly.
   */
  LightSelectionManager lightSelection = new LightSelectionManager();
  /**
   * Maps a light id to the state it had before its first waveform. The entry is kept through
   * repeated applies and removed by restoreLights.
   */
  private ArrayMap<LUID, LightState> lightStates;

  public VacationActivity() {
    lightStates = new ArrayMap<>(0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewUtil.setupActivity(this);

    setContentView(R.layout.activity_vacation);

    // Either exception raised while reading or parsing the location is rethrown as
    // IllegalArgumentException, so the activity cannot start without a location.
    try {
      location = new LUID(getIntent().getStringExtra(extraLocation));
    } catch (NoSuchElementException | NullPointerException e) {
      throw new IllegalArgumentException(String.format(
          "%1$s must have a location LUID in %1$s.EXTRA_LOCATION",
          VacationActivity.class.getSimpleName()), e);
    }

    ListView lv = getListView();
    View header = getLayoutInflater().inflate(R.layout.list_header_vacation, lv, false);
    // Passing false makes this header unselectable, so taps on it are not treated as a light
    // selection.
    lv.addHeaderView(header, null, false);
    View footer = getLayoutInflater().inflate(R.layout.list_footer_vacation, lv, false);
    lv.addFooterView(footer, null, false);

    // The three buttons live in the footer layout, so the footer is the lookup source for
    // injection.
    ButterKnife.inject(this, footer);
    // Preview has no click listener; it is driven by press and release in onTouch.
    previewButton.setOnTouchListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @SuppressWarnings("unchecked")
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Only ids are restored here. The selection manager receives the client only in
    // onServiceBound.
    lightSelection.pendingLightIds = savedInstanceState.getStringArrayList(extraLights);
    ArrayList<LightState> states = savedInstanceState.getParcelableArrayList(extraActive);
    // The list is absent whenever no state was recorded, because onSaveInstanceState writes it
    // only when lightStates is non-empty.
    if ((states != null) && (states.size() > 0)) {
      lightStates.ensureCapacity(states.size());
      for (LightState state : states) {
        lightStates.put(state.id, state);
      }
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Collection<Light> selectedLights = lightSelection.selectedLights;
    ArrayList<String> selectedLightIds = new ArrayList<>(selectedLights.size());
    for (Light light : selectedLights) {
      selectedLightIds.add(light.getID().toString());
    }

    outState.putStringArrayList(extraLights, selectedLightIds);
    if (lightStates.size() > 0) {
      outState.putParcelableArrayList(extraActive,
          new ArrayList<>(lightStates.values()));
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Binding here and unbinding in onPause keeps them paired; a new connection replaces the old
    // one on each resume.
    serviceConnection = LifxService.bind(this, this);
    entityUpdateReceiver.register(this);
  }

  @Override protected void onPause() {
    entityUpdateReceiver.unregister(this);
    unbindService(serviceConnection);
    super.onPause();
  }

  @Override
  public final void onEntitiesUpdated(Collection<LUID> updated) {
    if (adapter != null) {
      adapter.onEntitiesUpdated(updated);
    }
  }

  @Override public final void onScheduleEvent(ScheduleEvent event) {
    // Not used
  }

  @Override
  public void onServiceBound(LifxService service) {
    client = service.client;

    ListView lv = getListView();
    if (allHeader == null) {
      allHeader = LayoutInflater.from(lv.getContext()).inflate(R.layout.list_header_vacation_all, lv, false);
      // Unlike the first header, this one is selectable and carries the location object as its
      // data.
      lv.addHeaderView(allHeader, client.getLocation(location), true);
    }

    // A fresh adapter is built on every bind and replaces the previous one.
    adapter = new FlatLightsListAdapter(
        client, location, R.layout.list_item_vacation_group,
        R.layout.list_item_vacation_light,
        new DisplayUtil.AlphabeticEntityComparator(this));
    setListAdapter(adapter);
    lightSelection.bind(client, lv, adapter);

  }

  @Override
  public void onServiceUnbound() {
    client = null;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The raw list position is passed through, header rows included, for the selection manager to
    // interpret.
    lightSelection.toggleItem(l, position);
  }

  /**
   * Returns true and shows a toast when nothing is selected. Both buttons and the preview press
   * use this as their guard.
   */
  final boolean hasNoLights() {
    if (lightSelection.selectedLights.isEmpty()) {
      Toast.makeText(this, R.string.vacation_no_lights, Toast.LENGTH_SHORT).show();
      return true;
    }
    return false;
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    if (v.getId() == R.id.btn_vacation_preview) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // On press with lights selected, the button is tinted, a short preview starts and the
          // other two buttons are disabled. Returning true claims the gesture so the release
          // events arrive here.
          if (!hasNoLights()) {
            previewButton.getBackground().setColorFilter(
                getResources().getColor(R.color.lifx_blue),
                PorterDuff.Mode.SRC_ATOP);
            applyPreview(lightSelection.selectedLights, true);
            enableButton.setEnabled(false);
            disableButton.setEnabled(false);
            return true;
          }
          // With no selection the toast has shown, and the method returns false without claiming
          // the gesture.
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // Checks isEmpty directly rather than hasNoLights, so releasing the button shows no
          // second toast.
          if (!lightSelection.selectedLights.isEmpty()) {
            v.getBackground().clearColorFilter();
            restoreLights(lightSelection.selectedLights);
            enableButton.setEnabled(true);
            disableButton.setEnabled(true);
            return true;
          }
      }
    }
    return false;
  }

  final void applyPreview(Collection<Light> lights, boolean preview) {
    // Stops any effect run by EffectService before the lights receive the waveform.
    stopService(new Intent(this, EffectService.class));

    long period;
    if (preview) {
      // The preview period is 1800 ms plus up to 720 ms, which gives 1800–2519 ms; nextFloat 0.5
      // gives 2160 ms.
      period = 1800 + (long)(random.nextFloat() * 720f);
    } else {
      // The full period is 9 h (32,400,000 ms) plus up to 7,200,000 ms, so roughly 9–11 hours;
      // nextFloat 0.5 gives 36,000,000 ms, which is 10 h.
      period = 9 * 60 * 60 * 1000 + (long)(random.nextFloat() * 7.2e6f);
    }

    // Lights start at zero brightness and the waveform targets full brightness, both at 3500 K.
    HSBKColor origin = new HSBKColor(0, 0, 0, 3500);
    HSBKColor end = new HSBKColor(0, 0, 1, 3500);

    // The shape is chosen once per call, so every light in the same call gets the same shape.
    LightDevice.Waveform waveform = random.nextBoolean() ?
        LightDevice.Waveform.SINE : LightDevice.Waveform.PULSE;

    // One payload is built and reused for every light; only the message header's target id
    // differs.
    LightDevice.SetWaveform data = new LightDevice.SetWaveform(
        (short) 0, false, end.getHsbk(), period, 1e6f,
        (short) 13106, waveform);

    lightStates.ensureCapacity(lights.size());
    for (Light l : lights) {
      // A state is recorded only if none exists, so a second apply keeps the state from before the
      // first one.
      if (!lightStates.containsKey(l.getID())) {
        lightStates.put(l.getID(), new LightState(l));
      }
      if (l.getPowerState() != PowerState.ON) {
        l.updatePowerState(PowerState.ON);
      }
      l.updateColor(origin);
      client.sendMessageTransaction(MessageTransaction.obtain(
          new LightDevice.SetWaveformMessage(data).setHeader(l.getID())));
    }
  }

  final void restoreLights(Collection<Light> lights) {
    for (Light l : lights) {
      // A light with no recorded state is switched on at the default color. A light with a record
      // has it reapplied through the client, and the record is dropped so the next apply captures
      // a fresh one.
      LightState state = lightStates.get(l.getID());
      if (state == null) {
        l.updatePowerState(PowerState.ON);
        l.updateColor(HSBKColor.DEFAULT_COLOR);
      } else {
        state.apply(client);
        lightStates.remove(l.getID());
      }
    }
  }
}
