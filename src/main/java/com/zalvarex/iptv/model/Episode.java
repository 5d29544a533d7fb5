/* One episode of a Show: a series episode (season, number, container) or a podcast item. */
package com.zalvarex.iptv.model;

public class Episode {
    public String id;
    public String title;
    public String season;
    public int num;
    public String ext;
    public String url;
    /** 0 = unknown. */
    public long durationMs;
}
