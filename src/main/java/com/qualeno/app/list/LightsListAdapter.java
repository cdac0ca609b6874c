/*
 * Turns one location's groups and lights into rows of an expandable list. Configured groups come
 * first, sorted by the comparator. When the unconfigured section is on, they are followed by a
 * header row and then the groups of the default location. refresh() rebuilds the group lists from
 * the Client and clears the cache of sorted per-group light lists, and onEntitiesUpdated chooses
 * between that full refresh and a plain redraw. Every bound row carries its entity id as a view
 * tag, and the power toggle walks up from the button to that tag to find which entity to switch.
 */
package com.qualeno.app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.ColorUtil;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.LatestFirmwareBuild;
import com.qualeno.app.util.PlaceholderEntity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class LightsListAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener, OnEntityUpdatedListener {
    /**
     * None leaves out the unconfigured section. AsGroup and AsLights both show a header row after
     * the configured groups, but they use different header layouts, and AsLights also expands the
     * header each time it is bound.
     */
    public enum UnconfiguredDisplayMode {
        None,
        AsGroup,
        AsLights
    }

    /**
     * A null name counts as an empty string, so unnamed entities sort first. String.compareTo
     * orders by character code, so "Zed" sorts before "apple".
     */
    private static final Comparator<LightEntity> defaultComparator = new Comparator<LightEntity>() {
        @Override
        public int compare(LightEntity lhs, LightEntity rhs) {
            String lhsName = lhs.getName(), rhsName = rhs.getName();
            return (lhsName == null ? "" : lhsName).compareTo(rhsName == null ? "" : rhsName);
        }
    };
    /**
     * One id is created when the class loads and serves as the stable id of the header row, which
     * has no Group behind it.
     */
    private static final LUID unconfiguredGroupId = LUID.createUniqueLUID();
    private final Client client;
    final LUID locationId;
    private LightCollection lights;
    /**
     * Starts empty so the count methods work before a location is found. For the default location
     * refresh never replaces it, so it stays empty there.
     */
    List<Group> groups = Collections.emptyList();
    /**
     * Null means there is no unconfigured section. When it is non-null, group position
     * groups.size() is the header row and the positions after it index into this list.
     */
    List<Group> unconfiguredGroups = null;
    /**
     * Sorted copies of each group's lights, keyed by group id. refresh() empties it; a plain
     * redraw keeps it, so a renamed light keeps its old place until the next refresh.
     */
    private final HashMap<LUID, List<Light>> groupLightsCache = new HashMap<>();
    UnconfiguredDisplayMode unconfiguredDisplayMode = UnconfiguredDisplayMode.None;
    private final Comparator<? super LightEntity> comparator;
    private int groupLayoutId, childLayoutId;
    /**
     * Set by refresh() when any light in the default location needs an OTA v1 update or has newer
     * firmware available.
     */
    boolean hasUpdatableLights;

    /**
     * Calls refresh() right away. The field initialisers have already set the display mode to
     * None, so the first refresh never builds unconfigured groups.
     */
    public LightsListAdapter(Client client, LUID locationId, int groupLayoutId, int childLayoutId, Comparator<? super LightEntity> comparator) {
        if (comparator == null) {
            Timber.w("Using default comparator, localised defaults won't be used");
            this.comparator = defaultComparator;
        } else {
            this.comparator = comparator;
        }

        this.client = client;
        this.groupLayoutId = groupLayoutId;
        this.childLayoutId = childLayoutId;
        this.locationId = locationId;
        refresh();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildEntity(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupAt(groupPosition);
    }

    private String searchText = null;

    /**
     * Reloads the light collection and both group lists for locationId. A missing location leaves
     * everything empty instead of failing.
     */
    final void refresh() {
        Location location = client.getLocation(locationId);
        if (location == null) {
            lights = new LightCollection();
            groups = Collections.emptyList();
            Timber.w("No location with id: %s", locationId);
        } else {
            lights = location.getLights();
            // For the default location its groups are not shown as configured groups. Its lights
            // can appear only through the unconfigured section.
            if (!LUID.DEFAULT_LOCATION_ID.equals(location.getID()))
                groups = location.getGroups();
            Collections.sort(groups, comparator);
            if (unconfiguredDisplayMode != UnconfiguredDisplayMode.None) {
                Collection<Group> g = client.getLocation(LUID.DEFAULT_LOCATION_ID).getGroups();
                hasUpdatableLights = false;
                // Holds the collection's monitor while scanning and copying it, so code that locks
                // the same collection cannot change it midway.
                synchronized (g) {
                    if (g.size() == 0) {
                        unconfiguredGroups = null;
                    } else {
                        // One reused buffer takes a copy of each group's lights before the scan.
                        // The break below leaves only the inner loop, so the remaining groups are
                        // still visited and copied.
                        ArrayList<Light> unconfiguredLights = new ArrayList<>(5);
                        for (Group group : g) {
                            unconfiguredLights.clear();
                            unconfiguredLights.addAll(group.getLights());
                            for (Light light : unconfiguredLights) {
                                if (OTADialogFragment.isOtaV1Needed(light) || LatestFirmwareBuild.isUpdateAvailable(light)) {
                                    hasUpdatableLights = true;
                                    break;
                                }
                            }
                        }
                        // A snapshot of the default location's groups, left unsorted unlike the
                        // configured groups.
                        unconfiguredGroups = new ArrayList<>(g);
                    }
                }
            } else
                unconfiguredGroups = null;
        }
        groupLightsCache.clear();
    }

    @Override
    public final void onEntitiesUpdated(Collection<LUID> luids) {
        // A full refresh is needed when the location itself, any shown configured group or the
        // default location appears in the changed ids, since these can change the group structure.
        boolean shouldRefresh = luids.contains(locationId);
        if (!shouldRefresh) {
            for (LightEntity group : groups) {
                if (shouldRefresh = luids.contains(group.getID()))
                    break;
            }
            shouldRefresh = shouldRefresh || luids.contains(LUID.DEFAULT_LOCATION_ID);
        }

        if (!shouldRefresh) {
            boolean doUpdate = false;
            // Otherwise only light state may have changed. The list is redrawn if a changed device
            // id is a light of this location or of the default location, and nothing is done if
            // neither matches.
            for (LUID entity : luids) {
                if (doUpdate = entity.isDeviceLUID() && lights.get(entity) != null)
                    break;
            }
            if (!doUpdate) {
                Location current = client.getLocation(LUID.DEFAULT_LOCATION_ID);
                if (current != null)
                    for (Light light : new ArrayList<>(current.getLights())) {
                        if (luids.contains(light.getID())) {
                            doUpdate = true;
                            break;
                        }
                    }
            }
            if (doUpdate)
                notifyDataSetChanged();
        } else {
            refresh();
            notifyDataSetChanged();
        }
    }

    /**
     * Maps an entity to a packed position, or to PACKED_POSITION_VALUE_NULL when it is not shown.
     * Unconfigured groups are offset by the header: with 3 configured groups, unconfigured group 0
     * sits at group position 4.
     */
    public final long getPackedPosition(LightEntity lightEntity) {
        if (lightEntity instanceof Group) {
            int indexOf = groups.indexOf(lightEntity);
            if (indexOf >= 0)
                return ExpandableListView.getPackedPositionForGroup(indexOf);
            indexOf = unconfiguredGroups != null ? unconfiguredGroups.indexOf(lightEntity) : -1;
            if (indexOf >= 0)
                return ExpandableListView.getPackedPositionForGroup(indexOf + groups.size() + 1);
        } else if (lightEntity instanceof Light) {
            int indexOf, groupPosition = 0;
            // Only the first configured group containing the light is checked. Its index comes
            // from the cached sorted list, so a light added after that list was built is not found
            // there and the search moves on to the unconfigured groups.
            for (Group group : groups) {
                if (group.getLights().contains(lightEntity)) {
                    indexOf = getLightsForGroup(groupPosition, false).indexOf(lightEntity);
                    if (indexOf >= 0)
                        return ExpandableListView.getPackedPositionForChild(groupPosition, indexOf);
                    break;
                }
                groupPosition++;
            }
            if (unconfiguredGroups != null) {
                for (int i = 0; i < unconfiguredGroups.size(); i++) {
                    if (unconfiguredGroups.get(i).getLights().contains(lightEntity)) {
                        groupPosition = groups.size() + 1 + i;
                        indexOf = getLightsForGroup(groupPosition, false).indexOf(lightEntity);
                        if (indexOf >= 0)
                            return ExpandableListView.getPackedPositionForChild(groupPosition, indexOf);
                        break;
                    }
                }
            }
        }
        return ExpandableListView.PACKED_POSITION_VALUE_NULL;
    }

    @Override
    public int getGroupCount() {
        // For example, 3 configured groups, the header and 2 unconfigured groups give 6.
        return unconfiguredGroups == null ? groups.size() : groups.size() + 1 + unconfiguredGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The header row never has children.
        if (groupPosition == groups.size() && unconfiguredGroups != null)
            return 0;
        // Both cases count the group's live light list, not the cached one. getChildEntity covers
        // any gap between the two.
        if (groupPosition > groups.size() && unconfiguredGroups != null)
            return getGroupAt(groupPosition).getLights().size();
        return getGroupAt(groupPosition).getLights().size();
    }

    // The unconfigured header sits right after the configured groups, followed by the unconfigured groups.
    public final Group getGroupAt(int groupPosition) {
        if (groupPosition == groups.size() && unconfiguredGroups != null)
            return null;
        if (groupPosition > groups.size() && unconfiguredGroups != null)
            return unconfiguredGroups.get(groupPosition - (groups.size() + 1));
        return groups.get(groupPosition);
    }

    /**
     * Must not be given the header position, since getGroupAt returns null there. With ignoreCache
     * set, a fresh sorted copy replaces the cached entry.
     */
    private List<Light> getLightsForGroup(int groupPosition, boolean ignoreCache) {
        Group group = getGroupAt(groupPosition);
        List<Light> result = ignoreCache ? null : groupLightsCache.get(group.getID());
        if (result == null) {
            groupLightsCache.put(group.getID(), result = new ArrayList<>(getGroupAt(groupPosition).getLights()));
            Collections.sort(result, comparator);
        }
        return result;
    }

    public final LightEntity getChildEntity(int groupPosition, int childPosition) {
        List<Light> displayLights = getLightsForGroup(groupPosition, false);
        // The cached list can be shorter than the live count if lights joined the group after it
        // was built, so it is rebuilt once. If the position is still out of range, lights were
        // removed meanwhile: a redraw is requested and a placeholder is returned so the row can
        // still bind.
        if (childPosition >= displayLights.size()) {
            displayLights = getLightsForGroup(groupPosition, true);
            if (childPosition >= displayLights.size()) {
                notifyDataSetChanged();
                return new PlaceholderEntity();
            }
        }
        return displayLights.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The ids come from LUID.toLong, which keeps them stable across refreshes as
        // hasStableIds() promises.
        return groupPosition == groups.size() && unconfiguredGroups != null ? unconfiguredGroupId.toLong() :
               getGroupAt(groupPosition).getID().toLong();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChildEntity(groupPosition, childPosition).getID().toLong();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public final void onScheduleEvent(ScheduleEvent event) {
    }

    @Override
    public int getGroupTypeCount() {
        // 0 is an ordinary group row, 1 the AsGroup header and 2 the AsLights header. Separate
        // types stop a header view from being recycled for a group row, since the two use
        // different layouts.
        return 3;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // The header gets type 1 or 2 only in the AsGroup or AsLights modes. Any other position is
        // an ordinary group.
        if (groupPosition == groups.size() && unconfiguredGroups != null) {
            switch (unconfiguredDisplayMode) {
                case AsGroup:
                    return 1;
                case AsLights:
                    return 2;
            }
        }
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        switch (getGroupType(groupPosition)) {
            case 0: {
                if (convertView == null)
                    convertView = LayoutInflater.from(parent.getContext()).inflate(groupLayoutId, parent, false);
                Group entity = getGroupAt(groupPosition);
                bindEntity(convertView, entity);
                updateGroupHeader(convertView, entity.getLights().size(), isExpanded);
            }
            break;
            case 1:
            case 2: {
                if (convertView == null) {
                    int layoutId = groupLayoutId;
                    // The header layout is swapped only when the standard group layout was
                    // supplied. Any other group layout is used for the header as it is.
                    if (layoutId == R.layout.list_item_group) {
                        switch (unconfiguredDisplayMode) {
                            case AsGroup:
                                layoutId = R.layout.list_item_group_current_network;
                                break;
                            case AsLights:
                                layoutId = R.layout.list_item_group_current_network_divider;
                                break;
                        }
                    }
                    convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    // When this adapter already shows the default location, the divider header is
                    // hidden.
                    if (locationId.equals(LUID.DEFAULT_LOCATION_ID) &&
                        layoutId == R.layout.list_item_group_current_network_divider)
                        convertView.setVisibility(View.GONE);
                }
                ButterKnife.findById(convertView, R.id.btn_power);
                // The header is bound to the default location, so its power button switches that
                // whole location.
                bindEntity(convertView, client.getLocation(LUID.DEFAULT_LOCATION_ID));
                updateGroupHeader(convertView, unconfiguredGroups.size(), isExpanded);
                TextView text = ButterKnife.findById(convertView, android.R.id.text1);
                if (text != null)
                    text.setText(DisplayUtil.getWifiSsid(parent.getContext()));
                text = ButterKnife.findById(convertView, android.R.id.text2);
                if (text != null)
                    text.setText(String.format("(%d)", client.getLocation(LUID.DEFAULT_LOCATION_ID).getLights().size()));
                if (unconfiguredDisplayMode == UnconfiguredDisplayMode.AsLights && parent instanceof ExpandableListView)
                    ((ExpandableListView) parent).expandGroup(groupPosition);
            }
            break;
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(childLayoutId, parent, false);
        LightEntity entity = getChildEntity(groupPosition, childPosition);
        bindEntity(convertView, entity);
        return convertView;
    }

    /**
     * Writes "(n)" into text2 and picks the expanded or collapsed group icon. Views that lack
     * either widget are skipped.
     */
    private static void updateGroupHeader(View view, int groupSize, boolean isExpanded) {
        TextView text = ButterKnife.findById(view, android.R.id.text2);
        if (text != null)
            text.setText(String.format("(%d)", groupSize));
        ImageView img = ButterKnife.findById(view, android.R.id.icon);
        if (img != null)
            img.setImageResource(isExpanded ? R.drawable.ic_group_expanded : R.drawable.ic_group);
    }

    /**
     * The header row: the location's display name in its title, then its tag, colour and power
     * button as for any entity.
     */
    public final void bindHeaderView(View headerView, Location location) {
        TextView title = ButterKnife.findById(headerView, android.R.id.title);
        if (title != null)
            title.setText(DisplayUtil.getLocationDisplayName(headerView.getContext(), location));
        bindEntity(headerView, location);
    }

    /**
     * Stores the entity id as the view tag that getEntityForView reads back later. A null entity
     * leaves the view unchanged.
     */
    public final void bindEntity(View convertView, LightEntity entity) {
        Log.d("Attempt to disply: %s", entity == null ? "null" : entity.getName());
        LightTarget target = entity != null ? entity.getLightTarget() : null;
        if (entity != null) {
            convertView.setTag(R.id.tag_target, entity.getID());
            if (target == null)
                target = entity.getLightTarget();
            TextView text = ButterKnife.findById(convertView, android.R.id.text1);
            if (text != null)
                text.setText(DisplayUtil.getEntityDisplayName(convertView.getContext(), entity));
            // Only collection targets get a member count in text2, for example "(4)" for a group
            // of four lights.
            if (target instanceof LightCollection) {
                text = ButterKnife.findById(convertView, android.R.id.text2);
                if (text != null)
                    text.setText(String.format("(%d)", ((LightCollection) target).size()));
            }
        }
        if (target != null) {
            View view = ButterKnife.findById(convertView, R.id.color_indicator);
            if (view != null)
                view.setBackgroundColor(ColorUtil.getDisplayColor(target.getColor(), .4f, 1));
            ToggleButton button = ButterKnife.findById(convertView, R.id.btn_power);
            if (button != null) {
                button.setEnabled(DisplayUtil.isReachable(target));
                button.setChecked(DisplayUtil.isPoweredOn(target));
                // On a recycled view this adapter is already the listener, so setChecked above
                // calls onCheckedChanged again. The isPressed check there ignores those calls.
                button.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Log.d("Button View id pressed!");
        // Only presses by the user get through. Programmatic setChecked calls made during binding
        // do not change any power state.
        if (button.isPressed()) {
            LightEntity entity = getEntityForView(button);
            if (entity != null) {
                LifxApplication.getAnalytics(button.getContext())
                        .trackEntity("Turned Lighting Target " + (isChecked ? "On" : "Off"), entity, "from", "leftdrawer");
                // Any running effect for the entity is stopped first, then the new power state is
                // sent to the entity's light target.
                EffectService.sendStopBroadcast(button.getContext(), locationId, entity);
                entity.getLightTarget().updatePowerState(PowerState.fromBoolean(isChecked));
            }
        }
    }

    /**
     * Stops at the first view tagged with a LUID, or at the enclosing ListView if no tag is found.
     */
    public final LightEntity getEntityForView(View view) {
        LightEntity entity = null;
        LUID id = null;
        // Walk up the view hierarchy until a view tagged with a target id is found.
        do {
            Object o = view.getTag(R.id.tag_target);
            if (o instanceof LUID) {
                id = (LUID) o;
            } else
                view = (View) view.getParent();
        } while (id == null && !(view instanceof ListView));
        if (id != null) {
            // Looks the id up in this location first. When the unconfigured section is shown, it
            // then tries the default location. Otherwise the default location's own id, as set on
            // the header by bindEntity, resolves to that location.
            if ((entity = client.getLightEntity(locationId, id)) == null && unconfiguredGroups != null) {
                entity = client.getLightEntity(LUID.DEFAULT_LOCATION_ID, id);
            } else if (entity == null) {
                if (id.equals(LUID.DEFAULT_LOCATION_ID))
                    entity = client.getLocation(id);
            }
        }
        return entity;
    }
}
