package com.alvotec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-schedules background polling after a reboot (jobs alerts keep coming). */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // A reboot clears alarms and scheduled work, so all three are armed again here.
        PollJob.schedule(c);
        LiveService.start(c);      // instant push survives reboot too
        DailyNudge.schedule(c);    // daily reminders are re-armed as well
    }
}
