/*
 * Answers the player's questions about skip-intro and skip-outro prompts, automatic skips, resume
 * offers, auto-advance and remaining time, all from public fields the caller fills in first. Each
 * check reads the current field values, so positionMs and durationMs must be updated before
 * asking. The auto-skip checks reuse the prompt checks and only add their flag.
 */
package com.zalvarex.iptv.play;

/**
 * Playback decisions for the player, kept apart from the player UI.
 *
 * Time values are in ms. durationMs = 0 means the length is unknown; in that case no skip prompt,
 * resume offer or remaining time is produced.
 */
public class PlaybackPolicy {

    public static final long COUNTDOWN_MS = 8000;

    public long positionMs;
    /** 0 = unknown. */
    public long durationMs;
    /** Whether resuming from a saved position is enabled. */
    public boolean resume;
    public long introMs, outroMs;
    public boolean autoSkipIntro, autoSkipOutro;
    public boolean autoNext, hasNext;

    /** Skip-intro prompt: intro set, duration known, still inside the intro and before the outro. */
    public boolean showSkipIntro() {
        if (introMs <= 0 || durationMs <= 0) return false;
        if (positionMs >= introMs) return false;
        // A negative outroMs counts as zero. Example: with duration 600000, intro 90000 and outro
        // 60000, the prompt shows only for positions below 90000.
        if (positionMs >= durationMs - Math.max(outroMs, 0)) return false;
        return true;
    }

    /** Skip-outro prompt: outro set, duration known, and inside the outro. */
    public boolean showSkipOutro() {
        if (outroMs <= 0 || durationMs <= 0) return false;
        // Example: with duration 600000 and outro 60000, the prompt shows from 540000 onwards, and
        // also past the end.
        return positionMs >= durationMs - outroMs;
    }

    public boolean shouldAutoSkipIntro() { return showSkipIntro() && autoSkipIntro; }
    public boolean shouldAutoSkipOutro() { return showSkipOutro() && autoSkipOutro; }

    /** Position to jump to when skipping the intro, no further than the duration. */
    public long introTargetMs() { return Math.min(introMs, durationMs); }

    /** Resume only when enabled, the duration is known, at least 5 s were watched and more than 20 s remain. */
    public boolean shouldOfferResume(long lastSavedPos) {
        if (!resume || durationMs <= 0) return false;
        if (lastSavedPos < 5_000) return false;
        // Example: with a 30000 ms duration, only saved positions from 5000 up to 9999 qualify.
        if (lastSavedPos >= durationMs - 20_000) return false;
        return true;
    }

    /** Advance on end only when autoplay is on and there is a next item. */
    public boolean shouldAutoAdvanceOnEnd() { return autoNext && hasNext; }

    /** Remaining time for the countdown UI, 0 when unknown. */
    public long remainingMs() { return durationMs > 0 ? Math.max(0, durationMs - positionMs) : 0; }
}
