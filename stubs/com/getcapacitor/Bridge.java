// Stand-in for Capacitor's Android runtime (Bridge), which cannot be built here:
// it holds the WebView that shows the web app, with JavaScript enabled.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    Bridge(Context context) {
        // The stub loads no page, unlike Capacitor's Bridge, which loads the web app.
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public WebView getWebView() {
        return webView;
    }
}
