/*
 * Runs the app's services and the reminder receiver under Robolectric, with media3 classes
 * instrumented and audio shadowed by PlayerTest.PacedAudio. Each test starts a component through
 * the same call the app uses. It then polls the shadow notification manager or the service's state
 * with TestKit.waitFor until the expected text or self-stop appears. The notification helpers read
 * posted notifications by id and turn a missing one into an empty string, so a poll can run before
 * anything has been posted.
 */
package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The services, the recording notification among them, and the reminder receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.PacedAudio.class, instrumentedPackages = "androidx.media3")
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String live = TestKit.STUB.base() + "/live/demo/secret/101.ts";

    private Notification posted(int id) { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id); }

    private String text(int id) { Notification n = posted(id); return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /**
     * Clears any default uncaught-exception handler set during the test so it does not carry over
     * to later tests in the same JVM.
     */
    @After public void keepTheJvm() { Thread.setDefaultUncaughtExceptionHandler(null); }

    @Test public void reminderNotificationOpensThePlayerOnTheChannel() throws Exception {
        // Sending the pending intent delivers the reminder broadcast, and idle runs the receiver
        // on the main looper.
        RemindReceiver.pi(app, "r1", "نشرة المساء", "Demo News HD", live).send();
        TestKit.idle();
        // The reminder's notification is posted under the hash code of its id, here "r1".
        Notification n = posted("r1".hashCode());
        assertEquals("هيبدأ: نشرة المساء", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(live, open.getStringExtra("rn_url"));
        // The player built from the notification's intent must show the channel name given to pi.
        // It is then paused, stopped and destroyed so its player does not outlive the test.
        ActivityController<PlayerActivity> p = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        TestKit.view(p.get().getWindow().getDecorView(), "Demo News HD");
        p.pause().stop().destroy();
    }

    @Test public void playbackServicePlaysWhatTheControllerSets() throws Exception {
        ServiceController<PlaybackService> sc = Robolectric.buildService(PlaybackService.class).create();
        ComponentName cn = new ComponentName(app, PlaybackService.class);
        // Robolectric does not bind services by itself, so the binder the service returns for the
        // media session action is registered for its component. Without it the controller below
        // could never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, sc.get().onBind(new Intent("androidx.media3.session.MediaSessionService")));
        ListenableFuture<MediaController> f = new MediaController.Builder(app, new SessionToken(app, cn)).buildAsync();
        // buildAsync connects in the background, and waitFor runs the main looper until the future
        // completes.
        TestKit.waitFor(f::isDone);
        MediaController c = f.get();
        c.setMediaItem(MediaItem.fromUri(live));
        c.prepare();
        c.play();
        Player served = sc.get().onGetSession(null).getPlayer();
        // Each poll calls PlayerTest.step(10), then checks that the service's own player is
        // playing and that the controller sees the ready state.
        TestKit.waitFor(() -> { PlayerTest.step(10); return served.isPlaying() && c.getPlaybackState() == Player.STATE_READY; });
        assertEquals(live, served.getCurrentMediaItem().localConfiguration.uri.toString());
        c.release();
        sc.destroy();
    }

    @Test public void downloadServiceShowsProgressUntilNoneIsLeft() {
        Dl d = new Dl(app, "d1", "The Long Road", TestKit.STUB.base() + "/movie/demo/secret/201.mp4", "mp4");
        // 3 << 20 bytes done of 6 << 20 is exactly half, matching the 3 MB text and the progress
        // of 500 asserted below.
        d.bytes = 3 << 20; d.total = 6 << 20;
        Dl.ACTIVE.put(d.id, d);
        DlService.begin(app);
        // DlService.begin only issues a start intent, so the test builds the service from that
        // intent and delivers start command 1 itself.
        DlService s = Robolectric.buildService(DlService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        TestKit.waitFor(() -> text(78).equals("بحمّل 1 ملف · 3 MB"));
        assertEquals(500, posted(78).extras.getInt(Notification.EXTRA_PROGRESS));
        // Once no download is left in ACTIVE, the service is expected to stop itself.
        Dl.ACTIVE.remove(d.id);
        TestKit.waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    @Test public void recordingServiceCountsRecordingsAndStopsWhenTheyEnd() {
        String news = RecService.begin(app, "Demo News HD", live, 0);
        ServiceController<RecService> sc = Robolectric.buildService(RecService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String sports = RecService.begin(app, "Sports One", TestKit.STUB.base() + "/live/demo/secret/103.ts", 0);
        // The second recording reaches the same service instance as start id 2, so one service
        // counts both recordings.
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestKit.waitFor(() -> text(77).startsWith("بسجّل 2 قناة · "));
        // Setting stop on one recorder should drop the count in notification 77 to one. Stopping
        // the last one should stop the service and empty ACTIVE.
        Recorder.ACTIVE.get(news).stop = true;
        TestKit.waitFor(() -> text(77).startsWith("بسجّل 1 قناة · "));
        Recorder.ACTIVE.get(sports).stop = true;
        TestKit.waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
        assertEquals(0, Recorder.ACTIVE.size());
    }
}
