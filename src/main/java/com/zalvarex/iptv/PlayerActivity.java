package com.zalvarex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.OptIn;
import androidx.media3.cast.CastPlayer;
import androidx.media3.cast.SessionAvailabilityListener;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    /**
     * Set by the opening screen before this activity starts, or overwritten in onCreate with a
     * one-item list when an "rn_url" extra is present. It must parse as a JSON array or the
     * activity finishes at once.
     */
    static volatile String LIST_JSON;

    /**
     * The Intent that opens the player on items[index] with the whole list, so previous and next
     * walk it. Each entry carries its name, link and progress key; seriesKey selects the series'
     * SeriesConfigStore settings and is null outside a series.
     */
    public static android.content.Intent build(android.content.Context c, String kind, String title, String sourceId,
                                               String seriesKey, java.util.List<com.zalvarex.iptv.model.Item> items, int index) {
        JSONArray a = new JSONArray();
        try { for (com.zalvarex.iptv.model.Item it : items) a.put(new JSONObject().put("n", it.name).put("u", it.url).put("k", it.progressKey())); }
        catch (Exception ignored) {}
        LIST_JSON = a.toString();
        return new android.content.Intent(c, PlayerActivity.class).putExtra("index", index).putExtra("seriesKey", seriesKey);
    }

    // { min_buffer, max_buffer, playback_start, playback_after_rebuffer } ms
    private static final int[][] BUF = { {10000, 30000, 1000, 2000}, {20000, 60000, 2500, 5000}, {30000, 120000, 4000, 8000} };
    /**
     * Display names for the BUF profiles, in the same order; bufProf indexes both arrays and is
     * saved under "buf".
     */
    private static final String[] BUF_NAME = {"سريع", "عادي", "ثابت"};
    /**
     * Multipliers on the base subtitle size, paired by index with SUB_NAME; subIdx 2 gives 0.0533
     * × 1.4 ≈ 0.0746 of the view height.
     */
    private static final float[] SUBM = {0.8f, 1.0f, 1.4f, 1.8f};
    private static final String[] SUB_NAME = {"صغير", "عادي", "كبير", "كبير جدا"};
    /**
     * Resize modes cycled by cycleResize, paired with RESIZE_NAME; the chosen index is saved under
     * "rs" and clamped to 0..2 when read back.
     */
    private static final int[] RESIZE = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
    private static final String[] RESIZE_NAME = {"احتواء", "تكبير", "ملء الشاشة"};

    /**
     * Parsed channel list; go() wraps index around its length, so it must hold at least one entry.
     */
    private JSONArray list;
    private int index;
    private ExoPlayer player;
    private PlayerView view;
    private TextView title, status;
    /**
     * progress stores resume positions keyed by key(); ps stores player settings (resize, subtitle
     * size, buffer profile, auto-PiP).
     */
    private com.zalvarex.iptv.data.ProgressStore progress;
    private SharedPreferences ps;
    /**
     * Skip, resume and next-episode decisions, fed with the series' settings (the defaults outside
     * a series) and with the position by watch; the HUD views below show what it decides.
     */
    private final com.zalvarex.iptv.play.PlaybackPolicy policy = new com.zalvarex.iptv.play.PlaybackPolicy();
    private TextView skipBtn;
    private com.zalvarex.iptv.ui.PlayerHud.ResumeSheet resumeSheet;
    private com.zalvarex.iptv.ui.PlayerHud.AutoplayCard nextCard;
    /** The saved position the resume sheet offers, and the seconds left on the next-episode card. */
    private long resumeAt;
    private int countLeft;
    /**
     * retries counts attempts for the current item; it is reset by go(), buildPlayer() and every
     * STATE_READY.
     */
    private int retries = 0, netTry = 0;
    private boolean landscape = true, casting = false, locked = false, audioOnly = false;
    private int resizeIdx = 0, bufProf = 1, subIdx = 1;
    /**
     * Height of a manually chosen video track, or -1 for adaptive; it drives the check marks in
     * showQuality and the label in the settings sheet.
     */
    private int selectedHeight = -1;
    private float speedCur = 1f;
    /**
     * Every delayed task (position saver, retry reloads, OSD and lock-button hides, sleep timer)
     * runs here on the UI thread, so onDestroy can cancel them all with one call.
     */
    private final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Reposts itself every 5000 ms, so positions are saved at most five seconds stale until
     * onDestroy removes it.
     */
    private final Runnable saver = new Runnable() { public void run() { savePos(); h.postDelayed(this, 5000);} };

    /**
     * Flags shared between the gesture listener and the touch listener; while either is true,
     * touches are withheld from PlayerView.
     */
    private boolean scrolling = false, holdSpeed = false;
    /**
     * -1 means the starting brightness of the current swipe has not been captured yet; onDown
     * resets it.
     */
    private float startBright = -1;
    private int startVol = 0;

    @Override
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings({"deprecation", "unchecked"})
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Any uncaught exception's stack trace is written to crash.txt in internal storage, then
        // the process is killed, so no default crash dialog appears.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { try {
                java.io.StringWriter s = new java.io.StringWriter(); e.printStackTrace(new java.io.PrintWriter(s));
                java.io.FileWriter fw = new java.io.FileWriter(new java.io.File(getFilesDir(), "crash.txt")); fw.write(s.toString()); fw.close();
            } catch (Exception ignored) {} android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // شاشة مش بتقفل وقت التشغيل
        immersive();
        // A direct URL in the intent replaces the shared list with one entry built from "rn_name"
        // and "rn_url", and the "index" extra then defaults to 0.
        String rnUrl = getIntent().getStringExtra("rn_url");
        if (rnUrl != null) { try { JSONArray one = new JSONArray();
                JSONObject o = new JSONObject(); o.put("n", getIntent().getStringExtra("rn_name")); o.put("u", rnUrl);
                one.put(o); LIST_JSON = one.toString(); } catch (Exception ignored) {} }
        // Throwable is caught so that a null or malformed LIST_JSON closes the screen instead of
        // leaving it without a list.
        try { list = new JSONArray(LIST_JSON); } catch (Throwable e) { finish(); return; }
        index = getIntent().getIntExtra("index", 0);
        // Resume positions live in ProgressStore under each entry's progress key, apart from the
        // "ps" settings file read below.
        progress = new com.zalvarex.iptv.data.ProgressStore(this);
        com.zalvarex.iptv.data.SeriesConfigStore.Config cfg =
                new com.zalvarex.iptv.data.SeriesConfigStore(this).get(getIntent().getStringExtra("seriesKey"));
        policy.resume = cfg.resume; policy.introMs = cfg.introMs; policy.outroMs = cfg.outroMs;
        policy.autoSkipIntro = cfg.autoSkipIntro; policy.autoSkipOutro = cfg.autoSkipOutro; policy.autoNext = cfg.autoNext;

        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // SHOW_BUFFERING_ALWAYS keeps the spinner visible during rebuffering even when playback is
        // not requested.
        view = new PlayerView(this); view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // شريط علوي: رجوع + عنوان + جودة + لغة + تسجيل + قفل + إعدادات
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL);
        // Vertical gradient from 80% black to transparent so the white icons stay readable over
        // bright video.
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x00000000}));
        bar.setPadding(dp(10), dp(8), dp(10), dp(18));
        LinearLayout trow = new LinearLayout(this); trow.setOrientation(LinearLayout.HORIZONTAL); trow.setGravity(Gravity.CENTER_VERTICAL);
        TextView bBack = ibtn("✕"); bBack.setOnClickListener(x -> finish()); trow.addView(bBack);
        title = new TextView(this); title.setTextColor(Color.WHITE); title.setTextSize(16);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); title.setSingleLine(true);
        title.setPadding(dp(12), 0, dp(12), 0); title.setEllipsize(TextUtils.TruncateAt.END);
        trow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView iQ = ibtn("🎞"); TextView iA = ibtn("🔊"); TextView iRec = ibtn("⏺"); TextView iLock = ibtn("🔒"); TextView iSet = ibtn("⚙️");
        iQ.setOnClickListener(x -> showQuality());
        iA.setOnClickListener(x -> showAudioSubs());
        iRec.setOnClickListener(x -> toggleRec(iRec));
        iLock.setOnClickListener(x -> lock());
        iSet.setOnClickListener(x -> showSheet());
        // The record button is kept so the settings sheet can toggle recording and still update
        // this button's icon.
        recBtn = iRec;
        trow.addView(iQ); trow.addView(iA); trow.addView(iRec); trow.addView(iLock); trow.addView(iSet);
        bar.addView(trow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // topBar, prev and next are fields because the controller listener, lock() and PiP must
        // hide them together.
        topBar = bar;
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(16);
        status.setGravity(Gravity.CENTER); status.setPadding(40, 20, 40, 20);
        status.setBackgroundColor(0xAA000000); status.setVisibility(View.GONE);
        root.addView(status, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        TextView p = ibtn("⏮"), n = ibtn("⏭");
        p.setOnClickListener(x -> go(-1)); n.setOnClickListener(x -> go(1));
        prev = p; next = n;
        root.addView(p, fl(Gravity.START | Gravity.CENTER_VERTICAL));
        root.addView(n, fl(Gravity.END | Gravity.CENTER_VERTICAL));
        // The overlay buttons follow the built-in controller, and on hiding, the system bars are
        // hidden again.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) vis -> {
            int v = (vis == View.VISIBLE) ? View.VISIBLE : View.GONE; prev.setVisibility(v); next.setVisibility(v); topBar.setVisibility(v); if (v == View.GONE) immersive(); });
        osd = new TextView(this); osd.setTextColor(Color.WHITE); osd.setTextSize(22);
        osd.setPadding(40, 20, 40, 20); osd.setBackgroundColor(0xAA000000); osd.setVisibility(View.GONE);
        root.addView(osd, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The unlock button starts hidden; while locked, a tap shows it for 2.5 seconds.
        lockBtn = ibtn("🔓"); lockBtn.setVisibility(View.GONE);
        lockBtn.setOnClickListener(x -> unlock());
        root.addView(lockBtn, fl(Gravity.END | Gravity.BOTTOM));
        skipBtn = com.zalvarex.iptv.ui.PlayerHud.skipButton(this, "");
        skipBtn.setOnClickListener(x -> player.seekTo(policy.showSkipIntro() ? policy.introTargetMs() : policy.durationMs));
        root.addView(skipBtn, hud(-2, Gravity.END | Gravity.BOTTOM));
        resumeSheet = com.zalvarex.iptv.ui.PlayerHud.resumeSheet(this,
                x -> { resumeSheet.root.setVisibility(View.GONE); player.seekTo(resumeAt); },
                x -> { resumeSheet.root.setVisibility(View.GONE); progress.clear(key()); });
        root.addView(resumeSheet.root, hud(dp(320), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        nextCard = com.zalvarex.iptv.ui.PlayerHud.autoplayCard(this, x -> go(1), x -> hideHud());
        root.addView(nextCard.root, hud(dp(320), Gravity.END | Gravity.BOTTOM));

        ps = getSharedPreferences("ps", MODE_PRIVATE);
        // Saved indices are clamped to their arrays' bounds, so a corrupt or stale preference
        // cannot throw ArrayIndexOutOfBounds.
        resizeIdx = Math.max(0, Math.min(2, ps.getInt("rs", 0)));
        subIdx = Math.max(0, Math.min(3, ps.getInt("sub", 1)));
        bufProf = Math.max(0, Math.min(2, ps.getInt("buf", 1)));
        view.setResizeMode(RESIZE[resizeIdx]);

        // Order matters: applySub needs the PlayerView created above, and load() needs the player
        // that buildPlayer() creates.
        setupGestures();
        setContentView(root);
        applySub();
        buildPlayer();
        load();
        h.postDelayed(saver, 5000);
        h.post(watch);
    }

    /** Bottom overlays, clear of the lock button. */
    private FrameLayout.LayoutParams hud(int w, int grav) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, WRAP_CONTENT, grav); lp.setMargins(dp(16), dp(16), dp(16), dp(72)); return lp; }
    /**
     * Twice a second: feeds the position to the policy, skips the intro or the outro by itself
     * when the series says so, and shows the skip button inside them. Skipping the outro goes to
     * the end, where the next-episode card takes over.
     */
    private final Runnable watch = new Runnable() { public void run() { h.postDelayed(this, 500);
        if (player == null || casting || player.getPlaybackState() != Player.STATE_READY) { if (skipBtn != null) skipBtn.setVisibility(View.GONE); return; }
        policy.positionMs = player.getCurrentPosition(); policy.durationMs = isLive() ? 0 : player.getDuration();
        if (policy.shouldAutoSkipIntro()) player.seekTo(policy.introTargetMs());
        else if (policy.shouldAutoSkipOutro()) player.seekTo(policy.durationMs);
        boolean intro = policy.showSkipIntro();
        skipBtn.setText(intro ? "تخطي المقدمة" : "تخطي النهاية");
        skipBtn.setVisibility(intro || policy.showSkipOutro() ? View.VISIBLE : View.GONE); } };
    /**
     * At the end of an item its position is dropped as watched; with a next one and auto-next on,
     * the card counts down, then plays it.
     */
    private void onEnded() {
        progress.save(key(), player.getDuration(), player.getDuration());
        policy.hasNext = index < list.length() - 1;
        if (!policy.shouldAutoAdvanceOnEnd()) return;
        nextCard.next.setText(list.optJSONObject(index + 1).optString("n"));
        countLeft = (int) (com.zalvarex.iptv.play.PlaybackPolicy.COUNTDOWN_MS / 1000);
        nextCard.root.setVisibility(View.VISIBLE); h.post(countdown); }
    private final Runnable countdown = new Runnable() { public void run() {
        if (countLeft <= 0) { go(1); return; }
        nextCard.count.setText(String.valueOf(countLeft--)); h.postDelayed(this, 1000); } };
    /** Closes the resume sheet and the next-episode card and stops its countdown. */
    private void hideHud() { h.removeCallbacks(countdown); nextCard.root.setVisibility(View.GONE); resumeSheet.root.setVisibility(View.GONE); }

    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void buildPlayer() {
        // buildPlayer can run again when the buffer profile changes, so the previous instance is
        // released first to free its decoders.
        if (player != null) try { player.release(); } catch (Exception ignored) {}
        // A rebuilt player starts at normal speed with adaptive quality, and seeked=false lets the
        // next READY restore the saved position.
        retries = 0; seeked = false; selectedHeight = -1; speedCur = 1f;
        // Connect and read timeouts of 15 s and 20 s bound how long a dead server stalls before
        // onPlayerError can retry; cross-protocol redirects let HTTP links redirect to HTTPS and
        // back.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Net.UA).setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        // For bufProf 1, playback starts after 2.5 s of buffer and resumes after a stall once 5 s
        // are buffered, keeping between 20 s and 60 s ahead.
        androidx.media3.exoplayer.DefaultLoadControl lc = new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                .setBufferDurationsMs(BUF[bufProf][0], BUF[bufProf][1], BUF[bufProf][2], BUF[bufProf][3]).build();
        // Decoder fallback tries another decoder when the preferred one fails to initialise, and
        // extension renderers are enabled when present.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        player = new ExoPlayer.Builder(this, rf).setLoadControl(lc)
                .setHandleAudioBecomingNoisy(true)   // يوقف التشغيل تلقائي لما تفصل سماعات
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http))).build();
        // ركّز الصوت (لا يتشغّل فوق صوت تاني)
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        view.setPlayer(player);
        // The listener is attached to each new player instance; onPlayerError escalates through
        // several recovery stages before showing a final message.
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // Stage 1: a portal entry that fails on its first attempt is reloaded once, which
                // makes load() resolve a fresh link.
                if (retries == 0) { try { if (list.getJSONObject(index).getString("u").startsWith("stalker://")) { retries++; load(); return; } } catch (Exception ignored) {} }
                // Stage 2: up to five network-type failures reload the item after 1500 × retries
                // ms, so 1.5 s, 3 s, … up to 7.5 s.
                if (retries < 5 && isNetErr(e)) {       // اتصال وقع → أعد المحاولة بنفسك
                    retries++; status.setText("الاتصال اتقطع، بحاول تاني (" + retries + "/5)");
                    status.setVisibility(View.VISIBLE);
                    final int my = index;
                    // The captured index and the casting check drop the reload if the user
                    // switched channels or moved to Cast during the delay.
                    h.postDelayed(() -> { if (my == index && !casting) load(); }, 1500L * retries);
                    return;
                }
                // Stage 3: other errors get a plain prepare/play; the post-increment allows two
                // such attempts before the message below.
                if (retries++ < 2) { player.prepare(); player.play(); return; }
                String why;
                // Only now is a reason chosen for the user, from the Media3 error code.
                switch (e.errorCode) {
                    case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: // السيرفر رد بكود HTTP غلط: وضّح حسب الكود
                        // The HTTP status is read from the exception's cause; if the cause is
                        // another type, code stays 0 and the generic server text is used.
                        int code = 0; Throwable c = e.getCause();
                        if (c instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)
                            code = ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) c).responseCode;
                        if (code == 401 || code == 403) why = "السيرفر رفض البث (" + code + "): الباسورد غلط أو الاشتراك منتهي أو الاتصالات المسموحة اتملت";
                        else if (code == 404) why = "القناة مش موجودة على السيرفر (404)";
                        else if (code >= 500) why = "السيرفر عنده مشكلة (" + code + ")";
                        else why = "السيرفر رد بخطأ " + code;
                        break;
                    case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                    case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: why = "مقدرتش أوصل للسيرفر. النت أو السيرفر واقف أو متحجب"; break;
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                    case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: why = "السيرفر رد بحاجة مش فيديو. غالباً الاشتراك منتهي أو القناة واقفة"; break;
                    default: why = "جرّب قناة تانية أو اتأكد من الاشتراك والنت";
                }
                status.setText("تعذّر تشغيل القناة\n" + why);
                status.setVisibility(View.VISIBLE);
            }
            // STATE_READY clears any error text, ends the retry sequence, and offers the saved
            // position once per loaded item; STATE_ENDED may bring the next-episode card.
            @Override public void onPlaybackStateChanged(int s) {
                if (s == Player.STATE_ENDED) onEnded();
                if (s == Player.STATE_READY) {
                    status.setVisibility(View.GONE); retries = 0;
                    if (!seeked) { seeked = true; resume(); }
                }
            }
        });
        // Reapplied here because rebuilding the player would otherwise bring back video tracks
        // while audio-only mode is still on.
        if (audioOnly) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
    }

    // ===== UI helpers + lock + subtitle style =====
    private View topBar, prev, next;
    private TextView lockBtn, osd, recBtn;
    /**
     * While locked, the controller is turned off and the view's touch listener swallows every
     * event; only lockBtn can undo it.
     */
    private void lock() {
        locked = true; view.hideController(); view.setUseController(false);
        topBar.setVisibility(View.GONE); prev.setVisibility(View.GONE); next.setVisibility(View.GONE);
        immersive(); flash("اتقفل اللمس. اضغط على الشاشة وبعدين على 🔓");
    }
    /**
     * showController brings the top bar back through the controller visibility listener.
     */
    private void unlock() { locked = false; lockBtn.setVisibility(View.GONE); view.setUseController(true); view.showController(); }
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void applySub() {
        try { SubtitleView sv = view.getSubtitleView();
            // Fractional size scales with the view's height; the style gives white text with an
            // outline and a translucent black box.
            if (sv != null) { sv.setFractionalTextSize(0.0533f * SUBM[subIdx]);
                sv.setStyle(new CaptionStyleCompat(Color.WHITE, 0x66000000, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null)); }
        } catch (Throwable ignored) {}
    }
    /**
     * Held so a second open of the sheet first dismisses the previous dialog instead of stacking
     * them.
     */
    private android.app.Dialog sheet;
    /**
     * Builds a four-column grid of tiles, each described by {icon, label, current value, reopen
     * flag, action}.
     */
    private void showSheet() {
        if (sheet != null) try { sheet.dismiss(); } catch (Exception ignored) {}
        android.app.Dialog d = new android.app.Dialog(this, android.R.style.Theme_Translucent_NoTitleBar); sheet = d;
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), dp(10), dp(14), dp(14));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xF2141A17);
        bg.setCornerRadii(new float[]{dp(22), dp(22), dp(22), dp(22), 0, 0, 0, 0});
        col.setBackground(bg);
        TextView hd = new TextView(this); hd.setText("⚙️  إعدادات المشغّل");
        hd.setTextColor(0xFFE9D28A); hd.setTextSize(17);
        hd.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); hd.setPadding(dp(6), dp(4), dp(6), dp(10));
        col.addView(hd);
        java.util.List<Object[]> t = new java.util.ArrayList<>();
        // Items whose reopen flag is false open their own dialog or action, so the sheet is closed
        // for good.
        t.add(new Object[]{"🎞", "الجودة", selectedHeight < 0 ? "تلقائي" : selectedHeight + "p", false, (Runnable) this::showQuality});
        t.add(new Object[]{"🔊", "صوت وترجمة", "", false, (Runnable) this::showAudioSubs});
        t.add(new Object[]{"⏩", "السرعة", speedCur == 1f ? "عادية" : speedCur + "x", false, (Runnable) this::showSpeed});
        // Toggles with flag true reopen the sheet after running, so the value line shows the new
        // setting.
        t.add(new Object[]{"🖼", "حجم الصورة", RESIZE_NAME[resizeIdx], true, (Runnable) () -> cycleResize()});
        t.add(new Object[]{"🔤", "حجم الترجمة", SUB_NAME[subIdx], true, (Runnable) () -> { subIdx = (subIdx + 1) % SUB_NAME.length; ps.edit().putInt("sub", subIdx).apply(); applySub(); }});
        t.add(new Object[]{"😴", "مؤقت النوم", sleepRun != null ? "شغّال" : "مقفول", false, (Runnable) this::showSleep});
        t.add(new Object[]{"🎧", "صوت بس", audioOnly ? "شغّال" : "مقفول", true, (Runnable) () -> {
            // Audio-only disables video track selection on the live player without rebuilding it;
            // buildPlayer reapplies the flag later.
            audioOnly = !audioOnly; player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, audioOnly).build());
            flash(audioOnly ? "صوت بس: بيوفّر نت وبطارية" : "رجع الفيديو");
        }});
        // Changing the buffer profile needs a new LoadControl, which only a new player accepts, so
        // the whole player is rebuilt and the current item reloaded.
        t.add(new Object[]{"📶", "ثبات الشبكة", BUF_NAME[bufProf], true, (Runnable) () -> { bufProf = (bufProf + 1) % BUF_NAME.length;
            ps.edit().putInt("buf", bufProf).apply(); buildPlayer(); view.setPlayer(player); load(); flash("ثبات الشبكة: " + BUF_NAME[bufProf] + (bufProf == 0 ? " (بداية أسرع)" : bufProf == 2 ? " (تقطيع أقل)" : "")); }});
        // Auto-PiP is stored inverted from its current value and defaults to on;
        // picture-in-picture needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { t.add(new Object[]{"📲", "PiP تلقائي", ps.getBoolean("pip", true) ? "شغّال" : "مقفول", true, (Runnable) () -> ps.edit().putBoolean("pip", !ps.getBoolean("pip", true)).apply()}); }
        t.add(new Object[]{"🔒", "قفل اللمس", "", false, (Runnable) this::lock});
        t.add(new Object[]{"🔄", "تدوير", landscape ? "عرضي" : "طولي", false, (Runnable) this::rotate});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) t.add(new Object[]{"🪟", "شاشة صغيرة", "", false, (Runnable) this::enterPip});
        t.add(new Object[]{"⏺", "تسجيل", recName == null ? "" : "شغّال", false, (Runnable) () -> toggleRec(recBtn)});
        t.add(new Object[]{"📺", "تلفزيون", "", false, (Runnable) this::showCast});
        t.add(new Object[]{"▦", "شاشات متعددة", "", false, (Runnable) this::openMulti});
        t.add(new Object[]{"ℹ️", "معلومات", "", false, (Runnable) this::showInfo});
        // With 16 items (API 26 and above) the grid is four full rows; with 14 items the last row
        // holds two tiles.
        int cols = 4; LinearLayout row = null;
        for (int idx = 0; idx < t.size(); idx++) {
            if (idx % cols == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                col.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
            final Object[] item = t.get(idx);
            LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER); cell.setPadding(dp(4), dp(10), dp(4), dp(10));
            android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable();
            cb.setColor(0x22FFFFFF); cb.setCornerRadius(dp(14)); cb.setStroke(dp(1), 0x22E9D28A);
            cell.setBackground(cb); cell.setFocusable(true);
            TextView ic = new TextView(this); ic.setText((String) item[0]); ic.setTextSize(26); ic.setGravity(Gravity.CENTER);
            TextView lb = new TextView(this); lb.setText((String) item[1]); lb.setTextSize(12); lb.setTextColor(Color.WHITE); lb.setGravity(Gravity.CENTER);
            TextView vl = new TextView(this); vl.setText((String) item[2]); vl.setTextSize(11); vl.setTextColor(0xFFE9D28A); vl.setGravity(Gravity.CENTER); vl.setSingleLine(true);
            cell.addView(ic); cell.addView(lb); cell.addView(vl);
            // The tile's own dialog is dismissed before the action runs, so dialogs opened by the
            // action appear alone.
            cell.setOnClickListener(x -> {
                d.dismiss();                       // اقفل البوتوم شيت الأول
                ((Runnable) item[4]).run();        // ثم نفّذ الاختيار
                if ((boolean) item[3]) showSheet();// والتبديلات ترجع تفتح الشيت من جديد
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(cell, lp);
        }
        // Pads the last row with equal-weight blank views, so 14 items add 2 spacers and keep the
        // last tiles the same width as above.
        if (row != null) for (int k = t.size() % cols; k != 0 && k < cols; k++) {
            android.view.View sp = new android.view.View(this); row.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        }
        // A ScrollView lets the grid fit in landscape, where its rows can be taller than the
        // screen.
        android.widget.ScrollView sv = new android.widget.ScrollView(this); sv.addView(col);
        d.setContentView(sv);
        // Dialogs bring back the system bars, so every dismissal re-enters immersive mode.
        d.setOnDismissListener(x -> immersive());
        android.view.Window w = d.getWindow();
        if (w != null) { w.setGravity(Gravity.BOTTOM);
            // Width is the screen width capped at 640 dp; height wraps the content.
            w.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(640)), WRAP_CONTENT);
            w.setDimAmount(0.35f); }
        d.show();
    }
    /**
     * Sticky immersive lets a swipe show the bars briefly without leaving full screen.
     */
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
    /**
     * Converts dp to pixels with rounding; dp(44) on a density-2.0 screen gives 88 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Layout for the 44 dp round buttons placed directly in the root FrameLayout at the given
     * gravity.
     */
    private FrameLayout.LayoutParams fl(int grav) { FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(44), dp(44), grav); lp.setMargins(dp(12), dp(12), dp(12), dp(12)); return lp; }
    /**
     * Builds a 44 dp round translucent icon button with its LinearLayout params already set for
     * the top row.
     */
    private TextView ibtn(String t) { TextView v = new TextView(this); v.setText(t); v.setTextSize(20); v.setGravity(Gravity.CENTER); v.setTextColor(Color.WHITE); android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(); g.setShape(android.graphics.drawable.GradientDrawable.OVAL); g.setColor(0x55000000); g.setStroke(dp(1), 0x44FFFFFF); v.setBackground(g); v.setFocusable(true); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44)); lp.setMargins(dp(3), 0, dp(3), 0); v.setLayoutParams(lp); return v; }
    private TextView btn(String t) {
        TextView v = new TextView(this); v.setText(t); v.setTextColor(Color.WHITE); v.setTextSize(15);
        v.setPadding(28, 20, 28, 20); v.setBackgroundColor(0x66000000);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(8, 0, 8, 0); v.setLayoutParams(lp); return v; }
    /**
     * The SENSOR variants still allow flipping between the two landscape or the two portrait
     * sides.
     */
    private void rotate() { landscape = !landscape; setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); }
    /**
     * Cycles fit → zoom → fill → fit and saves the index so the next launch uses it.
     */
    private void cycleResize() { resizeIdx = (resizeIdx + 1) % RESIZE.length;
        view.setResizeMode(RESIZE[resizeIdx]);
        android.widget.Toast.makeText(this, "حجم الصورة: " + RESIZE_NAME[resizeIdx], android.widget.Toast.LENGTH_SHORT).show();
        ps.edit().putInt("rs", resizeIdx).apply(); }

    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void showQuality() {
        java.util.List<int[]> opts = new java.util.ArrayList<>();           // {group, track, height, bitrate}
        // Collects supported video tracks from all groups; entries with neither height nor bitrate
        // cannot be labelled and are skipped.
        Tracks tr = player.getCurrentTracks();
        java.util.List<Tracks.Group> groups = tr.getGroups();
        for (int g = 0; g < groups.size(); g++) {
            Tracks.Group grp = groups.get(g);
            if (grp.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < grp.length; i++) {
                if (!grp.isTrackSupported(i)) continue;
                Format f = grp.getTrackFormat(i);
                if (f.height <= 0 && f.bitrate <= 0) continue;
                boolean dup = false;
                // Tracks of equal height within 150,000 bps count as one, so 720p at 2,000,000 and
                // at 2,100,000 give one option.
                for (int[] o : opts) if (o[2] == f.height && Math.abs(o[3] - f.bitrate) < 150000) { dup = true; break; }
                if (!dup) opts.add(new int[]{g, i, f.height, f.bitrate});
            }
        }
        // With a single rendition, or none, there is nothing to choose.
        if (opts.size() < 2) { android.widget.Toast.makeText(this, "البث ده مفيهوش اختيارات جودة، بيشتغل تلقائي", android.widget.Toast.LENGTH_LONG).show(); return; }
        // Highest resolution first, then higher bitrate first within the same height.
        opts.sort((a, c) -> c[2] != a[2] ? c[2] - a[2] : c[3] - a[3]);
        // Row 0 is always "auto", so a row "which" maps to opts index which - 1.
        String[] names = new String[opts.size() + 1]; names[0] = "تلقائي" + (selectedHeight < 0 ? "  ✓" : "");
        for (int k = 0; k < opts.size(); k++) { int[] o = opts.get(k);
            // Bitrate is shown in Mbps with one decimal, so 2,500,000 prints as 2.5; an unknown
            // height shows as a question mark.
            String lblq = (o[2] > 0 ? o[2] + "p" : "؟") + (o[3] > 0 ? " · " + String.format(java.util.Locale.US, "%.1f", o[3] / 1e6f) + " Mbps" : "");
            if (selectedHeight == o[2] && selectedHeight > 0) lblq += "  ✓"; names[k + 1] = lblq; }
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("جودة التشغيل").setItems(names, (d, which) -> {
                    // Auto clears video overrides so adaptive selection takes over again.
                    if (which == 0) { selectedHeight = -1; player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()); }
                    else { int[] o = opts.get(which - 1); selectedHeight = o[2];
                        // The group is looked up again by its stored index in the player's tracks
                        // at click time, and the override pins one track of that group.
                        Tracks.Group grp = player.getCurrentTracks().getGroups().get(o[0]);
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), o[1])).build()); }
                    immersive(); }).setOnDismissListener(d -> immersive()).show();
    }



    /**
     * Resume key is the entry's progress key (Item.progressKey), else the hex hash of its URL, so
     * the screens read the positions the player saves; "x" is used when the entry cannot be read.
     */
    private String key() { try { JSONObject o = list.getJSONObject(index); return o.has("k") ? o.getString("k") : Integer.toHexString(o.getString("u").hashCode()); } catch (Exception e) { return "x"; } }
    /**
     * A stream counts as live if Media3 says so or it has no positive known duration, so
     * unknown-length VOD is never saved or resumed.
     */
    private boolean isLive() { return player.isCurrentMediaItemLive() || player.getDuration() == C.TIME_UNSET || player.getDuration() <= 0; }
    /**
     * Saves only when ready and not live; it is called by the timer, go() before the index moves, onStop and onDestroy.
     */
    private void savePos() { try { if (player == null || player.getPlaybackState() != Player.STATE_READY || isLive()) return;
        // ProgressStore drops positions near the start or the end, so such items restart next time.
        progress.save(key(), player.getCurrentPosition(), player.getDuration());
    } catch (Exception ignored) {} }
    /**
     * False until the first STATE_READY of each loaded item, so resume() seeks once and never
     * fights later seeks.
     */
    private boolean seeked = false;
    /**
     * Offers the saved point in the resume sheet when the policy allows it (resume on, at least
     * 5 s watched and more than 20 s left); "استكمال" seeks there, "من البداية" forgets it.
     */
    private void resume() { try { if (isLive()) return; long p = progress.position(key()); policy.durationMs = player.getDuration();
        if (policy.shouldOfferResume(p)) { resumeAt = p; resumeSheet.time.setText("استكمال من " + com.zalvarex.iptv.ui.Ui.fmtTime(p));
            resumeSheet.note.setText("كنت وقفت هنا آخر مرة"); resumeSheet.root.setVisibility(View.VISIBLE); } } catch (Exception ignored) {} }
    /**
     * Chooses a visible name for a track: its label, then its language shown in Arabic, then a
     * numbered fallback.
     */
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private String trackName(androidx.media3.common.Format f, int n) {
        if (f.label != null && !f.label.isEmpty()) return f.label;
        // "und" is the undetermined language code, so it falls through to the numbered name.
        if (f.language != null && !f.language.equals("und")) {
            String l = new java.util.Locale(f.language).getDisplayLanguage(new java.util.Locale("ar"));
            return (l != null && !l.isEmpty()) ? l : f.language;
        }
        return "مسار " + n;
    }
    /**
     * Builds parallel lists of row texts and actions; the chosen row index runs the action at the
     * same index, so both lists must always grow together.
     */
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void showAudioSubs() {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<Runnable> acts = new java.util.ArrayList<>();
        Tracks tr = player.getCurrentTracks();
        java.util.List<Tracks.Group> groups = tr.getGroups();
        int an = 0, tn = 0;
        // Subtitles count as off when the text track type is disabled in the selection parameters,
        // which is what the off row sets.
        boolean textOn = !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        for (int g = 0; g < groups.size(); g++) {
            Tracks.Group grp = groups.get(g);
            // Audio and text tracks are numbered separately, so an unlabelled second audio track
            // and first subtitle are each named with their own counter.
            if (grp.getType() == C.TRACK_TYPE_AUDIO) for (int i = 0; i < grp.length; i++) {
                if (!grp.isTrackSupported(i)) continue; final int ti = i; an++;
                names.add("صوت: " + trackName(grp.getTrackFormat(i), an) + (grp.isTrackSelected(i) ? "  ✓" : ""));
                // grp and ti are captured per row, so the override targets the exact group and
                // track that were shown.
                acts.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), ti)).build()));
            }
        }
        // The off row is always present, between the audio rows and the subtitle rows.
        names.add("ترجمة: إيقاف" + (!textOn ? "  ✓" : ""));
        acts.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()));
        for (int g = 0; g < groups.size(); g++) {
            Tracks.Group grp = groups.get(g);
            if (grp.getType() == C.TRACK_TYPE_TEXT) for (int i = 0; i < grp.length; i++) {
                if (!grp.isTrackSupported(i)) continue; final int ti = i; tn++;
                names.add("ترجمة: " + trackName(grp.getTrackFormat(i), tn) + (textOn && grp.isTrackSelected(i) ? "  ✓" : ""));
                // Picking a subtitle also re-enables the text type, because the off row disabled
                // it as a whole.
                acts.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), ti)).build()));
            }
        }
        // Nothing to offer when there is at most one audio track and no subtitles.
        if (an < 2 && tn == 0) { android.widget.Toast.makeText(this, "القناة دي مفيهاش مسارات صوت أو ترجمة تانية", android.widget.Toast.LENGTH_LONG).show(); return; }
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("الصوت والترجمة").setItems(names.toArray(new String[0]), (d, which) -> { acts.get(which).run(); immersive(); }).setOnDismissListener(d -> immersive()).show();
    }


    // ===== مؤقت النوم (بيقفل المشغّل تلقائي) =====
    private Runnable sleepRun;
    /**
     * Offers fixed durations plus a cancel row that is always last; choosing any row first cancels
     * a pending timer.
     */
    private void showSleep() {
        final int[] mins = {15, 30, 45, 60, 90, 120};
        String[] labels = new String[mins.length + 1];
        for (int i = 0; i < mins.length; i++) labels[i] = mins[i] + " دقيقة";
        labels[mins.length] = "إلغاء المؤقت";
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("مؤقت النوم").setItems(labels, (d, which) -> {
                    if (sleepRun != null) { h.removeCallbacks(sleepRun); sleepRun = null; }
                    if (which == mins.length) { android.widget.Toast.makeText(this, "اتلغى مؤقت النوم", android.widget.Toast.LENGTH_SHORT).show(); }
                    else { sleepRun = () -> { if (player != null) player.pause(); android.widget.Toast.makeText(this, "انتهى مؤقت النوم", android.widget.Toast.LENGTH_LONG).show(); finish(); }; h.postDelayed(sleepRun, mins[which] * 60000L);
                        android.widget.Toast.makeText(this, "هيقفل بعد " + mins[which] + " دقيقة", android.widget.Toast.LENGTH_SHORT).show(); }
                    immersive(); }).setOnDismissListener(d -> immersive()).show();
    }

    // ===== شاشة صغيرة تلقائية عند الخروج =====
    private void enterPip() {
        // Fixed 16:9 window; devices that refuse picture-in-picture throw here and get a message
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { try { enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().setAspectRatio(new android.util.Rational(16, 9)).build()); }
            catch (Exception e) { android.widget.Toast.makeText(this, "الشاشة الصغيرة مش متاحة على جهازك", android.widget.Toast.LENGTH_SHORT).show(); } }
    }
    /**
     * Called when the user leaves by Home or the task switcher; it enters PiP only if playing,
     * auto-PiP is on, and touch is not locked.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying() && ps.getBoolean("pip", true) && !locked) enterPip(); }
    private boolean inPip = false;
    /**
     * In PiP the controller and all overlays are hidden since the small window takes no input;
     * leaving PiP restores immersive mode.
     */
    @Override public void onPictureInPictureModeChanged(boolean isIn, android.content.res.Configuration c) {
        super.onPictureInPictureModeChanged(isIn, c); inPip = isIn; view.setUseController(!isIn);
        if (isIn) { topBar.setVisibility(View.GONE); prev.setVisibility(View.GONE); next.setVisibility(View.GONE); status.setVisibility(View.GONE); }
        else { immersive(); } }

    // ===== تسجيل داخل البرنامج =====
    private String curUrl = "", curReal = "";     // curReal: الرابط الحقيقي بعد فكّ الستالكر
    /**
     * Name returned by RecService.begin for the running recording; it is null when this screen has
     * not started one.
     */
    private String recName = null;
    /**
     * A second press stops the recording by setting the stop flag on its Recorder.ACTIVE entry,
     * then resets the icon.
     */
    private void toggleRec(TextView b) {
        if (recName != null && Recorder.ACTIVE.containsKey(recName)) { Recorder.ACTIVE.get(recName).stop = true;
            android.widget.Toast.makeText(this, "وقفت التسجيل. الملف في الإعدادات > التسجيلات", android.widget.Toast.LENGTH_LONG).show(); recName = null; b.setText("⏺"); return; } // أوقف التسجيل
        // Local files are not recorded again.
        if (curUrl.startsWith("file:")) { android.widget.Toast.makeText(this, "ده ملف متسجّل أصلاً", android.widget.Toast.LENGTH_SHORT).show(); return; }
        // On API 33 and above the notification permission is requested; recording starts whether
        // or not it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 5);
        String[] opts = {"30 دقيقة", "ساعة", "ساعتين", "4 ساعات", "لحد ما أوقفه"};
        // Minutes for each option; the last one passes 0, matching its open-ended label.
        final int[] mins = {30, 60, 120, 240, 0};
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("مدة التسجيل").setItems(opts, (d, w) -> {
                    // Uses the entry's name, or "rec" when the entry is missing, and passes
                    // curUrl, the list URL rather than the resolved one.
                    String n = list.optJSONObject(index) != null ? list.optJSONObject(index).optString("n") : "rec";
                    recName = RecService.begin(this, n, curUrl, mins[w]);
                    b.setText("⏹"); android.widget.Toast.makeText(this, "بدأ التسجيل. هيكمّل حتى لو خرجت من المشغّل", android.widget.Toast.LENGTH_LONG).show(); immersive(); }).setOnDismissListener(d -> immersive()).show();
    }


    // ===== شاشات متعددة =====
    private void openMulti() {
        // The other activity receives the same list through its own static field plus the current
        // index; this player is paused and not released.
        MultiActivity.LIST_JSON = LIST_JSON;
        android.content.Intent i = new android.content.Intent(this, MultiActivity.class);
        i.putExtra("index", index);
        player.pause();
        startActivity(i);
    }

    // ===== Cast (أرسل للتلفزيون) =====
    private CastContext castCtx;
    private CastPlayer castPlayer;
    /**
     * Created only when Cast is first used; getSharedInstance throws on devices without Play
     * services, which showCast catches.
     */
    private void initCast() {
        if (castCtx != null) return;
        castCtx = CastContext.getSharedInstance(this);
        castPlayer = new CastPlayer(castCtx);
        // Connecting a Cast session moves playback to the TV and losing it moves back; both
        // callbacks only act under their own guards.
        castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
            @Override public void onCastSessionAvailable() { toCast(); }
            @Override public void onCastSessionUnavailable() { toLocal(); }
        });
    }
    /**
     * Sends the resolved URL, not the list URL, so portal links are sent as their real stream
     * links.
     */
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void toCast() {
        if (curReal.isEmpty()) return;
        casting = true;
        // Live streams start at the live point; VOD continues from the local position.
        long pos = isLive() ? 0 : player.getCurrentPosition();
        player.pause();
        String lower = curReal.toLowerCase();
        // m3u8 يتبعت كـHLS، والباقي كـmp4
        String mt = lower.contains(".m3u8") ? MimeTypes.APPLICATION_M3U8 : MimeTypes.VIDEO_MP4;
        MediaMetadata md = new MediaMetadata.Builder().setTitle(title.getText()).build();
        // The MIME type is chosen by a ".m3u8" substring: HLS if present, otherwise MP4.
        castPlayer.setMediaItem(new MediaItem.Builder().setUri(curReal).setMimeType(mt).setMediaMetadata(md).build(), pos);
        castPlayer.prepare(); castPlayer.play();
        // A timeout of 0 keeps the controller shown while casting, since the phone shows no video
        // to tap on.
        view.setPlayer(castPlayer); view.setControllerShowTimeoutMs(0);
        android.widget.Toast.makeText(this, "بيشغّل على التلفزيون. لو مفيش صورة، البث ممكن مش مدعوم في Chromecast (TS)", android.widget.Toast.LENGTH_LONG).show();
    }
    /**
     * Returns playback to the phone at the Cast position for VOD; the casting guard ignores a
     * session loss while nothing was being cast.
     */
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void toLocal() {
        if (!casting) return;
        casting = false;
        long pos = castPlayer != null ? castPlayer.getCurrentPosition() : 0;
        view.setPlayer(player); view.setControllerShowTimeoutMs(5000);
        if (!isLive() && pos > 0) player.seekTo(pos);
        player.play();
    }
    /**
     * Shows either a disconnect prompt or a device picker; any failure, including missing Play
     * services, ends in the catch block as a dialog.
     */
    private void showCast() {
        try {
            initCast();                                        // يطلب Cast بس وقت ما تحتاجه
            if (casting) {
                new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("التلفزيون").setMessage("شغّال على التلفزيون")
                        .setPositiveButton("افصل", (d, w) -> castCtx.getSessionManager().endCurrentSession(true))
                        .setNegativeButton("إغلاق", null).setOnDismissListener(d -> immersive()).show();
                return;
            }
            // الأجهزة القريبة عبر الـMediaRouter
            MediaRouter router = MediaRouter.getInstance(this);
            // The merged selector from CastContext limits discovery to Cast receivers.
            MediaRouteSelector sel = castCtx.getMergedSelector();
            if (sel == null) throw new IllegalStateException("no selector");
            java.util.List<MediaRouter.RouteInfo> found = new java.util.ArrayList<>();
            android.widget.ArrayAdapter<String> ad = new android.widget.ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new java.util.ArrayList<String>());
            // Rebuilds the device list from scratch on every route event; when empty, a
            // placeholder row is shown that has no matching route.
            Runnable refresh = () -> { found.clear(); ad.clear();
                for (MediaRouter.RouteInfo r : router.getRoutes())
                    if (!r.isDefaultOrBluetooth() && r.matchesSelector(sel)) { found.add(r); ad.add(r.getName()); }
                if (found.isEmpty()) ad.add("بدوّر على أجهزة Chromecast على نفس الواي فاي...");
                ad.notifyDataSetChanged(); };
            // All route events just refresh the list, which is cheap for the few routes nearby.
            MediaRouter.Callback cb = new MediaRouter.Callback() {
                @Override public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo ri) { refresh.run(); }
                @Override public void onRouteRemoved(MediaRouter r, MediaRouter.RouteInfo ri) { refresh.run(); }
                @Override public void onRouteChanged(MediaRouter r, MediaRouter.RouteInfo ri) { refresh.run(); } };
            // Active discovery runs only while the picker is open; the dismiss listener removes
            // this callback.
            router.addCallback(sel, cb, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            refresh.run();
            // The w < found.size() check makes the placeholder row do nothing; selecting a route
            // starts the session, which then triggers toCast().
            android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("اختار التلفزيون").setAdapter(ad, (d, w) -> { if (w < found.size()) router.selectRoute(found.get(w)); })
                    .setOnDismissListener(d -> { router.removeCallback(cb); immersive(); }).create();
            dlg.show();
        } catch (Throwable e) {   // يمسك أي خطأ ويوضحه بدل ما التطبيق يقفل
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("الإرسال للتلفزيون مش متاح")
                    .setMessage("محتاج خدمات Google Play على الموبايل ونفس الواي فاي مع الـChromecast.\n(" + e.getClass().getSimpleName() + ")")
                    .setPositiveButton("تمام", null).setOnDismissListener(d -> immersive()).show();
        }
    }

    /**
     * Wraps at both ends: index 0 with d = -1 in a 10-item list gives (0 - 1 + 10) % 10 = 9.
     */
    private void go(int d) { savePos(); index = (index + d + list.length()) % list.length(); retries = 0; load(); }

    /**
     * Loads the entry at index; both go() and the retry paths call it, and any JSON error closes
     * the activity.
     */
    private void load() {
        try {
            // seeked=false lets the coming READY state restore this item's saved position.
            seeked = false; hideHud();
            JSONObject o = list.getJSONObject(index);
            curUrl = o.optString("u"); title.setText(o.optString("n"));
            status.setVisibility(View.GONE);
            // Manual quality is per item, so overrides are cleared before the next stream's tracks
            // are known.
            selectedHeight = -1;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
            String u = o.getString("u");
            // Portal links are resolved off the UI thread; the status text stays visible until
            // startItem or an error replaces it.
            if (u.startsWith("stalker://")) {
                // رابط بورتال لازم يتجيب وقت التشغيل من جلسة البورتال
                status.setText("بجهّز رابط البث من البورتال...");
                status.setVisibility(View.VISIBLE);
                // The item left stops, so no save while the link resolves files its position
                // under this item's key.
                player.stop();
                // The captured index drops a late result if the user has switched channels since
                // the request started.
                final int my = index;
                new Thread(() -> { try { String real = com.zalvarex.iptv.Stalker.resolve(u);
                        runOnUiThread(() -> { if (my == index) startItem(real); });
                    } catch (com.zalvarex.iptv.Stalker.Err e) {
                        // A "nosession" error gets its own hint; other errors use
                        // Stalker.arabicErr.
                        runOnUiThread(() -> { if (my != index) return; status.setText("تعذّر الحصول على رابط القناة من البورتال\n"
                                + (e.type.equals("nosession") ? "افتح قائمة البورتال من التطبيق الأول" : Stalker.arabicErr(e)));
                            status.setVisibility(View.VISIBLE); }); } }).start();
                return;
            }
            startItem(u);
        } catch (Exception e) { finish(); }
    }
    /**
     * curReal holds the URL actually being played; Cast and the info dialog read it. While
     * casting, the item goes to the TV and the phone stays paused on it.
     */
    private void startItem(String url) {
        status.setVisibility(View.GONE);
        curReal = url;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare(); if (casting) toCast(); else player.play();
    }
    /**
     * Failures treated as transient: connection failure or timeout, unspecified IO, falling behind
     * a live window, and general timeouts.
     */
    private boolean isNetErr(PlaybackException e) {
        int c = e.errorCode;
        return c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || c == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
            || c == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
            || c == PlaybackException.ERROR_CODE_TIMEOUT;
    }
    /**
     * Shows the OSD for 900 ms; cancelling the pending hide first lets repeated swipes keep it up
     * instead of flickering.
     */
    private void flash(String t) { osd.setText(t); osd.setVisibility(View.VISIBLE); h.removeCallbacks(hideOsd); h.postDelayed(hideOsd, 900); }
    /**
     * Null checks cover a hide that runs after the views are gone.
     */
    private final Runnable hideOsd = () -> { if (osd != null) osd.setVisibility(View.GONE); };
    /**
     * Hides the unlock button only if still locked, so a pending hide after unlock does nothing.
     */
    private final Runnable hideLock = () -> { if (lockBtn != null && locked) lockBtn.setVisibility(View.GONE); };

    // ===== إيماءات: فوق/تحت = صوت أو سطوع، دابل تاب = قفز، ضغط مطوّل = 2x =====
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void setupGestures() {
        // Gestures change STREAM_MUSIC volume and window brightness, not the player's own volume.
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            float acc = 0;
            // Each touch starts a new gesture: brightness will be captured again and volume is
            // measured from its value at touch-down.
            @Override public boolean onDown(MotionEvent e) { acc = 0; startBright = -1;
                startVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                return true; }
            // Seeking needs a seekable VOD item; returning false for live lets the tap fall
            // through.
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (isLive() || !player.isCurrentMediaItemSeekable()) return false;
                // Right half skips forward 10 s, left half back 10 s, clamped at 0 so seeking back
                // near the start goes to 0.
                boolean right = e.getX() > view.getWidth() / 2f;
                long d = (right ? 10000 : -10000) + player.getCurrentPosition();
                player.seekTo(Math.max(0, d));
                flash(right ? "+10 ثواني" : "-10 ثواني"); return true; }
            // Plays at 2x only while held; the touch listener restores the chosen speed on finger
            // up or cancel.
            @Override public void onLongPress(MotionEvent e) {
                if (isLive()) return;
                holdSpeed = true;
                player.setPlaybackParameters(new PlaybackParameters(2f));
                flash("سرعة 2x");
            }
            // Uses total travel from the down event a, not the per-step deltas, so the value
            // follows the finger back and forth.
            @Override public boolean onScroll(MotionEvent a, MotionEvent c, float dx, float dy) {
                if (a == null || c == null) return false;
                float dyT = a.getY() - c.getY();                 // لفوق = موجب
                // A 40 px dead zone, and horizontal-dominant drags, leave the gesture to
                // PlayerView until a vertical swipe is confirmed.
                if (!scrolling && Math.abs(dyT) < 40) return false;
                if (!scrolling && Math.abs(c.getX() - a.getX()) > Math.abs(dyT)) return false; // السحب الأفقي مش بيتعامل معاه
                scrolling = true;
                // A swipe of 80% of the view height is a full 0→100% change; on a 1000 px view,
                // 400 px upward gives frac 0.5.
                float frac = dyT / (view.getHeight() * 0.8f);
                if (a.getX() < view.getWidth() / 2f) {          // جهة يسار = سطوع
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // A negative screenBrightness means "follow system", so 0.5 is used as the
                    // starting point.
                    if (startBright < 0) startBright = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
                    // The 0.02 floor keeps the screen from going fully dark.
                    lp.screenBrightness = Math.max(0.02f, Math.min(1f, startBright + frac));
                    getWindow().setAttributes(lp);
                    flash("السطوع " + Math.round(lp.screenBrightness * 100) + "%");
                } else {                                        // يمين = صوت
                    // Volume moves in whole steps from startVol; with max 15, startVol 5 and frac
                    // 0.5 it becomes 5 + round(7.5) = 13.
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int nv = Math.max(0, Math.min(max, startVol + Math.round(max * frac)));
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, nv, 0);
                    flash("الصوت " + Math.round(nv * 100f / max) + "%");
                }
                return true; }
        });
        // The detector sees every event, and PlayerView handles the touch only when no scroll or
        // long press is active.
        view.setOnTouchListener((v, e) -> {
            // Locked: every event is consumed; each finger-up shows the unlock button and restarts
            // its 2.5 s hide timer.
            if (locked) { if (e.getActionMasked() == MotionEvent.ACTION_UP) { lockBtn.setVisibility(View.VISIBLE); h.removeCallbacks(hideLock); h.postDelayed(hideLock, 2500); } return true; }
            gd.onTouchEvent(e);
            int a = e.getActionMasked();
            // Read before the flags are cleared, so the finger-up that ends a swipe or hold is
            // still consumed and does not toggle the controller.
            boolean consumed = scrolling || holdSpeed;
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                // Ending a hold returns to the speed chosen in the speed sheet.
                if (holdSpeed) { holdSpeed = false; player.setPlaybackParameters(new PlaybackParameters(speedCur)); }
                scrolling = false;
            }
            // Returning false lets PlayerView handle taps so it can show or hide its controller.
            return consumed; // استهلك اللمسة لو فيه سحب أو ضغط مطوّل
        });
    }

    // ===== سرعة التشغيل =====
    private void showSpeed() {
        // speedCur records the choice for the sheet's label and for the end of a long-press hold,
        // which sets 2x without changing it.
        final float[] s = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        String[] n = new String[s.length];
        for (int i = 0; i < s.length; i++) n[i] = (s[i] == 1 ? "عادية (1x)" : s[i] + "x");
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("سرعة التشغيل").setItems(n, (d, w) -> { speedCur = s[w]; player.setPlaybackParameters(new PlaybackParameters(s[w])); immersive(); }).setOnDismissListener(d -> immersive()).show();
    }

    // ===== معلومات البث =====
    @OptIn(markerClass = UnstableApi.class) @SuppressWarnings("deprecation")
    private void showInfo() {
        // Lists video size, frame rate, codec and bitrate, audio codec, channels and sample rate,
        // state, buffered seconds and the masked URL.
        StringBuilder sb = new StringBuilder();
        // Either format is null until the player has chosen a track of that type, and that line is
        // then left out.
        androidx.media3.common.Format v = player.getVideoFormat(), a = player.getAudioFormat();
        if (v != null) sb.append("الفيديو: ").append(v.width).append("x").append(v.height)
                .append(v.frameRate > 0 ? " @" + Math.round(v.frameRate) + "fps" : "")
                .append(" ").append(v.sampleMimeType == null ? "" : v.sampleMimeType.replace("video/", ""))
                .append(v.bitrate > 0 ? " " + (v.bitrate / 1000) + "kbps" : "").append("\n");
        if (a != null) sb.append("الصوت: ").append(a.sampleMimeType == null ? "" : a.sampleMimeType.replace("audio/", ""))
                .append(" ").append(a.channelCount).append("ch ").append(a.sampleRate).append("Hz").append("\n");
        sb.append("الحالة: ").append(player.getPlaybackState() == Player.STATE_READY ? "شغّال" : "بيحمّل").append("\n");
        // Buffered duration is shown in whole seconds, rounded down.
        sb.append("مخزّن قدّام: ").append(player.getTotalBufferedDuration() / 1000).append(" ثانية").append("\n");
        // يخفي الباسورد من الرابط قبل عرضه
        sb.append("الرابط: ").append(curReal.isEmpty() ? "-" : curReal.replaceAll("(?i)(pass(?:word)?=)[^&]*", "$1***")
                .replaceAll("(/(?:live|movie|series)/[^/]+/)[^/]+", "$1***"));
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("معلومات البث").setMessage(sb.toString())
                .setPositiveButton("تمام", null).setOnDismissListener(d -> immersive()).show();
    }

    /**
     * Saves the position and pauses when the screen is no longer visible; the player is kept, so
     * returning resumes from memory.
     */
    @Override protected void onStop() { super.onStop(); savePos(); if (player != null) player.pause(); }
    /**
     * Removes every pending handler task before the final save and release, so no retry, saver or
     * sleep timer runs against a released player.
     */
    @OptIn(markerClass = UnstableApi.class)
    @Override protected void onDestroy() { super.onDestroy(); h.removeCallbacksAndMessages(null); savePos(); if (player != null) player.release(); if (castPlayer != null) castPlayer.release(); }
}
