/*
 * Hosts the virtual bulb screen. It keeps VirtualBulbService running, binds to LifxService, and
 * switches between a waiting fragment and a ControlFragment as virtual bulbs become reachable or
 * unreachable. onResume starts the service, binds and registers for entity updates; onPause
 * unregisters and unbinds. Once bound, it shows the first reachable virtual bulb. Later entity
 * updates either select a bulb when none is selected, or fall back to waiting when the selected
 * bulb is gone. Leaving with Back or Up asks the client to remove the selected bulb.
 */
package com.qualeno.app.virtual;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.qualeno.app.controller.ControlFragment;
import com.qualeno.app.controller.ControlFragment$Callback;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent;
import com.qualeno.lifx.service.LifxService;

import java.util.Collection;

import timber.log.Timber;

public class VirtualBulbActivity extends Activity implements
        EntityUpdateReceiver.OnEntityUpdatedListener,
        LifxService.OnBindListener, ControlFragment$Callback {
    private LifxService lifxService;
    private Client client;

    /**
     * Receives updates only between register in onResume and unregister in onPause.
     */
    private EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);
    private OnServiceBoundListener serviceBoundListener;
    private ServiceConnection serviceConnection;

    /**
     * Target of the shown ControlFragment; null while the waiting fragment is shown, which is the
     * state onEntitiesUpdated uses to decide whether to pick a bulb.
     */
    private LUID selectedLuid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar ab = getActionBar();
        if (ab != null) {
            ViewUtil.setupActionBar(this);
            ab.setSubtitle(R.string.activity_virtual_subtitle);
        }

        // After recreation the FragmentManager restores the previous fragment, so the selection is
        // recovered from a restored ControlFragment's targetId instead of adding a new waiting
        // fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VirtualWaitFragment())
                    .commit();
        } else {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment instanceof ControlFragment) {
                selectedLuid = ((ControlFragment) fragment).targetId;
            }
        }

        // NFC is optional; devices without an adapter skip the beam message.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            NdefMessage msg = new NdefMessage(new NdefRecord[] {
                    NdefRecord.createUri("http://virtualbulb.example")
            });
            nfcAdapter.setNdefPushMessage(msg, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Only stop the service if we're explicitly finishing the activity.
        if (isFinishing()) {
            // A rotation destroys the activity without finishing it, so the service survives
            // configuration changes.
            stopService(new Intent(this, VirtualBulbService.class));
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starting the service as well as binding it keeps it alive after the unbind in onPause,
        // until onDestroy stops it when finishing.
        startService(new Intent(this, VirtualBulbService.class));
        serviceConnection = LifxService.bind(this, this);
        entityUpdateReceiver.register(this);
    }

    @Override
    protected void onPause() {
        entityUpdateReceiver.unregister(this);
        // Releases the connection created by the bind in the matching onResume.
        unbindService(serviceConnection);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Removal runs before super, while client and selectedLuid are still set.
        removeVirtualBulb();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                removeVirtualBulb();
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final synchronized void registerServiceListener(OnServiceBoundListener listener) {
        if (lifxService == null) {
            serviceBoundListener = listener;
        } else {
            listener.onServiceBound(this, lifxService);
        }
    }

    @Override
    public synchronized void onServiceBound(LifxService service) {
        lifxService = service;
        if (serviceBoundListener != null) {
            serviceBoundListener.onServiceBound(this, lifxService);
        }

        // client must be set before the loop below, because onEntitiesUpdated treats a null client
        // as unbound.
        client = service.client;

        // Show first available virtual bulb.
        final LightCollection lc = client.getAllLights();
        synchronized (lc) {
            // Only the first virtual bulb that is reachable is shown; unreachable ones are
            // skipped.
            for (Light light : lc) {
                if (VirtualBulbService.isVirtualBulb(light)
                        && light.getReachability().isReachable()) {
                    showControlFragment(light.getID());
                    break;
                }
            }
        }
    }

    @Override
    public void onServiceUnbound() {
        lifxService = null;
        client = null;
    }

    private void showControlFragment(LUID luid) {
        final FragmentManager fm = getFragmentManager();
        final Fragment fragment = fm.findFragmentById(android.R.id.content);
        // If a ControlFragment is already shown, nothing is replaced and selectedLuid is left as
        // it is, so repeated calls are harmless.
        if (!(fragment instanceof ControlFragment)) {
            fm.beginTransaction()
              .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
              .replace(android.R.id.content, ControlFragment.newInstance(null, luid, true))
              .commit();
            selectedLuid = luid;
        }
    }

    @Override
    public final void onEntitiesUpdated(Collection<LUID> ids) {
        if (client == null) {
            // service not bound yet
            return;
        }

        if (selectedLuid == null) {
            // The loop stops at the first updated id that is a virtual bulb, even if that bulb is
            // unreachable. Later ids in the same update are not checked, so at most one bulb is
            // considered per update.
            for (LUID id : ids) {
                if (id.isDeviceLUID() && VirtualBulbService.isVirtualBulb(client.getLight(id))) {
                    Light light = client.getLight(id);
                    if (VirtualBulbService.isVirtualBulb(light)
                        && light.getReachability().isReachable()) {
                        showControlFragment(id);
                    }
                    break;
                }
            }
            return;
        }

        // Only updates that include the selected bulb can send the screen back to waiting.
        if (ids.contains(selectedLuid)) {
            Light light = client.getLight(selectedLuid);
            if (light == null || !light.getReachability().isReachable()) {
                // Replace the ControlFragment with a VirtualWaitFragment to wait for
                // a reachable virtual bulb again
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in,
                                android.R.animator.fade_out)
                        .replace(android.R.id.content, new VirtualWaitFragment())
                        .commit();
                // Clearing the selection lets the next update pick a bulb through the branch
                // above.
                selectedLuid = null;
            }
        }
    }

    @Override
    public final void onScheduleEvent(ScheduleEvent event) {
        // not interested
    }

    private void removeVirtualBulb() {
        // Before binding, or while waiting with no bulb selected, there is nothing to remove, so
        // the call is only logged.
        if (client == null || selectedLuid == null) {
            Timber.d("Can't destroy it! %s %s", client, selectedLuid);
        } else {
            client.removeLight(selectedLuid);
        }
    }

}
