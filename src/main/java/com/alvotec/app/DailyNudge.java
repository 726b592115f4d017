package com.alvotec.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local daily reminders: "come back to AlvoTec" messages at planned
 * times, delivered as normal notifications. One inexact repeating alarm
 * checks whether a slot is active. Messages and plan arrive through the
 * JS bridge; built-in messages are used when none are stored.
 */
public class DailyNudge extends BroadcastReceiver {
    static final String PREFS = "js1_daily";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** On unless the local flag or the plan's `on` field is explicitly
     *  false. A plan that lacks the field does not switch reminders off. */
    static boolean on(Context c) {
        return prefs(c).getBoolean("on", true) && plan(c).optBoolean("on", true);
    }

    static JSONObject plan(Context c) {
        // A missing or corrupt plan reads as {}, so every field takes its default.
        try { return new JSONObject(prefs(c).getString("plan", "{}")); }
        catch (Throwable e) { return new JSONObject(); }
    }

    /** Slot minutes-of-day from the plan (at most 8), sorted; default
     *  10:30 / 14:30 / 19:00. */
    static int[] times(Context c) {
        try {
            JSONArray t = plan(c).optJSONArray("t");
            if (t != null && t.length() > 0) {
                // Entries past the eighth are dropped before sorting, so their order in the plan
                // decides which survive. Values clamp to 0..1439: 1500 becomes 23:59 and -5
                // becomes 00:00.
                int n = Math.min(t.length(), 8);
                int[] out = new int[n];
                for (int i = 0; i < n; i++) out[i] = Math.max(0, Math.min(1439, t.getInt(i)));
                // slotNow relies on sorted order to end each slot at the next one. Of two equal
                // times, the earlier index gets a zero-length window.
                java.util.Arrays.sort(out);
                return out;
            }
        } catch (Throwable ignored) {}
        return new int[]{630, 870, 1140}; // 10:30, 14:30, 19:00
    }

    static void schedule(Context c) {
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The fixed request code and explicit intent identify the single alarm, so cancel()
            // always finds the previous one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7701,
                new Intent(c, DailyNudge.class),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // Cancelling first means repeated calls never stack alarms.
            am.cancel(pi);
            if (!on(c)) return; // OFF: no alarm sits armed at all
            // Check every 30 min, first in 15 min; the `last` key stops
            // double-fires within a slot.
            am.setInexactRepeating(android.app.AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 15*60*1000L, 30*60*1000L, pi);
        } catch (Throwable ignored) {}
    }

    /** Index of the slot active right now (0-based), or -1. A slot lasts
     *  2 hours, cut short by the next slot. */
    static int slotNow(Context c) {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int[] t = times(c);
        // Example with slots 630/870/1140: at 15:00 (900), slot 1 is active (870 ≤ 900 < 990). At
        // 17:00 (1020) none is active. At 23:00 (1380), slot 2 has already ended at 1260.
        for (int i = t.length - 1; i >= 0; i--) {
            // The last slot is cut at midnight (1440), so a slot never runs into the next day.
            int end = Math.min(t[i] + 120, i + 1 < t.length ? t[i + 1] : 1440);
            if (m >= t[i] && m < end) return i;
        }
        return -1;
    }

    @Override public void onReceive(Context c, Intent i) { show(c, false); }

    /** Fire the next message if a slot is active and not yet delivered
     *  this slot. The `manual` path is the dashboard "Send a test reminder"
     *  button. */
    static boolean show(Context c, boolean manual) {
        try {
            if (!manual && !on(c)) return false; // off switch: dormant

            Calendar now = Calendar.getInstance();
            int slot = manual ? 0 : slotNow(c);
            if (!manual && slot < 0) return false;
            // Year, then day of year, then "_slot". The four-digit year keeps keys for different
            // days distinct. Manual sends use slot 0 and never read or write "last".
            String key = "" + now.get(Calendar.YEAR) + now.get(Calendar.DAY_OF_YEAR) + "_" + slot;
            SharedPreferences p = prefs(c);
            if (!manual && key.equals(p.getString("last", ""))) return false;
            // Skip this slot if another notification was shown recently.
            // `last` is still consumed so we do not retry every 30 min.
            // "skip" is in minutes (default 90); skip=0 disables this.
            long skip = plan(c).optLong("skip", 90);
            if (!manual && skip > 0
                    && System.currentTimeMillis() - Notifier.lastShown(c) < skip * 60 * 1000L) {
                p.edit().putString("last", key).apply();
                return false;
            }

            String title = null, body = null, url = "#/jobs";
            try {
                // Message picked by dayOfYear*7 + slot, so slots and days rotate.
                JSONArray msgs = new JSONArray(p.getString("msgs", "[]"));
                if (msgs.length() > 0) {
                    // Each entry must be a [title, body, url] array. Example: day 100, slot 2, 5
                    // messages gives (700 + 2) % 5 = 2. A non-array entry throws and the built-in
                    // text is used.
                    JSONArray m = msgs.getJSONArray(
                        (now.get(Calendar.DAY_OF_YEAR) * 7 + Math.max(slot, 0)) % msgs.length());
                    title = m.optString(0, null); body = m.optString(1, null);
                    url = m.optString(2, "#/jobs");
                }
            } catch (Throwable ignored) {}
            // A missing or empty title, or a missing body, falls back to the built-in messages.
            if (title == null || body == null || title.length() == 0) {
                String[] fb = FALLBACK[(now.get(Calendar.DAY_OF_YEAR) * 7 + Math.max(slot, 0)) % FALLBACK.length];
                title = fb[0]; body = fb[1]; url = fb[2];
            }
            // Only "#" routes inside the page are allowed; anything else becomes "#/jobs".
            if (!url.startsWith("#")) url = "#/jobs"; // internal routes only

            // "last" is written before showing, so a failed show still uses up this slot.
            if (!manual) p.edit().putString("last", key).apply();
            // Test sends get a fresh hash every time. Scheduled sends get one hash per slot per
            // day.
            return Notifier.show(c, manual ? ("nudge_t" + System.currentTimeMillis()) : ("nudge_" + key),
                title, body, url);
        } catch (Throwable e) { return false; }
    }

    // Built-in messages, used when no stored message is usable.
    static final String[][] FALLBACK = {
        {"New jobs are waiting for you \uD83D\uDCBC", "Fresh jobs were posted today. Open AlvoTec and apply in one tap.", "#/jobs"},
        {"Your next job could be today \uD83D\uDE80", "Employers are hiring near you. See the latest jobs on AlvoTec.", "#/jobs"},
        {"Walk-in interviews this week \uD83C\uDFE2", "Check walk-in jobs near you and go straight to the interview.", "#/jobs?walkin=1"},
        {"Keep your profile fresh \u2728", "Updated profiles get more calls from employers. Take 1 minute to update yours.", "#/profile"},
        {"Jobs matched to your skills \uD83C\uDFAF", "We found jobs that match your profile. Have a look on AlvoTec.", "#/jobs"},
        {"Don't miss today's jobs \uD83D\uDCE2", "New openings in many cities and industries. Open AlvoTec now.", "#/jobs"},
        {"Hiring? Post a job free \uD83E\uDD1D", "Reach job seekers near you fast on AlvoTec.", "#/post-job"}
    };
}
