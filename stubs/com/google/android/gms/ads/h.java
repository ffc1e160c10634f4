package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service's interstitial ad, under its shrunk name. There is no ad network
 * here: each request is logged and answered to the listener as not filled, so no ad is ever ready.
 */
public class h {
    /** Error code the listener gets for a request that no ad filled. */
    private static final int noFill = 3;

    private String adUnitId;
    private a_2 listener;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request. */
    public void a(c_2 request) {
        Log.i("Ads", "interstitial requested for " + adUnitId + ": no ad network, not filled");
        if (listener != null)
            listener.a(noFill);
    }

    /** Whether an ad is loaded and ready to show. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad; with none loaded there is nothing to show. */
    public void b() {
    }
}
