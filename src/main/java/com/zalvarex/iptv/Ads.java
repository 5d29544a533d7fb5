/*
 * Keeps at most one preloaded interstitial ad in a static slot and shows it no more often than a
 * caller-given gap allows. load fills the slot in the background, and the loading flag blocks a
 * second request while one is pending. show empties the slot, displays the ad and calls load again
 * once the ad is dismissed or fails to show, so the next one gets ready. Both do nothing while
 * enabled is false, which follows Dash.adsOn and a non-empty configured unit id.
 */
package com.zalvarex.iptv;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

final class Ads {
    private static InterstitialAd ad;
    /**
     * Set when the class loads, so even the first show has to wait out minGapMs.
     */
    private static long lastShown = System.currentTimeMillis();
    private static boolean loading;

    static boolean enabled() {
        return Dash.adsOn && !BuildConfig.ADMOB_INTERSTITIAL_ID.isEmpty();
    }

    static void load(Context ctx) {
        if (!enabled() || ad != null || loading) {
            return;
        }
        loading = true;
        try {
            InterstitialAd.load(ctx.getApplicationContext(), BuildConfig.ADMOB_INTERSTITIAL_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                public void onAdLoaded(InterstitialAd loaded) {
                    Ads.ad = loaded;
                    Ads.loading = false;
                }

                public void onAdFailedToLoad(LoadAdError err) {
                    Ads.ad = null;
                    Ads.loading = false;
                }
            });
        } catch (Throwable e) {
            // Reset so a later load can retry after a synchronous failure.
            loading = false;
        }
    }

    static boolean show(final Activity a, long minGapMs) {
        InterstitialAd loaded;
        try {
            // Example: with minGapMs of 60000 and 30000 ms since lastShown, the call returns false
            // and shows nothing.
            if (!enabled() || a.isFinishing() || System.currentTimeMillis() - lastShown < minGapMs) {
                return false;
            }
            loaded = ad;
            if (loaded == null) {
                // nothing ready yet: start loading for the next chance
                load(a);
                return false;
            }
            // Cleared before showing so the same ad object cannot be shown a second time.
            ad = null;
            loaded.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdDismissedFullScreenContent() {
                    Ads.load(a);
                }

                public void onAdFailedToShowFullScreenContent(AdError err) {
                    Ads.load(a);
                }
            });
            lastShown = System.currentTimeMillis();
            loaded.show(a);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
