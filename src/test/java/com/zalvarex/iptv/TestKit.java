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
import java.util.function.Predicate;
import java.util.function.Supplier;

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
        TextView found = find(root, TextView.class, t -> text.contentEquals(t.getText()));
        if (found == null) fail("no view with text " + text + " in " + texts(root));
        return found;
    }

    /** The first shown view of that type below v that matches. */
    private static <T extends TextView> T find(View v, Class<T> type, Predicate<T> match) {
        if (type.isInstance(v) && v.isShown() && match.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, match);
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
        EditText e = find(a.getWindow().getDecorView(), EditText.class, f -> hint.contentEquals(f.getHint()));
        if (e == null) fail("no field " + hint);
        e.setText(text);
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds, for background work (App.bg, the player) to finish. */
    public static void waitFor(BooleanSupplier cond) { waitFor(cond, () -> "timed out"); }

    public static void waitForText(Activity a, String text) { waitFor(() -> texts(a).contains(text), () -> "no text " + text + " in " + texts(a)); }

    private static void waitFor(BooleanSupplier cond, Supplier<String> why) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail(why.get());
    }

    /** A saved Xtream login to the stub server. */
    public static Source xtream(Context c, String name) {
        Source s = new Source();
        s.type = Source.XTREAM; s.name = name; s.server = STUB.base(); s.username = "demo"; s.password = "secret";
        return new SourceRepo(c).save(s);
    }
}
