/*
 * Lets the WebView run a downloaded replacement for the bundled index.html, tied to the installed
 * versionCode and guarded by a rollback flag. load sets trying before showing the stored copy and
 * clears it once the page's script defines ACCT as an object. If the app returns with trying still
 * set, the copy is deleted and its number is recorded as bad. check then fetches the manifest on a
 * background thread and, when it offers a newer verified copy for this exact build, stores it for
 * the next load.
 */
package com.zalvarex.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class Hot {
    static final String URL = "https://updates.example/iptv/version.json";

    static int bundled(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return -1;
        }
    }

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("hot", Context.MODE_PRIVATE);
    }

    static File file(Context c) {
        return new File(c.getFilesDir(), "hot-index.html");
    }

    static String read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (true) {
            int n = in.read(buf);
            // Stops at end of stream, where read returns -1.
            if (n <= 0) {
                break;
            }
            bo.write(buf, 0, n);
        }
        in.close();
        return bo.toString("UTF-8");
    }

    static String sha(byte[] b) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] h = md.digest(b);
        StringBuilder s = new StringBuilder();
        for (byte x : h) {
            // Two lowercase hex digits per byte, giving 64 characters that check compares
            // case-insensitively.
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    public static void load(final Activity a, final WebView w) {
        boolean use = false;
        String html = null;
        SharedPreferences sp = sp(a);
        try {
            // A stored copy counts only when it was saved for the currently installed versionCode,
            // so after an app update the bundled page is used.
            if (sp.getInt("base", -1) == bundled(a) && file(a).exists()) {
                if (sp.getBoolean("trying", false)) {
                    // the last hot copy never confirmed a good start: drop it and mark its number as bad
                    sp.edit().putBoolean("trying", false).putInt("bad", sp.getInt("n", 0)).putInt("n", 0).remove("base").apply();
                    file(a).delete();
                } else {
                    html = read(file(a));
                    // Copies of 1000 characters or fewer are ignored and the bundled page is used.
                    use = html.length() > 1000;
                }
            }
        } catch (Throwable e) {
        }
        if (use) {
            // Set before loading, so if the check below never clears it, the next launch drops
            // this copy.
            sp.edit().putBoolean("trying", true).apply();
            // The asset base URL makes relative links in the stored page resolve against the
            // bundled assets.
            w.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
            Handler h = new Handler(Looper.getMainLooper());
            // clear the flag once the page's script has come up
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        w.evaluateJavascript("(typeof ACCT)", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String v) {
                                // evaluateJavascript hands back the JSON-encoded result, such as
                                // "object" with its quotes, hence contains rather than equals.
                                if (v != null && v.contains("object")) {
                                    sp(a).edit().putBoolean("trying", false).apply();
                                }
                            }
                        });
                    } catch (Throwable e) {
                    }
                }
            }, 7000L);
        } else {
            w.loadUrl("file:///android_asset/index.html");
        }
        // Runs after either page choice, so a copy fetched now is used only on a later load.
        check(a);
    }

    static void check(final Activity a) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = sp(a);
                    // The timestamp query parameter gives each request a distinct URL.
                    HttpURLConnection c = (HttpURLConnection) new URL(URL + "?x=" + System.currentTimeMillis()).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    InputStream in = c.getInputStream();
                    byte[] buf = new byte[8192];
                    while (true) {
                        int n = in.read(buf);
                        if (n <= 0) {
                            break;
                        }
                        bo.write(buf, 0, n);
                    }
                    in.close();
                    JSONObject h = new JSONObject(bo.toString("UTF-8")).optJSONObject("hot");
                    if (h == null) {
                        return;
                    }
                    int base = h.optInt("base", -2);
                    int num = h.optInt("n", 0);
                    if (base != bundled(a)) {
                        return;
                    }
                    // Example: a stored base 37 and n 3 against a manifest base 37 and n 4
                    // proceeds unless 4 is recorded as bad; a stored copy for another base counts
                    // as n 0.
                    int have = sp.getInt("base", -1) == base ? sp.getInt("n", 0) : 0;
                    if (num <= have || num == sp.getInt("bad", -1)) {
                        return;
                    }
                    HttpURLConnection c2 = (HttpURLConnection) new URL(h.getString("url") + "?n=" + num + "&x=" + System.currentTimeMillis()).openConnection();
                    c2.setConnectTimeout(10000);
                    c2.setReadTimeout(20000);
                    ByteArrayOutputStream bo2 = new ByteArrayOutputStream();
                    InputStream in2 = c2.getInputStream();
                    while (true) {
                        int n = in2.read(buf);
                        if (n <= 0) {
                            break;
                        }
                        bo2.write(buf, 0, n);
                    }
                    in2.close();
                    byte[] data = bo2.toByteArray();
                    // Rejects data whose SHA-256 differs from the manifest's sha256 or that is
                    // under 1000 bytes.
                    if (!sha(data).equalsIgnoreCase(h.getString("sha256")) || data.length < 1000) {
                        return;
                    }
                    // write to a temp file first, then swap it in
                    File tmp = new File(a.getFilesDir(), "hot-index.tmp");
                    FileOutputStream fo = new FileOutputStream(tmp);
                    fo.write(data);
                    fo.close();
                    File dst = file(a);
                    dst.delete();
                    // Preferences change only after a successful rename, and clearing trying lets
                    // the new copy be tried on the next load.
                    if (tmp.renameTo(dst)) {
                        sp.edit().putInt("base", base).putInt("n", num).putBoolean("trying", false).apply();
                    }
                } catch (Throwable e) {
                }
            }
        }).start();
    }
}
