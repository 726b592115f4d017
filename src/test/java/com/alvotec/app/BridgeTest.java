/*
 * Drives Bridge, the object the page calls, against a launched MainActivity and checks the results
 * through Robolectric shadows. Each check builds a fresh Bridge over the same activity, so any
 * state two calls share must live in the activity, preferences or system services rather than in
 * the Bridge. It covers saving a base64 download, reading a one-time code from the clipboard, and
 * the battery-exemption and version queries.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  MainActivity a;

  @Before public void start() { a = TestApp.launch(); }

  @Test public void saveFileWritesADownloadAndOpensIt() throws Exception {
    byte[] pdf = "%PDF-1.4 resume".getBytes("UTF-8");
    String where = new Bridge(a).saveFile("resume.pdf", "application/pdf",
        Base64.encodeToString(pdf, Base64.DEFAULT));
    // saveFile returns a folder name for display, not a path, so the bytes are checked by reading
    // back the content URI of the view intent it starts.
    assertEquals("Download/AlvoTec", where);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertArrayEquals(pdf, a.getContentResolver().openInputStream(view.getData()).readAllBytes());
    // Input that fails base64 decoding yields an empty string rather than an exception.
    assertEquals("", new Bridge(a).saveFile("bad.pdf", "application/pdf", "not base64!"));
  }

  @Test public void clipCodeFindsAFreshOtp() {
    ClipboardManager cm = a.getSystemService(ClipboardManager.class);
    cm.setPrimaryClip(ClipData.newPlainText("sms", "Your AlvoTec OTP is 482913. Valid 10 min."));
    // A last-seen stamp of "0" means no clip has been taken yet; the reply is the code, a bar,
    // then the clip's timestamp.
    String got = new Bridge(a).clipCode("0");
    assertTrue(got, got.startsWith("482913|"));
    // Offset 7 skips the six digits and the bar, so "482913|<stamp>" gives back the stamp alone.
    long stamp = Long.parseLong(got.substring(7));
    assertEquals(stamp, cm.getPrimaryClipDescription().getTimestamp());
    // Passing back the stamp just returned marks that clip as used, so the reply is empty.
    assertEquals("", new Bridge(a).clipCode(String.valueOf(stamp)));
    cm.setPrimaryClip(ClipData.newPlainText("note", "1234 " + "x".repeat(400)));
    // A note over 400 characters long with only a four-digit number gives an empty code before the
    // bar, so the page still learns the clip's stamp.
    assertTrue(new Bridge(a).clipCode("0").startsWith("|"));
  }

  @Test public void batteryExemptionAndVersion() {
    // Robolectric starts with the app not exempt from battery optimisation.
    assertFalse(new Bridge(a).batteryOk());
    shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
    assertTrue(new Bridge(a).batteryOk());
    new Bridge(a).askBattery();
    Intent ask = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
    // The request names this package in a package: URI.
    assertEquals("package:com.alvotec.app", ask.getDataString());
    assertEquals("3.0", new Bridge(a).appVersion());
  }
}
