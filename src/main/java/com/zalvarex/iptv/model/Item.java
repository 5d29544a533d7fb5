/*
 * One playable entry: a live channel, a movie, a series episode or a podcast episode. The screens
 * fill what they know; the player gets name and url, and ProgressStore keys positions by
 * progressKey().
 */
package com.zalvarex.iptv.model;

public class Item {
    public String id;
    public String name;
    public String group;
    public String logo;
    public String sourceId;
    /** live | movie | episode | podcast */
    public String kind;
    /** Container extension of a stream, for example "mp4" or "ts". */
    public String ext;
    public String url;
    /** 0 = unknown. */
    public long durationMs;
    public String plot;

    /** One key per source, kind and id, for example "s1:movie:201". */
    public String progressKey() { return sourceId + ":" + kind + ":" + id; }
}
