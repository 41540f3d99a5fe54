// Stand-in for the Play billing client. No store is reached: nothing is owned, and a purchase
// flow buys nothing (the user cancels). Only a test's own call to storeReports makes the store
// report a purchase, which is then owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    public interface PurchasesListener {
        void onPurchasesUpdated(int responseCode, List<g> purchases);
    }

    public interface ConsumeListener {
        void onConsumeResponse(int responseCode, String token);
    }

    private static final List<g> owned = new ArrayList<>();
    private static BillingClient connected;
    private final PurchasesListener listener;

    public BillingClient(PurchasesListener listener) {
        this.listener = listener;
    }

    public void startConnection(Runnable onSetupFinished) {
        connected = this;
        // Runs the callback at once on this thread, where the Play billing library connects to
        // Play asynchronously first.
        onSetupFinished.run();
    }

    public void endConnection() {
        if (connected == this) connected = null;
    }

    public List<g> queryPurchases() {
        return new ArrayList<>(owned);
    }

    public void launchBillingFlow(Activity activity, String productId) {
        // The Play billing library shows its purchase screen here instead.
        listener.onPurchasesUpdated(USER_CANCELED, null);
    }

    public void consumeAsync(String token, ConsumeListener consumeListener) {
        for (g p : owned) {
            if (p.b().equals(token)) {
                owned.remove(p);
                consumeListener.onConsumeResponse(OK, token);
                return;
            }
        }
        consumeListener.onConsumeResponse(ITEM_NOT_OWNED, token);
    }

    /** For tests only: the store reports a purchase to the client connected last. */
    public static void storeReports(g purchase) {
        owned.add(purchase);
        if (connected != null) connected.listener.onPurchasesUpdated(OK, new ArrayList<>(owned));
    }
}
