/*
 * Hosts the Capacitor web view and registers four custom plugins before the bridge starts. It then
 * tunes the web view: microphone-only permission grants, no caching, a dark background, and back
 * presses handled by web history first. A privacy preference in shared preferences sets
 * FLAG_SECURE at creation and hides the web view while paused. onPause records the
 * elapsed-realtime time and fires a pause event into the page, and onResume fires a resume event
 * carrying the time away.
 */
package ru.torlalio.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
  private OnBackPressedCallback backCallback;
  private long pausedAt;

  private boolean protectedUi() {
    return getSharedPreferences("torlalio_privacy", MODE_PRIVATE).getBoolean("enabled", false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration has to come before super.onCreate, which builds the bridge that loads these
    // plugins.
    registerPlugin(BbsNotificationsPlugin.class);
    registerPlugin(BbsExternalLinksPlugin.class);
    registerPlugin(BbsFilesPlugin.class);
    registerPlugin(BbsUpdatesPlugin.class);
    super.onCreate(savedInstanceState);
    getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
      // Only the app's own origin may ask for the microphone, and nothing else.
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        // Exactly one resource must be requested, so a request for audio and video together is
        // denied as a whole.
        if ("https".equals(request.getOrigin().getScheme()) && "app.torlalio.local".equals(request.getOrigin().getAuthority()) && resources.length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])) super.onPermissionRequest(request);
        else request.deny();
      }
    });
    if (protectedUi()) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    getBridge().getWebView().setBackgroundColor(Color.rgb(15, 18, 19));
    getBridge().getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Together with LOAD_NO_CACHE, every creation starts from an empty cache.
    getBridge().getWebView().clearCache(true);
    backCallback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null && webView.canGoBack()) webView.goBack();
        else {
          // Disabling the callback before re-dispatching lets the dispatcher fall through to
          // default back handling; onResume re-enables it.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
        }
      }
    };
    getOnBackPressedDispatcher().addCallback(this, backCallback);
  }

  @Override
  public void onPause() {
    pausedAt = SystemClock.elapsedRealtime();
    if (protectedUi() && getBridge() != null) getBridge().getWebView().setAlpha(0f);
    if (getBridge() != null) getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('torlalio-native-pause'))", null);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (backCallback != null) backCallback.setEnabled(true);
    if (getBridge() == null || getBridge().getWebView() == null) return;
    WebView webView = getBridge().getWebView();
    // pausedAt is 0 when no pause was recorded, e.g. the first resume after onCreate, giving
    // awayMs 0; otherwise a pause 5000 ms earlier gives awayMs:5000.
    long away = pausedAt == 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - pausedAt);
    // Alpha is restored only in the script callback, so content hidden in onPause stays hidden
    // until the page has received the event.
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('torlalio-native-resume',{detail:{awayMs:" + away + "}}))", value -> webView.setAlpha(1f));
    pausedAt = 0;
  }
}
