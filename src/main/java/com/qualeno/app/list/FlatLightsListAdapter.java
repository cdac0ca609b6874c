package com.qualeno.app.list;

import com.qualeno.app.util.FlattenListAdapter;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;

import java.util.Collection;
import java.util.Comparator;

/**
 * One location's groups and lights as a plain list: each group row followed by its light rows,
 * all groups shown expanded. Rows are bound as LightsListAdapter binds them.
 */
public class FlatLightsListAdapter extends FlattenListAdapter {

    public FlatLightsListAdapter(Client client, LUID locationId, int groupLayoutId, int childLayoutId, Comparator<? super LightEntity> comparator) {
        super(new LightsListAdapter(client, locationId, groupLayoutId, childLayoutId, comparator));
    }

    /**
     * The group or light shown at a row, or null. It reads FlattenListAdapter's own getItem, so a
     * subclass that overrides getItem through this method does not call itself.
     */
    public LightEntity getPackedPosition(int position) {
        Object item = super.getItem(position);
        return item instanceof LightEntity ? (LightEntity) item : null;
    }

    /**
     * Refreshes the rows when any of these entities changed; the list then hears of it through
     * the wrapped adapter.
     */
    public void onEntitiesUpdated(Collection<LUID> ids) {
        ((LightsListAdapter) adapter).onEntitiesUpdated(ids);
    }
}
