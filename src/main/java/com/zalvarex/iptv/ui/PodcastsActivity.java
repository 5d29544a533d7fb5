/*
 * Builds a podcasts screen: a header, a scrollable list, an add button and the bottom nav are
 * created once in onCreate, and the list is refilled by render on every onResume. Because of this,
 * a source saved in PodcastAddActivity appears as soon as the user comes back. Each podcast-type
 * source from SourceRepo becomes a card that sends its id, feed URL and name to
 * PodcastShowActivity. The list field is shared by both methods, so onCreate must run before
 * render.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;

import java.util.List;

/** Podcasts tab "بودكاست": lists the sources of the podcast type, with a button
 *  to add a new one. Tapping a source opens its podcast feed (PodcastShowActivity). */
public class PodcastsActivity extends BaseActivity {
    /**
     * Holds the hint card and the source cards; it is created in onCreate and emptied and refilled
     * by render.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);

        LinearLayout head = Ui.row(this);
        head.setPadding(dp(16), dp(12), dp(16), dp(4));
        TextView title = Ui.t(this, "بودكاست", 20, 0xFFE8EFF8, true);
        title.setLayoutParams(Ui.lpW(1));
        head.addView(title);
        root.addView(head);

        ScrollView scroll = new ScrollView(this);
        list = Ui.col(this);
        list.setPadding(dp(16), dp(6), dp(16), dp(16));
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scroll area fill the space left between the header
        // and the add bar plus bottom nav.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bar = Ui.col(this);
        bar.setPadding(dp(16), dp(6), dp(16), dp(10));
        TextView add = Ui.btn(this, "إضافة بودكاست", true);
        add.setOnClickListener(v -> startActivity(new Intent(this, PodcastAddActivity.class)));
        bar.addView(add, Ui.matchW(WRAP_CONTENT));
        root.addView(bar);

        // This is the same label that Screens.forTab maps back to PodcastsActivity.
        root.addView(Ui.bottomNav(this, "بودكاست"));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is built here rather than in onCreate so that it matches the repository each
        // time the screen comes back into view.
        render();
    }

    private void render() {
        // Old views are cleared first; without this, every resume would add the cards again.
        list.removeAllViews();
        List<Source> pods = new SourceRepo(this).byType("podcast");
        // The explanatory card is always added first, whether or not any podcast sources exist.
        LinearLayout hint = Ui.card(this);
        hint.addView(Ui.t(this, "البودكاست مصدر لوحده", 13, 0xFFE8EFF8, true));
        hint.addView(Ui.space(this, 4));
        hint.addView(Ui.t(this, "اشتراك Xtream أو قائمة M3U مش بيتضمن بودكاست، عشان كده بيتضاف بالبحث أو بلينك RSS.", 11.5f, 0xFF93A4BC, false));
        list.addView(hint);
        list.addView(Ui.space(this, 12));
        // With no podcast sources, an empty-state card follows the hint and the loop is skipped.
        if (pods.isEmpty()) {
            LinearLayout e = Ui.card(this);
            e.addView(Ui.t(this, "لسه مفيش بودكاست", 14, 0xFFE8EFF8, true));
            e.addView(Ui.space(this, 4));
            e.addView(Ui.t(this, "ضيف بودكاست من زر إضافة بودكاست تحت.", 12, 0xFF93A4BC, false));
            list.addView(e);
            return;
        }
        for (final Source s : pods) {
            LinearLayout card = Ui.card(this);
            LinearLayout row = Ui.row(this);
            LinearLayout col = Ui.col(this); col.setLayoutParams(Ui.lpW(1));
            col.addView(Ui.t(this, s.name, 14, 0xFFE8EFF8, true));
            col.addView(Ui.t(this, "RSS", 11, 0xFF1FD65F, false));
            row.addView(col);
            row.addView(Ui.t(this, "›", 22, 0xFF93A4BC, false));
            card.addView(row);
            // Each listener captures its own final s, so every card opens the source it shows.
            card.setOnClickListener(v -> {
                Intent it = new Intent(this, PodcastShowActivity.class);
                it.putExtra("sourceId", s.id);
                it.putExtra("feedUrl", s.feedUrl);
                it.putExtra("name", s.name);
                startActivity(it);
            });
            list.addView(card);
            list.addView(Ui.space(this, 10));
        }
    }
}
