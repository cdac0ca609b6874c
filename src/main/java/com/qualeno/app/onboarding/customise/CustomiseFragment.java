/*
 * Drives the last onboarding page. It lists the user's own locations and their groups in two
 * linked spinners, and lets the user add a new location or group by name. It then registers the
 * new or claimed lights there in a background RegisterTask, shown by a progress dialog. The lists
 * are built once, in onClientChanged, when both the view and a bound client exist. Picking a
 * location rebuilds the group list. Each spinner ends with an action row whose entry has a null
 * LUID and opens a name dialog. The task's result comes back through onRegistered, which finishes
 * onboarding through the host activity's callbacks.
 */
package com.qualeno.app.onboarding.customise;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.app.onboarding.OnboardingActivityListener;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The last onboarding page: the user names the new light and chooses or makes a location and a
 * group for it; the page registers the light there, to the user's account, and finishes
 * onboarding at that location. Lights being claimed keep their names. A legacy light cannot be
 * registered: it is only named.
 */
public class CustomiseFragment extends MaterialScrollFragment implements OnboardingActivityListener,
        NameAdapter$OnNewItemSelectedListener, TextInputDialog$OnTextSelectedListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Argument keys are prefixed with the class name so they do not clash with other keys in the
     * bundle.
     */
    private static final String CLASS_NAME = CustomiseFragment.class.getName();
    private static final String ARG_CLAIM = CLASS_NAME + ".claim";
    private static final String ARG_LEGACY = CLASS_NAME + ".legacy";
    private static final String ARG_LIGHTS = CLASS_NAME + ".lights";

    /**
     * Set in onAttach; the activity must implement the interface or attaching throws.
     */
    private CustomiseFragment$Callbacks callbacks;
    private TextView name;
    private Spinner locationSpinner;
    private Spinner groupSpinner;
    /** The user's locations, each with its groups as children, then the row that makes a new one. */
    private final List<NameAdapter$Entry> locations = new ArrayList<>();
    /**
     * The shown location's groups followed by the new-group row; showGroups rebuilds it whenever
     * the location changes.
     */
    private final List<NameAdapter$Entry> groups = new ArrayList<>();
    /**
     * The location whose groups are listed. This and group stay null until a client arrives, and
     * finish registers nothing while either is null.
     */
    private NameAdapter$Entry location;
    private NameAdapter$Entry group;

    public CustomiseFragment() {
        super(false, R.drawable.onboard_customise, R.color.bg_onboard_customise,
                R.string.onboard_customise, R.string.onboard_customise_sub);
    }

    /**
     * claim: the lights are already on the network and keep their names; isLegacy: the light can
     * only be named.
     */
    public static CustomiseFragment newInstance(boolean claim, boolean isLegacy, List<LUID> lightIds) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CLAIM, claim);
        args.putBoolean(ARG_LEGACY, isLegacy);
        // Light ids are stored as strings so the bundle can hold them; lightIds converts them
        // back.
        args.putStringArrayList(ARG_LIGHTS, LUID.toStrings(lightIds));
        CustomiseFragment fragment = new CustomiseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static CustomiseFragment newInstance(boolean isLegacy, LUID lightId) {
        return newInstance(false, isLegacy, Collections.singletonList(lightId));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof CustomiseFragment$Callbacks)) {
            throw new IllegalArgumentException(String.format("%s must be attached to an activity "
                    + "that implements its callbacks (%s does not)", CLASS_NAME, activity.getClass().getName()));
        }
        callbacks = (CustomiseFragment$Callbacks) activity;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_onboard_customise, container, false);
        name = (TextView) view.findViewById(R.id.name);
        locationSpinner = (Spinner) view.findViewById(R.id.location);
        groupSpinner = (Spinner) view.findViewById(R.id.group);
        Bundle args = getArguments();
        // Claimed lights keep their names, so the name field is hidden; legacy lights can't be
        // registered, so the location and group section is hidden.
        name.setVisibility(args.getBoolean(ARG_CLAIM) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.where).setVisibility(args.getBoolean(ARG_LEGACY) ? View.GONE : View.VISIBLE);
        locationSpinner.setOnItemSelectedListener(this);
        groupSpinner.setOnItemSelectedListener(this);
        view.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no client bound yet, the spinners stay empty until onClientChanged is called with
        // one.
        if (callbacks.getClient() != null) {
            onClientChanged(callbacks.getClient());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.onboard_confirm, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<LUID> lightIds() {
        return LUID.fromStrings(getArguments().getStringArrayList(ARG_LIGHTS));
    }

    /**
     * Lists the user's locations and their groups, or, for a user with none, a new location and
     * group with the default names, and fills in the light's name.
     */
    @Override
    public void onClientChanged(Client client) {
        // A null name means the view is not created yet, so there are no spinners to fill.
        if (name == null || client == null) {
            return;
        } else if (!locations.isEmpty()) {
            // A later view of the page: its spinners get the lists and choices built before.
            locationSpinner.setAdapter(new NameAdapter(getActivity(), R.id.location, this, locations));
            // Restoring the location does not rebuild groups: onItemSelected ignores a location
            // equal to the current one, so the earlier group choice survives.
            locationSpinner.setSelection(locations.indexOf(location));
            groupSpinner.setAdapter(new NameAdapter(getActivity(), R.id.group, this, groups));
            select(groupSpinner, groups, group);
            return;
        }
        // Only the first light is used to prefill the name, and only when the field is still empty
        // and the light has a name.
        Light light = client.getLight(lightIds().get(0));
        if (light != null && name.getText().length() == 0 && light.getName() != null) {
            name.setText(light.getName());
        }
        for (Location l : client.getLocations()) {
            // The default location and locations the user does not own are left out of the list.
            if (!LUID.DEFAULT_LOCATION_ID.equals(l.getID()) && l.isOwnedByUser()) {
                List<NameAdapter$Entry> children = new ArrayList<>();
                for (Group g : l.getGroups()) {
                    children.add(new NameAdapter$Entry(g.getID(), g.getName(), null));
                }
                Collections.sort(children, new NameAdapter$AlphabeticEntryComparator());
                locations.add(new NameAdapter$Entry(l.getID(), l.getName(), children));
            }
        }
        Collections.sort(locations, new NameAdapter$AlphabeticEntryComparator());
        if (locations.isEmpty()) {
            // A user with no locations of their own gets a new location with the default name,
            // holding one default group; both have fresh LUIDs.
            locations.add(newLocation(getString(R.string.default_location_name)));
        }
        // The trailing action row; its null LUID is what onItemSelected checks for.
        locations.add(new NameAdapter$Entry(null, getString(R.string.onboard_customise_new_location), null));
        locationSpinner.setAdapter(new NameAdapter(getActivity(), R.id.location, this, locations));
        select(locationSpinner, locations, locations.get(0));
    }

    private NameAdapter$Entry newLocation(String locationName) {
        List<NameAdapter$Entry> children = new ArrayList<>();
        // Fresh LUIDs mark the location and group as new ones, made on this page.
        children.add(new NameAdapter$Entry(LUID.createUniqueLUID(), getString(R.string.default_group_name), null));
        return new NameAdapter$Entry(LUID.createUniqueLUID(), locationName, children);
    }

    private void select(Spinner spinner, List<NameAdapter$Entry> entries, NameAdapter$Entry entry) {
        // indexOf compares entries, so entry must be the same object held in the list.
        spinner.setSelection(entries.indexOf(entry));
        if (spinner == locationSpinner) {
            showGroups(entry);
        } else {
            group = entry;
        }
    }

    private void showGroups(NameAdapter$Entry location) {
        this.location = location;
        groups.clear();
        // A location with no groups gets a default group. It is made anew on each call, so it gets
        // a fresh LUID each time that location is shown.
        groups.addAll(location.children.isEmpty()
                ? newLocation(location.name).children : location.children);
        groups.add(new NameAdapter$Entry(null, getString(R.string.onboard_customise_new_group), null));
        groupSpinner.setAdapter(new NameAdapter(getActivity(), R.id.group, this, groups));
        // Choosing the first group sets group, so a location always comes with a chosen group.
        select(groupSpinner, groups, groups.get(0));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        NameAdapter$Entry entry = (NameAdapter$Entry) parent.getItemAtPosition(position);
        // The action row opens the name dialog; the spinner keeps showing it until onTextSelected
        // selects a real entry.
        if (entry.luid == null) {
            onItemSelected(parent.getId(), position);
        } else if (parent == locationSpinner && entry != location) {
            showGroups(entry);
        } else if (parent == groupSpinner) {
            group = entry;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** The new-location or new-group row: asks for the name. */
    @Override
    public void onItemSelected(int spinnerId, int position) {
        boolean isLocation = spinnerId == R.id.location;
        // The dialog reports back through onTextSelected with spinnerId as its id, so the answer
        // goes to the right list.
        TextInputDialog.show(this, spinnerId,
                isLocation ? R.string.onboard_customise_new_location : R.string.onboard_customise_new_group,
                isLocation ? R.string.onboard_customise_location_hint : R.string.onboard_customise_group_hint,
                null);
    }

    /** A new location or group named; without a name, the choice goes back to the last one. */
    @Override
    public void onTextSelected(int id, String text) {
        boolean isLocation = id == R.id.location;
        List<NameAdapter$Entry> entries = isLocation ? locations : groups;
        Spinner spinner = isLocation ? locationSpinner : groupSpinner;
        NameAdapter$Entry entry = isLocation ? location : group;
        if (text != null && text.length() > 0) {
            // New entries go just before the action row, not in sorted order; for example, [Home,
            // Office, new] becomes [Home, Office, Cabin, new] with Cabin selected.
            entry = isLocation ? newLocation(text) : new NameAdapter$Entry(LUID.createUniqueLUID(), text, null);
            entries.add(entries.size() - 1, entry);
            ((NameAdapter) spinner.getAdapter()).notifyDataSetChanged();
        }
        // With no text, entry is still the previous choice, so the spinner moves back off the
        // action row.
        select(spinner, entries, entry);
    }

    private void finish() {
        // Hides the keyboard before any toast or dialog appears.
        onPageHidden();
        Bundle args = getArguments();
        String lightName = name.getText().toString().trim();
        // A name is needed only when the field is shown, that is, when not claiming.
        if (!args.getBoolean(ARG_CLAIM) && lightName.length() == 0) {
            Toast.makeText(getActivity(), R.string.onboard_customise_no_name, Toast.LENGTH_SHORT).show();
        } else if (args.getBoolean(ARG_LEGACY)) {
            Client client = callbacks.getClient();
            // Legacy lights are only renamed, and only if a client is bound and knows the light.
            // Onboarding then ends at the default location.
            Light light = client == null ? null : client.getLight(lightIds().get(0));
            if (light != null) {
                light.updateName(lightName);
            }
            callbacks.finishOnboarding(null);
        } else if (location != null && group != null) {
            // The dialog is not cancelable. A null name tells RegisterTask to keep each light's
            // own name.
            ProgressDialog.show(this, RegisterTask.class, RegisterTask.createArguments(lightIds(),
                    args.getBoolean(ARG_CLAIM) ? null : lightName, location, group), false);
        }
    }

    /** Called by RegisterTask: the location the lights are in now, or null when one failed. */
    final void onRegistered(LUID locationId) {
        if (locationId == null) {
            // The page stays open so the user can try again.
            Toast.makeText(getActivity(), R.string.onboard_customise_failed, Toast.LENGTH_SHORT).show();
        } else {
            callbacks.finishOnboarding(locationId);
        }
    }

    @Override
    public void onAttach(OnboardingActivity activity) {
        // The page is shown: the activity's menu gets this page's confirm action.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onPageHidden() {
        if (name != null) {
            ViewUtil.hideKeyboard(name);
        }
    }

    @Override
    public boolean handlesBackPress() {
        // Back presses are left to the activity.
        return false;
    }

    /**
     * Registers each light to the user in the chosen location and group (under the given name,
     * or its own when none is given), one after the other; gives the location, or null when a
     * light is gone or its registration failed.
     */
    public static class RegisterTask extends ProgressDialog.ProgressTask<LUID> {
        private static final String EXTRA_LIGHTS = RegisterTask.class.getName() + ".lights";
        private static final String EXTRA_NAME = RegisterTask.class.getName() + ".name";
        private static final String EXTRA_LOCATION = RegisterTask.class.getName() + ".location";
        private static final String EXTRA_GROUP = RegisterTask.class.getName() + ".group";

        static Bundle createArguments(List<LUID> lights, String name, NameAdapter$Entry location,
                NameAdapter$Entry group) {
            Bundle args = new Bundle();
            args.putStringArrayList(EXTRA_LIGHTS, LUID.toStrings(lights));
            args.putString(EXTRA_NAME, name);
            args.putParcelable(EXTRA_LOCATION, location);
            args.putParcelable(EXTRA_GROUP, group);
            return args;
        }

        @Override
        public LUID runTask(Bundle args) {
            // Progress text shown while the task waits for the client and the registrations.
            publishResource(R.string.onboard_customise_registering);
            // Blocks until the service hands over its client; a null client makes the first light
            // count as gone.
            Client client = LifxService.fetchClient(context).await().client;
            NameAdapter$Entry location = args.getParcelable(EXTRA_LOCATION);
            NameAdapter$Entry group = args.getParcelable(EXTRA_GROUP);
            for (LUID id : LUID.fromStrings(args.getStringArrayList(EXTRA_LIGHTS))) {
                Light light = client == null ? null : client.getLight(id);
                // The first missing light or failed registration stops the loop. Lights registered
                // before it stay registered, and the result is null.
                if (light == null) {
                    return null;
                }
                String name = args.getString(EXTRA_NAME);
                Light.LightRegistrationResult result = light.register(location.luid, location.name,
                        group.luid, group.name, name != null ? name : light.getName()).await();
                // Only SUCCESS_DEVICE_ASSOCIATED counts as success; every other result type, or no
                // result, ends the task with null.
                if (result == null || result.getResultType()
                        != Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED) {
                    return null;
                }
            }
            // The LUID may be one made on this page, as with a new location.
            return location.luid;
        }

        @Override
        protected void onPostExecute(LUID locationId) {
            super.onPostExecute(locationId);
            // When no dialog is found, the result is not delivered to the page.
            ProgressDialog dialog = waitForDialog(300L);
            if (dialog != null) {
                dialog.dismiss();
                Fragment target = dialog.getTargetFragment();
                // The target is checked because the dialog may have no target fragment, or one of
                // another type.
                if (target instanceof CustomiseFragment) {
                    ((CustomiseFragment) target).onRegistered(locationId);
                }
            }
        }
    }
}
