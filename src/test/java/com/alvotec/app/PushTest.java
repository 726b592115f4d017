/*
 * Tests PollJob against a local SiteServer that serves push.json from a temp folder, rewritten by
 * serve on every change. The file names the expected secret, the items to deliver and any expired
 * tokens. A poll shows new items as notifications and keeps its "since" cursor in the "js1_push"
 * preferences; MainActivity.visible is set false so the app counts as off screen.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  Path folder;
  SiteServer server;
  MainActivity a;
  SharedPreferences push;
  /**
   * items and expired are the arrays serve writes into push.json.
   */
  JSONArray items = new JSONArray();
  JSONArray expired = new JSONArray();

  @Before public void start() throws Exception {
    folder = Files.createTempDirectory("site");
    serve();
    server = new SiteServer(folder, 0);
    a = TestApp.launch();
    MainActivity.visible = false;
    push = a.getSharedPreferences("js1_push", Context.MODE_PRIVATE);
    new Bridge(a).setPush(server.url() + "exec", "s3cret", "tok");
  }

  @After public void stop() { server.stop(); }

  void serve() throws Exception {
    Files.writeString(folder.resolve("push.json"), new JSONObject().put("secret", "s3cret")
        .put("expired", expired).put("items", items).toString());
  }

  void add(int count) throws Exception {
    // New items are stamped one past the stored cursor, so they fall after the last poll.
    long at = push.getLong("since", 0) + 1;
    for (int i = 0; i < count; i++)
      items.put(new JSONObject().put("id", "n" + items.length()).put("title", "Job")
          .put("body", "New job").put("link", "#/jobs").put("at", at));
    serve();
  }

  int shown() {
    return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().size();
  }

  @Test public void setPushArmsPollingAndTheFirstSyncOnlyMarksItemsSeen() throws Exception {
    assertTrue(new Bridge(a).pushOn());
    assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(PollJob.JOB_ID));
    assertEquals(LiveService.class.getName(),
        shadowOf(a).getNextStartedService().getComponent().getClassName());
    add(2);
    // onStartJob polls off the main thread; the loop waits up to five seconds, 100 rounds of 50
    // ms, for the job to finish.
    PollJob job = Robolectric.buildService(PollJob.class).create().get();
    long before = System.currentTimeMillis();
    job.onStartJob(null);
    for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
    // The first sync only marks current items seen without posting them.
    assertEquals(0, shown());
    assertTrue(Notifier.seen(a, "n0") && Notifier.seen(a, "n1"));
    // since is set to the poll time, no earlier than just before it started.
    assertTrue(push.getLong("since", 0) >= before);

    new Bridge(a).clearPush();
    assertFalse(new Bridge(a).pushOn());
    // clearPush removes the cursor along with the push settings.
    assertFalse(push.contains("since"));
  }

  @Test public void laterItemsAreShownOnceAndAtMostEightAPoll() throws Exception {
    PollJob.poll(a);
    add(1);
    // After the first sync, one new item gives one notification.
    PollJob.poll(a);
    assertEquals(1, shown());
    // Rewinding since to 1 brings the old item back, but its id is already seen, so nothing new
    // shows.
    push.edit().putLong("since", 1).apply();
    PollJob.poll(a);
    assertEquals(1, shown());
    add(10);
    PollJob.poll(a);
    // Ten new items add only eight: 1 + 8 = 9, the per-poll cap.
    assertEquals(9, shown());
  }

  @Test public void anExpiredTokenIsForgottenAndSinceKept() throws Exception {
    PollJob.poll(a);
    long since = push.getLong("since", 0);
    // Listing the token as expired makes the poll drop ptk and leave since as it was.
    expired.put("tok");
    serve();
    PollJob.poll(a);
    assertFalse(push.contains("ptk"));
    assertEquals(since, push.getLong("since", 0));
  }

  @Test public void pollFollowsARedirectAndTakesSinceFromTheServer() throws Exception {
    Files.writeString(folder.resolve("result.json"), "{\"ok\":true,\"items\":[],\"now\":12345}");
    // /moved answers 302 to result.json; the poll follows it and takes since from the "now" field,
    // 12345.
    server.http.createContext("/moved", ex -> {
      ex.getResponseHeaders().set("Location", server.url() + "result.json");
      ex.sendResponseHeaders(302, -1);
      ex.close();
    });
    push.edit().putString("url", server.url() + "moved").apply();
    PollJob.poll(a);
    assertEquals(12345, push.getLong("since", 0));
  }
}
