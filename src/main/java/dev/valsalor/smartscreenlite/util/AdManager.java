/*
 * Keeps one interstitial ad loading and shows it only while the pro flag is false. The constructor
 * builds the ad and starts loading it at once. When an ad is closed, or is found unloaded at show
 * time, the object is replaced by a new one that starts loading.
 */
package dev.valsalor.smartscreenlite.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.d.PrefStore;

public class AdManager {
    PrefStore settings;
    Context context;
    InterstitialAd interstitialAd;

    public AdManager(Context context) {
        this.context = context;
        this.interstitialAd = createAd();
        loadAdRequest();
        this.settings = new PrefStore(this.context);
    }

    private InterstitialAd createAd() {
        InterstitialAd ad = new InterstitialAd(this.context);
        ad.setAdUnitId(this.context.getString(R.string.interstitial_ad_unit_id));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int code) {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // When the ad is closed, the current object is replaced by a newly built and
                // loaded one.
                reloadAd();
            }
        });
        return ad;
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("android_studio:ad_template").build();
        interstitialAd.loadAd(adRequest);
    }

    private void reloadAd() {
        interstitialAd = createAd();
        loadAdRequest();
    }

    /**
     * Shows nothing when the pro flag is set. If the ad has not loaded yet, this call discards it
     * and starts a new load instead of waiting, so a later call may show the new ad.
     */
    public void showAd() {
        if (!settings.getBoolean(settings.proKey)) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                reloadAd();
            }
        }
    }
}
