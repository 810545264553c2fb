// Stand-in for Capacitor's Android runtime (BridgeActivity), which cannot be built here:
// it creates the Bridge and shows the bridge's WebView as the whole screen.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

/**
 * This stub extends Activity, whereas Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
