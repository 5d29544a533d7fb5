/*
 * Edits one series' skip settings: intro and outro lengths changed in fixed 15-second steps, plus
 * four on/off switches. onCreate builds a key from the sourceId and seriesId extras and loads the
 * Config for that key from SeriesConfigStore. It then lays out rows whose buttons and switches
 * write straight into that cfg object. change clamps each length and calls refresh to redraw the
 * two value labels. Nothing is written back until the save button calls store.put with the same
 * key and closes the screen.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.SeriesConfigStore;

/**
 * Per-series settings: intro length (from the start of an episode to the end of
 * the opening titles), outro length, and small behavior toggles.
 */
public class SeriesSettingsActivity extends BaseActivity {

    /**
     * The minus button subtracts the same amount; starting from zero, 40 taps reach MAX.
     */
    private static final long STEP = 15_000L;          // 15 seconds per tap
    /**
     * Equals 600,000 ms, and clamp pins any larger sum to this value.
     */
    private static final long MAX = 10 * 60_000L;      // cap at 10 minutes

    private SeriesConfigStore store;
    private String seriesKey;
    /**
     * Shared by every control: change and the toggle lambdas mutate it in place, and save persists
     * it.
     */
    private SeriesConfigStore.Config cfg;

    private TextView introValue, outroValue;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new SeriesConfigStore(this);
        String sourceId = getIntent().getStringExtra("sourceId");
        String seriesId = getIntent().getStringExtra("seriesId");
        // The same series id under two sources yields two keys, so each subscription keeps its own
        // settings.
        seriesKey = sourceId + ":" + seriesId;
        String name = getIntent().getStringExtra("name");
        cfg = store.get(seriesKey);

        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFF0A101C);
        root.addView(Ui.header(this, "إعدادات المسلسل"));
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = Ui.col(this); col.setPadding(dp(16), 0, dp(16), dp(16));
        col.addView(Ui.t(this, name == null ? "" : name, 16, 0xFFE8EFF8, true));
        col.addView(Ui.space(this, 12));

        // Intro / outro block.
        LinearLayout timing = Ui.card(this);
        timing.addView(Ui.t(this, "مدة المقدمة والنهاية", 14, 0xFFE8EFF8, true));
        timing.addView(Ui.space(this, 4));
        timing.addView(Ui.t(this, "بتتظبط مرة واحدة لكل مسلسل، مش لكل حلقة.", 11.5f, 0xFF93A4BC, false));
        timing.addView(Ui.space(this, 12));
        // Intro row.
        LinearLayout introRow = Ui.row(this);
        LinearLayout introText = Ui.col(this); introText.setLayoutParams(Ui.lpW(1f));
        introText.addView(Ui.t(this, "المقدمة", 13, 0xFFE8EFF8, true));
        introText.addView(Ui.t(this, "من أول الحلقة لحد نهاية التتر", 10.5f, 0xFF93A4BC, false));
        introRow.addView(introText);
        introValue = Ui.t(this, "", 15, 0xFF1FD65F, true); introValue.setGravity(Gravity.CENTER);
        introValue.setMinWidth(dp(62)); introRow.addView(introValue);
        // stepper(true) routes its taps to introMs, while the outro row below passes false.
        introRow.addView(stepper(true));
        timing.addView(introRow);
        timing.addView(Ui.space(this, 12));
        // Outro row.
        LinearLayout outroRow = Ui.row(this);
        LinearLayout outroText = Ui.col(this); outroText.setLayoutParams(Ui.lpW(1f));
        outroText.addView(Ui.t(this, "النهاية", 13, 0xFFE8EFF8, true));
        outroText.addView(Ui.t(this, "آخر دقيقة أو أكتر قبل التتر", 10.5f, 0xFF93A4BC, false));
        outroRow.addView(outroText);
        outroValue = Ui.t(this, "", 15, 0xFF1FD65F, true); outroValue.setGravity(Gravity.CENTER);
        outroValue.setMinWidth(dp(62)); outroRow.addView(outroValue);
        outroRow.addView(stepper(false));
        timing.addView(outroRow);
        col.addView(timing);
        col.addView(Ui.space(this, 12));

        // Behavior toggles.
        LinearLayout beh = Ui.card(this);
        beh.addView(Ui.t(this, "السلوك", 14, 0xFFE8EFF8, true));
        beh.addView(Ui.space(this, 6));
        // Each switch writes its cfg field as soon as it flips; leaving without pressing save
        // never calls store.put.
        beh.addView(toggle("تخطي المقدمة تلقائيًا", cfg.autoSkipIntro, v -> cfg.autoSkipIntro = v));
        beh.addView(toggle("تخطي النهاية تلقائيًا", cfg.autoSkipOutro, v -> cfg.autoSkipOutro = v));
        beh.addView(toggle("تشغيل الحلقة التالية", cfg.autoNext, v -> cfg.autoNext = v));
        beh.addView(toggle("استكمال من آخر موضع", cfg.resume, v -> cfg.resume = v));
        col.addView(beh);
        col.addView(Ui.space(this, 12));

        // Note about the 0-duration meaning.
        LinearLayout note = Ui.card(this);
        note.addView(Ui.t(this,
                "طول ما المدة صفر، التطبيق مش هيتخطى حاجة في المسلسل ده. أول ما تحدد المقدمة أو النهاية، أزرار التخطي تظهر والتخطي التلقائي يشتغل حسب المفاتيح اللي فوق.",
                11.5f, 0xFF93A4BC, false));
        col.addView(note);
        col.addView(Ui.space(this, 16));

        TextView save = Ui.btn(this, "حفظ", true);
        save.setOnClickListener(v -> {
            // The write uses the key built in onCreate, and finish comes after it, so the screen
            // closes only once put has returned.
            store.put(seriesKey, cfg);
            toast("تم الحفظ");
            finish();
        });
        col.addView(save, Ui.matchW(WRAP_CONTENT));

        scroll.addView(col);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        // This must come after the layout is built, because refresh writes to introValue and
        // outroValue, which are null until then.
        refresh();
    }

    private View stepper(boolean intro) {
        LinearLayout r = Ui.row(this);
        TextView minus = Ui.btn(this, "−", false);
        minus.setPadding(dp(14), dp(6), dp(14), dp(6));
        minus.setOnClickListener(v -> change(intro, -STEP));
        TextView plus = Ui.btn(this, "+", false);
        plus.setPadding(dp(14), dp(6), dp(14), dp(6));
        plus.setOnClickListener(v -> change(intro, STEP));
        r.addView(minus); r.addView(plus);
        return r;
    }

    private void change(boolean intro, long delta) {
        // Example: with introMs at 15,000, a minus tap gives 0, which refresh shows as the off
        // label; a second tap gives -15,000, clamped back to 0.
        if (intro) cfg.introMs = clamp(cfg.introMs + delta);
        else cfg.outroMs = clamp(cfg.outroMs + delta);
        refresh();
    }

    /**
     * Both bounds are inclusive; for example, 600,000 + 15,000 returns 600,000, and any negative
     * sum returns 0.
     */
    private long clamp(long ms) { return Math.max(0, Math.min(MAX, ms)); }

    private void refresh() {
        // Only a positive length shows a formatted time in the accent color; zero shows the off
        // text in grey, matching the note that zero means nothing is skipped.
        introValue.setText(cfg.introMs > 0 ? Ui.fmtTime(cfg.introMs) : "مقفول");
        introValue.setTextColor(cfg.introMs > 0 ? 0xFF1FD65F : 0xFF93A4BC);
        outroValue.setText(cfg.outroMs > 0 ? Ui.fmtTime(cfg.outroMs) : "مقفول");
        outroValue.setTextColor(cfg.outroMs > 0 ? 0xFF1FD65F : 0xFF93A4BC);
    }

    /**
     * Callback for one switch, which keeps toggle generic while each call site chooses the cfg
     * field to set.
     */
    private interface Toggle { void on(boolean v); }

    private View toggle(String label, boolean checked, Toggle listener) {
        LinearLayout r = Ui.row(this);
        r.setPadding(0, dp(8), 0, dp(8));
        TextView tv = Ui.t(this, label, 13, 0xFFE8EFF8, false);
        tv.setLayoutParams(Ui.lpW(1f));
        r.addView(tv);
        com.google.android.material.materialswitch.MaterialSwitch sw =
                new com.google.android.material.materialswitch.MaterialSwitch(this);
        sw.setPadding(0, 0, 0, 0); sw.setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state does not call
        // back into cfg.
        sw.setOnCheckedChangeListener((bv, isOn) -> listener.on(isOn));
        r.addView(sw);
        return r;
    }
}
