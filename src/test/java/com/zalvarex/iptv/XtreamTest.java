/*
 * Tests the Xtream login screen and the live-channel screen against the stub server. The first
 * test walks the form's checks in order (empty server, then user, then password), then a
 * successful test and a refused one. The second saves a login and checks how it is stored and made
 * active. The third loads channels for two saved logins and exercises the group filter, search,
 * favourite star, play, and switching to a login the server refuses. Fields are found by the hint
 * texts kept in the constants below.
 */
package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.FavoritesStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.ui.ChannelsActivity;
import com.zalvarex.iptv.ui.XtreamAddActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** An Xtream login tested, saved, and its live channels. */
@RunWith(RobolectricTestRunner.class)
public class XtreamTest {
    /**
     * Hint texts TestKit.type uses to find the server, user and password fields; a change to the
     * screen's hints must be mirrored here.
     */
    private static final String SERVER = "عنوان السيرفر (https://server:8080)", USER = "اسم المستخدم", PASS = "كلمة المرور";

    @Test public void testLoginRefusesBlanksReportsAccountAndShowsRefusal() {
        XtreamAddActivity a = Robolectric.buildActivity(XtreamAddActivity.class).setup().get();
        // Each tap shows the toast for the first empty field, so the fields are filled one at a
        // time in the order the form checks them.
        TestKit.click(a, "اختبار الاتصال");
        assertEquals("اكتب عنوان السيرفر", ShadowToast.getTextOfLatestToast());
        // The server is typed without a scheme and with a trailing slash, and a successful
        // connection is still expected below.
        TestKit.type(a, SERVER, "127.0.0.1:" + TestKit.STUB.port() + "/");
        int server = TestKit.view(a.getWindow().getDecorView(), "127.0.0.1:" + TestKit.STUB.port() + "/").getInputType();
        // The server field must take URL input, and the password field below must be masked.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, server);
        TestKit.click(a, "اختبار الاتصال");
        assertEquals("اكتب اسم المستخدم", ShadowToast.getTextOfLatestToast());
        TestKit.type(a, USER, "demo");
        TestKit.click(a, "اختبار الاتصال");
        assertEquals("اكتب كلمة المرور", ShadowToast.getTextOfLatestToast());
        TestKit.type(a, PASS, "secret");
        assertTrue(TestKit.view(a.getWindow().getDecorView(), "secret").getTransformationMethod() instanceof PasswordTransformationMethod);
        TestKit.click(a, "اختبار الاتصال");
        TestKit.waitForText(a, "تم الاتصال");
        String t = TestKit.texts(a);
        // 1798761600 is 2027-01-01 UTC, shown in the machine's own time zone.
        assertTrue(t, t.matches("(?s).*\\|تم الاتصال\\|متصل · الحالة: Active · ينتهي: 20(26-12-31|27-01-01)\\Rقنوات مباشرة: 3 · أفلام: 3\\|.*"));
        // Changing only the password makes the stub refuse the login, and the earlier success text
        // must be gone rather than left beside the refusal.
        TestKit.type(a, PASS, "wrong");
        TestKit.click(a, "اختبار الاتصال");
        TestKit.waitForText(a, "السيرفر رفض البيانات. راجع اسم المستخدم وكلمة المرور.");
        assertFalse(TestKit.texts(a).contains("تم الاتصال"));
    }

    @Test public void saveStoresEncryptedLoginMakesItActiveAndOpensChannels() {
        XtreamAddActivity a = Robolectric.buildActivity(XtreamAddActivity.class).setup().get();
        // An older login is saved first, so the new one must replace it as the active source.
        TestKit.xtream(a, "قديم");
        TestKit.type(a, "اسم الحساب (مثال: البيت)", "البيت");
        TestKit.type(a, SERVER, TestKit.STUB.base());
        TestKit.type(a, USER, "demo");
        TestKit.type(a, PASS, "secret");
        TestKit.click(a, "اتصال وحفظ");
        assertEquals("تم حفظ الاشتراك", ShadowToast.getTextOfLatestToast());
        String stored = a.getSharedPreferences("sources_v1", Context.MODE_PRIVATE).getString("list", "");
        // The stored list holds the account name in plain text but not the password, while
        // ActiveSource hands the password back readable below.
        assertTrue(stored, stored.contains("البيت") && !stored.contains("secret"));
        Source s = ActiveSource.get(a, Source.XTREAM);
        assertEquals("البيت|" + TestKit.STUB.base() + "|demo|secret", s.name + "|" + s.server + "|" + s.username + "|" + s.password);
        assertTrue(a.isFinishing());
        assertEquals(ChannelsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A 900dp-tall screen; TestKit only reads views that are shown.
     */
    @Config(qualifiers = "h900dp")
    @Test public void channelsGroupFilterSearchStarSwitchAndPlay() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Source home = TestKit.xtream(ctx, "Home");
        Source bad = TestKit.xtream(ctx, "Bad");
        // Bad is a second login to the same stub whose password is changed and saved again, so
        // loading its channels fails.
        bad.password = "wrong";
        new SourceRepo(ctx).save(bad);
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        TestKit.waitForText(a, "3 قناة");
        String t = TestKit.texts(a);
        // Expected order: source names, then the group chips starting with the all chip, then a
        // name, group and star for each channel.
        assertTrue(t, t.contains("|Home|Bad|") && t.contains("|الكل|News|رياضة|Demo News HD|News|☆|أخبار العرب|News|☆|Sports One|رياضة|☆|"));
        View row = (View) TestKit.view(a.getWindow().getDecorView(), "Demo News HD").getParent().getParent();
        // The row must have a width, and that width must equal its parent's, so rows fill the
        // list.
        assertTrue(row.getWidth() > 0 && row.getWidth() == ((View) row.getParent()).getWidth());
        TestKit.click(a, "رياضة");
        t = TestKit.texts(a);
        assertTrue(t, t.contains("1 قناة") && t.contains("Sports One") && !t.contains("Demo News HD"));
        TestKit.click(a, "الكل");
        // Searching "news" keeps Demo News HD but drops the Arabic-named channel even though its
        // group is News, so the search does not match on group names.
        TestKit.type(a, "ابحث عن قناة", "news");
        TestKit.idle();
        t = TestKit.texts(a);
        assertTrue(t, t.contains("1 قناة") && t.contains("Demo News HD") && !t.contains("أخبار العرب"));
        TestKit.click(a, "☆");
        // Favourite keys take the form ch:<source id>:<stream id>, and 101 is the id in this
        // channel's stream link.
        assertTrue(new FavoritesStore(a).isFav("ch:" + home.id + ":101"));
        TestKit.view(a.getWindow().getDecorView(), "★");
        TestKit.click(a, "Demo News HD");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        JSONArray list = new JSONArray(PlayerActivity.LIST_JSON);
        // Only the filtered channel goes to the player, so the list has one entry.
        assertEquals(1, list.length());
        assertEquals(TestKit.STUB.base() + "/live/demo/secret/101.ts", list.getJSONObject(0).getString("u"));
        TestKit.click(a, "Bad");
        TestKit.waitForText(a, "تعذر تحميل القنوات");
        // Switching to a login whose channels fail to load still makes it the active Xtream
        // source.
        assertEquals(bad.id, ActiveSource.get(a, Source.XTREAM).id);
    }
}
