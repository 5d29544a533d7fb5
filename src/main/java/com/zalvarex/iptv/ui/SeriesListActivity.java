/*
 * Shows the series catalog of the active Xtream source as a three-column poster grid with a live
 * name filter. onCreate builds the view tree once, and onResume fetches the whole list again each
 * time it runs and stores it in all. apply then fills shown with the entries whose names contain
 * the current query and hands it to the adapter. The search watcher also calls apply, so all is
 * the unfiltered source and shown is always derived from it plus query. showEmpty replaces the
 * grid with a message card when there is no source, a load error or nothing to list.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.model.Show;
import com.zalvarex.iptv.net.XtreamApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Xtream series catalog. */
public class SeriesListActivity extends BaseActivity {

    /**
     * Full result of the last load, never filtered, so clearing the search brings back every entry
     * without another fetch.
     */
    private final List<Show> all = new ArrayList<>();
    /**
     * Filter output rebuilt by apply from all and query; this is the list given to the adapter.
     */
    private final List<Show> shown = new ArrayList<>();
    private ListAdapter<Show> adapter;
    private LinearLayout emptyBox;
    private TextView countLabel;
    /**
     * Trimmed search text; it starts empty, so apply shows everything until the user types.
     */
    private String query = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFF0A101C);
        LinearLayout hdr = Ui.row(this); hdr.setPadding(dp(16), dp(12), dp(16), dp(4));
        TextView title = Ui.t(this, "مسلسلات", 20, 0xFFE8EFF8, true);
        title.setLayoutParams(Ui.lpW(1f)); hdr.addView(title);
        countLabel = Ui.t(this, "", 11, 0xFF93A4BC, false); hdr.addView(countLabel);
        root.addView(hdr);
        EditText search = Ui.input(this, "ابحث عن مسلسل", InputType.TYPE_CLASS_TEXT);
        LinearLayout sbox = Ui.col(this); sbox.setPadding(dp(16), dp(4), dp(16), dp(10));
        sbox.addView(search, Ui.matchW(WRAP_CONTENT)); root.addView(sbox);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) { }
            // Filtering runs after every edit on the trimmed text, so leading or trailing spaces
            // never hide matches.
            @Override public void afterTextChanged(Editable s) { query = s.toString().trim(); apply(); }
        });
        // Holds at most one message card, because showEmpty and the load path both clear it before
        // use.
        emptyBox = Ui.col(this); emptyBox.setPadding(dp(16), dp(4), dp(16), dp(8)); root.addView(emptyBox);

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        rv.setPadding(dp(12), 0, dp(12), dp(12));
        adapter = new ListAdapter<>(new ListAdapter.Binder<Show>() {
            @Override public View create(Context ctx) {
                LinearLayout item = Ui.col(ctx); item.setPadding(dp(4), dp(4), dp(4), dp(10));
                ImageView poster = new ImageView(ctx);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.setBackground(Ui.bg(0xFF1B2537, 12, ctx));
                item.addView(poster, new LinearLayout.LayoutParams(MATCH_PARENT, dp(158)));
                TextView nm = Ui.t(ctx, "", 11.5f, 0xFFE8EFF8, true);
                nm.setPadding(0, dp(6), 0, 0); nm.setMaxLines(2);
                item.addView(nm);
                // The holder is stored as the view tag so bind can reach the poster and title of a
                // recycled cell directly.
                Holder h = new Holder(); h.poster = poster; h.name = nm;
                item.setTag(h); return item;
            }
            @Override public void bind(View v, Show s, int p) {
                Holder h = (Holder) v.getTag();
                h.name.setText(s.name);
                Ui.Images.load(h.poster, s.cover);
            }
        });
        // A tap passes the source id, series id, name, cover and plot to SeriesDetailActivity as
        // extras, so the detail screen starts with these values already known.
        adapter.click((s, p) -> {
            Intent i = new Intent(this, SeriesDetailActivity.class);
            i.putExtra("sourceId", s.sourceId); i.putExtra("seriesId", s.id);
            i.putExtra("name", s.name); i.putExtra("cover", s.cover); i.putExtra("plot", s.plot);
            startActivity(i);
        });
        rv.setAdapter(adapter);
        // Zero height with weight 1 lets the grid take the space left between the search box and
        // the bottom navigation.
        root.addView(rv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        root.addView(Ui.bottomNav(this, "مسلسلات"));
        setContentView(root);
    }

    static class Holder { ImageView poster; TextView name; }

    /**
     * Loading here rather than in onCreate refreshes the catalog whenever the screen comes back,
     * for example after adding a subscription.
     */
    @Override protected void onResume() {
        super.onResume();
        Source src = ActiveSource.get(this, "xtream");
        // Without an active Xtream source, no request is made and the message card gets a button
        // leading to XtreamAddActivity.
        if (src == null) {
            // The old catalog goes too, so a search here cannot bring it back.
            all.clear();
            showEmpty("المسلسلات بتيجي من اشتراك Xtream", "ضيف اشتراك Xtream الأول، وبعدها المسلسلات هتظهر هنا.", XtreamAddActivity.class);
            return;
        }
        emptyBox.removeAllViews(); countLabel.setText("جاري التحميل…");
        App.bg(() -> {
            List<Show> got = new ArrayList<>(); String err = null;
            // Any exception becomes a fixed message while got stays the empty list, so the step
            // below always receives a non-null result.
            try { got = new XtreamApi(src).seriesList(null); }
            catch (Exception e) { err = "مش عارف أحمّل المسلسلات من الاشتراك."; }
            // These copies exist because the nested lambdas can only capture effectively final
            // locals, and got and err are reassigned.
            List<Show> result = got; String finalErr = err;
            App.ui(() -> {
                // all is replaced even on failure, which leaves it empty so nothing from an
                // earlier load survives in the grid.
                all.clear(); all.addAll(result);
                if (finalErr != null) showEmpty("تعذر التحميل", finalErr, null);
                else if (result.isEmpty()) showEmpty("مفيش مسلسلات", "الاشتراك مش فيه مسلسلات.", null);
                // apply runs in every branch, so after an error or an empty result the count label
                // ends up showing zero.
                apply();
            });
        });
    }

    private void showEmpty(String title, String hint, Class<?> target) {
        // The adapter is emptied first so no grid from an earlier load stays visible under the
        // message.
        emptyBox.removeAllViews(); adapter.setItems(new ArrayList<>()); countLabel.setText("");
        LinearLayout c = Ui.card(this);
        c.addView(Ui.t(this, title, 14, 0xFFE8EFF8, true));
        c.addView(Ui.space(this, 4));
        c.addView(Ui.t(this, hint, 12, 0xFF93A4BC, false));
        if (target != null) {
            c.addView(Ui.space(this, 10));
            TextView b = Ui.btn(this, "إضافة اشتراك", true);
            b.setOnClickListener(v -> startActivity(new Intent(this, target)));
            c.addView(b, Ui.matchW(WRAP_CONTENT));
        }
        emptyBox.addView(c);
    }

    private void apply() {
        // Lowercasing both sides with Locale.ROOT makes the match case-insensitive and independent
        // of the device language; for example, query "dark" matches a show named "The DARK Side".
        shown.clear(); String q = query.toLowerCase(Locale.ROOT);
        for (Show s : all) { if (q.isEmpty() || s.name.toLowerCase(Locale.ROOT).contains(q)) shown.add(s); }
        // Locale.US with %,d groups thousands with commas, so 1234 entries show as 1,234.
        adapter.setItems(shown); countLabel.setText(String.format(Locale.US, "%,d مسلسل", shown.size()));
    }
}
