/*
 * Binds each InventoryItem to a list_item_store row, showing its first image, background, title
 * and price. It reuses convertView when the list passes one in and inflates a new row only
 * otherwise.
 */
package com.qualeno.app.store;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

import java.util.List;

public class InventoryListAdapter extends ArrayAdapter<InventoryItem> {

	public InventoryListAdapter(Context context, List<InventoryItem> objects) {
		super(context, R.layout.list_item_store, android.R.id.text1, objects);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_store, parent, false);
        }

        Resources res = view.getResources();
        InventoryItem item = getItem(position);

        ImageView image = ButterKnife.findById(view, R.id.image);
        // Each view lookup is null-checked, so a row layout missing one of these views still gets
        // the others filled.
        if(image != null) {
            // Only the first image is shown, so every item needs at least one entry in
            // imageResIds, or this throws.
            image.setImageResource(item.imageResIds[0]);
        }

        View background = ButterKnife.findById(view, R.id.background);
        if(background != null) {
            background.setBackgroundResource(item.backgroundResId);
        }

        TextView title = ButterKnife.findById(view, android.R.id.text1);
        if(title != null) {
            title.setText(item.titleResId);
        }

        TextView cost = ButterKnife.findById(view, android.R.id.text2);
        if(cost != null) {
            // Converts cents to dollars for the store_cost format string, e.g. 1999 cents becomes
            // 19.99.
            float dollarAmount = item.priceCents / 100.0f;
            cost.setText(res.getString(R.string.store_cost, dollarAmount));
        }

        return view;
    }
}
