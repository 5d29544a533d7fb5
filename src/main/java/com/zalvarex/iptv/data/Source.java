/*
 * Holds one saved source and converts it to and from the JSON object SourceRepo stores, under
 * short keys such as "user", "pass", "feed" and "added". The password field holds plain text in
 * memory; it is encrypted only inside toJson and decrypted in fromJson.
 */
package com.zalvarex.iptv.data;

import org.json.JSONException;
import org.json.JSONObject;

/** One saved source. type is xtream | m3u | podcast. */
public class Source {
    public static final String XTREAM = "xtream";
    public static final String M3U = "m3u";
    public static final String PODCAST = "podcast";

    public String id;          // unique
    public String type;        // xtream | m3u | podcast
    public String name;        // display name
    public String server;
    public String username;
    public String password;    // stored encrypted via SecureStore
    public String feedUrl;
    public long addedAt;

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", type);
        o.put("name", name);
        // Null strings are written as "", and optString gives "" for absent keys, so after a round
        // trip these fields are never null.
        o.put("server", server == null ? "" : server);
        o.put("user", username == null ? "" : username);
        o.put("pass", SecureStore.encrypt(password == null ? "" : password));
        o.put("feed", feedUrl == null ? "" : feedUrl);
        o.put("added", addedAt);
        return o;
    }

    public static Source fromJson(JSONObject o) {
        Source s = new Source();
        s.id = o.optString("id");
        s.type = o.optString("type");
        s.name = o.optString("name");
        s.server = o.optString("server");
        s.username = o.optString("user");
        // A password that cannot be decrypted comes back as "", not as an error.
        s.password = SecureStore.decrypt(o.optString("pass"));
        s.feedUrl = o.optString("feed");
        s.addedAt = o.optLong("added");
        return s;
    }

    /** Arabic label for the source type. */
    public String typeLabel() {
        if (XTREAM.equals(type)) return "اشتراك Xtream";
        if (M3U.equals(type)) return "قائمة M3U";
        // Any type other than xtream or m3u, including an empty one, gets this podcast label.
        return "بودكاست RSS";
    }
}
