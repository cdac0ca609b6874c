package com.qualeno.app.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeno.core.entity.LUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The thermostat page is a sign-in service's page, not rebuilt here: a run hands NestWebClient the
 * callback URLs the page would load, and checks the replies the activity sends back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class NestActivityTest {

    private static final String PAGE = "https://nest-control.app.example/webview/v1";

    private static String ack(String... arguments) {
        return "javascript: if (window.lifx && window.lifx.ack)  { window.lifx.ack(\""
                + String.join("\", \"", arguments) + "\"); };";
    }

    @Test
    public void callbacksFromTheControlPageAreAnsweredWithTheTokenAndLocation() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.qualeno.lifx.service.AndroidCloudConfiguration.credentials",
                        "{\"uuid\":\"0123456789abcdef0123456789abcdef\",\"email\":\"a@b.example\",\"lifx_access_token\":\"tok\"}")
                .commit();
        LUID location = LUID.createUniqueLUID();
        ActivityController<NestActivity> controller = Robolectric.buildActivity(NestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NestActivity.class)
                        .putExtra(NestActivity.EXTRA_LOCATION, location.toString())).setup();
        NestActivity activity = controller.get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        assertEquals(PAGE, page.getLastLoadedUrl());
        WebViewClient client = page.getWebViewClient();

        assertTrue(callback(webView, client, "get_access_token?callback_id=7"));
        assertEquals(ack("7", "tok"), page.getLastLoadedUrl());
        callback(webView, client, "get_location_id?callback_id=8");
        assertEquals(ack("8", location.toString()), page.getLastLoadedUrl());
        callback(webView, client, "set_navigation_info?callback_id=9&title=Thermostat");
        assertEquals("Thermostat", activity.getTitle().toString());
        assertEquals(ack("9"), page.getLastLoadedUrl());

        // Away from the control page, a callback is taken but not answered: the token stays in.
        webView.loadUrl("https://elsewhere.example/");
        assertTrue(client.shouldOverrideUrlLoading(webView, "lifx-callback://page/get_access_token?callback_id=10"));
        assertEquals("https://elsewhere.example/", page.getLastLoadedUrl());
        controller.pause().stop().destroy();
    }


    /**
     * The page asks through a callback URL. A real WebView stays on the page while it runs a
     * javascript: reply; Robolectric's takes the reply as its page, so the page is put back first.
     */
    private static boolean callback(WebView webView, WebViewClient client, String request) {
        webView.loadUrl(PAGE);
        return client.shouldOverrideUrlLoading(webView, "lifx-callback://page/" + request);
    }
}
