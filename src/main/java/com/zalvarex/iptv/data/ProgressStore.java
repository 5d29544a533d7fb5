/*
 * Records, per content key, the resume position, the known duration and when the position was
 * saved, each under its own prefixed key ("p:", "d:", "t:"). Readers return 0 when nothing is
 * stored or the key is null.
 */
package com.zalvarex.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Resume positions: stores where the user stopped watching each content key
 * (supplied by the caller) so re-opening it resumes.
 */
public class ProgressStore {

    private static final String PREF = "progress_v1";
    private static final long MIN_KEEP_MS = 5_000;   // ignore near-start
    private static final long NEAR_END_MS = 20_000;  // ignore near-end (finished)

    private final SharedPreferences sp;

    public ProgressStore(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void save(String contentKey, long positionMs, long durationMs) {
        if (contentKey == null || positionMs < 0) return;
        SharedPreferences.Editor e = sp.edit();
        // The duration is kept whenever it is known, even when the position itself is dropped.
        if (durationMs > 0) e.putLong("d:" + contentKey, durationMs);
        // With duration 60000, position 3000 is under 5000 and position 45000 is past 40000, so
        // both clear the resume point, while 30000 is kept; with duration 0 or less only the
        // near-start rule applies.
        if (positionMs < MIN_KEEP_MS
                || (durationMs > 0 && positionMs > durationMs - NEAR_END_MS)) {
            e.remove("p:" + contentKey);     // not worth resuming
        } else {
            e.putLong("p:" + contentKey, positionMs);
            e.putLong("t:" + contentKey, System.currentTimeMillis());
        }
        e.apply();
    }

    public long position(String contentKey) {
        if (contentKey == null) return 0;
        return sp.getLong("p:" + contentKey, 0);
    }

    public long duration(String contentKey) {
        if (contentKey == null) return 0;
        return sp.getLong("d:" + contentKey, 0);
    }

    public long lastWatched(String contentKey) {
        if (contentKey == null) return 0;
        return sp.getLong("t:" + contentKey, 0);
    }

    public void clear(String contentKey) {
        if (contentKey == null) return;
        // Only the position and its timestamp are removed; the stored duration stays.
        sp.edit().remove("p:" + contentKey).remove("t:" + contentKey).apply();
    }
}
