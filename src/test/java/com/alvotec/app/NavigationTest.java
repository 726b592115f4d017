/*
 * Covers how MainActivity turns intents and page links into navigation. linkOf extracts a route
 * from a deep link or a notification's "link" extra, the WebViewClient decides which URLs leave
 * the app, and back presses ask the page before using WebView history.
 */
package com.alvotec.app;

import static com.alvotec.app.TestApp.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  /**
   * Builds a VIEW intent like one from a tapped link.
   */
  static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

  @Test public void deepLinksAndNotificationTapsOpenTheirRoute() {
    MainActivity a = TestApp.launch(link("alvotec://signin?c=Ab3dEf6hIj"));
    // A signin deep link with a valid code becomes the #/gdone route on the start URL, with the
    // code kept.
    assertEquals(MainActivity.START_URL + "#/gdone?c=Ab3dEf6hIj", shadowOf(a.web).getLastLoadedUrl());

    // A "link" extra, as from a notification tap, changes location.hash in the running page
    // instead of reloading it.
    a.onNewIntent(new Intent().putExtra("link", "#/jobs/5"));
    // The route is JSON-quoted with escaped slashes and wrapped in try/catch, so a script error
    // stays inside the page.
    assertEquals("try{location.hash=\"#\\/jobs\\/5\"}catch(e){}",
        shadowOf(a.web).getLastEvaluatedJavascript());
  }

  @Test public void linkOfAcceptsOnlyAValidCodeOrAHashRoute() {
    // Codes that are too short, carry extra characters or are missing give an empty route, as do
    // extras not starting with # and a null intent.
    assertEquals("", MainActivity.linkOf(link("alvotec://signin?c=short")));
    assertEquals("", MainActivity.linkOf(link("alvotec://signin?c=Ab3dEf6hIj%27;x")));
    assertEquals("", MainActivity.linkOf(link("alvotec://signin")));
    assertEquals("", MainActivity.linkOf(new Intent().putExtra("link", "https://evil.example/")));
    assertEquals("", MainActivity.linkOf(null));
  }

  @Test public void outsideLinksGoToOtherAppsAndSiteLinksStay() {
    MainActivity a = TestApp.launch();
    WebViewClient client = shadowOf(a.web).getWebViewClient();
    for (String out : new String[]{"tel:+911234567890", "https://wa.me/911234567890",
        "https://jobportal.example/app/alvotec.apk"}) {
      // Phone numbers, other hosts and an .apk download from the site are handed to other apps;
      // the started intent carries the same URL.
      assertTrue(out, client.shouldOverrideUrlLoading(a.web, request(out, true)));
      assertEquals(out, shadowOf(a).getNextStartedActivity().getDataString());
    }
    // A hash route on the start URL stays in the WebView and starts nothing.
    assertFalse(client.shouldOverrideUrlLoading(a.web, request(MainActivity.START_URL + "#/jobs", true)));
    assertNull(shadowOf(a).getNextStartedActivity());

    assertTrue(new Bridge(a).openExternal(
        "intent://scan/#Intent;scheme=zxing;component=com.other/.Steal;end"));
    Intent i = shadowOf(a).getNextStartedActivity();
    // An intent: URI is opened without the component it names and with the BROWSABLE category, so
    // only apps accepting browsable links can receive it.
    assertNull(i.getComponent());
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test public void backAsksThePageThenHistoryThenFinishes() {
    MainActivity a = TestApp.launch();
    // Back first asks the page through evaluateJavascript; the callback decides what happens.
    a.onBackPressed();
    ValueCallback<String> page = shadowOf(a.web).getLastEvaluatedJavascriptCallback();
    shadowOf(a.web).setCanGoBack(true);
    // "1" means the page handled back itself, so history is untouched.
    page.onReceiveValue("\"1\"");
    assertEquals(0, shadowOf(a.web).getGoBackInvocations());
    // "0" with history available goes back one step.
    page.onReceiveValue("\"0\"");
    assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    shadowOf(a.web).setCanGoBack(false);
    // A null answer with no history left finishes the activity.
    page.onReceiveValue("null");
    assertTrue(a.isFinishing());
  }
}
