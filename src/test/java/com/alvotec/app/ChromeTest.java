/*
 * Exercises the WebChromeClient that MainActivity installs on its WebView, for file choosing and
 * geolocation prompts. Both flows hand work to the activity and finish later: the chooser through
 * an activity result with request code 1, location through a runtime permission request with code
 * 2. Pending callbacks are therefore held between the client call and the activity callback.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest {
  MainActivity a;
  WebChromeClient chrome;

  @Before public void start() {
    a = TestApp.launch();
    chrome = shadowOf(a.web).getWebChromeClient();
  }

  /**
   * Minimal chooser parameters: open one file of any type, with createIntent giving the
   * GET_CONTENT intent the picker launches.
   */
  static final FileChooserParams PICK_ANY = new FileChooserParams() {
    public int getMode() { return MODE_OPEN; }
    public String[] getAcceptTypes() { return new String[]{"*/*"}; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  };

  @Test public void aChosenFileReachesTheLatestCallbackOnce() {
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    assertTrue(chrome.onShowFileChooser(a.web, first::add, PICK_ANY));
    // A second chooser call while the first is still pending must not leave the first callback
    // hanging.
    assertTrue(chrome.onShowFileChooser(a.web, second::add, PICK_ANY));
    assertEquals(1, first.size());
    // The superseded callback is completed with null, which the WebView takes as a cancelled pick.
    assertNull(first.get(0));

    IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    // Request code 1 ties the result back to the chooser.
    assertEquals(1, pick.requestCode);
    Uri file = Uri.parse("content://media/external/file/7");
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
    // Delivering the same result twice must still reach the callback only once.
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(1, second.size());
    assertArrayEquals(new Uri[]{file}, second.get(0));
  }

  @Test public void locationPromptAsksForThePermissionAndPassesTheAnswerToTheSiteAlone() {
    List<Boolean> allowed = new ArrayList<>();
    chrome.onGeolocationPermissionsShowPrompt("https://jobportal.example/",
        (origin, allow, retain) -> allowed.add(allow));
    // Without the location permission the prompt is parked and a runtime request with code 2 goes
    // out; the site gets no answer yet.
    assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
    assertTrue(allowed.isEmpty());
    a.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
        new int[]{PackageManager.PERMISSION_DENIED});
    // The denial arrives through onRequestPermissionsResult and is passed on as allow=false.
    assertEquals(List.of(false), allowed);

    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt("https://jobportal.example/",
        (origin, allow, retain) -> allowed.add(allow));
    // With the permission already granted, the answer comes at once without another request.
    assertEquals(List.of(false, true), allowed);
    chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/",
        (origin, allow, retain) -> allowed.add(allow));
    // Another origin is refused even with the permission granted, so only the app's own site gets
    // location.
    assertEquals(List.of(false, true, false), allowed);
  }
}
