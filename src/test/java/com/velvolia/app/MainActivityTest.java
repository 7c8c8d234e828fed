/*
 * Starts MainActivity under Robolectric and checks how it is set up. The WebView must load the
 * configured URL, have JavaScript on and carry a BluetoothBridge named VelvoLia.
 */
package com.velvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebAppWithTheBridgeAndThePolyfill() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);

        assertEquals(activity.getString(R.string.web_app_url), web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("VelvoLia") instanceof BluetoothBridge);
        // The registered client's onPageFinished is called by hand. The polyfill must then be the
        // last script the WebView evaluated.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertEquals(BluetoothBridge.getPolyfillScript(), web.getLastEvaluatedJavascript());
    }
}
