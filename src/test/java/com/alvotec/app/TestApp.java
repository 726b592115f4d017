/*
 * Shared setup for the tests: launch prepares preferences and permissions, then builds
 * MainActivity through its full lifecycle; siteReport waits for the background snapshot check to
 * report; request fakes the WebResourceRequest a WebView would pass to its client.
 */
package com.alvotec.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, and builds the requests a WebView would hand its client. */
final class TestApp {
  static MainActivity launch(Intent i) {
    // A snapshot check just done: no background refresh races the test's own page scripts.
    SiteCache.prefs(RuntimeEnvironment.getApplication()).edit()
        .putLong("checked", System.currentTimeMillis()).apply();
    // Notifications already allowed: no permission request is left open at start.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // setup() runs create, start, resume and post-create, so the WebView exists and the first load
    // has begun on return.
    return Robolectric.buildActivity(MainActivity.class, i).setup().get();
  }

  /**
   * A null intent launches with no data or extras.
   */
  static MainActivity launch() { return launch(null); }

  /** The page's last script once the background snapshot check has reported to it. */
  static String siteReport(MainActivity a) throws InterruptedException {
    String js = "";
    // Waits up to five seconds, 100 rounds of 50 ms, idling the main looper each round so the
    // posted report can land.
    for (int i = 0; i < 100 && !js.contains("appSiteReady"); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      // valueOf turns a missing script into "null", so contains never throws.
      js = String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript());
    }
    return js;
  }

  /**
   * mainFrame sets isForMainFrame; every request is a GET with no headers and a user gesture.
   */
  static WebResourceRequest request(final String url, final boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }
}
