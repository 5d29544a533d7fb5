/*
 * Shows one movie with its poster, title, duration and plot, plus a play or resume button and a
 * restart button. The Item, stream url included, is built from intent extras and the screen is
 * drawn at once. A background task then looks up the source and, when one is found, asks
 * XtreamApi.movieInfo for the plot, duration, logo, extension and stream url. The play button's
 * label comes from ProgressStore under the item's progressKey, and is refreshed when the details
 * arrive and after a restart.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.PlayerActivity;
import com.zalvarex.iptv.data.ProgressStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.net.XtreamApi;

import java.util.ArrayList;
import java.util.List;

/**
 * صفحة فيلم: ملصق + مدة + وصف + تشغيل/استكمال.
 */
public class MovieDetailActivity extends BaseActivity {

    private Item item;
    private ProgressStore progress;
    private TextView plot;
    private TextView playBtn;
    private String sourceId;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        progress = new ProgressStore(this);
        sourceId = getIntent().getStringExtra("sourceId");
        item = new Item();
        // The source id is set on the item as well, so its progress key and the player both refer
        // to the same source.
        item.sourceId = sourceId;
        item.kind = "movie";
        item.id = getIntent().getStringExtra("id");
        item.name = getIntent().getStringExtra("name");
        item.logo = getIntent().getStringExtra("logo");
        item.ext = getIntent().getStringExtra("ext");
        item.url = getIntent().getStringExtra("url");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);
        root.addView(Ui.header(this, "فيلم"));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.col(this);
        body.setPadding(dp(16), 0, dp(16), dp(16));

        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(Ui.bg(0xFF1B2537, 16, this));
        body.addView(poster, new LinearLayout.LayoutParams(MATCH_PARENT, dp(210)));
        Ui.Images.load(poster, item.logo);

        body.addView(Ui.space(this, 12));
        body.addView(Ui.t(this, item.name, 19, 0xFFE8EFF8, true));
        body.addView(Ui.space(this, 4));

        TextView meta = Ui.t(this, "", 12, 0xFF93A4BC, false);
        body.addView(meta);

        body.addView(Ui.space(this, 10));
        plot = Ui.t(this, "…", 12.5f, 0xFF93A4BC, false);
        body.addView(plot);

        body.addView(Ui.space(this, 16));

        playBtn = Ui.btn(this, "تشغيل", true);
        // The single movie is passed as a one-element list starting at index 0. item.url comes
        // from the list's link, and the details task sets it again when it finishes.
        playBtn.setOnClickListener(v -> {
            List<Item> list = new ArrayList<>();
            list.add(item);
            startActivity(PlayerActivity.build(this, "movie", item.name, sourceId, null, list, 0));
        });
        body.addView(playBtn, Ui.matchW(WRAP_CONTENT));

        body.addView(Ui.space(this, 8));
        TextView restart = Ui.btn(this, "من البداية", false);
        // Only the saved position is cleared; playback is not started. The label then falls back
        // to plain play.
        restart.setOnClickListener(v -> {
            progress.clear(item.progressKey());
            toast("تم مسح موضع الفيلم");
            updatePlayLabel();
        });
        body.addView(restart, Ui.matchW(WRAP_CONTENT));

        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);

        // بنكمّل التفاصيل (وصف/مدة/ملصق/رابط) من Xtream لو المصدر موجود
        App.bg(() -> {
            String plotText = null;
            // dur starts from the item's current duration, so a missing source or a failed lookup
            // keeps that value instead of overwriting it.
            long dur = item.durationMs;
            try {
                SourceRepo repo = new SourceRepo(this);
                Source src = repo.byId(sourceId);
                if (src != null) {
                    XtreamApi api = new XtreamApi(src);
                    Item info = api.movieInfo(item.id);
                    plotText = info.plot;
                    dur = info.durationMs;
                    if (info.logo != null && !info.logo.isEmpty()) item.logo = info.logo;
                    if (info.ext != null && !info.ext.isEmpty()) item.ext = info.ext;
                    item.url = info.url;
                }
            } catch (Exception e) {
                // M3U أو مفيش تفاصيل - عادي
            }
            String finalPlot = plotText;
            long finalDur = dur;
            App.ui(() -> {
                // The duration is written to item on the UI thread, together with the views that
                // show it.
                item.durationMs = finalDur;
                plot.setText(finalPlot != null && !finalPlot.isEmpty() ? finalPlot : "مفيش وصف متاح للفيلم ده.");
                meta.setText(Ui.fmtMinutes(finalDur));
                updatePlayLabel();
            });
        });
    }

    /** Back from the player, the label shows the position it saved. */
    @Override protected void onResume() { super.onResume(); updatePlayLabel(); }

    private void updatePlayLabel() {
        // Any saved position above zero turns the button into "resume from" with the formatted
        // time; zero gives plain play.
        long pos = progress.position(item.progressKey());
        playBtn.setText(pos > 0 ? "استكمال من " + Ui.fmtTime(pos) : "تشغيل");
    }
}
