/*
 * Keeps favorites as one string set of content keys under the single preference "k"; isFav checks
 * membership and toggle flips one key.
 */
package com.zalvarex.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Stores favorited items by content key. */
public class FavoritesStore {

    private static final String PREF = "favs_v1";
    private final SharedPreferences sp;

    public FavoritesStore(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public boolean isFav(String key) {
        return sp.getStringSet("k", new HashSet<>()).contains(key);
    }

    /** Toggle and return the new state. */
    public boolean toggle(String key) {
        // The set SharedPreferences returns is copied before editing, since that instance is not
        // to be modified, and the whole new set is written back.
        Set<String> set = new HashSet<>(sp.getStringSet("k", new HashSet<>()));
        boolean now;
        if (set.contains(key)) { set.remove(key); now = false; }
        else { set.add(key); now = true; }
        sp.edit().putStringSet("k", set).apply();
        return now;
    }
}
