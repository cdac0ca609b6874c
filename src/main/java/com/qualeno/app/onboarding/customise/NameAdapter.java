/*
 * Backs a spinner with entries, showing each entry's name and treating entries without a LUID
 * specially. When a placeholder is set, the closed spinner shows it for such an entry. In the
 * dropdown, such a row gets a click handler that reports the spinner id and the row position to a
 * weakly held listener. Item ids come from the LUID, and entries without one get 0.
 */
package com.qualeno.app.onboarding.customise;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class NameAdapter extends ArrayAdapter<NameAdapter$Entry> {
    final int spinnerId;
    final List<NameAdapter$Entry> items;

    /**
     * Held weakly so the adapter does not keep the listener alive; once the listener is collected,
     * clicks are dropped.
     */
    final WeakReference<NameAdapter$OnNewItemSelectedListener> listenerRef;
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is read from the tag that getDropDownView sets, because recycled row
            // views move between positions.
            Object tag = v.getTag(R.id.tag_position);
            if (tag instanceof Integer) {
                int position = ((Integer) tag).intValue();
                NameAdapter$OnNewItemSelectedListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onItemSelected(spinnerId, position);
                }
            }
        }
    };
    String placeholderText;

    public NameAdapter(Context context, int id, NameAdapter$OnNewItemSelectedListener listener,
            List<NameAdapter$Entry> items) {
        // Each row's text1 view is filled from the entry's toString, which returns its name.
        super(context, R.layout.list_item_onboard_spinner, android.R.id.text1, items);
        this.spinnerId = id;
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.listenerRef = new WeakReference<>(listener);
        this.items = items;
    }

    public final void setPlaceholderText(String text) {
        this.placeholderText = text;
        // Redraws the rows so getView applies the new placeholder.
        notifyDataSetChanged();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        convertView = super.getDropDownView(position, convertView, parent);
        TextView text = ButterKnife.findById(convertView, android.R.id.text1);
        NameAdapter$Entry entry = this.getItem(position);
        if (entry.luid == null) {
            text.setTag(R.id.tag_position, Integer.valueOf(position));
            text.setOnClickListener(this.itemClickListener);
        } else {
            // A recycled view may still carry the click listener from a no-LUID row, so it is
            // cleared here.
            text.setOnClickListener(null);
            text.setClickable(false);
        }
        return convertView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        NameAdapter$Entry entry = this.getItem(position);
        if (entry.luid == null && this.placeholderText != null) {
            TextView text = ButterKnife.findById(convertView, android.R.id.text1);
            text.setText(this.placeholderText);
        }
        return convertView;
    }

    public long getItemId(int position) {
        NameAdapter$Entry entry = this.getItem(position);
        // Every entry without a LUID maps to id 0.
        return entry.luid == null ? 0 : entry.luid.toLong();
    }

    public boolean hasStableIds() {
        return true;
    }
}
