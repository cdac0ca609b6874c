/*
 * Asks for a Wi-Fi password, or for an SSID, security type and password when no access point was
 * given, and passes the result to the host fragment through Callback. showFor puts the access
 * point in the arguments and sets the host as target fragment, and onCreate reads it back.
 * onCreateDialog picks the layout, fills the security spinner and prefills a password stored under
 * the SSID in default shared preferences. onResume takes over the positive button so that submit
 * can keep the dialog open on bad input. The passwordPrefilled flag, kept across recreation, makes
 * the stored password go away once it is replaced, emptied or revealed.
 */
package com.qualeno.app.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.AccessPoint;

import java.util.Arrays;

public class WifiPasswordDialog extends DialogFragment implements
        DialogInterface.OnClickListener, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Preselected in the spinner, so it must not be the first Wifi.Security constant, which the
     * spinner leaves out.
     */
    private static final Wifi.Security defaultSecurity = Wifi.Security.WPA2_MIXED_PSK;

    /**
     * Prefixing with the class name keeps these keys apart from other entries in the same bundles
     * and shared preferences.
     */
    private static final String keyPrefix = WifiPasswordDialog.class.getName();
    private static final String accessPointKey = keyPrefix + ".access_point";
    /**
     * A stored password lives under this prefix plus the SSID, so networks with the same SSID
     * share one entry.
     */
    private static final String passwordKeyPrefix = keyPrefix + ".pw:";
    private static final String clearKey = keyPrefix + ".clear";

    /**
     * Implemented by the target fragment; when it isn't, submit still validates and the dialog
     * still closes, but nothing is reported.
     */
    public interface Callback {
        public void onWifiChosen(AccessPoint accessPoint, String password);
    }

    @InjectView(R.id.password) EditText password;
    @InjectView(R.id.show_password) CheckBox showPassword;
    /**
     * Present only in the other-network layout, and null otherwise; submit reads them only when
     * accessPoint is null.
     */
    @InjectView(R.id.ssid) @Optional TextView customSsid;
    @InjectView(R.id.security) @Optional Spinner security;

    /**
     * Null selects other-network mode, where the user types the SSID.
     */
    private AccessPoint accessPoint;
    /**
     * True while the field still holds the stored password untouched.
     */
    private boolean passwordPrefilled;

    public static void showFor(Fragment host, AccessPoint accessPoint) {
        Bundle args = new Bundle();
        args.putParcelable(accessPointKey, accessPoint);

        WifiPasswordDialog newFragment = new WifiPasswordDialog();
        newFragment.setArguments(args);
        newFragment.setTargetFragment(host, 0);
        newFragment.show(host.getFragmentManager(), "wifi");
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle args = getArguments();
        // An access point passed as null selects other-network mode.
        accessPoint = args.getParcelable(accessPointKey);

        // On a fresh create the flag stays false until onCreateDialog prefills a password.
        if (savedState != null) {
            passwordPrefilled = savedState.getBoolean(clearKey, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(clearKey, passwordPrefilled);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(accessPoint == null
                        ? context.getString(R.string.onboard_wifi_title)
                        : accessPoint.ssid);

        View view = LayoutInflater.from(context).inflate(
                accessPoint == null
                        ? R.layout.fragment_onboard_wifi_dialog_other
                        : R.layout.fragment_onboard_wifi_dialog,
                null);
        ButterKnife.inject(this, view);

        showPassword.setOnCheckedChangeListener(this);

        if (security != null) {
            // Leaves out the first Wifi.Security constant, so it is never offered as a choice.
            Wifi.Security[] shownSecurities = Arrays.copyOfRange(Wifi.Security.values(), 1, Wifi.Security.values().length);
            ArrayAdapter<Wifi.Security> securityAdapter = new ArrayAdapter<Wifi.Security>(security.getContext(), android.R.layout.simple_spinner_item, shownSecurities);
            securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            security.setAdapter(securityAdapter);
            security.setOnItemSelectedListener(this);

            // onItemSelected reacts to this selection by setting the password field's hint and
            // enabled state.
            security.setSelection(securityAdapter.getPosition(defaultSecurity));
        }

        if (accessPoint != null && savedState == null) {
            // if we know the AP, and not, restoring from a saved instance, fill in previous password
            String savedPassword = PreferenceManager.getDefaultSharedPreferences(context).getString(passwordKeyPrefix + accessPoint.ssid, "");
            if (savedPassword.length() > 0) {
                password.setText(savedPassword);
                // we only clear the text if it was prefilled, the user might not actually touch
                // any thing on the dialog and just hit connect
                password.addTextChangedListener(this);
                passwordPrefilled = true;
            }
        }

        // onResume replaces this positive listener; the negative button just closes the dialog.
        return builder.setView(view).setPositiveButton(R.string.onboard_connect_wifi_connect, this)
                .setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // handle the positive button ourselves so the dialog stays open on invalid input
        AlertDialog dialog = (AlertDialog) getDialog();
        // An AlertDialog's buttons exist only once it is shown, which is why this runs here rather
        // than in onCreateDialog.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);

        // A prefilled password gets no keyboard, since the user may just tap connect.
        if (accessPoint != null && !passwordPrefilled) {
            ViewUtil.showKeyboard(this, password);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the references to views that are being destroyed.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Wifi.Security) {
            // Choosing OPEN clears and disables the field, so submit sends an empty password.
            if ((Wifi.Security) item == Wifi.Security.OPEN) {
                password.setHint(R.string.onboard_wifi_pwopen);
                password.setText(null);
                password.setEnabled(false);
                showPassword.setEnabled(false);

            } else {
                // Text cleared by OPEN is not restored, so the user must type it again.
                password.setHint(null);
                password.setEnabled(true);
                showPassword.setEnabled(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    // called on the password EditText
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // the whole text is being replaced, so it no longer holds the saved password
        if (count == charSequence.length()) {
            // For example, a prefilled 8-character password fully selected and typed over gives
            // count 8, equal to length 8.
            passwordPrefilled = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.length() == 0) {
            // Deleting down to nothing also stops the text counting as the stored password.
            passwordPrefilled = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int inputType;
        if (checked) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

            // Revealing a prefilled password clears it first, so the stored value is not shown as
            // plain text.
            if (passwordPrefilled) {
                password.setText(null);
                passwordPrefilled = false;
            }
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        // The selection end is taken before the input type changes and set again after, so the
        // cursor keeps its place.
        int end = password.getSelectionEnd();
        password.setInputType(inputType);
        password.setSelection(end);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs only through the dialog's default button handling; the dialog then closes whatever
        // submit returns.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            submit();
        }
    }

    // triggered from our slightly customized Positive dialog button
    @Override
    public void onClick(View clicked) {
        // On failure submit has already shown a toast, and the dialog stays open.
        if (submit()) {
            dismiss();
        }
    }

    /**
     * Returns false after a toast when the SSID or a needed password is missing; otherwise it
     * reports to the target fragment and returns true.
     */
    private boolean submit() {
        AccessPoint target;
        if (accessPoint != null) {
            target = accessPoint;
        } else {
            // These views exist here because the other-network layout is the one inflated when
            // accessPoint is null.
            String specialSsid = customSsid.getText().toString().trim();
            if (specialSsid.length() == 0) {
                Toast.makeText(getActivity(), R.string.onboard_wifi_enter_ssid, Toast.LENGTH_SHORT).show();
                return false;
            }
            target = new AccessPoint(specialSsid, (Wifi.Security) security.getSelectedItem());
        }

        // Sent as typed, so leading and trailing spaces are kept, and only an empty field counts as empty.
        String pw = password.getText().toString();
        // Only OPEN allows an empty password; for example, a typed SSID with WEP and an empty
        // field gets the enter-password toast naming that SSID.
        if (pw.length() == 0 && target.security != Wifi.Security.OPEN) {
            Toast.makeText(getActivity(), getString(R.string.onboard_wifi_enter_password, target.ssid), Toast.LENGTH_SHORT).show();
            return false;
        }

        // submit it back to our calling fragment, not ourselves
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof Callback) {
            // Any constant the switch does not list keeps the label "Unknown".
            String securityLabel = "Unknown";
            switch (target.security) {
                case UNKNOWN:   securityLabel = "Unknown";      break;
                case OPEN:      securityLabel = "Open";         break;
                case WEP_PSK:   securityLabel = "WEP";          break;
                case WPA_TKIP_PSK:     securityLabel = "WPA TKIP";     break;
                case WPA_AES_PSK:     securityLabel = "WPA AES";     break;
                case WPA2_AES_PSK: securityLabel = "WPA2 AES";  break;
                case WPA2_TKIP_PSK: securityLabel = "WPA2 TKIP";  break;
                case WPA2_MIXED_PSK:   securityLabel = "WPA2 AES/TKIP";   break;
            }

            // The analytics event goes out only when a callback exists, and before it is called.
            LifxApplication.getAnalytics(getActivity())
                    .trackEntity("Onboarding Chose WiFi", null, "Security", securityLabel);
            ((Callback) targetFragment).onWifiChosen(target, pw);
        }

        return true;
    }

    /**
     * Save the password locally.
     */
    public static void savePassword(Context context, AccessPoint ap, String password) {
        // The password is stored exactly as given, under the key that onCreateDialog reads by
        // SSID.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(passwordKeyPrefix + ap.ssid, password).apply();
    }
}
