/*
 * Launches MainActivity with a real launcher intent, without TestApp's preparation, and checks
 * everything start-up arms. With push settings stored and no recent snapshot check, one launch
 * loads START_URL, adds the Bridge as AndroidApp, creates the notification channel, requests
 * notifications with code 3, schedules the poll job, starts LiveService, sets the reminder alarm
 * and runs a snapshot check.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void launcherStartSetsEverythingGoing() throws Exception {
    SiteServer site = new SiteServer(Files.createTempDirectory("site"), 0);
    // SITE_URL is static; pointing it at an empty folder makes the start-up check find nothing.
    SiteCache.SITE_URL = site.url() + "index.html";
    Context ctx = RuntimeEnvironment.getApplication();
    ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE).edit()
        .putString("url", "http://127.0.0.1:1/").putString("ptk", "tok").apply();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(ctx, MainActivity.class);
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertEquals(MainActivity.START_URL, shadowOf(a.web).getLastLoadedUrl());
    assertTrue(shadowOf(a.web).getJavascriptInterface("AndroidApp") instanceof Bridge);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel(Notifier.CH));
    assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
    assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(PollJob.JOB_ID));
    assertEquals(LiveService.class.getName(),
        shadowOf(a).getNextStartedService().getComponent().getClassName());
    assertNotNull(shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    // With no page to fetch, the page is told build -1 and false.
    assertTrue(TestApp.siteReport(a).contains("appSiteReady(-1,false)"));
    site.stop();
  }
}
