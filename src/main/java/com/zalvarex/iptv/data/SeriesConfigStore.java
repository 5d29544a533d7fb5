/*
 * Stores playback settings per series under keys built as seriesKey plus ":" plus a field name.
 * get loads them into a Config and put writes a whole Config back in one edit. Unsaved fields read
 * as 0 for the intro and outro times and true for every toggle, so a new series starts with all
 * automatic features on.
 */
package com.zalvarex.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-series playback settings: intro/outro timings
 * plus per-series Auto-next / Auto-skip-intro / Auto-skip-outro / Resume toggles.
 */
public class SeriesConfigStore {

    private static final String PREF = "series_cfg_v1";

    /** One series' full playback config. */
    public static class Config {
        public long introMs;
        public long outroMs;
        public boolean autoSkipIntro = true;
        public boolean autoSkipOutro = true;
        public boolean autoNext = true;
        public boolean resume = true;

        /**
         * Both times at 0 gives false; intro 0 with outro 90000 gives true.
         */
        public boolean hasDurations() { return introMs > 0 || outroMs > 0; }
    }

    private final SharedPreferences sp;

    public SeriesConfigStore(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private String k(String seriesKey, String part) { return seriesKey + ":" + part; }

    public Config get(String seriesKey) {
        Config c = new Config();
        // A null key skips the lookup and returns the defaults.
        if (seriesKey == null) return c;
        c.introMs = sp.getLong(k(seriesKey, "intro"), 0);
        c.outroMs = sp.getLong(k(seriesKey, "outro"), 0);
        c.autoSkipIntro = sp.getBoolean(k(seriesKey, "autoIntro"), true);
        c.autoSkipOutro = sp.getBoolean(k(seriesKey, "autoOutro"), true);
        c.autoNext = sp.getBoolean(k(seriesKey, "autoNext"), true);
        c.resume = sp.getBoolean(k(seriesKey, "resume"), true);
        return c;
    }

    public void put(String seriesKey, Config c) {
        // All six values go into one editor and one apply, so a later get sees them together.
        sp.edit()
                .putLong(k(seriesKey, "intro"), c.introMs)
                .putLong(k(seriesKey, "outro"), c.outroMs)
                .putBoolean(k(seriesKey, "autoIntro"), c.autoSkipIntro)
                .putBoolean(k(seriesKey, "autoOutro"), c.autoSkipOutro)
                .putBoolean(k(seriesKey, "autoNext"), c.autoNext)
                .putBoolean(k(seriesKey, "resume"), c.resume)
                .apply();
    }
}
