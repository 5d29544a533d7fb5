/*
 * Records a live stream into a .ts file until a minute deadline passes or the stop flag is set.
 * start names the file from the channel and the current second, registers the recorder in ACTIVE
 * under that file name, and hands run to App.POOL. run picks the HLS playlist loop or a
 * plain byte copy based on the URL text, then removes the entry when it ends. The stop flag and
 * bytes are volatile so other threads can end a recording or read its progress while the pool
 * thread writes.
 */
package com.zalvarex.iptv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// مسجّل: يحفظ البث في ملف .ts لحد ما يخلص الوقت أو يتوقف
final class Recorder {
  /**
   * Holds only recordings whose run has not yet finished, keyed by file name, because run's
   * finally removes the entry; it is concurrent because start and run use different threads.
   */
  static final Map<String, Recorder> ACTIVE = new ConcurrentHashMap<>();
  final File file;
  final String name;
  final String srcUrl;
  final long startedAt;
  final long endAt;          // بلا حدود لو الدقايق صفر أو أقل
  volatile boolean stop;
  /**
   * Running total of bytes written to the file, updated by the recording thread.
   */
  volatile long bytes;
  volatile String error = "";

  Recorder(File f, String url, int min) {
    file = f; name = f.getName(); srcUrl = url;
    startedAt = System.currentTimeMillis();
    // For example, min 30 gives startedAt + 1,800,000 ms; Long.MAX_VALUE makes every deadline
    // check pass, so only stop or failures end the recording.
    endAt = min > 0 ? startedAt + min * 60_000L : Long.MAX_VALUE;
  }

  static File dir(Context c) {
    // Falls back to internal storage when external files dir is null; mkdirs' result is ignored
    // since an existing folder is fine.
    File d = new File(c.getExternalFilesDir(null) != null ? c.getExternalFilesDir(null) : c.getFilesDir(), "rec");
    d.mkdirs(); return d;
  }

  static String safe(String n) {
    // Every run of characters other than letters, digits, underscore and hyphen becomes one
    // underscore, e.g. "Al Jazeera HD!" gives "Al_Jazeera_HD_".
    String s = n.replaceAll("[^\\p{L}\\p{N}_-]+", "_");
    if (s.length() > 40) s = s.substring(0, 40);
    return s.isEmpty() ? "rec" : s;
  }

  static Recorder start(Context c, String channel, String url, int min) {
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    File f = new File(dir(c), safe(channel) + "_" + stamp + ".ts");
    Recorder r = new Recorder(f, url, min);
    // Registered before the task is queued, so the recording is listed even before run starts.
    ACTIVE.put(r.name, r);
    App.POOL.execute(r::run);
    return r;
  }

  /**
   * Any throwable ends the recording and its message goes into error; error may also hold a retry
   * message from a recording that ended normally.
   */
  void run() {
    try {
      String u = srcUrl;
      if (u.startsWith("stalker://")) u = Stalker.resolve(u);
      try (OutputStream out = new FileOutputStream(file)) {
        // Case-insensitive substring test; anything else is treated as a continuous byte stream.
        if (u.toLowerCase().contains(".m3u8") || u.toLowerCase().contains("mpegurl")) hls(u, out);
        else direct(u, out);
      }
    } catch (Throwable t) { error = String.valueOf(t.getMessage() == null ? t : t.getMessage()); }
    finally { ACTIVE.remove(name); }
  }

  HttpURLConnection open(String u) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    // A stalled read throws after 20 s and is counted as a failure by the retry loops.
    c.setConnectTimeout(15000); c.setReadTimeout(20000);
    c.setRequestProperty("User-Agent", Net.UA);
    c.setInstanceFollowRedirects(true);
    return c;
  }

  void direct(String u, OutputStream out) throws Exception {
    int fails = 0;
    while (!stop && System.currentTimeMillis() < endAt && fails < 4) {
      try {
        HttpURLConnection c = open(u);
        // Thrown as a plain Exception, not IOException, so the retry catch skips it and run ends
        // the recording.
        if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
          // fails resets on every successful open, so a server that keeps closing the stream is
          // reconnected every 1.5 s until stop or endAt.
          byte[] b = new byte[32768]; int n; fails = 0;
          while (!stop && System.currentTimeMillis() < endAt && (n = in.read(b)) > 0) {
            out.write(b, 0, n); bytes += n;
          }
        }
        c.disconnect();
        if (!stop) { Thread.sleep(1500); fails++; } else break;
      } catch (IOException e) { fails++; error = "network: " + e.getMessage(); Thread.sleep(2000); }
    }
  }

  /**
   * Reads the whole body as UTF-8 without checking the status code.
   */
  String text(String u) throws Exception {
    HttpURLConnection c = open(u);
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n);
      return bo.toString("UTF-8");
    }
  }

  static String abs(String base, String rel) throws Exception {
    // Resolves rel against base, e.g. "/live/index.m3u8" with "seg1.ts" gives "/live/seg1.ts".
    return new URL(new URL(base), rel).toString();
  }

  // HLS: لف، كل ظهور للبلاي ليست تجلب السيجمنتات الجديدة (dedup) - لايف/EVENT أصلاً رولينج
  void hls(String u, OutputStream out) throws Exception {
    // Absolute URLs of segments already written, so each playlist refresh appends only new ones.
    Set<String> seen = new HashSet<>();
    String list = u; int fails = 0;
    while (!stop && System.currentTimeMillis() < endAt && fails < 5) {
      try {
        String body = text(list);
        String[] ln = body.split("\\r?\\n");
        // Master playlist: switches to the first variant and loops again at once, without
        // sleeping.
        if (body.contains("#EXT-X-STREAM-INF")) { // بليست رئيسية: خذ أول فاريانت
          for (int i = 0; i < ln.length; i++)
            if (ln[i].startsWith("#EXT-X-STREAM-INF") && i + 1 < ln.length) { list = abs(list, ln[i + 1].trim()); break; }
          continue;
        }
        long sleep = 3000;
        for (String l0 : ln) {
          String l = l0.trim();
          if (l.startsWith("#EXT-X-TARGETDURATION:"))
            try { sleep = Math.max(1500, Long.parseLong(l.substring(22).trim()) * 500); } catch (Exception ignore) {}
          if (l.isEmpty()) continue;
          if (l.startsWith("#")) continue;
          String seg = abs(list, l);
          if (!seen.add(seg)) continue;
          HttpURLConnection c = open(seg);
          try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[32768]; int n;
            // Only stop interrupts a segment; a download started before endAt runs to its end.
            while (!stop && (n = in.read(b)) > 0) { out.write(b, 0, n); bytes += n; }
          }
          if (stop) return;
        }
        // An ended playlist has no more segments to wait for.
        if (body.contains("#EXT-X-ENDLIST")) return;
        fails = 0; Thread.sleep(sleep);
      } catch (IOException e) { fails++; error = "network: " + e.getMessage(); Thread.sleep(2000); }
    }
  }
}
