/*
 * Shows one podcast feed. It loads and parses the RSS in the background, then fills a header with
 * the cover, name, episode count and description, and lists every episode with its length and,
 * where saved progress exists, the time left. The source id, feed URL and display name come from
 * the launching Intent's extras. Tapping an episode builds a playlist of the whole feed and opens
 * PlayerActivity at that episode's index. show is assigned by the background task and read only
 * from the UI callback that follows it, from click handlers created afterward and from onResume,
 * which redraws the rows with the time left saved by the player.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.PlayerActivity;
import com.zalvarex.iptv.data.ProgressStore;
import com.zalvarex.iptv.model.Episode;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.model.Show;
import com.zalvarex.iptv.net.Http;
import com.zalvarex.iptv.net.RssParser;

import java.util.ArrayList;
import java.util.List;

/** One show's episode list, each with a duration label and, for episodes
 *  already started, the remaining time so you know where you left off. */
public class PodcastShowActivity extends BaseActivity {

    private String sourceId, feedUrl, name;
    private Show show;
    private ProgressStore progress;
    private LinearLayout episodeBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The store is created before any row is built, because renderEpisodes reads a saved
        // position for every episode.
        progress = new ProgressStore(this);
        sourceId = getIntent().getStringExtra("sourceId");
        feedUrl = getIntent().getStringExtra("feedUrl");
        name = getIntent().getStringExtra("name");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);
        root.addView(Ui.header(this, "بودكاست"));
        ScrollView sc = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(16), 0, dp(16), dp(16));

        // Hero: cover + name + episode count once the feed loads.
        LinearLayout hero = Ui.row(this);
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.bg(0xFF1B2537, 12, this));
        hero.addView(cover, new LinearLayout.LayoutParams(dp(84), dp(84)));
        LinearLayout hc = Ui.col(this);
        hc.setPadding(dp(12), 0, 0, 0);
        hc.setLayoutParams(Ui.lpW(1));
        // The name from the Intent is shown right away, before the feed has loaded.
        hc.addView(Ui.t(this, name, 16f, 0xFFE8EFF8, true));
        // This label is reused: it later shows the episode count, or the error text in red if
        // loading fails.
        TextView loading = Ui.t(this, "جاري التحميل…", 11.5f, 0xFF93A4BC, false);
        hc.addView(loading);
        hero.addView(hc);
        col.addView(hero);

        col.addView(Ui.space(this, 12));
        TextView about = Ui.t(this, "", 12f, 0xFF93A4BC, false);
        about.setMaxLines(4);
        col.addView(about);

        col.addView(Ui.space(this, 12));
        episodeBox = Ui.col(this);
        col.addView(episodeBox);
        sc.addView(col);
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);

        // Any exception from fetching or parsing becomes a single user-facing message. ferr is a
        // final copy because err is reassigned and the lambda cannot capture it.
        App.bg(() -> {
            String err = null;
            try {
                show = RssParser.parse(Http.get(feedUrl), feedUrl);
            } catch (Exception e) { err = "مش عارف أحمّل حلقات البودكاست. راجع اللينك والنت."; }
            final String ferr = err;
            App.ui(() -> {
                // On failure the screen returns early, leaving the description, cover and episode
                // list empty.
                if (ferr != null) { loading.setText(ferr); loading.setTextColor(0xFFFF7A7A); return; }
                loading.setText(show.episodes.size() + " حلقة");
                about.setText(show.plot == null ? "" : show.plot);
                Ui.Images.load(cover, show.cover);
                renderEpisodes();
            });
        });
    }

    @Override protected void onResume() { super.onResume(); if (show != null) renderEpisodes(); }

    /**
     * The box is cleared first, so a repeated call does not duplicate rows.
     */
    private void renderEpisodes() {
        episodeBox.removeAllViews();
        List<Episode> eps = show.episodes;
        if (eps.isEmpty()) {
            episodeBox.addView(Ui.t(this, "مفيش حلقات في الـ RSS ده.", 12.5f, 0xFF93A4BC, false));
            return;
        }
        for (int i = 0; i < eps.size(); i++) {
            Episode e = eps.get(i);
            Item item = new Item();
            // This throwaway Item exists only to produce a progress key. It sets the same
            // sourceId, kind and id that the playlist items get on tap.
            item.sourceId = sourceId; item.kind = "podcast"; item.id = e.id;
            long pos = progress.position(item.progressKey());

            LinearLayout row = Ui.row(this);
            row.setPadding(0, dp(10), 0, dp(10));
            LinearLayout txt = Ui.col(this);
            txt.setLayoutParams(Ui.lpW(1));
            TextView title = Ui.t(this, e.title, 13f, 0xFFE8EFF8, true);
            title.setMaxLines(2); txt.addView(title);
            // For an episode with durationMs 3,600,000 and a saved position of 900,000, the label
            // is the formatted duration, then " · ", then the remaining time formatted from
            // 2,700,000 ms. With no positive duration the label stays empty. A started episode is
            // colored green.
            String dur = e.durationMs > 0 ? Ui.fmtMinutes(e.durationMs) : "";
            if (pos > 0 && e.durationMs > 0) dur = dur + " · " +
                    "متبقي " + Ui.fmtMinutes(e.durationMs - pos);
            txt.addView(Ui.t(this, dur, 11f, pos > 0 ? 0xFF1FD65F : 0xFF93A4BC, false));
            row.addView(txt);
            row.addView(Ui.t(this, "▶", 14f, 0xFF93A4BC, false));
            // The playlist is rebuilt on every tap from the full episode list. idx is the position
            // whose id equals the tapped episode's id; if no id matches it stays 0, and with
            // duplicate ids the last match wins.
            row.setOnClickListener(v -> {
                ArrayList<Item> playlist = new ArrayList<>();
                int idx = 0;
                for (int k = 0; k < eps.size(); k++) {
                    Episode ek = eps.get(k);
                    Item it = new Item();
                    it.sourceId = sourceId; it.kind = "podcast"; it.id = ek.id;
                    it.name = ek.title; it.url = ek.url; it.logo = show.cover;
                    it.group = show.name; it.durationMs = ek.durationMs;
                    if (ek.id.equals(e.id)) idx = k;
                    playlist.add(it);
                }
                startActivity(PlayerActivity.build(this, "podcast",
                        e.title, sourceId, null, playlist, idx));
            });
            episodeBox.addView(row);
            // Dividers go only between rows, never after the last one.
            if (i < eps.size() - 1) episodeBox.addView(Ui.divider(this));
        }
    }
}
