/*
 * Shows the active Xtream source's movies in a three-column poster grid with a live name filter.
 * onResume reloads the full list in the background every time the screen is shown. When no Xtream
 * source is active, an explanation card with an add-subscription button is shown instead. apply
 * rebuilds shown from all using the query and hands it to the adapter, while showEmpty puts a
 * message card above an emptied grid. Tapping a tile sends the movie's ids, artwork and stream
 * link to MovieDetailActivity, which fetches the full details itself.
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
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.net.XtreamApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * مكتبة أفلام (Xtream) - شبك بملصقات + اسم + مدة.
 * من غير اشتراك Xtream بنعرض رسالة بدل القائمة.
 */
public class MoviesActivity extends BaseActivity {

    /**
     * all holds the last loaded list and is only filtered, never narrowed, so clearing the search
     * restores every movie without reloading.
     */
    private final List<Item> all = new ArrayList<>();
    private final List<Item> shown = new ArrayList<>();
    private ListAdapter<Item> adapter;
    private TextView countText;
    /**
     * Trimmed search text in the case it was typed; apply lowercases it.
     */
    private String q = "";
    private LinearLayout emptyBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);

        LinearLayout top = Ui.row(this);
        top.setPadding(dp(16), dp(12), dp(16), dp(4));
        TextView title = Ui.t(this, "الأفلام", 20, 0xFFE8EFF8, true);
        title.setLayoutParams(Ui.lpW(1));
        top.addView(title);
        countText = Ui.t(this, "", 11, 0xFF93A4BC, false);
        top.addView(countText);
        root.addView(top);

        EditText search = Ui.input(this, "ابحث عن فيلم", InputType.TYPE_CLASS_TEXT);
        LinearLayout sbox = Ui.col(this);
        sbox.setPadding(dp(16), dp(4), dp(16), dp(10));
        sbox.addView(search, Ui.matchW(WRAP_CONTENT));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable e) {
                // Each edit refilters the in-memory list on the UI thread; searching never touches
                // the network.
                q = e.toString().trim();
                apply();
            }
        });
        root.addView(sbox);

        emptyBox = Ui.col(this);
        emptyBox.setPadding(dp(16), dp(4), dp(16), dp(8));
        root.addView(emptyBox);

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        rv.setPadding(dp(12), 0, dp(12), dp(12));
        adapter = new ListAdapter<>(new ListAdapter.Binder<Item>() {
            // Each tile's views are built once and kept in a Holder set as the row's tag, so bind
            // only updates text and image.
            @Override public View create(Context ctx) {
                LinearLayout row = Ui.col(ctx);
                row.setPadding(dp(4), dp(4), dp(4), dp(10));
                ImageView img = new ImageView(ctx);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackground(Ui.bg(0xFF1B2537, 12, ctx));
                row.addView(img, new LinearLayout.LayoutParams(MATCH_PARENT, dp(158)));
                TextView name = Ui.t(ctx, "", 11.5f, 0xFFE8EFF8, true);
                name.setPadding(0, dp(6), 0, 0);
                name.setMaxLines(2);
                TextView meta = Ui.t(ctx, "", 10, 0xFF93A4BC, false);
                row.addView(name);
                row.addView(meta);
                Holder h = new Holder();
                h.poster = img; h.name = name; h.meta = meta;
                row.setTag(h);
                return row;
            }
            @Override public void bind(View row, Item it, int pos) {
                Holder h = (Holder) row.getTag();
                h.name.setText(it.name);
                h.meta.setText(Ui.fmtMinutes(it.durationMs));
                Ui.Images.load(h.poster, it.logo);
            }
        });
        // Only these six extras are sent, so play works at once. Plot and duration are fetched by
        // the detail screen.
        adapter.click((it, pos) -> {
            Intent i = new Intent(this, MovieDetailActivity.class);
            i.putExtra("sourceId", it.sourceId);
            i.putExtra("id", it.id);
            i.putExtra("name", it.name);
            i.putExtra("logo", it.logo);
            i.putExtra("ext", it.ext);
            i.putExtra("url", it.url);
            startActivity(i);
        });
        rv.setAdapter(adapter);
        root.addView(rv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        root.addView(Ui.bottomNav(this, "الأفلام"));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume, so coming back after adding a subscription replaces the
        // explanation card with the list.
        Source src = ActiveSource.get(this, "xtream");
        if (src == null) {
            // The old catalog goes too, so a search here cannot bring it back.
            all.clear();
            showEmpty("الأفلام بتيجي من اشتراك Xtream",
                "ضيف اشتراك Xtream الأول، وبعدها الأفلام اللي في اشتراكك هتظهر هنا.",
                XtreamAddActivity.class);
            return;
        }
        // A previous message card is removed before loading so it does not sit above fresh
        // results.
        emptyBox.removeAllViews();
        countText.setText("جاري التحميل…");
        App.bg(() -> {
            String err = null;
            List<Item> loaded = new ArrayList<>();
            try {
                XtreamApi api = new XtreamApi(src);
                loaded = api.movies(null);
            } catch (Exception e) {
                err = "مش عارف أحمّل الأفلام من الاشتراك.";
            }
            String finalErr = err;
            List<Item> finalList = loaded;
            App.ui(() -> {
                all.clear();
                all.addAll(finalList);
                if (finalErr != null) showEmpty("تعذر التحميل", finalErr, null);
                else if (finalList.isEmpty()) showEmpty("مفيش أفلام", "الاشتراك مش فيه أفلام (VOD).", null);
                // apply still runs after showEmpty. It leaves the card in place and sets the count
                // to zero, since an error or an empty list both leave shown empty.
                apply();
            });
        });
    }

    /**
     * Clears the grid and count and shows a title and message. The button is added only when
     * actionTo is not null, and it opens that screen.
     */
    private void showEmpty(String title, String msg, Class<?> actionTo) {
        emptyBox.removeAllViews();
        adapter.setItems(new ArrayList<>());
        countText.setText("");
        LinearLayout c = Ui.card(this);
        c.addView(Ui.t(this, title, 14, 0xFFE8EFF8, true));
        c.addView(Ui.space(this, 4));
        c.addView(Ui.t(this, msg, 12, 0xFF93A4BC, false));
        if (actionTo != null) {
            c.addView(Ui.space(this, 10));
            TextView b = Ui.btn(this, "إضافة اشتراك", true);
            b.setOnClickListener(v -> startActivity(new Intent(this, actionTo)));
            c.addView(b, Ui.matchW(WRAP_CONTENT));
        }
        emptyBox.addView(c);
    }

    /**
     * The match is a case-insensitive substring test, with Locale.ROOT on both sides. For example,
     * q "Matrix" becomes "matrix" and matches "The Matrix Reloaded"; an empty query keeps every
     * movie. The count uses Locale.US grouping, so 1234 shows as "1,234".
     */
    private void apply() {
        shown.clear();
        String query = q.toLowerCase(Locale.ROOT);
        for (Item it : all) {
            if (query.isEmpty() || it.name.toLowerCase(Locale.ROOT).contains(query)) shown.add(it);
        }
        adapter.setItems(shown);
        countText.setText(String.format(Locale.US, "%,d فيلم", shown.size()));
    }

    static class Holder {
        ImageView poster;
        TextView name;
        TextView meta;
    }
}
