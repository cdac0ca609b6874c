/*
 * Builds a plain-text report of the app version, the device, the signed-in account and every
 * light, and shows it in a scrolling, selectable text view. The activity binds to LifxService on
 * each resume and drops the binding on pause. When the service reports it is bound, the service's
 * client fills the text. The static diagnostics method produces the same report for
 * sendDiagnosticsEmail, which can be called from other screens with whatever client they hold.
 */
package com.qualeno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.LifxService;

/**
 * Shows what the app knows of the account and its lights. The same text is the body of the
 * feedback e-mail that the location dialog sends through sendDiagnosticsEmail.
 */
public class DiagnosticsActivity extends Activity implements LifxService.OnBindListener {
    /**
     * The single recipient, put in the one-element array that EXTRA_EMAIL expects.
     */
    private static final String FEEDBACK_ADDRESS = "feedback@support.example";

    private TextView text;
    /**
     * Set only between onResume and either onPause or onServiceUnbound; onPause checks it, so a
     * dropped or absent connection is not unbound.
     */
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        // Selectable so the user can copy the report out of the screen.
        text.setTextIsSelectable(true);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding again on every resume rebuilds the text from the client's current state; this
        // activity is both the context and the listener.
        serviceConnection = LifxService.bind(this, this);
    }

    @Override
    protected void onPause() {
        if (serviceConnection != null) {
            // Pairs with the bind in onResume; clearing the field means a later onPause finds
            // nothing to unbind.
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onPause();
    }

    @Override
    public void onServiceBound(LifxService service) {
        // The text is set once per binding, so light changes after this point show only after the
        // next resume.
        text.setText(diagnostics(this, service.client));
    }

    @Override
    public void onServiceUnbound() {
        // Cleared so onPause skips unbinding a connection the service has already dropped.
        serviceConnection = null;
    }

    /**
     * Opens the user's mail app, through a chooser, on an e-mail to the feedback address that
     * holds the diagnostics.
     */
    public static void sendDiagnosticsEmail(Activity activity, Client client) {
        // The message/rfc822 type asks for apps that send e-mail; the subject string is formatted
        // with the app's name.
        final Intent email = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_ADDRESS})
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.diagnostics_subject,
                        activity.getString(R.string.app_name)))
                .putExtra(Intent.EXTRA_TEXT, diagnostics(activity, client));
        // The chooser lets the user pick a mail app for each send.
        activity.startActivity(Intent.createChooser(email,
                activity.getString(R.string.location_option_feedback)));
    }

    /**
     * Always writes an "App:" line and an "Android:" line; the account, the lights and the pending
     * count follow only when client is not null.
     */
    static String diagnostics(Context context, Client client) {
        final StringBuilder out = new StringBuilder();
        String version;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info, append(String) writes the word null, giving "App: <package>
            // null".
            version = null;
        }
        out.append("App: ").append(context.getPackageName()).append(' ').append(version).append('\n');
        // For example "Android: 7.0 (24), <maker> <model>".
        out.append("Android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT)
                .append("), ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        if (client == null) {
            // A null client, such as from a screen not yet bound, gives just the two header lines.
            return out.toString();
        }
        out.append("Account: ").append(client.getAccountEmailAddress()).append('\n');
        out.append("Lights:\n");
        // One line per light, indented by two spaces; with no lights, "Lights:" has nothing under
        // it.
        for (Light light : client.getAllLights()) {
            out.append("  ").append(light.getName()).append(" [").append(light.getID()).append("] ")
                    .append(light.getReachability())
                    .append(", location ").append(light.getLocationName())
                    .append(", group ").append(light.getGroupName())
                    .append(", power ").append(light.getPowerState())
                    .append(", firmware ").append(light.getHostFirmwareVersion())
                    .append(" / ").append(light.getWifiFirmwareVersion()).append('\n');
        }
        out.append("Pending lights: ").append(client.dumpDiagnostics()).append('\n');
        return out.toString();
    }
}
