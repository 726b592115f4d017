/*
 * Tests how the WebViewClient serves the start page and handles failures. Requests for START or
 * index.html are answered from the cached snapshot or the bundled asset, whichever build is not
 * older; media under /m/ is served from assets by hashed file name; load errors switch to the
 * offline asset page. After a finished load a delayed self-check runs, and a bad answer deletes
 * the cache and reloads from the network.
 */
package com.alvotec.app;

import static com.alvotec.app.TestApp.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
  static final String START = MainActivity.START_URL;
  MainActivity a;
  WebViewClient client;

  @Before public void start() {
    a = TestApp.launch();
    client = shadowOf(a.web).getWebViewClient();
  }

  /**
   * bypass is static and set by a failed self-check, so it is reset for the next test.
   */
  @After public void reset() { SiteCache.bypass = false; }

  /**
   * Writes a snapshot with the given build stamp, padded with over 200000 zero bytes, and records
   * the build in prefs.
   */
  void cache(int build) throws Exception {
    FileOutputStream o = new FileOutputStream(SiteCache.file(a));
    o.write(("<script>const WEB_BUILD='" + build + "';</script>").getBytes());
    o.write(new byte[200001]);
    o.close();
    SiteCache.prefs(a).edit().putInt("build", build).apply();
  }

  String served(String url) throws Exception {
    WebResourceResponse r = client.shouldInterceptRequest(a.web, request(url, true));
    // ISO-8859-1 maps each byte to one char, so pages compare byte for byte.
    return r == null ? null : new String(r.getData().readAllBytes(), "ISO-8859-1");
  }

  @Test public void startPageIsAnsweredFromTheSnapshot() throws Exception {
    String bundled = served(START);
    assertTrue(bundled.contains("const WEB_BUILD='97'") && bundled.contains("id=\"app\""));
    // fromCache records that the page came from local content rather than the network.
    assertTrue(a.fromCache);
    // A snapshot one build older than the assets loses, so index.html gets the bundled page.
    cache(SiteCache.ASSET_BUILD - 1);
    assertEquals(bundled, served(START + "index.html"));
    cache(SiteCache.ASSET_BUILD);
    // At an equal build the snapshot is served.
    assertTrue(served(START).startsWith("<script>const WEB_BUILD='97'"));
    // Other paths, the ?net=1 bypass and other hosts return null, leaving the WebView to fetch
    // them.
    assertNull(served(START + "jobs"));
    assertNull(served(START + "?net=1"));
    assertNull(served("https://other.example/"));
  }

  @Test public void mediaIsServedByHashNameOnly() throws Exception {
    String html = served(START);
    // Cuts the first /m/...png path out of the bundled page to request a real asset.
    String img = html.substring(html.indexOf("/m/"), html.indexOf(".png") + 4);
    WebResourceResponse r =
        client.shouldInterceptRequest(a.web, request("https://jobportal.example" + img, false));
    assertEquals("image/png", r.getMimeType());
    assertEquals(a.getAssets().open(img.substring(1)).readAllBytes().length,
        r.getData().readAllBytes().length);
    // A plain name not used by the page is not served.
    assertNull(client.shouldInterceptRequest(a.web,
        request("https://jobportal.example/m/logo.png", false)));
  }

  @Test public void loadErrorsShowTheOfflinePageAndRetryReloads() throws Exception {
    client.onReceivedError(a.web, request(START, true), new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
    // A host lookup failure loads offline.html with code -2 and the URL-encoded description.
    assertEquals("file:///android_asset/offline.html?e=-2&d=net%3A%3AERR_NAME_NOT_RESOLVED",
        shadowOf(a.web).getLastLoadedUrl());
    assertTrue(new String(a.getAssets().open("offline.html").readAllBytes())
        .contains("AndroidApp.reloadPage()"));

    final boolean[] cancelled = {false};
    SslErrorHandler h = new SslErrorHandler() { public void cancel() { cancelled[0] = true; } };
    // SSL errors are cancelled and show the offline page with e=ssl.
    client.onReceivedSslError(a.web, h, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, START));
    assertTrue(cancelled[0]);
    assertEquals("file:///android_asset/offline.html?e=ssl", shadowOf(a.web).getLastLoadedUrl());

    new Bridge(a).reloadPage();
    shadowOf(Looper.getMainLooper()).idle();
    // reloadPage, which the offline page's button calls, reloads START on the main thread.
    assertEquals(START, shadowOf(a.web).getLastLoadedUrl());

    WebView dead = a.web;
    // After a renderer crash the client claims the event, and the activity destroys the old
    // WebView and loads START in a new one.
    assertTrue(client.onRenderProcessGone(dead, null));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(dead, a.web);
    assertTrue(shadowOf(dead).wasDestroyCalled());
    assertEquals(START, shadowOf(a.web).getLastLoadedUrl());
  }

  @Test public void badSelfCheckDropsTheCacheAndReloadsFromTheNetwork() throws Exception {
    cache(SiteCache.ASSET_BUILD);
    served(START);
    client.onPageFinished(a.web, START);
    // Four seconds after the page finishes, the self-check script is evaluated.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    // "ok" keeps the snapshot.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
    assertTrue(SiteCache.file(a).exists());

    served(START);
    client.onPageFinished(a.web, START);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"bad\"");
    // "bad" deletes it and reloads with ?net=1, after which START is no longer intercepted.
    assertFalse(SiteCache.file(a).exists());
    assertEquals(START + "?net=1", shadowOf(a.web).getLastLoadedUrl());
    assertNull(served(START));
  }
}
