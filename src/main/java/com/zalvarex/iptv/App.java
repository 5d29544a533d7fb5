/*
 * The app's shared background pool and its hand-off to the main thread. Screens load with bg and
 * touch their views again through ui; Recorder runs its recordings on the same pool.
 */
package com.zalvarex.iptv;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class App {
    /** Cached threads, so a long recording never holds up a screen's load. */
    public static final ExecutorService POOL = Executors.newCachedThreadPool();

    private App() {}

    /** Runs work off the UI thread. */
    public static void bg(Runnable r) { POOL.execute(r); }

    /** Runs work on the main thread. */
    public static void ui(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
