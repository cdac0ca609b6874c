/*
 * Hosts a JavaScript-enabled WebView that shows one remote page for one location, with
 * NestWebClient and NestWebChromeClient attached as its callbacks. onCreate requires a location
 * LUID in the intent extra and reads the cloud access token. NestWebClient hands both to the page
 * when asked, replying through runJavascript. On first creation the page loads with User-Agent and
 * Accept-Language headers, and after recreation the saved WebView state is restored instead. The
 * loading flag, set by the web client through setLoading, decides whether a back press goes to the
 * page, to the WebView history or to the activity.
 */
package com.qualeno.app.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class NestActivity extends Activity {

    /**
     * Intent extra key for the location LUID string; RenameLocationDialog fills it with the
     * location ID.
     */
    public static final String EXTRA_LOCATION = NestActivity.class.getName() + ".location";

    /**
     * Host of the page URL; onBackPressed compares the current page's host with it to tell whether
     * the WebView is on the hosted page itself.
     */
    private static final String NEST_HOST = Uri.parse("https://nest-control.app.example/webview/v1").getHost();
    /**
     * Languages the page is asked for, where the first entry is the fallback for any other device
     * language.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "fr");

    /**
     * Package-private so NestWebClient can read the token and location when the page requests
     * them.
     */
    String accessToken;
    LUID locationId;

    private WebView webView;
    /**
     * True between onPageStarted and onPageFinished as reported by NestWebClient.
     */
    private boolean loading;

    @Override
    @SuppressLint ("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, so this call stays ahead
        // of it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ViewUtil.setupActionBar(this);

        // The title-bar spinner starts hidden and is switched only through setLoading.
        setProgressBarIndeterminate(true);
        setProgressBarIndeterminateVisibility(false);

        webView = new WebView(this);
        webView.setWebViewClient(new NestWebClient(this));
        webView.setWebChromeClient(new NestWebChromeClient(this));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.clearCache(true);

        setContentView(webView);

        // Any NoSuchElementException or NullPointerException from building the LUID, for example
        // when the extra is absent, is rethrown as IllegalArgumentException, so the activity fails
        // at once rather than running without a location.
        try {
            locationId = new LUID(getIntent().getStringExtra(EXTRA_LOCATION));
        }
        catch (NoSuchElementException | NullPointerException ex) {
            throw new IllegalArgumentException(
                    String.format(
                            "%1$s must have a location LUID in %1$s.EXTRA_LOCATION",
                            NestActivity.class.getSimpleName()
                    ),
                    ex
            );
        }

        accessToken = AndroidCloudConfiguration.loadCredentials(this).getToken();

        // Only a fresh start loads the page with headers; a recreated activity restores the
        // history and current page from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Map<String, String> extraHeaders = new HashMap<>();

            String screenSize;
            // Masking keeps only the screen-size bits, so SCREENLAYOUT_SIZE_LARGE gives "large",
            // and both NORMAL and UNDEFINED fall through to "normal".
            switch (getResources().getConfiguration().screenLayout & Configuration
                    .SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    screenSize = "small";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    screenSize = "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    screenSize = "xlarge";
                    break;
                default:
                    screenSize = "normal";
                    break;
            }
            extraHeaders.put(
                    "User-Agent",
                    String.format(
                            "LightApp (Android/%s %s) v2.0.1",
                            screenSize,
                            Build.VERSION.RELEASE
                    )
            );

            // A device set to German reports "de", which is not in the list, so the header becomes
            // "en"; a French device sends "fr".
            String language = Locale.getDefault().getLanguage();
            extraHeaders.put(
                    "Accept-Language", !SUPPORTED_LANGUAGES.contains(language) ?
                            SUPPORTED_LANGUAGES.get(0) : language
            );

            webView.loadUrl("https://nest-control.app.example/webview/v1", extraHeaders);
        }
        else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's history and state into the bundle that onCreate restores.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        // During a load, handled stays false and the activity handles back. Off the page host,
        // back walks the WebView history if there is any, and otherwise the activity handles it.
        if (!loading) {
            if (!NEST_HOST.equals(Uri.parse(webView.getUrl()).getHost())) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    handled = true;
                }
            }
            else {
                // On the Nest page itself, the page handles back navigation
                runJavascript("notify", "back_pressed");
                handled = true;
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * Reached from the Up button, the page's dismiss callback and load errors; it stops any load
     * in progress, then returns to the parent activity declared for this one.
     */
    final void navigateUp() {
        webView.stopLoading();

        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Called by NestWebClient when a page starts and finishes; stores the flag that onBackPressed
     * reads and shows the spinner while it is true.
     */
    final void setLoading(boolean loading) {
        this.loading = loading;
        setProgressBarIndeterminateVisibility(loading);
    }

    /**
     * Builds a javascript: URL that calls the named method only if the page's bridge object and
     * that method exist, passing each argument as a double-quoted string. For example,
     * runJavascript("ack", "7", "abc") loads a call of ack("7", "abc").
     */
    final void runJavascript(String method, String... arguments) {
        StringBuilder builder = new StringBuilder();

        builder
                .append("javascript: ")
                .append("if (window.lifx && window.lifx.").append(method).append(") ")
                .append(" { ")
                .append("window.lifx.").append(method)
                .append("(\"").append(TextUtils.join("\", \"", arguments)).append("\")")
                .append("; ")
                .append("};");

        webView.loadUrl(builder.toString());
    }
}
