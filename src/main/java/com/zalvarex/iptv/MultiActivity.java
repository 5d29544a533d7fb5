/*
 * Multi-screen: plays up to four entries of the player's list at once, from the current index,
 * each in its own player view in a 2 x 2 grid. PlayerActivity.openMulti hands over the list
 * through LIST_JSON and the current index through the "index" extra. Only the first view has
 * sound, so the streams don't talk over each other.
 */
package com.zalvarex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MultiActivity extends Activity {
    static volatile String LIST_JSON;
    private static final int MAX = 4;
    private final List<ExoPlayer> players = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        JSONArray list;
        try { list = new JSONArray(LIST_JSON); } catch (Throwable e) { finish(); return; }
        int from = Math.max(0, getIntent().getIntExtra("index", 0));
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(Color.BLACK);
        LinearLayout row = null;
        for (int i = from; i < list.length() && i < from + MAX; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            if ((i - from) % 2 == 0) {
                row = new LinearLayout(this);
                grid.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            }
            ExoPlayer p = new ExoPlayer.Builder(this).build();
            p.setVolume(players.isEmpty() ? 1f : 0f);
            p.setMediaItem(MediaItem.fromUri(o.optString("u")));
            p.prepare();
            p.play();
            players.add(p);
            FrameLayout cell = new FrameLayout(this);
            PlayerView v = new PlayerView(this);
            v.setUseController(false);
            v.setPlayer(p);
            cell.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView name = new TextView(this);
            name.setText(o.optString("n"));
            name.setTextColor(Color.WHITE);
            name.setBackgroundColor(0x88000000);
            name.setPadding(12, 6, 12, 6);
            cell.addView(name, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            lp.setMargins(2, 2, 2, 2);
            row.addView(cell, lp);
        }
        setContentView(grid);
    }

    @Override protected void onStop() { super.onStop(); for (ExoPlayer p : players) p.pause(); }

    @Override protected void onDestroy() { super.onDestroy(); for (ExoPlayer p : players) p.release(); }
}
