/*
 * Shows one series. Its ids and metadata are read from intent extras, and the page is built with
 * empty holders for the config row, the season chips and the episodes. It then calls
 * XtreamApi.seriesInfo inside App.bg and fills the holders inside App.ui. Episodes are grouped by
 * season, and choosing a chip renders again. Tapping an episode builds a playlist of that whole
 * season and opens PlayerActivity at the tapped episode. Intro/outro settings come from
 * SeriesConfigStore under seriesKey, and each episode's saved position comes from ProgressStore
 * under Item.progressKey.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.PlayerActivity;
import com.zalvarex.iptv.data.ProgressStore;
import com.zalvarex.iptv.data.SeriesConfigStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.model.Episode;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.model.Show;
import com.zalvarex.iptv.net.XtreamApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Single series: seasons tabs -> episode list. Tapping an episode plays directly. */
public class SeriesDetailActivity extends BaseActivity {
    /**
     * Read from the intent in onCreate. sourceId and seriesId together make seriesKey, and both
     * are used again for every playlist item.
     */
    private String sourceId, seriesId, name, cover, plot;
    /**
     * At first it holds only the intent metadata; the background load replaces it with what
     * seriesInfo returns for this same object.
     */
    private Show show = new Show();
    /**
     * The selected season key. It is null until the first renderSeasons picks the first season.
     */
    private String season = null;
    /**
     * Holders added to the layout once in onCreate and rebuilt by renderConfig, renderSeasons and
     * renderEpisodes.
     */
    private LinearLayout seasonChips, episodeBox, configRow;
    private ProgressStore progress;
    private SeriesConfigStore cfgStore;
    /**
     * Empty until the load ends, then shows either the episode count or the error text.
     */
    private TextView statusLabel;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        progress = new ProgressStore(this);
        cfgStore = new SeriesConfigStore(this);
        sourceId = getIntent().getStringExtra("sourceId");
        seriesId = getIntent().getStringExtra("seriesId");
        name     = getIntent().getStringExtra("name");
        cover    = getIntent().getStringExtra("cover");
        plot     = getIntent().getStringExtra("plot");
        // Show is pre-filled so that the object handed to seriesInfo already carries the ids, name
        // and cover.
        show.sourceId = sourceId; show.id = seriesId; show.name = name; show.cover = cover;

        LinearLayout page = Ui.col(this);
        page.setBackgroundColor(0xFF0A101C);
        page.addView(Ui.header(this, "مسلسل"));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.col(this);
        content.setPadding(dp(16), 0, dp(16), dp(16));

        ImageView cv = new ImageView(this);
        cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cv.setBackground(Ui.bg(0xFF1B2537, 16, this));
        content.addView(cv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));
        Ui.Images.load(cv, cover);

        content.addView(Ui.space(this, 12));
        content.addView(Ui.t(this, name, 19, 0xFFE8EFF8, true));
        content.addView(Ui.space(this, 4));
        statusLabel = Ui.t(this, "", 11.5f, 0xFF93A4BC, false);
        content.addView(statusLabel);
        content.addView(Ui.space(this, 6));
        // A null or empty plot gives an empty text view, so the layout keeps the same shape.
        TextView p = Ui.t(this, (plot != null && !plot.isEmpty() ? plot : ""), 12, 0xFF93A4BC, false);
        p.setMaxLines(4);
        content.addView(p);

        // Per-series intro/outro settings card (subtle row; opens its own screen).
        content.addView(Ui.space(this, 12));
        configRow = Ui.col(this);
        content.addView(configRow);

        content.addView(Ui.space(this, 12));
        seasonChips = Ui.row(this);
        content.addView(seasonChips);
        content.addView(Ui.space(this, 8));
        episodeBox = Ui.col(this);
        content.addView(episodeBox);

        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);

        App.bg(() -> {
            String err = null;
            try {
                Source src = new SourceRepo(this).byId(sourceId);
                // A missing source and any thrown exception both end as error text. In either case
                // renderSeasons never runs and no chips or episodes appear.
                if (src == null) err = "المصدر مش موجود.";
                else show = new XtreamApi(src).seriesInfo(seriesId, show);
            } catch (Exception e) { err = "مش عارف أحمّل حلقات المسلسل."; }
            // err is assigned more than once, so the lambda cannot capture it; fe is the
            // effectively final copy.
            final String fe = err;
            App.ui(() -> {
                if (fe != null) { statusLabel.setText(fe); statusLabel.setTextColor(0xFFFF7A7A); }
                else {
                    statusLabel.setText(show.episodes.size() + " حلقة");
                    // On success the config row is built again, after onResume has already built
                    // it once.
                    renderConfig();
                    renderSeasons();
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the config row shows the stored settings before
        // the episodes finish loading.
        renderConfig();   // refresh the configured/not line after editing
        // Back from the player, the episode rows show the time left it saved; season is set once
        // the first load has drawn them.
        if (season != null) renderSeasons();
    }

    /**
     * Per-series key for cfgStore and for the player; for example, source "s1" and series "42"
     * give "s1:42".
     */
    private String seriesKey() { return sourceId + ":" + seriesId; }

    /** Subtle tappable row showing the series' intro/outro status, opening settings. */
    private void renderConfig() {
        configRow.removeAllViews();
        SeriesConfigStore.Config c = cfgStore.get(seriesKey());

        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout text = Ui.col(this);
        text.setLayoutParams(Ui.lpW(1));
        text.addView(Ui.t(this, "ظبط المدد للمسلسل", 13.5f, 0xFFE8EFF8, true));
        // Both times are shown only when hasDurations is true; otherwise a fixed "not set" message
        // is shown.
        String sub = c.hasDurations()
                ? "المقدمة " + Ui.fmtTime(c.introMs) + " · النهاية " + Ui.fmtTime(c.outroMs)
                : "المقدمة والنهاية مش متحددين · التخطي مقفول";
        text.addView(Ui.space(this, 2));
        text.addView(Ui.t(this, sub, 11, 0xFF93A4BC, false));
        card.addView(text);
        TextView gear = Ui.t(this, "›", 22, 0xFF93A4BC, false);
        gear.setPadding(dp(10), dp(4), dp(4), dp(4));
        card.addView(gear);

        // The settings screen receives the raw sourceId and seriesId, not the joined key.
        card.setOnClickListener(v -> {
            Intent it = new Intent(this, SeriesSettingsActivity.class);
            it.putExtra("sourceId", sourceId);
            it.putExtra("seriesId", seriesId);
            it.putExtra("name", name);
            startActivity(it);
        });
        configRow.addView(card);
    }

    private void renderSeasons() {
        seasonChips.removeAllViews();
        // A LinkedHashMap keeps seasons in the order they first appear, so the chips follow the
        // episode order and the first key is the default season.
        Map<String, List<Episode>> bySeason = new LinkedHashMap<>();
        for (Episode ep : show.episodes) {
            // A null or blank season falls into "1". For example, episodes with seasons "", "2"
            // and null give the keys "1" and "2", with two episodes under "1".
            String key = (ep.season == null || ep.season.isEmpty()) ? "1" : ep.season;
            if (!bySeason.containsKey(key)) bySeason.put(key, new ArrayList<Episode>());
            bySeason.get(key).add(ep);
        }
        // This happens only when show.episodes is empty.
        if (bySeason.isEmpty()) {
            episodeBox.removeAllViews();
            episodeBox.addView(Ui.t(this, "مفيش حلقات متاحة للمسلسل ده.", 12.5f, 0xFF93A4BC, false));
            return;
        }
        // The selection survives re-rendering; if nothing is chosen yet, or the chosen season no
        // longer exists, the first season is used.
        if (season == null || !bySeason.containsKey(season)) season = bySeason.keySet().iterator().next();
        for (final String key : bySeason.keySet()) {
            TextView chip = Ui.pill(this, "الموسم " + key, key.equals(season));
            // A tap stores the season and rebuilds the chips and episodes, so the highlighted chip
            // and the list change together.
            chip.setOnClickListener(v -> { season = key; renderSeasons(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.setMargins(0, 0, dp(6), 0);
            seasonChips.addView(chip, lp);
        }
        renderEpisodes(bySeason.get(season));
    }

    private void renderEpisodes(final List<Episode> eps) {
        episodeBox.removeAllViews();
        for (int i = 0; i < eps.size(); i++) {
            final Episode ep = eps.get(i);
            // A temporary Item with the same sourceId, kind and id that the playlist items carry,
            // made only to get this episode's progressKey.
            Item probe = new Item(); probe.sourceId = sourceId; probe.kind = "episode"; probe.id = ep.id;
            long pos = progress.position(probe.progressKey());
            long dur = progress.duration(probe.progressKey());
            // A saved duration is preferred; if it is zero or negative, the episode's own
            // durationMs is used.
            if (dur <= 0) dur = ep.durationMs;

            LinearLayout row = Ui.row(this);
            row.setPadding(0, dp(10), 0, dp(10));
            TextView num = Ui.t(this, String.valueOf(ep.num), 13, 0xFFE8EFF8, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.bg(0xFF1B2537, 10, this));
            row.addView(num, new LinearLayout.LayoutParams(dp(34), dp(34)));

            LinearLayout col = Ui.col(this);
            col.setPadding(dp(10), 0, dp(10), 0);
            col.setLayoutParams(Ui.lpW(1));
            col.addView(Ui.t(this, ep.title, 13, 0xFFE8EFF8, true));
            String sub = Ui.fmtMinutes(dur);
            // For example, dur 2,700,000 ms and pos 900,000 ms add a remaining part formatted from
            // 1,800,000 ms.
            if (pos > 0) sub += " · متبقي " + Ui.fmtMinutes(dur - pos);
            col.addView(Ui.t(this, sub, 11, pos > 0 ? 0xFF1FD65F : 0xFF93A4BC, false));
            // The bar is drawn only when both the position and the duration are positive.
            if (pos > 0 && dur > 0) { col.addView(Ui.space(this, 4)); col.addView(Ui.progressBar(this, pos, dur)); }
            row.addView(col);
            row.addView(Ui.t(this, "▶", 14, 0xFF93A4BC, false));

            // The playlist is built when the row is tapped and covers every episode in the shown
            // season, including those before the tapped one.
            row.setOnClickListener(v -> {
                List<Item> playlist = new ArrayList<>();
                int startIndex = 0;
                for (int k = 0; k < eps.size(); k++) {
                    Episode e = eps.get(k);
                    Item it = new Item();
                    it.sourceId = sourceId; it.kind = "episode"; it.id = e.id; it.name = e.title;
                    it.ext = e.ext; it.logo = cover; it.group = "الموسم " + e.season;
                    it.durationMs = e.durationMs;
                    Source src = new SourceRepo(this).byId(sourceId);
                    // If the source can no longer be found, it.url is not set for that item.
                    if (src != null) it.url = new XtreamApi(src).episodeUrl(e.id, e.ext);
                    // The tapped episode is matched by id; for example, tapping the third episode
                    // gives startIndex 2.
                    if (e.id.equals(ep.id)) startIndex = k;
                    playlist.add(it);
                }
                // seriesKey is passed along; it is the same key renderConfig uses to read this
                // series' intro/outro config.
                startActivity(PlayerActivity.build(this, "episode", ep.title,
                        sourceId, seriesKey(), playlist, startIndex));
            });
            episodeBox.addView(row);
            // Dividers go only between rows, never after the last one.
            if (i < eps.size() - 1) episodeBox.addView(Ui.divider(this));
        }
    }
}
