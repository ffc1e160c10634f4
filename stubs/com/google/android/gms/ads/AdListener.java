package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener: failed to load (with an error code), loaded, and
 * closed.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
