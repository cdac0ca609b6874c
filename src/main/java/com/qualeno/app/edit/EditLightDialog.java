/*
 * Shows a dialog for renaming a light, moving it to an existing or new group, or deleting it, and
 * puts the light back to a kept state when the dialog closes. newInstance snapshots the location's
 * groups into sorted, parcelable GroupEntry items plus a trailing new-group entry, and stores them
 * in the arguments with the light and location IDs. onCreate obtains a LightState from
 * Pulse.applyPulse or from saved state. onCreateDialog builds the form, hiding what the light's
 * reachability and ownership don't allow, and onClick applies changes on OK; onDismiss applies the
 * kept LightState, with the Client read through the attached activity's callback.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.effects.Pulse;
import com.qualeno.app.util.DialogPrompts;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.ProductRegistry;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.LightState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EditLightDialog extends DialogFragment
	implements
		DialogInterface.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Keys are prefixed with the full class name so they can't collide with other entries in the
	 * same Bundle.
	 */
	private static final String className = EditLightDialog.class.getName();
    static final String targetKey = className + ".target";
    private static final String nameKey = className + ".name";
    static final String locationKey = className + ".location";
    private static final String groupListKey = className + ".group_list";
    private static final String selectedIndexKey = className + ".selected_index";
    private static final String lightStateKey = className + ".light_state";
    static final String editKey = className + ".edit";

    /**
     * Name as passed to newInstance; onClick compares it with the trimmed field text to decide
     * whether a rename is needed.
     */
    private String originalName;

    /**
     * State returned by Pulse.applyPulse, carried across recreation by onSaveInstanceState and
     * applied back, then cleared, in onDismiss.
     */
    private LightState lightState;

    @InjectView(R.id.name) TextView name;
    @InjectView(R.id.description) TextView description;
    @InjectView(R.id.group) Spinner group;
    @InjectView(R.id.new_group) TextView addGroupName;

    /**
     * Starts as the no-op callback so calls before onAttach or after onDetach never dereference
     * null; callers still check getClient for null.
     */
    EditLocationDialog.Callback callback =
            EditLocationDialog.NO_OP_CALLBACK;

    /**
     * Puts the group list in the arguments so the spinner can be rebuilt after recreation from the
     * Bundle alone.
     */
    public static EditLightDialog newInstance(Context context,
                                                     Client client,
                                                     LUID locationID,
                                                     Light light,
                                                     boolean edit) {

        List<Group> groups = client.getGroups(locationID);

        ArrayList<GroupEntry> entryList = new ArrayList<GroupEntry>(groups.size());
        GroupEntry selected = null;

        for (Group group : groups) {
            GroupEntry entry = new GroupEntry(context, group);
            entryList.add(entry);

            // Only the first group holding the light is taken, in the client's list order.
            if (selected == null && group.getLights().contains(light)) {
                selected = entry;
            }
        }

        // Sorting by label happens before indexOf so the stored index matches the spinner
        // position; groups Kitchen and Bedroom with the light in Kitchen sort to Bedroom at 0 and
        // Kitchen at 1, giving index 1.
        Collections.sort(entryList);

        // Gives -1 when the light is in no group, since selected stays null and the list holds no
        // null entry.
        int index = entryList.indexOf(selected);

        String addGroupString = context.getString(
                R.string.edit_light_new_group);

        // Appended after sorting so the new-group choice stays last, at 2 in the example above;
        // its null groupId is what onItemSelected and onClick test.
        entryList.add(new GroupEntry(addGroupString));

        Bundle args = new Bundle();
        args.putString(targetKey, light.getID().toString());
        args.putString(nameKey, light.getName());
        args.putString(locationKey, locationID.toString());
        args.putInt(selectedIndexKey, index);
        args.putParcelableArrayList(groupListKey, entryList);
        args.putBoolean(editKey, edit);

        EditLightDialog dialog = new EditLightDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, since every later step reads the Client through this callback.
        if (activity instanceof EditLocationDialog.Callback) {
            callback = (EditLocationDialog.Callback)activity;
        } else {
            String str = String.format(
        		"%s must be attached to activity that implements %s.Callback",
                EditLightDialog.class.getSimpleName(),
                EditLocationDialog.class.getSimpleName());

            throw new IllegalArgumentException(str);
        }

    }

    @Override
    public final void onDetach() {
        // Drops the activity reference; anything running after detach gets the no-op callback
        // instead.
        callback = EditLocationDialog.NO_OP_CALLBACK;

        super.onDetach();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        originalName = args.getString(nameKey);

        // A restored LightState means applyPulse was already called by the earlier instance, so it
        // isn't called again.
        if (savedInstanceState != null) {
        	lightState = savedInstanceState.getParcelable(lightStateKey);
        }

        // Also reached when the saved state held null, so applyPulse is tried again if the light
        // can now be found.
        if (lightState == null) {
            Client client = callback.getClient();
        	Light target = null;

        	if (client != null) {
        		target = client.getLight(new LUID(args.getString(targetKey)));
        	}

        	if (target != null) {
        		lightState = Pulse.applyPulse(client, target);
        	}
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the state lets the recreated dialog's onDismiss still restore the light.
        outState.putParcelable(lightStateKey, lightState);
    }

    // Only an owned, non-legacy light can be moved between groups.
    private static boolean canEdit(Light target) {
        // Null-safe, so onClick can call it after a failed lookup, which then skips the group
        // change.
        return target != null
                && !target.isLegacy()
                && target.hasAnOwner()
                && target.isOwnedByUser();
    }

    /**
     * Trims the form to what the light allows: with no Client or no light only OK and Cancel
     * remain, an unreachable light hides the whole form, a light failing canEdit hides only the
     * group picker, and otherwise the spinner is filled from the saved GroupEntry list.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_light);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(
                R.layout.fragment_edit_light_dialog,
                null);
        // Binds the @InjectView fields that the rest of this method and onClick read;
        // onDestroyView undoes it.
        ButterKnife.inject(this, view);

        Bundle args = getArguments();

        name.setText(originalName);

        Client client = callback.getClient();
        Light target = client == null ? null
                : client.getLight(new LUID(getArguments().getString(targetKey)));

        if (target == null) {
            view.findViewById(R.id.form_elements).setVisibility(View.GONE);

            return builder.setView(view)
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        String descriptionText = String.format(
                "%s - %s",
                ProductRegistry.getProductName(
                        target.getVendorID(),
                        target.getProductID()),
                DisplayUtil.getSerialHalf(target.getID()));

        description.setText(descriptionText);

        // The delete action isn't offered for a light without an owner.
        if (!target.hasAnOwner()) {
            View v = view.findViewById(R.id.delete_light);
            v.setVisibility(View.GONE);
        }

        if (!target.getReachability().isReachable()) {
            View v = view.findViewById(R.id.form_elements);

            v.setVisibility(View.GONE);
        } else if (!canEdit(target)) {
            View v = view.findViewById(R.id.group_view);
            v.setVisibility(View.GONE);
        } else {

            ArrayList<GroupEntry> entries = args.getParcelableArrayList(
                    groupListKey);

            ArrayAdapter<GroupEntry> adapter = new ArrayAdapter<GroupEntry>(
                    group.getContext(),
                    android.R.layout.simple_spinner_item,
                    entries);

            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);

            group.setAdapter(adapter);

            group.setOnItemSelectedListener(this);

            // Set only on first creation so a recreated dialog keeps the selection restored with
            // its view state instead of reverting to the original group.
            if (savedInstanceState == null) {
                group.setSelection(args.getInt(selectedIndexKey));
            }

        }

        return builder.setView(view)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    @Override
    public final void onDestroyView() {
        // Nulls the injected fields so the fragment stops holding the discarded views.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Runs on the delete_light click. The light ID and Client are read before dismiss so the
     * confirm listener doesn't rely on this fragment, whose callback turns into the no-op one once
     * it detaches; the light is looked up again on confirm in case it has gone away meanwhile.
     */
    void deleteLight() {
        final LUID lightID = new LUID(getArguments().getString(targetKey));
        new LUID(getArguments().getString(locationKey));
        getArguments().getBoolean(editKey);
        getFragmentManager();
        final Client client = callback.getClient();

        dismiss();

        DialogPrompts.showConfirmDialog(getActivity(),
                R.string.delete_light,
                R.string.delete_light_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens on cancel or when no Client was available.
                        if (which == DialogInterface.BUTTON_POSITIVE && client != null) {
                            final Light light = client.getLight(lightID);

                            if (light != null) {
                                // Unregister off the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        light.unregister();
                                    }
                                }).start();
                            }
                        }
                    }
                });
    }

    /**
     * On OK applies a rename and then a group move, each only if it changed; if either fails
     * because the light is missing or unreachable, one toast is shown at the end. Cancel changes
     * nothing here.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Client client = callback.getClient();

            Light target = null;

            if (client != null) {
                target = client.getLight(
                        new LUID(getArguments().getString(targetKey)));
            }

            boolean success = true;

            // Trimmed text is compared, so adding only surrounding spaces is not a rename.
            String name = this.name.getText().toString().trim();

            if (!originalName.equals(name)) {
                if (target == null || !DisplayUtil.isEntityReachable(target)) {
                    success = false;
                } else {

                    // An emptied name is replaced by DisplayUtil's default display name instead of
                    // being sent blank.
                    if (name.length() == 0) {
                        name = DisplayUtil.getLightDisplayName(
                                getActivity(),
                                target);
                    }

                    LifxApplication.getAnalytics(getActivity()).trackEntity(
                        "Renamed Light",
                        null);

                    target.updateName(name);
                }
            }

            // Checks the live light, so one that lost edit rights since the dialog opened skips
            // the group change even though the spinner was shown.
            if (canEdit(target)) {
                int index = group.getSelectedItemPosition();

                // Compared to the index newInstance stored; when the light was in no group that is
                // -1, so any selection counts as a change.
                if (getArguments().getInt(selectedIndexKey) != index) {
                    if (target == null || !DisplayUtil.isEntityReachable(target)) {
                        success = false;
                    } else {

                        Object item = group.getSelectedItem();

                        if (item instanceof GroupEntry) {
                            String groupID = ((GroupEntry)item).groupId;

                            // A null groupId marks the appended new-group entry, so the trimmed
                            // text of addGroupName names a new group in the dialog's location.
                            if (groupID == null) {
                                target.addToNewGroupInExistingLocation(
                                        addGroupName.getText()
                                                .toString()
                                                .trim(),
                                        client.getLocation(new LUID(
                                                getArguments().getString(
                                                        locationKey))),
                                        null);

                                LifxApplication.getAnalytics(getActivity()).trackEntity(
                                        "Moved Light",
                                        null,
                                        "new_group",
                                        true);

                            } else {
                                // Existing groups are resolved by ID through the Client at save
                                // time, not taken from the snapshot.
                                target.addToGroup(
                                    client.getGroup(new LUID(groupID)),
                                    null);

                                LifxApplication.getAnalytics(getActivity()).trackEntity(
                                        "Moved Light",
                                        null,
                                        "new_group",
                                        false);
                            }

                        }
                    }
                }
            }

            if (!success) {
            	// A null light means the lookup failed and is reported as a save error; otherwise
            	// the light was unreachable.
            	if (target == null) {
                    Toast.makeText(getActivity(),
                    		R.string.edit_error_save_light,
                    		Toast.LENGTH_SHORT).show();
            	} else {
                    Toast.makeText(getActivity(),
                            R.string.edit_error_unreachable_light,
                            Toast.LENGTH_SHORT).show();
            	}
            }
        }
    }

    /**
     * Applies the kept state once and clears it so a later dismiss doesn't reapply it; with no
     * Client the state is kept instead.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Client client = callback.getClient();

		if (lightState != null && client != null) {
			lightState.apply(client);
			lightState = null;
		}
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Shows addGroupName for the new-group entry or any item that isn't a GroupEntry, and touches
     * the keyboard only when the visibility actually changes, so moving between existing groups
     * leaves it alone.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent,
                               View view,
                               int position,
                               long id) {
        Object item = parent.getItemAtPosition(position);

        boolean isAddingGroup = !(
                (item instanceof GroupEntry)
                && ((GroupEntry)item).groupId != null);

        int visibility = isAddingGroup
                ? View.VISIBLE
                : View.GONE;

        int oldVisibility = addGroupName.getVisibility();

        addGroupName.setVisibility(visibility);

        if (oldVisibility != visibility) {
            if (visibility == View.VISIBLE) {
                ViewUtil.showKeyboard(this, addGroupName);
            } else {
                // With HIDE_IMPLICIT_ONLY the keyboard stays up if it had been shown explicitly.
                InputMethodManager imm = (InputMethodManager)
                        addGroupName.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(
                        addGroupName.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);

                addGroupName.clearFocus();
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Parcelable spinner item that lets the group list live in the arguments Bundle; label is both
     * what the spinner shows through toString and the sort key, and a null groupId marks the
     * new-group choice.
     */
    static class GroupEntry implements Parcelable, Comparable<GroupEntry> {

        public static final Creator<GroupEntry> CREATOR =
                new Creator<GroupEntry>() {

                    @Override
                    public GroupEntry createFromParcel(Parcel source) {
                        return new GroupEntry(source);
                    }

                    @Override
                    public GroupEntry[] newArray(int size) {
                        return new GroupEntry[size];
                    }
                };

        public final String groupId;
        public final String label;

        /**
         * Reads the fields in the order writeToParcel writes them; changing one order without the
         * other swaps ID and label.
         */
        private GroupEntry(Parcel source) {
            groupId = source.readString();
            label = source.readString();
        }

        public GroupEntry(Context context,
                             Group group) {
            this.groupId = group.getID().toString();

            label = DisplayUtil.getGroupDisplayName(
                    context,
                    group);
        }

        public GroupEntry(String label) {
            this.groupId = null;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(groupId);
            dest.writeString(label);
        }

        @Override
        public int compareTo(GroupEntry another) {
            // String.compareTo is case-sensitive, so "Zoo" sorts before "attic".
            return label.compareTo(another.label);
        }
    }

}
