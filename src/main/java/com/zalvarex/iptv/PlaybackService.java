/*
 * Runs the app's one ExoPlayer inside a media session service, so playback continues in the
 * background and the system can show controls. onCreate builds the player and the session around
 * it, every controller gets that same session, and onDestroy releases both; removing the app's
 * task ends the service only when playback is not set to proceed.
 */
package com.zalvarex.iptv;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Keeps playback running with the app backgrounded.
 * Publishing a MediaSession also lets Android show the system media notification
 * with playback controls.
 */
public class PlaybackService extends MediaSessionService {

    private ExoPlayer player;
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        // With handleAudioFocus true the player requests audio focus itself and pauses or ducks
        // when another app takes it.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(), /*handleAudioFocus=*/true);

        session = new MediaSession.Builder(this, player).build();
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    /** If playback is not set to continue when the user swipes the app away, stop. */
    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        ExoPlayer p = player;
        // A paused or finished player has playWhenReady false, so the service stops; while it is
        // set to play, it keeps running after the swipe.
        if (p != null && !p.getPlayWhenReady()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            // The session wraps the player, so it is released first and both fields are nulled to
            // mark them gone.
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
