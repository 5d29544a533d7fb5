/*
 * Shows the live channels of the active Xtream or M3U source as a searchable list, with group
 * filter chips, a source switcher, favourite stars and an empty or error card. onResume calls
 * load, which picks the source and fetches its items on a background thread. The results come back
 * on the UI thread, where the full list and the group set are rebuilt and then renderChips and
 * apply run. apply filters all into shown by the selected group and the search text and hands
 * shown to the adapter. Every chip tap or keystroke re-runs it over the whole loaded list.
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.PlayerActivity;
import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.FavoritesStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.net.M3uLoader;
import com.zalvarex.iptv.net.XtreamApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Channel list of the active Xtream or M3U source. */
public class ChannelsActivity extends BaseActivity {

    private FavoritesStore favs;
    private Source src;

    private TextView countLabel;
    private LinearLayout chipsBox, emptyBox, switchBox;
    private ListAdapter<Item> adapter;

    /**
     * Full channel list of the current source; shown is the subset that passes the group and
     * search filters and is what the adapter gets.
     */
    private final List<Item> all = new ArrayList<>();
    private final List<Item> shown = new ArrayList<>();
    /**
     * Used as an insertion-ordered set of group names, with key and value the same, so chips keep
     * the order in which groups first appear in the source.
     */
    private final Map<String, String> groupNames = new LinkedHashMap<>();
    /**
     * This literal is the sentinel that apply treats as no group filter, and renderChips always
     * puts it first.
     */
    private String group = "الكل";
    private String query = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        favs = new FavoritesStore(this);

        LinearLayout page = Ui.col(this);
        page.setBackgroundColor(0xFF0A101C);

        // Header
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(16), dp(12), dp(16), dp(4));
        TextView title = Ui.t(this, "القنوات", 20, 0xFFE8EFF8, true);
        title.setLayoutParams(Ui.lpW(1f));
        top.addView(title);
        countLabel = Ui.t(this, "", 11, 0xFF93A4BC, false);
        top.addView(countLabel);
        page.addView(top);

        // Source picker (only shown when there is more than one channel source)
        switchBox = Ui.col(this);
        switchBox.setPadding(dp(16), 0, dp(16), 4);
        page.addView(switchBox);

        // Search
        final EditText search = Ui.input(this, "ابحث عن قناة", InputType.TYPE_CLASS_TEXT);
        LinearLayout searchWrap = Ui.col(this);
        searchWrap.setPadding(dp(16), dp(4), dp(16), dp(8));
        searchWrap.addView(search, Ui.matchW(WRAP_CONTENT));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            // Every edit re-filters at once; trimming means leading or trailing spaces never
            // narrow the list.
            public void afterTextChanged(Editable s) { query = s.toString().trim(); apply(); }
        });
        page.addView(searchWrap);

        // Group chips
        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsBox = Ui.row(this);
        chipsBox.setPadding(dp(16), 0, dp(16), dp(8));
        chipsScroll.addView(chipsBox);
        page.addView(chipsScroll);

        emptyBox = Ui.col(this);
        emptyBox.setPadding(dp(16), dp(8), dp(16), dp(8));
        page.addView(emptyBox);

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ListAdapter<>(new ListAdapter.Binder<Item>() {
            public View create(Context ctx) {
                LinearLayout r = Ui.row(ctx);
                r.setPadding(dp(16), dp(7), dp(16), dp(7));
                ImageView logo = new ImageView(ctx);
                logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                logo.setBackground(Ui.bg(0xFF1B2537, 10, ctx));
                r.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
                LinearLayout col = Ui.col(ctx);
                col.setPadding(dp(10), 0, dp(10), 0);
                col.setLayoutParams(Ui.lpW(1f));
                TextView name = Ui.t(ctx, "", 13.5f, 0xFFE8EFF8, true);
                col.addView(name);
                TextView sub = Ui.t(ctx, "", 11, 0xFF93A4BC, false);
                col.addView(sub);
                r.addView(col);
                TextView star = Ui.t(ctx, "☆", 18, 0xFF93A4BC, false);
                star.setPadding(dp(10), dp(6), dp(4), dp(6));
                r.addView(star);
                Holder h = new Holder();
                h.logo = logo; h.name = name; h.sub = sub; h.star = star;
                r.setTag(h);
                return r;
            }
            public void bind(View v, final Item it, final int pos) {
                Holder h = (Holder) v.getTag();
                h.name.setText(it.name);
                h.sub.setText(it.group == null ? "" : it.group);
                Ui.Images.load(h.logo, it.logo);
                // Favourites are keyed by "ch:" plus the source id and the item id, so the same
                // channel id in two sources gets separate stars.
                final boolean on = favs.isFav("ch:" + it.sourceId + ":" + it.id);
                h.star.setText(on ? "★" : "☆");
                h.star.setTextColor(on ? 0xFF1FD65F : 0xFF93A4BC);
                h.star.setOnClickListener(x -> {
                    favs.toggle("ch:" + it.sourceId + ":" + it.id);
                    // Rebinds only this row so the star glyph and colour show the toggled state;
                    // pos is the position captured when the row was bound.
                    adapter.notifyItemChanged(pos);
                });
            }
        });
        adapter.click(new ListAdapter.OnClick<Item>() {
            public void onClick(Item it, int pos) {
                // The player gets the channels as shown (group and search applied) at the tapped
                // one, so previous and next zap through them.
                startActivity(PlayerActivity.build(ChannelsActivity.this, "live",
                        it.name, it.sourceId, null, new ArrayList<>(shown), pos));
            }
        });
        rv.setAdapter(adapter);
        // Zero height with weight 1 lets the list take the vertical space left by the header,
        // search box, chips and bottom navigation.
        page.addView(rv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        page.addView(Ui.bottomNav(this, "القنوات"));
        setContentView(page);
    }

    /**
     * Reloading on every resume picks up sources that were added or switched in other screens.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        src = ActiveSource.firstAnyChannelSource(this);
        // Runs after src is set so the pill of the active source is drawn as selected.
        renderSwitcher();
        // The lists are emptied up front, but the adapter keeps its last items until setItems is
        // called again.
        all.clear(); shown.clear(); groupNames.clear();
        if (src == null) {
            adapter.setItems(shown);
            chipsBox.removeAllViews();
            countLabel.setText("");
            showEmpty("لسه مفيش اشتراك أو قائمة",
                    "ضيف اشتراك Xtream أو قائمة M3U الأول، وبعدها القنوات هتظهر هنا.",
                    SourcesActivity.class);
            return;
        }
        emptyBox.removeAllViews();
        countLabel.setText("جاري التحميل…");
        // The fetch runs off the UI thread through App.bg; results return through App.ui, where
        // all view and list changes happen. A result whose source is no longer src is dropped,
        // so a slower earlier fetch never replaces a later one.
        final Source mine = src;
        App.bg(() -> {
            List<Item> items = new ArrayList<>();
            String err = null;
            try {
                if ("xtream".equals(src.type)) {
                    XtreamApi x = new XtreamApi(src);
                    Map<String, String> cats = new LinkedHashMap<>();
                    // Xtream streams carry a category id in group. This id-to-name map lets the
                    // loop below replace each id with its category name; ids with no matching
                    // category stay unchanged.
                    for (XtreamApi.Category c : x.categories("live")) cats.put(c.id, c.name);
                    items = x.liveStreams(null);
                    for (Item it : items) { String n = cats.get(it.group); if (n != null) it.group = n; }
                } else {
                    items = M3uLoader.load(this, src);
                }
            } catch (Exception e) {
                err = "مش عارف أحمّل القنوات. اتأكد من الاشتراك والنت.";
            }
            // Final copies are needed because items and err are reassigned, and a lambda may
            // capture only effectively final locals.
            final List<Item> fetched = items;
            final String errMsg = err;
            App.ui(() -> {
                if (mine != src) return;
                all.clear();
                all.addAll(fetched);
                groupNames.clear();
                for (Item it : fetched) {
                    // Items without a group go into a default group label, and the change is made
                    // on the Item itself, so they still get a chip and match it.
                    if (it.group == null || it.group.isEmpty()) it.group = "قنوات";
                    if (!groupNames.containsKey(it.group)) groupNames.put(it.group, it.group);
                }
                // A group this source lacks (kept from another source) falls back to all groups.
                if (!groupNames.containsKey(group)) group = "الكل";
                // A failure or an empty source shows the card, but renderChips and apply still
                // run, so the loading text in the count label is always replaced.
                if (errMsg != null) {
                    showEmpty("تعذر تحميل القنوات", errMsg, null);
                } else if (fetched.isEmpty()) {
                    showEmpty("مفيش قنوات",
                            "المصدر اتحمّل بس مفيش قنوات مباشرة فيه.", null);
                }
                renderChips();
                apply();
            });
        });
    }

    /** Shows the account switcher only when there is more than one channel source. */
    private void renderSwitcher() {
        switchBox.removeAllViews();
        SourceRepo repo = new SourceRepo(this);
        List<Source> channels = new ArrayList<>(repo.byType("xtream"));
        channels.addAll(repo.byType("m3u"));
        // With fewer than two channel sources the box stays empty and the switcher takes no space.
        if (channels.size() < 2) return;
        LinearLayout r = Ui.row(this);
        for (final Source s : channels) {
            boolean on = src != null && s.id.equals(src.id);
            TextView tag = Ui.pill(this, s.name, on);
            tag.setOnClickListener(v -> {
                // Tapping makes that source active and reloads with all its groups, which also
                // redraws this switcher with the new selection.
                ActiveSource.set(this, s.type, s.id);
                group = "الكل";
                load();
            });
            r.addView(tag);
            r.addView(Ui.space(this, 6));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(r);
        switchBox.addView(scroll);
    }

    private void showEmpty(String title, String body, final Class<?> action) {
        emptyBox.removeAllViews();
        LinearLayout card = Ui.card(this);
        card.addView(Ui.t(this, title, 14, 0xFFE8EFF8, true));
        card.addView(Ui.space(this, 4));
        card.addView(Ui.t(this, body, 12, 0xFF93A4BC, false));
        // Only the no-source case passes an activity class, so the error and empty-source cards
        // get no button.
        if (action != null) {
            card.addView(Ui.space(this, 10));
            TextView b = Ui.btn(this, "إضافة مصدر", true);
            b.setOnClickListener(v -> startActivity(new Intent(this, action)));
            card.addView(b, Ui.matchW(WRAP_CONTENT));
        }
        emptyBox.addView(card);
    }

    private void renderChips() {
        chipsBox.removeAllViews();
        List<String> names = new ArrayList<>();
        names.add("الكل");
        for (String g : groupNames.keySet()) {
            // The cap counts the all-groups chip, so at most 39 group chips appear. With 50 groups
            // the last 11 get no chip, but their items still show under the all-groups chip.
            if (names.size() >= 40) break; // at most 40 chips
            names.add(g);
        }
        for (final String g : names) {
            boolean sel = g.equals(group);
            TextView tag = Ui.pill(this, g, sel);
            tag.setOnClickListener(v -> {
                group = g;
                // Chips are rebuilt on each tap so that only the newly chosen chip is drawn as
                // selected.
                renderChips();
                apply();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.setMargins(0, 0, dp(6), 0);
            chipsBox.addView(tag, lp);
        }
    }

    private void apply() {
        shown.clear();
        String q = query.toLowerCase(Locale.ROOT);
        for (Item it : all) {
            boolean groupOk = "الكل".equals(group) || group.equals(it.group);
            // Matching is a case-insensitive substring test using Locale.ROOT; items with a null
            // name pass only when the query is empty.
            boolean qOk = q.isEmpty() || (it.name != null && it.name.toLowerCase(Locale.ROOT).contains(q));
            if (groupOk && qOk) shown.add(it);
        }
        adapter.setItems(shown);
        // Locale.US gives comma thousands separators, so 1234 visible items read as "1,234".
        countLabel.setText(String.format(Locale.US, "%,d قناة", shown.size()));
    }

    /**
     * create stores the row's child views in its tag, so bind can fill them without looking them
     * up.
     */
    static class Holder { ImageView logo; TextView name, sub, star; }
}
