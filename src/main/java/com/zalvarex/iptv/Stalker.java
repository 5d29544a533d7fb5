package com.zalvarex.iptv;

import android.util.Base64;

import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Stalker {
    static final String UA = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    /**
     * type is a short code such as "dns", "timeout", "html", "notjson" or "http" followed by the
     * status; connect and arabicErr branch on it, while the message is only display text.
     */
    static class Err extends Exception { final String type; Err(String t,String m){super(m);type=t;} }
    /**
     * token stays null until a handshake returns one; origin is scheme, host and optional port of
     * the endpoint and is used to make relative logo paths absolute.
     */
    static class Session { String endpoint, token, mac, origin, referer, id; }
    /**
     * Keyed by the caller-supplied id; a later successful connect with the same id replaces the
     * earlier session.
     */
    static final Map<String,Session> SESSIONS = new HashMap<>();

    /**
     * Falls back to the unencoded string if encoding throws, so callers always get a value.
     */
    static String enc(String s){ try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
    /**
     * Uppercase hex SHA-256 of the UTF-8 text, 64 characters long; connect uses it as a device id
     * and its first 13 characters as the serial.
     */
    static String sha(String s){
        try { MessageDigest md=MessageDigest.getInstance("SHA-256"); byte[] d=md.digest(s.getBytes("UTF-8"));
              StringBuilder sb=new StringBuilder(); for(byte b:d) sb.append(String.format("%02X",b&0xff)); return sb.toString();
        } catch (Exception e){ return "0"; }
    }

    /**
     * The MAC travels only in the cookie; Authorization is added only when auth is requested and a
     * token exists, so the handshake goes without one.
     */
    static JSONObject headers(Session s, boolean auth) throws Exception {
        JSONObject h = new JSONObject();
        h.put("Cookie", "mac="+s.mac+"; stb_lang=en; timezone=GMT");
        h.put("X-User-Agent", "Model: MAG250; Link: WiFi");
        h.put("Referer", s.referer);
        if (auth && s.token != null) h.put("Authorization", "Bearer "+s.token);
        return h;
    }

    /**
     * Reads Net.request's result as either err/errType or code/body and normalizes every failure
     * into Err: transport errors keep errType (default "other"), status 400 and above becomes e.g.
     * "http403", a blank body "empty", a body starting with "<" "html", and an unparseable one
     * "notjson".
     */
    static JSONObject call(Session s, String query, boolean auth) throws Err {
        String body;
        try {
            JSONObject r = Net.request(s.endpoint+"?"+query+"&JsHttpRequest=1-xml", "GET",
                    headers(s,auth), UA, 20000, 30_000_000, true);
            if (r.has("err")) throw new Err(r.optString("errType","other"), r.optString("err"));
            int code = r.optInt("code");
            if (code >= 400) throw new Err("http"+code, "HTTP "+code);
            body = r.optString("body","").trim();
            if (body.isEmpty()) throw new Err("empty","empty");
            if (body.startsWith("<")) throw new Err("html","html");
        } catch (Err e){ throw e; } catch (Exception e){ throw new Err("other", String.valueOf(e.getMessage())); }
        try { return new JSONObject(body); } catch (Exception e){ throw new Err("notjson","notjson"); }
    }

    static String[] candidates(String portal){
        String p = portal.trim();
        if (!p.matches("(?i)^https?://.*")) p = "http://"+p;
        p = p.replaceAll("/+$","");
        // An address already ending in .php is taken as the exact endpoint, with no variants.
        if (p.toLowerCase().endsWith(".php")) return new String[]{p};
        try {
            URL u = new URL(p);
            // getPort() is -1 when the URL names no port, so the colon part is left out then.
            String origin = u.getProtocol()+"://"+u.getHost()+(u.getPort()>0?":"+u.getPort():"");
            String path = u.getPath().replaceAll("/c$","").replaceAll("/+$","");
            LinkedHashSet<String> l = new LinkedHashSet<>();
            l.add(origin+path+"/portal.php"); l.add(origin+path+"/server/load.php");
            if (!path.contains("stalker_portal")) l.add(origin+path+"/stalker_portal/server/load.php");
            l.add(origin+"/portal.php"); l.add(origin+"/stalker_portal/server/load.php");
            return l.toArray(new String[0]);
        } catch (Exception e){ return new String[]{p+"/portal.php"}; }
    }
    /**
     * Same origin extraction as in candidates; an unparseable URL is returned unchanged.
     */
    static String origin(String url){ try { URL u=new URL(url); return u.getProtocol()+"://"+u.getHost()+(u.getPort()>0?":"+u.getPort():""); } catch (Exception e){return url;} }

    /**
     * Maps Err.type to a user-facing Arabic message; 401, 403 and other http codes include the Err
     * message, and unknown types fall back to a generic connection message with the message
     * appended.
     */
    static String arabicErr(Err e){
        switch (e.type){
            case "dns": return "مقدرتش أوصل لعنوان البورتال (الدومين مش موجود). اتأكد من العنوان";
            case "refused": return "السيرفر رافض الاتصال على البورت ده. العنوان أو البورت غلط أو السيرفر واقف";
            case "timeout": return "البورتال مردش في الوقت المناسب. واقف أو بطيء أو متحجب";
            case "ssl": return "مشكلة شهادة أمان (https) مع البورتال";
            case "html": return "البورتال رد بصفحة ويب مش API. ممكن العنوان غلط أو الموقع محجوب";
            case "notjson": return "البورتال رد برد مش مفهوم (مش JSON). ممكن العنوان مش بورتال Stalker";
            case "empty": return "البورتال رد برد فاضي";
            case "http401": case "http403": return "البورتال رفض الدخول ("+e.getMessage()+"). الـMAC غالباً مش مسجل أو الاشتراك منتهي أو محجوب";
            case "http404": return "المسار مش موجود (404). جرّب عنوان البورتال التاني";
            default:
                if (e.type.startsWith("http")) return "البورتال رد بخطأ "+e.getMessage();
                return "مشكلة اتصال: "+e.getMessage();
        }
    }

    /**
     * Tries each candidate with a fresh Session; the first whose handshake returns a non-empty
     * js.token is registered in SESSIONS and returned. A reply without a token moves on to the
     * next candidate, while dns, refused or timeout stop the loop, since every candidate shares
     * the same host. The last error seen is what gets thrown.
     */
    static Session connect(String id, String portal, String mac) throws Err {
        Err last = null;
        for (String ep : candidates(portal)) {
            Session s = new Session();
            // The MAC is trimmed and uppercased once here so the cookie and the device-id hash use
            // the same form; the referer is the origin's /c/ path.
            s.id = id; s.endpoint = ep; s.mac = mac.trim().toUpperCase(); s.origin = origin(ep); s.referer = s.origin+"/c/";
            try {
                JSONObject r = call(s, "type=stb&action=handshake&token=", false);
                JSONObject js = r.optJSONObject("js");
                String tok = js != null ? js.optString("token","") : "";
                if (!tok.isEmpty()) {
                    s.token = tok;
                    String did = sha(s.mac);
                    try {
                        // Sends the hashed MAC as serial and device ids; a failure here is
                        // ignored, so the handshake alone makes the session count as connected.
                        call(s, "type=stb&action=get_profile&hd=1&num_banks=2&stb_type=MAG250&client_type=STB&image_version=218&video_out=hdmi&auth_second_step=1&api_signature=262&sn="+enc(did.substring(0,13))+"&device_id="+enc(did)+"&device_id2="+enc(did)+"&hw_version=1.7-BD-00", true);
                    } catch (Err e){ /* optional */ }
                    SESSIONS.put(id, s);
                    return s;
                }
                last = new Err("nomac","handshake without token"); // endpoint didn't look like stalker -> next
            } catch (Err e) {
                last = e;
                if (e.type.equals("dns")||e.type.equals("refused")||e.type.equals("timeout")) break;
            }
        }
        // last is set after any iteration; the fallback only covers an empty candidate list.
        throw last != null ? last : new Err("other","no endpoint worked");
    }

    /**
     * Absolute http(s) links pass through, protocol-relative ones get "http:", and anything else
     * is joined to the session origin with exactly one slash, e.g. "logo/1.png" becomes origin +
     * "/logo/1.png".
     */
    static String absUrl(Session s, String u){
        if (u==null || u.isEmpty()) return "";
        if (u.startsWith("http")) return u;
        if (u.startsWith("//")) return "http:"+u;
        return s.origin + (u.startsWith("/")?"":"/") + u;
    }

    /**
     * Connects first, then fetches genres best-effort (any failure leaves the map empty) and then
     * all channels, which must succeed. The channel list is read from js.data, or from js itself
     * when js is an array.
     */
    static JSONObject load(String id, String portal, String mac) throws Err {
        Session s = connect(id, portal, mac);
        JSONObject genres = new JSONObject();
        try {
            JSONObject g = call(s, "type=itv&action=get_genres", true);
            JSONArray ga = g.optJSONArray("js");
            if (ga != null) for (int i=0;i<ga.length();i++){ JSONObject o=ga.optJSONObject(i); if(o!=null) genres.put(o.optString("id"), o.optString("title")); }
        } catch (Exception e){}
        JSONObject r = call(s, "type=itv&action=get_all_channels", true);
        JSONObject js = r.optJSONObject("js");
        JSONArray data = js != null ? js.optJSONArray("data") : r.optJSONArray("js");
        if (data == null || data.length()==0) throw new Err("nochannels","no channels");
        JSONArray out = new JSONArray();
        try {
            for (int i=0;i<data.length();i++){
                JSONObject c = data.getJSONObject(i);
                String cmd = c.optString("cmd");
                // A channel without a cmd couldn't be resolved later, so it is dropped.
                if (cmd.isEmpty()) continue;
                JSONObject o = new JSONObject();
                o.put("name", c.optString("name"));
                o.put("cid", c.optString("id"));
                o.put("url", "stalker://"+id+"/"+Base64.encodeToString(cmd.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP));
                o.put("logo", absUrl(s, c.optString("logo")));
                String gid = c.optString("tv_genre_id");
                // Missing or unknown genre ids fall into a fixed Arabic default group.
                o.put("group", genres.optString(gid, "بدون تصنيف"));
                out.put(o);
            }
        } catch (Exception e){ throw new Err("other", String.valueOf(e.getMessage())); }
        JSONObject res = new JSONObject(); try { res.put("channels", out); res.put("endpoint", s.endpoint); } catch(Exception e){}
        return res;
    }

    static String resolve(String url) throws Err {
        String rest = url.substring("stalker://".length());
        int slash = rest.indexOf('/');
        String id = rest.substring(0, slash), b64 = rest.substring(slash+1), spec = "";
        int dotAt = b64.indexOf('.');
        // The URL-safe Base64 alphabet has no dot, so the first dot marks the spec; e.g.
        // "<b64>.vod.3" gives spec "vod.3" and the query gets series=3, while "<b64>.vod" adds no
        // series.
        if (dotAt >= 0){ spec = b64.substring(dotAt+1); b64 = b64.substring(0, dotAt); }
        String cmd; try { cmd = new String(Base64.decode(b64, Base64.URL_SAFE), "UTF-8"); } catch (Exception e){ throw new Err("other","bad link"); }
        Session s = SESSIONS.get(id);
        // Sessions live only in memory, so a link works only after load has connected with the
        // same id.
        if (s == null) throw new Err("nosession","open the list first");
        String direct = lastHttp(cmd);
        String q;
        if (spec.startsWith("vod")){
            q = "type=vod&action=create_link&cmd="+enc(cmd);
            int dot = spec.indexOf('.');
            if (dot > 0) q += "&series="+enc(spec.substring(dot+1));
        } else {
            q = "type=itv&action=create_link&forced_storage=undefined&disable_ip_check=0&cmd="+enc(cmd);
        }
        try {
            JSONObject r = call(s, q, true);
            JSONObject js = r.optJSONObject("js");
            String c = js != null ? js.optString("cmd","") : "";
            String u = lastHttp(c);
            if (!u.isEmpty()) return u;
        } catch (Err e){ if (direct.isEmpty()) throw e; }
        if (!direct.isEmpty() && !direct.contains("localhost")) return direct;
        throw new Err("nolink","portal gave no link");
    }

    /**
     * Needs an existing session. Fetches category names best-effort, then page 1 of the VOD list
     * to learn total_items and max_page_items, then the remaining pages on six threads.
     */
    static JSONObject loadLib(String id) throws Err {
        Session s = SESSIONS.get(id);
        if (s == null) throw new Err("nosession","open the list first");
        JSONObject cats = new JSONObject();
        try {
            JSONArray ga = call(s, "type=vod&action=get_categories", true).optJSONArray("js");
            if (ga != null) for (int i=0;i<ga.length();i++){ JSONObject o=ga.optJSONObject(i); if(o!=null) cats.put(o.optString("id"), o.optString("title")); }
        } catch (Exception e){}
        JSONObject first = call(s, "type=vod&action=get_ordered_list&category=0&p=1&sortby=added", true).optJSONObject("js");
        if (first == null) throw new Err("nochannels","no vod");
        int total = first.optInt("total_items", 0);
        // max(1, ...) keeps the division below from dividing by zero when the portal reports 0.
        int per = Math.max(1, first.optInt("max_page_items", 14));
        final int maxPages = 120;
        // Ceiling division capped at 120 pages; e.g. 1000 items at 14 per page gives 72 pages.
        int pages = Math.min(maxPages, (total + per - 1)/per);
        // Indexed by page number, so slot 0 stays null, each task writes only its own slot, and
        // the loop below keeps page order whatever order the tasks finish in.
        final JSONArray[] res = new JSONArray[Math.max(1,pages)+1];
        res[1] = first.optJSONArray("data");
        ExecutorService ex = Executors.newFixedThreadPool(6);
        for (int p=2;p<=pages;p++){ final int pp=p;
            ex.execute(() -> { try {
                JSONObject j = call(s, "type=vod&action=get_ordered_list&category=0&p="+pp+"&sortby=added", true).optJSONObject("js");
                if (j!=null) res[pp]=j.optJSONArray("data");
            } catch(Exception e){} });
        }
        // Waits up to 100 seconds; pages that failed or are still missing stay null and are
        // skipped, so the list can be partial without an error.
        ex.shutdown(); try { ex.awaitTermination(100, TimeUnit.SECONDS); } catch(InterruptedException e){}
        JSONArray out = new JSONArray();
        try {
            for (JSONArray page : res) { if (page==null) continue;
                for (int i=0;i<page.length();i++){
                    JSONObject c = page.optJSONObject(i); if (c==null) continue;
                    String cmd = c.optString("cmd");
                    // An item counts as a series if is_series is "1" or it carries a non-empty
                    // series array; items with neither a cmd nor series are dropped.
                    boolean hasSeries = "1".equals(c.optString("is_series"));
                    JSONArray eps = c.optJSONArray("series");
                    boolean ser = hasSeries || (eps != null && eps.length()>0);
                    if (cmd.isEmpty() && !ser) continue;
                    JSONObject o = new JSONObject();
                    o.put("name", c.optString("name"));
                    // The ".vod" suffix makes resolve request a VOD link; resolve reads a further
                    // ".<n>" after it as the series number.
                    o.put("url", "stalker://"+id+"/"+Base64.encodeToString(cmd.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP)+".vod");
                    // screenshot_uri is preferred, with logo as the fallback.
                    o.put("logo", absUrl(s, c.optString("screenshot_uri", c.optString("logo"))));
                    o.put("group", cats.optString(c.optString("category_id"), ser ? "مسلسلات" : "أفلام"));
                    o.put("kind", ser ? "series" : "vod");
                    if (ser) o.put("eps", eps != null ? eps : new JSONArray());
                    out.put(o);
                }
            }
        } catch (Exception e){ throw new Err("other", String.valueOf(e.getMessage())); }
        // total is the portal's count and can exceed the items returned when pages were capped,
        // failed or dropped.
        JSONObject r = new JSONObject(); try { r.put("items", out); r.put("total", total); r.put("pages", pages);} catch(Exception e){}
        return r;
    }

    /**
     * Maps each key under js.data to a list of {t, s, e} entries, with start and stop timestamps
     * turned from seconds into milliseconds; when data is missing an empty object is returned
     * instead of an error.
     */
    static JSONObject epg(String id) throws Err {
        Session s = SESSIONS.get(id);
        if (s == null) throw new Err("nosession","open the list first");
        JSONObject out = new JSONObject();
        try {
            JSONObject r = call(s, "type=itv&action=get_epg_info&period=6", true);
            JSONObject data = r.optJSONObject("js") != null ? r.optJSONObject("js").optJSONObject("data") : null;
            if (data == null) return out;
            Iterator<String> it = data.keys();
            while (it.hasNext()){
                String k = it.next(); JSONArray a = data.optJSONArray(k); JSONArray b = new JSONArray();
                if (a==null) continue;
                for (int i=0;i<a.length();i++){ JSONObject e=a.optJSONObject(i); if(e==null) continue;
                    JSONObject o=new JSONObject(); o.put("t", e.optString("name")); o.put("s", e.optLong("start_timestamp")*1000L); o.put("e", e.optLong("stop_timestamp")*1000L); b.put(o);
                }
                out.put(k, b);
            }
        } catch (Err e){ throw e; } catch (Exception e){ throw new Err("other", String.valueOf(e.getMessage())); }
        return out;
    }

    static String lastHttp(String cmd){
        if (cmd==null) return "";
        String[] parts = cmd.trim().split("\\s+");
        for (int i=parts.length-1;i>=0;i--) if (parts[i].matches("(?i)^https?://.*")) return parts[i];
        return "";
    }
}
