/*
 * Lists freshly found devices from an adapter that the host activity supplies, and stops the
 * loading state once a search deadline passes with nothing found. Tapping a device runs
 * ConnectDeviceTask behind a progress dialog, and the task's listener methods drive what comes
 * next. If access points are found, the host is asked to show the Wi-Fi step. The other result
 * offers a retry dialog. The deadline is kept in saved state so recreation does not restart the
 * countdown. The skip menu appears only when the arguments allow it.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.adapters.DeviceAdapter;
import com.qualeno.app.onboarding.tasks.ConnectDeviceTask;
import com.qualeno.app.onboarding.tasks.ConnectDeviceTask$OnDeviceConnectedListener;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;

import java.util.List;

public final class ChooseBulbFragment extends MaterialScrollFragment implements Handler.Callback,
                                                                                AdapterView.OnItemClickListener,
                                                                                ConnectDeviceTask$OnDeviceConnectedListener
{

    /**
     * This is the only shown path that sets the skip flag. A fragment built with the bare
     * constructor has no arguments and so shows no skip item.
     */
    public static ChooseBulbFragment newInstance() {
        Bundle args = new Bundle();
        args.putBoolean(allowSkipKey, true);

        ChooseBulbFragment f = new ChooseBulbFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Both keys are prefixed with the class name so they cannot collide with other entries in the
     * same Bundle.
     */
    private static final String allowSkipKey = ChooseBulbFragment.class.getName() + ".allow_skip";
    private static final String timeoutKey = ChooseBulbFragment.class.getName() + ".timeout";
    private final Handler handler = new Handler(this);
    /**
     * Long.MIN_VALUE marks "no deadline set yet". It is also what gets saved and restored when
     * none was set.
     */
    private long timeoutDeadline = Long.MIN_VALUE;
    private static final ChooseBulbFragment$Callbacks NO_OP_CALLBACKS = new ChooseBulbFragment$NoOpCallbacks();
    private ChooseBulbFragment$Callbacks callbacks = NO_OP_CALLBACKS;
    private DeviceAdapter adapter;

    public ChooseBulbFragment() {
        super(true, R.drawable.onboard_choose_bulb, R.color.bg_onboard_choose_bulb, R.string.onboard_choose_bulb, R.string.onboard_choose_bulb_sub);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof ChooseBulbFragment$Callbacks)) {
            throw new IllegalArgumentException(String.format("%s must be attached to an activity " + "that implements its callbacks (%s does not)", ChooseBulbFragment.class.getName(), activity.getClass().getName()));
        } else {
            this.callbacks = (ChooseBulbFragment$Callbacks)activity;
            // prepare runs before getAdapter, and the adapter fetched here must be non-null.
            // onCreate, onViewCreated and the handler all dereference it.
            this.callbacks.prepare();
            this.adapter = this.callbacks.getAdapter();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored value is in uptimeMillis time. If it has already passed,
            // scheduleTimeout marks loading complete at once instead of posting a message.
            this.timeoutDeadline = savedInstanceState.getLong(timeoutKey, Long.MIN_VALUE);
            if (this.timeoutDeadline != Long.MIN_VALUE) {
                // This works in onCreate because onAttach, which sets the adapter, always runs
                // first.
                this.scheduleTimeout();
            }
        }

        Bundle args = this.getArguments();
        if(args != null && args.getBoolean(allowSkipKey)) {
            this.setHasOptionsMenu(true);
        }

    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Bundle args = this.getArguments();
        if(args != null && args.getBoolean(allowSkipKey)) {
            inflater.inflate(R.menu.onboard_choose_bulb, menu);
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.action_skip:
                Activity activity = this.getActivity();
                // Skipping finishes onboarding with the default location only when the host is an
                // OnboardingActivity. The item counts as handled either way.
                if(activity instanceof OnboardingActivity) {
                    OnboardingActivity callback = (OnboardingActivity)activity;
                    callback.finishOnboarding(LUID.DEFAULT_LOCATION_ID);
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(timeoutKey, this.timeoutDeadline);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = this.getListView();
        listView.setOnItemClickListener(this);
        listView.setAdapter(this.adapter);
        TextView helpView = this.setFooterText(R.string.onboard_choose_bulb_help_loading);
        // The adapter gets the footer so it can change the help text. onDestroyView clears it so
        // the adapter does not keep a view that is gone.
        this.adapter.setHelpView(helpView);
    }

    @Override
    public final void onDestroyView() {
        this.adapter.setHelpView((TextView)null);
        super.onDestroyView();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled;
        switch(msg.what) {
            // This is the message code scheduleTimeout posts for the deadline.
            case 57005:
                this.adapter.markLoadComplete();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume. The checks inside keep it from posting a second timeout or
        // restarting one that is pending.
        this.scheduleTimeout();
    }

    // Stops the loading state once the search deadline passes without any device found.
    private void scheduleTimeout() {
        // Nothing is scheduled once devices exist, loading is already complete, or a timeout
        // message is already queued.
        if(!this.adapter.hasDevices() && !this.adapter.loadComplete && !this.handler.hasMessages(57005)) {
            if(this.timeoutDeadline == Long.MIN_VALUE) {
                // Only the first call sets the deadline. For example, at uptime 10,000 ms the
                // deadline becomes 16,300 ms, and later calls reuse it.
                this.timeoutDeadline = SystemClock.uptimeMillis() + 6300L;
            }

            if(this.timeoutDeadline <= SystemClock.uptimeMillis()) {
                this.adapter.markLoadComplete();
            } else {
                // sendEmptyMessageAtTime uses the same uptimeMillis clock as the deadline, so the
                // message lands exactly at it.
                this.handler.sendEmptyMessageAtTime(57005, this.timeoutDeadline);
            }

        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows whose item is not a FreshDevice are ignored.
        if(item instanceof FreshDevice) {
            FreshDevice freshDevice = (FreshDevice)item;
            ProgressDialog.show(this, ConnectDeviceTask.class, ConnectDeviceTask.createArgs(freshDevice), true);
        }

    }

    @Override
    public final void onAccessPointsFound(final FreshDevice freshDevice, List<AccessPoint> accessPoints) {
        LifxApplication.getAnalytics(getActivity()).trackEntity("Onboarding Connected to Bulb AP", null, new Object[0]);

        // The chosen device and the networks it reported are handed to the Wi-Fi step through the
        // host.
        this.callbacks.showFragment(ConnectWifiFragment.newInstance(freshDevice, accessPoints));
    }

    /**
     * Shows a cancelable retry dialog. "Try Again" reruns ConnectDeviceTask with the same device,
     * and cancel only closes the dialog.
     */
    @Override
    public final void onDeviceConnected(final FreshDevice device) {
        (new AlertDialog.Builder(this.getActivity())).setTitle("Oops, that didn\'t work").setMessage("Let\'s try that again. If this keeps happening, try switching your light off and then on and waiting a minute before continuing.").setCancelable(true).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialog.show(ChooseBulbFragment.this, ConnectDeviceTask.class, ConnectDeviceTask.createArgs(device), true);
            }
        }).show();
    }

}
