/*
 * show packs the dialog type, whether a billing address exists and the current address into the
 * arguments, and makes the calling fragment the target. onCreateDialog builds the form from those
 * arguments and fills it only on first creation. The positive button builds an Address from the
 * fields, or takes the marker, and passes it with the type to the target if the target implements
 * OnAddressSelectedListener. The checkbox hides the form while it is checked.
 */
package com.qualeno.app.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

import java.util.Locale;

/**
 * Asks for a billing or shipping address. Address lines 0 and 1 hold the first and last name,
 * lines 2 and 3 the street; a field left empty is left out, so the checkout sees what is missing.
 * Given the billing address, the shipping dialog offers "same as billing", which it hands back as
 * SAME_AS_BILLING.
 */
public class AddressDialog extends DialogFragment implements DialogInterface.OnClickListener,
                                                             CompoundButton.OnCheckedChangeListener {

    public enum Type {
        Billing,
        Shipping
    }

    public interface OnAddressSelectedListener {
        void onAddressSelected(Type type, Address address);
    }

    /** Marks a shipping address that is the billing address; compared by identity. */
    public static final Address SAME_AS_BILLING = new Address(Locale.getDefault());

    private static final String CLASS_NAME = AddressDialog.class.getName();
    private static final String ARG_TYPE = CLASS_NAME + ".type";
    private static final String ARG_CAN_USE_BILLING = CLASS_NAME + ".can_use_billing";
    private static final String ARG_SAME_AS_BILLING = CLASS_NAME + ".same_as_billing";
    private static final String ARG_ADDRESS = CLASS_NAME + ".address";

    /**
     * Form fields in address-line order: index i of this array is address line i.
     */
    private static final int[] LINE_IDS = { R.id.first_name, R.id.last_name, R.id.address_line_1, R.id.address_line_2 };

    private View root;
    private CheckBox sameAsBilling;

    public static void show(Fragment from, Type type, Address billing, Address current) {
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.name());
        // Only whether a billing address exists is passed, and the checkbox shows when it does.
        args.putBoolean(ARG_CAN_USE_BILLING, billing != null);
        args.putBoolean(ARG_SAME_AS_BILLING, current == SAME_AS_BILLING);
        // The marker goes as a flag instead; a null current address leaves the form empty.
        if (current != SAME_AS_BILLING) {
            args.putParcelable(ARG_ADDRESS, current);
        }

        AddressDialog dialog = new AddressDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(from, 0);
        dialog.show(from.getFragmentManager(), "address");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // root must be set before the checkbox listener is added, because onCheckedChanged reads
        // it.
        root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_store_address, null);
        sameAsBilling = ButterKnife.findById(root, R.id.same_as_billing);
        sameAsBilling.setVisibility(args.getBoolean(ARG_CAN_USE_BILLING) ? View.VISIBLE : View.GONE);
        sameAsBilling.setOnCheckedChangeListener(this);

        // On a recreation the fields are not overwritten with the arguments.
        if (savedInstanceState == null) {
            // Checking the box fires onCheckedChanged, which hides the form; leaving it unchecked
            // keeps the form as inflated.
            sameAsBilling.setChecked(args.getBoolean(ARG_SAME_AS_BILLING));
            Address address = args.getParcelable(ARG_ADDRESS);
            if (address != null) {
                for (int i = 0; i < LINE_IDS.length; ++i) {
                    // getAddressLine returns null for a line the address lacks, and that shows as
                    // an empty field.
                    text(LINE_IDS[i]).setText(address.getAddressLine(i));
                }
                text(R.id.city).setText(address.getLocality());
                text(R.id.state).setText(address.getAdminArea());
                text(R.id.postal_code).setText(address.getPostalCode());
                text(R.id.country).setText(address.getCountryName());
                text(R.id.phone).setText(address.getPhone());
            }
        }

        // The type is stored as its name, so valueOf relies on show having set it.
        boolean billing = Type.valueOf(args.getString(ARG_TYPE)) == Type.Billing;
        return new AlertDialog.Builder(getActivity())
                .setTitle(billing ? R.string.store_billing_hint : R.string.store_shipping_hint)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The form is hidden while the shipping address is the billing address.
        root.findViewById(R.id.address_form).setVisibility(checked ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Address address;
        // The text in the hidden form is ignored, and the marker itself is returned.
        if (sameAsBilling.isChecked()) {
            address = SAME_AS_BILLING;
        } else {
            address = new Address(Locale.getDefault());
            for (int i = 0; i < LINE_IDS.length; ++i) {
                // Only lines that are there: a line set to null still counts in the line count.
                String line = value(LINE_IDS[i]);
                if (line != null) {
                    address.setAddressLine(i, line);
                }
            }
            address.setLocality(value(R.id.city));
            address.setAdminArea(value(R.id.state));
            address.setPostalCode(value(R.id.postal_code));
            address.setCountryName(value(R.id.country));
            address.setPhone(value(R.id.phone));
        }

        Fragment target = getTargetFragment();
        // With no target, or a target that does not listen, the choice is dropped.
        if (target instanceof OnAddressSelectedListener) {
            ((OnAddressSelectedListener) target).onAddressSelected(
                    Type.valueOf(getArguments().getString(ARG_TYPE)), address);
        }
    }

    private TextView text(int id) {
        return ButterKnife.findById(root, id);
    }

    /** The field's trimmed text, or null when it is empty. */
    private String value(int id) {
        // Whitespace counts as empty: "  " trims to "" and gives null.
        String value = text(id).getText().toString().trim();
        return value.length() == 0 ? null : value;
    }
}
