package com.qualeno.app.store;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.qualeno.app.LifxApplication;
import com.qualeno.lifx.beta.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The store: the inventory list, then an item, then checkout, each replacing the last in the
 * content view, with back and up going the other way. It gives the list its items.
 */
public class StoreActivity extends Activity implements InventoryListFragment.Callback {

    /** Set when onboarding sends the user here because there is no bulb to set up yet. */
    public static final String EXTRA_FROM_ONBOARDING = StoreActivity.class.getName() + ".from_onboarding";

    /**
     * The store's Gson. Checkout keeps addresses and cards with it and its task reads them back;
     * an address's locale goes as a language tag, and its extras (a Bundle) are not kept.
     */
    public static final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return type == Bundle.class;
                }
            })
            .registerTypeAdapter(Locale.class, new TypeAdapter<Locale>() {
                @Override
                public void write(JsonWriter out, Locale locale) throws IOException {
                    out.value(locale == null ? null : locale.toLanguageTag());
                }

                @Override
                public Locale read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return Locale.forLanguageTag(in.nextString());
                }
            })
            .create();

    /** What the store sells: each pack in both body colours, with each cap. */
    private static final List<InventoryItem> items = Arrays.asList(
            withProductIds(new InventoryItem(R.string.store_item_single, 0, R.color.lifx_blue_dark, 0, 20, "1", 9999,
                    new int[] { R.drawable.store_item_bulb, R.drawable.store_item_box })),
            withProductIds(new InventoryItem(R.string.store_item_four, 1, R.color.lifx_purple_dark, 1, 5, "4", 34999,
                    new int[] { R.drawable.store_item_box, R.drawable.store_item_bulb })));

    private static InventoryItem withProductIds(InventoryItem item) {
        CapType[] caps = { CapType.Bayonet, CapType.EdisonNA, CapType.EdisonSA, CapType.EdisonJapan, CapType.EdisonOther };
        for (BodyColor color : BodyColor.values()) {
            for (CapType cap : caps) {
                item.addProductId(cap, color, String.format("A21-%s-%s-%s", item.sku, cap.name(), color.name()));
            }
        }
        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_FROM_ONBOARDING, false)) {
                LifxApplication.getAnalytics(this).track("Buy Bulbs", "from", "onboarding");
            }
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new InventoryListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves checkout for the item, the item for the list, and the list for the caller.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final List<InventoryItem> getItems() {
        return items;
    }
}
