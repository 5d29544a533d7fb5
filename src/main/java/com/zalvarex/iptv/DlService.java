/*
 * Runs a foreground service whose single background thread refreshes one progress notification
 * every two seconds from the entries of Dl.ACTIVE. The service stops itself once Dl.ACTIVE is
 * empty. begin starts it the way each Android version allows, and onStartCommand promotes it to
 * the foreground before the polling thread begins.
 */
package com.zalvarex.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class DlService extends Service {
    /**
     * Stops a second polling thread from starting when onStartCommand runs again; reset whenever
     * the thread ends.
     */
    private static volatile boolean up = false;

    static void begin(Context c) {
        Intent i = new Intent(c, DlService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, this start requires startForeground to be called soon after
                // in onStartCommand.
                c.startForegroundService(i);
            } else {
                c.startService(i);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("dl", "التحميلات", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Called on every start command, even while a poller already runs.
        startForeground(78, note("بحمّل...", 0L, 0L));
        if (!up) {
            up = true;
            // refresh the progress notification until no download is active
            new Thread(() -> {
                try {
                    while (true) {
                        if (!Dl.ACTIVE.isEmpty()) {
                            long got = 0;
                            long tot = 0;
                            int n = 0;
                            for (Dl d : Dl.ACTIVE.values()) {
                                got += d.bytes;
                                tot += d.total;
                                n++;
                            }
                            // Sums bytes and total over every entry; got / 1048576 gives whole
                            // megabytes, so 5,500,000 bytes shows as 5 MB.
                            getSystemService(NotificationManager.class).notify(78, note("بحمّل " + n + " ملف · " + (got / 1048576) + " MB", got, tot));
                            Thread.sleep(2000);
                        } else {
                            up = false;
                            stopForeground(true);
                            stopSelf();
                            return;
                        }
                    }
                } catch (Exception e) {
                    up = false;
                    stopForeground(true);
                    stopSelf();
                }
            }).start();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private Notification note(String txt, long got, long tot) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, "dl");
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("إشارة").setContentText(txt).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true);
        if (tot > 0) {
            // Progress is scaled to 0..1000 and capped, so got 300 of tot 1200 gives 250; a tot of
            // 0 or less shows no bar.
            b.setProgress(1000, (int) Math.min(1000L, (got * 1000) / tot), false);
        }
        return b.build();
    }
}
