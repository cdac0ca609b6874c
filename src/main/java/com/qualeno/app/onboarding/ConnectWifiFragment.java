/*
 * Lists the Wi-Fi access points a fresh device can see and sends the chosen network and password
 * to the device. The first list comes from the arguments or from saved state. More entries arrive
 * as local broadcasts from OnboardingService into the adapter's receiver, which is registered in
 * onResume and removed in onPause. A secured network, or the manual entry row, opens a password
 * dialog. An open network goes straight to onWifiChosen, which runs OnboardDeviceTask. Its result
 * moves on to customising the light or reports failure through the host.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.qualeno.app.onboarding.adapters.DeviceWifiAdapter;
import com.qualeno.app.onboarding.customise.CustomiseFragment;
import com.qualeno.app.onboarding.tasks.OnboardDeviceTask;
import com.qualeno.app.onboarding.tasks.OnboardDeviceTask$OnDeviceOnboardedListener;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.entity.Light;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingService;

import java.util.ArrayList;
import java.util.Collection;

public final class ConnectWifiFragment extends MaterialScrollFragment implements AdapterView.OnItemClickListener, WifiPasswordDialog.Callback, OnboardDeviceTask$OnDeviceOnboardedListener {
   private static final String className = ConnectWifiFragment.class.getName();
   private static final String deviceExtraKey = className + ".device";
   private static final String wifiExtraKey = className + ".wifi";
   private DeviceWifiAdapter adapter;
   private static final ConnectWifiFragment$Callbacks NO_OP_CALLBACKS = new ConnectWifiFragment$NoOpCallbacks();
   /**
    * This is reset to the no-op instance in onDetach, so listener calls after detach do nothing.
    */
   ConnectWifiFragment$Callbacks callbacks = NO_OP_CALLBACKS;

   public static ConnectWifiFragment newInstance(FreshDevice freshDevice, Collection<AccessPoint> accessPoints) {
      Bundle args = new Bundle();
      args.putParcelable(deviceExtraKey, freshDevice);
      args.putParcelableArrayList(wifiExtraKey, new ArrayList<>(accessPoints));
      ConnectWifiFragment f = new ConnectWifiFragment();
      f.setArguments(args);
      return f;
   }

   public ConnectWifiFragment() {
      super(true, R.drawable.onboard_connect_wifi, R.color.bg_onboard_connect_wifi, R.string.onboard_connect_wifi, R.string.onboard_connect_wifi_sub);
   }

   @Override
   public final void onAttach(Activity activity) {
      super.onAttach(activity);

      if (activity instanceof ConnectWifiFragment$Callbacks) {
         this.callbacks = (ConnectWifiFragment$Callbacks) activity;
      } else {
         throw new IllegalArgumentException(String.format("%s must be attached to an activity " + "that implements its callbacks (%s does not)", ConnectWifiFragment.class.getName(), activity.getClass().getName()));
      }
   }

   @Override
   public final void onDetach() {
      this.callbacks = NO_OP_CALLBACKS;
      super.onDetach();
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      View footer = this.setFooterText(R.string.onboard_connect_wifi_help);
      footer.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ConnectWifiFragment.this.callbacks.onHelpRequested();
         }
      });
      ListView listView = this.getListView();
      listView.setOnItemClickListener(this);
      this.adapter = new DeviceWifiAdapter(listView.getContext());
      // Saved state wins after recreation, so networks added by broadcasts are restored rather
      // than only the original list.
      Bundle argSource = savedInstanceState == null?this.getArguments():savedInstanceState;
      ArrayList<AccessPoint> extra = argSource.getParcelableArrayList(wifiExtraKey);
      this.adapter.addAll(extra);
      listView.setAdapter(this.adapter);
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The adapter's current list is saved, including entries added after the fragment started.
      outState.putParcelableArrayList(wifiExtraKey, this.adapter.getAccessPoints());
   }

   @Override
   public final void onPause() {
      super.onPause();
      // This pairs with the registration in onResume, so broadcasts are only taken while the
      // fragment is resumed.
      LocalBroadcastManager.getInstance(this.adapter.getContext()).unregisterReceiver(this.adapter.accessPointReceiver);
   }

   @Override
   public final void onResume() {
      super.onResume();
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.wifi_added");
      filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.wifi_complete");
      Context context = this.adapter.getContext();
      // The service is started on every resume and its results come back through the receiver
      // registered just above.
      LocalBroadcastManager.getInstance(context).registerReceiver(this.adapter.accessPointReceiver, filter);
      // Ask the service to scan for access points; results arrive through the receiver above.
      context.startService(new Intent(context, OnboardingService.class)
            .setAction("com.qualeno.lifx.onboarding.OnboardingService.access_points"));
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ListView listView = this.getListView();
      ListAdapter listAdapter = listView.getAdapter();
      // The adapter's count includes footer rows. With a count of 6 and 1 footer the threshold is
      // 4, so positions 4 and 5 open the dialog with no network chosen.
      if (listView == parent && position >= listAdapter.getCount() - listView.getFooterViewsCount() - 1) {
         WifiPasswordDialog.showFor(this, (AccessPoint)null);
      } else {
         Object item = listAdapter.getItem(position);
         if (item instanceof AccessPoint) {
            AccessPoint accessPoint = (AccessPoint)item;
            // Any network that is not open needs a password. Open ones go straight on with an
            // empty password.
            if (accessPoint.security != Wifi.Security.OPEN) {
               WifiPasswordDialog.showFor(this, accessPoint);
            } else {
               this.onWifiChosen(accessPoint, "");
            }
         }

      }
   }

   @Override
   public final void onDeviceOnboarded(Light light) {
      // A null light means onboarding failed, and the host decides what to do.
      if (light == null) {
         this.callbacks.onOnboardingFailed();
      } else {
         // The customise step gets the light's legacy flag and id.
         this.callbacks.showFragment(CustomiseFragment.newInstance(light.isLegacy(), light.getID()));
      }

   }

   @Override
   public final void onDeviceOnboardingFailed() {
      // The toast is skipped when the fragment is detached.
      Activity activity = this.getActivity();
      if (activity != null) {
         Toast.makeText(activity, R.string.onboard_connect_wifi_failed, Toast.LENGTH_SHORT).show();
      }

   }

   @Override
   public final void onWifiChosen(AccessPoint accessPoint, String password) {
      Bundle args = this.getArguments();
      // The device is read from the arguments, which the framework keeps across recreation, so it
      // is present even when the list came from saved state.
      FreshDevice device = (FreshDevice)args.getParcelable(deviceExtraKey);
      Bundle task = OnboardDeviceTask.createArguments(device, accessPoint, password);
      ProgressDialog.show(this, OnboardDeviceTask.class, task, false);
   }
}
