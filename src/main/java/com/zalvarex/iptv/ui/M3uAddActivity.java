/*
 * Imports an M3U playlist, either from a typed link or from a document the user picks, and saves
 * it as a new "m3u" source. It then loads the playlist's channels, makes that source the active
 * "m3u" source and opens the channel list. The two pills flip linkMode, which decides whether the
 * import button downloads the link or opens the system document picker. Both paths do their
 * download or file reading, saving and importing inside App.bg, then return to the UI thread
 * through App.ui, ending in afterImport or an error card. The status container always holds at
 * most one message card.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.net.Http;
import com.zalvarex.iptv.net.M3uLoader;

/**
 * إضافة M3U مزدوجة: بلينك أو ملف من الجهاز.
 */
public class M3uAddActivity extends BaseActivity {

    /**
     * True means the import button downloads linkField's text; false means it opens picker. It
     * starts true to match the link pill being created already selected.
     */
    private boolean linkMode = true;
    private ActivityResultLauncher<String[]> picker;
    private TextView linkTab, fileTab;
    private EditText linkField, nameField;
    private LinearLayout status;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // لازم يتسجّل قبل أول عرض للشاشة (ActivityResult API)
        picker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            // Cancelling the picker delivers a null Uri, so nothing starts and the current status
            // card is left as it is.
            if (uri != null) importUri(uri);
        });

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);
        root.addView(Ui.header(this, "قائمة M3U"));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.col(this);
        body.setPadding(dp(16), dp(4), dp(16), dp(16));

        // مفتاحين
        LinearLayout seg = Ui.row(this);
        linkTab = Ui.pill(this, "لينك", true);
        fileTab = Ui.pill(this, "ملف", false);
        linkTab.setOnClickListener(v -> setMode(true));
        fileTab.setOnClickListener(v -> setMode(false));
        seg.addView(linkTab);
        seg.addView(Ui.space(this, 8));
        seg.addView(fileTab);
        body.addView(seg);

        body.addView(Ui.space(this, 12));

        LinearLayout form = Ui.card(this);
        nameField = Ui.input(this, "اسم القائمة (اختياري)", InputType.TYPE_CLASS_TEXT);
        linkField = Ui.input(this, "لينك القائمة (https://…/list.m3u)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(nameField, Ui.matchW(WRAP_CONTENT));
        form.addView(Ui.space(this, 8));
        form.addView(linkField, Ui.matchW(WRAP_CONTENT));

        form.addView(Ui.space(this, 10));
        TextView insecure = Ui.t(this,
            "لينك غير مشفّر (http): القائمة هتتحمّل على الشبكة نص صريح. استخدم https لو متاح.",
            11, 0xFFFF7A7A, false);
        insecure.setVisibility(View.GONE);
        linkField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable e) {
                boolean h = e.toString().trim().toLowerCase().startsWith("http://");
                insecure.setVisibility(h ? View.VISIBLE : View.GONE);
            }
        });
        form.addView(insecure);

        form.addView(Ui.t(this,
            "القائمة بتتقرأ على الموبايل ومش بتترفع لأي مكان.", 11, 0xFF93A4BC, false));
        form.addView(Ui.space(this, 12));

        TextView go = Ui.btn(this, "استيراد", true);
        go.setOnClickListener(v -> {
            if (linkMode) importLink();
            else picker.launch(new String[] { "*/*" });
        });
        form.addView(go, Ui.matchW(WRAP_CONTENT));
        body.addView(form);

        status = Ui.col(this);
        body.addView(Ui.space(this, 12));
        body.addView(status);

        sv.addView(body);
        // Height 0 with weight 1 makes the scroll view take all the space left under the header.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /**
     * Swaps the filled and outlined backgrounds and the text colours between the two pills, and
     * hides linkField in file mode. nameField stays visible because both import paths read it.
     */
    private void setMode(boolean link) {
        linkMode = link;
        linkTab.setBackground(link ? Ui.bg(0xFF1FD65F, 20, this) : Ui.bgStroke(0xFF1B2537, 20, 0xFF243149, this));
        linkTab.setTextColor(link ? 0xFF06210F : 0xFF93A4BC);
        fileTab.setBackground(!link ? Ui.bg(0xFF1FD65F, 20, this) : Ui.bgStroke(0xFF1B2537, 20, 0xFF243149, this));
        fileTab.setTextColor(link ? 0xFF93A4BC : 0xFF06210F);
        linkField.setVisibility(link ? View.VISIBLE : View.GONE);
    }

    private void showStatus(String msg, boolean err) {
        // Old cards are removed first, so a progress message is replaced by the final result
        // rather than stacked under it.
        status.removeAllViews();
        LinearLayout c = Ui.card(this);
        c.addView(Ui.t(this, msg, 12.5f, err ? 0xFFFF7A7A : 0xFFE8EFF8, false));
        status.addView(c);
    }

    /**
     * A typed name wins over the fallback. An empty or whitespace-only field, for example "   ",
     * trims to "" and yields the fallback.
     */
    private String sourceName(String fallback) {
        String n = nameField.getText().toString().trim();
        return n.isEmpty() ? fallback : n;
    }

    /** استيراد من لينك */
    private void importLink() {
        String raw = linkField.getText().toString().trim();
        if (raw.isEmpty()) { toast("اكتب لينك القائمة"); return; }
        String url = Http.normalizeServer(raw.startsWith("http://") || raw.startsWith("https://")
                ? raw : "https://" + raw);

        showStatus("جاري تحميل القائمة…", false);
        App.bg(() -> {
            try {
                // The whole playlist is downloaded before anything is stored. A failing download
                // therefore lands in the catch with no source saved.
                String body = Http.get(url);
                SourceRepo repo = new SourceRepo(this);
                Source s = new Source();
                s.type = "m3u";
                s.name = sourceName("قائمة M3U");
                s.server = url;
                // The source is saved before importText, which is then given s.id so the channels
                // are stored under this source's id.
                repo.save(s);
                int n = M3uLoader.importText(this, s.id, body);
                // This marks the new source as the current one for the "m3u" kind before the
                // channel screen is opened; a list with no channels is removed again instead.
                if (n > 0) ActiveSource.set(this, "m3u", s.id); else repo.delete(s.id);
                App.ui(() -> afterImport(s, n));
            } catch (Exception e) {
                App.ui(() -> showStatus("مش عارف أحمّل القائمة من اللينك ده.", true));
            }
        });
    }

    /** استيراد من ملف محفوظ على الجهاز */
    private void importUri(Uri uri) {
        showStatus("جاري قراءة الملف…", false);
        App.bg(() -> {
            try {
                // The picked document is read fully into a string through the content resolver
                // before any parsing starts.
                String body = M3uLoader.readStream(getContentResolver().openInputStream(uri));
                SourceRepo repo = new SourceRepo(this);
                Source s = new Source();
                s.type = "m3u";
                String last = uri.getLastPathSegment();
                s.name = sourceName(last != null ? last : "قائمة M3U");
                s.server = "file://" + (last != null ? last : "list.m3u");
                repo.save(s);
                int n = M3uLoader.importText(this, s.id, body);
                if (n > 0) ActiveSource.set(this, "m3u", s.id); else repo.delete(s.id);
                App.ui(() -> afterImport(s, n));
            } catch (Exception e) {
                App.ui(() -> showStatus("مش عارف أقرا الملف ده.", true));
            }
        });
    }

    private void afterImport(Source s, int n) {
        // A count of zero or less is reported as an error; the source was already removed and the
        // active one kept. The user stays on this screen to try again.
        if (n <= 0) {
            showStatus("الملف اتحمّل بس مفيش قنوات فيه. اتأكد إنه ملف M3U فيه #EXTINF.", true);
            return;
        }
        showStatus("تم استيراد " + n + " قناة من «" + s.name + "»", false);
        toast("تم الاستيراد");
        Intent i = new Intent(this, ChannelsActivity.class);
        startActivity(i);
        // Finishing removes the form from the back stack, so Back from the channel list does not
        // return here.
        finish();
    }
}
