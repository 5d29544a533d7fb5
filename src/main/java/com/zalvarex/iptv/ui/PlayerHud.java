/*
 * Builds the overlay views drawn over video playback: a floating skip pill, a resume sheet with
 * two choices, and a next-episode card with a countdown digit. Every factory returns views already
 * set to GONE, so nothing appears until the caller makes it visible. The sheet and the card come
 * back as holder objects. Their public fields give the caller direct handles to the labels and
 * buttons, and their root is the one view to attach and toggle. Click behavior stays with the
 * caller: the listeners passed in go straight onto the buttons, and nothing here changes any text
 * after building.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The HUD chrome that sits over the video: the resume sheet, the next-episode
 *  autoplay card and the skip button.
 *
 *  All of these are plain views built here; each starts hidden and the caller
 *  shows or hides it as state changes. */
public final class PlayerHud {

    /**
     * Only static factories live here, so instances are blocked.
     */
    private PlayerHud() {}

    /** A pill button for "skip intro/recap" that floats over the picture. */
    public static TextView skipButton(Context c, String label) {
        // A null label is turned into an empty string before it reaches Ui.t.
        TextView b = Ui.t(c, label == null ? "" : label, 12.5f, 0xFFE8EFF8, true);
        b.setPadding(Ui.dp(c, 14), Ui.dp(c, 10), Ui.dp(c, 14), Ui.dp(c, 10));
        b.setBackground(Ui.bgStroke(0xE60E1626, 12, 0xFF243149, c));
        // Starting GONE rather than INVISIBLE means the pill takes no layout space until the
        // caller shows it.
        b.setVisibility(View.GONE);
        return b;
    }

    /** What the resume sheet exposes to the activity so it can fill the label and
     *  show/hide without reaching into layouts. */
    public static final class ResumeSheet {
        /**
         * Every other field is a child somewhere under root, so toggling root's visibility shows
         * or hides the whole sheet at once.
         */
        public LinearLayout root;
        public TextView time;
        public TextView note;          // secondary line
        public TextView resumeBtn;     // "استكمال"
        public TextView startOverBtn;  // "من البداية"
    }

    /** Build the resume-from-position sheet. It starts hidden; the caller fills
     *  in the labels and shows it. */
    public static ResumeSheet resumeSheet(Context c, android.view.View.OnClickListener onResume,
                                          android.view.View.OnClickListener onStartOver) {
        ResumeSheet s = new ResumeSheet();
        LinearLayout col = Ui.col(c);
        col.setPadding(Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14));
        // Rounded background with a hairline stroke so the sheet reads as part of the player chrome.
        col.setBackground(Ui.bgStroke(0xF2141E2F, 16, 0xFF243149, c));
        // The sheet is hidden here, so the caller must fill time and note before making root
        // visible.
        col.setVisibility(View.GONE);
        s.time = Ui.t(c, "", 15f, 0xFFE8EFF8, true);
        // MATCH_PARENT makes the time line span the sheet's full width.
        s.time.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(s.time);
        s.note = Ui.t(c, "", 11.5f, 0xFF93A4BC, false);
        col.addView(Ui.space(c, 3));
        col.addView(s.note);
        col.addView(Ui.space(c, 12));
        LinearLayout btns = Ui.row(c);
        s.resumeBtn = Ui.btn(c, "استكمال", true);
        s.resumeBtn.setOnClickListener(onResume);
        // Both buttons get zero width with weight 1, so they split the row equally around the 8dp
        // spacer whatever their label lengths.
        btns.addView(s.resumeBtn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        btns.addView(Ui.space(c, 8));
        s.startOverBtn = Ui.btn(c, "من البداية", false);
        s.startOverBtn.setOnClickListener(onStartOver);
        btns.addView(s.startOverBtn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        col.addView(btns);
        // root is assigned only after every child is added, so the returned holder is complete.
        s.root = col;
        return s;
    }

    /**
     * Same pattern as ResumeSheet: root is toggled, next and count are rewritten by the caller,
     * and the two buttons carry the listeners passed to autoplayCard.
     */
    public static final class AutoplayCard {
        public LinearLayout root;
        public TextView next;     // next episode title
        public TextView count;    // countdown digit
        public TextView nowBtn;
        public TextView cancelBtn;
    }

    /** Build the next-episode autoplay card. It starts hidden and counts down
     *  before advancing to the next episode. */
    public static AutoplayCard autoplayCard(Context c, android.view.View.OnClickListener onNow,
                                            android.view.View.OnClickListener onCancel) {
        AutoplayCard a = new AutoplayCard();
        LinearLayout col = Ui.col(c);
        col.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
        // Rounded background with a hairline stroke so the card reads as part of the player chrome.
        col.setBackground(Ui.bgStroke(0xF2141E2F, 18, 0xFF243149, c));
        col.setVisibility(View.GONE);
        LinearLayout top = Ui.row(c);
        LinearLayout txt = Ui.col(c);
        // The weighted width lets the text column take all the space left of the fixed-size
        // counter.
        txt.setLayoutParams(Ui.lpW(1));
        txt.addView(Ui.t(c, "خلصت الحلقة", 12f, 0xFF93A4BC, false));
        a.next = Ui.t(c, "الحلقة اللي بعدها بعد شوية", 15f, 0xFFE8EFF8, true);
        txt.addView(a.next);
        top.addView(txt);
        // "8" is only the starting text; nothing in this class decrements it, so the caller must
        // drive the countdown.
        a.count = Ui.t(c, "8", 26f, 0xFF1FD65F, true);
        a.count.setGravity(Gravity.CENTER);
        // A fixed 52x52dp box with centered gravity keeps the digit in place as its width changes
        // from one value to the next.
        top.addView(a.count, new LinearLayout.LayoutParams(Ui.dp(c, 52), Ui.dp(c, 52)));
        col.addView(top);
        col.addView(Ui.space(c, 12));
        LinearLayout btns = Ui.row(c);
        a.nowBtn = Ui.btn(c, "شاهد الآن", true);
        a.nowBtn.setOnClickListener(onNow);
        btns.addView(a.nowBtn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        btns.addView(Ui.space(c, 8));
        a.cancelBtn = Ui.btn(c, "إلغاء", false);
        a.cancelBtn.setOnClickListener(onCancel);
        btns.addView(a.cancelBtn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        col.addView(btns);
        col.addView(Ui.space(c, 10));
        // This footer is not stored in the holder, so its text cannot be changed after building.
        col.addView(Ui.t(c, "لو سبت العدّاد يوصل لصفر، الحلقة اللي بعدها تبدأ لوحدها. «إلغاء» أو قفل الشاشة يخليك على الحلقة الحالية.", 11f, 0xFF93A4BC, false));
        a.root = col;
        return a;
    }

}
