package ru.torlalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Starts MainActivity and talks to its plugins as the page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowRecordingWebView.class})
public abstract class PageTest {
    private static final String REPLY = "window.Capacitor.fromNative(";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int nextCallbackId;

    @Before
    public void launch() {
        // Robolectric reports no WebView package, and Capacitor reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowRecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Posts {callbackId, pluginId, methodName, options} to window.androidBridge; returns the callbackId. */
    protected String post(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++nextCallbackId);
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Calls a plugin method as the page does and waits for its reply ({success, data} or {success, error}). */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    protected JSONObject reply(String callbackId) {
        return await(() -> replies(callbackId).isEmpty() ? null : replies(callbackId).get(0));
    }

    /** Every reply the page has received for a call so far, such as the events of an addListener call. */
    protected List<JSONObject> replies(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        for (String script : ShadowRecordingWebView.scripts) {
            if (!script.startsWith(REPLY)) continue;
            try {
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) out.add(reply);
            } catch (Exception ignored) {
                // Not a reply to a call.
            }
        }
        return out;
    }

    /** Idles the main looper until the value appears (plugins run on Capacitor's own thread). */
    protected static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out waiting");
    }
}
