package dev.valsalor.smartscreenlite.util;

import android.content.Context;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;

import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.d.PrefStore;

/**
 * Shows an interstitial unless the pro flag is set. When nothing is ready to show, it builds a
 * fresh ad and request instead.
 */
public class AdManager {
    PrefStore settings;
    Context context;
    com.google.android.gms.ads.h interstitialAd;

    public AdManager(Context context) {
        this.context = context;
        this.interstitialAd = createAd();
        loadAdRequest();
        // settings is assigned after the first load. showAd reads it, so it must be set before any
        // caller can reach showAd.
        this.settings = new PrefStore(this.context);
    }

    private com.google.android.gms.ads.h createAd() {
        com.google.android.gms.ads.h ad = new com.google.android.gms.ads.h(this.context);
        ad.a(this.context.getString(R.string.interstitial_ad_unit_id));
        ad.a(new a_2() {
            @Override
            public void a(int code) {
            }

            @Override
            public void a() {
            }

            @Override
            public void c() {
                // When callback c fires, the current object is replaced by a newly built and
                // loaded one.
                reloadAd();
            }
        });
        return ad;
    }

    private void loadAdRequest() {
        com.google.android.gms.ads.c_2 adRequest = new c_2.a().c("android_studio:ad_template").a();
        interstitialAd.a(adRequest);
    }

    private void reloadAd() {
        interstitialAd = createAd();
        loadAdRequest();
    }

    public void showAd() {
        if (!settings.getBoolean2(settings.proKey)) {
            if (interstitialAd != null && interstitialAd.a()) {
                interstitialAd.b();
            } else {
                // Nothing is shown on this call. The reload only prepares a later one.
                reloadAd();
            }
        }
    }
}
