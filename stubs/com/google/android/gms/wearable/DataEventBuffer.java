/*
 * Stand-in for Google Play Services' wearable DataEventBuffer (not served): the data events a
 * listener is told of, to be released once read.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent>, Result {

    private List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Status getStatus() {
        return new Status(0);
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int position) {
        return events.get(position);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    /** The events may not be read after this. */
    public void release() {
        events = new ArrayList<>();
    }
}
