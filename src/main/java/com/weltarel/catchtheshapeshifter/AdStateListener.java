/*
 * Passes interstitial ad events to MainActivity. A load success or failure updates adRetries and
 * adLoadFailed. A close tells the game view the ad is done and starts loading the next ad.
 * Game-view calls are skipped once the activity is marked destroyed.
 */
package com.weltarel.catchtheshapeshifter;

import com.google.android.gms.ads.AdListener;

class AdStateListener extends AdListener {

    final MainActivity activity;
    
    AdStateListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onAdClosed() {
        if (!activity.destroyed) {
            activity.gameView.notifyAdDone();
            activity.loadInterstitialAd();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.adLoadFailed = true;
    }

    @Override
    public void onAdLoaded() {
        activity.adRetries = 0;
        activity.adLoadFailed = false;
        if (!activity.destroyed) activity.gameView.notifyAdReady();
    }
}
