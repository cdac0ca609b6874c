/*
 * Shows the lights, groups and options of one location in a list dialog and routes each tap to
 * another edit dialog or screen. The hosting activity must implement Callback. Through it the
 * fragment registers for the service binding, and the adapter is built only once onServiceBound
 * supplies the client. onCreateDialog only prepares the ListView and its click handling. An
 * EntityUpdateReceiver, registered between onResume and onPause, feeds entity changes to the
 * adapter. The adapter puts four fixed option rows before the rows of its parent adapter and
 * shifts every position and view type to fit.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.list.FlatLightsListAdapter;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.DisplayUtil.AlphabeticEntityComparator;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.ScheduleEvent;
import com.qualeno.lifx.service.LifxService;

import java.util.Collection;

/**
 * A dialog fragment that is also the list click listener, the service-bound listener and the
 * entity-update listener, so all three kinds of event reach the same instance and share its client
 * and adapter.
 */
public class EditLocationDialog extends DialogFragment
        implements AdapterView.OnItemClickListener, OnServiceBoundListener,
                OnEntityUpdatedListener
{
    /**
     * Argument key whose value is the location id as a string. onCreate parses it into locationId,
     * and onServiceBound parses it again to look up the Location.
     */
    public static final String LOCATION_ARG =
            EditLocationDialog.class.getName() + ".location";

    /**
     * Contract the hosting activity must implement; onAttach throws IllegalArgumentException
     * otherwise.
     */
    public interface Callback
    {
        public void registerServiceListener(OnServiceBoundListener listener);
        public Client getClient();
    }

    /**
     * Placeholder used before attach and after detach, so lifecycle calls that reach the callback
     * do nothing instead of touching a detached activity; getClient yields null.
     */
    public static final Callback NO_OP_CALLBACK = new Callback()
    {
        @Override
        public final void registerServiceListener(
                @SuppressWarnings("UnusedParameters") OnServiceBoundListener listener)
        {
        }

        @Override
        public final Client getClient()
        {
            return null;
        }
    };

    private LUID locationId;
    private Client client;
    /**
     * Built in onServiceBound and cleared in onDestroyView, so it is null until the service binds
     * and after the view is gone.
     */
    private EditLocationAdapter adapter;
    private Callback callback = NO_OP_CALLBACK;
    private ListView listView;
    /**
     * Created with this fragment as its listener, so entity changes arrive in onEntitiesUpdated
     * and schedule events in onScheduleEvent.
     */
    private EntityUpdateReceiver entityUpdateReceiver =
            new EntityUpdateReceiver(this);

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof Callback))
        {
            throw new IllegalArgumentException(String.format(
                    "%s must be attached to an activity that implements its" +
                        " callbacks (%s does not)",
                    EditLocationDialog.class.getName(),
                    activity.getClass().getName()));
        }

        this.callback = (Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires LOCATION_ARG in the arguments. The string is turned into a LUID once here for
        // use by the click handlers.
        locationId = new LUID(getArguments().getString(LOCATION_ARG));
    }

    @Override
    public void onDetach()
    {
        // Swapped back to the no-op callback before the superclass detaches, so nothing keeps
        // calling into the old activity.
        this.callback = NO_OP_CALLBACK;

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration repeats on every resume, and the host is expected to answer by calling
        // onServiceBound, which builds the adapter.
        this.callback.registerServiceListener(this);
        this.entityUpdateReceiver.register(getActivity());
    }

    @Override
    public void onPause()
    {
        // Mirrors the register call in onResume, so entity updates are only delivered while the
        // fragment is resumed.
        this.entityUpdateReceiver.unregister(getActivity());

        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        // The empty ArrayAdapter exists only to make AlertDialog create its ListView. The real
        // adapter is set on that ListView in onServiceBound, and clicks are handled through
        // setOnItemClickListener rather than the builder's null listener.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                           .setAdapter(new ArrayAdapter<String>(
                                                   activity,
                                                   R.layout.list_item_dialog),
                                                   null)
                                           .create();
        this.listView = dialog.getListView();
        this.listView.setOnItemClickListener(this);
        this.listView.setDividerHeight(0);

        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing these lets onServiceBound and onEntitiesUpdated tell that no view exists and
        // skip view work.
        this.listView = null;
        this.adapter = null;

        super.onDestroyView();
    }

    @Override
    public void onItemClick(
            @SuppressWarnings("UnusedParameters") final AdapterView<?> parent, final View view,
            final int position, @SuppressWarnings("UnusedParameters") final long id)
    {
        // Null means the row is one of the fixed options, so the position indexes Option.VALUES
        // directly; a non-null result is a light or group row.
        final LightEntity entityData = this.adapter.getPackedPosition(position);
        if (entityData == null)
        {
            // Divider has no case here, so tapping it does nothing and the dialog stays open.
            switch (Option.VALUES[position])
            {
                case Location:
                    final Location location = client.getLocation(locationId);
                    // Renaming is offered only for a reachable location; otherwise a short toast
                    // is shown and this dialog stays open.
                    if (DisplayUtil.isEntityReachable(location))
                    {
                        RenameLocationDialog.newInstance(location)
                                .show(getFragmentManager(), "rename location");
                        dismiss();
                    }
                    else
                    {
                        Toast.makeText(getActivity(),
                                R.string.edit_error_unreachable_location,
                                Toast.LENGTH_SHORT)
                             .show();
                    }
                    break;
                case Nest:
                    LifxApplication.getAnalytics(getActivity()).track("Opened Nest");
                    startActivity(
                            new Intent(getActivity(), NestActivity.class)
                                    .putExtra(NestActivity.EXTRA_LOCATION,
                                            locationId.toString()));
                    dismiss();
                    break;
                case Vacation:
                    LifxApplication.getAnalytics(getActivity()).track("Opened Vacation");
                    startActivity(
                            new Intent(getActivity(), VacationActivity.class)
                                    .putExtra(VacationActivity.extraLocation,
                                            locationId.toString()));
                    dismiss();
                    break;
            }
        }
        else if (entityData instanceof Light)
        {
            EditLightDialog.newInstance(getActivity(), this.client,
                                                 this.locationId, (Light) entityData, true)
                    .show(getFragmentManager(), "edit light");
            dismiss();
        }
        else if (entityData instanceof Group)
        {
            final Group group = (Group) entityData;
            // As with the location, an unreachable group only produces a toast and the dialog is
            // not dismissed.
            if (DisplayUtil.isEntityReachable(group))
            {
                EditGroupDialog.newInstance(group, true)
                        .show(getFragmentManager(), "edit group");
                dismiss();
            }
            else
            {
                Toast.makeText(getActivity(),
                        R.string.edit_error_unreachable_group,
                        Toast.LENGTH_SHORT)
                     .show();
            }
        }
    }

    @Override
    public final void onServiceBound(final Activity activity,
            final LifxService service)
    {
        this.client = service.client;

        // The adapter is rebuilt from the argument on each binding, which discards any earlier
        // adapter.
        this.adapter = new EditLocationAdapter(activity, this.client,
                this.client.getLocation(
                    new LUID(getArguments().getString(LOCATION_ARG))));

        // If the dialog's view does not exist yet or was destroyed, the adapter is only stored and
        // the list shows nothing new.
        if (this.listView != null)
        {
            this.listView.setAdapter(this.adapter);
        }
    }

    @Override
    public final void onEntitiesUpdated(final Collection<LUID> entityIds)
    {
        if (adapter != null)
        {
            this.adapter.onEntitiesUpdated(entityIds);
            // Once the location has no light or group rows left, the dialog dismisses itself.
            if (this.adapter.hasNoEntities())
            {
                dismiss();
            }
        }
    }

    @Override
    public final void onScheduleEvent(
            @SuppressWarnings("UnusedParameters") final ScheduleEvent event)
    {
    }

    /**
     * Flat light list that prefixes the four Option rows. Every position at or past
     * Option.VALUES.length is shifted down by that length before being passed to the superclass.
     */
    static class EditLocationAdapter extends FlatLightsListAdapter
    {
        private final Location location;
        /**
         * Resolved once from resources; used as the text color of unreachable groups and of an
         * unreachable location.
         */
        private final int unreachableColor;

        @Override
        public Object getItem(final int position)
        {
            return getPackedPosition(position);
        }

        public EditLocationAdapter(final Context context, final Client client,
                final Location location)
        {
            super(client, location.getID(), R.layout.list_item_dialog_group,
                    R.layout.list_item_dialog_icon, new AlphabeticEntityComparator(context));

            this.location = location;
            this.unreachableColor = context.getResources()
                                               .getColor(R.color.edit_unreachable);
        }

        public final boolean hasNoEntities()
        {
            // Counts only the superclass rows, so the four option rows never make the location
            // look non-empty.
            return super.getCount() == 0;
        }

        @Override
        public int getCount()
        {
            return super.getCount() + Option.VALUES.length;
        }

        @Override
        public final LightEntity getPackedPosition(final int position)
        {
            // For example, with 3 entity rows, position 5 passes both checks (4 <= 5 < 7) and maps
            // to superclass row 1. Positions 0 to 3 and any position from 7 on return null.
            if ((Option.VALUES.length <= position) &&
                   (position < super.getCount() + Option.VALUES.length))
            {
                return super.getPackedPosition(position - Option.VALUES.length);
            }
            else
            {
                return null;
            }
        }

        @Override
        public int getViewTypeCount()
        {
            // Three extra view types (0, 1 and 2) belong to the option rows, and every superclass
            // type is moved up by 3 so the ranges never overlap.
            return super.getViewTypeCount() + 3;
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Location gets type 2 and Divider type 0. Vacation and Nest share type 1 because both
            // inflate list_item_dialog_icon, so a recycled view of one fits the other.
            switch (position)
            {
                case 0:
                    return 2;
                case 1:
                    return 0;
                case 2:
                case 3:
                    return 1;
                default:
                    // For example, position 5 becomes superclass position 1, and its type is
                    // shifted by 3.
                    return super.getItemViewType(position - Option.VALUES.length) + 3;
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final Context context = parent.getContext();

            if (Option.VALUES.length <= position)
            {
                // Entity rows reuse the superclass view, and only the icon and text color are
                // changed. Groups are gray when unreachable; lights are always drawn black.
                View view = super.getView(position - Option.VALUES.length, convertView, parent);

                ((ImageView) ButterKnife.findById(view, android.R.id.icon))
                        .setImageResource(R.drawable.ic_edit);

                TextView text = ButterKnife.findById(view, android.R.id.text1);
                LightEntity entityData = super.getPackedPosition(position - Option.VALUES.length);
                if (entityData instanceof Group)
                {
                    text.setTextColor(DisplayUtil.isEntityReachable(entityData) ?
                                              Color.BLACK : unreachableColor);
                }
                else
                {
                    text.setTextColor(Color.BLACK);
                }

                return view;
            }

            Option option = Option.VALUES[position];

            View view = convertView;
            // A recycled convertView has the same view type as this row, so its layout is already
            // correct and only needs rebinding.
            if (view == null)
            {
                switch (option)
                {
                    case Location:
                        view = LayoutInflater.from(context)
                                .inflate(R.layout.list_item_dialog_location, parent, false);
                        break;
                    case Divider:
                        view = LayoutInflater.from(context)
                                .inflate(R.layout.view_divider, parent, false);
                        break;
                    case Vacation:
                    case Nest:
                        view = LayoutInflater.from(context)
                                .inflate(R.layout.list_item_dialog_icon, parent, false);
                        break;
                }
            }

            // The divider layout has no text or icon, so it is returned without binding.
            if (option != Option.Divider)
            {
                TextView text = ButterKnife.findById(view, android.R.id.text1);
                ImageView icon = ButterKnife.findById(view, android.R.id.icon);
                switch (Option.VALUES[position])
                {
                    case Location:
                        text.setText(DisplayUtil.getLocationDisplayName(context, location));
                        text.setTextColor(
                                DisplayUtil.isEntityReachable(location) ?
                                        Color.BLACK :
                                        unreachableColor);
                        icon.setImageResource(R.drawable.ic_edit);
                        break;
                    case Nest:
                        text.setText(R.string.location_option_nest);
                        text.setTextColor(Color.BLACK);
                        icon.setImageResource(R.drawable.ic_nest);
                        break;
                    case Vacation:
                        text.setText(R.string.location_option_vacation);
                        text.setTextColor(Color.BLACK);
                        icon.setImageResource(R.drawable.ic_vacation);
                        break;
                }
            }

            return view;
        }
    }

    /**
     * The declaration order fixes the order of the option rows at the top of the list, and
     * positions in onItemClick and getItemViewType depend on it.
     */
    enum Option
    {
        Location,
        Divider,
        Vacation,
        Nest;

        /**
         * Cached once because each values() call returns a new array.
         */
        static final Option[] VALUES = Option.values();
    }
}
