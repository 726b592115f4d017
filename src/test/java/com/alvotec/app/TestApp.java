package com.alvotec.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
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
    return Robolectric.buildActivity(MainActivity.class, i).setup().get();
  }

  static MainActivity launch() { return launch(null); }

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
