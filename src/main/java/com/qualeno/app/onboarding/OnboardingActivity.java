/*
 * Hosts the onboarding flow as a ViewPager of fragment pages held in a PushFragmentAdapter.
 * onCreate picks the first page from the launch intent and stored credentials; pages move forward
 * through showFragment, which cuts off later pages and slides to the new one, and back through
 * navigateBack. While resumed it keeps a DeviceAdapter listening for Wi-Fi scan results and binds
 * LifxService, passing the bound Client to pages that implement OnboardingActivityListener, which
 * are also told when they are shown or hidden. finishOnboarding ends the flow by opening
 * MainActivity.
 */
package com.qualeno.app.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.onboarding.adapters.DeviceAdapter;
import com.qualeno.app.onboarding.customise.CustomiseFragment;
import com.qualeno.app.onboarding.customise.CustomiseFragment$Callbacks;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.LifxService;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class OnboardingActivity extends Activity implements ViewPager.OnPageChangeListener, ChooseBulbFragment$Callbacks,
	ConnectWifiFragment$Callbacks, CustomiseFragment$Callbacks, LifxService.OnBindListener {
	private static final String CLASS_NAME = OnboardingActivity.class.getName();
	/**
	 * The claim extra is a list of LUID strings; its presence counts as signed in.
	 */
	public static final String CLAIM_EXTRA = CLASS_NAME + ".claim";
	private static final String BULB_ONLY_KEY = CLASS_NAME + ".bulb_only";
	private static final String INDEX_KEY = CLASS_NAME + ".index";
	static final String FRAGMENTS_KEY = CLASS_NAME + ".fragments";
	/**
	 * Page class keys are CLASS_KEY_PREFIX plus the page index, for example FRAGMENTS_KEY +
	 * ".class.0" for the first page.
	 */
	static final String COUNT_KEY = FRAGMENTS_KEY + ".count";
	static final String CLASS_KEY_PREFIX = FRAGMENTS_KEY + ".class.";

	public OnboardingActivity() {
		fragmentAdapter = new OnboardingActivity$PushFragmentAdapter(getFragmentManager());
	}

	/**
	 * True when launched with a claim list or with stored credentials; it chooses the first page,
	 * whether OnboardingService starts, and whether leaving clears the session.
	 */
	private boolean signedIn;
	public OnboardingActivity$PushFragmentAdapter fragmentAdapter;

	@InjectView(R.id.pager)
	public ViewPager pager;

	/**
	 * Page last seen by onPageSelected, used to tell that page it is hidden when another is
	 * selected or the activity pauses.
	 */
	public int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtil.setupActivity(this);

		setContentView(R.layout.activity_onboard);
		ButterKnife.inject(this);

		Intent startIntent = getIntent();

		// were we launched as the result of a claim intent?
		ArrayList<String> claimedLuidList = startIntent.getStringArrayListExtra(CLAIM_EXTRA);

		signedIn = (claimedLuidList != null) || (AndroidCloudConfiguration.loadCredentials(this) != null);

		if (savedInstanceState == null) {
			LifxApplication.getAnalytics(this).trackEntity("Onboarding Start", null);

			// First page: a CustomiseFragment for the claimed LUIDs, else ChooseBulbFragment when
			// credentials exist, else LoginFragment.
			if (signedIn) {
				if (claimedLuidList != null) {
					fragmentAdapter.replaceFragmentsFrom(0,
						CustomiseFragment.newInstance(true, false, LUID.fromStrings(claimedLuidList)));
				} else {
					fragmentAdapter.replaceFragmentsFrom(0, new ChooseBulbFragment());
				}
			} else {
				fragmentAdapter.replaceFragmentsFrom(0, new LoginFragment());
			}
		} else {
			// On restore the pages are rebuilt from the bundle and the saved signedIn value
			// overrides the one just computed.
			fragmentAdapter.restoreState(savedInstanceState, this);
			signedIn = savedInstanceState.getBoolean(BULB_ONLY_KEY, signedIn);
		}

		pager.setAdapter(fragmentAdapter);
		pager.setOnPageChangeListener(this);

		currentPage = pager.getCurrentItem();

		// The service runs only for signed-in users not coming from a claim; onDestroy stops it
		// when the activity finishes.
		if (claimedLuidList == null && signedIn) {
			// not launched from a claim; start the onboarding service
			Intent intent = new Intent(this, OnboardingService.class);
			startService(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		fragmentAdapter.saveState(outState);
		outState.putInt(INDEX_KEY, pager.getCurrentItem());
		outState.putBoolean(BULB_ONLY_KEY, signedIn);
	}

	@Override
	protected void onDestroy() {
		// A recreation such as a rotation is not finishing, so the service keeps running across
		// it.
		if (isFinishing()) {
			Intent stopIntent = new Intent(this, OnboardingService.class);
			stopService(stopIntent);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Reverses onResume: pending messages 1 and 2 are dropped and the scan receiver registered
		// there is removed.
		com.qualeno.lifx.onboarding.DeviceAdapter adapter = getAdapter();
		adapter.handler.removeMessages(1);
		adapter.handler.removeMessages(2);
		adapter.getContext().unregisterReceiver(adapter.wifiScanReceiver);

		if (currentPage < fragmentAdapter.fragmentCount) {
			Fragment oldFragment = fragmentAdapter.getItem(currentPage);
			if (oldFragment instanceof OnboardingActivityListener) {
				((OnboardingActivityListener)oldFragment).onPageHidden();
			}
		}

		unbindService(serviceConnection);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		com.qualeno.lifx.onboarding.DeviceAdapter adapter = getAdapter();
		adapter.updateDevices();
		adapter.restartScan();
		adapter.getContext().registerReceiver(adapter.wifiScanReceiver,
			new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		// The connection is kept for the unbind in onPause; the client arrives later through
		// onServiceBound.
		serviceConnection = LifxService.bind(this, this);
	}

	@Override
	public final void onOnboardingFailed() {
		// Failure ends onboarding the same way as success, opening MainActivity without a
		// location.
		finishOnboarding(null);
	}

	private DeviceAdapter deviceAdapter;

	private Client client;
	private ServiceConnection serviceConnection;

	@Override
	public final void finishOnboarding(LUID locationId) {
		LifxApplication.getAnalytics(this).trackEntity("Onboarding Finish", null);

		WelcomeActivity.dismissSplash();

		Intent result = new Intent(this, MainActivity.class);
		// The location extra is added only for a non-null location other than
		// LUID.DEFAULT_LOCATION_ID; otherwise MainActivity starts without it.
		if (locationId != null && !locationId.equals(LUID.DEFAULT_LOCATION_ID)) {
			result.putExtra(MainActivity.EXTRA_LOCATION_ID, locationId.toString());
		}
		startActivity(result);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// let the current customise fragment add its menu items
		Fragment fragment = fragmentAdapter.getItem(pager.getCurrentItem());
		if (fragment instanceof CustomiseFragment) {
			fragment.onCreateOptionsMenu(menu, getMenuInflater());
		}

		return true;
	}

	@Override
	public final Client getClient() {
		return client;
	}

	@Override
	public final void onHelpRequested() {
		// Moves one page back; on the first page there is nothing before it and nothing happens.
		int lastPage = pager.getCurrentItem() - 1;
		if (lastPage >= 0) {
			pager.setCurrentItem(lastPage, true);
		}
	}

	@Override
	public final void prepare() {
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on if it is off, with a toast to say so.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			Toast.makeText(this, R.string.onboard_wifi_enabled, Toast.LENGTH_SHORT).show();
		}

		if (isPoorNetworkAvoidanceEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.onboard_network_problem_title)
					.setMessage(R.string.onboard_network_problem);

			final Intent networkSettingsIntent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
			// The settings button is offered only when some activity can handle the intent;
			// otherwise the dialog just informs.
			if (getPackageManager().resolveActivity(networkSettingsIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				builder.setPositiveButton(R.string.onboard_network_settings,
					new OnboardingActivity$1(this, networkSettingsIntent));
				builder.setNegativeButton(R.string.cancel, null);
			} else {
				// no way to get to the settings - just show user a message
				builder.setPositiveButton(R.string.ok, null);
			}

			builder.show();
		}
	}

	@SuppressLint("NewApi")
	private boolean isPoorNetworkAvoidanceEnabled() {
		// Result: false below SDK 15; true when the stored setting is 1 and false for other stored
		// values; when it is absent (-1), false on SDK 15 and 16, and on 17 and above the platform
		// default read by reflection, staying false if a caught exception occurs.
		boolean result = false;
		ContentResolver resolver = getContentResolver();

		int enabled;
		if (Build.VERSION.SDK_INT >= 17) {
			// uses Global
			//noinspection deprecation
			enabled =
				Settings.Global.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", -1);
		} else if (Build.VERSION.SDK_INT >= 15) {
			// uses Secure
			//noinspection deprecation
			enabled =
				Settings.Secure.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", -1);
		} else {
			return result;
		}

		if (enabled == -1) {
			if (Build.VERSION.SDK_INT >= 17) {
				try {
					//noinspection JavaReflectionMemberAccess
					Field field = Class.forName("android.net.wifi.WifiWatchdogStateMachine").getField(
						"DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
					if (!field.isAccessible()) {
						field.setAccessible(true);
					}
					result = field.getBoolean(null);
				} catch (IllegalAccessException e) {
					// swallow
				} catch (NoSuchFieldException e) {
					// swallow
				} catch (ClassNotFoundException e) {
					// swallow
				} catch (IllegalArgumentException e) {
					// swallow
				}
			} else {
				result = false;
			}
		} else if (enabled == 1) {
			result = true;
		}

		return result;
	}

	@Override
	public final DeviceAdapter getAdapter() {
		if (deviceAdapter == null) {
			// Created on first use; later calls return the same instance, so onResume and onPause
			// work on one adapter.
			deviceAdapter = new DeviceAdapter(this);
		}

		return deviceAdapter;
	}

	private boolean navigateBack() {
		boolean result;

		// The current page may consume the back step itself; otherwise the pager moves one page
		// back.
		Fragment fragment = fragmentAdapter.getItem(pager.getCurrentItem());
		if (fragment instanceof OnboardingActivityListener) {
			OnboardingActivityListener listener = (OnboardingActivityListener)fragment;
			result = listener.handlesBackPress();
			if (result) return result;
		}

		int lastPage = pager.getCurrentItem() - 1;
		// Example: on page 2 this selects page 1 and returns true; on page 0 it returns false and
		// the caller leaves the activity.
		result = (lastPage >= 0);

		if (result) {
			pager.setCurrentItem(lastPage, true);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.action_next:
				// send next to the current fragment, falling back to the default handling
				Fragment fragment = fragmentAdapter.getItem(pager.getCurrentItem());
				if (fragment != null && fragment.onOptionsItemSelected(item)) {
					result = true;
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			case android.R.id.home:
				// Up navigation first steps back through pages; only on the first page does it
				// leave, clearing the session when not signed in.
				if (!navigateBack()) {
					if (!signedIn) {
						AndroidCloudConfiguration.clearSession(this);
					}

					Intent upIntent = NavUtils.getParentActivityIntent(this);
					// The parent is started here only when it can be reached in the current task;
					// either way this activity finishes.
					if (!NavUtils.shouldUpRecreateTask(this, upIntent)) {
						startActivity(upIntent);
					}

					finish();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	final boolean skipBulbStep(Fragment fragment) {
		// if the bulb choice fragment is next and the client already has lights, skip it and finish onboarding
		boolean result =
			(fragment instanceof ChooseBulbFragment && client != null && client.getAllLights().size() > 0);
		if (result) {
			finishOnboarding(null);
		}

		return result;
	}

	@Override
	public final void showFragment(final Fragment fragment) {
		if (!skipBulbStep(fragment)) {
			// Example: on page 1 of [Login, A, B], nextPage is 2, B is replaced by the new page,
			// the pager is set to page 1 without animation and slides to page 2 100 ms later.
			int nextPage = pager.getCurrentItem() + 1;
			fragmentAdapter.replaceFragmentsFrom(nextPage, fragment);
			pager.setAdapter(fragmentAdapter);
			pager.setCurrentItem(nextPage - 1, false);
			scheduleSetPage(nextPage);
		}
	}

	final void scheduleSetPage(final int position) {
		// select the page after a short delay
		pager.postDelayed(new OnboardingActivity$2(this, position), 100);
	}

	@Override
	public void onBackPressed() {
		if (!navigateBack()) {
			// Signed-in users leave through the default back handling; others navigate up to the
			// parent activity.
			if (signedIn) {
				super.onBackPressed();
			} else {
				// navigate up to the parent activity
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (!NavUtils.shouldUpRecreateTask(this, upIntent)) {
					startActivity(upIntent);
				}

				finish();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageSelected(int position) {
		if (position != currentPage) {
			Fragment oldFragment;

			// the previous page may no longer exist in the adapter
			if (currentPage < fragmentAdapter.fragmentCount) {
				oldFragment = fragmentAdapter.getItem(currentPage);
				if (oldFragment instanceof OnboardingActivityListener && oldFragment.isAdded()) {
					((OnboardingActivityListener)oldFragment).onPageHidden();
				}
			}

			Fragment newFragment = fragmentAdapter.getItem(position);
			if (newFragment instanceof OnboardingActivityListener && newFragment.isAdded()) {
				((OnboardingActivityListener)newFragment).onAttach(this);

				// A page selected before the service binds gets its client from onServiceBound
				// only if it is still the current page then.
				if (client != null) {
					((OnboardingActivityListener)newFragment).onClientChanged(client);
				}
			}

			currentPage = position;
		}
	}

	@Override
	public void onServiceBound(LifxService service) {
		// Only the current page is told; other pages receive the client when they are selected.
		client = service.client;

		// propagate change to the current fragment
		Fragment fragment = fragmentAdapter.getItem(pager.getCurrentItem());
		if (fragment instanceof OnboardingActivityListener) {
			((OnboardingActivityListener)fragment).onClientChanged(client);
		}
	}

	@Override
	public void onServiceUnbound() {
		// With no client, skipBulbStep never skips and newly selected pages receive no client.
		client = null;
	}
}
