// Stand-in for androidx.media3:media3-cast (CastPlayer), which can't be had on these machines because
// it needs Play services Cast. It is a Player that pretends the TV plays the item it was sent: READY
// once prepared, the position running from the start position while playWhenReady is on, and
// stopped (IDLE, last position kept) when the session ends. A real device uses the real media3-cast
// library, which drives an actual receiver.
package androidx.media3.cast;

import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.UnstableApi;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;

@UnstableApi
public final class CastPlayer extends SimpleBasePlayer {
    private static final Commands COMMANDS = new Commands.Builder().addAll(
            COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SET_MEDIA_ITEM,
            COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_RELEASE).build();

    private final SessionManager sessionManager;
    private final SessionManager.Listener sessionListener = this::onSessionChanged;
    private SessionAvailabilityListener listener;

    /** The item on the TV; kept (with its uid) so every getState() shows the same playlist. */
    private MediaItemData item;
    private boolean prepared;
    private boolean playWhenReady;
    /** Position at baseRealtimeMs; it runs on from there while playing. */
    private long basePositionMs;
    private long baseRealtimeMs;

    public CastPlayer(CastContext castContext) {
        super(Looper.getMainLooper());
        sessionManager = castContext.getSessionManager();
        sessionManager.addListener(sessionListener);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        this.listener = listener;
    }

    private void onSessionChanged(boolean available) {
        if (!available) {
            // The TV stops; the position stays where it was so the app can resume from it.
            freezePosition();
            prepared = false;
            invalidateState();
        }
        if (listener == null) return;
        if (available) listener.onCastSessionAvailable();
        else listener.onCastSessionUnavailable();
    }

    private boolean playing() { return prepared && item != null && playWhenReady; }

    private long positionMs() {
        return playing() ? basePositionMs + SystemClock.elapsedRealtime() - baseRealtimeMs : basePositionMs;
    }

    /** Called before anything that changes playing(), so the position is continuous across it. */
    private void freezePosition() {
        basePositionMs = positionMs();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    protected State getState() {
        State.Builder b = new State.Builder()
                .setAvailableCommands(COMMANDS)
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackState(prepared && item != null ? STATE_READY : STATE_IDLE)
                .setContentPositionMs(this::positionMs);
        if (item != null) b.setPlaylist(ImmutableList.of(item)).setCurrentMediaItemIndex(0);
        return b.build();
    }

    @Override
    protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        item = mediaItems.isEmpty() ? null
                : new MediaItemData.Builder(new Object()).setMediaItem(mediaItems.get(Math.max(0, startIndex))).build();
        basePositionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handlePrepare() {
        freezePosition();
        prepared = true;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        freezePosition();
        this.playWhenReady = playWhenReady;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        freezePosition();
        prepared = false;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        freezePosition();
        prepared = false;
        sessionManager.removeListener(sessionListener);
        return Futures.immediateVoidFuture();
    }
}
