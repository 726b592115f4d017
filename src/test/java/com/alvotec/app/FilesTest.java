package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  MainActivity a;

  @Before public void start() { a = TestApp.launch(); }

  @Test public void saveFileWritesADownloadAndOpensIt() throws Exception {
    byte[] pdf = "%PDF-1.4 resume".getBytes("UTF-8");
    String where = new Bridge(a).saveFile("resume.pdf", "application/pdf",
        Base64.encodeToString(pdf, Base64.DEFAULT));
    assertEquals("Downloads/AlvoTec", where);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertArrayEquals(pdf, a.getContentResolver().openInputStream(view.getData()).readAllBytes());
    assertEquals("", new Bridge(a).saveFile("bad.pdf", "application/pdf", "not base64!"));
  }
}
