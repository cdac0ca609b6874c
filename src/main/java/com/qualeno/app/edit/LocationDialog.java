/*
 * Offers a menu dialog that lists the user's locations and then fixed options: OTA update, help,
 * feedback, buying bulbs and logout. The hosting activity implements Callback and receives the
 * selected location or the logout. The adapter is created in onAttach, shown by onCreateDialog,
 * and filled in onServiceBound. That method sorts and filters the locations and checks every light
 * for firmware updates to decide whether the OTA row is visible. Clicks arrive as list positions;
 * positions past the location rows are translated into Option values.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.DiagnosticsActivity;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.list.OTADialogFragment;
import com.qualeno.app.store.StoreActivity;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.Gravatar;
import com.qualeno.app.util.LatestFirmwareBuild;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles its own list clicks through DialogInterface.OnClickListener and fills its adapter when
 * the host reports the bound service.
 */
public class LocationDialog extends DialogFragment implements DialogInterface.OnClickListener,
        OnServiceBoundListener
{
    /**
     * The hosting activity must implement this; onAttach throws IllegalArgumentException if it
     * does not.
     */
    public interface Callback
    {
        public void registerServiceListener(OnServiceBoundListener listener);

        public void onLocationSelected(LUID locationId);

        public void onLogout();
    }

    /**
     * The declaration order is the order of the rows after the locations. Divider comes first, so
     * it sits directly below the last location.
     */
    enum Option
    {
        Divider,
        StartOTA,
        Help,
        Feedback,
        BuyBulbs,
        Logout;

        static final Option[] VALUES = Option.values();
    }

    /**
     * Active before attach and after detach, so callback calls made then are silently ignored.
     */
    private static final Callback NO_OP_CALLBACK = new Callback()
    {
        @Override
        public final void registerServiceListener(
                @SuppressWarnings("UnusedParameters") OnServiceBoundListener listener)
        {
        }

        @Override
        public final void onLocationSelected(
                @SuppressWarnings("UnusedParameters") LUID locationId)
        {
        }

        @Override
        public final void onLogout()
        {
        }
    };

    private Callback callback = NO_OP_CALLBACK;
    /**
     * Set in onServiceBound; stays null until the service binds, which the Feedback click checks.
     */
    private Client client;
    private LocationAdapter adapter;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof Callback))
        {
            throw new IllegalArgumentException(String.format(
                    "%s must be attached to an activity that implements its" +
                            " callbacks (%s does not)",
                    LocationDialog.class.getName(),
                    activity.getClass().getName()));
        }
        this.callback = (Callback) activity;
        // The adapter is created here, before onCreateDialog hands it to the AlertDialog, and
        // starts with only the option rows.
        this.adapter = new LocationAdapter(activity);
    }

    @Override
    public void onDetach()
    {
        this.callback = NO_OP_CALLBACK;

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        this.callback.registerServiceListener(this);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        // Passing this as the listener sends each row tap to onClick with its list position.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setAdapter(this.adapter,
                this)
                .create();
        dialog.getListView().setDividerHeight(0);

        return dialog;
    }

    @Override
    public void onClick(
            @SuppressWarnings("UnusedParameters") final DialogInterface dialog, final int which)
    {
        // Null for every option row, because getLocation returns null at or past the number of
        // location rows.
        final Location location = this.adapter.getLocation(which);

        if (location != null)
        {
            // The "current" property records whether the chosen location is the default location
            // id.
            LifxApplication.getAnalytics(getActivity()).track("Switched Location", "current",
                    Boolean.valueOf(LUID.DEFAULT_LOCATION_ID.equals(location.getID())));

            this.callback.onLocationSelected(location.getID());
        }
        else
        {
            // The expression reduces to which minus the number of location rows. For example, with
            // 3 locations getCount is 9, so which 5 gives 5 - 9 + 6 = 2, which is Help. The
            // Divider position maps to Divider, which has no case.
            final Option option = Option.VALUES[which - this.adapter.getCount() +
                    Option.VALUES.length];
            switch (option)
            {
                case StartOTA:
                    OTADialogFragment.showIfNeeded(getActivity(), true);
                    break;

                case Help:
                    LifxApplication.getAnalytics(getActivity()).track("Opened Help");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://support.example")));
                    break;

                case Feedback:
                    // Feedback is ignored until the service has bound, because the diagnostics
                    // email needs the client.
                    if (client != null)
                    {
                        LifxApplication.getAnalytics(getActivity()).track("Opened Feedback");
                        DiagnosticsActivity.sendDiagnosticsEmail(getActivity(), this.client);
                    }
                    break;

                case BuyBulbs:
                    LifxApplication.getAnalytics(getActivity()).track("Buy Bulbs", "from",
                            "locationMenu");
                    startActivity(new Intent(getActivity(), StoreActivity.class));
                    break;

                case Logout:
                    this.callback.onLogout();
                    break;
            }
        }
    }

    @Override
    public final void onServiceBound(final Activity activity,
            final LifxService service)
    {
        this.client = service.client;

        // Copied into a new list so that sorting and removal do not change the collection returned
        // by the client.
        final List<Location> locations = new ArrayList<Location>(this.client.getLocations());
        Collections.sort(locations, new LocationComparator(activity));

        // The default location is never listed. If only one other location remains, it is dropped
        // too, so location rows appear only when there are at least two non-default locations.
        final Location defaultLocation = this.client.getLocation(LUID.DEFAULT_LOCATION_ID);
        if (defaultLocation != null)
        {
            locations.remove(defaultLocation);
        }

        if (locations.size() == 1)
        {
            locations.clear();
        }

        // Replaces whatever an earlier binding put in the adapter.
        this.adapter.clear();
        this.adapter.addAll(locations);

        final LightCollection allLights = this.client.getAllLights();

        // Trawl through all bulbs to figure out if any need OTAs
        boolean otaAvailable = false;
        // Iteration holds the collection's own lock so the loop is not interleaved with other code
        // that synchronizes on it. The loop stops at the first light needing either a v1 OTA or a
        // newer firmware build.
        synchronized (allLights)
        {
            for (Light light : allLights)
            {
                if (OTADialogFragment.isOtaV1Needed(light) || LatestFirmwareBuild
                        .isUpdateAvailable(light))
                {
                    otaAvailable = true;
                    break;
                }
            }
        }

        // Set before notifyDataSetChanged so the redraw picks up the OTA row's visibility.
        this.adapter.showOtaOption = otaAvailable;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * ArrayAdapter of Location objects; getCount adds the Option rows after them. Position p is a
     * location when p is less than the number of locations, the divider when it equals that
     * number, and an option otherwise.
     */
    static class LocationAdapter extends ArrayAdapter
    {
        /**
         * Read once from stored credentials; used for the avatar lookup and in the logout label.
         */
        private final String email;
        /**
         * Cached avatar, loaded lazily by the first non-default location row that finds it
         * missing.
         */
        private Drawable gravatarDrawable;
        /**
         * Package-visible flag set by onServiceBound; when false, the StartOTA row is drawn as an
         * empty view.
         */
        boolean showOtaOption = false;

        public LocationAdapter(final Context context)
        {
            super(context, R.layout.list_item_dialog_icon);

            this.email = AndroidCloudConfiguration.loadCredentials(context).getEmail();
        }

        @Override
        public int getCount()
        {
            return super.getCount() + Option.VALUES.length;
        }

        @Override
        public Object getItem(final int position)
        {
            return getLocation(position);
        }

        public final Location getLocation(final int position)
        {
            // Every position past the stored locations, divider and options alike, yields null,
            // which callers take to mean an option row.
            if (position >= super.getCount())
            {
                return null;
            }
            else
            {
                return (Location) super.getItem(position);
            }
        }

        @Override
        public int getViewTypeCount()
        {
            return 4;
        }

        @Override
        public int getItemViewType(final int position)
        {
            // The offset counts from the first non-location row: negative for locations, 0 for the
            // divider, 1 for StartOTA.
            final int offset = position - super.getCount();

            if (offset < 0)
            {
                return 0;
            }

            else if (offset == 0)
            {
                return 1;
            }
            else if (offset == 1 && !showOtaOption)
            {
                // The hidden StartOTA row gets its own type 3 because it is a plain empty View,
                // and it must never be recycled as a text row.
                return 3;
            }

            else
            {
                return 2;
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final Context context = parent.getContext();

            // The position equal to normalEnd is the divider; it is handled in the final else.
            final int normalEnd = super.getCount();

            if (position < normalEnd)
            {
                View view = convertView;
                if (view == null)
                {
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.list_item_dialog_icon, parent, false);
                }

                final TextView text = ButterKnife.findById(view, android.R.id.text1);
                final ImageView icon = ButterKnife.findById(view, android.R.id.icon);

                final Location l = getLocation(position);

                // The default location gets a fixed label and icon instead of its display name and
                // the avatar.
                if (l.getID().equals(LUID.DEFAULT_LOCATION_ID))
                {
                    text.setText(R.string.location_local);
                    icon.setImageResource(R.drawable.ic_root_current_default);
                }
                else
                {
                    text.setText(DisplayUtil.getLocationDisplayName(context, l));
                    // If loading returns null, the default user icon is used and the load is
                    // retried on the next bind of such a row.
                    if (this.gravatarDrawable == null)
                    {
                        final Drawable d = Gravatar.loadAvatar(context, this.email, false);
                        if (d != null)
                        {
                            this.gravatarDrawable = d;
                            // Redraws all rows once the avatar is available, so rows already bound
                            // with the fallback icon switch to the avatar.
                            this.notifyDataSetChanged();
                        }
                    }
                    if (this.gravatarDrawable != null)
                    {
                        icon.setImageDrawable(this.gravatarDrawable);
                    }
                    else
                    {
                        icon.setImageResource(R.drawable.ic_default_user);
                    }
                }

                return view;
            }
            else if (position > normalEnd)
            {
                final Option option = Option.VALUES[position - normalEnd];

                // When no update is available, StartOTA still occupies a position but shows as an
                // empty view.
                if (!this.showOtaOption && option == Option.StartOTA)
                {
                    return convertView == null ? new View(context) : convertView;
                }
                else
                {
                    View view = convertView;
                    if (view == null)
                    {
                        view = LayoutInflater.from(context)
                                .inflate(R.layout.list_item_dialog, parent, false);
                    }

                    TextView text = ButterKnife.findById(view, android.R.id.text1);

                    switch (option)
                    {
                        case StartOTA:
                            text.setText(R.string.location_option_ota);
                            break;

                        case Help:
                            text.setText(R.string.location_option_help);
                            break;

                        case Feedback:
                            text.setText(R.string.location_option_feedback);
                            break;

                        case BuyBulbs:
                            text.setText(R.string.buy_bulbs);
                            break;

                        case Logout:
                            // The logout label includes the stored account email.
                            text.setText(context.getString(R.string.location_option_logout,
                                    this.email));
                            break;
                    }

                    return view;
                }
            }
            else
            {
                // The divider reuses its recycled view, since type 1 only ever holds this layout.
                return convertView == null ? LayoutInflater.from(context)
                                                     .inflate(R.layout.view_divider, parent, false) :
                               convertView;
            }
        }
    }

    /**
     * Orders locations by display name and puts the default location after all others.
     */
    static class LocationComparator implements Comparator
    {
        private final Context context;

        public LocationComparator(final Context context)
        {
            // Keeps the application context, so the comparator does not hold a reference to the
            // activity it was created from.
            this.context = context.getApplicationContext();
        }

        @Override
        public int compare(
                @SuppressWarnings("TypeMayBeWeakened") final Object lhs,
                @SuppressWarnings("TypeMayBeWeakened") final Object rhs)
        {
            final Location left = (Location) lhs;
            final Location right = (Location) rhs;

            // The default location compares as greater than any other, and two defaults compare
            // equal.
            if (isDefaultLocation(left))
            {
                if (isDefaultLocation(right))
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
            else if (isDefaultLocation(right))
            {
                return -1;
            }
            else
            {
                // Names are compared with String.compareTo, which is case-sensitive, so uppercase
                // names sort before lowercase ones.
                return DisplayUtil.getLocationDisplayName(this.context, left)
                               .compareTo(DisplayUtil.getLocationDisplayName(this.context, right));
            }
        }

        private static boolean isDefaultLocation(final Location l)
        {
            return LUID.DEFAULT_LOCATION_ID.equals(l.getID());
        }
    }

}
