/*
 * Maps a bottom-nav tab label to the Activity to launch, and any unmatched label falls back to
 * ChannelsActivity.
 */
package com.zalvarex.iptv.ui;

/** Maps a bottom-nav tab label to its target Activity class. */
public final class Screens {
    private Screens() {}
    public static Class<?> forTab(String tab) {
        // A switch on a String dereferences it, so a null tab throws NullPointerException.
        switch (tab) {
            case "الأفلام":   return MoviesActivity.class;
            case "مسلسلات":   return SeriesListActivity.class;
            case "بودكاست":   return PodcastsActivity.class;
            case "الحسابات":  return SourcesActivity.class;
            default:          return ChannelsActivity.class;
        }
    }
}
