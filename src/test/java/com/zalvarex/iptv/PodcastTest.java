/*
 * Drives the podcast screens in Robolectric against the local stub server: searching the directory
 * and tapping a hit, adding a podcast from a typed feed link, and opening a saved show to read its
 * episodes and start the player. Each test builds an activity and acts on it through TestKit,
 * which finds views by their visible text or hint. It then checks what the app saved, such as the
 * active podcast Source and stored progress, or the intent the app started next. The static
 * PodcastSearch.directory is pointed at the stub before each test and put back after it.
 */
package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.ProgressStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.net.PodcastSearch;
import com.zalvarex.iptv.ui.PodcastAddActivity;
import com.zalvarex.iptv.ui.PodcastShowActivity;
import com.zalvarex.iptv.ui.PodcastsActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Finding and adding a podcast, and a show's episodes. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private final String directory = PodcastSearch.directory;
    private final String base = TestKit.STUB.base();

    @Before public void pointDirectoryAtStub() { PodcastSearch.directory = base + "/search"; }

    @After public void restoreDirectory() { PodcastSearch.directory = directory; }

    /** The picture shown left of the text with that label, once it has loaded from link. */
    private static void artwork(View root, String label, String link) {
        // Relies on the row layout: the picture is the first child of the label's grandparent.
        // Changing that nesting breaks this cast or finds the wrong view.
        ImageView art = (ImageView) ((ViewGroup) TestKit.view(root, label).getParent().getParent()).getChildAt(0);
        // The picture loads in the background, so this runs the main looper until a drawable is
        // set and fails after TestKit's 60-second limit.
        TestKit.waitFor(() -> art.getDrawable() != null);
        assertEquals(link, art.getTag());
    }

    @Test public void searchListsHitsWithArtworkAndTapSavesPodcast() {
        PodcastAddActivity a = Robolectric.buildActivity(PodcastAddActivity.class).setup().get();
        TestKit.type(a, "اسم البودكاست", "tech");
        TestKit.click(a, "بحث");
        // Texts are joined by '|', so this checks that the hit's title is followed directly by the
        // next text shown for that hit.
        TestKit.waitForText(a, "Tech Talk Weekly|Demo Media|");
        // A title that does not match "tech" must not appear among the results.
        assertTrue(!TestKit.texts(a).contains("حكايات المساء"));
        artwork(a.getWindow().getDecorView(), "Tech Talk Weekly", base + "/art/p1001.png");
        TestKit.click(a, "Tech Talk Weekly");
        Source s = ActiveSource.get(a, Source.PODCAST);
        // Tapping a hit saves it as the active podcast source, with the feed link served by the
        // stub.
        assertEquals("Tech Talk Weekly|" + base + "/feeds/1001.xml", s.name + "|" + s.feedUrl);
        assertEquals(PodcastsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void emptySearchIsRefusedAndTypedFeedLinkAddsPodcast() {
        PodcastAddActivity a = Robolectric.buildActivity(PodcastAddActivity.class).setup().get();
        TestKit.click(a, "بحث");
        assertEquals("اكتب اسم البودكاست", ShadowToast.getTextOfLatestToast());
        TestKit.type(a, "https://example.com/feed.xml", base.substring("http://".length()) + "/feeds/1002.xml");
        TestKit.click(a, "إضافة باللينك");
        Source s = ActiveSource.get(a, Source.PODCAST);
        // No name was typed, so the saved podcast carries the generic name checked here.
        assertEquals("بودكاست|" + base + "/feeds/1002.xml", s.name + "|" + s.feedUrl);
        assertEquals(PodcastsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void showListsFeedWithDurationsAndTimeLeftAndPlaysFromTappedEpisode() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Source s = new Source();
        s.type = Source.PODCAST; s.name = "Tech Talk Weekly"; s.feedUrl = base + "/feeds/1001.xml";
        // The saved source's id is read only after save and ties episode 2's progress key to this
        // show.
        new SourceRepo(c).save(s);
        Item ep2 = new Item();
        ep2.sourceId = s.id; ep2.kind = "podcast"; ep2.id = "1001-ep2";
        // 600,000 ms played of 3,723,000 ms (1 h 2 min 3 s) leaves 3,123,000 ms, about 52 minutes,
        // which is the time left expected on episode 2's line.
        new ProgressStore(c).save(ep2.progressKey(), 600_000, 3_723_000);
        PodcastsActivity tab = Robolectric.buildActivity(PodcastsActivity.class).setup().get();
        TestKit.click(tab, "Tech Talk Weekly");
        // The show screen is built from the intent the podcasts tab fired, so it receives whatever
        // extras the tab put on it.
        PodcastShowActivity a = Robolectric.buildActivity(PodcastShowActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        TestKit.waitForText(a, "3 حلقة");
        String t = TestKit.texts(a);
        assertTrue(t, t.contains("|A weekly chat about technology & gadgets.|Episode 1: Hello World|30 دقيقة|")
                && t.contains("|Episode 2: Phones|1 س 2 د · متبقي 52 دقيقة|") && t.contains("|Episode 3: Laptops|46 دقيقة|"));
        artwork(a.getWindow().getDecorView(), "Tech Talk Weekly", base + "/art/p1001.png");
        TestKit.click(a, "Episode 2: Phones");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Index 1 is the tapped second episode, counted from zero, within the three-entry list
        // checked below.
        assertEquals(1, play.getIntExtra("index", -1));
        // The play list is read from PlayerActivity's static LIST_JSON, whose entries hold the
        // media link under "u" and the progress key under "k".
        JSONArray list = new JSONArray(PlayerActivity.LIST_JSON);
        assertEquals(3, list.length());
        assertEquals(base + "/audio/1001/ep2.wav|" + ep2.progressKey(), list.getJSONObject(1).getString("u") + "|" + list.getJSONObject(1).getString("k"));
    }
}
