package com.alvotec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Foreground service that keeps alerts arriving while the app is closed:
 * every tick it polls for new alerts unless the app is on screen.
 * Runs only while the user is signed in and has live alerts enabled.
 */
public class LiveService extends Service {
  static final String CH_LIVE = "js1_live";
  static final int ONGOING_ID = 4102;
  static final long EVERY = 30 * 1000L;       // ~30s tick

  Handler handler;
  HandlerThread thread;

  /**
   * True only when a non-empty "ptk" is stored and "live" is not false. A missing "live" counts as
   * enabled.
   */
  static boolean wanted(Context ctx){
    SharedPreferences sp = ctx.getSharedPreferences("js1_push", Context.MODE_PRIVATE);
    // only when signed in + opted in (on by default)
    String ptk = sp.getString("ptk", ""); boolean live = sp.getBoolean("live", true);
    return ptk != null && ptk.length() > 0 && live;
  }

  /**
   * Does nothing unless wanted(). From API 26 a background start must use startForegroundService.
   * Any exception the system throws on start is swallowed.
   */
  static void start(Context ctx){
    try{
      if(!wanted(ctx)) return;
      Intent i = new Intent(ctx, LiveService.class);
      if(Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
    }catch(Throwable ignored){}
  }
  static void stop(Context ctx){
    try{ ctx.stopService(new Intent(ctx, LiveService.class)); }catch(Throwable ignored){}
  }

  @Override public IBinder onBind(Intent intent){ return null; }

  /**
   * startForeground runs before the wanted() check because a service started with
   * startForegroundService must call it even when it stops at once.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId){
    try{
      Notification n = ongoing();
      if(Build.VERSION.SDK_INT >= 29) startForeground(ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(ONGOING_ID, n);
    }catch(Throwable t){
      // The system can refuse a foreground start; exit cleanly instead of
      // letting it crash the app.
      stopSelf(); return START_NOT_STICKY;
    }
    if(!wanted(this)){ stopSelf(); return START_NOT_STICKY; }
    // The thread is created only once, so repeated start commands never start a second tick chain.
    if(thread == null){
      thread = new HandlerThread("js1-live"); thread.start();
      handler = new Handler(thread.getLooper());
      handler.post(tick);
    }
    return START_STICKY;   // OS restarts us if it kills us
  }

  final Runnable tick = new Runnable(){
    @Override public void run(){
      try{
        // Polling is skipped while the activity is on screen, but the loop keeps rescheduling.
        if(!MainActivity.visible){
          PollJob.poll(LiveService.this);
        }
      }catch(Throwable ignored){}
      // The next tick is posted after the poll finishes, so ticks are 30s apart plus the poll
      // time. A null handler after onDestroy ends the chain; it is read once, as onDestroy may
      // null it meanwhile.
      Handler h = handler;
      if(h != null) h.postDelayed(this, EVERY);
    }
  };

  @Override public void onDestroy(){
    // The pending tick is removed before quitting, so no further rescheduling happens.
    if(handler != null) handler.removeCallbacks(tick);
    if(thread != null) thread.quitSafely();
    handler = null; thread = null;
    super.onDestroy();
  }

  /**
   * The channel is created once at minimum importance, with no sound and no badge.
   */
  Notification ongoing(){
    if(Build.VERSION.SDK_INT >= 26){
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if(nm.getNotificationChannel(CH_LIVE) == null){
        NotificationChannel ch = new NotificationChannel(CH_LIVE, "AlvoTec live alerts (running)", NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Keeps AlvoTec alerts working when the app is closed");
        ch.setShowBadge(false); ch.setSound(null, null); nm.createNotificationChannel(ch);
      }
    }
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 1, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Falls back to the launcher icon when no ic_stat drawable exists.
    int icon = getResources().getIdentifier("ic_stat", "drawable", getPackageName());
    if(icon == 0) icon = getApplicationInfo().icon;
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH_LIVE) : new Notification.Builder(this);
    b.setSmallIcon(icon)
      .setContentTitle("AlvoTec alerts are on")
      .setContentText("You'll get new job, application and message alerts.")
      .setOngoing(true)
      .setContentIntent(pi)
      .setColor(0xFF1846A8)
      .setShowWhen(false);
    // Before channels existed, per-notification priority stands in for channel importance.
    if(Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
    return b.build();
  }
}
