/*
 * Robolectric shadow for WebView: evaluateJavascript appends each script to a static list and then
 * runs the base shadow's handling, which is how PageTest reads the bridge's replies.
 */
package ru.torlalio.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test stand-in for the page's script engine: keeps every script the app sends to the page. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    /**
     * One list for all WebViews; copy-on-write lets plugin threads add scripts while a test
     * iterates it.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
