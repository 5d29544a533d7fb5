package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.cast.CastPlayer;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.ui.ChannelsActivity;
import com.zalvarex.iptv.ui.SeriesDetailActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** The player opened from the screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.PacedAudio.class, instrumentedPackages = "androidx.media3")
public class PlayerTest {
    /**
     * Robolectric's AudioTrack plays whatever is written at once, so a 60 s stream ends on arrival;
     * this one plays at the sample rate on the (fake) clock, so positions move only as tests advance it.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudio extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        private long frames, at;
        @Implementation @Override protected void play() { super.play(); at = SystemClock.elapsedRealtime(); }
        @Implementation @Override protected void flush() { super.flush(); frames = 0; }
        @Implementation @Override protected int getPlaybackHeadPosition() {
            long now = SystemClock.elapsedRealtime();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) frames += (now - at) * track.getSampleRate() / 1000;
            at = now;
            return (int) (frames = Math.min(frames, super.getPlaybackHeadPosition()));
        }
    }

    /** Starts the activity the last tap on from started. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static List<PlayerView> views(View v, List<PlayerView> out) {
        if (v instanceof PlayerView) out.add((PlayerView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static Player player(Activity a) { return views(a.getWindow().getDecorView(), new ArrayList<>()).get(0).getPlayer(); }

    static String uri(Player p) { return p.getCurrentMediaItem().localConfiguration.uri.toString(); }

    /** Waits until the stub's stream is playing. */
    static Player ready(Activity a) { Player p = player(a); TestKit.waitFor(() -> { step(10); return p.getPlaybackState() == Player.STATE_READY; }); return p; }

    /** Lets ms of (fake) time pass on the main looper and the player. */
    static void step(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Taps the ⚙️ sheet's tile with that label. */
    static void tile(String label) {
        View v = TestKit.view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick(); TestKit.idle();
    }

    /** The episodes of series 301 (Desert Stories) from its screen. */
    static ActivityController<SeriesDetailActivity> series(Source s) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class)
                .putExtra("sourceId", s.id).putExtra("seriesId", "301").putExtra("name", "Desert Stories");
        ActivityController<SeriesDetailActivity> c = Robolectric.buildActivity(SeriesDetailActivity.class, i).setup();
        TestKit.waitForText(c.get(), "Arrival");
        return c;
    }

    /** PlayerActivity makes any later uncaught exception end the process; the rest of the suite runs in this JVM. */
    @After public void keepTheJvm() { Thread.setDefaultUncaughtExceptionHandler(null); }

    /** The player from a tap on "Demo News HD" in the channels of the stub's subscription. */
    private static PlayerActivity channel() {
        TestKit.xtream(RuntimeEnvironment.getApplication(), "Demo");
        ChannelsActivity ch = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        TestKit.waitForText(ch, "Demo News HD");
        TestKit.click(ch, "Demo News HD");
        return next(ch, PlayerActivity.class);
    }

    @Test public void channelTapPlaysItsStubStreamAndNextWalksTheChannelsAndEpisodes() {
        PlayerActivity ch = channel();
        Player p = ready(ch);
        assertEquals(TestKit.STUB.base() + "/live/demo/secret/101.ts", uri(p));
        assertEquals(60000, p.getDuration());
        TestKit.click(ch, "⏭");
        TestKit.view(ch.getWindow().getDecorView(), "أخبار العرب");
        assertTrue(uri(p).endsWith("/live/demo/secret/102.ts"));
        TestKit.click(ch, "⏮");
        TestKit.click(ch, "⏮");
        TestKit.view(ch.getWindow().getDecorView(), "Sports One");

        SeriesDetailActivity sd = series(ActiveSource.get(RuntimeEnvironment.getApplication(), Source.XTREAM)).get();
        TestKit.click(sd, "Arrival");
        PlayerActivity a = next(sd, PlayerActivity.class);
        TestKit.view(a.getWindow().getDecorView(), "Arrival");
        TestKit.click(a, "⏭");
        TestKit.view(a.getWindow().getDecorView(), "The Well");
        assertTrue(uri(player(a)).endsWith("/series/demo/secret/402.mp4"));
        TestKit.click(a, "⏮");
        TestKit.click(a, "⏮");
        TestKit.view(a.getWindow().getDecorView(), "Sandstorm");
    }

    @Test public void recordButtonRecordsTheStubStreamUntilPressedAgain() {
        PlayerActivity a = channel();
        TestKit.click(a, "⏺");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecService.class.getName(), si.getComponent().getClassName());
        RecService rs = Robolectric.buildService(RecService.class, si).create().startCommand(0, 1).get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        TestKit.waitFor(() -> shadowOf(nm).getNotification(77) != null
                && shadowOf(shadowOf(nm).getNotification(77)).getContentText().toString().startsWith("بسجّل 1 قناة"));
        File f = Recorder.ACTIVE.values().iterator().next().file;
        assertTrue(f.getParentFile().equals(Recorder.dir(a)) && f.getName().startsWith("Demo_News_HD_") && f.getName().endsWith(".ts"));
        TestKit.waitFor(() -> f.length() > 0);
        long first = f.length();
        TestKit.waitFor(() -> f.length() > first);
        TestKit.click(a, "⏹");
        TestKit.view(a.getWindow().getDecorView(), "⏺");
        TestKit.waitFor(() -> Recorder.ACTIVE.isEmpty() && shadowOf(rs).isStoppedBySelf());
    }

    @Test public void multiScreenOpensTheSameListFromTheCurrentItem() {
        PlayerActivity a = channel();
        TestKit.click(a, "⏭");
        TestKit.click(a, "⚙️");
        tile("شاشات متعددة");
        assertFalse(player(a).getPlayWhenReady());
        MultiActivity m = next(a, MultiActivity.class);
        List<PlayerView> v = views(m.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(2, v.size());
        assertTrue(uri(v.get(0).getPlayer()).endsWith("/102.ts") && uri(v.get(1).getPlayer()).endsWith("/103.ts"));
        String t = TestKit.texts(m);
        assertTrue(t.contains("أخبار العرب|") && t.contains("Sports One|") && !t.contains("Demo News HD"));
    }

    @Test public void castMovesPlaybackToTheTvAndDisconnectBringsItBack() {
        SeriesDetailActivity sd = series(TestKit.xtream(RuntimeEnvironment.getApplication(), "Demo")).get();
        TestKit.click(sd, "Arrival");
        PlayerActivity a = next(sd, PlayerActivity.class);
        Player phone = ready(a);
        phone.seekTo(20000);
        ready(a);
        TestKit.click(a, "⚙️");
        tile("تلفزيون");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تلفزيون الصالة", d.getListView().getAdapter().getItem(0));
        shadowOf(d).clickOnItem(0);
        TestKit.idle();
        Player tv = player(a);
        assertTrue(tv instanceof CastPlayer);
        assertEquals(uri(phone), uri(tv));
        assertTrue(tv.getCurrentPosition() >= 20000 && !phone.getPlayWhenReady());
        TestKit.click(a, "⏭");
        assertSame(tv, player(a));
        assertTrue(uri(tv).endsWith("/402.mp4") && uri(phone).equals(uri(tv)) && !phone.getPlayWhenReady());
        step(2000);
        TestKit.click(a, "⚙️");
        tile("تلفزيون");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();
        assertSame(phone, player(a));
        assertTrue(uri(phone).endsWith("/402.mp4") && phone.getCurrentPosition() >= 2000 && phone.getPlayWhenReady());
    }

    @Test public void playerStartsInLandscapeAndRotateTurnsItToPortraitAndBack() throws Exception {
        PlayerActivity a = channel();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).screenOrientation);
        for (int want : new int[]{ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE}) {
            TestKit.click(a, "⚙️");
            tile("تدوير");
            assertEquals(want, a.getRequestedOrientation());
        }
    }

    /** A link the server refuses (wrong password) ends, after the player's retries, in the server's reason. */
    @Test public void refusedStreamShowsTheRefusalAfterItsRetries() {
        Item it = new Item();
        it.name = "Demo News HD"; it.url = TestKit.STUB.base() + "/live/demo/wrong/101.ts";
        Intent i = PlayerActivity.build(RuntimeEnvironment.getApplication(), "live", it.name, "s", null, Collections.singletonList(it), 0);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        TestKit.waitFor(() -> { step(500); return TestKit.texts(a).contains("تعذّر تشغيل القناة\nالسيرفر رفض البث (401)"); });
    }
}
