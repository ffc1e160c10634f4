package com.android.vending.billing;

/**
 * Stand-in for the store's billing service. There is no store here: every purchase answers
 * unpaid. Only a test's own call to answerPaid makes it answer paid.
 */
public class BillingService {
    private static boolean paid = false;

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    /** For tests only: sets what later purchases answer. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(paid);
    }
}
