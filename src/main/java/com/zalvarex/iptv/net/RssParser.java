/*
 * Reads a podcast RSS feed into a Show: the channel's title, description and image, and for each
 * item its id (guid, else the enclosure link), title, enclosure link and itunes:duration (seconds,
 * mm:ss or h:mm:ss).
 */
package com.zalvarex.iptv.net;

import android.util.Xml;

import com.zalvarex.iptv.model.Episode;
import com.zalvarex.iptv.model.Show;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public final class RssParser {
    private RssParser() {}

    public static Show parse(String xml, String feedUrl) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(new StringReader(xml));
        Show show = new Show();
        show.id = feedUrl;
        Episode ep = null;
        boolean inImage = false;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            String tag = p.getName();
            if (ev == XmlPullParser.END_TAG) {
                if ("item".equals(tag) && ep != null) {
                    if (ep.id == null || ep.id.isEmpty()) ep.id = ep.url;
                    show.episodes.add(ep);
                    ep = null;
                } else if ("image".equals(tag)) inImage = false;
                continue;
            }
            if (ev != XmlPullParser.START_TAG) continue;
            if ("item".equals(tag)) ep = new Episode();
            else if ("image".equals(tag)) inImage = true;
            else if ("itunes:image".equals(tag) && ep == null) show.cover = p.getAttributeValue(null, "href");
            else if (ep == null) {
                if ("title".equals(tag) && !inImage && show.name == null) show.name = p.nextText().trim();
                else if ("description".equals(tag) && show.plot == null) show.plot = p.nextText().trim();
                else if ("url".equals(tag) && inImage && show.cover == null) show.cover = p.nextText().trim();
            } else if ("title".equals(tag)) ep.title = p.nextText().trim();
            else if ("guid".equals(tag)) ep.id = p.nextText().trim();
            else if ("enclosure".equals(tag)) ep.url = p.getAttributeValue(null, "url");
            else if ("itunes:duration".equals(tag)) ep.durationMs = seconds(p.nextText()) * 1000;
        }
        return show;
    }

    /** "1800", "45:30" and "1:02:03" give 1800, 2730 and 3723. */
    static long seconds(String d) {
        long s = 0;
        try { for (String part : d.trim().split(":")) s = s * 60 + Long.parseLong(part.trim()); }
        catch (NumberFormatException e) { return 0; }
        return s;
    }
}
