package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvarex.iptv.ui.ChannelsActivity;
import com.zalvarex.iptv.ui.SourcesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher with no source. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherShowsNoSourceCardWhoseButtonOpensSources() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalvarex.iptv");
        assertEquals(ChannelsActivity.class.getName(), launch.getComponent().getClassName());
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class, launch).setup().get();
        TestKit.view(a.getWindow().getDecorView(), "لسه مفيش اشتراك أو قائمة");
        TestKit.click(a, "إضافة مصدر");
        assertEquals(SourcesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
