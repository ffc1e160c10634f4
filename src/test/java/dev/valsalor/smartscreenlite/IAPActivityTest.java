/*
 * Drives the pro purchase through IAPActivity, with BillingService's answer fixed by answerPaid,
 * and follows the result into MainActivity. The unpaid case stores nothing and keeps the purchase
 * screen open. The paid case pauses a MainActivity, buys pro and then resumes it. This shows that
 * the upgrade row is hidden on resume and that double tap, which otherwise sends non-pro users to
 * purchase, now stores directly.
 */
package dev.valsalor.smartscreenlite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dev.valsalor.smartscreenlite.d.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class IAPActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);

    @After
    public void unpaid() {
        // answerPaid is a static call on BillingService, so its setting outlives this test
        // instance; putting it back to unpaid keeps a paid answer from leaking into the next test.
        BillingService.answerPaid(false);
    }

    @Test
    public void unpaidPurchaseLeavesProOff() {
        IAPActivity store = Robolectric.buildActivity(IAPActivity.class).setup().get();
        store.findViewById(R.id.bt_buyPro).performClick();
        assertFalse(prefs.getBoolean(prefs.proKey));
        assertFalse(store.isFinishing());
    }

    @Test
    public void paidPurchaseStoresProAndMainActivityHidesTheUpgradeRowOnResume() {
        MainActivityTest.grantPermissions(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clicking the upgrade row only opens the purchase screen; without pro the row stays
        // visible.
        main.get().findViewById(R.id.layout_menuUpgradePro).performClick();
        assertTrue(main.get().findViewById(R.id.layout_menuUpgradePro).getVisibility() == View.VISIBLE);
        main.pause();

        BillingService.answerPaid(true);
        IAPActivity store = Robolectric.buildActivity(IAPActivity.class).setup().get();
        store.findViewById(R.id.bt_buyPro).performClick();
        assertTrue(prefs.getBoolean(prefs.proKey));
        assertTrue(store.isFinishing());

        // Resuming is what hides the row, since pro was written while MainActivity was paused.
        main.resume();
        assertTrue(main.get().findViewById(R.id.layout_menuUpgradePro).getVisibility() == View.GONE);
        main.get().findViewById(R.id.layout_doubleTap).performClick();
        assertTrue(prefs.getBoolean(prefs.doubleTapKey));
    }
}
