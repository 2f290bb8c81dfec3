/*
 * Base for Robolectric tests that launch MainActivity and drive its Capacitor plugins as page
 * script would. post hands a JSON message to the WebView's androidBridge interface under a fresh
 * callback id. replies finds the answers by scanning the scripts that ShadowRecordingWebView
 * recorded for fromNative calls carrying that id. call joins the two: it polls through reply and
 * await until the first answer arrives, and data or error then check the success flag and unwrap
 * the answer. launch must run before any call, because it resets the static script list and
 * FileProvider's cache.
 */
package ru.torlalio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Starts MainActivity and talks to its plugins as the page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowRecordingWebView.class})
public abstract class PageTest {
    // replies strips this prefix and the closing ")" to leave the reply's JSON.
    private static final String REPLY = "window.Capacitor.fromNative(";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    // JUnit makes a new instance for each test, so ids restart at 1 per test; they stay unique
    // within a test, so one call's replies are never taken for another's.
    private int nextCallbackId;

    @Before
    public void launch() throws Exception {
        // FileProvider keeps the roots of the first files dir it saw, and each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it needs setAccessible and is read with a null
        // target.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Robolectric reports no WebView package, and Capacitor reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The list is static and outlives each test, so stale replies would otherwise match the
        // restarted callback ids.
        ShadowRecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // A test may already have destroyed the activity itself, and then the lifecycle is not
        // driven again.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Posts {callbackId, pluginId, methodName, options} to window.androidBridge; returns the callbackId. */
    protected String post(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++nextCallbackId);
        // The bridge object's class is not named here, so its method is looked up by reflection.
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // The options text is parsed first, so malformed options throw a JSONException before
        // anything is posted.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Calls a plugin method as the page does and waits for its reply ({success, data} or {success, error}). */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** A resolved reply's data (empty when there is none). */
    protected static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    /** A rejected reply's message. */
    protected static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    protected JSONObject reply(String callbackId) {
        return await(() -> {
            List<JSONObject> replies = replies(callbackId);
            // A null result keeps await polling; once replies exist, only the first is returned.
            return replies.isEmpty() ? null : replies.get(0);
        });
    }

    /** Every reply the page has received for a call so far, such as the events of an addListener call. */
    protected List<JSONObject> replies(String callbackId) {
        // Idling first lets queued main-thread tasks evaluate their scripts before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        for (String script : ShadowRecordingWebView.scripts) {
            if (!script.startsWith(REPLY)) continue;
            try {
                // For "window.Capacitor.fromNative({...})" this keeps "{...}"; a script that isn't
                // valid JSON there throws and is skipped.
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                // optString gives "" when there is no callbackId, and "" never equals a counter
                // id.
                if (callbackId.equals(reply.optString("callbackId"))) out.add(reply);
            } catch (Exception ignored) {
                // Not a reply to a call.
            }
        }
        return out;
    }

    protected static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all; a
        // negative byte such as -1 formats as "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Idles the main looper until the value appears (plugins run on Capacitor's own thread). */
    protected static <T> T await(Supplier<T> value) {
        // The deadline is 10 s, and the loop re-checks about every 10 ms after idling the looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            // An interrupt fails the test, and the polling ends.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out waiting");
    }
}
