/*
 * Stand-in for Google Play Services' wearable DataItemBuffer (not served): the data items a query
 * found, to be released once read.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem>, Result {

    private final Status status;
    private List<DataItem> items;

    DataItemBuffer(Status status, List<DataItem> items) {
        this.status = status;
        this.items = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    /** The items may not be read after this. */
    public void release() {
        items = new ArrayList<>();
    }
}
