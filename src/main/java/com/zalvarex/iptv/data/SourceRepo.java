/*
 * Keeps every Source as one JSON array string under the preference "list". Each read parses and
 * decrypts the whole list again, and each write rebuilds and replaces the array. Lookups filter
 * the result of all(), while save and delete edit a fresh copy and hand it to persist.
 */
package com.zalvarex.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/** Persists the list of Sources as JSON in SharedPreferences. */
public class SourceRepo {

    private static final String PREF = "sources_v1";
    private final SharedPreferences sp;

    public SourceRepo(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public List<Source> all() {
        List<Source> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(sp.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(Source.fromJson(arr.getJSONObject(i)));
        } catch (Exception ignore) {}
        return out;
    }

    public List<Source> byType(String type) {
        List<Source> out = new ArrayList<>();
        for (Source s : all()) if (type.equals(s.type)) out.add(s);
        return out;
    }

    /** First source of a given type, or null. */
    public Source firstByType(String type) {
        List<Source> l = byType(type);
        return l.isEmpty() ? null : l.get(0);
    }

    public Source byId(String id) {
        for (Source s : all()) if (s.id.equals(id)) return s;
        return null;
    }

    /** Add or update (matched by id). Returns the saved source. */
    public Source save(Source s) {
        // A missing id gets the first 8 characters of a random UUID; an existing id makes the save
        // replace that entry in place, keeping its position.
        if (s.id == null || s.id.isEmpty()) s.id = UUID.randomUUID().toString().substring(0, 8);
        if (s.addedAt == 0) s.addedAt = System.currentTimeMillis();
        List<Source> all = all();
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(s.id)) { all.set(i, s); replaced = true; }
        }
        if (!replaced) all.add(s);
        persist(all);
        return s;
    }

    public void delete(String id) {
        List<Source> all = all();
        // Walking backwards keeps the indexes of unvisited entries stable as items are removed.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        persist(all);
    }

    private void persist(List<Source> all) {
        JSONArray arr = new JSONArray();
        try { for (Source s : all) arr.put(s.toJson()); } catch (Exception ignore) {}
        sp.edit().putString("list", arr.toString()).apply();
    }
}
