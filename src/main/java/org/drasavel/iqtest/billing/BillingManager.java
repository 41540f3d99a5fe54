/*
 * Wraps the billing client for one activity. The constructor connects, then reports setup and the
 * owned purchases to the Listener. Purchase updates and consume results are passed on, and destroy
 * closes the connection.
 */
package org.drasavel.iqtest.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.g;

import java.util.List;

/**
 * Talks to the billing client: connects, reports the owned purchases, runs the purchase flow and
 * consumes purchases, handing each outcome to its Listener.
 */
public class BillingManager implements BillingClient.PurchasesListener {

    public interface Listener {
        void onPurchasesUpdated(List<g> purchases);

        void onConsumeFinished(String token, int result);

        void onSetupComplete();
    }

    private final Activity activity;
    private final Listener listener;
    private final BillingClient client;

    public BillingManager(Activity activity, final Listener listener) {
        this.activity = activity;
        this.listener = listener;
        client = new BillingClient(this);
        client.startConnection(new Runnable() {
            @Override
            public void run() {
                // Setup is reported before the owned purchases, so the listener is ready when the
                // purchases arrive.
                listener.onSetupComplete();
                listener.onPurchasesUpdated(client.queryPurchases());
            }
        });
    }

    public void initiatePurchaseFlow(String productId) {
        client.launchBillingFlow(activity, productId);
    }

    public void consumeAsync(String token) {
        client.consumeAsync(token, new BillingClient.ConsumeListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // The arguments are reordered to match the listener, which takes the token first.
                listener.onConsumeFinished(token, responseCode);
            }
        });
    }

    public void destroy() {
        client.endConnection();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<g> purchases) {
        // Failed responses and null lists are dropped silently, so the listener only ever sees
        // successful updates.
        if (responseCode == BillingClient.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        }
    }
}
