/*
 * Reads Firebase Remote Config to toggle ads, force an app update and show one-time announcements.
 * start sets defaults and applies the cached values at once through apply, then fetches and
 * applies again when the fetch completes. The update dialog lives in a static field, so force
 * avoids stacking a second one and a later apply can dismiss it once the installed version meets
 * min_version_code.
 */
package com.zalvarex.iptv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class Dash {
    private static AlertDialog forceDlg;
    /**
     * Volatile so a write from apply is seen by Ads.enabled on any thread.
     */
    public static volatile boolean adsOn = true;

    static void open(Activity a, String url) {
        try {
            // Failures, such as no app to handle the link, are swallowed.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
        }
    }

    static void rtl(AlertDialog d) {
        try {
            View v = d.getWindow().getDecorView();
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } catch (Throwable e) {
        }
    }

    public static void start(final Activity a, String urlDef) {
        try {
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
            Map<String, Object> defaults = new HashMap<>();
            defaults.put("announce_id", "");
            defaults.put("announce_title", "");
            defaults.put("announce_text", "");
            defaults.put("announce_url", "");
            defaults.put("min_version_code", 0L);
            defaults.put("update_url", urlDef);
            defaults.put("update_message", "لازم تحدّث التطبيق عشان تكمل.");
            defaults.put("ads_enabled", true);
            rc.setDefaultsAsync(defaults);
            // Values fetched less than 900 seconds ago are reused by fetchAndActivate instead of
            // being fetched again.
            rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(900L).build());
            // Runs before the fetch so cached or default values take effect immediately.
            apply(a, rc);
            rc.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    apply(a, FirebaseRemoteConfig.getInstance());
                }
            });
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Asks for the notification permission only on Android 13 and above, where it is a
                // runtime permission; 77 is the request code.
                a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77);
            }
        } catch (Throwable e) {
        }
    }

    static void apply(final Activity a, FirebaseRemoteConfig rc) {
        try {
            adsOn = rc.getBoolean("ads_enabled");
            long min = rc.getLong("min_version_code");
            long cur = 0L;
            try {
                // If the lookup fails, cur stays 0, so any min_version_code above 0 brings up the
                // update dialog.
                cur = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
            } catch (Throwable e) {
            }
            if (a.isFinishing()) {
                return;
            }
            // Example: min 40 with installed 37 shows the update dialog and skips any
            // announcement, while min 37 with 37 falls through.
            if (min > cur) {
                force(a, rc.getString("update_message"), rc.getString("update_url"));
                return;
            }
            // The requirement is now met, so an update dialog left from an earlier apply is
            // removed.
            if (forceDlg != null) {
                try {
                    forceDlg.dismiss();
                } catch (Throwable e) {
                }
                forceDlg = null;
            }
            String id = rc.getString("announce_id");
            final String url = rc.getString("announce_url");
            String text = rc.getString("announce_text");
            // An empty id means there is no announcement; an id with empty text is ignored without
            // being marked seen.
            if (!id.isEmpty()) {
                if (text.isEmpty()) {
                    return;
                }
                // each announcement is shown only once per id
                SharedPreferences sp = a.getSharedPreferences("dash", Context.MODE_PRIVATE);
                if (id.equals(sp.getString("seen", ""))) {
                    return;
                }
                // Marked seen before the dialog is built, so this id is not offered again even if
                // showing it fails.
                sp.edit().putString("seen", id).apply();
                String title = rc.getString("announce_title");
                if (title.isEmpty()) {
                    title = "إعلان";
                }
                AlertDialog.Builder p = new AlertDialog.Builder(a).setTitle(title).setMessage(text).setNegativeButton("تمام", null);
                // The open button appears only when a link is given; the other button just closes
                // the dialog.
                if (!url.isEmpty()) {
                    p.setPositiveButton("فتح", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            open(a, url);
                        }
                    });
                }
                AlertDialog dlg = p.create();
                dlg.show();
                rtl(dlg);
            }
        } catch (Throwable e) {
        }
    }

    static void force(final Activity a, String msg, final String url) {
        if (forceDlg != null && forceDlg.isShowing()) {
            return;
        }
        // Not cancelable, so the back key and outside taps leave it open.
        forceDlg = new AlertDialog.Builder(a).setTitle("تحديث مطلوب").setMessage(msg).setCancelable(false).setPositiveButton("تحديث", null).create();
        forceDlg.show();
        rtl(forceDlg);
        // set after show so a tap opens the link without dismissing the dialog
        forceDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(a, url);
            }
        });
    }
}
