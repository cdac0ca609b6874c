/*
 * Presents an ExpandableListAdapter as a flat list in which each group header is followed by all
 * of its children, whether or not the group is expanded. Each flat position is turned into a
 * packed group/child position by walking the groups, and the lookup is then forwarded to the
 * wrapped adapter. Data-change events from the wrapped adapter are relayed, so the flat list
 * refreshes along with it.
 */
package com.qualeno.app.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 *
 * This is a wrapper class used to convert ExpandableListItem adapters into standard ListView adapters
 *
 */

public class FlattenListAdapter extends BaseAdapter{

    public final ExpandableListAdapter adapter;

    public FlattenListAdapter(ExpandableListAdapter adapter) {
        this.adapter = adapter;
        // The observer field is initialized before this constructor body runs, even though it is
        // declared below, so it is non-null here.
        this.adapter.registerDataSetObserver(observer);
    }

    private final DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // Relays the wrapped adapter's change so that views attached to this adapter redraw.
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            notifyDataSetInvalidated();
        }

    };

    @Override
    public int getCount() {
        // The count is one header per group plus every child. Groups with 2 children and 1 child
        // give 2 + 3 = 5.
        int count = 0;
        int groups = adapter.getGroupCount();

        count += groups;  // add the header views

        for (int group = 0; group < groups; group++) {
            count += adapter.getChildrenCount(group);
        }

        return count;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    // convert a flat index into its expandable list packed position value (group position, child position, etc)
    private long getPackedPosition(int index) {

        // Walks the groups from the start, so each lookup takes time proportional to the position.
        // With group A (2 children) and group B (1 child): index 0 is A's header, 1 and 2 are A's
        // children, 3 is B's header, and 4 is B's child.
        int groups = adapter.getGroupCount();

        for (int group = 0; group < groups; group++) {

            // first item in group is a header
            if (index-- == 0) {
                return ExpandableListView.getPackedPositionForGroup(group);
            }

            // subsequent items are children of the group
            int children = adapter.getChildrenCount(group);

            for (int child = 0; child < children; child++) {
                if (index-- == 0) {
                    return ExpandableListView.getPackedPositionForChild(group, child);
                }
            }
        }

        // An index past the end returns the packed value whose type is PACKED_POSITION_TYPE_NULL.
        // The callers below treat that as no item.
        return 0xFFFFFFFFL;
    }

    @Override
    public int getViewTypeCount() {
        // There are two view types, 0 for group headers and 1 for children, so recycled views are
        // reused only within the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = -1;
        long pos = getPackedPosition(position); // position converted into a packed position

        switch (ExpandableListView.getPackedPositionType(pos)) {

            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                viewType = 0;
                break;

            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                viewType = 1;
                break;

        }

        // An out-of-range position falls back to the base adapter's view type.
        if (viewType < 0) {
            viewType = super.getItemViewType(position);
        }

        return viewType;
    }

    @Override
    public Object getItem(int position) {

        Object obj = null;
        long pos = getPackedPosition(position);

        switch (ExpandableListView.getPackedPositionType(pos)) {

            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:

                obj = adapter.getChild(
                        ExpandableListView.getPackedPositionGroup(pos),
                        ExpandableListView.getPackedPositionChild(pos));
                break;

            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:

                obj = adapter.getGroup(
                        ExpandableListView.getPackedPositionGroup(pos));
                break;

        }

        // Stays null for an out-of-range position.
        return obj;
    }

    @Override
    public long getItemId(int position) {

        long id = 0;
        long pos = getPackedPosition(position);

        switch (ExpandableListView.getPackedPositionType(pos)) {

            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:

                id = adapter.getChildId(
                        ExpandableListView.getPackedPositionGroup(pos),
                        ExpandableListView.getPackedPositionChild(pos));
                break;

            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:

                id = adapter.getGroupId(
                        ExpandableListView.getPackedPositionGroup(pos));
                break;

        }

        // Out-of-range positions get id 0.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        long pos = getPackedPosition(position);

        switch (ExpandableListView.getPackedPositionType(pos)) {

            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:

                // Children are always requested as not being the last child, whatever their place
                // in the group.
                convertView = adapter.getChildView(
                        ExpandableListView.getPackedPositionGroup(pos),
                        ExpandableListView.getPackedPositionChild(pos),
                        false, convertView, parent);
                break;

            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:

                // Headers are always drawn as expanded, which matches a flat list that always
                // shows every child.
                convertView = adapter.getGroupView(
                        ExpandableListView.getPackedPositionGroup(pos),
                        true, convertView, parent);
                break;

        }

        // For an out-of-range position, the incoming convertView is returned unchanged, and it may
        // be null.
        return convertView;
    }

}
