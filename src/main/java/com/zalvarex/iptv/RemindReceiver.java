/*
 * Schedules and shows program reminders. pi builds a broadcast PendingIntent carrying the reminder
 * id, title, channel and URL, and onReceive turns that broadcast into a high-importance
 * notification that opens PlayerActivity on the channel. The id's hashCode is the request code for
 * both pending intents and the notification id, so a reminder with the same id updates or replaces
 * the earlier one.
 */
package com.zalvarex.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class RemindReceiver extends BroadcastReceiver {
  static PendingIntent pi(Context c, String id, String title, String channel, String url) {
    Intent i = new Intent(c, RemindReceiver.class);
    // Putting the id in the action keeps pending intents for different ids distinct even if their
    // hash codes collide.
    i.setAction("com.example.iptv.REMIND." + id);
    i.putExtra("id", id); i.putExtra("t", title); i.putExtra("c", channel); i.putExtra("u", url);
    return PendingIntent.getBroadcast(c, id.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override public void onReceive(Context c, Intent i) {
    // Any failure, such as a missing id extra, is swallowed and no notification is shown.
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        nm.createNotificationChannel(new NotificationChannel("remind", "تذكيرات البرامج", NotificationManager.IMPORTANCE_HIGH));
      Intent open = new Intent(c, PlayerActivity.class);
      open.putExtra("rn_name", i.getStringExtra("c"));
      open.putExtra("rn_url", i.getStringExtra("u"));
      // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP reuses a player
      // already on the stack.
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pi = PendingIntent.getActivity(c, i.getStringExtra("id").hashCode(), open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(c, "remind") : new Notification.Builder(c);
      b.setSmallIcon(android.R.drawable.ic_popup_reminder)
          .setContentTitle("هيبدأ: " + i.getStringExtra("t"))
          .setContentText(i.getStringExtra("c") + " (دوس عشان تفتح القناة)")
          .setContentIntent(pi).setAutoCancel(true);
      nm.notify(i.getStringExtra("id").hashCode(), b.build());
    } catch (Exception ignored) {}
  }
}
