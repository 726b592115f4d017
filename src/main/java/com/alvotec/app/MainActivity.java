package com.alvotec.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * WebView host for the site: deep links, file chooser, geolocation,
 * Google sign-in results, back navigation and a check of pages served
 * from the device cache.
 */
public class MainActivity extends Activity {
  public static final String START_URL = "https://jobportal.example/";
  /**
   * Volatile because LiveService reads it from its own thread.
   */
  public static volatile boolean visible = false;

  public WebView web;
  public volatile boolean fromCache = false;   // set by AppClient, read by pageLoaded
  public ValueCallback<Uri[]> fileCb;
  public GeolocationPermissions.Callback geoCb;
  public String geoOrigin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Notifier.channel(this);

    makeWeb();
    // linkOf yields either "" or a "#..." route, so only the hash of the start URL can vary.
    web.loadUrl(START_URL + linkOf(getIntent()));

    SiteCache.refreshAsync(this, false);
    askNotificationPermission();
    PollJob.schedule(this);

    LiveService.start(this);     // foreground alert engine
    DailyNudge.schedule(this);   // "come apply" engagement nudges
  }

  @SuppressLint({"SetJavaScriptEnabled", "SetJavaScriptCanOpenWindowsAutomatically",
                 "AddJavascriptInterface", "SetUserAgentString"})
  void makeWeb() {
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setGeolocationEnabled(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setSupportZoom(false);
    s.setAllowFileAccess(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // Appends an app marker and keeps the WebView's own user agent ahead of it.
    s.setUserAgentString(s.getUserAgentString() + " JobSetu1App/3.0");

    web.setWebViewClient(new AppClient(this));
    web.setWebChromeClient(new AppChrome(this));
    // Page scripts reach Bridge as window.AndroidApp.
    web.addJavascriptInterface(new Bridge(this), "AndroidApp");

    web.setBackgroundColor(0xFFF4F6FA);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    setContentView(web);
  }

  /** Replaces the WebView with a fresh one and reloads the start page. */
  public void rebuildWeb() {
    // WebView work must happen on the UI thread. The old view is detached before destroy(), and
    // destroy errors are ignored so a new view is always built.
    runOnUiThread(new Runnable() { public void run() {
      try {
        if (web != null) {
          ViewGroup p = (ViewGroup) web.getParent(); if (p != null) p.removeView(web);
          web.destroy();
        }
      } catch (Throwable ignored) {}
      makeWeb(); web.loadUrl(START_URL);
    }});
  }

  /** Called (from the client) when the top-level page finished loading.  If the
   *  document came from our device cache, check after a few seconds that the
   *  app rendered — if not, drop the cache, bypass it, and re-fetch from the network. */
  public void pageLoaded(String url) {
    // fromCache is cleared first, so only the first load after a cache hit gets checked.
    if (!fromCache || web == null) return;
    fromCache = false;
    web.postDelayed(new Runnable() { public void run() {
      if (web == null) return;
      // The result arrives JSON-quoted, which is why contains("bad") is used rather than equals.
      web.evaluateJavascript(
        "(typeof route==='function'&&typeof db==='object'&&!!document.getElementById('app'))"
        + "?'ok':'bad'",
        new ValueCallback<String>() { public void onReceiveValue(String v) {
          if (v != null && v.contains("bad")) {
            SiteCache.drop(getApplicationContext());
            SiteCache.bypass = true;
            // With bypass set, the cache is skipped for this load.
            web.loadUrl(START_URL + "?net=1");
          }
        }});
    }}, 4000);
  }

  /** Reports a site check result to the page. */
  public void siteChecked(final int got, final boolean force) {
    runOnUiThread(new Runnable() { public void run() {
      // got and force are an int and a boolean, so they are inlined without quoting.
      if (web != null) web.evaluateJavascript(
        "try{window.appSiteReady&&appSiteReady(" + got + "," + force + ")}catch(e){}", null);
    }});
  }

  // ───── deep link handling (shared with notification taps) ─────
  /** Returns a hash route from either a push tap ("link" extra)
   *  or a alvotec:// custom-scheme URL. */
  static String linkOf(Intent i) {
    // Never returns null. An unmatched or invalid input gives "".
    if (i == null) return "";
    try {
      Uri u = i.getData();
      if (u != null && "alvotec".equals(u.getScheme())) {
        String c = u.getQueryParameter("c");
        // Only a code of 10–80 letters or digits is accepted. Anything else gives an empty route.
        return (c != null && c.matches("[A-Za-z0-9]{10,80}")) ? "#/gdone?c=" + c : "";
      }
    } catch (Throwable ignored) {}
    String l = i.getStringExtra("link");
    // Only extras starting with "#" pass, so a notification link can change the hash but not the
    // page's host.
    return (l != null && l.length() != 0 && l.startsWith("#")) ? l : "";
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() pointing at the newest intent.
    setIntent(intent);
    String link = linkOf(intent);
    if (link.length() > 0 && web != null) {
      // JSONObject.quote yields a quoted, escaped JS string literal.
      String js = "try{location.hash=" + JSONObject.quote(link) + "}catch(e){}";
      web.evaluateJavascript(js, null);
    }
  }

  void askNotificationPermission() {
    if (Build.VERSION.SDK_INT >= 33) {
      try {
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3);
        }
      } catch (Throwable ignored) {}
    }
  }

  @Override
  protected void onResume() {
    super.onResume(); visible = true;
    // Cheap version re-check whenever the user comes back.
    SiteCache.refreshAsync(this, false);
  }
  @Override protected void onPause() {
    super.onPause(); visible = false;
    // Flushes cookies so the session survives if the process is killed while paused.
    try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
  }

  @Override public void onBackPressed() {
    if (web == null) { super.onBackPressed(); return; }
    // evaluateJavascript returns JSON, so true arrives as "\"1\"". A missing handler, a false
    // result or a script error all fall through to nativeBack.
    web.evaluateJavascript("(window.appBack&&window.appBack())?'1':'0'",
      new ValueCallback<String>() { public void onReceiveValue(String value) {
        if (!"\"1\"".equals(value)) nativeBack();
      }});
  }

  /** WebView history back, or exit when there is none. */
  public void nativeBack() {
    if (web != null && web.canGoBack()) web.goBack(); else finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 1 is the file chooser. The callback is invoked exactly once and then cleared. A cancel
    // delivers null, which tells the WebView the chooser closed.
    if (requestCode == 1 && fileCb != null) {
      fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      fileCb = null;
    }
    if (requestCode == GoogleAuth.REQ_PICK) GoogleAuth.picked(this, resultCode, data);   // Google account picker
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
    // Code 2 is location. grants can be empty when the request was interrupted, which counts as
    // denied. The answer is not retained.
    if (requestCode == 2 && geoCb != null) {
      boolean ok = grants != null && grants.length > 0 && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
      geoCb.invoke(geoOrigin, ok, false); geoCb = null;
    }
  }

  /** Opens an externally-schemed URL in the matching device app.
   *  Returns false if nothing could handle it. */
  public static boolean openOut(Context ctx, String url) {
    try {
      Intent i;
      // Clearing the component and selector and adding BROWSABLE limits the parsed intent to
      // activities that accept browsable links.
      if (url.startsWith("intent:")) {
        i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        i.setComponent(null); i.setSelector(null); i.addCategory(Intent.CATEGORY_BROWSABLE);
      } else {
        i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      }
      // NEW_TASK is needed because ctx may not be an Activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i); return true;
    } catch (Exception e) {
      return false;
    }
  }
}
