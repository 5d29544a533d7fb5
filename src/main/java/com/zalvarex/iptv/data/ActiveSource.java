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
    private static final String CHANNELS = "channels";

    private ActiveSource() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void set(Context c, String type, String sourceId) {
        SharedPreferences.Editor e = sp(c).edit().putString(type, sourceId);
        // The channels screen shows the channel source picked last, of either type.
        if (Source.XTREAM.equals(type) || Source.M3U.equals(type)) e.putString(CHANNELS, type);
        e.apply();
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

    /** Selected channels source: of the type picked last (xtream when none was), else of the other type. */
    public static Source firstAnyChannelSource(Context c) {
        String type = sp(c).getString(CHANNELS, Source.XTREAM);
        Source x = get(c, type);
        // The switcher and the M3U import pick an m3u source over an existing xtream one this way.
        return x != null ? x : get(c, Source.XTREAM.equals(type) ? Source.M3U : Source.XTREAM);
    }
}
