package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class MainActivityTest extends PageTest {
    static boolean secure(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void startRegistersPluginsAndSetsUpTheWebView() throws Exception {
        for (String name : new String[] {"BbsNotifications", "BbsExternalLinks", "BbsFiles", "BbsUpdates"})
            assertNotNull(name, activity.getBridge().getPlugin(name));
        WebView webView = activity.getBridge().getWebView();
        // The page's origin is the one that the microphone gate names.
        assertEquals("https://app.torlalio.local", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.rgb(15, 18, 19), shadowOf(webView).getBackgroundColor());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertFalse(secure(activity));

        activity.getSharedPreferences("torlalio_privacy", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        assertTrue(secure(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** A page's permission request, as the WebView engine makes it. */
    private static class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test
    public void onlyTheAppOriginMayAskForTheMicrophoneAlone() {
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        Request request = ask("https://app.torlalio.local", audio);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.requestedPermissions));
        assertNull(request.granted);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(audio), Arrays.asList(request.granted));

        assertTrue(ask("https://evil.example", audio).denied);
        assertTrue(ask("http://app.torlalio.local", audio).denied);
        assertTrue(ask("https://app.torlalio.local", PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
        assertTrue(ask("https://app.torlalio.local", audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backGoesBackInThePageElseFinishes() {
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // The default action disabled the callback; a resume turns it on again.
        controller.pause().resume();
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void pauseAndResumeTellThePageAndHideItWhenPrivate() {
        WebView webView = activity.getBridge().getWebView();
        assertTrue(ShadowRecordingWebView.scripts.contains(
                "window.dispatchEvent(new CustomEvent('torlalio-native-resume',{detail:{awayMs:0}}))"));
        activity.getSharedPreferences("torlalio_privacy", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        controller.pause();
        assertTrue(ShadowRecordingWebView.scripts.contains("window.dispatchEvent(new Event('torlalio-native-pause'))"));
        assertEquals(0f, webView.getAlpha(), 0f);

        SystemClock.sleep(1500);
        controller.resume();
        String resume = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(resume, resume.startsWith("window.dispatchEvent(new CustomEvent('torlalio-native-resume',{detail:{awayMs:15"));
        assertEquals(0f, webView.getAlpha(), 0f);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1f, webView.getAlpha(), 0f);
    }
}
