/*
 * Looks up its item by list position in the activity when attached, then fills the inherited
 * header views and builds the colour and cap radio choices from the item's product entries. Each
 * change of choice enables checkout only while the checked colour and cap match one entry.
 * Checkout hands that entry, the quantity and the total in cents to a CheckoutFragment, which
 * replaces this one on the back stack.
 */
package com.qualeno.app.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.lifx.beta.R;

/**
 * One item of the store: its images in the header, its price, and a choice of body colour, cap
 * and quantity, from which checkout takes the product and the cost.
 */
public class ViewItemFragment extends MaterialScrollFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Index into the list the activity's getItems returns; newInstance stores it and onAttach
     * reads it back.
     */
    private static final String ARG_POSITION = ViewItemFragment.class.getName() + ".position";

    /**
     * Set in onAttach, so it is there before onViewCreated reads it.
     */
    private InventoryItem item;
    private RadioGroup bodyColors;
    private RadioGroup capTypes;
    private NumberPicker quantity;
    private View checkoutButton;

    /** The item at this position of the activity's items. */
    public static ViewItemFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);

        ViewItemFragment fragment = new ViewItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement InventoryListFragment.Callback or the cast fails, and the
        // position must lie within its list.
        item = ((InventoryListFragment.Callback) activity).getItems().get(getArguments().getInt(ARG_POSITION));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ViewPager) headerImage).setAdapter(new ImagePagerAdapter(item.imageResIds));
        headerText1.setText(item.titleResId);
        // Cents become units as a float: 9999 is passed as 99.99.
        headerText2.setText(getString(R.string.store_cost, item.priceCents / 100.0f));
        headerTitle.setBackgroundResource(item.backgroundResId);
        bgActionBar.setBackgroundResource(item.backgroundResId);

        bodyColors = ButterKnife.findById(view, R.id.body_colors);
        capTypes = ButterKnife.findById(view, R.id.cap_types);
        // There is one entry per colour and cap pair, and addChoice drops repeats, so two colours
        // and five caps give ten entries, two colour buttons and five cap buttons.
        for (InventoryItem.ProductIdEntry entry : item.productIds) {
            addChoice(bodyColors, entry.bodyColor, getString(entry.bodyColor.getNameResId()), entry.bodyColor.getIconResId());
            String cap = getString(entry.capType.getNameResId());
            // A region resource id of 0 means the cap has no region, so its plain name is used.
            if (entry.capType.getRegionResId() != 0) {
                cap = getString(R.string.store_cap_with_region, cap, getString(entry.capType.getRegionResId()));
            }
            addChoice(capTypes, entry.capType, cap, entry.capType.getIconResId());
        }
        // The listeners are set after the choices, so the checks made by addChoice do not call
        // onCheckedChanged before checkoutButton is set.
        bodyColors.setOnCheckedChangeListener(this);
        capTypes.setOnCheckedChangeListener(this);

        quantity = ButterKnife.findById(view, R.id.quantity);
        quantity.setMinValue(1);
        // The range is at least 1..1, even when stock is 0 or less; stock 20 gives 1..20.
        quantity.setMaxValue(Math.max(1, item.stockCount));

        checkoutButton = ButterKnife.findById(view, R.id.btn_checkout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        // Sets the button for the first colour and cap, which addChoice checked while no listener
        // was set.
        onCheckedChanged(null, 0);
    }

    /** Adds a choice for value unless the group has it; the first choice starts checked. */
    private static void addChoice(RadioGroup group, Object value, String text, int iconResId) {
        // findViewWithTag compares tags with equals, which for these enum values means the same
        // constant.
        if (group.findViewWithTag(value) != null) {
            return;
        }
        RadioButton button = new RadioButton(group.getContext());
        // RadioGroup checks buttons by id, so each button needs a unique one.
        button.setId(View.generateViewId());
        button.setTag(value);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResId, 0);
        group.addView(button);
        // -1 means nothing is checked yet, so only the first button added gets checked.
        if (group.getCheckedRadioButtonId() == -1) {
            group.check(button.getId());
        }
    }

    /** Checkout is open only for a colour and cap that the item comes in. */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both arguments are ignored; the state is read from the two groups.
        checkoutButton.setEnabled(chosenProduct() != null);
    }

    private InventoryItem.ProductIdEntry chosenProduct() {
        Object color = checkedValue(bodyColors);
        Object cap = checkedValue(capTypes);
        for (InventoryItem.ProductIdEntry entry : item.productIds) {
            // Values are compared by identity; a group with no checked button gives null, which
            // matches no entry, so the result is null.
            if (entry.bodyColor == color && entry.capType == cap) {
                return entry;
            }
        }
        return null;
    }

    private static Object checkedValue(RadioGroup group) {
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        return checked == null ? null : checked.getTag();
    }

    private void checkout() {
        // Non-null here, since the button is enabled only while a product matches.
        InventoryItem.ProductIdEntry product = chosenProduct();
        int count = quantity.getValue();
        // The total is price times quantity in cents, for example 9999 × 3 = 29997; the back-stack
        // entry lets back return to this item.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, CheckoutFragment.newInstance(item.backgroundResId, product.productId,
                        count, item.priceCents * count, product.bodyColor.getDisplayName(),
                        product.capType.getRegionName(), product.capType.getDisplayName(), item.sku))
                .addToBackStack("checkout")
                .commit();
    }
}
