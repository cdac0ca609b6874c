/*
 * Lists access points delivered by a broadcast and always appends one extra row that stands for
 * another network. That row sits at the index equal to the real item count, and getItem returns
 * null there so callers can tell it apart. getAccessPoints copies only the real entries, and the
 * receiver swaps in the list carried by the intent.
 */
package com.qualeno.app.onboarding.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.AccessPoint;

import java.util.ArrayList;

public class DeviceWifiAdapter extends ArrayAdapter<AccessPoint> {
    public DeviceWifiAdapter(Context context) {
        super(context, R.layout.list_item_material, android.R.id.text1);
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public AccessPoint getItem(int position) {
        // For example, with 4 access points, position 4 gives null.
        return position == super.getCount() ? null : super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // All rows share one view type, so a recycled view may come from a real item; setting the
        // text overwrites whatever it showed.
        if (position == super.getCount()) {
            view = convertView != null
                    ? convertView
                    : LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_material, parent, false);

            ((TextView) ButterKnife.findById(view, android.R.id.text1))
                    .setText(R.string.onboard_connect_wifi_network_other);

        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    public final BroadcastReceiver accessPointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<AccessPoint> aps = intent.getParcelableArrayListExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points");
            // An intent without the extra leaves the list unchanged.
            if (aps != null) {
                clear();
                addAll(aps);
            }
        }
    };

    public final ArrayList<AccessPoint> getAccessPoints() {
        // super.getCount leaves out the extra row.
        ArrayList<AccessPoint> out = new ArrayList<AccessPoint>(super.getCount());
        for (int i = 0, c = super.getCount(); i < c; i++) {
            out.add(super.getItem(i));
        }
        return out;
    }
}
