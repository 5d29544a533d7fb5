package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.ui.ChannelsActivity;
import com.zalvarex.iptv.ui.M3uAddActivity;
import com.zalvarex.iptv.ui.MoviesActivity;
import com.zalvarex.iptv.ui.PodcastAddActivity;
import com.zalvarex.iptv.ui.PodcastsActivity;
import com.zalvarex.iptv.ui.SeriesListActivity;
import com.zalvarex.iptv.ui.SourcesActivity;
import com.zalvarex.iptv.ui.XtreamAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bottom navigation and the sources screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static Intent tap(Activity a, String text) { TestKit.click(a, text); return shadowOf(a).getNextStartedActivity(); }

    private static String cls(Intent i) { return i.getComponent().getClassName(); }

    /** Taps the button with that text on the card that shows name. */
    private static Intent tapOnCard(Activity a, String name, String button) {
        View card = (View) TestKit.view(a.getWindow().getDecorView(), name).getParent().getParent();
        TestKit.view(card, button).performClick();
        TestKit.idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void bottomNavOpensEveryTab() {
        Activity ch = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertEquals(MoviesActivity.class.getName(), cls(tap(ch, "الأفلام")));
        assertEquals(SeriesListActivity.class.getName(), cls(tap(ch, "مسلسلات")));
        assertEquals(PodcastsActivity.class.getName(), cls(tap(ch, "بودكاست")));
        Intent toSources = tap(ch, "الحسابات");
        assertEquals(SourcesActivity.class.getName(), cls(toSources));
        Activity src = Robolectric.buildActivity(SourcesActivity.class, toSources).setup().get();
        assertEquals(ChannelsActivity.class.getName(), cls(tap(src, "القنوات")));
        assertNull(tap(src, "الحسابات")); // the current tab does not open itself again
    }

    @Test public void sourcesListOpenAndDelete() {
        TestKit.xtream(RuntimeEnvironment.getApplication(), "اشتراك البيت");
        Source m3u = save(Source.M3U, "قائمة الرياضة", TestKit.STUB.base() + "/playlists/list.m3u", null);
        save(Source.PODCAST, "Tech Talk Weekly", null, TestKit.STUB.base() + "/feeds/1001.xml");
        Activity a = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        String all = TestKit.texts(a);
        for (String t : new String[] {"اشتراك البيت", "اشتراك Xtream", TestKit.STUB.base(), "قائمة الرياضة", "قائمة M3U",
                m3u.server, "Tech Talk Weekly", "بودكاست RSS", TestKit.STUB.base() + "/feeds/1001.xml"})
            assertTrue(t, all.contains("|" + t + "|"));
        assertEquals(ChannelsActivity.class.getName(), cls(tapOnCard(a, "قائمة الرياضة", "فتح")));
        assertEquals(m3u.id, ActiveSource.firstAnyChannelSource(a).id);
        assertEquals(ChannelsActivity.class.getName(), cls(tapOnCard(a, "اشتراك البيت", "فتح")));
        assertEquals("اشتراك البيت", ActiveSource.firstAnyChannelSource(a).name);
        assertEquals(PodcastsActivity.class.getName(), cls(tapOnCard(a, "Tech Talk Weekly", "فتح")));

        tapOnCard(a, "قائمة الرياضة", "حذف");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestKit.idle();
        assertTrue(TestKit.texts(a).contains("قائمة الرياضة"));
        tapOnCard(a, "قائمة الرياضة", "حذف");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();
        assertFalse(TestKit.texts(a).contains("قائمة الرياضة"));
        assertTrue(TestKit.texts(a).contains("اشتراك البيت"));
        assertNull(new SourceRepo(a).byId(m3u.id));
        assertEquals(2, new SourceRepo(a).all().size());
    }

    @Test public void addSourceOffersTheThreeForms() {
        Activity a = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        Class<?>[] forms = {XtreamAddActivity.class, M3uAddActivity.class, PodcastAddActivity.class};
        for (int i = 0; i < forms.length; i++) {
            TestKit.click(a, "إضافة مصدر");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            TestKit.idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(forms[i].getName(), cls(next));
            assertNotNull(Robolectric.buildActivity(forms[i].asSubclass(Activity.class), next).setup().get());
        }
    }

    private static Source save(String type, String name, String server, String feed) {
        Source s = new Source();
        s.type = type; s.name = name; s.server = server; s.feedUrl = feed;
        return new SourceRepo(RuntimeEnvironment.getApplication()).save(s);
    }
}
