package com.zalvarex.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * تحميل الأفلام "صح":
 *  - قابل للكمّل بعد القفل/الإغلاق (Range resume)
 *  - يكتب مباشرة في مجلد Movies/IPTV عبر MediaStore (يظهر في الجاليري)
 *  - وضع واي-فاي فقط اختياري
 *  - يفك HLS (أفضل بديل) — وبيفشّل بوضوح لو الفيديو مشفّر أو بث مباشر
 */
final class Dl {

    /** خطأ نهائي لازم يوقّف أي إعادة محاولة */
    static final class Fatal extends Exception {
        /**
         * Used for conditions a retry cannot change, such as a refused HTTP code, an HTML reply,
         * no space, or an encrypted or live stream; run rethrows it at once without counting it as
         * a failure.
         */
        Fatal(String m) { super(m); }
    }

    // ===== مدير التحميلات =====
    static final Map<String, Dl> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Two worker threads, so at most two downloads transfer at a time; later launches wait in the
     * executor queue with running still false, which list reports as "queued".
     */
    static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Guards every read-modify-write of dl.json; Java monitors are reentrant, so update can call
     * load and save while already holding it.
     */
    static final Object LOCK = new Object();

    final String id, title, url, ext;
    final Context ctx;
    /**
     * Set from other threads by stop and delete; the retry loop and both copy loops check it
     * between reads.
     */
    volatile boolean stop;
    /**
     * Written by the worker and read by list for progress; a total of 0 means the length is
     * unknown.
     */
    volatile long bytes, total;
    /**
     * Holds the latest retry message while running and the final failure message, which run
     * persists in its finally block.
     */
    volatile String error = "";
    volatile boolean running;

    Dl(Context c, String id, String t, String u, String e) {
        // Keeps the application context, since the task can outlive whatever screen started it.
        ctx = c.getApplicationContext();
        this.id = id; title = t; url = u; ext = e;
    }

    // ===== التخزين =====
    static File dir(Context c) {
        // Falls back to internal storage when getExternalFilesDir returns null, which happens when
        // shared storage is unavailable.
        File b = c.getExternalFilesDir(null) != null ? c.getExternalFilesDir(null) : c.getFilesDir();
        File d = new File(b, "dl");
        d.mkdirs();
        return d;
    }

    static File index(Context c) { return new File(c.getFilesDir(), "dl.json"); }

    /**
     * A missing or unparsable dl.json yields an empty array, so no setup is needed before the
     * first add.
     */
    static JSONArray load(Context c) {
        synchronized (LOCK) {
            try (FileInputStream in = new FileInputStream(index(c))) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] x = new byte[8192]; int n;
                while ((n = in.read(x)) > 0) b.write(x, 0, n);
                return new JSONArray(b.toString("UTF-8"));
            } catch (Exception e) { return new JSONArray(); }
        }
    }

    /**
     * Rewrites the whole file, and write errors are swallowed, so a failed save loses that change
     * without telling the caller.
     */
    static void save(Context c, JSONArray a) {
        synchronized (LOCK) {
            try (FileOutputStream o = new FileOutputStream(index(c))) {
                o.write(a.toString().getBytes("UTF-8"));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Linear scan where the first match wins; it returns the live object inside a, so edits to it
     * are saved when a is saved.
     */
    static JSONObject find(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /**
     * Load, edit and save all happen under LOCK so two workers updating different records do not
     * overwrite each other's changes; an unknown id saves nothing.
     */
    static void update(Context c, String id, String k, Object v) {
        synchronized (LOCK) {
            JSONArray a = load(c);
            JSONObject o = find(a, id);
            if (o != null) { try { o.put(k, v); } catch (Exception ignored) {} save(c, a); }
        }
    }

    static boolean wifiOnly(Context c) {
        // Wi-Fi-only is off until setWifiOnly turns it on.
        return c.getSharedPreferences("dl", Context.MODE_PRIVATE).getBoolean("wifi", false);
    }

    static void setWifiOnly(Context c, boolean v) {
        c.getSharedPreferences("dl", Context.MODE_PRIVATE).edit().putBoolean("wifi", v).apply();
    }

    // ===== إضافة/إيقاف/حذف/قائمة =====

    static String guessExt(String url) {
        String u = url.toLowerCase();
        // The same test as run's HLS choice, before the query is cut, so a query's "mpegurl" counts.
        if (u.contains(".m3u8") || u.contains("mpegurl"))  return "ts";
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        for (String e : new String[]{"mkv","avi","mov","m4v","webm","ts","mp4"})
            if (u.endsWith("." + e)) return e;
        return "mp4";
    }

    /** يرجّع "" لو تمت الإضافة، أو سبب العطل. */
    static String add(Context c, String title, String url) {
        // A null URL becomes empty, which then fails the scheme check below.
        String u = url == null ? "" : url.trim();
        String l = u.toLowerCase();
        if (!(l.startsWith("http://") || l.startsWith("https://") || l.startsWith("stalker://")))
            return "اللينك لازم يبدأ بـ http أو https";
        if (title == null || title.trim().isEmpty()) {
            String n = u; int q = n.indexOf('?'); if (q > 0) n = n.substring(0, q);
            n = n.substring(n.lastIndexOf('/') + 1);
            try { n = java.net.URLDecoder.decode(n, "UTF-8"); } catch (Exception ignored) {}
            // The d > 0 test keeps a name that starts with its only dot, such as ".mkv", whole.
            int d = n.lastIndexOf('.'); if (d > 0) n = n.substring(0, d);
            title = n.isEmpty() ? "video" : n;
        }
        // The id is the current milliseconds in base 36 followed by a random number below 1295 in
        // base 36, so two adds in the same millisecond will usually still differ.
        String id = Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 1295), 36);
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            // The title is cleaned because finish uses it as the saved file name.
            o.put("title", safe(title));
            o.put("url", u);
            o.put("ext", guessExt(u));
            o.put("state", "queued");
            o.put("time", System.currentTimeMillis());
        } catch (Exception ignored) {}
        synchronized (LOCK) {
            JSONArray a = load(c);
            // The new record goes first, so the stored list stays newest-first.
            JSONArray n = new JSONArray(); n.put(o);
            for (int i = 0; i < a.length(); i++) n.put(a.opt(i));
            save(c, n);
        }
        launch(c, o);
        return "";
    }

    static void launch(Context c, JSONObject o) {
        // Records without an ext get "mp4", matching the guessExt default.
        Dl d = new Dl(c, o.optString("id"), o.optString("title"),
                o.optString("url"), o.optString("ext", "mp4"));
        // A second resume or tap for an id that is already registered returns here, so two workers
        // never write the same .part file.
        if (ACTIVE.putIfAbsent(d.id, d) != null) return; // بالفعل شغّال
        // Resetting state and clearing the old error makes a relaunched failed download show as
        // queued with no stale message.
        update(c, d.id, "state", "queued");
        update(c, d.id, "error", "");
        DlService.begin(c);
        POOL.execute(d::run);
    }

    static String resume(Context c, String id) {
        JSONObject o = find(load(c), id);
        if (o == null) return "مش لاقيه";
        // A finished download returns success without relaunching, so the file is never fetched
        // twice.
        if ("done".equals(o.optString("state"))) return "";
        launch(c, o);
        return "";
    }

    /**
     * Only flags the worker; it notices at its next read or loop turn, and run's finally block
     * then marks the record "paused".
     */
    static void stop(String id) {
        Dl d = ACTIVE.get(id);
        if (d != null) d.stop = true;
    }

    static void delete(Context c, String id) {
        Dl d = ACTIVE.get(id);
        if (d != null) d.stop = true;
        // Load, filter and save under LOCK, like update, so a worker's save in between is kept.
        synchronized (LOCK) {
            JSONArray a = load(c);
            JSONObject o = find(a, id);
            if (o == null) return;
            try {
                String uri = o.optString("uri");
                if (uri.startsWith("content://")) c.getContentResolver().delete(Uri.parse(uri), null, null);
                else if (!uri.isEmpty()) new File(uri.replaceFirst("^file://", "")).delete();
            } catch (Throwable ignored) {}
            new File(dir(c), id + ".part").delete();
            JSONArray n = new JSONArray();
            // Identity comparison is enough because o was taken from this same array a.
            for (int i = 0; i < a.length(); i++) if (a.opt(i) != o) n.put(a.opt(i));
            save(c, n);
        }
    }

    /**
     * Builds a display view and never saves it, so the state and byte values set here exist only
     * in the returned array.
     */
    static JSONArray list(Context c) {
        JSONArray a = load(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            try {
                Dl d = ACTIVE.get(o.optString("id"));
                if (d != null) {
                    // A registered Dl that is not yet running is still waiting in the pool queue.
                    o.put("state", d.running ? "active" : "queued");
                    o.put("bytes", d.bytes); o.put("total", d.total); o.put("error", d.error);
                } else {
                    // A stored queued or active state with no live Dl means no worker holds it any
                    // more, for example after the process restarted, so it is shown as paused.
                    if ("queued".equals(o.optString("state")) || "active".equals(o.optString("state")))
                        o.put("state", "paused");
                    // For an unfinished download, progress comes from the size of the .part file
                    // on disk.
                    if (!"done".equals(o.optString("state")))
                        o.put("bytes", new File(dir(c), o.optString("id") + ".part").length());
                }
                // The source URL is removed, so list output never carries the link.
                o.remove("url");
            } catch (Exception ignored) {}
        }
        return a;
    }

    /**
     * Wi-Fi and Ethernet both count; no connected network returns false, and any failure while
     * reading network state counts as Wi-Fi.
     */
    static boolean onWifi(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo n = cm.getActiveNetworkInfo();
            if (n == null || !n.isConnected()) return false;
            return n.getType() == ConnectivityManager.TYPE_WIFI
                    || n.getType() == ConnectivityManager.TYPE_ETHERNET;
        } catch (Throwable t) { return true; }
    }

    // ===== التحميل =====

    void run() {
        running = true;
        update(ctx, id, "state", "active");
        File part = new File(dir(ctx), id + ".part");
        String result = "ok";
        try {
            // Checked once before the loop; the plain Exception goes to the outer catch, so the
            // record ends as "error" with this message.
            if (wifiOnly(ctx) && !onWifi(ctx)) throw new Exception("مستني اتصال واي فاي (إعداد: واي فاي بس)");
            // The counter is never reset, so it counts all failures of this run, not consecutive
            // ones.
            int fails = 0;
            // حلقة إعادة المحاولة — بعد عطل شبكة بنكمّل من مكاننا (نفس الـ .part)
            while (!stop) {
                try {
                    String u = url;
                    // A stalker link is resolved again on every attempt, not cached.
                    if (u.startsWith("stalker://")) u = Stalker.resolve(u);
                    String l = u.toLowerCase();
                    // "m3u8" or "mpegurl" anywhere in the link selects the HLS path; everything
                    // else is fetched as one file.
                    if (l.contains(".m3u8") || l.contains("mpegurl")) hls(u, part); else direct(u, part);
                    break;
                } catch (Fatal f) {
                    throw f; // مفيش إعادة محاولة لأخطاء نهائية
                } catch (IOException | RuntimeException e) {
                    // The seventh failure is rethrown; the delays grow 2.5 s, 5 s up to 15 s,
                    // about 52.5 s in all, and direct resumes from the .part length after each
                    // one.
                    if (++fails > 6) throw e;
                    error = "إعادة محاولة " + fails + ": " + e.getMessage();
                    Thread.sleep(2500L * fails);
                    if (wifiOnly(ctx) && !onWifi(ctx)) throw new Exception("اتقطع الواي فاي");
                } catch (Exception e) {
                    if (++fails > 6) throw e;
                    error = "إعادة محاولة " + fails + ": " + e.getMessage();
                    Thread.sleep(2500L * fails);
                }
            }
            // A stop during transfer skips finish and leaves the .part file on disk for a later
            // resume.
            if (!stop) finish(part);
        } catch (Throwable e) {
            result = "error";
            // Falls back to the exception's own text when it has no message.
            error = String.valueOf(e.getMessage() == null ? e : e.getMessage());
        } finally {
            running = false;
            // Removing the entry first lets a later launch for this id register again.
            ACTIVE.remove(id);
            // A stopped download that did not reach "done" becomes "paused"; a success keeps the
            // "done" that finish already wrote.
            if (stop && !"done".equals(stateNow())) update(ctx, id, "state", "paused");
            else if ("error".equals(result)) { update(ctx, id, "state", "error"); update(ctx, id, "error", error); }
        }
    }

    /**
     * Reads the state from disk, because finish may have written "done" before the stop flag was
     * noticed.
     */
    String stateNow() {
        JSONObject o = find(load(ctx), id);
        return o == null ? "" : o.optString("state");
    }

    /** يجهّز اتصال: connect/read timeout + Range + User-Agent الشبكة */
    HttpURLConnection open(String u, long from) throws Exception {
        // The caller must disconnect; a positive from sends "Range: bytes=from-", so from = 1000
        // asks for everything after the first 1000 bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", Net.UA);
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        c.setInstanceFollowRedirects(true);
        return c;
    }

    /**
     * A need of 0 or less means the size is unknown and skips the check; otherwise 100 MB must
     * remain spare, so needing 500 MB requires 600 MB free.
     */
    void checkSpace(long need) throws Fatal {
        try {
            long free = dir(ctx).getUsableSpace();
            if (need > 0 && free < need + 100L * 1024 * 1024)
                throw new Fatal("مفيش مساحة كفاية (محتاج " + (need / (1024 * 1024)) + " MB)");
        } catch (Fatal f) { throw f; } catch (Throwable ignored) {}
    }

    void direct(String u, File part) throws Exception {
        // The existing .part length is the resume point.
        long have = part.exists() ? part.length() : 0;
        HttpURLConnection c = open(u, have);
        int code = c.getResponseCode();
        // A 416 reply to a range request with bytes already saved is treated as complete, and
        // returning normally leads run into finish.
        if (code == 416 && have > 0) { c.disconnect(); bytes = have; return; } // كان خلص كله فعلاً
        if (code >= 400) {
            c.disconnect();
            // These codes end the download at once; any other code of 400 or more is an
            // IOException and gets retried.
            if (code == 401 || code == 403 || code == 404 || code == 458 || code == 884)
                throw new Fatal("السيرفر رفض التحميل (HTTP " + code + ")");
            throw new IOException("HTTP " + code);
        }
        // String.valueOf turns a missing content type into the text "null", so the checks below
        // cannot throw.
        String ct = String.valueOf(c.getContentType()).toLowerCase();
        // صفحة HTML/JSON = مش فيديو
        if (ct.contains("text/html") || ct.contains("application/json")) {
            c.disconnect();
            throw new Fatal("السيرفر رجّع صفحة مش فيديو. اللينك ممكن يكون منتهي أو محتاج تسجيل دخول.");
        }
        boolean resumed = code == 206;
        // A 200 reply to a range request carries the whole file again, so the resume point resets
        // and the file is truncated below.
        if (!resumed) have = 0; // السيرفر ما دعمش Range → ابدأ من أول
        long len = c.getContentLengthLong();
        // Resuming 300 MB with a 206 and a Content-Length of 700 MB gives a total of 1000 MB, and
        // checkSpace asks for 700 MB; with no length, total is 0 and the check is skipped.
        total = len > 0 ? (len + have) : 0;
        checkSpace(total - have);
        bytes = have;
        try (InputStream in = c.getInputStream();
             RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            if (!resumed) out.setLength(0);
            out.seek(have);
            byte[] buf = new byte[65536];
            int n; long lastCheck = 0;
            while (!stop && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                bytes += n;
                // The Wi-Fi check runs after each roughly 8 MB written; its IOException returns to
                // run's retry loop, which checks again and gives up if Wi-Fi is still down.
                if (bytes - lastCheck > 8 * 1024 * 1024) { // كل 8 ميجا تحقّق من الواي فاي
                    lastCheck = bytes;
                    if (wifiOnly(ctx) && !onWifi(ctx)) throw new IOException("اتقطع الواي فاي");
                }
            }
            // A short body with a known total becomes an IOException, so the retry resumes from
            // the .part length.
            if (!stop && total > 0 && bytes < total) throw new IOException("التحميل اتقطع في النص");
        } finally { c.disconnect(); }
    }

    // ===== HLS =====

    String text(String u) throws Exception {
        // Reads the whole body into memory and decodes it as UTF-8; the connection is always
        // disconnected.
        HttpURLConnection c = open(u, 0);
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] x = new byte[8192]; int n;
            while ((n = in.read(x)) > 0) b.write(x, 0, n);
            return b.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    void hls(String u, File part) throws Exception {
        String pl = u;
        String t = text(pl);
        // لو ماستر بلاي ليست: خد أعلى جودة (أكبر BANDWIDTH)
        for (int hop = 0; hop < 3 && t.contains("#EXT-X-STREAM-INF"); hop++) {
            String best = null; long bw = -1;
            String[] ls = t.split("\\r?\\n");
            // Stops one line early because a variant's URI is on the line after its tag.
            for (int i = 0; i < ls.length - 1; i++) {
                if (!ls[i].startsWith("#EXT-X-STREAM-INF")) continue;
                long b = 0;
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("BANDWIDTH=(\\d+)").matcher(ls[i]);
                // A tag with no BANDWIDTH counts as 0, which still beats the starting -1; on a tie
                // the first variant is kept.
                if (m.find()) b = Long.parseLong(m.group(1));
                if (b > bw) { bw = b; best = ls[i + 1].trim(); }
            }
            if (best == null) break;
            pl = new URL(new URL(pl), best).toString();
            t = text(pl);
        }
        // مشفّر؟
        if (t.matches("(?s).*#EXT-X-KEY:[^\\n]*METHOD=(?!NONE).*"))
            throw new Fatal("الفيديو ده مشفّر. التطبيق ما بيفكش التشفير.");
        if (!t.contains("#EXT-X-ENDLIST")) // مفيش ENDLIST = بث مباشر (لايف) — مينفعش نحوّله لفيلم
            throw new Fatal("ده بث مباشر مش فيلم. استخدم زرار التسجيل بدل التحميل.");
        List<String> segs = new ArrayList<>();
        for (String l : t.split("\\r?\\n")) {
            l = l.trim();
            // Blank lines and lines starting with "#" are skipped; every other line is a segment
            // URI resolved against the media playlist.
            if (l.isEmpty() || l.startsWith("#")) continue;
            segs.add(new URL(new URL(pl), l).toString());
        }
        if (segs.isEmpty()) throw new Fatal("مفيش أجزاء في القائمة");
        // The size is unknown until download, so a fixed 512 MB is required, which means 612 MB
        // free once the margin is added.
        checkSpace(512L * 1024 * 1024);
        total = 0; bytes = 0; // نسبة تقريبية من عدد الأجزاء
        // Opens with append false, so HLS never resumes; every attempt rewrites the .part from the
        // first segment.
        try (OutputStream out = new FileOutputStream(part, false)) {
            int idx = 0;
            for (String s : segs) {
                // Returning leaves a partial .part; run sees stop and skips finish.
                if (stop) return;
                int tries = 0;
                while (true) {
                    long before = bytes;
                    try {
                        HttpURLConnection c = open(s, 0);
                        int code = c.getResponseCode();
                        if (code >= 400) {
                            c.disconnect();
                            throw new IOException("HTTP " + code);
                        }
                        try (InputStream in = c.getInputStream()) {
                            byte[] buf = new byte[65536];
                            // Each segment is buffered in memory and written only when complete,
                            // so a failed segment adds nothing to the file.
                            java.io.ByteArrayOutputStream seg = new java.io.ByteArrayOutputStream();
                            int n;
                            while (!stop && (n = in.read(buf)) > 0) seg.write(buf, 0, n);
                            if (!stop) {
                                seg.writeTo(out);
                                bytes += seg.size();
                            }
                        } finally { c.disconnect(); }
                        if (stop) return;
                        // Estimates the total from the average segment: 30 MB after 3 of 10
                        // segments gives 100 MB.
                        total = bytes * segs.size() / (++idx);
                        break;
                    } catch (IOException e) {
                        // A segment gets four retries at 1.5 s, 3 s, 4.5 s and 6 s; the fifth
                        // failure goes to run, which restarts the whole playlist.
                        bytes = before; // ارسقط الجزء ده
                        if (++tries > 4) throw e;
                        Thread.sleep(1500L * tries);
                    }
                }
            }
            // Once every segment is written, the real size replaces the estimate.
            total = bytes;
        }
    }

    // ===== الحفظ في الجاليري =====

    void finish(File part) throws Exception {
        // An empty or missing .part is fatal, so no empty file is ever published.
        if (!part.exists() || part.length() == 0) throw new Fatal("الملف اتحمّل فاضي");
        String name = title + "." + ext;
        String uri;
        // IS_PENDING 1 keeps the new video hidden while it is copied; setting it back to 0
        // afterwards makes it visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Video.Media.MIME_TYPE, mime(ext));
            v.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/IPTV");
            v.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri u = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new Fatal("مقدرتش أحفظ في مجلد الأفلام");
            try (InputStream in = new FileInputStream(part);
                 OutputStream out = ctx.getContentResolver().openOutputStream(u)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            } catch (Exception e) {
                // A failed copy drops the hidden entry, so a retry leaves no orphan behind.
                ctx.getContentResolver().delete(u, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Video.Media.IS_PENDING, 0);
            ctx.getContentResolver().update(u, done, null, null);
            // The .part is deleted only after the copy and the publish update succeed.
            part.delete();
            uri = u.toString();
        } else {
            // On older versions the file is renamed within the app's own dl folder.
            File f = new File(dir(ctx), name);
            if (!part.renameTo(f)) throw new Fatal("مقدرتش أحفظ الملف");
            uri = Uri.fromFile(f).toString();
        }
        update(ctx, id, "uri", uri);
        // The size recorded is the byte counter, which is the full length for both direct and HLS
        // downloads.
        update(ctx, id, "size", bytes);
        // "done" is written last, so stateNow and resume see it only after uri and size are
        // stored.
        update(ctx, id, "state", "done");
    }

    /**
     * Any other extension, including mp4 and m4v, maps to video/mp4.
     */
    static String mime(String ext) {
        switch (ext) {
            case "mkv":  return "video/x-matroska";
            case "avi":  return "video/x-msvideo";
            case "mov":  return "video/quicktime";
            case "webm": return "video/webm";
            case "ts":   return "video/mp2t";
            default:     return "video/mp4";
        }
    }

    /** يشيل الأحرف اللي بتلخبط أسماء الملفات. */
    static String safe(String s) {
        // Each run of slashes, backslashes, colon, *, ?, quote, <, >, | or control characters
        // becomes one underscore, so "a/b:c" becomes "a_b_c"; the result is cut to 80 characters
        // and falls back to "video" when empty.
        String r = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_").trim();
        if (r.length() > 80) r = r.substring(0, 80);
        return r.isEmpty() ? "video" : r;
    }
}
