/*
 * Shows the web app in a full-screen WebView with JavaScript on and gives the page a
 * BluetoothBridge named VelvoLia. After each page load it injects the bridge's polyfill script, so
 * page scripts can reach the printer through it.
 */
package com.velvolia.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new BluetoothBridge(this, webView), "VelvoLia");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs on every finished load, so a reload or navigation gets the polyfill
                // again.
                view.evaluateJavascript(BluetoothBridge.getPolyfillScript(), null);
            }
        });
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_app_url));
    }
}
