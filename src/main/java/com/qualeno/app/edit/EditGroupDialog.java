/*
 * Renames a group from a dialog. newInstance stores the group's ID, name, location ID and an edit
 * flag in the arguments. onCreate reads the original name, and onCreateDialog puts it into the
 * name field. On OK, onClick trims the text and, if it differs, looks up the group through the
 * activity's Client and renames it, or shows an error toast. The hosting activity must implement
 * EditLocationDialog.Callback, which supplies that Client; on detach it is replaced by a no-op
 * callback.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;

public final class EditGroupDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Prefixing keys with the class name keeps them from clashing with other entries in the
     * arguments Bundle.
     */
    private static final String className = EditGroupDialog.class.getName();
    private static final String targetKey = className + ".target";
    private static final String nameKey = className + ".name";
    private static final String locationKey = className + ".location";
    private static final String editKey = className + ".edit";

    /**
     * The group and its location must be non-null, or building the arguments throws a
     * NullPointerException.
     */
    public static EditGroupDialog newInstance(Group group, boolean edit) {
        Bundle args = new Bundle();
        args.putString(targetKey, group.getID().toString());
        args.putString(nameKey, group.getName());
        args.putString(locationKey, group.getLocation().getID().toString());
        args.putBoolean(editKey, edit);
        EditGroupDialog dialog = new EditGroupDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @InjectView(R.id.name)
    TextView name;
    private String originalName;

    /**
     * Starts as the no-op callback so it is never null before onAttach or after onDetach.
     */
    private EditLocationDialog.Callback callback = EditLocationDialog.NO_OP_CALLBACK;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity without the callback interface fails here at attach time rather than later
        // on OK.
        if (activity instanceof EditLocationDialog.Callback) {
            callback = (EditLocationDialog.Callback) activity;
        } else
            throw new IllegalArgumentException(String.format("%s must be attached to activity that implements %s.Callback",
                    EditGroupDialog.class.getSimpleName(),
                    EditLocationDialog.class.getSimpleName()));
    }

    @Override
    public final void onDetach() {
        callback = EditLocationDialog.NO_OP_CALLBACK;
        super.onDetach();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the arguments, which survive recreation, so the comparison in onClick always
        // uses the name the dialog was opened with.
        originalName = getArguments().getString(nameKey);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_group);
        View contentView = LayoutInflater
                .from(activity)
                .inflate(R.layout.fragment_edit_group_dialog, null);
        // The name view must be bound before setText below, and it is cleared in onDestroyView.
        ButterKnife.inject(this, contentView);

        name.setText(originalName);
        return builder
                .setView(contentView)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public final void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();

        ViewUtil.requestInputFocus(this, name);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only OK acts; Cancel has a null listener and just dismisses.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String newName = name.getText().toString().trim();
            // Comparison uses trimmed text, so " Kitchen " against "Kitchen" is no change. Blank
            // input against "Kitchen" does differ and leads to the default group name below.
            if (!originalName.equals(newName)) {
                Client client = callback.getClient();
                // The group is fetched by its stored ID at click time. A null client, as with the
                // no-op callback, ends in the rename-error toast.
                Group group = client != null ? client.getGroup(new LUID(getArguments().getString(targetKey))) : null;
                if (group == null) {
                    Toast.makeText(getActivity(), R.string.edit_error_rename_group,
                            Toast.LENGTH_SHORT).show();
                } else if (!DisplayUtil.isEntityReachable(group)) {
                    Toast.makeText(getActivity(), R.string.edit_error_unreachable_group,
                            Toast.LENGTH_SHORT).show();
                } else {
                    newName = newName.length() == 0 ? getActivity().getString(R.string.default_group_name) : newName;
                    LifxApplication.getAnalytics(getActivity()).trackEntity("Renamed Light Group", null);
                    group.setName(newName, null);
                }
            }
        }
    }
}
