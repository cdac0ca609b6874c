/*
 * Every call except the two enabled checks goes straight to the wrapped adapter, so rows, ids,
 * view types and change notices are that adapter's own.
 */
package com.qualeno.app.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Shows the rows of another adapter as they are, but none can be clicked or checked.
 */
public class DisplayOnlyListAdapter implements ListAdapter {
    /**
     * Must not be null, because every method except the enabled checks dereferences it.
     */
    private final ListAdapter adapter;

    public DisplayOnlyListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // false makes the list ask isEnabled for each row, and isEnabled answers false every time.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered on the wrapped adapter, so its change notices reach the list
        // directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
