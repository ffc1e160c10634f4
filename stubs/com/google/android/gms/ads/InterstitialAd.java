package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service's interstitial ad. There is no ad network here: each request is
 * logged and answered to the listener as not filled, so no ad is ever ready.
 */
public class InterstitialAd {
    /** Error code the listener gets for a request that no ad filled. */
    private static final int noFill = 3;

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial requested for " + adUnitId + ": no ad network, not filled");
        // Answers at once on the calling thread, while the library calls back later, when its
        // network request ends.
        if (listener != null)
            listener.onAdFailedToLoad(noFill);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; with none loaded there is nothing to show. */
    public void show() {
    }
}
