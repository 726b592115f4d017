package com.alvotec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * The one place that turns a poll/push into a visible notification.
 *
 *   • dedups by a per-id token kept in SharedPreferences — the same id is
 *     never shown twice;
 *   • honours the user's app-level sound preference (a quiet channel when
 *     the user turned sound off);
 *   • never throws — a bad payload can kill one alert, never the caller.
 */
public class Notifier {
  /**
   * The app cannot change a channel's sound once it exists, so a separate silent channel is used
   * rather than editing this one.
   */
  static final String CH = "js1_alerts_v2";
  static final String CH_QUIET = "js1_quiet_v1";

  static boolean soundOn(Context ctx){
    return ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE).getBoolean("sound", true);
  }
  static void setSound(Context ctx, boolean on){
    ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE).edit().putBoolean("sound", on).apply();
  }
  /** epoch ms of the most recent shown notification (0 = never) */
  static long lastShown(Context ctx){
    return ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE).getLong("lastShown", 0);
  }

  static void quietChannel(Context ctx){
    if(Build.VERSION.SDK_INT < 26) return;
    try{
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if(nm.getNotificationChannel(CH_QUIET) == null){
        NotificationChannel ch = new NotificationChannel(CH_QUIET, "AlvoTec alerts (silent)", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Used when you turn the notification sound off in the app");
        ch.setSound(null, null); ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
      }
    }catch(Throwable ignored){}
  }

  static void channel(Context ctx){
    if(Build.VERSION.SDK_INT < 26) return;
    try{
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if(nm.getNotificationChannel(CH) == null){
        NotificationChannel ch = new NotificationChannel(CH, "AlvoTec alerts", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Job alerts, applications, payments and messages");
        ch.enableVibration(true); ch.enableLights(true); ch.setLightColor(0xFFF28C28);
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), aa);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setVibrationPattern(new long[]{0, 250, 150, 250});
        ch.setBypassDnd(false);
        nm.createNotificationChannel(ch);
      }
    }catch(Throwable ignored){}
  }

  /** Whether the app may post notifications at all. */
  static boolean allowed(Context ctx){
    try{
      if(Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      return nm.areNotificationsEnabled();
    }catch(Throwable t){ return false; }
  }

  /**
   * Returns true if this id was already recorded; otherwise records it and
   * returns false.  Null or empty ids are never recorded.
   */
  static synchronized boolean seen(Context ctx, String id){
    if(id == null || id.length() == 0) return false;
    SharedPreferences sp = ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE);
    String all = sp.getString("seen", "");
    String tok = "|" + id + "|";
    if(all.contains(tok)) return true;                 // already displayed once
    // prune so the store never grows unbounded
    all += tok;
    // Over 12000 chars, the last 9000 are kept. The cut may land mid-token, e.g. "3|abc|…" loses
    // "3" to become "|abc|…". Pruned ids can be shown again.
    if(all.length() > 12000) all = all.substring(all.length() - 9000);
    int bar = all.indexOf('|');
    if(bar > 0) all = all.substring(bar);              // drop the oldest partial token
    sp.edit().putString("seen", all).apply();
    return false;
  }

  /** Returns true if actually shown. */
  static boolean show(Context ctx, String notifId, String title, String body, String link){
    try{
      // The id is recorded before display, so if a later step throws, that alert is not retried.
      if(seen(ctx, notifId)) return false;             // exactly-once, ever
      channel(ctx);
      boolean sound = soundOn(ctx);
      if(!sound) quietChannel(ctx);                    // route-based silence (Android 8+)
      Intent open = new Intent(ctx, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      open.putExtra("link", link == null ? "" : link);
      // The hash serves as both the PendingIntent request code and the notification id. Repeating
      // an id replaces its notification, and ids with equal hashes replace each other. A null id
      // gets a time-based code.
      int code = (notifId == null ? String.valueOf(System.currentTimeMillis()) : notifId).hashCode();
      PendingIntent pi = PendingIntent.getActivity(ctx, code, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      int icon = ctx.getResources().getIdentifier("ic_stat", "drawable", ctx.getPackageName());
      if(icon == 0) icon = ctx.getApplicationInfo().icon;
      Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, sound ? CH : CH_QUIET) : new Notification.Builder(ctx);
      b.setSmallIcon(icon)
       .setContentTitle(title == null ? "AlvoTec" : title)
       .setContentText(body == null ? "" : body)
       .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
       .setAutoCancel(true).setContentIntent(pi).setColor(0xFF1846A8)
       .setWhen(System.currentTimeMillis()).setShowWhen(true)
       .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PUBLIC);
      // Without channels, sound and priority have to be set on each notification.
      if(Build.VERSION.SDK_INT < 26){
        if(sound){ b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); b.setDefaults(Notification.DEFAULT_ALL); b.setPriority(Notification.PRIORITY_HIGH); }
        else b.setPriority(Notification.PRIORITY_DEFAULT);
      }
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(code, b.build());
      if(notifId == null || !notifId.startsWith("nudge_"))   // a daily nudge is not a real update
        ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE).edit().putLong("lastShown", System.currentTimeMillis()).apply();
      return true;
    }catch(Throwable ignored){ return false; }
  }
}
