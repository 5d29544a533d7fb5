/*
 * Collects an Xtream login, can check it over the network, and stores it. Both buttons first run
 * fromForm, which builds a fresh Source from the fields, then validate, which fills in a default
 * name and rejects a blank server, username or password. doTest sends the account query and two
 * listing calls through App.bg, then posts one result card to resultBox through App.ui; busy
 * disables actionBtn until that post turns it back on. doSave never contacts the server: it stores
 * the source, marks it active and moves on to ChannelsActivity.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvarex.iptv.App;
import com.zalvarex.iptv.BaseActivity;
import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.net.XtreamApi;

import java.util.List;
import java.util.Locale;

/** Adds an Xtream Codes login; the credentials can be tested against the server before saving. */
public class XtreamAddActivity extends BaseActivity {
    /**
     * Assigned in onCreate and read only through fromForm.
     */
    private EditText name, server, user, pass;
    /**
     * The save button. busy disables it while a test runs, and the posted test result enables it
     * again.
     */
    private TextView actionBtn;
    /**
     * Holds at most one card, because both busy and the result post clear it before adding.
     */
    private LinearLayout resultBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A101C);
        root.addView(Ui.header(this, "اشتراك Xtream"));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.col(this);
        body.setPadding(dp(16), dp(4), dp(16), dp(16));

        LinearLayout card = Ui.card(this);
        card.addView(Ui.t(this, "بيانات الاشتراك", 14, 0xFFE8EFF8, true));
        card.addView(Ui.space(this, 4));
        card.addView(Ui.t(this, "نفس البيانات اللي بتدخلها في أي تطبيق IPTV تاني.", 11.5f, 0xFF93A4BC, false));
        card.addView(Ui.space(this, 12));

        name = Ui.input(this, "اسم الحساب (مثال: البيت)", InputType.TYPE_CLASS_TEXT);
        server = Ui.input(this, "عنوان السيرفر (https://server:8080)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        user = Ui.input(this, "اسم المستخدم", InputType.TYPE_CLASS_TEXT);
        pass = Ui.input(this, "كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(name, Ui.matchW(WRAP_CONTENT));
        card.addView(Ui.space(this, 8));
        card.addView(server, Ui.matchW(WRAP_CONTENT));
        TextView plainWarn = Ui.t(this, "اتصال غير مشفّر: السيرفر على http، وبيانات الدخول هتتبعت على الشبكة نص صريح. استخدم https لو سيرفرك بيدعمه.", 11, 0xFFFF7A7A, false);
        // Starts hidden; the watcher below shows it while the address begins with plain http.
        plainWarn.setVisibility(View.GONE);
        card.addView(plainWarn);
        // Warn while the server address uses plain http
        server.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(android.text.Editable s) {
                boolean plain = s.toString().trim().toLowerCase().startsWith("http://");
                plainWarn.setVisibility(plain ? View.VISIBLE : View.GONE);
            }
        });
        card.addView(Ui.space(this, 8));
        card.addView(user, Ui.matchW(WRAP_CONTENT));
        card.addView(Ui.space(this, 8));
        card.addView(pass, Ui.matchW(WRAP_CONTENT));
        card.addView(Ui.space(this, 10));
        card.addView(Ui.t(this, "بيانات الدخول بتتخزن مشفّرة على الموبايل، ومش بتتبعت لأي مكان غير سيرفر اشتراكك. التشفير على الموبايل مش بيمتد للشبكة: لو السيرفر على https الاتصال نفسه مشفّر.", 11, 0xFF93A4BC, false));
        body.addView(card);

        body.addView(Ui.space(this, 12));
        LinearLayout row = Ui.row(this);
        TextView test = Ui.btn(this, "اختبار الاتصال", false);
        test.setOnClickListener(v -> doTest());
        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        row.addView(test, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.space(this, 8));
        actionBtn = Ui.btn(this, "اتصال وحفظ", true);
        actionBtn.setOnClickListener(v -> doSave());
        row.addView(actionBtn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        body.addView(row);

        resultBox = Ui.col(this);
        body.addView(Ui.space(this, 12));
        body.addView(resultBox);

        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private Source fromForm() {
        Source s = new Source();
        s.type = "xtream";
        s.name = name.getText().toString().trim();
        s.server = server.getText().toString().trim();
        s.username = user.getText().toString().trim();
        // Unlike the other fields, the password is not trimmed, so leading or trailing spaces stay
        // part of it.
        s.password = pass.getText().toString();
        return s;
    }

    private boolean validate(Source s) {
        // A blank name is filled in rather than rejected. Because validate changes `s` in place,
        // that default is what gets saved. The checks run in order, so only the first missing
        // field is reported.
        if (s.name.isEmpty()) s.name = "اشتراك Xtream";
        if (s.server.isEmpty()) { toast("اكتب عنوان السيرفر"); return false; }
        if (s.username.isEmpty()) { toast("اكتب اسم المستخدم"); return false; }
        if (s.password.isEmpty()) { toast("اكتب كلمة المرور"); return false; }
        return true;
    }

    private void busy(String msg) {
        actionBtn.setEnabled(false);
        resultBox.removeAllViews();
        LinearLayout c = Ui.card(this);
        c.addView(Ui.t(this, msg, 12.5f, 0xFF93A4BC, false));
        resultBox.addView(c);
    }

    private void doTest() {
        Source s = fromForm();
        if (!validate(s)) return;
        busy("جاري الاتصال بالسيرفر…");
        App.bg(() -> {
            // Exactly one of these ends up non-null. A rejected login or any exception sets error,
            // and a successful listing sets report.
            String report = null, error = null;
            try {
                XtreamApi api = new XtreamApi(s);
                XtreamApi.Account acc = api.account();
                // When the server refuses the login, the two listing calls are skipped entirely.
                if (!acc.auth) {
                    error = "السيرفر رفض البيانات. راجع اسم المستخدم وكلمة المرور.";
                } else {
                    List<Item> live = api.liveStreams(null);
                    List<Item> movies = api.movies(null);
                    // A missing status is shown as "Active", and a missing expiry date gets a
                    // fixed placeholder text.
                    String stat = acc.status == null || acc.status.isEmpty() ? "Active" : acc.status;
                    String exp = acc.expDate == null || acc.expDate.isEmpty() ? "غير معروف" : acc.expDate;
                    // Locale.US makes %,d group digits with commas, so 12345 channels prints as
                    // "12,345". %n puts the counts on a second line.
                    report = String.format(Locale.US,
                            "متصل · الحالة: %s · ينتهي: %s%nقنوات مباشرة: %,d · أفلام: %,d",
                            stat, exp, live.size(), movies.size());
                }
            } catch (Exception e) {
                // Any exception, including one from a listing call after a successful login, ends
                // up here. report is assigned last, so it stays null in that case.
                error = "مش عارف أوصل للسيرفر. راجع العنوان والنت.";
            }
            // Final copies are needed because the lambda below can only capture effectively final
            // locals, and report and error were reassigned.
            final String fr = report, fe = error;
            // Runs on the UI thread, so it is the only place this background work touches views.
            App.ui(() -> {
                actionBtn.setEnabled(true);
                resultBox.removeAllViews();
                LinearLayout c = Ui.card(this);
                if (fe != null) c.addView(Ui.t(this, fe, 12.5f, 0xFFFF7A7A, false));
                else {
                    c.addView(Ui.t(this, "تم الاتصال", 13, 0xFF1FD65F, true));
                    c.addView(Ui.space(this, 4));
                    c.addView(Ui.t(this, fr, 12, 0xFFE8EFF8, false));
                }
                resultBox.addView(c);
            });
        });
    }

    private void doSave() {
        Source s = fromForm();
        if (!validate(s)) return;
        // Saves without testing, so bad credentials are stored as typed.
        new SourceRepo(this).save(s);
        // Passes the id read from `s` after save returns, so this source becomes the active Xtream
        // one.
        ActiveSource.set(this, "xtream", s.id);
        toast("تم حفظ الاشتراك");
        Intent i = new Intent(this, ChannelsActivity.class);
        // If ChannelsActivity is already in the task, the activities above it are removed;
        // finish() then closes this form in either case.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
