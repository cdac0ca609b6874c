/*
 * Extends the base device list so that, while loading, it shows a single placeholder row instead
 * of an empty list. It also keeps an optional help label in step with three states: devices
 * present, still loading, or loaded with nothing found. loadComplete is set by markLoadComplete,
 * or as soon as any device appears. Each list method asks hasDevices whether to defer to the base
 * adapter or serve the placeholder. In the empty state, tapping the help label opens the store
 * screen.
 */
package com.qualeno.app.onboarding.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeno.app.store.StoreActivity;
import com.qualeno.lifx.beta.R;

public class DeviceAdapter extends com.qualeno.lifx.onboarding.DeviceAdapter {
    /**
     * Once true, an empty list shows no rows instead of the loading row.
     */
    public boolean loadComplete = false;
    private TextView helpView;
    /**
     * Shared by all instances; it opens the store marked as coming from onboarding.
     */
    private static final View.OnClickListener storeLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            context.startActivity(new Intent(context, StoreActivity.class)
                    .putExtra(StoreActivity.EXTRA_FROM_ONBOARDING, true));
        }
    };

    public DeviceAdapter(Context context) {
        super(context);
    }

    public final void markLoadComplete() {
        loadComplete = true;
        notifyDataSetChanged();
    }

    public final boolean hasDevices() {
        // This uses super.getCount because this class's getCount calls hasDevices and would
        // recurse.
        boolean hasDevices = super.getCount() > 0;

        // once devices are seen, loading counts as complete
        if (hasDevices) {
            loadComplete = true;
        }
        return hasDevices;
    }

    @Override
    public int getCount() {
        // For example, 3 devices give 3, no devices while loading give 1 loading row, and no
        // devices after loading give 0.
        return hasDevices()
                ? super.getCount()
                : (loadComplete ? 0 : 1);
    }

    public final void setHelpView(TextView helpView) {
        this.helpView = helpView;
        updateHelpText();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateHelpText();
    }

    private void updateHelpText() {
        if (helpView != null) {
            if (hasDevices()) {
                helpView.setText(R.string.onboard_choose_bulb_help);
                helpView.setOnClickListener(null);
            } else {
                if (loadComplete) {
                    helpView.setText(R.string.onboard_choose_bulb_help_empty);
                    helpView.setOnClickListener(storeLinkListener);
                } else {
                    helpView.setText(R.string.onboard_choose_bulb_help_loading);
                    helpView.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // the loading row is not clickable
        return hasDevices();
    }

    @Override
    public boolean isEnabled(int position) {
        return hasDevices();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is kept for the loading row, so the base types shift up by one; getViewTypeCount
        // adds room for it.
        return hasDevices() ? super.getItemViewType(position) + 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The loading row gets id 0.
        return hasDevices() ? super.getItemId(position) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View loadingView;

        if (hasDevices()) {
            loadingView = super.getView(position, convertView, parent);
        } else {
            // A recycled view here is of type 0, meaning another loading row, so it can be reused
            // unchanged.
            loadingView = convertView;
            if (loadingView == null) {
                loadingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_header_bulbs_loading, parent, false);
            }
        }

        return loadingView;
    }
}
