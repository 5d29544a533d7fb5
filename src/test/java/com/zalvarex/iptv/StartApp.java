/*
 * Launches whichever activity the package's launcher intent names, lays it out at the configured
 * 360dp by 640dp xhdpi size, and draws it into a bitmap saved as a PNG. It then prints the
 * activity's short name and its joined screen texts.
 */
package com.zalvarex.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: opens the manifest's launcher activity in its host (Robolectric), prints the
 * texts on its screen and writes a picture of it to target/start.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalvarex.iptv");
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TestKit.idle();
        View root = a.getWindow().getDecorView();
        // At xhdpi, 2 pixels per dp, the display is 720 by 1280 pixels. The decor view is measured
        // and laid out at exactly that size so the drawing covers the whole screen.
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        // FileOutputStream does not create the target directory, so it must already exist or this
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(launch.getComponent().getShortClassName() + ": " + TestKit.texts(a));
        System.out.println("wrote target/start.png");
    }
}
