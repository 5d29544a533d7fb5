/*
 * Reads extended M3U playlists: each #EXTINF line with its attributes (tvg-logo, group-title, ...)
 * and the name after the comma, then the stream link on the next line. An imported playlist is
 * kept as a file under the source id, and load reads the channels back from it.
 */
package com.zalvarex.iptv.net;

import android.content.Context;

import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.model.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uLoader {
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private M3uLoader() {}

    public static String readStream(InputStream in) throws IOException { return Http.read(in); }

    private static File file(Context c, String sourceId) { return new File(c.getFilesDir(), "m3u_" + sourceId + ".m3u"); }

    /** Stores the playlist under sourceId when it holds channels, and returns how many it holds. */
    public static int importText(Context c, String sourceId, String body) throws IOException {
        int n = parse(body, sourceId).size();
        if (n > 0) try (OutputStream out = new FileOutputStream(file(c, sourceId))) { out.write(body.getBytes("UTF-8")); }
        return n;
    }

    /** The channels stored for this source. */
    public static List<Item> load(Context c, Source s) throws IOException {
        return parse(readStream(new FileInputStream(file(c, s.id))), s.id);
    }

    static List<Item> parse(String body, String sourceId) {
        List<Item> out = new ArrayList<>();
        Item cur = null;
        for (String raw : body.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                cur = new Item();
                cur.sourceId = sourceId;
                cur.kind = "live";
                // The name follows the first comma outside the quoted attributes.
                int comma = -1;
                boolean quoted = false;
                for (int i = 0; i < line.length() && comma < 0; i++) {
                    if (line.charAt(i) == '"') quoted = !quoted;
                    else if (line.charAt(i) == ',' && !quoted) comma = i;
                }
                cur.name = comma >= 0 ? line.substring(comma + 1).trim() : "";
                Matcher m = ATTR.matcher(comma >= 0 ? line.substring(0, comma) : line);
                while (m.find()) {
                    if (m.group(1).equals("tvg-logo")) cur.logo = m.group(2);
                    else if (m.group(1).equals("group-title")) cur.group = m.group(2);
                }
            } else if (cur != null && !line.isEmpty() && !line.startsWith("#")) {
                cur.url = line;
                cur.id = line;
                if (cur.name.isEmpty()) cur.name = line;
                out.add(cur);
                cur = null;
            }
        }
        return out;
    }
}
