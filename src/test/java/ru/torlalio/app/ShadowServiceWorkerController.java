/*
 * Gives Capacitor's Bridge a ServiceWorkerController under Robolectric, where the real getInstance
 * would throw.
 */
package ru.torlalio.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * throws, and Capacitor's Bridge calls it. This controller only takes the client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Every call returns a new object that keeps no state.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // There are no settings, so a caller that uses this result gets a
                // NullPointerException.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
