/*
 * Starts recordings through Recorder and keeps a foreground service running while Recorder.ACTIVE
 * holds entries. begin calls Recorder.start and then starts this service. onStartCommand posts the
 * notification and launches a single watcher thread that refreshes the channel count and total
 * megabytes every three seconds. Once ACTIVE is empty, the watcher removes the notification and
 * stops the service. list reads the recording directory and flags files whose names are keys in
 * ACTIVE.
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

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** خدمة أمامية للتسجيل. */
public class RecService extends Service {
    /**
     * Checked in onStartCommand so repeated start commands do not launch a second polling thread.
     */
    private Thread watcher;

    /** ابدأ تسجيلاً جديداً وأقِم الخدمة. */
    static String begin(Context c, String title, String url, int mins) {
        Recorder r = Recorder.start(c, title, url, mins);
        Intent i = new Intent(c, RecService.class);
        // From API 26 startForegroundService requires a prompt startForeground call, which
        // onStartCommand makes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
        return r.name;
    }

    /** قائمة التسجيلات (جديد أولاً) مع حالة «جارٍ». */
    static JSONArray list(Context c) {
        JSONArray a = new JSONArray();
        try {
            File[] fs = Recorder.dir(c).listFiles();
            if (fs == null) return a;
            // Sorts by descending lastModified so the newest file comes first.
            Arrays.sort(fs, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
            for (File f : fs) {
                JSONObject o = new JSONObject();
                Recorder act = Recorder.ACTIVE.get(f.getName());
                o.put("name", f.getName()); o.put("size", f.length());
                o.put("time", f.lastModified()); o.put("active", act != null);
                // An endAt of Long.MAX_VALUE is reported as 0 in "until".
                if (act != null) o.put("until", act.endAt == Long.MAX_VALUE ? 0 : act.endAt);
                a.put(o);
            }
        } catch (Exception e) {}
        return a;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent it, int f, int s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("rec", "التسجيل", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Id 77 is shared with the watcher's notify calls, so each update replaces the same
        // notification.
        startForeground(77, note("بسجّل..."));
        if (watcher == null) {
            watcher = new Thread(() -> {
                try {
                    while (!Recorder.ACTIVE.isEmpty()) {
                        // Sums bytes across all active recorders; integer division by 1048576
                        // gives whole megabytes, so 5000000 bytes shows as 4 MB.
                        long total = 0; for (Recorder r : Recorder.ACTIVE.values()) total += r.bytes;
                        getSystemService(NotificationManager.class).notify(77,
                            note("بسجّل " + Recorder.ACTIVE.size() + " قناة · " + (total / 1048576) + " MB"));
                        Thread.sleep(3000);
                    }
                } catch (Exception e) { /* أُوقف */ }
                stopForeground(true);
                stopSelf();
            });
            watcher.start();
        }
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    private Notification note(String t) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "rec") : new Notification.Builder(this);
        return b.setContentTitle("إشارة").setContentText(t)
            .setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).build();
    }
}
