/*
 * Adds a podcast as a source, either by searching by name or by typing a feed link. Search runs on
 * a background thread through App.bg. Results come back through App.ui into a RecyclerView adapter
 * and a status area, which shows progress, an empty-result hint or an error. Tapping a result and
 * submitting a link both end in savePodcast. It stores a new podcast Source, makes it the active
 * podcast source, opens PodcastsActivity and closes this screen. The inputs, the status box and
 * the adapter are fields because click handlers and background callbacks reach them after onCreate
 * returns.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.net.PodcastSearch;

import java.util.List;

/** Find a podcast {@link com.zalvarex.iptv.net.PodcastSearch}, eyeball the artwork, and save the show's
 *  RSS feed as a source. A direct feed link bypasses search for shows search can't find, or when search fails.
 */
public class PodcastAddActivity extends BaseActivity {

    private EditText query, link;
    private LinearLayout status;
    /**
     * doSearch's UI-thread callback replaces this adapter's items, so results from a later search
     * overwrite earlier ones.
     */
    private ListAdapter<PodcastSearch.Hit> adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);
        root.addView(Ui.header(this, "إضافة بودكاست"));

        ScrollView sc = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(16), dp(4), dp(16), dp(16));

        // --- Search ---------------------------------------------------------
        LinearLayout search = Ui.card(this);
        search.addView(Ui.t(this, "ابحث بالاسم", 14f, 0xFFE8EFF8, true));
        search.addView(Ui.space(this, 8));
        LinearLayout qrow = Ui.row(this);
        query = Ui.input(this, "اسم البودكاست", InputType.TYPE_CLASS_TEXT);
        qrow.addView(query, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        qrow.addView(Ui.space(this, 8));
        TextView go = Ui.btn(this, "بحث", true);
        go.setOnClickListener(v -> doSearch());
        qrow.addView(go);
        search.addView(qrow);
        col.addView(search);

        // An empty column that setStatus fills with at most one message card.
        status = Ui.col(this);
        col.addView(Ui.space(this, 12));
        col.addView(status);

        // --- Results --------------------------------------------------------
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        (adapter = new ListAdapter<>(new ListAdapter.Binder<PodcastSearch.Hit>() {
            @Override public View create(Context ctx) {
                LinearLayout r = Ui.row(ctx);
                r.setPadding(dp(12), dp(10), dp(12), dp(10));
                ImageView art = new ImageView(ctx);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                art.setBackground(Ui.bg(0xFF1B2537, 10, ctx));
                r.addView(art, new LinearLayout.LayoutParams(dp(48), dp(48)));
                LinearLayout ct = Ui.col(ctx);
                ct.setPadding(dp(10), 0, 0, 0);
                ct.setLayoutParams(Ui.lpW(1));
                TextView name = Ui.t(ctx, "", 13.5f, 0xFFE8EFF8, true);
                TextView artist = Ui.t(ctx, "", 11f, 0xFF93A4BC, false);
                ct.addView(name); ct.addView(artist);
                r.addView(ct);
                Holder h = new Holder(); h.art = art; h.name = name; h.artist = artist;
                r.setTag(h);
                return r;
            }
            // bind rewrites name, artist and artwork on every rebind, so a recycled row never
            // keeps the text or image of the previous hit.
            @Override public void bind(View v, PodcastSearch.Hit s, int i) {
                Holder h = (Holder) v.getTag();
                h.name.setText(s.name);
                h.artist.setText(s.artist);
                Ui.Images.load(h.art, s.artwork);
            }
        })).click((h, i) -> savePodcast(h.name, h.feedUrl, h.artwork));
        list.setAdapter(adapter);
        col.addView(list);

        // --- Or a direct feed link -----------------------------------------
        col.addView(Ui.space(this, 12));
        LinearLayout feedCard = Ui.card(this);
        feedCard.addView(Ui.t(this, "أو ضيفه بلينك RSS", 13.5f, 0xFFE8EFF8, true));
        feedCard.addView(Ui.space(this, 8));
        link = Ui.input(this, "https://example.com/feed.xml", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        feedCard.addView(link, Ui.matchW(WRAP_CONTENT));
        feedCard.addView(Ui.space(this, 10));
        TextView useLink = Ui.btn(this, "إضافة باللينك", false);
        useLink.setOnClickListener(v -> {
            String u = link.getText().toString().trim();
            if (u.isEmpty()) { toast("اكتب لينك الـ RSS"); return; }
            if (!u.startsWith("http")) u = "http://" + u;
            savePodcast("بودكاست", u, null);
        });
        feedCard.addView(useLink, Ui.matchW(WRAP_CONTENT));
        col.addView(feedCard);

        sc.addView(col);
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Each call clears the previous message first, so at most one status card is shown. A null msg
     * only clears the area, and err switches the text to the red color.
     */
    private void setStatus(String msg, boolean err) {
        status.removeAllViews();
        if (msg == null) return;
        LinearLayout c = Ui.card(this);
        c.addView(Ui.t(this, msg, 12.5f, err ? 0xFFFF7A7A : 0xFF93A4BC, false));
        status.addView(c);
    }

    /**
     * An empty query stops at a toast before any background work. On success the list is replaced
     * and the status is cleared, or shows a hint when there are no hits. On any exception only the
     * error message is shown and the adapter is not touched, so results from an earlier search
     * stay visible.
     */
    private void doSearch() {
        String q = query.getText().toString().trim();
        if (q.isEmpty()) { toast("اكتب اسم البودكاست"); return; }
        setStatus("جاري البحث…", false);
        App.bg(() -> {
            try {
                List<PodcastSearch.Hit> hits = PodcastSearch.search(q);
                App.ui(() -> {
                    adapter.setItems(hits);
                    setStatus(hits.isEmpty() ? "مفيش نتايج بالاسم ده. جرّب الاسم بالإنجليزي أو ضيفه بلينك RSS." : null, false);
                });
            } catch (Exception e) {
                App.ui(() -> setStatus("البحث مش شغال دلوقتي. تقدر تضيف البودكاست بلينك RSS.", true));
            }
        });
    }

    /**
     * Both entry points end here. A null or empty name falls back to the generic label, so a
     * source is never saved without a name.
     */
    private void savePodcast(String name, String feedUrl, String art) {
        Source s = new Source();
        s.type = "podcast";
        s.name = (name == null || name.isEmpty()) ? "بودكاست" : name;
        s.feedUrl = feedUrl;
        new SourceRepo(this).save(s);
        // s.id is read only after save returns, so this call must stay after the save.
        ActiveSource.set(this, "podcast", s.id);
        toast("تمت الإضافة");
        startActivity(new Intent(this, PodcastsActivity.class));
        // Finishing means Back from the podcasts screen does not return to this add form.
        finish();
    }

    /**
     * Caches a row's subviews in its tag between create and bind.
     */
    static class Holder { ImageView art; TextView name, artist; }
}
