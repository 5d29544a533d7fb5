/*
 * Builds network diagnostics as JSON objects and never throws to the caller. request sends one
 * HTTP request per hop and follows redirects by hand for up to eight hops, recording each hop in a
 * chain. It then returns the status code, final URL, content type, a few headers, the byte count,
 * a hex dump of the first bytes and, optionally, the body. probe resolves a URL's host and tries a
 * TCP connect to the first address it finds. Both methods turn failures into errType/err fields
 * through errType, and UA is shared state that request uses whenever the caller gives no user
 * agent.
 */
package com.zalvarex.iptv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** محلّلات تشخيص الشبكة. */
final class Net {

    static final String DEFAULT_UA = "Mozilla/5.0 (Linux; Android 12) IPTVPlayer/1.0";
    /**
     * Marked volatile so a value set on one thread is seen by request calls on other threads;
     * request falls back to it when ua is null or empty.
     */
    static volatile String UA = DEFAULT_UA;   // User-Agent الموحّد

    /**
     * The order of checks matters: ConnectException and NoRouteToHostException are subclasses of
     * SocketException, so they must be tested before the general SocketException check or they
     * would be reported as "reset".
     */
    static String errType(Throwable e) {
        if (e instanceof UnknownHostException) return "dns";
        if (e instanceof SocketTimeoutException) return "timeout";
        if (e instanceof ConnectException) return "refused";
        if (e instanceof NoRouteToHostException) return "noroute";
        if (e instanceof SSLException) return "ssl";
        if (e instanceof SocketException) return "reset";
        if (e instanceof EOFException) return "reset";
        return "other";
    }

    /** طلب HTTP مع تتبّع التحويلات — يُرجع كود/ترويسات/أول الجسم (+هكس التواقيع). */
    static JSONObject request(String url, String method, JSONObject headers, String ua,
                              int timeoutMs, int maxBytes, boolean wantBody) {
        JSONObject res = new JSONObject();
        long t0 = System.currentTimeMillis();
        String cur = url;
        JSONArray chain = new JSONArray();
        try {
            // If all eight hops redirect, the loop ends without returning and falls through to the
            // "redirects" error.
            for (int hop = 0; hop < 8; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
                // Redirects are followed manually so that every hop lands in chain and relative
                // Location values can be resolved.
                c.setInstanceFollowRedirects(false);
                // The connect timeout is capped at 15000 ms while the read timeout is not; for
                // example, timeoutMs 30000 gives a 15000 ms connect and a 30000 ms read.
                c.setConnectTimeout(Math.min(timeoutMs, 15000));
                c.setReadTimeout(timeoutMs);
                c.setRequestMethod((method == null || method.isEmpty()) ? "GET" : method);
                c.setRequestProperty("User-Agent", (ua == null || ua.isEmpty()) ? UA : ua);
                c.setRequestProperty("Accept", "*/*");
                // Caller headers are applied after the defaults, so an entry named User-Agent or
                // Accept replaces them.
                if (headers != null) for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String k = it.next(); c.setRequestProperty(k, headers.optString(k));
                }
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                chain.put(code + " " + cur);
                // A 3xx response with no Location header is treated as the final response.
                if (code >= 300 && code < 400 && loc != null) {
                    cur = new URL(new URL(cur), loc).toString();
                    c.disconnect(); continue;
                }
                res.put("code", code);
                res.put("finalUrl", cur);
                res.put("ct", c.getContentType() == null ? "" : c.getContentType());
                res.put("chain", chain);
                JSONObject hs = new JSONObject();
                String sc = c.getHeaderField("Set-Cookie");          if (sc != null) hs.put("set-cookie", sc);
                String sv = c.getHeaderField("Server");              if (sv != null) hs.put("server", sv);
                String cl = c.getHeaderField("Content-Length");      if (cl != null) hs.put("content-length", cl);
                res.put("headers", hs);
                InputStream is = null; byte[] bytes = new byte[0];
                // Responses of 400 and above read from the error stream; if getInputStream throws
                // for a lower code, the error stream is tried instead. Either can be null, which
                // leaves bytes empty.
                try { is = code >= 400 ? c.getErrorStream() : c.getInputStream(); } catch (Exception e) { is = c.getErrorStream(); }
                if (is != null && wantBody) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
                    // The limit is checked before each write, so the buffer can overshoot maxBytes
                    // by up to one 16384-byte chunk; with maxBytes 1000, the first read is kept
                    // whole. An IOException after some data has arrived keeps the partial body.
                    try { while ((n = is.read(b)) > 0) { if (bo.size() >= maxBytes) break; bo.write(b, 0, n); } }
                    catch (IOException e) { if (bo.size() == 0) { try { is.close(); } catch (Exception x) {} c.disconnect(); throw e; } }   // لا شيء مقروء — أبلغ بالخطأ
                    bytes = bo.toByteArray();
                    // فكّ ضغط gzip إن وُجد
                    if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
                        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                              ByteArrayOutputStream bo2 = new ByteArrayOutputStream(); byte[] b2 = new byte[16384]; int n2;
                              while ((n2 = gz.read(b2)) > 0) { if (bo2.size() >= maxBytes) break; bo2.write(b2, 0, n2); }
                              bytes = bo2.toByteArray(); }
                        catch (Exception e) { /* ليس gzip فعلاً — خذه خامّاً */ }
                    }
                }
                // The stream is closed and the connection dropped even when wantBody is false.
                if (is != null) try { is.close(); } catch (Exception e) {}
                c.disconnect();
                res.put("bytes", bytes.length);
                StringBuilder hex = new StringBuilder();
                // Takes up to eight bytes of the possibly decompressed data as two lowercase hex
                // digits each, for example 1f 8b 08 becomes "1f8b08".
                for (int i = 0; i < Math.min(8, bytes.length); i++) hex.append(String.format("%02x", bytes[i] & 0xff));
                res.put("hex", hex.toString());
                // The body is always decoded as UTF-8, whatever the content type says.
                if (wantBody) res.put("body", new String(bytes, "UTF-8"));
                res.put("ms", System.currentTimeMillis() - t0);
                return res;
            }
            res.put("errType", "redirects");
            res.put("err", "too many redirects");
        } catch (Throwable e) {
            try { res.put("errType", errType(e)); res.put("err", String.valueOf(e.getMessage())); res.put("chain", chain); } catch (Exception x) {}
        }
        // Only error paths reach here; the success path records its own ms before returning.
        try { res.put("ms", System.currentTimeMillis() - t0); } catch (Exception x) {}
        return res;
    }

    /** تحليل رابط: DNS ثم TCP على المضيف والمنفذ. */
    static JSONObject probe(String url, String ua) {
        JSONObject res = new JSONObject();
        try {
            URL u = new URL(url);
            String host = u.getHost();
            // getPort returns -1 when the URL omits a port, so the scheme's default is used, for
            // example 443 for https.
            int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
            res.put("host", host); res.put("port", port); res.put("scheme", u.getProtocol());
            JSONObject dns = new JSONObject(); long t = System.currentTimeMillis();
            InetAddress[] addrs = null;
            // If DNS fails, addrs stays null, so the TCP step is skipped and no tcp key is
            // written.
            try { addrs = InetAddress.getAllByName(host); JSONArray ips = new JSONArray();
                  for (InetAddress a : addrs) ips.put(a.getHostAddress());
                  dns.put("ok", true); dns.put("ips", ips); }
            catch (Exception e) { dns.put("ok", false); dns.put("err", String.valueOf(e.getMessage())); }
            dns.put("ms", System.currentTimeMillis() - t); res.put("dns", dns);
            if (addrs != null) {
                JSONObject tcp = new JSONObject(); t = System.currentTimeMillis();
                try (Socket s = new Socket()) {
                    // Only the first resolved address is tried, with an 8000 ms timeout;
                    // try-with-resources closes the socket straight after.
                    s.connect(new InetSocketAddress(addrs[0], port), 8000);
                    tcp.put("ok", true);
                } catch (Exception e) { tcp.put("ok", false); tcp.put("errType", errType(e)); tcp.put("err", String.valueOf(e.getMessage())); }
                tcp.put("ms", System.currentTimeMillis() - t); res.put("tcp", tcp);
            }
        } catch (Exception e) { try { res.put("badUrl", String.valueOf(e.getMessage())); } catch (Exception x) {} }
        return res;
    }
}
