/*
 * Checks DailyNudge, the alarm-driven daily reminder, through the Bridge setters that store its
 * messages and plan. The plan JSON holds slot times in "t" as minutes since midnight, plus flags
 * such as "on"; DailyNudge.times reads the slots back and slotNow picks the one matching the
 * current minute. Firing the scheduled alarm's PendingIntent and idling the main looper runs the
 * receiver as the system would.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {
  MainActivity a;
  Bridge b;
  int minute;

  @Before public void start() {
    a = TestApp.launch();
    b = new Bridge(a);
    Calendar now = Calendar.getInstance();
    // Current time in minutes since midnight, e.g. 14:05 gives 14*60+5 = 845, so a slot can be set
    // to fall due now.
    minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
  }

  /**
   * peekNextScheduledAlarm returns null when nothing is armed, which offDisarmsTheAlarm relies on.
   */
  ScheduledAlarm alarm() { return shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm(); }

  List<Notification> shown() {
    return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /**
   * Sending the alarm's operation delivers the broadcast; idling lets the receiver finish before
   * any assertion.
   */
  void fire() throws Exception {
    alarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void theAlarmShowsOneReminderPerActiveSlot() throws Exception {
    b.setDailyMsgs("[[\"Walk-in today\",\"Interviews at 11\",\"#/walkin\"]]");
    b.setDailyPlan("{\"t\":[" + minute + "],\"skip\":0}");
    fire();
    // Firing twice in the same slot shows one reminder, so a slot is used up once shown.
    fire();
    assertEquals(1, shown().size());
    Notification n = shown().get(0);
    assertEquals("Walk-in today", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("#/walkin", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
  }

  @Test public void slotsComeFromThePlanClampedSortedAndAtMostEight() {
    // With no stored plan the defaults are 630, 870 and 1140, that is 10:30, 14:30 and 19:00.
    assertArrayEquals(new int[]{630, 870, 1140}, DailyNudge.times(a));
    b.setDailyPlan("{\"t\":[1500,-5,600,900,100,200,300,400,1000,50]}");
    // Only the first eight entries are kept, so 1000 and 50 drop out; then 1500 clamps to 1439, -5
    // to 0, and the rest are sorted.
    assertArrayEquals(new int[]{0, 100, 200, 300, 400, 600, 900, 1439}, DailyNudge.times(a));
    b.setDailyPlan("{\"t\":[" + minute + "]}");
    // slotNow returns the index of the slot at the current minute, 0 for a single match.
    assertEquals(0, DailyNudge.slotNow(a));
    b.setDailyPlan("{\"t\":[" + minute + "," + minute + "]}");
    // With two identical slots the later index, 1, is chosen.
    assertEquals(1, DailyNudge.slotNow(a));
    b.setDailyPlan("{\"t\":[" + (minute + 2) % 1440 + "]}");
    // A slot two minutes ahead is not current, giving -1; the modulo keeps the value inside the
    // day near midnight.
    assertEquals(-1, DailyNudge.slotNow(a));
  }

  @Test public void aRecentNotificationUsesUpTheSlot() throws Exception {
    b.setDailyPlan("{\"t\":[" + minute + "]}");
    // A push notification just shown counts as recent through Notifier.lastShown, so the slot
    // shows no reminder.
    b.notify("job_1", "New job", "Driver wanted", "#/jobs/1");
    fire();
    b.setDailyPlan("{\"t\":[" + minute + "],\"skip\":0}");
    fire();
    // Only the job notification exists: neither alarm added a reminder.
    assertEquals(1, shown().size());
  }

  @Test public void unusableMessagesFallBackToTheBuiltInOnes() {
    b.setDailyMsgs("[{\"title\":\"not an array\"}]");
    // testDaily shows a reminder at once; entries that are not arrays are ignored and the title
    // comes from DailyNudge.FALLBACK.
    assertTrue(b.testDaily());
    String title = shown().get(0).extras.getString(Notification.EXTRA_TITLE);
    assertTrue(title, Arrays.stream(DailyNudge.FALLBACK).anyMatch(m -> m[0].equals(title)));
  }

  @Test public void offDisarmsTheAlarm() throws Exception {
    // Launching the app has already armed the alarm.
    assertNotNull(alarm());
    b.setDailyOn(false);
    assertFalse(b.dailyOn());
    assertNull(alarm());
    b.setDailyOn(true);
    assertNotNull(alarm());
    // "on":false in the plan disarms the alarm just as setDailyOn(false) does.
    b.setDailyPlan("{\"on\":false,\"t\":[" + minute + "]}");
    assertNull(alarm());
    // Even a direct broadcast with a null intent shows nothing while reminders are off.
    new DailyNudge().onReceive(a, null);
    assertTrue(shown().isEmpty());
  }
}
