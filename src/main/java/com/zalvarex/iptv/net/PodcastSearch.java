/*
 * Searches a podcast directory by name. The directory answers like the public iTunes Search API
 * (results with collectionName, artistName, artwork and feedUrl); its address is the setting
 * `directory`, which the system property podcast.directory overrides.
 */
package com.zalvarex.iptv.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class PodcastSearch {
    public static String directory = System.getProperty("podcast.directory", "https://itunes.apple.com/search");

    public static class Hit {
        public String name;
        public String artist;
        public String artwork;
        public String feedUrl;
    }

    private PodcastSearch() {}

    /** Shows matching query; hits without a feed can't be added and are left out. */
    public static List<Hit> search(String query) throws Exception {
        JSONArray arr = new JSONObject(Http.get(directory + "?media=podcast&term="
                + URLEncoder.encode(query, "UTF-8"))).optJSONArray("results");
        List<Hit> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Hit h = new Hit();
            h.name = o.optString("collectionName");
            h.artist = o.optString("artistName");
            h.artwork = o.optString("artworkUrl600", o.optString("artworkUrl100"));
            h.feedUrl = o.optString("feedUrl");
            if (!h.feedUrl.isEmpty()) out.add(h);
        }
        return out;
    }
}
