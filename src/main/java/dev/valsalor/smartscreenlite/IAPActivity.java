/*
 * Starts a BillingService purchase of proProductId when the buy button is tapped, with this
 * activity as the listener that receives the answer. onCreate must run first, because it creates
 * the PrefStore the callback writes to and wires the button. A paid answer sets proKey, which
 * MainActivity picks up on its next resume.
 */
package dev.valsalor.smartscreenlite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.vending.billing.BillingService;

import dev.valsalor.smartscreenlite.d.PrefStore;

/**
 * Purchase screen for pro. Pro is stored, and the screen closes, only when the store's billing
 * service answers paid.
 */
public class IAPActivity extends AppCompatActivity implements View.OnClickListener, BillingService.PurchaseListener {
    public static String proProductId = "smartscreenlite_pro";
    private PrefStore settings;

    @Override
    public void onClick(View v) {
        new BillingService().purchase(proProductId, this);
    }

    @Override
    public void onPurchaseResult(boolean paid) {
        // An unpaid answer stores nothing and leaves the screen open, so the user can try again.
        if (paid) {
            settings.putBoolean(settings.proKey, true);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);
        settings = new PrefStore(getApplicationContext());
        findViewById(R.id.bt_buyPro).setOnClickListener(this);
    }
}
