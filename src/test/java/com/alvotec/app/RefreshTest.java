/*
 * Tests SiteCache.refresh and Bridge.checkSite against a local server standing in for SITE_URL. A
 * page is cached only if it is large enough and carries a WEB_BUILD stamp of a newer build;
 * refresh returns 0 or -1, and the accepted build is what siteBuild reports.
 */
package com.alvotec.app;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
  Path folder;
  SiteServer server;
  MainActivity a;

  @Before public void start() throws Exception {
    folder = Files.createTempDirectory("site");
    server = new SiteServer(folder, 0);
    SiteCache.SITE_URL = server.url() + "index.html";
    a = TestApp.launch();
  }

  @After public void stop() { server.stop(); }

  /**
   * Pads the page with repeated paragraphs after the stamp script until it reaches size
   * characters.
   */
  void page(String stamp, int size) throws Exception {
    StringBuilder b = new StringBuilder("<script>" + stamp + "</script><div id=\"app\">");
    while (b.length() < size) b.append("<p>job</p>");
    Files.writeString(folder.resolve("index.html"), b);
  }

  @Test public void checkSiteCachesANewerPageAndTellsThePage() throws Exception {
    page("const WEB_BUILD='98';", 200000);
    new Bridge(a).checkSite();
    String js = TestApp.siteReport(a);
    // The page is told the new build and true, meaning it was cached.
    assertTrue(js, js.contains("appSiteReady(98,true)"));
    assertEquals(98, new Bridge(a).siteBuild());
    SiteCache.file(a).setLastModified(1000);
    // Fetching the same build again returns 0 and leaves the file untouched, its mtime still 1000.
    assertEquals(0, SiteCache.refresh(a));
    assertEquals(1000, SiteCache.file(a).lastModified());

    page("const WEB_BUILD='96';", 200000);
    // An older build, 96, does not replace 98.
    assertEquals(0, SiteCache.refresh(a));
    assertEquals(98, new Bridge(a).siteBuild());
  }

  @Test public void shortOrUnstampedPagesAreRefused() throws Exception {
    // A 1000-character page is too short and is refused with -1.
    page("const WEB_BUILD='99';", 1000);
    assertEquals(-1, SiteCache.refresh(a));
    // A stamp under another name is refused too, and siteBuild stays at the bundled ASSET_BUILD.
    page("const BUILD='99';", 200000);
    assertEquals(-1, SiteCache.refresh(a));
    assertEquals(SiteCache.ASSET_BUILD, new Bridge(a).siteBuild());
  }
}
