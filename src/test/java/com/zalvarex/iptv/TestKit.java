package com.zalvarex.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests: the stub server on 127.0.0.1, screen texts, taps and waiting for App.bg work. */
public final class TestKit {
    public static final StubServer STUB;
    static {
        try { STUB = StubServer.start(0, new File("stubs/data")); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private TestKit() {}

    /** Every text on the activity's window, joined by "|". */
    public static String texts(Activity a) { StringBuilder sb = new StringBuilder(); collect(a.getWindow().getDecorView(), sb); return sb.toString(); }

    public static String texts(View v) { StringBuilder sb = new StringBuilder(); collect(v, sb); return sb.toString(); }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The shown TextView whose text is exactly text. */
    public static TextView view(View root, String text) {
        TextView found = find(root, text);
        if (found == null) fail("no view with text " + text + " in " + texts(root));
        return found;
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the view with that text, or the nearest clickable parent of it, and runs the main looper. */
    public static void click(Activity a, String text) {
        View v = view(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types text into the shown EditText whose hint is hint. */
    public static void type(Activity a, String hint, String text) {
        EditText e = field(a.getWindow().getDecorView(), hint);
        if (e == null) fail("no field " + hint);
        e.setText(text);
    }

    private static EditText field(View v, String hint) {
        if (v instanceof EditText && v.isShown() && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds, for background work (App.bg, the player) to finish. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("timed out");
    }

    public static void waitForText(Activity a, String text) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (texts(a).contains(text)) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("no text " + text + " in " + texts(a));
    }

    /** A saved Xtream login to the stub server. */
    public static Source xtream(Context c, String name) {
        Source s = new Source();
        s.type = Source.XTREAM; s.name = name; s.server = STUB.base(); s.username = "demo"; s.password = "secret";
        return new SourceRepo(c).save(s);
    }
}
