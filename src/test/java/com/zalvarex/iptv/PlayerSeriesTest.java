package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.media3.common.Player;

import com.zalvarex.iptv.data.ProgressStore;
import com.zalvarex.iptv.data.SeriesConfigStore;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.play.PlaybackPolicy;
import com.zalvarex.iptv.ui.MovieDetailActivity;
import com.zalvarex.iptv.ui.MoviesActivity;
import com.zalvarex.iptv.ui.PodcastShowActivity;
import com.zalvarex.iptv.ui.SeriesDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Positions, resume, intro skip and the next-episode card, through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.PacedAudio.class, instrumentedPackages = "androidx.media3")
public class PlayerSeriesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After public void keepTheJvm() { Thread.setDefaultUncaughtExceptionHandler(null); }

    /** Taps text on the screen, leaves it for the player, and waits for the player to play. */
    private static ActivityController<PlayerActivity> play(ActivityController<? extends Activity> from, String text) {
        TestKit.click(from.get(), text);
        from.pause().stop();
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, shadowOf(from.get()).getNextStartedActivity()).setup();
        PlayerTest.ready(pc.get());
        return pc;
    }

    private static void back(ActivityController<PlayerActivity> pc, ActivityController<? extends Activity> to) {
        pc.pause().stop().destroy();
        to.restart().resume();
    }

    @Test public void movieSavesItsPositionOffersItAgainAndStartOverClearsIt() {
        Source s = TestKit.xtream(ctx, "Demo");
        Intent i = new Intent(ctx, MovieDetailActivity.class).putExtra("sourceId", s.id).putExtra("id", "201").putExtra("name", "The Long Road");
        ActivityController<MovieDetailActivity> dc = Robolectric.buildActivity(MovieDetailActivity.class, i).setup();
        TestKit.waitForText(dc.get(), "A traveller crosses the desert to reach home.");
        ActivityController<PlayerActivity> pc = play(dc, "تشغيل");
        Player p = PlayerTest.player(pc.get());
        p.seekTo(30000);
        PlayerTest.ready(pc.get());
        back(pc, dc);
        pc = play(dc, "استكمال من 0:30");
        TestKit.click(pc.get(), "استكمال");
        assertEquals(30, PlayerTest.player(pc.get()).getCurrentPosition() / 1000);
        back(pc, dc);
        pc = play(dc, "استكمال من 0:30");
        TestKit.view(pc.get().getWindow().getDecorView(), "استكمال من 0:30");
        TestKit.click(pc.get(), "من البداية");
        assertEquals(0, new ProgressStore(ctx).position(s.id + ":movie:201"));
        assertTrue(PlayerTest.player(pc.get()).getCurrentPosition() < 5000);
        back(pc, dc);
        TestKit.view(dc.get().getWindow().getDecorView(), "تشغيل");
    }

    @Config(qualifiers = "h900dp")
    @Test public void moviePlaysTheListLinkWhenItsDetailsFail() {
        Source s = TestKit.xtream(ctx, "Demo");
        MoviesActivity m = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        TestKit.waitForText(m, "The Long Road");
        TestKit.click(m, "The Long Road");
        s.server = "http://127.0.0.1:1"; // get_vod_info fails from here on
        new SourceRepo(ctx).save(s);
        ActivityController<MovieDetailActivity> dc = Robolectric.buildActivity(MovieDetailActivity.class, shadowOf(m).getNextStartedActivity()).setup();
        TestKit.waitForText(dc.get(), "مفيش وصف متاح للفيلم ده.");
        PlayerActivity a = play(dc, "تشغيل").get();
        assertTrue(PlayerTest.uri(PlayerTest.player(a)).endsWith("/movie/demo/secret/201.mp4") && !a.isFinishing());
    }

    /** Plays episode from its screen to 0:30, comes back, and finds the time left on its row. */
    private static void timeLeftOnReturn(ActivityController<? extends Activity> from, String episode) {
        ActivityController<PlayerActivity> pc = play(from, episode);
        PlayerTest.player(pc.get()).seekTo(30000);
        PlayerTest.ready(pc.get());
        back(pc, from);
        String row = TestKit.texts((View) TestKit.view(from.get().getWindow().getDecorView(), episode).getParent());
        assertTrue(row, row.contains("متبقي"));
    }

    @Test public void seriesAndPodcastRowsShowTheTimeLeftOnReturn() {
        timeLeftOnReturn(PlayerTest.series(TestKit.xtream(ctx, "Demo")), "Arrival");
        Source pod = new Source();
        pod.type = Source.PODCAST; pod.name = "Tech Talk Weekly"; pod.feedUrl = TestKit.STUB.base() + "/feeds/1001.xml";
        new SourceRepo(ctx).save(pod);
        Intent i = new Intent(ctx, PodcastShowActivity.class).putExtra("sourceId", pod.id).putExtra("feedUrl", pod.feedUrl).putExtra("name", pod.name);
        ActivityController<PodcastShowActivity> pc = Robolectric.buildActivity(PodcastShowActivity.class, i).setup();
        TestKit.waitForText(pc.get(), "3 حلقة");
        timeLeftOnReturn(pc, "Episode 1: Hello World");
    }

    @Test public void introAndOutroShowSkipButtonsOrSkipByThemselves() {
        Source s = TestKit.xtream(ctx, "Demo");
        ActivityController<SeriesDetailActivity> sc = PlayerTest.series(s);
        SeriesConfigStore.Config cfg = new SeriesConfigStore.Config();
        cfg.introMs = 15000; cfg.outroMs = 10000;
        for (boolean auto : new boolean[]{false, true}) {
            cfg.autoSkipIntro = cfg.autoSkipOutro = auto;
            new SeriesConfigStore(ctx).put(s.id + ":301", cfg);
            ActivityController<PlayerActivity> pc = play(sc, auto ? "The Well" : "Arrival");
            Player p = PlayerTest.player(pc.get());
            PlayerTest.step(600);
            if (!auto) TestKit.click(pc.get(), "تخطي المقدمة");
            assertTrue(p.getCurrentPosition() >= 15000);
            p.seekTo(51000);
            PlayerTest.ready(pc.get());
            PlayerTest.step(600);
            if (!auto) TestKit.click(pc.get(), "تخطي النهاية");
            assertTrue(p.getCurrentPosition() >= 59000);
            back(pc, sc);
        }
    }

    @Test public void nextSavesThePositionUnderTheEpisodeLeft() {
        Source s = TestKit.xtream(ctx, "Demo");
        PlayerActivity a = play(PlayerTest.series(s), "Arrival").get();
        PlayerTest.player(a).seekTo(30000);
        PlayerTest.ready(a);
        TestKit.click(a, "⏭");
        PlayerTest.ready(a);
        ProgressStore ps = new ProgressStore(ctx);
        assertEquals(30, ps.position(s.id + ":episode:401") / 1000);
        assertEquals(0, ps.position(s.id + ":episode:402"));
        assertFalse(TestKit.texts(a).contains("استكمال من"));
    }

    @Test public void outroSkipToTheEndForgetsThePositionAndPlaysTheNext() {
        Source s = TestKit.xtream(ctx, "Demo");
        SeriesConfigStore.Config cfg = new SeriesConfigStore.Config();
        cfg.outroMs = 25000;
        new SeriesConfigStore(ctx).put(s.id + ":301", cfg);
        PlayerActivity a = play(PlayerTest.series(s), "Arrival").get();
        Player p = PlayerTest.player(a);
        p.seekTo(28000);
        PlayerTest.ready(a);
        PlayerTest.step(5000);
        ProgressStore ps = new ProgressStore(ctx);
        assertTrue(ps.position(s.id + ":episode:401") >= 28000);
        TestKit.waitFor(() -> { PlayerTest.step(500); return TestKit.texts(a).contains("شاهد الآن"); });
        assertEquals(0, ps.position(s.id + ":episode:401"));
        PlayerTest.step(9000);
        assertTrue(PlayerTest.uri(p).endsWith("/402.mp4"));
    }

    /** Plays the last two seconds and waits for the next-episode card. */
    private static void end(PlayerActivity a) {
        PlayerTest.player(a).seekTo(58000);
        TestKit.waitFor(() -> { PlayerTest.step(500); return TestKit.texts(a).contains("شاهد الآن"); });
    }

    @Test public void episodeEndShowsNextCardThatCancelKeepsAndCountdownPlays() {
        PlayerActivity a = play(PlayerTest.series(TestKit.xtream(ctx, "Demo")), "Arrival").get();
        end(a);
        TestKit.view(a.getWindow().getDecorView(), "The Well");
        TestKit.click(a, "إلغاء");
        PlayerTest.step(9000);
        assertTrue(TestKit.texts(a).contains("|Arrival|") && !TestKit.texts(a).contains("شاهد الآن"));
        end(a);
        PlayerTest.step(9000);
        assertTrue(TestKit.texts(a).contains("|The Well|") && !TestKit.texts(a).contains("Arrival"));
        assertTrue(PlayerTest.uri(PlayerTest.player(a)).endsWith("/402.mp4"));
    }

    /** The edges of what is kept and offered, which the tests above pass well inside of. */
    @Test public void resumeAndSkipRulesAtTheirEdges() {
        ProgressStore ps = new ProgressStore(ctx);
        ps.save("k", 4999, 60000);
        assertEquals(0, ps.position("k"));
        ps.save("k", 40000, 60000);
        assertEquals(40000, ps.position("k"));
        ps.save("k", 40001, 60000);
        assertEquals(0, ps.position("k"));
        assertEquals(60000, ps.duration("k"));
        PlaybackPolicy p = new PlaybackPolicy();
        p.resume = true; p.durationMs = 60000;
        assertTrue(!p.shouldOfferResume(4999) && p.shouldOfferResume(5000) && p.shouldOfferResume(39999) && !p.shouldOfferResume(40000));
        p.resume = false;
        assertFalse(p.shouldOfferResume(30000));
        p.introMs = 15000; p.outroMs = 50000; p.positionMs = 10000;
        assertTrue(!p.showSkipIntro() && p.showSkipOutro());
        p.durationMs = 0;
        assertFalse(p.showSkipOutro());
    }
}
