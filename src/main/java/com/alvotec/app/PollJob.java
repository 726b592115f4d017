package com.alvotec.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic job that polls for pushed items with the stored ptk token, notifies only while the app
 * is off screen, then starts LiveService.
 */
public class PollJob extends JobService {

	static final int JOB_ID = 4101;
	static final String PREFS = "js1_push";

	/**
	 * Idempotently schedule the periodic poll. Safe to call every app start.
	 * Until a poll token (ptk) is stored there is nothing to poll for, so we
	 * don't schedule. The job is persisted across reboots.
	 */
	static void schedule(Context ctx) {
		try {
			SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String ptk = p.getString("ptk", "");
			JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (ptk == null || ptk.length() == 0) return; // no token yet
			if (js.getPendingJob(JOB_ID) != null) return; // already scheduled
			JobInfo ji = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PollJob.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(15 * 60 * 1000L)
					.setPersisted(true)
					.build();
			js.schedule(ji);
		} catch (Throwable ignored) {
		}
	}

	/** Runs the poll on a worker thread, then starts the live service. Poll
	 *  errors are swallowed so a transient network error can't crash the job. */
	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// While the app is on screen it handles notifications itself;
					// only poll here when it is backgrounded or killed.
					if (!MainActivity.visible) poll(PollJob.this);
				} catch (Throwable ignored) {
				}
				LiveService.start(PollJob.this);
				jobFinished(params, false); // false => no reschedule (period already set)
			}
		}).start();
		return true; // work continues on the thread
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return true; // reschedule this run
	}

	/** One poll cycle. Throws on network failure (caller swallows). */
	static synchronized void poll(Context ctx) throws Exception {
		SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String url = p.getString("url", "");
		String secret = p.getString("secret", "");
		String ptk = p.getString("ptk", "");
		if (url.length() == 0 || ptk.length() == 0) return;
		long since = p.getLong("since", 0L);

		JSONObject req = new JSONObject();
		req.put("secret", secret);
		req.put("action", "pushPoll");
		req.put("ptk", ptk);
		req.put("since", since);

		String resp = post(url, req.toString());
		JSONObject j = new JSONObject(resp);
		// On any error "since" is left unchanged, so the same items are asked for again next
		// cycle.
		if (!j.optBoolean("ok")) {
			if ("push_expired".equals(j.optString("error"))) {
				// Token expired: forget it so a fresh one is obtained later.
				p.edit().remove("ptk").apply();
			}
			return;
		}
		JSONArray items = j.optJSONArray("items");
		boolean firstSync = (since == 0L);
		// Only notify when the app is NOT on screen. On first sync (since=0) don't
		// spam a backlog; in that case, or while on screen, just mark items seen.
		boolean notifyNow = !MainActivity.visible;
		if (items != null && !firstSync && notifyNow) {
			// At most 8 notifications per cycle. Items past the eighth are neither shown nor
			// marked seen, yet "since" still moves past them.
			int n = Math.min(items.length(), 8);
			for (int i = 0; i < n; i++) {
				JSONObject it = items.getJSONObject(i);
				Notifier.show(ctx, it.optString("id"), it.optString("title"),
						it.optString("body"), it.optString("link"));
			}
		} else if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				Notifier.seen(ctx, items.getJSONObject(i).optString("id"));
			}
		}
		// The server clock is preferred so the next "since" uses the server's time base. Device
		// time is used only when "now" is absent.
		long serverNow = j.optLong("now", System.currentTimeMillis());
		p.edit().putLong("since", serverNow).apply();
	}

	/** POST the body to the URL, following up to a few redirects with GET. */
	static String post(String urlStr, String body) throws Exception {
		HttpURLConnection c;
		String target = urlStr;
		// At most 5 hops. Only the first one POSTs the body; redirected hops are body-less GETs.
		for (int hop = 0; hop < 5; hop++) {
			c = (HttpURLConnection) new URL(target).openConnection();
			c.setConnectTimeout(20000);
			c.setReadTimeout(30000);
			c.setInstanceFollowRedirects(false);
			if (hop == 0) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
				OutputStream os = c.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			} else {
				c.setRequestMethod("GET");
			}
			int code = c.getResponseCode();
			if (code >= 300 && code < 400) {
				target = c.getHeaderField("Location");
				c.disconnect();
				// With no Location, or after 5 redirects, "{}" is returned, which has no "ok", so
				// poll returns quietly.
				if (target == null) break;
				continue;
			}
			// Error bodies are read too, so JSON errors such as push_expired still reach poll. An
			// empty body makes the JSON parse in poll throw.
			InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			try { if (in != null) while ((n = in.read(buf)) > 0) bos.write(buf, 0, n); }
			finally { if (in != null) in.close(); c.disconnect(); }
			return bos.toString("UTF-8");
		}
		return "{}";
	}
}
