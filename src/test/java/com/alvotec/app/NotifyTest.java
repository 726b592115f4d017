/*
 * Tests Notifier and LiveService through the Bridge and the boot receiver. Notifier records shown
 * ids and a lastShown time in the "js1_push" preferences, which this test reads directly;
 * LiveService is a foreground service that polls the push endpoint on its own thread every
 * LiveService.EVERY milliseconds. Some checks use only the application context, as after a reboot
 * with no activity running.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
  Application app;
  NotificationManager nm;
  SharedPreferences push;

  @Before public void start() {
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    push = app.getSharedPreferences("js1_push", Context.MODE_PRIVATE);
  }

  @Test public void notifyShowsEachIdOnceOnTheChosenChannel() {
    MainActivity a = TestApp.launch();
    Bridge b = new Bridge(a);
    // The first notify for an id posts it; repeating the id returns false and posts nothing.
    assertTrue(b.notify("job_1", "New job", "Driver wanted in Pune", "#/jobs/1"));
    assertFalse(b.notify("job_1", "New job", "Driver wanted in Pune", "#/jobs/1"));
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    // With sound on, notifications go to Notifier.CH, and the tap intent carries the route in its
    // "link" extra.
    assertEquals(Notifier.CH, n.getChannelId());
    assertEquals("#/jobs/1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
    // lastShown is stamped when a push notification is shown, which DailyNudge later checks.
    assertTrue(Notifier.lastShown(a) > 0);

    b.setSoundOn(false);
    assertFalse(b.soundOn());
    // With sound off, the test notification uses the quiet channel.
    assertTrue(b.testNotify());
    assertTrue(shadowOf(nm).getAllNotifications().stream()
        .anyMatch(q -> Notifier.CH_QUIET.equals(q.getChannelId())));

    // A stamp of 5 is planted to show that testDaily leaves it alone: reminders do not count as
    // recent pushes.
    push.edit().putLong("lastShown", 5).apply();
    assertTrue(b.testDaily());
    assertEquals(5, Notifier.lastShown(a));

    assertTrue(b.notificationsAllowed());
    // Denying POST_NOTIFICATIONS flips notificationsAllowed, and the settings shortcut opens this
    // app's notification page.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(b.notificationsAllowed());
    b.openNotificationSettings();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void liveServiceRunsOnlyWhenWantedAndPollsOffScreen() throws Exception {
    MainActivity a = TestApp.launch();
    Path folder = Files.createTempDirectory("site");
    // push.json with the matching secret and no items lets the service poll without posting
    // anything.
    Files.writeString(folder.resolve("push.json"), "{\"secret\":\"s\",\"items\":[]}");
    SiteServer server = new SiteServer(folder, 0);
    try {
      LiveService.start(a);
      // Without push settings, starting the service does nothing.
      assertNull(shadowOf(app).getNextStartedService());
      // setPush with a URL, secret and token turns live mode on and starts the service.
      new Bridge(a).setPush(server.url() + "exec", "s", "tok");
      assertTrue(new Bridge(a).liveOn());
      Intent started = shadowOf(app).getNextStartedService();
      assertEquals(LiveService.class.getName(), started.getComponent().getClassName());

      // visible is static, so the test sets it to control whether the service polls.
      MainActivity.visible = true;
      ServiceController<LiveService> live = Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1);
      // The start command promotes the service to the foreground under ONGOING_ID.
      assertEquals(LiveService.ONGOING_ID, shadowOf(live.get()).getLastForegroundNotificationId());
      Looper tick = live.get().thread.getLooper();
      shadowOf(tick).idle();
      // While the activity is visible the first tick skips polling, so no "since" is written.
      assertFalse(push.contains("since"));
      MainActivity.visible = false;
      // Once off screen, one EVERY period later a poll runs and records "since".
      shadowOf(tick).idleFor(Duration.ofMillis(LiveService.EVERY));
      assertTrue(push.getLong("since", 0) > 0);

      // setLive(false) stops the service; destroy then ends its thread and clears the field.
      new Bridge(a).setLive(false);
      assertFalse(new Bridge(a).liveOn());
      assertEquals(LiveService.class.getName(),
          shadowOf(app).getNextStoppedService().getComponent().getClassName());
      live.destroy();
      assertNull(live.get().thread);
    } finally {
      server.stop();
    }
  }

  @Test public void bootRearmsPollingLiveAlertsAndReminders() {
    push.edit().putString("url", "http://127.0.0.1:1/").putString("ptk", "tok").apply();
    // The boot broadcast is limited to this package so only the app's own receiver gets it.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    // After boot the poll job, the live service and the reminder alarm are all armed again.
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(PollJob.JOB_ID));
    assertEquals(LiveService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
  }
}
