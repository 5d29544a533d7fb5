/*
 * Lists the stored sources and lets the user add or delete them. onCreate builds the fixed frame
 * once: a header, a weighted scroll area whose inner column is kept in `list`, an add button and
 * the bottom navigation. render empties that column and refills it from repo.all(). Because render
 * runs from onResume, coming back from an add screen refreshes the list on its own, while a delete
 * calls render directly since the dialog never leaves the activity. pickType maps the chosen
 * dialog row to one of three add activities.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;

import java.util.List;

public class SourcesActivity extends BaseActivity {
    /**
     * Created in onCreate and shared by render and confirmDelete, so both read and change the same
     * store.
     */
    private SourceRepo repo;
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        repo = new SourceRepo(this);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);

        LinearLayout header = Ui.row(this);
        header.setPadding(dp(16), dp(14), dp(16), dp(6));
        TextView title = Ui.t(this, "الحسابات والمصادر", 20, 0xFFE8EFF8, true);
        title.setLayoutParams(Ui.lpW(1));
        header.addView(title);
        header.addView(Ui.t(this, versionLabel(this), 11, 0xFF93A4BC, false));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        list = Ui.col(this);
        list.setPadding(dp(16), dp(6), dp(16), dp(16));
        scroll.addView(list);
        // Full width, height 0 and weight 1 let the scroll area take whatever height
        // the header, footer and navigation leave, so those stay on screen however long the list
        // gets.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout footer = Ui.col(this);
        footer.setPadding(dp(16), dp(6), dp(16), dp(10));
        TextView add = Ui.btn(this, "إضافة مصدر", true);
        add.setOnClickListener(v -> pickType());
        footer.addView(add, Ui.matchW(WRAP_CONTENT));
        root.addView(footer);

        root.addView(Ui.bottomNav(this, "الحسابات"));
        setContentView(root);
    }

    /**
     * onResume follows onCreate, so this covers the first display as well as every return from an
     * add screen.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        // Without clearing first, every render would append a second copy of the privacy card and
        // all source cards.
        list.removeAllViews();
        List<Source> sources = repo.all();

        LinearLayout privacy = Ui.card(this);
        privacy.addView(Ui.t(this, "التطبيق مشغّل بس", 13, 0xFFE8EFF8, true));
        privacy.addView(Ui.space(this, 4));
        privacy.addView(Ui.t(this, "مفيش أي قنوات أو أفلام مدمجة. كل حاجة بتظهر من الاشتراك أو القائمة اللي انت بتضيفها، وبيانات الدخول بتتخزن مشفّرة على الموبايل وبس.", 12, 0xFF93A4BC, false));
        list.addView(privacy);
        list.addView(Ui.space(this, 12));

        // The privacy card is always shown; with no sources, a single placeholder card replaces
        // the per-source cards and the method returns early.
        if (sources.isEmpty()) {
            LinearLayout empty = Ui.card(this);
            empty.setGravity(Gravity.CENTER);
            empty.addView(Ui.t(this, "لسه مفيش مصدر مضاف", 14, 0xFFE8EFF8, true));
            empty.addView(Ui.space(this, 4));
            empty.addView(Ui.t(this, "ضيف اشتراك Xtream أو قائمة M3U أو بودكاست من زر إضافة مصدر.", 12, 0xFF93A4BC, false));
            list.addView(empty);
            return;
        }

        for (Source s : sources) {
            LinearLayout card = Ui.card(this);
            LinearLayout top = Ui.row(this);
            TextView name = Ui.t(this, s.name, 14, 0xFFE8EFF8, true);
            name.setLayoutParams(Ui.lpW(1));
            top.addView(name);
            top.addView(Ui.t(this, s.typeLabel(), 11, 0xFF1FD65F, false));
            card.addView(top);

            // Podcasts show their feed URL, everything else the server address
            String where = "podcast".equals(s.type) ? s.feedUrl : s.server;
            // A null or empty address drops both the text line and the 4dp spacer above it, so the
            // card has no blank gap.
            if (where != null && !where.isEmpty()) {
                card.addView(Ui.space(this, 4));
                card.addView(Ui.t(this, where, 11, 0xFF93A4BC, false));
            }
            card.addView(Ui.space(this, 10));

            LinearLayout acts = Ui.row(this);
            TextView open = Ui.btn(this, "فتح", false);
            open.setPadding(dp(18), dp(8), dp(18), dp(8));
            // The lambda captures this iteration's `s`, so each card makes its own source the active
            // one of its type, then opens that type's screen.
            open.setOnClickListener(v -> {
                ActiveSource.set(this, s.type, s.id);
                Class<?> next = "podcast".equals(s.type) ? PodcastsActivity.class : ChannelsActivity.class;
                startActivity(new Intent(this, next));
            });
            acts.addView(open);
            acts.addView(Ui.space(this, 8));
            TextView del = Ui.btn(this, "حذف", false);
            del.setTextColor(0xFFFF7A7A);
            del.setPadding(dp(18), dp(8), dp(18), dp(8));
            del.setOnClickListener(v -> confirmDelete(s));
            acts.addView(del);
            card.addView(acts);

            list.addView(card);
            list.addView(Ui.space(this, 10));
        }
    }

    /**
     * Deletion happens only on the positive button. The negative button has a null listener and
     * just dismisses. render is called by hand because closing a dialog does not trigger onResume.
     */
    private void confirmDelete(Source s) {
        new AlertDialog.Builder(this)
                .setTitle("حذف " + s.name)
                .setMessage("هيتشال المصدر من التطبيق. الاشتراك نفسه مش بيتأثر.")
                .setPositiveButton("حذف", (d, w) -> { repo.delete(s.id); render(); })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private void pickType() {
        // The array order must match the index checks below: 0 opens the Xtream form, 1 the M3U
        // form, and any other index the podcast form.
        String[] opts = {"اشتراك Xtream", "قائمة M3U", "بودكاست (RSS)"};
        new AlertDialog.Builder(this)
                .setTitle("إضافة مصدر")
                .setItems(opts, (d, w) -> {
                    Class<?> next;
                    if (w == 0) next = XtreamAddActivity.class;
                    else if (w == 1) next = M3uAddActivity.class;
                    else next = PodcastAddActivity.class;
                    startActivity(new Intent(this, next));
                })
                .show();
    }
}
