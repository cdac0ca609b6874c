package com.qualeno.app.list;

import android.database.DataSetObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.lifx.util.LightUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The lights picked in a multiple-choice list of one location: light rows, group rows and an
 * optional header row whose item is the location. Picking a group or the location picks all of
 * its lights; a group or location row shows checked while all of its lights are picked.
 */
public class LightSelectionManager {
    /**
     * Ids of lights to pick once the list is bound, as saved or stored; may be null. Ids the
     * client does not know yet stay here until the list shows them.
     */
    public Collection<String> pendingLightIds;
    public final Collection<Light> selectedLights = new LinkedHashSet<>();

    private Client client;
    private ListView listView;
    private FlatLightsListAdapter adapter;

    /**
     * Rows move when the lights change, so the check marks are set again from the selection.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateCheckedItems();
        }
    };

    public void bind(Client client, ListView listView, FlatLightsListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.client = client;
        this.listView = listView;
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        updateCheckedItems();
    }

    /**
     * Called after the list has toggled the row at position: the row's lights follow its new
     * check state.
     */
    public void toggleItem(ListView listView, int position) {
        Object item = listView.getItemAtPosition(position);
        if (item instanceof LightEntity) {
            boolean checked = listView.isItemChecked(position);
            for (Light light : lightsOf((LightEntity) item)) {
                if (checked) {
                    selectedLights.add(light);
                } else {
                    selectedLights.remove(light);
                }
            }
        }
        updateCheckedItems();
    }

    private void updateCheckedItems() {
        if (listView == null) {
            return;
        }
        if (pendingLightIds != null && client != null) {
            List<String> unknown = new ArrayList<>();
            for (String id : pendingLightIds) {
                Light light = client.getLight(new LUID(id));
                if (light != null) {
                    selectedLights.add(light);
                } else {
                    unknown.add(id);
                }
            }
            pendingLightIds = unknown.isEmpty() ? null : unknown;
        }
        // The list's own adapter counts the header rows too.
        ListAdapter rows = listView.getAdapter();
        if (rows == null) {
            return;
        }
        for (int position = 0; position < rows.getCount(); position++) {
            Object item = rows.getItem(position);
            if (item instanceof LightEntity) {
                List<Light> lights = lightsOf((LightEntity) item);
                listView.setItemChecked(position, !lights.isEmpty() && selectedLights.containsAll(lights));
            }
        }
    }

    /**
     * A row's lights; a placeholder row has none.
     */
    private static List<Light> lightsOf(LightEntity entity) {
        LightTarget target = entity.getLightTarget();
        return target instanceof Light || target instanceof LightCollection
                ? LightUtil.toLightList(target) : Collections.<Light>emptyList();
    }
}
