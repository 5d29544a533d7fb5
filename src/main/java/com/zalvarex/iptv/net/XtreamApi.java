/*
 * Talks to an Xtream Codes server through its player API (player_api.php with username and
 * password) and builds the stream links <server>/live|movie|series/<user>/<pass>/<id>.<ext>. A null
 * category id asks for every category.
 */
package com.zalvarex.iptv.net;

import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.model.Episode;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.model.Show;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class XtreamApi {

    public static class Account {
        public boolean auth;
        public String status;
        public String expDate;
    }

    public static class Category {
        public String id;
        public String name;
    }

    private final Source src;
    private final String server;

    public XtreamApi(Source src) {
        this.src = src;
        this.server = Http.normalizeServer(src.server);
    }

    private String call(String action, String extra) throws Exception {
        String u = server + "/player_api.php?username=" + URLEncoder.encode(src.username, "UTF-8")
                + "&password=" + URLEncoder.encode(src.password, "UTF-8");
        if (action != null) u += "&action=" + action;
        return Http.get(u + extra);
    }

    private static String cat(String categoryId) { return categoryId == null ? "" : "&category_id=" + categoryId; }

    /** The login's user_info; a refused login comes back with auth false. */
    public Account account() throws Exception {
        JSONObject u = new JSONObject(call(null, "")).optJSONObject("user_info");
        Account a = new Account();
        if (u == null) return a;
        a.auth = u.optInt("auth") == 1;
        a.status = u.optString("status");
        String exp = u.optString("exp_date");
        // exp_date is Unix seconds, or null for a login that never expires.
        a.expDate = exp.matches("\\d+")
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(exp) * 1000)) : "";
        return a;
    }

    /** type is live, vod or series. */
    public List<Category> categories(String type) throws Exception {
        JSONArray arr = new JSONArray(call("get_" + type + "_categories", ""));
        List<Category> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Category c = new Category();
            c.id = o.optString("category_id");
            c.name = o.optString("category_name");
            out.add(c);
        }
        return out;
    }

    /** Live channels; group holds the category id. */
    public List<Item> liveStreams(String categoryId) throws Exception {
        return streams("get_live_streams", categoryId, "live", "live");
    }

    public List<Item> movies(String categoryId) throws Exception {
        return streams("get_vod_streams", categoryId, "movie", "movie");
    }

    private List<Item> streams(String action, String categoryId, String kind, String path) throws Exception {
        JSONArray arr = new JSONArray(call(action, cat(categoryId)));
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Item it = new Item();
            it.sourceId = src.id;
            it.kind = kind;
            it.id = o.optString("stream_id");
            it.name = o.optString("name");
            it.logo = o.optString("stream_icon");
            it.group = o.optString("category_id");
            it.ext = "live".equals(kind) ? "ts" : o.optString("container_extension", "mp4");
            it.url = link(path, it.id, it.ext);
            out.add(it);
        }
        return out;
    }

    /** Plot, length, poster, container and link of one movie. */
    public Item movieInfo(String vodId) throws Exception {
        JSONObject o = new JSONObject(call("get_vod_info", "&vod_id=" + vodId));
        JSONObject info = o.optJSONObject("info"), data = o.optJSONObject("movie_data");
        Item it = new Item();
        it.sourceId = src.id;
        it.kind = "movie";
        it.id = vodId;
        if (info != null) {
            it.name = info.optString("name");
            it.plot = info.optString("plot");
            it.logo = info.optString("movie_image");
            it.durationMs = info.optLong("duration_secs") * 1000;
        }
        it.ext = data != null ? data.optString("container_extension", "mp4") : "mp4";
        it.url = link("movie", vodId, it.ext);
        return it;
    }

    public List<Show> seriesList(String categoryId) throws Exception {
        JSONArray arr = new JSONArray(call("get_series", cat(categoryId)));
        List<Show> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Show s = new Show();
            s.sourceId = src.id;
            s.id = o.optString("series_id");
            s.name = o.optString("name");
            s.cover = o.optString("cover");
            s.plot = o.optString("plot");
            out.add(s);
        }
        return out;
    }

    /** Fills show's episodes, season by season, and returns it. */
    public Show seriesInfo(String seriesId, Show show) throws Exception {
        JSONObject o = new JSONObject(call("get_series_info", "&series_id=" + seriesId));
        JSONObject seasons = o.optJSONObject("episodes");
        show.episodes = new ArrayList<>();
        if (seasons == null) return show;
        for (Iterator<String> k = seasons.keys(); k.hasNext(); ) {
            String season = k.next();
            JSONArray eps = seasons.getJSONArray(season);
            for (int i = 0; i < eps.length(); i++) {
                JSONObject e = eps.getJSONObject(i);
                Episode ep = new Episode();
                ep.id = e.optString("id");
                ep.title = e.optString("title");
                ep.season = e.optString("season", season);
                ep.num = e.optInt("episode_num", i + 1);
                ep.ext = e.optString("container_extension", "mp4");
                ep.url = episodeUrl(ep.id, ep.ext);
                JSONObject info = e.optJSONObject("info");
                if (info != null) ep.durationMs = info.optLong("duration_secs") * 1000;
                show.episodes.add(ep);
            }
        }
        return show;
    }

    public String episodeUrl(String id, String ext) { return link("series", id, ext); }

    private String link(String path, String id, String ext) {
        return server + "/" + path + "/" + src.username + "/" + src.password + "/" + id + "." + ext;
    }
}
