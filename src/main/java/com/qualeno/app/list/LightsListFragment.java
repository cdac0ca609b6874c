/*
 * Shows the groups and lights of one location in an expandable list inside MainActivity, keeps
 * track of which location, group or light is selected, and passes every new selection to the
 * activity. The list stays empty until the activity delivers the bound service: onResume asks for
 * that callback and for entity update broadcasts, and onServiceBound then builds the adapter, adds
 * the location header and restores the saved selection. Each entity update rebinds the adapter and
 * header and recomputes the empty state. For the default location that fills in an explanatory
 * empty view; for any other location an empty list sends the activity back to choosing a location.
 * Row swipes pass through SwipeExpandableListTouchListener to LightsListSwipeHandler, and a
 * delayed handler message opens the firmware update prompt once the adapter reports updatable
 * lights.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.controller.ControlFragment;
import com.qualeno.app.edit.EditGroupDialog;
import com.qualeno.app.edit.EditLightDialog;
import com.qualeno.app.edit.RenameLocationDialog;
import com.qualeno.app.list.LightsListAdapter.UnconfiguredDisplayMode;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.DisplayUtil.AlphabeticEntityComparator;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.util.ScrollListener;
import com.qualeno.app.util.SwipeExpandableListTouchListener;
import com.qualeno.app.util.SwipeExpandableListTouchListener.DismissCallbacks;
import com.qualeno.app.virtual.VirtualBulbActivity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.util.GroupUtil;

import java.util.Collection;

public final class LightsListFragment
		extends ListFragment
		implements
			Handler.Callback,
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener,
			ExpandableListView.OnChildClickListener,
			ExpandableListView.OnGroupClickListener,
			ExpandableListView.OnGroupExpandListener,
			OnServiceBoundListener,
			DismissCallbacks,
			OnEntityUpdatedListener {
	private static final String TAG = LightsListFragment.class.getName();
	/**
	 * Used both as a fragment argument and as a saved state key; the value is always a LUID in
	 * string form.
	 */
	private static final String SELECTED_KEY = TAG + ".selected";
	private static final String LOCATION_KEY = TAG + ".location";

	private LightsListAdapter adapter;

	private LUID locationId;
	private LUID selectedId = null;

	private Client client;
	private LifxService lifxService;
	private Location location;
	private MainActivity mainActivity;

	private View headerView;
	private View emptyView;

	private LightsListSwipeHandler swipeHandler;

	/**
	 * Set when the prompt message fires, so updateEmptyState does not schedule a second prompt for
	 * this fragment instance.
	 */
	private boolean otaShown;
	/**
	 * Message 1 means "show the firmware prompt"; updateEmptyState posts it and onPause removes
	 * it.
	 */
	private final Handler handler = new Handler(this);
	private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);

	private SwipeExpandableListTouchListener touchListener;

	/**
	 * Both ids must be non-null because toString is called on each; onCreate parses them back into
	 * LUIDs.
	 */
	public static LightsListFragment newInstance(final LUID locationId, final LUID selectedLuid) {
		final Bundle args = new Bundle();
		args.putString(LightsListFragment.LOCATION_KEY, locationId.toString());
		args.putString(LightsListFragment.SELECTED_KEY, selectedLuid.toString());

		final LightsListFragment fragment = new LightsListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onServiceBound(final Activity activity, final LifxService service) {
		this.lifxService = service;
		client = service.client;

		// The default location lists unconfigured lights one by one, while any other location
		// collapses them into a single group row.
		adapter = new LightsListAdapter(client, locationId, R.layout.list_item_group, R.layout.list_item_light, new AlphabeticEntityComparator(activity));
		adapter.unconfiguredDisplayMode = LUID.DEFAULT_LOCATION_ID.equals(locationId)
				? UnconfiguredDisplayMode.AsLights
				: UnconfiguredDisplayMode.AsGroup;
		adapter.refresh();
		// swipeHandler is created in onViewCreated, so this relies on the view existing before the
		// service binds.
		swipeHandler.adapter = adapter;

		location = client.getLocation(locationId);
		// If the client no longer knows the location, the activity is told nothing is selected
		// instead of showing a blank list.
		if (location == null) {
			mainActivity.onLocationSelected(null);
		} else {
			// The header is added only once per view; onDestroyView clears headerView so a
			// recreated view gets a fresh header. Its item data is the Location object itself,
			// which onItemClick compares against.
			if (headerView == null) {
				final ExpandableListView elv = getExpandableListView();
				headerView = LayoutInflater.from(elv.getContext())
						.inflate(R.layout.list_header_lights_all, elv, false);
				((TextView) headerView.findViewById(android.R.id.title)).setText(DisplayUtil.getLocationDisplayName(mainActivity, location));
				elv.addHeaderView(headerView, location, true);
			}

			// The header is added before the adapter is set, and the selection is restored only
			// after the adapter is attached, since restoreSelection looks up adapter positions.
			getExpandableListView().setAdapter(adapter);
			adapter.bindHeaderView(headerView, location);

			restoreSelection(true);
			updateEmptyState();
		}
	}

	@Override
	public void onEntitiesUpdated(final Collection<LUID> updatedEntities) {
		if (adapter != null) {
			adapter.onEntitiesUpdated(updatedEntities);
			if (headerView != null) {
				adapter.bindHeaderView(headerView, location);
			}
		}

		updateEmptyState();
	}

	@Override
	public void onScheduleEvent(final ScheduleEvent event) {
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// Attaching to any other activity throws, because the fragment calls MainActivity-only
		// methods throughout.
		if (!(activity instanceof MainActivity)) {
			throw new IllegalArgumentException(String.format("%s should only be attached to %s",
					LightsListFragment.class.getName(), MainActivity.class.getName()));
		}
		mainActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// A selection saved in state takes precedence over the one passed in the arguments.
		locationId = new LUID(getArguments().getString(LightsListFragment.LOCATION_KEY));
		if (savedInstanceState != null) {
			selectedId = new LUID(savedInstanceState.getString(LightsListFragment.SELECTED_KEY));
		} else {
			selectedId = new LUID(getArguments().getString(LightsListFragment.SELECTED_KEY));
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// selectedId is always set by onCreate, and the only assignments after that come from
		// non-null ids, so toString is called on a non-null value here.
		bundle.putString(LightsListFragment.SELECTED_KEY, selectedId.toString());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lights_list, container, false);
	}

	@Override
	public void onDestroyView() {
		// Cleared so the next onServiceBound inflates a header for the new view, and so updates
		// never bind a header that is no longer shown.
		headerView = null;
		emptyView = null;
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final ExpandableListView elv = getExpandableListView();

		elv.setOnGroupClickListener(this);
		elv.setOnChildClickListener(this);
		elv.setOnGroupExpandListener(this);

		elv.setOnItemClickListener(this);
		elv.setOnItemLongClickListener(this);

		// The touch listener asks this fragment through canDismiss whether a row may be swiped,
		// and drives swipeHandler for the visuals. The scroll listener is given the same touch
		// listener.
		touchListener = new SwipeExpandableListTouchListener(elv, this);
		swipeHandler = new LightsListSwipeHandler();
		touchListener.swipeHandler = swipeHandler;
		elv.setOnTouchListener(touchListener);
		elv.setOnScrollListener(new ScrollListener(touchListener));

		final LayoutInflater layoutInflater = LayoutInflater.from(elv.getContext());
		// The footer carries no data and cannot be selected.
		elv.addFooterView(layoutInflater.inflate(R.layout.list_footer_lights, elv, false), null, false);

		emptyView = elv.getEmptyView();
		// The empty view is kept only for the default location. Elsewhere it is hidden and
		// detached, and emptyView is set to null so updateEmptyView navigates away instead of
		// filling it.
		if (LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
			updateEmptyView(true);
		} else {
			updateEmptyView(false);
			elv.setEmptyView(null);
			emptyView.setVisibility(View.GONE);
			emptyView = null;
		}
	}

	@Override
	public void onDetach() {
		mainActivity = null;
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
	                                final MenuInflater inflater) {
		inflater.inflate(R.menu.lights_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// onServiceBound is delivered through this registration, and entity updates arrive only
		// between this call and onPause.
		mainActivity.registerServiceListener(this);
		entityUpdateReceiver.register(mainActivity);
	}

	@Override
	public void onPause() {
		// Drops a pending firmware prompt so it cannot appear while paused; updateEmptyState
		// schedules it again after updates resume.
		handler.removeMessages(1);

		entityUpdateReceiver.unregister(mainActivity);
		super.onPause();
	}


	@Override
	public void onGroupExpand(final int groupPosition) {
		// Re-checks the selected child if it lies in the newly expanded group, without expanding
		// any other group.
		restoreSelection(false);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.btn_virtual_bulb:
				startActivity(new Intent(view.getContext(), VirtualBulbActivity.class));
				break;
		}
	}

	@Override
	public boolean canDismiss(final View view) {
		// Only rows that map to an entity can be swiped.
		return adapter.getEntityForView(view) != null;
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Nothing in the default location can be edited by long press; returning false lets the
		// normal click handling continue.
		if (LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
			return false;
		}

		final Object itemAtPosition = parent.getItemAtPosition(position);
		if (itemAtPosition instanceof Light) {
			// A light is editable only once the client is bound, and only if it is not legacy and
			// is owned by the user.
			if (client != null && !((Light) itemAtPosition).isLegacy() && ((Light) itemAtPosition).isOwnedByUser()) {
				LifxApplication.getAnalytics(getActivity()).track("Opened Edit", null,
						"from", "leftdrawer");

				final EditLightDialog editLightDialog =
						EditLightDialog.newInstance(parent.getContext(), client, locationId, (Light) itemAtPosition, false);
				editLightDialog.show(getFragmentManager(), "edit light");
				return true;
			}
		} else if (itemAtPosition instanceof Group) {
			if (client != null && GroupUtil.isGroupOwnedByUser((Group) itemAtPosition)) {
				LifxApplication.getAnalytics(getActivity()).track("Opened Edit", null,
						"from", "leftdrawer");

				final EditGroupDialog editGroupDialog =
						EditGroupDialog.newInstance((Group) itemAtPosition, false);
				editGroupDialog.show(getFragmentManager(), "edit group");
				return true;
			}
		} else if (itemAtPosition != null) {
			LifxApplication.getAnalytics(getActivity()).track("Opened Edit", null,
					"from", "leftdrawer");

			final RenameLocationDialog renameLocationDialog =
					RenameLocationDialog.newInstance((Location) itemAtPosition);
			renameLocationDialog.show(getFragmentManager(), "rename location");
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		Log.d("Header Clicked");
		// Only the header is handled here: the item must be the very location object and must not
		// already be selected. Group and light rows are handled by onGroupClick and onChildClick.
		if (selectedId.toLong() != id && parent.getAdapter().getItem(position) == location) {
			Log.d("Click Accepted");
			selectedId = locationId;
			mainActivity.showEntity(locationId, true);

			client.getLocation(selectedId);

			// send analytic as the location has been explicitly selected by the user
			LifxApplication.getAnalytics(mainActivity).track("Selected Lighting Target", null,
					"target", "Location");
		}
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
		// A tap on the light that is already selected does nothing, but the click is still
		// consumed.
		if (selectedId.toLong() != id) {
			final long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
			final int flatListPosition = parent.getFlatListPosition(packedPosition);

			parent.setItemChecked(flatListPosition, true);
			parent.setSelection(flatListPosition);

			selectedId = adapter
					.getChildEntity(groupPosition, childPosition)
					.getID();
			mainActivity.showEntity(selectedId, true);

			client.getLight(selectedId);

			// send analytic as the light has been explicitly selected by the user
			LifxApplication.getAnalytics(mainActivity).track("Selected Lighting Target", null,
					"target", "Light");
		}
		return true;
	}

	@Override
	public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
		// Returning true below consumes the click, so selecting a group does not expand or
		// collapse it; tapping the selected group falls through to false and toggles it.
		if (selectedId.toLong() != id) {
			Group group = adapter.getGroupAt(groupPosition);
			// A position just past the configured groups is the unconfigured row and selects the
			// default location. For example, with 3 groups and unconfigured lights present,
			// position 3 maps to DEFAULT_LOCATION_ID. Any other position without a group gives
			// null and the click is not consumed.
			final LUID luid = group != null
					? group.getID()
					: (groupPosition == adapter.groups.size() && adapter.unconfiguredGroups != null)
					? LUID.DEFAULT_LOCATION_ID
					: null;
			if (luid != null) {
				final long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
				final int flatListPosition = parent.getFlatListPosition(packedPosition);

				parent.setItemChecked(flatListPosition, true);
				parent.setSelection(flatListPosition);

				selectedId = luid;
				mainActivity.showEntity(selectedId, true);

				// send analytic as the group has been explicitly selected by the user
				LifxApplication.getAnalytics(mainActivity).track("Selected Lighting Target", null,
						"target", group != null ? "Group" : "Location");

				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
			case 1:
				handler.removeMessages(1);
				otaShown = true;
				OTADialogFragment.showIfNeeded(getActivity(), false);
				return true;
		}
		return false;
	}

	/**
	 * tryExpand is true right after binding, so a selected light inside a collapsed group is
	 * revealed. It is false when called from onGroupExpand, so no further group is expanded.
	 */
	private void restoreSelection(final boolean tryExpand) {
		if (client == null || selectedId == null) {
			return;
		}

		final ExpandableListView elv = getExpandableListView();

		// A selected location checks the header, which is the last header view. The default
		// location leaves nothing checked.
		final Location selectedLocation = client.getLocation(selectedId);

		if (selectedLocation != null) {
			if (!selectedId.equals(LUID.DEFAULT_LOCATION_ID)) {
				final int headerIndex = getExpandableListView().getHeaderViewsCount() - 1;
				elv.setItemChecked(headerIndex, true);
				elv.setSelection(headerIndex);
			}
		} else {
			// Otherwise the id is looked up as a light or group within this location, and the
			// adapter gives its packed list position.
			final LightEntity light = ControlFragment.findLightEntity(client, locationId, selectedId);

			final long position = adapter.getPackedPosition(light);

			switch (ExpandableListView.getPackedPositionType(position)) {
				case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
					final int groupPosition = ExpandableListView.getPackedPositionGroup(position);
					elv.setSelectedGroup(groupPosition);

					final int flatListPosition = elv.getFlatListPosition(position);
					elv.setItemChecked(flatListPosition, true);
					break;
				case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
					final int packedGroupPosition = ExpandableListView.getPackedPositionGroup(position);
					final boolean groupExpanded = elv.isGroupExpanded(packedGroupPosition);
					// When the group is collapsed and tryExpand is false, the light stays
					// unchecked until its group is expanded.
					if (groupExpanded || tryExpand) {
						if (!groupExpanded) {
							elv.expandGroup(packedGroupPosition, false);
						}
						elv.setSelectedChild(packedGroupPosition,
								ExpandableListView.getPackedPositionChild(position), false);
						elv.setItemChecked(elv.getFlatListPosition(position), true);
					}
					break;
				// The entity is not in the list, so the selection falls back to the location and
				// its header.
				case ExpandableListView.PACKED_POSITION_TYPE_NULL:
					selectedId = locationId;
					final int headerIndex = getExpandableListView().getHeaderViewsCount() - 1;
					elv.setItemChecked(headerIndex, true);
					elv.setSelection(headerIndex);
					break;
			}
		}
	}

	private void updateEmptyState() {
		if (adapter != null) {
			// The list counts as empty when there are no configured groups, except in the default
			// location when unconfigured lights exist.
			updateEmptyView(adapter.groups.size() == 0 && !(adapter.unconfiguredGroups != null && LUID.DEFAULT_LOCATION_ID.equals(adapter.locationId)));

			if (adapter.hasUpdatableLights) {
				// Scheduling only when no message is pending keeps repeated updates from
				// restarting the 4000 ms delay.
				if (!otaShown && !handler.hasMessages(1)) {
					handler.sendEmptyMessageDelayed(1, 4000);
				}
			} else {
				handler.removeMessages(1);
			}
		} else {
			handler.removeMessages(1);
			// Without an adapter, the default location counts as empty and any other location does
			// not.
			updateEmptyView(LUID.DEFAULT_LOCATION_ID.equals(locationId));
		}
	}

	private void updateEmptyView(final boolean empty) {
		// Outside the default location, "empty" means the activity leaves this location; there is
		// no empty view to fill.
		if (!LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
			if (empty && mainActivity != null) {
				mainActivity.onLocationSelected(null);
			}
		} else {
			if (empty) {
				if (emptyView != null) {
					final TextView label = ButterKnife.findById(emptyView, R.id.explanation);
					final View button = ButterKnife.findById(emptyView, R.id.btn_virtual_bulb);

					// The explanation is chosen in priority order: no client, a fresh device, more
					// than one location, no Wi-Fi SSID, and otherwise the virtual bulb button is
					// offered.
					if (client == null) {
						label.setVisibility(View.GONE);
						button.setVisibility(View.GONE);
					} else if (lifxService != null && lifxService.onFreshDevice) {
						label.setVisibility(View.VISIBLE);
						label.setText(R.string.empty_direct_connection);
						button.setVisibility(View.GONE);
					} else if (client.getLocations().size() > 1) {
						label.setVisibility(View.VISIBLE);
						label.setText(R.string.empty_has_locations);
						button.setVisibility(View.GONE);
					} else if (lifxService != null && lifxService.ssid == null) {
						label.setVisibility(View.VISIBLE);
						label.setText(R.string.empty_has_no_wifi);
						button.setVisibility(View.GONE);
					} else {
						label.setVisibility(View.VISIBLE);
						label.setText(R.string.empty_has_nothing);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(this);
					}

					// The lights drawer is opened only once the adapter exists, so the bare layout
					// before binding does not open it.
					if (mainActivity != null && adapter != null) {
						mainActivity.setLightsDrawerOpen(true);
					}
				}
			} else {
				if (mainActivity != null) {
					mainActivity.setLightsDrawerOpen(false);
				}
			}
		}
	}

	/**
	 * The cast assumes the list in fragment_lights_list is an ExpandableListView; every list call
	 * in this fragment goes through it.
	 */
	public ExpandableListView getExpandableListView() {
		return (ExpandableListView) super.getListView();
	}

}
