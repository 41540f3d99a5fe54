/*
 * Keeps the app's ad-removal purchase flags in the activity's private preferences and mirrors them
 * into QBook's static flags. The constructor restores the saved flags. The billing manager
 * delivers purchase, consumption and setup events to BillingCallback, which it gets through
 * getBillingCallback. The callback updates the fields, saves them, and asks FirstPage to refresh
 * its ad-free UI.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import org.drasavel.iqtest.billing.BillingManager;

public class BillingController {
  private static final String TAG = "MainViewController";

  /**
   * There is one listener instance per controller. The inner class is not static, so its callbacks
   * write this controller's fields and reach activity.
   */
  private final BillingCallback billingCallback;
  private FirstPage activity;
  private int consumedCount;
  /**
   * goldMonthly and goldYearly are rebuilt on every purchase update. premium and
   * expensiveRemoveAds are only ever set to true.
   */
  private boolean goldYearly;
  private boolean goldMonthly;
  private boolean premium;
  private boolean expensiveRemoveAds;

  public BillingController(FirstPage firstPage) {
    billingCallback = new BillingCallback();
    activity = firstPage;
    loadPurchases();
  }

  private void loadPurchases() {
    // These keys must match savePurchases: rem_ads holds premium and rem_ads2 holds
    // expensiveRemoveAds. Both read false when nothing was saved.
    SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
    QBook.adsBlocked = pref.getBoolean("rem_ads", false);
    QBook.premiumUser = pref.getBoolean("rem_ads2", false);
    if(QBook.adsBlocked|QBook.premiumUser)
      QBook.disableAds();
  }

  private void savePurchases() {
    SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    // Both keys are written from the current fields. If this controller has only seen
    // remove_ads_5, rem_ads is stored as false and QBook.adsBlocked becomes false.
    editor.putBoolean("rem_ads", isPremium());
    editor.putBoolean("rem_ads2", isExpensiveRemoveAds());
    QBook.adsBlocked = isPremium();
    QBook.premiumUser = isExpensiveRemoveAds();
    editor.apply();
    editor.commit();
  }

  public BillingCallback getBillingCallback() {
    return billingCallback;
  }

  public boolean isPremium() {
    return premium;
  }

  public boolean isExpensiveRemoveAds() {
    return expensiveRemoveAds;
  }

  class BillingCallback implements BillingManager.Listener {

    private BillingCallback() {}

    @Override
    public void onPurchasesUpdated(List<com.android.billingclient.api.g> purchases) {
      // Cleared before the loop, so a gold entry that is absent from this list ends up false.
      goldMonthly = false;
      goldYearly = false;
      for (com.android.billingclient.api.g p : purchases) {
        if(QBook.debugMode)
          Log.d(TAG, "SKU list" + p.d());
        switch (p.d()) {
          case "remove_ads":
            if(QBook.debugMode)
              Log.d(TAG, "You are Premium! Congratulations!!!");
            premium = true;
            QBook.adsBlocked = premium;
            QBook.disableAds();
            savePurchases();
            break;
          case "remove_ads_5":
            if(QBook.debugMode)
              Log.d(TAG, "You got the expensive remove ads!!");
            expensiveRemoveAds = true;
            QBook.premiumUser = expensiveRemoveAds;
            QBook.disableAds();
            savePurchases();
            break;
          case "gas":
            // gas entries are consumed at once by passing p.b(), and the outcome arrives in
            // onConsumeFinished.
            activity.getBillingManager().consumeAsync(p.b());
            break;
          case "gold_monthly":
            goldMonthly = true;
            break;
          case "gold_yearly":
            goldYearly = true;
            break;
        }
      }
      // Runs once after the whole list, even when the list is empty.
      activity.refreshAdFreeUi();
    }

    @Override
    public void onConsumeFinished(String token, int result) {
      Log.d(TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);

      // 0 means the consumption succeeded
      if (result == 0) {
        Log.d(TAG, "Consumption successful. Provisioning.");
        // the count never goes above four
        consumedCount = consumedCount == 4 ? 4 : consumedCount + 1;
        // Only the two ad flags are persisted. consumedCount is not among the saved keys.
        savePurchases();
      }
      activity.refreshAdFreeUi();
      Log.d(TAG, "End consumption flow.");
    }

    @Override
    public void onSetupComplete() {
      activity.attachPurchaseListener();
    }
  }
}
