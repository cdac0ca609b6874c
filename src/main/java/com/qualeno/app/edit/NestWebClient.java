/*
 * Reports page load start and finish to NestActivity, which drives its spinner and back handling,
 * and closes the screen with a toast on a reported load error. It also intercepts navigations to
 * the custom callback scheme and treats them as requests from the page. These requests are
 * answered only while the current page is served over https from the page host. The path picks the
 * action, and replies go back through NestActivity.runJavascript as an ack that carries the page's
 * callback_id.
 */
package com.qualeno.app.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qualeno.lifx.beta.R;

import timber.log.Timber;

class NestWebClient extends WebViewClient {

    /**
     * Same host as in NestActivity, used by isNestPage.
     */
    private static final String NEST_HOST = Uri.parse("https://nest-control.app.example/webview/v1").getHost();

    final NestActivity activity;

    NestWebClient(NestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        activity.setLoading(false);
        super.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        activity.setLoading(true);
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(webView, handler, error);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String url) {
        super.onReceivedError(webView, errorCode, description, url);

        // Any error reported here shows a toast and leaves through navigateUp, so the user is
        // never left on a broken page.
        Toast.makeText(activity, R.string.nest_error_unavailable, Toast.LENGTH_SHORT).show();
        activity.navigateUp();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true for callback URLs keeps the WebView from trying to load them; all other
        // URLs get the default decision.
        boolean handled = true;

        Uri uri = Uri.parse(url);

        if ("lifx-callback".equals(uri.getScheme())) {
            // The check uses the current page, not the callback URL, so a callback raised from an
            // http page or another host is dropped yet still consumed.
            if (!isNestPage(webView.getUrl())) {
                Timber.d("Ignored Callback: %s", uri);
                return true;
            }

            // The page's callback_id, or null if absent, is echoed back so the page can match the
            // reply; a /get_location_id callback with id 3 answers ack("3", location ID).
            String callbackId = uri.getQueryParameter("callback_id");
            switch (uri.getPath()) {
                case "/dismiss":
                    activity.navigateUp();
                    break;
                case "/get_access_token":
                    activity.runJavascript("ack", callbackId, activity.accessToken);
                    break;
                case "/get_location_id":
                    activity.runJavascript("ack", callbackId, activity.locationId.toString());
                    break;
                case "/set_navigation_info":
                    // Sets the activity title from the query and acknowledges with the callback ID
                    // alone.
                    activity.setTitle(uri.getQueryParameter("title"));
                    activity.runJavascript("ack", callbackId);
                    break;
                default:
                    Timber.d("Unknown Callback: %s", uri);
            }
        }
        else {
            handled = super.shouldOverrideUrlLoading(webView, url);
        }

        return handled;
    }

    private static boolean isNestPage(String url) {
        // No page loaded yet counts as not the hosted page.
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        return "https".equals(page.getScheme()) && NEST_HOST.equals(page.getHost());
    }
}
