package com.zalvarex.iptv;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvarex.iptv.ui.ChannelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherShowsNoSourceCard() {
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        System.out.println(sb);
        assertTrue(sb.toString().contains("لسه مفيش اشتراك أو قائمة"));
    }
    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
