/*
 * Keeps, per source type, the id of the source the user picked, and resolves it back to a Source
 * from SourceRepo. When nothing valid is stored it falls back to the first saved source of that
 * type.
 */
package com.zalvarex.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Remembers which Source the user selected for each type.
 */
public final class ActiveSource {
    private static final String PREF = "active_src_v1";

    private ActiveSource() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void set(Context c, String type, String sourceId) {
        sp(c).edit().putString(type, sourceId).apply();
    }

    /** The selected source for {@code type}; falls back to the first of that type. */
    public static Source get(Context c, String type) {
        List<Source> all = new SourceRepo(c).byType(type);
        if (all.isEmpty()) return null;
        // The type string itself is the preference key, so each type holds one selection; an id
        // whose source was deleted matches nothing and falls through to the first entry.
        String id = sp(c).getString(type, null);
        if (id != null) {
            for (Source s : all) if (s.id.equals(id)) return s;
        }
        return all.get(0);
    }

    /** Selected channels source: xtream first, otherwise m3u. */
    public static Source firstAnyChannelSource(Context c) {
        Source x = get(c, Source.XTREAM);
        // An xtream source wins whenever one exists, even if an m3u source was also chosen.
        return x != null ? x : get(c, Source.M3U);
    }
}
