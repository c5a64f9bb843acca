package com.zalravan.hssb.student.standard;

import com.google.firebase.FirebaseApp;
import com.zalravan.hssb.student.standard.util.AnalyticsSampleApp;

/**
 * The app's Application as the host starts it. On a device the platform runs the manifest's
 * FirebaseInitProvider before Application.onCreate; Robolectric installs no providers first, so
 * the host does that step here.
 */
public class HostApplication extends AnalyticsSampleApp {
    @Override
    public void onCreate() {
        // Runs before super.onCreate() to keep the device order, where the provider has set up
        // Firebase before Application.onCreate.
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
