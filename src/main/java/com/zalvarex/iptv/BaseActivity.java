/*
 * Base of every screen in ui/: a ComponentActivity (for the Activity Result API) with the small
 * helpers the screens share.
 */
package com.zalvarex.iptv;

import android.content.Context;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.zalvarex.iptv.ui.Ui;

public class BaseActivity extends ComponentActivity {

    public int dp(int v) { return Ui.dp(this, v); }

    public void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /** The version name shown in the sources header, for example "الإصدار 3.16". */
    public static String versionLabel(Context c) { return "الإصدار " + BuildConfig.VERSION_NAME; }
}
