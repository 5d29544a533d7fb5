/*
 * Tests the movie, series and series-settings screens for one Xtream login that the field
 * initialiser saves to the stub server, so every test starts with that login. Lists are searched
 * by typing into their search field, and detail screens are built from the intent the list fired.
 * Playback is checked through the next started intent and PlayerActivity.LIST_JSON. Progress is
 * seeded in ProgressStore under keys built from the source id and the item id, so detail screens
 * can show resume and time-left text. openDesertStories is the shared path to one series' detail.
 */
package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvarex.iptv.data.ProgressStore;
import com.zalvarex.iptv.data.SeriesConfigStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.ui.MovieDetailActivity;
import com.zalvarex.iptv.ui.MoviesActivity;
import com.zalvarex.iptv.ui.SeriesDetailActivity;
import com.zalvarex.iptv.ui.SeriesListActivity;
import com.zalvarex.iptv.ui.SeriesSettingsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Movies, series and a series' settings from an Xtream login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class XtreamVodTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this save runs once per test.
     */
    private final Source src = TestKit.xtream(ctx, "Home");

    @Test public void moviesSearchDetailPlayResumeAndRestart() throws Exception {
        MoviesActivity a = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        TestKit.waitForText(a, "3 فيلم");
        // Upper-case ROAD still finds The Long Road, so the movie search ignores case.
        TestKit.type(a, "ابحث عن فيلم", "ROAD");
        TestKit.idle();
        String t = TestKit.texts(a);
        assertTrue(t, t.contains("1 فيلم") && t.contains("The Long Road") && !t.contains("Night Harbour"));
        String key = src.id + ":movie:201";
        // 600,000 ms is 10:00 into 5,400,000 ms (1 h 30 min), so the detail must offer resuming
        // from 10:00 and show that running time.
        new ProgressStore(ctx).save(key, 600_000, 5_400_000);
        TestKit.click(a, "The Long Road");
        MovieDetailActivity d = Robolectric.buildActivity(MovieDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TestKit.waitForText(d, "A traveller crosses the desert to reach home.");
        t = TestKit.texts(d);
        assertTrue(t, t.contains("|1 س 30 د|") && t.contains("|استكمال من 10:00|"));
        TestKit.click(d, "استكمال من 10:00");
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        JSONArray list = new JSONArray(PlayerActivity.LIST_JSON);
        assertEquals(TestKit.STUB.base() + "/movie/demo/secret/201.mp4|" + key, list.getJSONObject(0).getString("u") + "|" + list.getJSONObject(0).getString("k"));
        // Starting over resets the stored position to 0, and the resume button's text goes back to
        // plain play.
        TestKit.click(d, "من البداية");
        assertEquals(0, new ProgressStore(ctx).position(key));
        TestKit.view(d.getWindow().getDecorView(), "تشغيل");
    }

    @Test public void seriesSearchSeasonsTimeLeftAndPlayFromTappedEpisode() throws Exception {
        // 600,000 ms played of 1,560,000 ms (26 min) leaves 960,000 ms, the 16 minutes left
        // expected on The Well's line.
        new ProgressStore(ctx).save(src.id + ":episode:402", 600_000, 1_560_000);
        SeriesDetailActivity d = openDesertStories().get();
        String t = TestKit.texts(d);
        assertTrue(t, t.contains("|الموسم 1|الموسم 2|1|Arrival|25 دقيقة|▶|2|The Well|26 دقيقة · متبقي 16 دقيقة|") && !t.contains("Return"));
        TestKit.click(d, "The Well");
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("index", -1));
        assertEquals(src.id + ":301", play.getStringExtra("seriesKey"));
        JSONArray list = new JSONArray(PlayerActivity.LIST_JSON);
        // The show has 4 episodes, but the list holds only season 1's three, with The Well at
        // index 1 and Sandstorm at index 2.
        assertEquals(3, list.length());
        assertEquals(TestKit.STUB.base() + "/series/demo/secret/402.mp4", list.getJSONObject(1).getString("u"));
        assertEquals("Sandstorm", list.getJSONObject(2).getString("n"));
        TestKit.click(d, "الموسم 2");
        t = TestKit.texts(d);
        assertTrue(t, t.contains("|Return|") && !t.contains("Arrival"));
    }

    @Test public void seriesSettingsSavedPerSeriesAndShownOnDetail() {
        ActivityController<SeriesDetailActivity> dc = openDesertStories();
        SeriesDetailActivity d = dc.get();
        // Before any settings are saved, the detail shows the summary for an unset intro and outro
        // with skipping off.
        TestKit.view(d.getWindow().getDecorView(), "المقدمة والنهاية مش متحددين · التخطي مقفول");
        TestKit.click(d, "ظبط المدد للمسلسل");
        SeriesSettingsActivity s = Robolectric.buildActivity(SeriesSettingsActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        View root = s.getWindow().getDecorView();
        // click takes the first shown "+", the intro's. Three taps and one minus leave two steps,
        // saved as 30,000 ms, so each step is 15 s.
        for (int i = 0; i < 3; i++) TestKit.click(s, "+");
        TestKit.click(s, "−");
        ViewGroup outro = (ViewGroup) TestKit.view(root, "النهاية").getParent().getParent();
        // The outro's "+" is found within its own row; one step gives the 15,000 ms checked below.
        TestKit.view(outro, "+").performClick();
        TestKit.view(root, "0:30");
        ((ViewGroup) TestKit.view(root, "تشغيل الحلقة التالية").getParent()).getChildAt(1).performClick();
        TestKit.click(s, "حفظ");
        assertEquals("تم الحفظ", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        SeriesConfigStore.Config c = new SeriesConfigStore(ctx).get(src.id + ":301");
        assertEquals("30000|15000|true|true|false|true", c.introMs + "|" + c.outroMs + "|" + c.autoSkipIntro + "|" + c.autoSkipOutro + "|" + c.autoNext + "|" + c.resume);
        // Series 302 still has no intro set, so settings are stored per series key.
        assertEquals(0, new SeriesConfigStore(ctx).get(src.id + ":302").introMs);
        // Pausing and resuming the detail must make it show the saved settings in its summary.
        dc.pause().resume();
        TestKit.view(d.getWindow().getDecorView(), "المقدمة 0:30 · النهاية 0:15");
    }

    @Test public void seriesSearchFindsNothingOnceTheSourceIsGone() {
        ActivityController<SeriesListActivity> lc = Robolectric.buildActivity(SeriesListActivity.class).setup();
        TestKit.waitForText(lc.get(), "2 مسلسل");
        // Deleting the source and then resuming the list must drop its series. The search then
        // finds nothing, and the list shows the text for having no Xtream login.
        new SourceRepo(ctx).delete(src.id);
        lc.pause().resume();
        TestKit.type(lc.get(), "ابحث عن مسلسل", "desert");
        TestKit.idle();
        String t = TestKit.texts(lc.get());
        assertTrue(t, t.contains("المسلسلات بتيجي من اشتراك Xtream") && !t.contains("Desert Stories"));
    }

    /** The user's path from the series tab to "Desert Stories", found by search. */
    private ActivityController<SeriesDetailActivity> openDesertStories() {
        SeriesListActivity a = Robolectric.buildActivity(SeriesListActivity.class).setup().get();
        TestKit.waitForText(a, "2 مسلسل");
        TestKit.type(a, "ابحث عن مسلسل", "desert");
        TestKit.idle();
        String t = TestKit.texts(a);
        assertTrue(t, t.contains("1 مسلسل") && !t.contains("حكايات المدينة"));
        TestKit.click(a, "Desert Stories");
        ActivityController<SeriesDetailActivity> dc = Robolectric.buildActivity(SeriesDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        // Desert Stories has four episodes across its two seasons. The controller is returned
        // still running so callers can pause and resume it.
        TestKit.waitForText(dc.get(), "4 حلقة");
        return dc;
    }
}
